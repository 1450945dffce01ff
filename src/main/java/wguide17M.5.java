class wguide17M {

	//	NICKNAMES for certain cNums
	static final cNum cZero = new cNum(0.0d, 0.0d);
	static final cNum cUnit = new cNum(1.0d, 0.0d);
	static final cNum   ima = new cNum(0.0d, 1.0d);
	static final cNum negima= new cNum(0.0d, -1.0d);

	//	The variables that define the waveguide come here.
	//
	//	REGIONS = Number of different layers in the waveguide structure.
	//	n = Array of cNums storing the complex indeces of refraction of every layer.
	//	ksqbulk = Array of cNums storing n[i]*n[i]*k0*k0
	//	kxTE = Array of cNums storing kx^2 = n[i]^2 * k0^2 - beta^2 that we use in the TE modes
	//	kxTM = Array of cNums storing kx^2 = n[i]^2 * k0^2 - beta^2 that we use in the TM modes
	//	d = Array of doubles storing the thickness of d[i] of every layer.
	static int REGIONS;
	static cNum[] n, ksqbulk, kxTE, kxTM;
	static double[] d;

	//	Other quantities needed for calculating the beam confinements.
	static cNum[] confinesTM;		//<- Array of cNums storing the TM confinement of every layer.
	static cNum k0sq;				//<- k0^2 = (2 pi / lambda)^2
	static cNum betaTE, betaTM;		//<- Eigenvalues and their squares = k0^2*n[0]^2 - kx[0]^2
	static cNum betasqTE;
	static cNum neq_TE, neq_TM;		//<- Vassallo equivalent indeces.

	//	Cladding parameters
	static int COATINGS;
	static double[] nc;
	static double[] tc;
	static cNum[] gammap;
	static cNum[] ksqc;				//<- k0^2*nc[0]^2, k0^2*nc[1]^2, ...
	static double[] etap;
	
	static double Smax_beta;
	static double Sstep_beta;

	//	TM confinement of every layer, returning the sum over all of them.
	private static cNum getConfinesTM(cNum[] kx2) {

		int i;

		cNum Am = new cNum(1.0d, 0.0d);
		cNum Am1= Am;
		cNum Bm = new cNum(0.0d, 0.0d);

		cNum i_kx,i_kx_conj;
		cNum confinesTM2 = new cNum(0.0d, 0.0d);

		double firstlayerfrac;
		double totalthick=0.0d;

		// The weight is the real part of betaTM divided by this layer's n^2*k0^2, and it scales
		// the whole integral of the layer.
		firstlayerfrac = (cMath.cDiv(betaTM,ksqbulk[0])).re;

		i_kx = cMath.cMul(ima,kx2[0]);
		i_kx_conj = i_kx.conj();

		// Integral of |Am*exp(i*kx*z)|^2 over z <= 0 is |Am|^2/(i*kx + conj(i*kx)). It is finite
		// only when that sum has a positive real part, i.e. kx2[0] has a negative imaginary part.
		// Here kx2[i] is used as the wavenumber itself in the exponent.
		confinesTM[0] = cMath.rcMul( firstlayerfrac , cMath.cDiv(cMath.cMul(Am, Am1), (cMath.cAdd(i_kx, i_kx_conj))) );
		confinesTM2 = cMath.cAdd(confinesTM2,confinesTM[0]);

		for (i = 1; i < REGIONS; i++) {

			confinesTM[i] = cZero;

			firstlayerfrac = (cMath.cDiv(betaTM,ksqbulk[i])).re;
			cNum nz = cMath.cDiv(cMath.cMul(n[i],n[i]),cMath.cMul(n[i-1],n[i-1]));
			double acumul_thickIterated=0;
			// The field of layer i-1 is matched at that layer's far edge: z = 0 for the first
			// layer, which ends at 0, and z = d[i-2] otherwise, since middle layer i has thickness
			// d[i-1].
			if (i >1 ){acumul_thickIterated=d[i-2];}

			//	Move our definitions across the barrier
			cNum Am2 = cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul(cMath.cMul( Am , cMath.cExp(cMath.rcMul(acumul_thickIterated,cMath.cMul(ima,kx2[i-1])))), cMath.cAdd(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) , cMath.cMul(cMath.cMul( Bm , cMath.cExp(cMath.rcMul(acumul_thickIterated,cMath.cMul(negima,kx2[i-1])))), cMath.cSub(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) ));
			// Same transfer as Am2 with the (1 +/- nz*kx[i-1]/kx[i]) factors swapped. With nz =
			// n_i^2/n_{i-1}^2 this keeps the field and its derivative over n^2 continuous, the TM
			// interface condition.
			cNum Bm2 = cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul(cMath.cMul( Am , cMath.cExp(cMath.rcMul(acumul_thickIterated,cMath.cMul(ima,kx2[i-1])))), cMath.cSub(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) , cMath.cMul(cMath.cMul( Bm , cMath.cExp(cMath.rcMul(acumul_thickIterated,cMath.cMul(negima,kx2[i-1])))), cMath.cAdd(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) ));

			//	We calculate now the confinement in the layer, weighted with
			//	respect to the beta value in the layer.

			cNum i_kx2 = cMath.cMul(ima,kx2[i]);
			cNum i_kx2_conj = i_kx2.conj();
			cNum Am2_conj = Am2.conj();
			cNum Bm2_conj = Bm2.conj();

			if ( i < REGIONS-1 ){
				//	Use Am2 + Bm2 for i<REGIONS-1		(confinement in a middle layer)

				cNum temp;
				temp = cMath.cAdd(i_kx2,i_kx2_conj);
				// The exponent coefficient can be exactly zero. The integrand is then constant, so
				// the integral is d[i-1] times it, which avoids 0/0. Only an exact zero is caught;
				// near-zero values still divide.
				if ((temp.re==0)&&(temp.im==0)) {
					temp=cMath.rcMul( d[i-1] , cMath.cMul( Am2 , Am2_conj) );
				}else{
					// |Am2|^2 * exp(c*z) integrated over 0..d[i-1] is |Am2|^2/c * (exp(c*d) - 1),
					// with c = i*kx + conj(i*kx).
					temp = cMath.cMul( cMath.cDiv( cMath.cMul(Am2,Am2_conj) , cMath.cAdd(i_kx2,i_kx2_conj) ) , cMath.cSub( cMath.cExp( cMath.rcMul( d[i-1] , cMath.cAdd(i_kx2,i_kx2_conj) ) ), cUnit ) );
				}
				confinesTM[i] = cMath.cAdd( confinesTM[i] , temp );

				temp = cMath.cSub(i_kx2,i_kx2_conj);
				if ((temp.re==0)&&(temp.im==0)){
					temp = cMath.rcMul( d[i-1] , cMath.cMul( Am2 , Bm2_conj ) );
				}else{
					// Cross term Am2*conj(Bm2)*exp((i*kx - conj(i*kx))*z), integrated over the
					// layer thickness.
					temp = cMath.cMul( cMath.cDiv( cMath.cMul(Am2,Bm2_conj) , cMath.cSub(i_kx2,i_kx2_conj) ) , cMath.cSub( cMath.cExp( cMath.rcMul( d[i-1] , cMath.cSub(i_kx2,i_kx2_conj) ) ), cUnit ) );
				}
				confinesTM[i] = cMath.cAdd( confinesTM[i] , temp );

				temp = cMath.cSub(i_kx2_conj,i_kx2);
				if ((temp.re==0)&&(temp.im==0)){
					temp = cMath.rcMul( d[i-1] , cMath.cMul( Bm2 , Am2_conj ) );
				}else{
					temp = cMath.cMul( cMath.cDiv( cMath.cMul(Bm2,Am2_conj) , cMath.cSub(i_kx2_conj,i_kx2) ) , cMath.cSub( cMath.cExp( cMath.rcMul( d[i-1] , cMath.cSub(i_kx2_conj,i_kx2) ) ), cUnit ) );
				}
				confinesTM[i] = cMath.cAdd( confinesTM[i] , temp );

				temp = cMath.cAdd(i_kx2,i_kx2_conj);
				if ((temp.re==0)&&(temp.im==0)){
					temp = cMath.rcMul( d[i-1] , cMath.cMul( Bm2 , Bm2_conj ) );
				}else{
					// The Bm2 term decays as exp(-c*z), so both the sign of the exponent and the
					// prefactor are negated.
					temp = cMath.cMul( cMath.cDiv( cMath.cMul(Bm2_conj,Bm2).neg() , cMath.cAdd(i_kx2_conj,i_kx2) ) , cMath.cSub( cMath.cExp( cMath.rcMul( -d[i-1] , cMath.cAdd(i_kx2_conj,i_kx2) ) ), cUnit ) );
				}
				confinesTM[i] = cMath.cAdd( confinesTM[i] , temp );

				confinesTM[i] = cMath.rcMul( firstlayerfrac , confinesTM[i] );
				confinesTM2 = cMath.cAdd(confinesTM2,confinesTM[i]);

				totalthick= totalthick + d[i-1];


			} else if ( i == (REGIONS-1) ) {
				// 	Use Bm2 only for i = REGIONS - 1		(confinement in the cladding)

				cNum temp;
				// Only the Bm2 term is kept in the last region. Its integral from 0 to infinity is
				// |Bm2|^2/c, which is finite only when c has a positive real part.
				temp = cMath.cMul(Bm2,Bm2_conj);
				temp = cMath.cDiv( temp , cMath.cAdd(i_kx2_conj,i_kx2) );
				confinesTM[i] = temp;
				confinesTM[i] = cMath.rcMul( firstlayerfrac , confinesTM[i] );
				confinesTM2 = cMath.cAdd(confinesTM2,confinesTM[i]);



			}

			//	Now substitute to generate new Am and Bm for the next layer step
			Am = Am2;
			Bm = Bm2;
		}

		return confinesTM2;
	}

	//	Vassallo-like equivalent TM index, from the field sampled with step Szstep
	//	from firstlayerSmin up to 0 in the first layer, over every middle layer
	//	and up to lastlayerSmax in the last one:
	//
	//		neq_TM^2 = Sum( |F|^2 ) / Sum( |F|^2 / n^2 )
	//
	//	The amplitudes A[i], B[i] of the field in every layer are carried across
	//	each interface.
	private static cNum getFictLayerVassalloTM2( cNum[] kx2 , double firstlayerSmin , double lastlayerSmax , double Szstep) {

		int i;
		double z;
		double area_n2_denom=0;
		cNum area_ki_denom = new cNum(0.0d, 0.0d);
		cNum newKx, maintegral, partialKx;
		cNum Am = new cNum(1.0d, 0.0d);
		cNum Bm = new cNum(0.0d, 0.0d);

		//	Sum the field over the first layer, from s = firstlayerSmin up to 0
		for(z = + firstlayerSmin ; z <= 0.0d ; z += + Szstep ){
			partialKx = cMath.cMul( Am , cMath.cExp( cMath.rcMul( z , cMath.cMul(ima,kx2[0])) ) );
			area_n2_denom += partialKx.magsq();
			// The denominator sum divides by the complex n^2, so it is complex even though |F|^2
			// is real.
			maintegral = ( cMath.cDiv(new cNum (partialKx.magsq(),0.0), cMath.cMul(n[0],n[0])) );
			area_ki_denom = cMath.cAdd( area_ki_denom , maintegral );			
		}

		double totalthick=0.0d;
		for (i = 1; i < REGIONS; i++ ) {
			// Move our definitions across the barrier
			cNum nz = (cMath.cDiv(cMath.cMul(n[i],n[i]) , cMath.cMul(n[i-1],n[i-1])));

			double thickIterated=0;
			if (i >1 ){thickIterated=d[i-2];}
			//	Calculate new Am+1 and Bm+1
			cNum Am2 = cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul(cMath.cMul( Am , cMath.cExp(cMath.rcMul(thickIterated,cMath.cMul(ima,kx2[i-1])))), cMath.cAdd(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) , cMath.cMul(cMath.cMul( Bm , cMath.cExp(cMath.rcMul(thickIterated,cMath.cMul(negima,kx2[i-1])))), cMath.cSub(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) ));
			cNum Bm2 = cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul(cMath.cMul( Am , cMath.cExp(cMath.rcMul(thickIterated,cMath.cMul(ima,kx2[i-1])))), cMath.cSub(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) , cMath.cMul(cMath.cMul( Bm , cMath.cExp(cMath.rcMul(thickIterated,cMath.cMul(negima,kx2[i-1])))), cMath.cAdd(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) ));

			//  Sum now the fields of the middle layers, starting always from z = 0 of each different layer
			if (i<REGIONS-1) {		//	Condition for middle layers

				for( z = 0.0d ; z <= d[i-1] ; z += Szstep ) {

					maintegral =  cMath.cAdd(cMath.cMul( Am2 , cMath.cExp( cMath.rcMul( z , cMath.cMul( ima,kx2[i]) ) ) ),
											 cMath.cMul( Bm2 , cMath.cExp( cMath.rcMul( z , cMath.cMul(negima,kx2[i]) ) ) )  );
					partialKx=maintegral;

					area_n2_denom += partialKx.magsq();
					maintegral = cMath.cDiv( new cNum(partialKx.magsq(),0.0) , cMath.cMul(n[i],n[i]) ) ;
					area_ki_denom = cMath.cAdd( area_ki_denom , maintegral );
				}

				// totalthick sums the middle-layer thicknesses, so the last region is sampled up
				// to the absolute position lastlayerSmax. Example: middle d = 0.5 and 0.3 with
				// lastlayerSmax = 2 sample z from 0 to 1.2.
				totalthick = totalthick +d[i-1];
				Am = Am2;
				Bm = Bm2;

			} else {
							//	Condition for "infinite" cladding layer

				for( z = 0.0d ; z <= lastlayerSmax - totalthick ; z += Szstep ) {
					maintegral =  cMath.cAdd(cMath.cMul( Am2 , cMath.cExp( cMath.rcMul( z , cMath.cMul( ima,kx2[i]) ) ) ),
											 cMath.cMul( Bm2 , cMath.cExp( cMath.rcMul( z , cMath.cMul(negima,kx2[i]) ) ) )  );
					partialKx=maintegral;

					area_n2_denom += partialKx.magsq();
					maintegral = cMath.cDiv( new cNum(partialKx.magsq(),0.0) , cMath.cMul(n[i],n[i]) ) ;
					area_ki_denom = cMath.cAdd( area_ki_denom , maintegral );

				}				


			} 

		}
			
		// The equal step size cancels in this ratio. A field that is zero everywhere gives 0/0.
		// This method also overwrites the static neq_TM.
		newKx = cMath.cSqrt(cMath.cDiv(new cNum (area_n2_denom,0.0), area_ki_denom));
		neq_TM = newKx;
		return newKx;
	}

	public static double getReflTETotalVass(){

		//		TE PARAMETER DEFINITION AREA
		cNum s2 = new cNum(0.0d, 0.0d);
		cNum one = new cNum(1.0d, 0.0d);
			
		int i;
		double s=0.0d, ds = 0.0d;			//<- ds = sstep
		cNum Sz = new cNum(0.0d, 0.0d);		//<- Starting point for s

		//	Using Vassallo's definition!!!
		neq_TE = getFictLayerVassalloTE(kxTE);
			
		cNum kz2= cMath.cMul( k0sq , ( cMath.cMul(neq_TE,neq_TE) ) );
		cNum FTE;

		//	Let's fix here the values of the different layers
		for (i = 0; i<COATINGS;i++){
			// Only k0sq.re is used and nc is real, so every coating wavenumber squared is real.
			ksqc[i] = new cNum( k0sq.re * Math.pow(nc[i],2) , 0.0d );
			// TE uses eta = 1 at every interface. etap is shared with the TM methods, which
			// overwrite it, so each method refills it before its loop.
			etap[i] = 1.0;
		}
		
		//	Start of calculation
		double numerator = 0.0d;
		double denominator = 0.0d;
		cNum release;
		// The spectrum is sampled symmetrically over +/- Smax_beta*|beta| in steps of
		// Sstep_beta*|beta|. Example: Smax_beta = 2 and Sstep_beta = 0.01 give about 401 samples.
		// Sstep_beta must be positive, and the same Sz object is mutated on every pass.
		s=(- Smax_beta * betaTE.mag() );
		ds=(+ Sstep_beta * betaTE.mag() );
		while (s <= (Smax_beta*betaTE.mag())) {

			Sz.re = s;
			s2=cMath.cMul(Sz,Sz);
			FTE =  getTEFourier(Sz,kxTE);

			//	Get the gammas of the coatings recursively
			//
			//	PRE-1: Left cladding (obtaining the gammas from top to bottom)
			//
			gammap[0]= cMath.cSqrt( cMath.cSub(ksqc[0] , s2) );
			// The square-root branch with non-positive imaginary part is chosen for every gamma,
			// so all of them follow the same sign convention.
			if (gammap[0].im>0.0d){ gammap[0] = gammap[0].neg(); }
			cNum ggG = gammap[0];

			for (i = 1; i<COATINGS;i++){
				gammap[i]= cMath.cSqrt( cMath.cSub(ksqc[i] , s2) );
				if (gammap[i].im>0.0d){ gammap[i] = gammap[i].neg(); }
				// The gamma is carried outward from coating 0. r01 is the interface ratio weighted
				// by etap[i], and et2 = exp(2i*tc[i]*gamma_i) is the round trip through coating i.
				// ggG ends as the effective gamma seen at the last coating.
				cNum r01= cMath.cDiv( cMath.cSub( gammap[i], cMath.rcMul( etap[i] , ggG ) )  , cMath.cAdd( gammap[i], cMath.rcMul( etap[i],ggG ) ));
				cNum et2 = cMath.cExp( cMath.rcMul( 2*tc[i], (cMath.cMul(ima,gammap[i]))  ));
				ggG = cMath.cMul( gammap[i] , cMath.cDiv( cMath.cSub(et2,r01) , cMath.cAdd(et2,r01) ) ); 
			}
			
			cNum ggGpre = cMath.cSqrt( cMath.cSub(kz2 , s2) );
			if (ggGpre.im>0.0d){ ggGpre = ggGpre.neg(); }
			// The reflection between the equivalent layer, of index neq_TE, and the coating stack
			// is (ggGpre - ggG)/(ggGpre + ggG).
			cNum ggGpre2 = cMath.cSub( ggGpre, cMath.cMul(one,ggG) );
			ggGpre2 = cMath.cDiv( ggGpre2 ,  cMath.cAdd( ggGpre, cMath.cMul(one,ggG) ) );
			
			release = cMath.cMul( FTE , ggGpre2 );	
			numerator  = numerator + release.magsq();
			denominator= denominator + FTE.magsq();	
			s = s + ds;

		}
		// This is a power average: sum |F*r|^2 over sum |F|^2. It is NaN if every sample of F is
		// zero.
		return numerator / denominator;
	} 


	public static cNum getReflTEmodeVass(){

		//		TE PARAMETER DEFINITION AREA
		cNum s2 = new cNum(0.0d, 0.0d);
		cNum one = new cNum(1.0d, 0.0d);

		int i;
		double s=0, ds = 0;			//<- ds = sstep
		cNum Sz = new cNum(0.0d, 0.0d);		//<- Starting point for s

		//	Using Vassallo's definition!!!
		neq_TE = getFictLayerVassalloTE(kxTE);

		cNum kz2= cMath.cMul( k0sq , ( cMath.cMul(neq_TE,neq_TE) ) );

		//	Let's fix here the values of the different layers
		for (i = 0; i<COATINGS;i++){
			ksqc[i] = new cNum( k0sq.re * Math.pow(nc[i],2) , 0.0d );
			etap[i] = 1.0;
		}

		//	Start of calculation
		double fourier;
		cNum cladding = new cNum ( 0.0d, 0.0d );
		double Pe = 0.0d;
		s=(- Smax_beta * betaTE.mag() );
		ds=(+ Sstep_beta * betaTE.mag() );

		while (s <= (Smax_beta*betaTE.mag())) {

			Sz.re = s;
			s2=cMath.cMul(Sz,Sz);
			fourier = getTEFourier(Sz,kxTE).magsq();

			//	Get the gammas of the coatings recursively
			//
			//	PRE-1: Left cladding (obtaining the gammas from top to bottom)
			//
			gammap[0]= cMath.cSqrt( cMath.cSub(ksqc[0] , s2) );
			if (gammap[0].im>0.0d){ gammap[0] = gammap[0].neg(); }
			cNum ggG = gammap[0];

			for (i = 1; i<COATINGS;i++){
				gammap[i]= cMath.cSqrt( cMath.cSub(ksqc[i] , s2) );
				if (gammap[i].im>0.0d){ gammap[i] = gammap[i].neg(); }
				cNum r01= cMath.cDiv( cMath.cSub( gammap[i], cMath.rcMul( etap[i] , ggG ) )  , cMath.cAdd( gammap[i], cMath.rcMul( etap[i],ggG ) ));
				cNum et2 = cMath.cExp( cMath.rcMul( 2*tc[i], (cMath.cMul(ima,gammap[i]))  ));
				ggG = cMath.cMul( gammap[i] , cMath.cDiv( cMath.cSub(et2,r01) , cMath.cAdd(et2,r01) ) ); 
			}

			// ggG:	First reflection of de fictitious layer and after the "out-of-cladding" equivalent index of refraction

			cNum ggGpre = cMath.cSqrt( cMath.cSub(kz2 , s2) );
			if (ggGpre.im>0.0d){ ggGpre = ggGpre.neg(); }
			cNum ggGpre2 = cMath.cSub( ggGpre, cMath.cMul(one,ggG) );
			ggGpre2 = cMath.cDiv( ggGpre2 ,  cMath.cAdd( ggGpre, cMath.cMul(one,ggG) ) );

			// Unlike getReflTETotalVass, the complex r is averaged with |F|^2 weights, so the
			// phase of r survives.
			cladding = cMath.cAdd( cladding , cMath.rcMul( fourier , ggGpre2 ) );
			Pe = Pe + fourier;
			s = s + ds;
		}
		return cMath.cDiv(cladding,new cNum ( Pe , 0.0d ) );
	} 


	public static double getReflTMTotalVass(){

		//		TM PARAMETER DEFINITION AREA
		cNum s2 = new cNum(0.0d, 0.0d);

		int i=0;
		double CTMexcel=0.0d, ds = 0.0d;
		double s=0.0d;						//<- ds = sstep
		cNum Sz = new cNum(0.0d, 0.0d);		//<- Starting point for s

		cNum kz2;
		cNum etaIN;

		//	Using Vassallo's definition!!!
		neq_TM = getFictLayerVassalloTM(kxTM);

		kz2 = cMath.cMul( k0sq , cMath.cMul(neq_TM,neq_TM) );

		for (i = 0; i<COATINGS;i++){
			ksqc[i] = new cNum( k0sq.re * Math.pow(nc[i],2) , 0.0d );
		}
		
		for (i = 1; i<COATINGS;i++){
			// TM interfaces use eta = (nc[i]/nc[i-1])^2. etap[0] is never read.
			etap[i] =  Math.pow( (nc[i]/nc[i-1]) , 2);
		}

		//	Start of calculation
		double numerator = 0.0d;
		double denominator = 0.0d;
		cNum release;
		
		s=(- Smax_beta * betaTM.mag() );
		ds=(+ Sstep_beta * betaTM.mag() );

		//	Compute eta against the last coating
		etaIN = cMath.cDiv( kz2 , ksqc[COATINGS-1] );

		while (s <= (Smax_beta*betaTM.mag())) {
			Sz.re = s;
			s2=cMath.cMul(Sz,Sz);
			cNum FTM=getTMFourier(Sz,kxTM,n);

			//	Get the gammas of the coatings recursively
			//
			//	PRE-1: Left cladding (obtaining the gammas from top to bottom)
			//
			gammap[0]= cMath.cSqrt( cMath.cSub(ksqc[0] , s2) );
			if (gammap[0].im>0.0d){gammap[0]= gammap[0].neg();} 

			cNum ggG=gammap[0];

			for (i = 1; i<COATINGS;i++){
				gammap[i]= cMath.cSqrt( cMath.cSub(ksqc[i] , s2) );
				if (gammap[i].im>0.0d){ gammap[i] = gammap[i].neg(); }
				cNum r01= cMath.cDiv( cMath.cSub( gammap[i], cMath.rcMul( etap[i] , ggG ) )  , cMath.cAdd( gammap[i], cMath.rcMul( etap[i],ggG ) ));
				cNum et2 = cMath.cExp( cMath.rcMul( 2*tc[i], (cMath.cMul(ima,gammap[i]))  ));
				ggG = cMath.cMul( gammap[i] , cMath.cDiv( cMath.cSub(et2,r01) , cMath.cAdd(et2,r01) ) ); 
			}

			// ggG:	First reflection of de fictitious layer and after the "out-of-cladding" equivalent index of refraction

			cNum ggGpre = cMath.cSqrt( cMath.cSub(kz2 , s2) );
			if (ggGpre.im>0.0d){ ggGpre = ggGpre.neg(); }
			cNum ggGpre2 = cMath.cSub( ggGpre, cMath.cMul(etaIN,ggG) );
			ggGpre2 = cMath.cDiv( ggGpre2 ,  cMath.cAdd( ggGpre, cMath.cMul(etaIN,ggG) ) );

			//	Accumulating values for numerator and denominator
			release = cMath.cMul( FTM , ggGpre2 );	
			numerator  = numerator + release.magsq();
			denominator= denominator + FTM.magsq();	
			s = s + ds;
		}

		//	End big calculation
		CTMexcel = numerator / denominator;
		return CTMexcel;
	}

	//  REFLECTIVITY MEASURING THE TM FOURIER   
	public static cNum getReflTMmodeVass(){

		//		TM PARAMETER DEFINITION AREA
		cNum s2 = new cNum(0.0d, 0.0d);

		int i=0;
		double ds = 0.0d;
		double s=0.0d;						//<- ds = sstep
		cNum Sz = new cNum(0.0d, 0.0d);		//<- Starting point for s

		cNum kz2;
		cNum etaIN;

		//	Using Vassallo's definition!!!
		neq_TM = getFictLayerVassalloTM(kxTM);

		kz2 = cMath.cMul( k0sq , cMath.cMul(neq_TM,neq_TM) );

		for (i = 0; i<COATINGS;i++){
			ksqc[i] = new cNum( k0sq.re * Math.pow(nc[i],2) , 0.0d );
		}
		
		for (i = 1; i<COATINGS;i++){
			etap[i] =  Math.pow( (nc[i]/nc[i-1]) , 2);
		}

		//	Begin measuring TM mode
		cNum cladding = new cNum(0.0d, 0.0d);
		double denominator = 0.0d;
		
		s=(- Smax_beta * betaTM.mag() );
		ds=(+ Sstep_beta * betaTM.mag() );

		//	Compute eta against the last coating
		etaIN = cMath.cDiv( kz2 , ksqc[COATINGS-1] );

		cNum FTM = new cNum(0.0d, 0.0d);
		double mod_FTM = 0.0d;

		while (s <= (Smax_beta*betaTM.mag())) {
			Sz.re = s;
			s2=cMath.cMul(Sz,Sz);
			FTM=getTMFourier(Sz,kxTM,n);
			mod_FTM = FTM.magsq();

			//	Get the gammas of the coatings recursively
			//
			//	PRE-1: Left cladding (obtaining the gammas from top to bottom)
			//
			gammap[0]= cMath.cSqrt( cMath.cSub(ksqc[0] , s2) );
			if (gammap[0].im>0.0d){gammap[0]= gammap[0].neg();} 

			cNum ggG=gammap[0];

			for (i = 1; i<COATINGS;i++){
				gammap[i]= cMath.cSqrt( cMath.cSub(ksqc[i] , s2) );
				if (gammap[i].im>0.0d){ gammap[i] = gammap[i].neg(); }
				cNum r01= cMath.cDiv( cMath.cSub( gammap[i], cMath.rcMul( etap[i] , ggG ) )  , cMath.cAdd( gammap[i], cMath.rcMul( etap[i],ggG ) ));
				cNum et2 = cMath.cExp( cMath.rcMul( 2*tc[i], (cMath.cMul(ima,gammap[i]))  ));
				ggG = cMath.cMul( gammap[i] , cMath.cDiv( cMath.cSub(et2,r01) , cMath.cAdd(et2,r01) ) ); 
			}

			// ggG:	First reflection of de fictitious layer and after the "out-of-cladding" equivalent index of refraction

			cNum ggGpre = cMath.cSqrt( cMath.cSub(kz2 , s2) );
			if (ggGpre.im>0.0d){ ggGpre = ggGpre.neg(); }
			cNum ggGpre2 = cMath.cSub( ggGpre, cMath.cMul(etaIN,ggG) );
			ggGpre2 = cMath.cDiv( ggGpre2 ,  cMath.cAdd( ggGpre, cMath.cMul(etaIN,ggG) ) );

			//	Accumulating cladding values for effic
			cladding  = cMath.cAdd( cladding , cMath.rcMul ( mod_FTM , ggGpre2 ) );
			denominator+= FTM.magsq();			
			s = s + ds;
		}

		//	End big calculation, get final TM efficiency
		cNum CTM= cMath.cDiv(cladding , new cNum( denominator , 0.0d ));
		return CTM;
	}



	//	###################
	//	### FICT WG Fourier spectrum propagation constant
	//	###################
	public static cNum getFictLayerTE() {

		//		TE PARAMETER DEFINITION AREA
		cNum s2 = new cNum(0.0d, 0.0d);

		double s=0.0d, ds = 0.0d;			//<- ds = sstep
		cNum Sz = new cNum(0.0d, 0.0d);		//<- Starting point for s

		//	Start of calculation
		cNum fourier;
		cNum value = new cNum(0.0d, 0.0d);
		double value_denom = 0.0d;

		s=(- Smax_beta * betaTE.mag() );
		ds=(+ Sstep_beta * betaTE.mag() );

		while ( s <= (Smax_beta * betaTE.mag() ) ) {
			Sz.re = s;
			s2 = cMath.cMul(Sz,Sz);

			fourier =  getTEFourier(Sz,kxTE);
			// The result is the |F|^2-weighted mean of betasqTE + s^2 over the sampled spectrum.
			value = cMath.cAdd( value , cMath.rcMul( fourier.magsq() , cMath.cAdd(betasqTE,s2)  ) );
			value_denom += fourier.magsq();

			s = s + ds;
		}
		return cMath.cDiv(value , new cNum(value_denom,0.0d) );
	}

}
