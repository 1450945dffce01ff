import java.text.DecimalFormat;

class wguide17M {
	
	static final cNum cUnit = new cNum(1,0); 
	static final cNum ima = new cNum(0,1); 

	static DecimalFormat df2 = new DecimalFormat("0.00000000");
	static DecimalFormat df3 = new DecimalFormat("0.00000000E0");
	static DecimalFormat df10 = new DecimalFormat("0.0000000000");	
	static DecimalFormat df4 = new DecimalFormat("0.0000E0");
	static DecimalFormat df4b = new DecimalFormat("0.0000E00");

	/**
	 * Threshold on 1/|r|^2 below which a grid minimum counts as a mode.
	 */
	static double MININCREMENT = 1.e-20;
	static double RINVERSEfinalTE = 0;
	static double RINVERSEfinalTM = 0;	
	static boolean TEmodefound = false;
	static boolean TMmodefound = false;
	static boolean leakymode = false;

	static int REGIONS;		// number of mediums 
	static cNum n[];		// indexes of the layers
	static cNum ksqbulk[];		// [k*n]*[k*n] in each layer free space=0
	static cNum kx[];			// common TE
	static cNum kxTE[];
	static cNum kxTM[];
	static double d[]; 	// layer thicknesses, REGIONS-2 NEEDED FOR NON RADIATING
	static double nmode_realmin;
	static double nmode_realmax;
	static double nmode_imamin;
	static double nmode_imamax;
	static int iterations;
	static int pointsrea;
	static int pointsima;
	static int MODETYPE;
	static double lambda;
	static double k;
	static cNum k0sq;
	static cNum beta; //common TE
	static cNum betaTE;
	static cNum betasq; //common TE
	static cNum betasqTE;
	static cNum neq_TE;
	static cNum neq_TM;
	static cNum TEmodeindex=new cNum(0,0);
	static cNum TMmodeindex=new cNum(0,0);

	static double xplotmin;
	static double xplotmax;
	static double dxplot;

	static String outfileTE=null;
	static int COATINGS;		// amount of coating layers 
	static double nc[];		// indexes of each coating layer
	static double tc[];		// thickness of each coating layer

	// As Function Of Refractive Index Of Region 'region'
	// Starting At nStart, Ending At nEnd In Steps Of nStep
	public static void RvsN(int region,double nStart,double nEnd,double nStep){
		if (region>REGIONS-1) return;
		// Minimum tracking starts at 1, so if no reflectance falls below 1 the reported position
		// stays at nStart.
		double Rmin=1.;
		double RminTM=1.;
		double n_maxRTE=nStart;
		double n_maxRTM=nStart;
		double RTE,RTM;


		showStructure(lambda,n,d,nc,tc);

		System.out.println(" n["+region+"].re              nmode_TE                RTE                nmode_TM               RTM");
		System.out.println();

		// nStep must be positive when nStart<=nEnd, or the loop never ends. Repeated addition can
		// drift, so nEnd itself may be skipped. After the loop, n[region] keeps the last scanned
		// value.
		for (double nScan=nStart;nScan<=nEnd;nScan+=nStep){
			n[region].re=nScan;
			// The mode is re-solved at each step because n[region] enters ksqbulk and changes the
			// guide.
			TEmodeindex=getNmodeTE();
			RTE=getReflTEmode().magsq();

			if (RTE<Rmin){
				Rmin=RTE;			
				n_maxRTE=nScan;
			}			

			TMmodeindex=getNmodeTM();
			RTM=getReflTMmode().magsq();

			if (RTM<RminTM){
				RminTM=RTM;
				n_maxRTM=nScan;
			}			

			// output
			System.out.println (df2.format(nScan)+"    "+df2.format(TEmodeindex.re)+"   "+df2.format(TEmodeindex.im)+"   "+df3.format(RTE)+"    "+df2.format(TMmodeindex.re)+"   "+df2.format(TMmodeindex.im)+"   "+df3.format(RTM));
		}

		System.out.println();
		System.out.println(" n["+region+"]: "+df2.format(n_maxRTE)+"    RminTE: "+df3.format(Rmin));
		System.out.println(" n["+region+"]: "+df2.format(n_maxRTM)+"    RminTM: "+df3.format(RminTM));
	} // RvsN


	// As Function Of Thickness
	public static void RvsT (int region,double tStart,double tEnd,double tStep){
		// d has REGIONS-2 entries, so only regions 0 to REGIONS-3 are valid.
		if (region>REGIONS-3) return;
		double Rmin=1.;
		double RminTM=1.;
		double t_maxRTE=tStart;
		double t_maxRTM=tStart;
		double RTM,RTE;

		showStructure(lambda,n,d,nc,tc);

		System.out.println("   t["+region+"]               nmode_TE                RTE                nmode_TM               RTM");
		System.out.println();

		for (double tScan=tStart;tScan <=tEnd; tScan+=tStep){
			d[region]=tScan;	
			TEmodeindex=getNmodeTE();
			RTE=getReflTEmode().magsq();

			if (RTE < Rmin){
				Rmin=RTE;			
				t_maxRTE=tScan;
			}			

			TMmodeindex=getNmodeTM();
			RTM=getReflTMmode().magsq();

			if (RTM < RminTM){
				RminTM=RTM;
				t_maxRTM=tScan;
			}			

			// output
			System.out.println(df2.format(tScan)+"    "+df2.format(TEmodeindex.re)+"   "+df2.format(TEmodeindex.im)+"   "+df3.format(RTE)+"    "+df2.format(TMmodeindex.re)+"   "+df2.format(TMmodeindex.im)+"   "+df3.format(RTM));		
		}

		System.out.println();
		System.out.println(" t["+region+"]: "+df2.format(t_maxRTE)+"    RminTE: "+df3.format(Rmin));
		System.out.println(" t["+region+"]: "+df2.format(t_maxRTM)+"    RminTM: "+df3.format(RminTM));
	}// RvsT
			

	// As Function Of The Coating Index
	public static void RvsNc (int region,double ncStart,double ncEnd,double ncStep){
		if (region>COATINGS-1) return;
		double Rmin=1.;
		double RminTM=1.;
		double nc_maxRTE=ncStart;
		double nc_maxRTM=ncStart;
		double RTE,RTM;
				
		showStructure(lambda,n,d,nc,tc);
				
		// The mode is solved once before the loop, and every coating value is evaluated against
		// that single mode.
		TEmodeindex=getNmodeTE();
		System.out.println("nmode_TE: "+df2.format(TEmodeindex.re)+"  "+df2.format(TEmodeindex.im)+"            rinverse: "+df3.format(RINVERSEfinalTE));
		System.out.println();
		TMmodeindex=getNmodeTM();
		System.out.println("nmode_TM: "+df2.format(TMmodeindex.re)+"  "+df2.format(TMmodeindex.im)+"            rinverse: "+df3.format(RINVERSEfinalTM));
		System.out.println();
		System.out.println("   nc["+region+"]           RTE             RTM ");
		System.out.println();
				
		for (double ncScan=ncStart;ncScan<=ncEnd;ncScan+=ncStep){
			nc[region]=ncScan;
			RTE=getReflTEmode().magsq();

			if (RTE<Rmin){
				Rmin=RTE;			
				nc_maxRTE=ncScan;
			}			

			RTM=getReflTMmode().magsq();
			if (RTM<RminTM){
				RminTM=RTM;
				nc_maxRTM=ncScan;
			}			

			// output
			System.out.println(df2.format(ncScan)+"    "+df3.format(RTE)+"    "+df3.format(RTM));
		}

		System.out.println();
		System.out.println(" nc["+region+"]: "+df2.format(nc_maxRTE)+"    RminTE: "+df3.format(Rmin));
		System.out.println(" nc["+region+"]: "+df2.format(nc_maxRTM)+"    RminTM: "+df3.format(RminTM));
	} // RvsNc
			

	// As Function Of The Coating Thickness
	public static void RvsTc (int region,double tcStart,double tcEnd,double tcStep){
		// Unlike RvsNc, this excludes coating 0.
		if (region>COATINGS-1 || region<1) return;
		double Rmin=1.;
		double RminTM=1.;
		double tc_maxRTE=tcStart;
		double tc_maxRTM=tcStart;
		double RTE,RTM;
				
		showStructure(lambda,n,d,nc,tc);
				
		TEmodeindex=getNmodeTE();
		System.out.println("nmode_TE: "+df2.format(TEmodeindex.re)+"  "+df2.format(TEmodeindex.im)+"            rinverse: "+df3.format(RINVERSEfinalTE));
		System.out.println();
		TMmodeindex=getNmodeTM();
		System.out.println("nmode_TM: "+df2.format(TMmodeindex.re)+"  "+df2.format(TMmodeindex.im)+"            rinverse: "+df3.format(RINVERSEfinalTM));
		System.out.println();
		System.out.println("   tc["+region+"]           RTE             RTM ");
		System.out.println();
				
		for (double tcScan=tcStart;tcScan<=tcEnd;tcScan+=tcStep){
			tc[region]=tcScan;
			RTE=getReflTEmode().magsq();

			if (RTE<Rmin){
				Rmin=RTE;			
				tc_maxRTE=tcScan;
			}			

			RTM=getReflTMmode().magsq();
			if (RTM<RminTM){
				RminTM=RTM;
				tc_maxRTM=tcScan;
			}			

			// output
			System.out.println(df2.format(tcScan)+"    "+df3.format(RTE)+"    "+df3.format(RTM));
		}

		System.out.println();
		System.out.println(" tc["+region+"]: "+df2.format(tc_maxRTE)+"    RminTE: "+df3.format(Rmin));
		System.out.println(" tc["+region+"]: "+df2.format(tc_maxRTM)+"    RminTM: "+df3.format(RminTM));
	} // RvsTc
	


	// Varying The FICTITIOUS (Homogeneous) Layer Index And Thickness  ---> [nc and tc]
	// The scan window is narrowed around the best point on each pass
	public static void VaryNcTc(int ncIndex, double ncStart, double ncEnd, 	// tune index layer
										 int tcIndex, double tcStart, double tcEnd, 	// tune thickness layer
										 int divisions, int passes, double minReflectance) {
	
		double Rmin=1.;
		// These copies keep the original ranges. The TE passes overwrite the parameters, and the
		// TM passes restart from these copies.
		double nc_start = ncStart;
		double nc_end = ncEnd;
		double tc_start = tcStart;
		double tc_end = tcEnd;
		// A zero-width range gives a zero step, and the scan loop never ends.
		double nc_step = (nc_end-nc_start)/divisions;
		double tc_step = (tc_end-tc_start)/divisions;
		double nc_best=nc_start;
		double tc_best=tc_start;

		showStructure(lambda,n,d,nc,tc);
				
		TEmodeindex=getNmodeTE();
		System.out.println("TE:  nmode: "+TEmodeindex.re+"  j"+TEmodeindex.im+"            rinverse: "+df3.format(RINVERSEfinalTE));
		System.out.println();

		// TE Roots:
		for (int y = 1; y<=passes; y++)	{

		for (double ncScan = ncStart;ncScan<=ncEnd;ncScan+=nc_step)	{
		    // nc[ncIndex] and tc[tcIndex] are left at the last scanned values, not the best ones.
		    nc[ncIndex]=ncScan;
		    for (double tcScan = tcStart; tcScan <=tcEnd; tcScan+=tc_step){
			   tc[tcIndex]=tcScan;
			   double RTE=getReflTEmode().magsq();
			   
			   if (RTE<Rmin) {
				Rmin=RTE;			
				nc_best=ncScan;
				tc_best=tcScan;				
			   }			

			}
		}
				ncStart=nc_best-nc_step;
				ncEnd=nc_best+(nc_step); 
				tcStart=tc_best-tc_step; 
				tcEnd=tc_best+(tc_step);
				nc_step = (ncEnd-ncStart)/divisions;
				tc_step = (tcEnd-tcStart)/divisions;

				// output
				System.out.println(" Rmin: "+df3.format(Rmin)+"    nc["+ncIndex+"]: "+  df2.format(nc_best)+  "    tc["+tcIndex+"]: "+ df2.format(tc_best) );
				if (Rmin<minReflectance) break;
		} // for (int y = 1 ....

		System.out.println();
		double RminTM=1.;
		// TM scan restarts from the original ranges
		nc_step = (nc_end-nc_start)/divisions;
		tc_step = (tc_end-tc_start)/divisions;
		nc_best=nc_start;
		tc_best=tc_start;

		TMmodeindex=getNmodeTM();
		System.out.println("TM:  nmode: "+TMmodeindex.re+"  j"+TMmodeindex.im+"            rinverse: "+df3.format(RINVERSEfinalTM));
		System.out.println();
		
		// TM Roots:
		for (int y = 1; y<=passes; y++)	{

		for (double ncScan = nc_start;ncScan<=nc_end;ncScan+=nc_step)	{
		    nc[ncIndex]=ncScan;
		    for (double tcScan = tc_start; tcScan <=tc_end; tcScan+=tc_step){
			   tc[tcIndex]=tcScan;
			   double RTM=getReflTMmode().magsq();
			   
			   if (RTM<RminTM) {
				RminTM=RTM;			
				nc_best=ncScan;
				tc_best=tcScan;				
			   }			

			}
		}
				nc_start=nc_best-nc_step;
				nc_end=nc_best+(nc_step); 
				tc_start=tc_best-tc_step; 
				tc_end=tc_best+(tc_step);
				nc_step = (nc_end-nc_start)/divisions;
				tc_step = (tc_end-tc_start)/divisions;


				// output
				System.out.println(" Rmin: "+df3.format(RminTM)+"    nc["+ncIndex+"]: "+  df2.format(nc_best)+  "    tc["+tcIndex+"]: "+ df2.format(tc_best) );
				if (RminTM<minReflectance) break;
		} // for (int y = 1 ....

	} // VaryNcTc


	// Find The AntiReflection Index And Thickness For The Fictitious (Homogeneous) Layer   ---> [nc and tc]
	// model: 0 Kendall, 1 Fresnel, otherwise Vassallo

	public static void GetARCoating (int model){

		double Rmin=1.;
		double minReflectance=1e-15;
		int passes=15;
		int divisions=7;

		COATINGS=2;
		// Only nc is reallocated, so tc must already hold at least COATINGS entries.
		nc=new double[COATINGS];
		for (int y = 0; y<COATINGS; y++) {
			nc[y]=1; 	// air index default AR 
			tc[y]=0; 
		}
		int ncIndex=1;	// nc[0]: Air index
		int tcIndex=1;

		showStructure(lambda,n,d,nc,tc);

		if (model==0) System.out.println("--- AR Coating  Kendall Model ---");
		else if (model==1) System.out.println("--- AR Coating  Fresnel Model ---");
		else System.out.println("--- AR Coating Vassallo Model ---");
		System.out.println();

		// TE Mode AR Coating
		if (MODETYPE==0||MODETYPE==2)	{
			TEmodeindex=getNmodeTE();
			// Returning here skips the TM part, so MODETYPE 2 gives no TM result when TE fails.
			if (!TEmodefound) {System.out.println( "No TE mode found" ); return;}
			// This needs kxTE from a found mode, so it must follow getNmodeTE and the found check.
			neq_TE=getFictLayerVassalloTE(kxTE); // Vassallo effective layer
			System.out.println("TE:  nmode: "+df10.format(TEmodeindex.re)+"  j"+TEmodeindex.im+"            rinverse: "+df4.format(RINVERSEfinalTE));
			System.out.println("       neq: "+df10.format(neq_TE.re)+"  j"+neq_TE.im);
			System.out.println();
			System.out.println("   Rmin            nc[1]            tc[1] (um)        tc[1]nc[1]/lambda");
			System.out.println();
			double Rmin_var;
			// The starting guesses are a quarter-wave layer: nc = sqrt(nmode) and tc =
			// lambda/(4*sqrt(nmode)), each within ±10%. With nmode 3.24 and lambda 1.55 this gives
			// nc 1.62 to 1.98 and tc 0.1938 to 0.2368. The last printed column, tc*nc/lambda, is
			// 0.25 at the exact quarter wave.
			double nc_start = 0.9*Math.sqrt(TEmodeindex.re);
			double nc_end = 1.1*Math.sqrt(TEmodeindex.re); 
			double tc_start = 0.9*lambda/(4*Math.sqrt(TEmodeindex.re));
			double tc_end = 1.1*lambda/(4*Math.sqrt(TEmodeindex.re));
			double nc_step = (nc_end-nc_start)/divisions;
			double tc_step = (tc_end-tc_start)/divisions;
			double nc_best = nc_start;
			double tc_best = tc_start;

			// TE Roots:
			for (int y = 1; y<=passes; y++)	{

			for (double ncScan = nc_start;ncScan<=nc_end;ncScan+=nc_step)	{
			    nc[ncIndex]=ncScan;
			    for (double tcScan = tc_start; tcScan <=tc_end; tcScan+=tc_step){
				   tc[tcIndex]=tcScan;
					if (model==0) 		Rmin_var=getReflTEmode().magsq();
					else if (model==1) 	Rmin_var=getReflTEmodeVass().magsq();
					else 			Rmin_var=getReflTEmodeVass1988().magsq();
					
				   if (Rmin_var<Rmin) {
					Rmin=Rmin_var;			
					nc_best=ncScan;
					tc_best=tcScan;				
				   }			
				}// for
			}// for
				// The window closes to one step either side of the best point, so the step scales
				// by 2/divisions per pass. With divisions=7 that is about 3.5 times finer each
				// pass.
				nc_start=nc_best-nc_step;
				nc_end=nc_best+(nc_step); 
				tc_start=tc_best-tc_step; 
				tc_end=tc_best+(tc_step);
				nc_step = (nc_end-nc_start)/divisions;
				tc_step = (tc_end-tc_start)/divisions;
				// output
				System.out.println( df4b.format(Rmin) + "      " + df2.format(nc_best)+ "          "+ df2.format(tc_best)+  "          "+ df2.format(tc_best*nc_best/lambda ) );
				if (Rmin <minReflectance) break;
			} // for (int y = 1 ....
		} // if TE

		if (MODETYPE==1||MODETYPE==2) System.out.println();
		else return;


		double RminTM=1.;
		// TM Mode AR Coating
			TMmodeindex=getNmodeTM();
			if (!TMmodefound) {System.out.println( "No TM mode found" ); return;}
			neq_TM=getFictLayerVassalloTM(kxTM); // Vassallo effective layer
			System.out.println("TM:  nmode: "+df10.format(TMmodeindex.re)+"  j"+TMmodeindex.im+"            rinverse: "+df4.format(RINVERSEfinalTM));
			System.out.println("       neq: "+df10.format(neq_TM.re)+"  j"+neq_TM.im);
			System.out.println();
			System.out.println("   Rmin            nc[1]            tc[1] (um)        tc[1]nc[1]/lambda");
			System.out.println();
			double RminTM_var;
			double nc_start = 0.9*Math.sqrt(TMmodeindex.re); 
			double nc_end = 1.1*Math.sqrt(TMmodeindex.re); 
			double tc_start = 0.9*lambda/(4*Math.sqrt(TMmodeindex.re));
			double tc_end = 1.1*lambda/(4*Math.sqrt(TMmodeindex.re));
			double nc_step = (nc_end-nc_start)/divisions;
			double tc_step = (tc_end-tc_start)/divisions;
			double nc_best = nc_start;
			double tc_best = tc_start;

		// TM Roots:
		for (int y = 1; y<=passes; y++)	{

		for (double ncScan = nc_start;ncScan<=nc_end;ncScan+=nc_step)	{
		    nc[ncIndex]=ncScan;
		    for (double tcScan = tc_start; tcScan <=tc_end; tcScan+=tc_step){
			   tc[tcIndex]=tcScan;
				   getReflTMmode().magsq();
			   if (model==0) 	RminTM_var=getReflTMmode().magsq();
			   else if (model==1) 	RminTM_var=getReflTMmodeVass().magsq();
			   else 			RminTM_var=getReflTMmodeVass1988().magsq();

			   if (RminTM_var<RminTM) {
				RminTM=RminTM_var;			
				nc_best=ncScan;
				tc_best=tcScan;				
			   }			

			}
		}
				nc_start=nc_best-nc_step;
				nc_end=nc_best+(nc_step); 
				tc_start=tc_best-tc_step; 
				tc_end=tc_best+(tc_step);
				nc_step = (nc_end-nc_start)/divisions;
				tc_step = (tc_end-tc_start)/divisions;

				// output
				System.out.println( df4b.format(RminTM)+"      " + df2.format(nc_best)+"          " + df2.format(tc_best)+"          "+ df2.format(tc_best*nc_best/lambda ) );
				if (RminTM<minReflectance) break;
		} // for (int y = 1 ....

	} // GetARCoating




	// Mode TE similar to reflTE
	public static cNum getNmodeTE(){

		double Rinverse;
		double Rinverse_var;

		double beta_real_start;
		double beta_real_end;
		double beta_ima_start;
		double beta_ima_end;
		double beta_real_step;
		double beta_ima_step;

		double beta_real_best=0.;
		double beta_ima_best=0.;


		// Free-space wavenumber in inverse units of lambda, e.g. lambda=1.55 gives k of about
		// 4.0537.
		k=2.*Math.PI/lambda;
		k0sq=new cNum(k*k,0);

		// k squared In Each Layer
		for (int y = 0; y <REGIONS; y++)     // free space y=0 = ksq bulk
			ksqbulk[y]=cMath.cMul(cMath.rcMul(k , n[y]) , cMath.rcMul(k , n[y]));   // [k0*n]*[k0*n] in each layer free space=0


		// initialise 
		TEmodefound=false;
		beta=new cNum(0,0);
		betasq=new cNum(0,0);
		cNum kx0_TE=new cNum(1,1);
		// It starts huge so the first grid point always becomes the best.
		Rinverse=1.e+200;

		//=================================================
		// beta: initial guess (complex number)
		//=================================================
		beta_real_start=k*nmode_realmin;		// real part
		beta_real_end=k*nmode_realmax;
		beta_ima_start=k*nmode_imamin;		// imaginary part
		beta_ima_end=k*nmode_imamax;
		beta_real_step=(beta_real_end-beta_real_start)/pointsrea;	// x axis (real part of beta)
		beta_ima_step=(beta_ima_end-beta_ima_start)/pointsima;		// y axis (imaginary part of beta)	
		double beta_real_var,beta_ima_var;

		for (int zz=1;zz<=iterations;zz++){ 
				for (int yy=0;yy<=pointsima;yy++){ // imaginary part
					for(int xx=0;xx<=pointsrea;xx++) { // real part
						beta_ima_var=beta_ima_start+yy*beta_ima_step;
						beta_real_var=beta_real_start+xx*beta_real_step;
						beta = new cNum(beta_real_var, beta_ima_var); 
						betasq=cMath.cMul(beta,beta); // beta squared
						for(int y = 0; y <REGIONS; y++) {		// For all layers compute kx[y]: layer 0 top air
							kx[y]=cMath.cSqrt(cMath.cSub(ksqbulk[y],betasq)); // input ksqbulk units k^2 !!
							// This picks the square-root branch. The guided search keeps kx.im <=
							// 0 and the leaky search keeps kx.im >= 0; flipping this changes which
							// poles the grid can find.
							if ( (kx[y].im>0.&&!leakymode)  ||  (kx[y].im<0.&& leakymode)    )	kx[y]=kx[y].neg();
						}
	
						// Recursive Strategy Start Calculation at the last interface
						kx0_TE=cMath.cDiv(cMath.cSub(kx[REGIONS-2] , kx[REGIONS-1]) , cMath.cAdd(kx[REGIONS-2] , kx[REGIONS-1]) );
						// Each pass folds one more layer into the reflection seen from above: r =
						// (r_iface + r_below*e^(-2i*d*kx)) / (1 + r_iface*r_below*e^(-2i*d*kx)).
						// The phase for region y+1 uses d[y], so d is shifted by one: d[0] is the
						// thickness of region 1, and only REGIONS-2 entries are read.
						for(int y = REGIONS-3; y>=0; y--){   					// from y=REGIONS-3 down to y=0
							cNum kxy1=cMath.cDiv(cMath.cSub(kx[y] , kx[y+1]) ,cMath.cAdd(kx[y] , kx[y+1]));  		// simple interface term
							cNum kxy2=cMath.cMul(kx0_TE , 								// previous term with phase over layer thickness
									     cMath.cExp(cMath.cMul(cMath.rcMul(-2.*d[y],ima), kx[y+1])) ); 
							kx0_TE=cMath.cDiv(cMath.cAdd(kxy1,kxy2),(cMath.cAdd(cUnit,cMath.cMul(kxy1,kxy2))));
						} //for end
						// A mode is a pole of the reflection, so the search minimises 1/|r|^2
						// rather than maximising |r|.
						Rinverse_var=1/kx0_TE.magsq();
						if (Rinverse_var<Rinverse){
							Rinverse=Rinverse_var;	
							beta_real_best=beta_real_var;
							beta_ima_best=beta_ima_var;
						}
					}	// end for real part
				}	// end for (int yy = 0....imaginary part

				//---------------------------------------------------------------------
				// Narrow the search window around the best beta
				//--------------------------------------------------------------------
				beta_real_start=beta_real_best-2*beta_real_step;
				beta_real_end=beta_real_best+(2*beta_real_step); 
				beta_real_step = (beta_real_end-beta_real_start)/pointsrea;	// real part
				beta_ima_start=beta_ima_best-2*beta_ima_step;
				beta_ima_end=beta_ima_best+(2*beta_ima_step);
				beta_ima_step = (beta_ima_end-beta_ima_start)/pointsima;	// ima part		
				new cNum(beta_real_best, beta_ima_best);

		} // zz iterations
		
		// This is stored even when no root passes the threshold, so callers can print how close
		// the search came.
		RINVERSEfinalTE=Rinverse;

	// TE_Mode EXACTLY AT Root
		if (Rinverse < MININCREMENT) {
			// Converts back to the effective index, nmode = beta/k.
			TEmodeindex = new cNum (beta_real_best/k,beta_ima_best/k); 
			TEmodefound=true;
			beta = new cNum(beta_real_best, beta_ima_best);
			betasq=cMath.cMul(beta,beta);	
			betaTE=beta;
			betasqTE=betasq;
			// Evaluate kx[y] AGAIN To Make Sure They Are Correct (Consistent) 
			for(int y = 0; y <REGIONS; y++){
				kx[y]=cMath.cSqrt(cMath.cSub(ksqbulk[y],betasq));
				if ( (kx[y].im>0.&&!leakymode)  ||  (kx[y].im<0.&& leakymode)    )	kx[y]=kx[y].neg();
				kxTE[y]=kx[y];
			}
		} // if ExactRoots

		// If no root was accepted, beta is the last grid point evaluated, not the best one.
		if (beta.im > 0.) System.out.println( "*** Warning ***  n_mode.imag>0. Possibly wrong root" );

		// Write Mode Data Of Last Run
		if (TEmodefound) {
			if (outfileTE!=null)		// if data file name provided.
				saveTEModeData(outfileTE,
						TEmodeindex,betaTE,kxTE,
						xplotmin,xplotmax,dxplot
							);
		}

		if (!TEmodefound) TEmodeindex=new cNum(0,0);

		return (TEmodeindex);

	} // getNmodeTE

} // class wguide17M
