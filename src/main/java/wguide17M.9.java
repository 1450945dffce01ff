import java.text.DecimalFormat;

   class wguide17M
	{   static final cNum cZero = new cNum(0.0,0.0);   // complex zero
        static final cNum cUnit = new cNum(1.0,0.0);   // complex unit 
        static final cNum ima = new cNum(0.0,1.0);     // 0 + i

	    /**
	     * For example, 3.2 prints as "3.20000000".
	     */
	    static DecimalFormat df2 = new DecimalFormat("0.00000000");
	    /**
	     * For example, 0.00012 prints as "1.20000000E-4".
	     */
	    static DecimalFormat df3 = new DecimalFormat("0.00000000E0");

	    static double MININCREMENT = 1e-20;   // rinverse noise floor
    
	    static boolean leakymode = false;

	    static int REGIONS;
	    static cNum[] n;
	    static cNum[] ksqbulk;
	    static cNum[] kx;
	    static cNum[] kxTE;
	    static cNum[] kxTM;
	    static double[] d;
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
	    static cNum beta;
	    static cNum betaTE;
	    static cNum betaTM;
	    static cNum betasq;
	    static cNum betasqTM;
	    static cNum TEmodeindex = new cNum(0.0, 0.0);
	    static cNum TMmodeindex = new cNum(0.0, 0.0);

	    static double xplotmin;
	    static double xplotmax;
	    static double dxplot;

	    static int COATINGS;
	    static double[] nc;
	    static double[] tc;
	    static cNum[] ksqc;
	    static double[] etap;
	    static double Smax_beta;
	    static double Sstep_beta;

       
       /**
        * Scans real effective indices from nmode_realmin to nmode_realmax and prints 1/|R|^2 of
        * the layered stack for each one. It overwrites the shared statics k, k0sq, ksqbulk, kx,
        * beta and betasq, which the far-field routines read later. lambda, n, d, REGIONS and the
        * arrays must be set first.
        */
       public static void RinvTE()
    	{   double betaStartRe, betaTestRe, betaTestIm, rinv = 0.0;
    		cNum   TE_R1a, TE_R1, TE_R12, kx0j, kx1j, kx2j, kxj0TEreal;
    		
    		k = 2.0*Math.PI/lambda;
    		k0sq = new cNum(k*k, 0.0);

       	    System.out.println();
     	    System.out.println("  nmode.re          rinverse");
      	    System.out.println();

       	    // ksqbulk[i] = (k*n[i])^2 with a complex n, so loss stays in the result. For example,
       	    // lambda 1.0 gives k ≈ 6.2832.
       	    for (int i=0; i<REGIONS; i++)  ksqbulk[i] = cMath.cMul(cMath.rcMul(k, n[i]), cMath.rcMul(k, n[i]));

            beta = new cNum(0.0, 0.0);
            betasq = new cNum(0.0, 0.0);
            
            //   Scan through real axis
            betaStartRe = k*nmode_realmin;
            // The scan is inclusive at both ends and prints pointsrea+1 rows. For example, nmode
            // 3.0 to 3.5 with pointsrea 5 gives 3.0, 3.1, ..., 3.5. If pointsrea is 0, incr is not
            // finite.
            double incr = (k*nmode_realmax - betaStartRe)/pointsrea;
            for (int i=0; i<=pointsrea; i++)
            {    betaTestIm = 0.0;
                 betaTestRe = betaStartRe + i*incr;
                 beta = new cNum(betaTestRe, betaTestIm);
                 betasq = cMath.cMul(beta,beta);

                 // get kx for all regions
                 for (int j=0; j<REGIONS; j++) 
                    {  kx[j] = cMath.cSqrt(cMath.cSub(ksqbulk[j], betasq));
                       // Picks one of the two square-root branches per region: with leakymode
                       // false every kx keeps a non-positive imaginary part, with it true a
                       // non-negative one. The same choice sets the sign of the exponent in the
                       // phase factor below, so flipping the flag changes which fields decay.
                       if ((kx[j].im > 0.0&&!leakymode) || (kx[j].im < 0.0&&leakymode)) 
                       	{  kx[j] = kx[j].neg();
                       	}
                    }

            	 //  calculate recursion relation, starting at the last interface
                   kx0j = cMath.cDiv(cMath.cSub(kx[REGIONS-2], kx[REGIONS-1]), cMath.cAdd(kx[REGIONS-2], kx[REGIONS-1]));
                   TE_R1 = kx0j;

                   // Luneburg
                   for (int j=REGIONS-3; j>=0; j--)
                      {   kx1j = cMath.cDiv(cMath.cSub(kx[j], kx[j+1]), cMath.cAdd(kx[j], kx[j+1])); 
                      	  TE_R12 = TE_R1;
                      	  // The phase term is exp(-2i*d[j]*kx[j+1]), so d[j] is paired with region
                      	  // j+1, and d needs at least REGIONS-2 entries.
                      	  kx2j = cMath.rcMul(-2*d[j], ima);
                      	  kx2j = cMath.cMul(kx2j,kx[j+1]);
                      	  kx2j = cMath.cExp(kx2j);
                          kx2j = cMath.cMul(TE_R12, kx2j);
                          kxj0TEreal = cMath.cAdd(kx1j, kx2j);
                          TE_R1a =  cMath.cAdd(cUnit, cMath.cMul(kx1j, kx2j));
                          // Folds one more interface into the running sum: R = (r + R'e)/(1 +
                          // r*R'e), where r is this interface's coefficient and e is the phase
                          // factor. The walk runs from the last interface toward region 0, so at
                          // least two regions are needed, and with exactly two the loop body never
                          // runs.
                          TE_R1 = cMath.cDiv(kxj0TEreal, TE_R1a);
                       }
                   // rinv falls toward zero as |R| grows, so dips in the printed column mark
                   // candidate mode indices. If |R| is exactly zero, this double division yields
                   // Infinity rather than an error.
                   rinv =  1.0/(TE_R1.magsq());
                   System.out.println(df2.format(betaTestRe/k) + "        " + df3.format(rinv));
                 
            }
    	}
    
       /**
        * Same scan as RinvTE, with every interface coefficient permittivity-weighted for TM. It
        * overwrites the same shared statics.
        */
       public static void RinvTM()
    	{   double betaStartRe, betaTestRe, betaTestIm, rinv = 0.0;
    		cNum   TE_R1a, TE_R1, TE_R12, kx0j, kx1j, kx2j, epsRatio, kxj0TEreal;
    		
    		k = 2.0*Math.PI/lambda;
    		k0sq = new cNum(k*k, 0.0);

       	    System.out.println();
     	    System.out.println("  nmode.re          rinverse");
      	    System.out.println();

       	    for (int i=0; i<REGIONS; i++)  ksqbulk[i] = cMath.cMul(cMath.rcMul(k, n[i]), cMath.rcMul(k, n[i]));

            beta = new cNum(0.0, 0.0);
            betasq = new cNum(0.0, 0.0);
            
            //   Scan through real axis
            betaStartRe = k*nmode_realmin;
            double incr = (k*nmode_realmax - betaStartRe)/pointsrea;
            for (int i=0; i<=pointsrea; i++)
            {    betaTestIm = 0.0;
                 betaTestRe = betaStartRe + i*incr;
                 beta = new cNum(betaTestRe, betaTestIm);
                 betasq = cMath.cMul(beta,beta);

                 // get kx for all regions
                 for (int j=0; j<REGIONS; j++) 
                    {  kx[j] = cMath.cSqrt(cMath.cSub(ksqbulk[j], betasq));
                       if ((kx[j].im > 0.0&&!leakymode) || (kx[j].im < 0.0&&leakymode)) 
                       	{  kx[j] = kx[j].neg();
                       	}
                    }

            	 //  calculate recursion relation, starting at the last interface
                   // TM
                   kx0j = cMath.cDiv(ksqbulk[REGIONS-1], ksqbulk[REGIONS-2]);
                   // The TM start coefficient at the last interface weights kx[REGIONS-2] by the
                   // permittivity ratio of the last two regions. The subtraction order is the
                   // reverse of the TE start.
                   kx0j = cMath.cDiv(cMath.cSub(kx[REGIONS-1], cMath.cMul(kx0j, kx[REGIONS-2])),  
                		             cMath.cAdd(kx[REGIONS-1], cMath.cMul(kx0j, kx[REGIONS-2])));
                   TE_R1 =  kx0j;

                   // Luneburg
                   for (int j=REGIONS-3; j>=0; j--)
                      {   
                      	  // k*k cancels in this ratio, so epsRatio = (n[j+1]/n[j])^2, including
                      	  // any imaginary part of the indices. This weighting is the only
                      	  // difference from RinvTE's loop.
                      	  epsRatio = cMath.cDiv(ksqbulk[j+1], ksqbulk[j]);   // TM crucial line !
                          kx1j = cMath.cDiv(cMath.cSub(kx[j+1], cMath.cMul(epsRatio, kx[j])),
		                                    cMath.cAdd(kx[j+1], cMath.cMul(epsRatio, kx[j])));
                      	  TE_R12 = TE_R1;
                      	  kx2j = cMath.rcMul(-2*d[j], ima);
                      	  kx2j = cMath.cMul(kx2j,kx[j+1]);
                      	  kx2j = cMath.cExp(kx2j);
                          kx2j = cMath.cMul(TE_R12, kx2j);
                          kxj0TEreal = cMath.cAdd(kx1j, kx2j);
                          TE_R1a =  cMath.cAdd(cUnit, cMath.cMul(kx1j, kx2j));
                          TE_R1 = cMath.cDiv(kxj0TEreal, TE_R1a);
                       }
                   rinv =  1.0/(TE_R1.magsq());
                   System.out.println(df2.format(betaTestRe/k) + "        " + df3.format(rinv));
                 
            }
    	}

       
       static void displayData(double[] data)
       {   for (int i=0; i<data.length; i++)
               System.out.println(data[i]);
        }

       static void displayData(cNum[] data)
       { 
         System.out.println();   
       	 for (int i=0; i<data.length; i++) 
       		System.out.println(data[i].re + "  " + data[i].im);
        }

       static void showcnum(cNum a1)
       {    System.out.println(a1.re + "   " + a1.im);        
       }

    /**
     * Every array and beta value printed here must be non-null, or this throws a
     * NullPointerException partway through the dump.
     */
    static void dumpStaticArrays() {
        System.out.println();
        System.out.println();
        System.out.println("-------------------  Dumping Static Variables Data  --------------------------");

        System.out.print("n[]    ");
        for (int i=0; i<n.length; i++) System.out.print(n[i].re + "  " + n[i].im + "     ");
        System.out.println();

        System.out.print("d[]    ");
        for (int i=0; i<d.length; i++) System.out.print(d[i] + "      ");
        System.out.println();
    
        System.out.print("ksqbulk[]    ");
        for (int i=0; i<ksqbulk.length; i++) System.out.print(ksqbulk[i].re + "  " + ksqbulk[i].im + "     ");
        System.out.println();

        System.out.print("kxTE[]    ");
        for (int i=0; i<kxTE.length; i++) System.out.print(kxTE[i].re + "  " + kxTE[i].im + "     ");
        System.out.println();
    
        System.out.print("kxTM[]    ");
        for (int i=0; i<kxTM.length; i++) System.out.print(kxTM[i].re + "  " + kxTM[i].im + "     ");
        System.out.println();
    
        System.out.print("betaTE    ");
        System.out.print(betaTE.re + "  " + betaTE.im);
        System.out.println();
    
        System.out.print("betaTM    ");
        System.out.print(betaTM.re + "  " + betaTM.im);
        System.out.println();
    
        System.out.print("TEmodeindex    ");
        System.out.print(TEmodeindex.re + "  " + TEmodeindex.im);
        System.out.println();
    
        System.out.print("TMmodeindex    ");
        System.out.print(TMmodeindex.re + "  " + TMmodeindex.im);
        System.out.println();
        System.out.println();
    
        System.out.print("nc[]    ");
        for (int i=0; i<nc.length; i++) System.out.print(nc[i] + "      ");
        System.out.println();
    
        System.out.print("tc[]    ");
        for (int i=0; i<tc.length; i++) System.out.print(tc[i] + "      ");
        System.out.println();
    
        System.out.print("ksqc[]    ");
        for (int i=0; i<ksqc.length; i++) System.out.print(ksqc[i].re + "  " + ksqc[i].im + "     ");
        System.out.println();
    
        System.out.println("-------------------  End Dumping Static Variables Data  --------------------------");
        System.out.println();
        System.out.println();
    
    }


    /**
     * The parameters lambda, n and d shadow the statics of the same names. nc and tc are printed
     * only up to COATINGS, so they need at least that many entries.
     */
    static void showStructure(double lambda, cNum[] n, double[] d, double[] nc, double[] tc) {
	
	  System.out.println();

	  System.out.println("REGIONS " + REGIONS);
	  System.out.println("Mode Type " + MODETYPE);
	  System.out.println("Wavelength " + lambda + " um");

      System.out.println("Layer indices:"); 
      for (int i=0; i<n.length; i++)
           System.out.println("\t" + n[i].re + "\t" + n[i].im);

	  System.out.println("Layer thicknesses (um):");
	  for (int i=0; i<d.length; i++)
          System.out.println("\t" + d[i]);

	  System.out.println("Mode Intensity Display Range " + xplotmin + "  " + xplotmax + "  " + dxplot);

	  System.out.println();
      System.out.println("Iterations " + iterations + "     rinverse floor " + MININCREMENT); 
      System.out.println("pointsrea " + pointsrea + "    pointsima " + pointsima);

      System.out.println();
      System.out.println("Initial search parameters: ");
      System.out.println("nmode_realmin:  " + nmode_realmin + "\tnmode_realmax:  " + nmode_realmax);
      System.out.println("nmode_imamin:  " + nmode_imamin + "\tnmode_imamax:  " + nmode_imamax);

      System.out.println();
      System.out.println("Facet Coating Regions (from external medium inward towards facet) ");
      System.out.print("Indices: ");
      for (int i=0; i<COATINGS; i++) System.out.print(nc[i] + "   ");
      System.out.println();

      System.out.print("Thicks:  ");
      for (int i=0; i<COATINGS; i++) System.out.print(tc[i] + "   ");
      System.out.println();

      System.out.println();
      System.out.println("Smax/beta: " + Smax_beta + "    Sstep/beta: " + Sstep_beta);
      System.out.println("------------------------------------------------------------------------");
      System.out.println();
	}
	




//=================== ROUTINES FOR FAR-FIELD ANALYSIS ===========================

    // Returns the full far-field angle (degrees) at half of the peak intensity
    static double getFarFieldTMButler1974() {

        double FarField = 0.0;
        cNum uc2j1 = new cNum(0.0, 0.0);
        cNum Norm1 = new cNum(0.0, 0.0);
        cNum Norm2 = new cNum(0.0, 0.0);

        for (int i=0; i<COATINGS; i++) ksqc[i] = new cNum(k0sq.re*Math.pow(nc[i],2.0), 0.0);

        // Only entries 1..COATINGS-1 are written, so etap[0] is left as it was.
        for (int i=1; i<COATINGS; i++) etap[i] = Math.pow(nc[i]/nc[i-1], 2.0);
        double Mxz = k*nc[0];

        //******************************* normal view
        cNum WAj = getTMFourierHy(cZero, kxTM, n);
        // maxval starts at the on-axis value, which is also what the coarse loop computes at ff=0.
        // Because the comparison is strict, ff1 stays 0 unless an off-axis angle is strictly
        // brighter.
        double WAjmag = WAj.magsq();
        cNum WAj2 = getTMFourierHyEpsilon(cZero, kxTM, n);
        double maxval = WAjmag*WAj2.magsq()
                / cMath.cAdd(cMath.rcMul(Mxz, WAj), cMath.cMul(betaTM, WAj2)).magsq();

        double ff1 = 0.0;
        // These step values are exact divisions of pi: pi/900 is 0.2 degrees, the fine step
        // pi/20000 is 0.009 degrees, and pi/400 is 0.45 degrees. The upper bound is pi/2, i.e. 90
        // degrees. Because ff accumulates in floating point, rounding decides whether pi/2 itself
        // gets visited.
        double stepsize1 = 0.003490658503988659;   //coarse step in radians

        for (double ff=0.0; ff<=1.5707963267948966; ff = ff+stepsize1) {  // coarse scan for the peak
            uc2j1.re = Mxz*Math.sin(ff);
            cMath.cMul(uc2j1,uc2j1);

            WAj = getTMFourierHy(uc2j1, kxTM, n);
            double WAjmag1 = WAj.magsq();
            WAj2 = getTMFourierHyEpsilon(uc2j1, kxTM, n);
            double WAj2mag = WAj2.magsq();
            double vm = Mxz*Math.cos(ff);

            double intensity = Math.pow(Math.cos(ff),2.0)*WAjmag1*WAj2mag
                    / cMath.cAdd(cMath.rcMul(vm, WAj), cMath.cMul(betaTM, WAj2)).magsq();

            if (intensity > maxval) {
                maxval = intensity;
                ff1 = ff;
            }
        }

        double stepsize2 = 0.00015707963267948965;      //fine step in radians
        
        // FarField stays 0.0 if the ratio never drops to one half before 90 degrees. The result is
        // twice the half-angle. For example, ff = 0.2618 rad (15 degrees) returns 30.
        for (double ff=ff1; ff<=1.5707963267948966; ff = ff+stepsize2) {  // fine scan from the peak to the half-power point
            uc2j1.re = Mxz*Math.sin(ff);
            cMath.cMul(uc2j1,uc2j1);

            WAj = getTMFourierHy(uc2j1, kxTM, n);
            double WAjmag1 = WAj.magsq();
            WAj2 = getTMFourierHyEpsilon(uc2j1, kxTM, n);
            double WAj2mag = WAj2.magsq();
            double vm = Mxz*Math.cos(ff);

            if (Math.pow(Math.cos(ff),2.0)*WAjmag1*WAj2mag
                    / cMath.cAdd(cMath.rcMul(vm, WAj), cMath.cMul(betaTM, WAj2)).magsq() / maxval <= 0.5) {
                FarField = 2.0*ff*180.0/3.141592653589793;
                break;
            }
        }

        double stepsize3 = 0.007853981633974483;

        for (double ff=0.0; ff<=1.5707963267948966; ff = ff+stepsize3) {
            uc2j1.re = Mxz*Math.sin(ff);
            cMath.cMul(uc2j1,uc2j1);

            WAj = getTMFourierHy(uc2j1, kxTM, n);
            double WAjmag1 = WAj.magsq();
            WAj2 = getTMFourierHyEpsilon(uc2j1, kxTM, n);
            double WAj2mag = WAj2.magsq();
            double vm = Mxz*Math.cos(ff);

            double intensity = Math.pow(Math.cos(ff),2.0)*WAjmag1*WAj2mag
                    / cMath.cAdd(cMath.rcMul(vm, WAj), cMath.cMul(betaTM, WAj2)).magsq() / maxval;
        }

        return FarField;
    }

    
    // Returns the full far-field angle (degrees) at half of the peak intensity
    static double getFarFieldTMKendall(cNum rFacet) {

        double FarField = 0.0;
        cNum uc2j1 = new cNum(0.0, 0.0);
        cNum Norm1 = new cNum(0.0, 0.0);

        for (int i=0; i<COATINGS; i++) {
            ksqc[i] = new cNum(k0sq.re*Math.pow(nc[i],2.0), 0.0);
        }

        for (int i=1; i<COATINGS; i++) {
            etap[i] = Math.pow(nc[i]/nc[i-1], 2.0);
        }
        double M = k*nc[0];
        cNum Mc = new cNum(M, 0.0);
        cNum k0c = new cNum(k, 0.0);

        //******************************* normal view
        cNum WAj = getTMFourier(cZero, kxTM, n);

        cNum Nm = cMath.cDiv(betaTM, Mc);
        cNum invNm = cMath.cDiv(Mc, betaTM);
        cNum A1 = Nm;
        cNum B1 = invNm;
        // Subtracting cZero keeps the same form as the scan's kappa0f and kappa1f with uc2 = 0.
        cNum kappa0 = cMath.cSqrt(cMath.cSub(betasqTM, cZero));
        cNum kappa1 = cMath.cSqrt(cMath.cSub(ksqc[0], cZero));

        double maxval = cMath.cDiv(cMath.cMul(WAj,
                cMath.cMul(cMath.cMul(A1, B1),
                cMath.cSub(cMath.cMul(kappa0, cMath.cAdd(rFacet, cUnit)), cMath.cMul(betaTM, cMath.cSub(rFacet, cUnit))))),
                cMath.cAdd(cMath.cMul(kappa0, B1), cMath.cMul(kappa1, A1))).magsq();

        double ff1 = 0.0;
        double stepsize1 = 0.003490658503988659;   //coarse step in radians

        for (double ff=0.0; ff<=1.5707963267948966; ff = ff+stepsize1) {  // coarse scan for the peak
            uc2j1.re = M*Math.sin(ff);
            cNum uc2 = cMath.cMul(uc2j1,uc2j1);

            cNum WAj1 = getTMFourier(uc2j1, kxTM, n);
            // A = Nm*(1 + uc2/(2*betasqTM)) and B = invNm*(1 - uc2/(2*betasqTM)). They move in
            // opposite directions as the angle grows.
            cNum A = cMath.cMul(Nm, cMath.cAdd(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            cNum B = cMath.cMul(invNm, cMath.cSub(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            double Wbri = Math.pow(Math.cos(ff),2.0);
            // Because ksqc[0] = k^2*nc[0]^2 = M^2, kappa1f reaches zero at ff = pi/2.
            cNum kappa0f = cMath.cSqrt(cMath.cSub(betasqTM, uc2));
            cNum kappa1f = cMath.cSqrt(cMath.cSub(ksqc[0], uc2));
            // rFacet enters only through (rFacet + 1) and (rFacet - 1).
            cNum Num1 = cMath.cMul(WAj1,
                    cMath.cMul(cMath.cMul(A, B),
                    cMath.cSub(cMath.cMul(kappa0f, cMath.cAdd(rFacet, cUnit)), cMath.cMul(betaTM, cMath.cSub(rFacet, cUnit)))));
            cNum Den1 = cMath.cAdd(cMath.cMul(kappa0f, B), cMath.cMul(kappa1f, A));

            double intensity = Math.pow(Math.cos(ff),2.0)*cMath.cDiv(Num1, Den1).magsq();

            if (intensity > maxval) {
                maxval = intensity;
                ff1 = ff;
            }
        }

        double stepsize2 = 0.00015707963267948965;      //fine step in radians

        for (double ff=ff1; ff<=1.5707963267948966; ff = ff+stepsize2) {  // fine scan from the peak to the half-power point
            uc2j1.re = M*Math.sin(ff);
            cNum uc2 = cMath.cMul(uc2j1,uc2j1);

            cNum WAj1 = getTMFourier(uc2j1, kxTM, n);
            cNum A = cMath.cMul(Nm, cMath.cAdd(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            cNum B = cMath.cMul(invNm, cMath.cSub(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            double Wbri = Math.pow(Math.cos(ff),2.0);
            cNum kappa0f = cMath.cSqrt(cMath.cSub(betasqTM, uc2));
            cNum kappa1f = cMath.cSqrt(cMath.cSub(ksqc[0], uc2));
            cNum Num1 = cMath.cMul(WAj1,
                    cMath.cMul(cMath.cMul(A, B),
                    cMath.cSub(cMath.cMul(kappa0f, cMath.cAdd(rFacet, cUnit)), cMath.cMul(betaTM, cMath.cSub(rFacet, cUnit)))));
            cNum Den1 = cMath.cAdd(cMath.cMul(kappa0f, B), cMath.cMul(kappa1f, A));

            if (Math.pow(Math.cos(ff),2.0)*cMath.cDiv(Num1, Den1).magsq()/maxval <= 0.5) {
                FarField = 2.0*ff*180.0/3.141592653589793;
                break;
            }
        }

        double stepsize3 = 0.007853981633974483;

        for (double ff=0.0; ff<=1.5707963267948966; ff = ff+stepsize3) {
            uc2j1.re = M*Math.sin(ff);
            cNum uc2 = cMath.cMul(uc2j1,uc2j1);

            cNum WAj1 = getTMFourier(uc2j1, kxTM, n);
            cNum A = cMath.cMul(Nm, cMath.cAdd(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            cNum B = cMath.cMul(invNm, cMath.cSub(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            double Wbri = Math.pow(Math.cos(ff),2.0);
            cNum kappa0f = cMath.cSqrt(cMath.cSub(betasqTM, uc2));
            cNum kappa1f = cMath.cSqrt(cMath.cSub(ksqc[0], uc2));
            cNum Num1 = cMath.cMul(WAj1,
                    cMath.cMul(cMath.cMul(A, B),
                    cMath.cSub(cMath.cMul(kappa0f, cMath.cAdd(rFacet, cUnit)), cMath.cMul(betaTM, cMath.cSub(rFacet, cUnit)))));
            cNum Den1 = cMath.cAdd(cMath.cMul(kappa0f, B), cMath.cMul(kappa1f, A));

            double intensity = Math.pow(Math.cos(ff),2.0)*cMath.cDiv(Num1, Den1).magsq()/maxval;
        }

        return FarField;
    }
}
