class wguide17M {
	static final cNum cZero = new cNum(0.0,0.0); // Zero
	static final cNum cUnit = new cNum(1.0,0.0); // One
	static final cNum negima = new cNum(0.0,-1.0);
	static cNum[] n;							// complex index 
	static cNum[] kxTE;	// TE
	static cNum[] kxTM;	// TM
	static double k;		// k0 propagation
	static cNum k0sq;	// quadrat of propagation
	
	static cNum betaTE; // effective propagation 
	static cNum betaTM; // effective propagation 
	static cNum betasqTE; // quadrat of propagation
	static cNum betasqTM; // quadrat of propagation
	static cNum neq_TE;   //equivalent index	
	static cNum neq_TM;   //equivalent index	
	
	static int COATINGS;
	static double[] nc;
	static double[] tc;
	static cNum[] ksqc;
	static double[] etap;
	
	/**
	 * Far-field full angle (degrees) at half maximum for TE, using the
	 * Vassallo equivalent index and the transmission factor
	 *            2 kz2 
	 *      __________________
	 * 
	 *          kz2 + kz1
	 * 
	 */
	static double getFarFieldTEVass() {
		cNum kx = new cNum(0.0,0.0);		// square of the transverse wavenumber
		cNum kxreal = new cNum(0.0,0.0);	// transverse wavenumber
		cNum z1;							// kz1
		cNum z2;							// kz2
		double o;
		// This overwrites the shared neq_TE. betaTEsq is k0^2 neq^2 of the equivalent guide.
		neq_TE = getFictLayerVassalloTE(kxTE);
		cNum betaTEsq = cMath.cMul(k0sq,cMath.cMul(neq_TE,neq_TE ));
		// k eff coatings
		for (int j=0; j< COATINGS ; j++) {
			// Only the real part of k0sq is used, so each ksqc entry is real. COATINGS must be at
			// least 1, because nc[0] and ksqc[0] are read below.
			ksqc[j] = new cNum(k0sq.re*Math.pow(nc[j],2.0),0.0);
			// TE uses a unit etap for every layer.
			etap[j] = 1;
		}
		
		// Transverse wavenumber in the outer medium nc[0]: kx = k0 nc[0] sin(a).
		double w = k*nc[0];
		double farmax = 0.0;				// maximum of the far field intensity
		double omax = 0.0;					  
		double a=0;							// angle theta
		
		// The on-axis value seeds the maximum, so the coarse scan moves omax away from 0 only if
		// some angle is strictly brighter.
		farmax = getTEFourier(cZero,kxTE).magsq();
		z1 =  cMath.cSqrt(ksqc[0]);
		z2 =  cMath.cSqrt(betaTEsq);
	
		farmax *= cMath.cDiv(cMath.rcMul(2.0,z2),cMath.cAdd(z2, z1)).magsq();
	
		// Coarse step in radians, about 0.2 degrees. DDa is the fine step, about 0.009 degrees,
		// used only to locate the half-maximum.
		double Da=0.00349065850398865915630195450142;
		double DDa=0.00015707963267948965;
		double angulo=0;
		
		for (a=0.0; a <= Math.PI/2.0 ;  a+=Da) {
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			cNum rc = getTEFourier(kxreal,kxTE);
			o = rc.magsq();
		
			z1=cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			z2=cMath.cSqrt(cMath.cSub(betaTEsq,kx));
			o *= cMath.cDiv(cMath.rcMul(2.0,z2),cMath.cAdd(z2, z1)).magsq();
			
			// The cos^2 obliquity factor drives the intensity to zero at 90 degrees.
			o *= Math.pow((Math.cos(a)),2.0);
				
			if (o > farmax) {
				farmax = o;
				omax = a;
			} // end if
		} // end for
	
		// Walks outward from the peak to the first angle at or below half the peak. If none is
		// found before pi/2, the method returns 0.
		for (a=omax; a<=Math.PI/2.0 ;  a+=DDa) {
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			z1=cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			z2=cMath.cSqrt(cMath.cSub(betaTEsq,kx));
		
			o *= cMath.cDiv(cMath.rcMul(2.0,z2),cMath.cAdd(z2, z1)).magsq();
		
			
			o *= Math.pow(Math.cos(a),2.0);
		
			o /= farmax;  
	    
			if ( o  <= 0.5) {
				// The full width is twice the half-angle, in degrees; a = 0.1 rad gives about
				// 11.46.
				angulo=2.0*a*180/Math.PI;
				break;
			} //  end if
		} //  end for
	
		double Daa=0.00785398163397448279565349760687;
		for (a=0.0; a <=Math.PI/2.0 ;  a+=Daa){
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			z1=cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			z2=cMath.cSqrt(cMath.cSub(betaTEsq,kx));
			o *= cMath.cDiv(cMath.rcMul(2.0,z2),cMath.cAdd(z2, z1)).magsq();
	    
			o *= Math.pow((Math.cos(a)),2.0);    
			o/=farmax;
		} //  end for
		return angulo;
	} // end getFarField
	
	
	/**
	 * Far-field full angle (degrees) at half maximum for TE, using the
	 * Vassallo equivalent index and the transmittance of the coating stack
	 */
	static double getFarFieldTEVassCoating() {
		cNum kx = new cNum(0.0,0.0);		// square of the transverse wavenumber
		cNum kxreal = new cNum(0.0,0.0);	// transverse wavenumber
		double o;
		neq_TE = getFictLayerVassalloTE(kxTE);
		cNum betaTEsq = cMath.cMul(k0sq,cMath.cMul(neq_TE,neq_TE ));
		// k eff coatings
		for (int j=0; j< COATINGS ; j++) {
			ksqc[j] = new cNum(k0sq.re*Math.pow(nc[j],2.0),0.0);
			etap[j] = 1;
		}
		
		double w = k*nc[0];
		double farmax = 0.0;				// maximum of the far field intensity
		double omax = 0.0;					  
		double a=0;							// angle theta
		
		// The transmittance stack has one more layer than the coatings: the equivalent guide,
		// placed last.
		int coatings = COATINGS+1;
		cNum[] kendala2=new cNum[coatings]; // coating layers + equivalent guide medium
		
		// Entries are shared with ksqc, not copied. tc supplies the thickness of each layer by the
		// same index.
		for ( int m = 0 ; m < COATINGS; m++ ) kendala2[m]=ksqc[m];
		 
		kendala2[coatings-1]=betaTEsq;
				
		farmax = getTEFourier(cZero,kxTE).magsq();
		// At normal incidence the squared transverse wavenumber is cZero.
		cNum rc = transSpol(cZero, coatings, kendala2,tc);
		farmax *= rc.magsq(); //calculate the transmittance of the system
		
		double Da=0.00349065850398865915630195450142;
		double DDa=0.00015707963267948965;
		double angulo=0,cos2=0;
		
		for (a=0.0; a <= Math.PI/2.0 ;  a+=Da) {
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			cNum rc2 = getTEFourier(kxreal,kxTE);
			o = rc2.magsq();
			// transSpol takes the squared transverse wavenumber, not kx itself.
			rc = transSpol(kx, coatings, kendala2,tc);// calculate the transmittance
			o *= rc.magsq(); 
			
			cos2=Math.pow(Math.cos(a),2.0);
			o *= cos2;
	    
			if (o > farmax) {
				farmax = o;
				omax = a;
			} // end if
		} // end for
	
		for (a=omax; a <= Math.PI/2.0 ;  a+=DDa) {
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			// calculate the transmittance of the system
			rc = transSpol(kx, coatings, kendala2,tc);
			o *= rc.magsq(); 
		
			
			cos2=Math.pow(Math.cos(a),2.0);
			o *= cos2;
		
			o /= farmax;  
	    
			if ( o  <= 0.5) {
				angulo=2.0*a*180/Math.PI;
				break;
			} //  end if
		} //  end for
	
		double Daa=0.00785398163397448279565349760687;
		for (a=0.0; a <=Math.PI/2.0; a+=Daa){
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
	    // calculate the transmittance of the system
			rc = transSpol(kx, coatings, kendala2,tc);
			o *= rc.magsq(); 
	    
			o *= Math.pow((Math.cos(a)),2.0);    
			o/=farmax;
		} //  end for
		return angulo;
	} // end getFarField
	
	  /**
	   * Transmission coefficient of a stack of layers for s polarisation
	   */
	  static cNum transSpol(cNum kx2, int l, cNum[] kx, double[] d){

		    // The layer list runs from the outer medium at index 0 to the guide medium last. It
		    // must hold at least two entries, because kz[1] is read unconditionally.
		    int m = kx.length;
		    cNum[] kz = new cNum[m];
		    for (int i = 0; i < m; i++){
		    	// kz[i] = sqrt(k_i^2 - kx^2) is the longitudinal wavenumber in layer i for the
		    	// given squared transverse wavenumber.
		    	kz[i] = cMath.cSqrt(cMath.cSub(kx[i], kx2));
		    }
		    
		    // Fresnel coefficients of the first interface, between layers 0 and 1. With only two
		    // layers the loop is skipped and this t12 is returned as is.
		    cNum r12 = cMath.cDiv(cMath.cSub(kz[1],kz[0]),cMath.cAdd(kz[1],kz[0]));
		    cNum t12 = cMath.cDiv(cMath.rcMul(2.0,kz[1]),cMath.cAdd(kz[1],kz[0]));

		    cNum rk, tk, Ks, K2ks, t, r;
		    
		    // Each pass folds one more interface into the running r12 and t12 with the Airy sum t
		    // = tk t12 e^(-i kz d) / (1 + rk r12 e^(-2i kz d)). Only d[1] to d[m-2] are read, so
		    // d[0] never enters.
		    for (int i = 1; i <= m-2; i++){
		    	
		    	rk = cMath.cDiv(cMath.cSub(kz[i+1],kz[i]),cMath.cAdd(kz[i+1],kz[i]));
		    	
		    	tk = cMath.cDiv(cMath.rcMul(2.0,kz[i+1]),cMath.cAdd(kz[i+1],kz[i]));
		    	
		    	// negima is -i, so Ks is exp(-i d kz) for a single pass and K2ks is the round trip
		    	// through layer i.
		    	Ks = cMath.cExp(cMath.cMul(cMath.rcMul(d[i],kz[i]),negima));
		    	K2ks = cMath.cExp(cMath.cMul(cMath.rcMul(2.0*d[i],kz[i]),negima));
		    	
		    	cNum n12 = cMath.cMul(cMath.cMul(tk,t12),Ks);
		    	
		    	cNum de = cMath.cAdd(cUnit,cMath.cMul(cMath.cMul(rk,r12),K2ks));
		    	t = cMath.cDiv(n12,de);
		    	
		    	cNum n=cMath.cAdd(rk,cMath.cMul(r12,K2ks));
		    	r = cMath.cDiv(n,de);
		    	
		    	r12 = r;
		    	t12 = t;
		    }
		    cNum S12 = t12;
		    return S12;
		  }

	
	/**
	 * Far-field full angle (degrees) at half maximum for TE with the factor
	 * 
	 *     beta (1 - eps) + kz2 (1 + eps)  
	 *     ______________________________
	 * 
	 *              kz2 + kz1
	 * 
	 */
	static double getFarFieldTEKend(cNum eps) {
		cNum kx=new cNum(0.0,0.0);
		cNum kxreal=new cNum(0.0,0.0);
		cNum z1,z2;
		double cos2;
		double o;
		cNum koth=new cNum(0.0,0.0);
		cNum kendala=new cNum(0.0,0.0);
		
		// k eff coatings
		for (int j=0; j< COATINGS; j++) {
			ksqc[j] = new cNum(k0sq.re*Math.pow(nc[j],2.0),0.0);
			etap[j] = 1;
		}
		cNum betaTEsq = new cNum(1.0,0.0);
				
		double w = k*nc[0];
		double farmax = 0.0;
		double omax = 0.0;
		double a=0;
		// This method reads betaTE and betasqTE as already stored and does not recompute the
		// equivalent index. eps enters the numerator only; eps = 0 gives (beta + kz2)/(kz2 + kz1).
		farmax = getTEFourier(cZero,kxTE).magsq();
		z1 =  cMath.cSqrt(ksqc[0]);
		z2 =  cMath.cSqrt(betasqTE);
	
		farmax *= cMath.cDiv(cMath.cAdd(cMath.cMul(betaTE, cMath.cSub(cUnit, eps)), cMath.cMul(z2, cMath.cAdd(cUnit, eps))),cMath.cAdd(z2,z1)).magsq();
	
		double Da=0.00349065850398865915630195450142;
		double DDa=0.00015707963267948965;
		double angulo=0;
	
		for (a=0.0; a <= Math.PI/2.0 ;  a+=Da) {
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			z1 = cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			z2 = cMath.cSqrt(cMath.cSub(betasqTE,kx));
			o *= cMath.cDiv(cMath.cAdd(cMath.cMul(betaTE, cMath.cSub(cUnit, eps)), cMath.cMul(z2, cMath.cAdd(cUnit, eps))),cMath.cAdd(z2,z1)).magsq();
		
			cos2=Math.pow((Math.cos(a)),2.0);
			o *= cos2;
				
			if (o>farmax) {
				farmax=o;
				omax=a;
			} // end if
		} // end for
	
	
		for (a=omax; a <= Math.PI/2.0 ; a+=DDa){
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			z1 = cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			z2 = cMath.cSqrt(cMath.cSub(betasqTE,kx));
		
			o *= cMath.cDiv(cMath.cAdd(cMath.cMul(betaTE, cMath.cSub(cUnit, eps)), cMath.cMul(z2, cMath.cAdd(cUnit, eps))),cMath.cAdd(z2,z1)).magsq();
			
			cos2=Math.pow(Math.cos(a),2.0);
			o *= cos2;
		
			o /= farmax;  
	    
			if ( o  <= 0.5){
				angulo=2.0*a*180/Math.PI;
				break;
			} //  end if
		} //  end for
			
		double Daa=0.00785398163397448279565349760687;
		for (a=0.0; a <= Math.PI/2.0; a+=Daa){
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			z1 = cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			z2 = cMath.cSqrt(cMath.cSub(betasqTE,kx));
			o *= cMath.cDiv(cMath.cAdd(cMath.cMul(betaTE, cMath.cSub(cUnit, eps)), cMath.cMul(z2, cMath.cAdd(cUnit, eps))),cMath.cAdd(z2,z1)).magsq();
	    
			cos2=Math.pow((Math.cos(a)),2.0);
			o *= cos2;
	    
			o/=farmax;
		} //  end for
		return angulo;
	} // end getFarField
	
	/**
	 * Far-field full angle (degrees) at half maximum for TE with the
	 * transmission factor 2 beta / (beta + kz1)
	 */
	static double getFarFieldTEButler() {
		cNum kx=new cNum(0.0,0.0);
		cNum kxreal=new cNum(0.0,0.0);
		cNum z1;
		double cos2;
		double o;
				
		for (int j=0; j< COATINGS ; j++) {
			ksqc[j] = new cNum(k0sq.re*Math.pow(nc[j],2.0),0.0);
			etap[j] = 1;
		}
		
		double w = k*nc[0];
		double farmax = 0.0;
		double omax = 0.0;
		double a=0;
		farmax = getTEFourier(cZero,kxTE).magsq();
		z1 =  cMath.cSqrt(ksqc[0]);
	
		// beta stands in for kz2 and does not change with angle, so only kz1 varies.
		farmax *= cMath.cDiv(cMath.rcMul(2.0,betaTE),cMath.cAdd(betaTE, z1)).magsq();
	
		double Da=0.00349065850398865915630195450142;
		double DDa=0.00015707963267948965;
		double angulo=0;
	
		for (a=0.0; a <= Math.PI/2.0 ;  a+=Da) {
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			z1 = cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			o *= cMath.cDiv(cMath.rcMul(2.0, betaTE), cMath.cAdd(betaTE, z1)).magsq();
		
			cos2=Math.pow((Math.cos(a)),2.0);
			o *= cos2;
				
			if (o>farmax) {
				farmax=o;
				omax=a;
			} // end if
		} // end for
	
	
		for (a=omax; a <= Math.PI/2.0 ; a+=DDa){
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			z1 = cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			o *= cMath.cDiv(cMath.rcMul(2.0, betaTE), cMath.cAdd(betaTE, z1)).magsq();
			
			cos2=Math.pow(Math.cos(a),2.0);
			o *= cos2;
		
			o /= farmax;  
	    
			if ( o  <= 0.5){
				angulo=2.0*a*180/Math.PI;
				break;
			} //  end if
		} //  end for
			
		double Daa=0.00785398163397448279565349760687;
		for (a=0.0; a <= Math.PI/2.0; a+=Daa){
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			z1 = cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			o *= cMath.cDiv(cMath.rcMul(2.0, betaTE), cMath.cAdd(betaTE, z1)).magsq();
	    
			cos2=Math.pow((Math.cos(a)),2.0);
			o *= cos2;
	    
			o/=farmax;
		} //  end for
		return angulo;
	} // end getFarField
	
	  /**
	   * Vassallo approximation for TM: far-field full angle (degrees) at half maximum
	   */
	  static double getFarFieldTMVass(){
	    
	    //initialization
		 cNum kx=new cNum(0.0,0.0);
		 cNum kxreal=new cNum(0.0,0.0);
		 cNum B=new cNum(0.0,0.0);
		 cNum z1,z2;
		 cNum A11,A;
		 double o;
		 double farmax = 0.0;
		 double omax = 0.0;
		 double Da=0.00349065850398865915630195450142;
		 double DDa=0.00015707963267948965,angulo=0.0,a=0.0,cos2=0.0;
		 
		 neq_TM = getFictLayerVassalloTM(kxTM);
		 cNum betaTMsq = cMath.cMul(k0sq,cMath.cMul(neq_TM,neq_TM ));
		 
		 // k eff coatings
		 for (int j=0; j< COATINGS ; j++) {
				ksqc[j] = new cNum(k0sq.re*Math.pow(nc[j],2.0),0.0);
			}
		 
		 //etap coefficients
		 for (int j=1; j<COATINGS; j++)   {
			 // TM weight is the permittivity ratio between neighbouring coatings, and etap[0] is
			 // left as it is. For example, nc[0] = 1.5 and nc[1] = 1.0 give etap[1] of about
			 // 0.444.
			 etap[j] = Math.pow(nc[j]/nc[j-1],2.0);
		}
		 
		 A11=cMath.cDiv(betaTMsq, ksqc[COATINGS-1]);
		 double w = k*nc[0];
		 // A = beta^2/k1^2 scales kz1 in the TM denominator and stays fixed for all angles.
		 A=cMath.cDiv(betaTMsq, ksqc[0]);
		
		farmax = getTMFourierHy(cZero,kxTM,n).magsq();
		z1 =  cMath.cSqrt(ksqc[0]);
		z2 =  cMath.cSqrt(betaTMsq);
		farmax *= cMath.cDiv(cMath.rcMul(2.0, z2), cMath.cAdd(z2, cMath.cMul(z1, A))).magsq();
		
		// The do-while evaluates a = 0 at least once. That value equals the seed, so omax only
		// moves if a later angle is strictly brighter.
		do{
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal, kxreal);
			o = getTMFourierHy(kxreal, kxTM, n).magsq();
			
			z1 =  cMath.cSqrt(cMath.cSub(ksqc[0], kx));
			z2 =  cMath.cSqrt(cMath.cSub(betaTMsq, kx));
			
			cos2 = Math.pow(Math.cos(a),2.0);
			o = cos2*o*cMath.cDiv(cMath.rcMul(2.0, z2), cMath.cAdd(z2, cMath.cMul(z1, A))).magsq();
			
			if (o>farmax){
	    		farmax=o;
	    		omax=a;
	    	} // end if
	    a+=Da;
	    } while (a <= Math.PI/2.0);
	    
	  
	    for (a=omax; a <= Math.PI/2.0 ;  a=a+DDa){
	    		kxreal.re=w*Math.sin(a);
	    		kx=cMath.cMul(kxreal, kxreal);
	    		o = getTMFourierHy(kxreal, kxTM, n).magsq();
	    		
	    		z1 =  cMath.cSqrt(cMath.cSub(ksqc[0], kx));
	    		z2 =  cMath.cSqrt(cMath.cSub(betaTMsq, kx));
	    		
	    		cos2 = Math.pow(Math.cos(a),2.0);
	    		o = cos2*o*cMath.cDiv(cMath.rcMul(2.0, z2), cMath.cAdd(z2, cMath.cMul(z1, A))).magsq();
	    		
	    		o/=farmax;
	    		
	    	if ( o  <= 0.5){
	    		angulo=2.0*a*180/Math.PI;
	    		break;
	    	} // end if
	    } // end for
	    
	    double Daa=0.00785398163397448279565349760687;
	    for (a=0.0; a <= Math.PI/2.0; a+=Daa){
	    	kxreal.re=w*Math.sin(a);
	    	kx=cMath.cMul(kxreal, kxreal);
	    	o = getTMFourierHy(kxreal, kxTM, n).magsq();
	    	
	    	z1 =  cMath.cSqrt(cMath.cSub(ksqc[0], kx));
	    	z2 =  cMath.cSqrt(cMath.cSub(betaTMsq, kx));
	    	
	    	cos2 = Math.pow(Math.cos(a),2.0);
	    	o = cos2*o*cMath.cDiv(cMath.rcMul(2.0, z2), cMath.cAdd(z2, cMath.cMul(z1, A))).magsq();
				
	    	o/=farmax;
	    } // end for
	    
	return angulo;
	}
	
	  /**
	   * Far-field full angle (degrees) at half maximum for TM with the
	   * transmission factor 2 beta / (beta + kz1 (beta^2 + kx^2) / k1^2)
	   */
	  static double getFarFieldTMButler2(){
	    
	    //initialization
		 cNum kx=new cNum(0.0,0.0);
		 cNum kxreal=new cNum(0.0,0.0);
		 cNum B=new cNum(0.0,0.0);
		 cNum z1,z2;
		 cNum A;
		 double o;
		 double farmax = 0.0;
		 double DDa=0.00015707963267948965,angulo=0,a=0,cos2=0;
		 
		 // k eff coatings
		 for (int j=0; j< COATINGS ; j++) {
				ksqc[j] = new cNum(k0sq.re*Math.pow(nc[j],2.0),0.0);
			}
		 
		 //etap coefficients
		 for (int j=1; j<COATINGS; j++)   {
			 etap[j] = Math.pow(nc[j]/nc[j-1],2.0);
		}
		 
		 
		 double w = k*nc[0];
		 
		 farmax = getTMFourierHy(cZero,kxTM,n).magsq();
		 // This is the loop's (beta^2 + kx^2)/k1^2 evaluated at kx^2 = 0.
		 A=cMath.cDiv(cMath.cAdd(betasqTM, cZero),ksqc[0]);
		 z1 =  cMath.cSqrt(ksqc[0]);
		 z2 = cMath.cMul(z1, A);
		 farmax *= cMath.cDiv(cMath.rcMul(2.0, betaTM), cMath.cAdd(betaTM, z2)).magsq();
		 
		 // This method has no coarse peak search. Intensities are normalised to the on-axis value
		 // and the scan climbs from 0 in fine steps, so the result is the half-width about the
		 // axis even when the pattern peaks off axis.
		 do {
			 	kxreal.re=w*Math.sin(a);
			 	kx=cMath.cMul(kxreal,kxreal);
			 	o = getTMFourierHy(kxreal,kxTM,n).magsq();
			    
			 	z1 =  cMath.cSqrt(cMath.cSub(ksqc[0], kx));
			 	z2=cMath.cMul(z1, cMath.cDiv(cMath.cAdd(betasqTM, kx),ksqc[0]));
			    
			 	cos2=Math.pow((Math.cos(a)),2.0);
			 	o = cos2*o*cMath.cDiv(cMath.rcMul(2.0, betaTM), cMath.cAdd(betaTM, z2)).magsq();
			    
			    o/=farmax;
			    
			    if ( o  <= 0.5){
			    	angulo=2.0*a*180/Math.PI;
			    	break;
			    } // end if
			    a+=DDa;
		 	}  while (a<= Math.PI/2.0);
	  	    
		 double Daa=0.00785398163397448279565349760687;
		 for (a=0.0; a <= Math.PI/2.0; a+=Daa){
	      		kxreal.re=w*Math.sin(a);
	      		kx=cMath.cMul(kxreal,kxreal);
	      		o = getTMFourierHy(kxreal,kxTM,n).magsq();
	      		
	      		z1 =  cMath.cSqrt(cMath.cSub(ksqc[0], kx));
	      		z2=cMath.cMul(z1, cMath.cDiv(cMath.cAdd(betasqTM, kx),ksqc[0]));
	      		
	      		cos2=Math.pow((Math.cos(a)),2.0);
	      		o = cos2*o*cMath.cDiv(cMath.rcMul(2.0, betaTM), cMath.cAdd(betaTM, z2)).magsq();
	      		
	      		o/=farmax;
	    } // end for
	    
	return angulo;
	}
}
