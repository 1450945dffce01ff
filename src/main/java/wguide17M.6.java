import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Title: wguide17M</p>
 * <p>Description: optical mode calculator for a slab waveguide with any number of layers.
 * INPUTS:
 * REGIONS, n[REGIONS], layer thicknesses d[], lambda in um, initial index search range, number of mode-calc points
 * OUTPUTS:
 * TE mode-intensity and Ey(z) data (with phase-shifted copies of the field if multiplots > 1),
 * Ey in wavevector space (Fourier transform).
 */
class wguide17M{

   /**
    * The constants 1, i and −i are used by the interface transfers and plane-wave exponentials.
    */
   static final cNum cUnit = new cNum( 1., 0.);
   static final cNum ima = new cNum( 0., 1.);
   static final cNum negima = new cNum( 0., -1.);

   static DecimalFormat df2 = new DecimalFormat( "0.00000000");

   static int REGIONS;
   static cNum[] n;
   static cNum[] kxTE;
   static cNum[]kxTM;
   static double[] d;
   static double nmode_realmin;
   static double nmode_realmax;
   static double nmode_imamin;
   static double nmode_imamax;
   static int iterations;
   static int pointsrea;
   static int pointsima;
   static int multiplots;
   static double lambda;
   static double k;

   static cNum betaTE, betaTM, betasqTM;

   static double xplotmin;		 // um
	static double xplotmax; 		// um
   static double dxplot;		 // um
   static double Smax_beta;
   static double Sstep_beta;


   /**********************************************************************
    *
    *  Get Fictive Layer TM (using global variable betaTM):
    *  average of betasqTM + s^2 weighted by the TM Fourier spectrum |E(s)|^2
    **********************************************************************/

   public static cNum getFictLayerTM(){
      cNum s, sq, numer, szip;
      s = new cNum( 0., 0.);
      sq = new cNum( 0., 0.);
      numer = new cNum( 0., 0.);
      double denom;
      double iItemp;

      denom = 0.0;

      double imin = -Smax_beta*betaTM.mag();
      double imax =  Smax_beta*betaTM.mag();
      double Sstep = Sstep_beta*betaTM.mag();

      // s runs over [−Smax_beta·|β|, Smax_beta·|β|] on the real axis. For example, Smax_beta = 2,
      // Sstep_beta = 0.1 and |β| = 10 give s from −20 to 20 in steps of 1, about 41 samples. Sstep
      // must be positive or the loop never ends.
      for(; imin<= imax; imin = imin+Sstep ){
         // Only the real part changes; s.im stays 0 and the same object is reused for every
         // sample.
         s.re = imin;
         sq = cMath.cMul( s, s);
         iItemp = getTMFourier( s, kxTM, n).magsq();
         numer =  cMath.cAdd( numer, cMath.rcMul ( iItemp, cMath.cAdd( betasqTM, sq)));
         denom = denom + iItemp;
      }
      // The weights are |E(s)|^2, so the result is the spectrum-weighted mean of betasqTM + s^2.
      // denom is zero if the spectrum vanishes at every sample.
      szip = cMath.cDiv( numer, new cNum( denom, 0.0));
      return szip;
   }

   /**********************************************************************
    *
    *  Integral of |E_TE(s)|^2 over s in [-Smax_beta|betaTE|, Smax_beta|betaTE|]
    *  (rectangle rule with step Sstep_beta|betaTE|)
    *
    **********************************************************************/

   public static double NormFTTE(){
       cNum s, sq;
       s = new cNum( 0., 0.);
   // as the denominator is real
       double denom = 0.0;

       double imin = -Smax_beta*betaTE.mag();
       double imax = Smax_beta*betaTE.mag();
       double Sstep = Sstep_beta*betaTE.mag();

       for( ; imin<=imax; imin=imin+Sstep){
             s.re = imin;
             sq = cMath.cMul( s, s);
             denom =  denom + getTEFourier( s, kxTE).magsq();
       }
       // Multiplying by the step turns the sample sum into a rectangle-rule integral.
       return denom*Sstep;
   }

   //**************************************
   //  NormTE: integral of the TE field intensity over all layers
   //**************************************
   private static cNum NormTE( cNum[] nefield)
   {
      cNum eOne;
      cNum eTwo;
      cNum eiOne;
      cNum eiTwo;
      cNum eTwoc;
      cNum eiTwoc;
      cNum normTE;

        double Leff; 					// thickness of the previous layer (propagation up to the interface)
        double zsum;					// position of the current interface
        cNum iknc, iknc1, nc2;
        cNum temp1, temp2, temp3, norma;

        eOne = new cNum( 1., 0.);// forward wave amplitude in the current layer
        eiOne = new cNum( 0., 0.);// backward wave amplitude in the current layer
        norma = new cNum( 0., 0.);

   // Layer-0
        iknc = cMath.cMul( ima, nefield[0]);
        iknc1 = iknc.conj(); // conjugate
        nc2 = cMath.cMul( n[0], n[0]);
        // The layer 0 integral from −∞ to 0 of |e^{ikz}|^2 is 1/(ik + (ik)*) = 1/(−2·Im k). It is
        // finite only for nonzero Im nefield[0], and positive for negative Im.
        norma = cMath.cAdd( norma, cMath.cDiv( cMath.cMul( eOne, eOne), cMath.cAdd( iknc, iknc1)));

        zsum = 0.0;
        Leff = 0.0;

	    for(int i = 1; i<(REGIONS); i++) {
            // Leff stays 0 at the first interface, where layer-0 amplitudes are referenced at z =
            // 0.
            if(i>1) Leff = nefieldThickness( i);

          // Transfer of the forward and backward waves across the interface
            temp1 = cMath.cMul( eOne, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( ima, nefield[i-1]))));
            temp2 = cMath.cMul( eiOne, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( negima, nefield[i-1]))));
            temp3 = cMath.cDiv( nefield[i-1], nefield[i]);
            // Same TE interface transfer as in the field writer; temp3 is the wavevector ratio of
            // the two layers.
            eTwo = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul( temp1, cMath.cAdd( cUnit, temp3)),
                     cMath.cMul( temp2, cMath.cSub( cUnit, temp3))));
            eiTwo = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul( temp1, cMath.cSub( cUnit, temp3)),
                     cMath.cMul( temp2, cMath.cAdd( cUnit, temp3))));

            iknc = cMath.cMul( ima, nefield[i]);
            iknc1 = iknc.conj(); // conjugate
            nc2 = cMath.cMul( n[i], n[i]);
            eTwoc = eTwo.conj();
            eiTwoc = eiTwo.conj();

	    // For midlayers
            if(i<(REGIONS-1)){

				   // |F|^2 term
               temp1 = cMath.cAdd( iknc, iknc1);
               // Exact-zero test. When the exponent sum vanishes the integrand is constant and
               // (e^{ad}−1)/a tends to d, so d times the amplitude product is used. Values merely
               // near zero take the general branch.
               if((temp1.re == 0) && (temp1.im == 0)){
                  temp2 = cMath.rcMul( d[i-1], cMath.cMul( eTwo, eTwoc));
               } else {
                  temp3 = cMath.cSub( cMath.cExp( cMath.rcMul( d[i-1], cMath.cAdd( iknc, iknc1))), cUnit);
                  temp2 = cMath.cMul( cMath.cDiv( cMath.cMul( eTwo, eTwoc), cMath.cAdd( iknc, iknc1)), temp3);
               }
               norma = cMath.cAdd( norma, temp2);

				   // F.G* term
               temp1 = cMath.cSub( iknc, iknc1);
               if((temp1.re == 0) && (temp1.im == 0)){
                  temp2 = cMath.rcMul( d[i-1], cMath.cMul( eTwo, eiTwoc));
               } else {
                  temp3 = cMath.cSub( cMath.cExp( cMath.rcMul( d[i-1], cMath.cSub( iknc, iknc1))), cUnit);
                  temp2 = cMath.cMul( cMath.cDiv( cMath.cMul( eTwo, eiTwoc), cMath.cSub( iknc, iknc1)), temp3);
               }
               norma = cMath.cAdd( norma, temp2);

				   // G.F* term
               temp1 = cMath.cSub( iknc1, iknc);
               if((temp1.re == 0) && (temp1.im == 0)){
                  temp2 = cMath.rcMul( d[i-1], cMath.cMul( eiTwo, eTwoc));
               } else {
                  temp3 = cMath.cSub( cMath.cExp( cMath.rcMul( d[i-1], cMath.cSub( iknc1, iknc))), cUnit);
                  temp2 = cMath.cMul( cMath.cDiv( cMath.cMul( eTwoc, eiTwo), cMath.cSub( iknc1, iknc)), temp3);
               }
               norma = cMath.cAdd( norma, temp2);

				   // |G|^2 term
               temp1 = cMath.cAdd( iknc, iknc1);
               if((temp1.re == 0) && (temp1.im == 0)){
                  temp2 = cMath.rcMul( d[i-1], cMath.cMul( eiTwo, eiTwoc));
               } else {
                  temp3 = cMath.cSub( cMath.cExp( cMath.rcMul( -d[i-1], cMath.cAdd( iknc1, iknc))), cUnit);
                  // Negated because the integral of e^{−az} over 0..d is −(e^{−ad}−1)/a.
                  temp2 = cMath.cMul( cMath.cDiv( cMath.cMul( eiTwoc, eiTwo).neg(), cMath.cAdd( iknc1, iknc)), temp3);
               }
               norma = cMath.cAdd( norma, temp2);

               zsum = zsum + d[i-1];
               eOne = eTwo;
               eiOne = eiTwo;
	    	} else
       		{ // LAST LAYER
          	// The last layer is semi-infinite and only its backward amplitude enters, integrated
          	// from 0 to ∞ as |G|^2/(ik + (ik)*).
          	norma = cMath.cAdd( norma, cMath.cDiv( cMath.cMul( eiTwo, eiTwoc), cMath.cAdd( iknc1, iknc)));
       		}
		}

        normTE = norma;

        return normTE;

   }


   /** *********************************************************************
    *
    *  Save TE Mode Data:
    *  z(um), mode-intensity, Re(Ey) (single plot)
    *  or z(um), mode-intensity, Re(Ey*exp(i 2pi m/multiplots)) for m = 1..multiplots
    *
    *************************************************************************/
   private static void saveTEModeData( String outputfilename, cNum nfieldtemp, cNum normTE,cNum[] nmntemp,
               double Ubstart, double Ubtostop, double Uchange)
   {
      PrintWriter ouputfilepw = null;
      cNum temp0, temp1, temp3, temp3b;
      cNum Ef,Eb;
      double zpos,zlayer,Leff,modeint;

      Ef = new cNum( 1., 0.);
		Eb = new cNum( 0., 0.);

      try {
         ouputfilepw = new PrintWriter( new BufferedWriter ( new FileWriter( outputfilename)));
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
         ouputfilepw.println(sdf.format(new Date()));
         ouputfilepw.println();

         ouputfilepw.println( "TE Mode Index" + " \t" + nfieldtemp.re + "\t" + nfieldtemp.im);
         // Power loss is −2·k·Im(n) per um, times 10000 per cm. The dB figure multiplies by
         // 10·log10(e) ≈ 4.343. Example: k = 4 and Im n = −1e-5 give 0.8 cm-1 and about 3.47
         // dB/cm.
         ouputfilepw.println( "Mode attenuation: " + df2.format( -2.0*k*nfieldtemp.im*10000) + " cm-1     " + df2.format(-10.*Math.log10( Math.exp( 1.))*2.0*k*nfieldtemp.im*10000) + " dB/cm");
         ouputfilepw.println();

         ouputfilepw.println( "Wavelength(um)" + " \t" + lambda);
         ouputfilepw.println( "--- Layer Thicknesses (um) ---");
         // d holds only the REGIONS-2 interior layers; the first and last regions are
         // semi-infinite and have no thickness.
         for (int i=0; i < REGIONS-2; i++)
            ouputfilepw.println( "  " + d[i]);
         ouputfilepw.println();

         ouputfilepw.println( "--- Layer Complex Indices ---");
         for (int i=0; i < REGIONS; i++)
            ouputfilepw.println( "  " + n[i].re + "\t" + n[i].im);
         ouputfilepw.println();

         ouputfilepw.println( "Initial index search range:");
         ouputfilepw.println( "nmode_realmin:  " + nmode_realmin + "\t" + "nmode_realmax:  " + nmode_realmax);
         ouputfilepw.println( "nmode_imamin:  " + nmode_imamin + "\t" + "nmode_imamax:  " + nmode_imamax);
         ouputfilepw.println();

         ouputfilepw.println( "Mode Intensity Display Range  xmin, xmax, dx   (um)");
         ouputfilepw.println( xplotmin + "  " + xplotmax + "  " + dxplot);
         ouputfilepw.println();

         ouputfilepw.println( "Iterations: " + iterations + "   Npointsreal: " + pointsrea + "   Npointsimag: " + pointsima);
 			ouputfilepw.println();

         ouputfilepw.println( "--- TE Mode Intensity and Ey Profiles ---");
         ouputfilepw.println();

        	// Layer 0 (z <= 0)
        	for (zpos = Ubstart; zpos <= 0.; zpos = zpos + Uchange){
           	temp0 = cMath.cMul( Ef, cMath.cExp( cMath.rcMul( zpos, cMath.cMul( ima, nmntemp[0]))));
           	// Re(E·conj(normTE·E)) equals |E|^2·Re(normTE), so normTE acts as a multiplier on the
           	// intensity.
           	modeint = cMath.cMul( temp0, cMath.cMul( normTE, temp0).conj()).re; // Module square times normalization
           	if( multiplots == 1){
         		ouputfilepw.println(df2.format( zpos) + "\t" + df2.format( modeint) + "\t" + df2.format( temp0.re));
               } else{
		   					ouputfilepw.print( df2.format( zpos) + "\t" + df2.format( modeint) + "\t");
		   					for ( int m=1; m<=multiplots; m++){
			   					// Phase is 2π·m/multiplots for m = 1..multiplots. With 4 plots the
			   					// copies are shifted by 90°, 180°, 270° and 360°, the last equal
			   					// to the unshifted field. A value below 1 prints no copies.
			   					temp1 = new cNum( 0., 2*Math.PI/multiplots*m);
			   					ouputfilepw.print( df2.format( cMath.cMul( temp0, cMath.cExp( temp1)).re) + "\t");
		   					}
               	ouputfilepw.println();
         		} // end multiplots check
	     }

	     zpos = 0.;		// position of the current interface
	     Leff = 0.;

	     for (int i=1; i <REGIONS;i++){
        		if (i>1)
           	Leff = d[i-2];
        		// Interface transfer with r = nmntemp[i-1]/nmntemp[i]: forward = ½[F·e^{ikL}(1+r)
        		// + B·e^{-ikL}(1−r)], and the backward amplitude swaps (1+r) and (1−r). This keeps
        		// Ey and dEy/dz continuous. Leff is the thickness of layer i-1, so the amplitudes
        		// are first carried to its far side.
        		temp3= cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul( cMath.cMul( Ef, cMath.cExp( cMath.rcMul( Leff, cMath.cMul(ima,nmntemp[i-1])))), cMath.cAdd( cUnit,cMath.cDiv(nmntemp[i-1],nmntemp[i]))), cMath.cMul( cMath.cMul( Eb,cMath.cExp(cMath.rcMul( Leff, cMath.cMul(negima, nmntemp[i-1])))),cMath.cSub( cUnit, cMath.cDiv( nmntemp[i-1], nmntemp[i])))));
        		temp3b= cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul( cMath.cMul( Ef,cMath.cExp(cMath.rcMul( Leff, cMath.cMul( ima,nmntemp[i-1])))), cMath.cSub( cUnit, cMath.cDiv( nmntemp[i-1], nmntemp[i]))) , cMath.cMul( cMath.cMul( Eb, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( negima,nmntemp[i-1])))),cMath.cAdd( cUnit,cMath.cDiv( nmntemp[i-1], nmntemp[i])))));

				if (i < REGIONS-1) {													// mid-layers
				   // Both ends are included, so each interface position is written by the layers
				   // on either side.
				   for ( zlayer=0.; zlayer <= d[i-1]; zlayer = zlayer + Uchange){
					   temp0= cMath.cAdd( cMath.cMul( temp3, cMath.cExp( cMath.rcMul( zlayer, cMath.cMul( ima,nmntemp[i])))) , cMath.cMul( temp3b,cMath.cExp( cMath.rcMul( zlayer, cMath.cMul( negima, nmntemp[i])))));		// Total field
					   modeint= cMath.cMul(temp0, cMath.cMul( normTE,temp0).conj()).re;

				   	if (multiplots == 1) {
				    	  ouputfilepw.println(df2.format(zpos+zlayer) + "\t" + df2.format(modeint) + "\t" + df2.format( temp0.re));
				   	} else{
				      	ouputfilepw.print( df2.format(zpos+zlayer) + "\t" + df2.format(modeint) + "\t");		// Multiple plots
				      	for ( int m=1; m<=multiplots; m++){
					   			temp1= new cNum( 0., 2*Math.PI/multiplots*m);
				      		ouputfilepw.print( df2.format( cMath.cMul( temp0, cMath.cExp(temp1) ).re) + "\t");	// Print real part only
				      	}
				     		ouputfilepw.println();
				  		}
					}										// End function within layer
					zpos = zpos + d[i-1];
			  		// Layer i amplitudes are referenced at its near interface; the next iteration
			  		// propagates them across d[i-1] through Leff.
			  		Ef=temp3; Eb=temp3b;
				}	else 													// last layer
         		{
			  		// The upper limit is measured from the last interface; no rows are written if
			  		// Ubtostop < zpos.
			  		for (zlayer=0.; zlayer <= Ubtostop-zpos; zlayer=zlayer +Uchange)
			  		{
				  		temp0= cMath.cAdd( cMath.cMul( temp3, cMath.cExp( cMath.rcMul( zlayer, cMath.cMul( ima,nmntemp[i])))) , cMath.cMul( temp3b,cMath.cExp( cMath.rcMul( zlayer, cMath.cMul( negima, nmntemp[i])))))	;
				  		modeint= cMath.cMul(temp0, cMath.cMul( normTE,temp0).conj()).re;

                  if (multiplots == 1) {
				     		ouputfilepw.println(df2.format(zpos+zlayer) + "\t" + df2.format(modeint) + "\t"  + df2.format( temp0.re)) ;
					  	} else {
					     		ouputfilepw.print( df2.format(zpos+zlayer) + "\t" + df2.format(modeint) + "\t");

						  		for (int m=1; m<=multiplots; m++)
						  		{
						     		temp1= new cNum( 0., 2*Math.PI/multiplots*m);
						     		ouputfilepw.print( df2.format( cMath.cMul( temp0, cMath.cExp(temp1) ).re) + "\t");           // We print only real part
			             		}
					      		ouputfilepw.println();
					  		}    							// END IF write multiplot/one plot
			  		}
            }
	     }
        	ouputfilepw.close();										// End of file

		}catch( IOException iox) {
     		return;
  		}finally {
      	if( ouputfilepw != null) {
         	// This may follow the close in the try block; a second close has no effect.
         	ouputfilepw.close();
      	}
  		}
   }


   /** *********************************************************************
    *
    *  Fourier transform of the TE field profile at wavevector kx:
    *  sum over all layers of the integral of Ey(z)*exp(-i kx z),
    *  with incident amplitude 1 and no backward wave in layer 0
    *
    **********************************************************************/
   private static cNum getTEFourier( cNum kx, cNum[] nmntemp)
   {

 		cNum Ef, Eb, Eft, Ebt;
      cNum temp0, temp1, temp2, temp3;
		Ef = new cNum( 1., 0.);
      Eb = 	new cNum( 0., 0.);

      double Leff = 0.;
      double zpos = 0.;		// position of the current interface
      cNum term1b;
      cNum [] NcheckArray;
      NcheckArray = new cNum [REGIONS];
      temp1 = cMath.cSub( nmntemp[0], kx);
      // The layer 0 integral of e^{i(k0−kx)z} from −∞ to 0 is −i/(k0−kx); it converges only when
      // the layer-0 field decays toward −z.
      NcheckArray[0] = cMath.cMul( negima, cMath.cDiv( Ef, temp1)); 	// -i/(nmntemp[0]-kx)

		for (int i=1; i < REGIONS ;i++) {
			if (i>1)Leff= d[i-2];

			// Field amplitudes behind the interface
			temp1= cMath.cMul( Ef, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( ima, nmntemp[i-1]))));
			temp2= cMath.cMul( Eb, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( negima, nmntemp[i-1]))));
			temp3= cMath.cDiv( nmntemp[i-1], nmntemp[i]); // n/n
			Eft= cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul( temp1, cMath.cAdd( cUnit, temp3)), cMath.cMul( temp2, cMath.cSub( cUnit, temp3))));
			Ebt= cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul( temp1, cMath.cSub( cUnit, temp3)), cMath.cMul( temp2, cMath.cAdd( cUnit, temp3))));

			// FOR MID-LAYERS
			if (i < REGIONS-1) {
			term1b = cMath.cSub( nmntemp[i], kx);
			temp0= cMath.cAdd ( nmntemp[i],kx);    												// kn+k
			// Closed forms of ∫0^d e^{i(kn−kx)z}dz and ∫0^d e^{−i(kn+kx)z}dz. kx must differ from
			// nmntemp[i] and −nmntemp[i], which are the denominators.
			temp1 = cMath.cMul( cMath.cSub( cMath.cMul( Eft, cMath.cExp( cMath.rcMul( d[i-1], cMath.cMul( ima, term1b)))), Eft), cMath.cDiv( negima, term1b));
			temp2 = cMath.cMul( cMath.cSub( cMath.cMul( Ebt, cMath.cExp( cMath.rcMul( d[i-1], cMath.cMul( negima, temp0)))), Ebt), cMath.cDiv( ima, temp0));
			// The factor e^{−i·kx·zpos} shifts each layer's local integral to the global origin at
			// the first interface.
			NcheckArray[i]= cMath.cMul( cMath.cExp( cMath.rcMul( zpos, cMath.cMul( negima, kx))), cMath.cAdd( temp1, temp2));
			zpos = zpos + d[i-1];
			Ef = Eft;
			Eb = Ebt;
    		} else {
			    term1b = cMath.cAdd( nmntemp[i], kx);
				// The semi-infinite last layer keeps only the backward amplitude; its integral to
				// ∞ is −i·Ebt/(kn+kx).
				NcheckArray[i]= cMath.cMul( cMath.cExp( cMath.rcMul( zpos, cMath.cMul( negima, kx))), cMath.cDiv( cMath.cMul( negima, Ebt), term1b));	// final beam
    		}
		}

      temp0 = new cNum( 0., 0.);                  //    now summation
      for( int ijt=0; ijt<REGIONS; ijt++)
				temp0 =  cMath.cAdd( temp0, NcheckArray[ijt]);
      return temp0;
   }

   /** *********************************************************************
    *
    *  Save TE Wavevector Fourier transform E(kx):
    *  kx, Re E(kx), Im E(kx)
    *
    *************************************************************************/
   private static void saveTEFourierTransform( String outputfilename, cNum nfieldtemp, cNum[] nmntemp,
               double Smax, double Sstep)
   {
      PrintWriter ouputfilepw = null;
      cNum kx, temp4;
      kx = new cNum( 0., 0.);

      try {
         ouputfilepw = new PrintWriter( new BufferedWriter ( new FileWriter( outputfilename)));
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
         ouputfilepw.println(sdf.format(new Date()));
         ouputfilepw.println();

         ouputfilepw.println( "TE Mode Index" + " \t" + nfieldtemp.re + "\t" + nfieldtemp.im);
         ouputfilepw.println( "Mode attenuation: " + df2.format( -2.0*k*nfieldtemp.im*10000) + " cm-1     " + df2.format(-10.*Math.log10( Math.exp( 1.))*2.0*k*nfieldtemp.im*10000) + " dB/cm");
         ouputfilepw.println();

         ouputfilepw.println( "Wavelength(um)" + " \t" + lambda);
         ouputfilepw.println( "--- Layer Thicknesses (um) ---");
         for (int i=0; i< REGIONS-2; i++)
            ouputfilepw.println( "  " + d[i]);
         ouputfilepw.println();

         ouputfilepw.println( "--- Layer Complex Indices ---");
         for (int i=0; i<REGIONS; i++)
            ouputfilepw.println( "  " + n[i].re + "\t" + n[i].im);
         ouputfilepw.println();

			// The same kx object is reused with only its real part set. Sstep must be positive for
			// the scan to end.
			for( double imin = -Smax; imin<=Smax; imin = imin +Sstep){
				kx.re = imin;
				temp4 = getTEFourier( kx, nmntemp);
				ouputfilepw.println( imin + "      " + temp4.re + "    " + temp4.im);
			}
			ouputfilepw.close();
		}catch( IOException iox) {
			return;
		}finally {
			if( ouputfilepw != null) {
	 			ouputfilepw.close();
			}
		}
	}
}
