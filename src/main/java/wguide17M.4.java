class wguide17M {

    static final cNum cZero = new cNum(0.0, 0.0);
    static final cNum cUnit = new cNum(1.0, 0.0);	
    static final cNum ima = new cNum(0.0, 1.0);  // Unit imaginary number
    static final cNum negima = new cNum(0.0, -1.0); // Negative unit imaginary number

    static int REGIONS;
	static double d[];
	static cNum n[];

    static cNum confinesTE[];
    static cNum neq_TE, neq_TM;

	/**
	 * Returns TE effective index as sqrt(sum n^2|E|^2 / sum |E|^2), where the first and last
	 * regions are half-infinite. kz and n need REGIONS entries and d needs at least REGIONS-2. It
	 * also overwrites neq_TE.
	 */
	private static cNum getFictLayerVassalloTE(cNum kz[])
	{
		cNum Af, Af2, Ab;
		cNum ne2_top, ne2_bot;

		Af =  new cNum(1,0);
		Af2 = Af;
		Ab =  new cNum(0,0);
		ne2_top =  new cNum(0,0);
		ne2_bot =  new cNum(0,0);
		int i;
		double Dtotal=0.0;
		double Di=0.0;
		
		// iKz0pKz0 is i*kz[0] plus its conjugate, which is -2*Im(kz[0]). Dividing |Af|^2 by it
		// gives the integral of |Af e^{i kz0 x}|^2 from minus infinity to 0, and that integral
		// converges only when Im(kz[0]) < 0. Example: kz[0] = -2i gives 4, so region 0 adds 1/4 to
		// ne2_bot.
		cNum iKz0pKz0 = cMath.cAdd(cMath.cMul(ima,kz[0]), (cMath.cMul(ima,kz[0])).conj());
		ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cMul(n[0], n[0]),cMath.cDiv(cMath.cMul(Af,Af2),iKz0pKz0)));
		ne2_bot = cMath.cAdd(ne2_bot, cMath.cDiv(cMath.cMul(Af,Af2),iKz0pKz0));
				
		// Only inner layers advance Af and Ab. The last region (i = REGIONS-1) keeps only the
		// AbNew term, integrated from 0 to infinity as |AbNew|^2/(-2 Im kz), so it also needs
		// Im(kz) < 0.
		for (i = 1; i < REGIONS; i++){
			// Forward and backward amplitudes in layer i
			if (i > 1)
				Di = d[i-2];
			// The previous layer's amplitudes are first carried across its thickness Di, then
			// matched at the interface: AfNew = ½[(1+r)Af e^{i kz Di} + (1-r)Ab e^{-i kz Di}] with
			// r = kz[i-1]/kz[i]. This keeps the field and its x-derivative continuous. Example:
			// equal kz gives r = 1, so AfNew = Af e^{i kz Di} and AbNew = Ab e^{-i kz Di}.
			cNum AfNew = cMath.rcMul(0.5, 
						cMath.cAdd(
								cMath.cMul(cMath.cMul(Af,cMath.cExp(cMath.rcMul(Di, cMath.cMul(ima,kz[i-1])))),
										cMath.cAdd(cUnit,cMath.cDiv(kz[i-1],kz[i]))),
								cMath.cMul(cMath.cMul(Ab,cMath.cExp(cMath.rcMul(Di, cMath.cMul(negima,kz[i-1])))),
										cMath.cSub(cUnit,cMath.cDiv(kz[i-1],kz[i])))
								));
			cNum AbNew = cMath.rcMul(0.5,
					cMath.cAdd(
							cMath.cMul(cMath.cMul(Af,cMath.cExp(cMath.rcMul(Di, cMath.cMul(ima,kz[i-1])))),
									cMath.cSub(cUnit,cMath.cDiv(kz[i-1],kz[i]))),
							cMath.cMul(cMath.cMul(Ab,cMath.cExp(cMath.rcMul(Di, cMath.cMul(negima,kz[i-1])))),
									cMath.cAdd(cUnit,cMath.cDiv(kz[i-1],kz[i])))
							));

			// Inner layer of thickness d[i-1]
			if (i < (REGIONS-1)){

				// iKz * iKz
				cNum conv0_TE_den; 
				// An exponent of exactly zero makes (e^{s d} - 1)/s undefined, so the integral
				// falls back to d times the amplitude product. For this test and conv3 that means
				// a purely real kz[i]; for conv1 and conv2 it means a purely imaginary kz[i]. Only
				// an exact zero takes this branch.
				if(cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).re ==0 && cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).im ==0)
					conv0_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AfNew,AfNew.conj()));
				else {
					// This is the closed form of the integral of e^{s x} over 0..d[i-1], (e^{s d}
					// - 1)/s, with s = i*kz + conj(i*kz), scaled by |AfNew|^2.
					conv0_TE_den = cMath.cMul(cMath.cDiv(cMath.cMul(AfNew,AfNew.conj()), cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj())), cMath.cSub(cMath.cExp(cMath.rcMul(d[i-1], cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()))),cUnit));
				}

				// iKz * -iKz
				cNum conv1_TE_den; 
				// The AfNew*conj(AbNew) cross term has exponent i*kz - conj(i*kz) = 2i*Re(kz[i]).
				if(cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).re ==0 && cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).im ==0)
					conv1_TE_den =cMath.rcMul(d[i-1], cMath.cMul(AfNew,AbNew.conj()));
				else				
					conv1_TE_den = cMath.cMul(cMath.cDiv(cMath.cMul(AfNew,AbNew.conj()), cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj())),cMath.cSub(cMath.cExp(cMath.rcMul(d[i-1], cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()))),cUnit));

				// -iKz * iKz
				cNum conv2_TE_den; 
				// The conjugate cross term has the opposite exponent, conj(i*kz) - i*kz.
				if(cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))).re ==0 && cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))).im ==0)
					conv2_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AbNew,AfNew.conj()));
				else				
					conv2_TE_den = cMath.cMul(cMath.cDiv(cMath.cMul(AbNew,AfNew.conj()), cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i])))),cMath.cSub(cMath.cExp(cMath.rcMul(d[i-1], cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))))),cUnit));

				// -iKz * -iKz
				cNum conv3_TE_den; 
				// This exponent is -s. Writing -|AbNew|^2/s times (e^{-s d} - 1) equals (e^{-s d}
				// - 1)/(-s), with the sign moved onto the numerator.
				if(cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i]))).re ==0 && cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i]))).im ==0)
					conv3_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AbNew,AbNew.conj()));
				else				
					conv3_TE_den = cMath.cMul(cMath.cDiv((cMath.cMul(AbNew,AbNew.conj())).neg(), cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i])))), cMath.cSub(cMath.cExp(cMath.rcMul(-d[i-1], cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i]))))),cUnit));

				// ne2_top + n_i^2 * amp
				ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cMul(n[i],n[i]),conv0_TE_den));
				ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cMul(n[i],n[i]),conv1_TE_den));
				ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cMul(n[i],n[i]),conv2_TE_den));
				ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cMul(n[i],n[i]),conv3_TE_den));
				
				// ne2_bot + amp
				ne2_bot = cMath.cAdd(ne2_bot,conv0_TE_den);
				ne2_bot = cMath.cAdd(ne2_bot,conv1_TE_den);
				ne2_bot = cMath.cAdd(ne2_bot,conv2_TE_den);
				ne2_bot = cMath.cAdd(ne2_bot,conv3_TE_den);

				// update d
				Dtotal += d[i-1];
				// update A
				Af = AfNew;
				Ab = AbNew;
			}	
			else {

				// ne2_top + amp
				ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cMul(n[i],n[i]),cMath.cDiv(cMath.cMul(AbNew,AbNew.conj()), cMath.cAdd(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))))));  // last layer

				// ne2_bot + amp
				ne2_bot = cMath.cAdd(ne2_bot, cMath.cDiv(cMath.cMul(AbNew,AbNew.conj()), cMath.cAdd(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i])))));  // last layer
			}

		}

		// Divide the two to get ne_tot^2
		neq_TE=cMath.cSqrt(cMath.cDiv(ne2_top,ne2_bot));
		// This is the same value just stored in neq_TE.
		return cMath.cSqrt(cMath.cDiv(ne2_top,ne2_bot));
	}


	/**
	 * Writes each region's unnormalised intensity integral into confinesTE[0..REGIONS-1] and
	 * returns their sum. These are the same terms that make up ne2_bot in getFictLayerVassalloTE.
	 * confinesTE must hold at least REGIONS entries before the call.
	 */
	private static cNum getConfinesTE(cNum[] kz)
	{
		cNum Af, Af2, Ab;
		cNum ne2_bot;

		Af =  new cNum(1,0);
		Af2 = Af;
		Ab =  new cNum(0,0);
		ne2_bot =  cZero;
		int i;
		double Dtotal=0.0;
		double Di=0.0;
		
		cNum iKz0pKz0 = cMath.cAdd(cMath.cMul(ima,kz[0]), (cMath.cMul(ima,kz[0])).conj());
		confinesTE[0] = cMath.cDiv(cMath.cMul(Af,Af2),iKz0pKz0);
		ne2_bot = cMath.cAdd(ne2_bot, confinesTE[0]);
				
		for (i = 1; i < REGIONS; i++){
			// Forward and backward amplitudes in layer i
			confinesTE[i] = cZero;
			if (i > 1)
				Di = d[i-2];
			cNum AfNew = cMath.rcMul(0.5, 
						cMath.cAdd(
								cMath.cMul(cMath.cMul(Af,cMath.cExp(cMath.rcMul(Di, cMath.cMul(ima,kz[i-1])))),
										cMath.cAdd(cUnit,cMath.cDiv(kz[i-1],kz[i]))),
								cMath.cMul(cMath.cMul(Ab,cMath.cExp(cMath.rcMul(Di, cMath.cMul(negima,kz[i-1])))),
										cMath.cSub(cUnit,cMath.cDiv(kz[i-1],kz[i])))
								));
			cNum AbNew = cMath.rcMul(0.5,
					cMath.cAdd(
							cMath.cMul(cMath.cMul(Af,cMath.cExp(cMath.rcMul(Di, cMath.cMul(ima,kz[i-1])))),
									cMath.cSub(cUnit,cMath.cDiv(kz[i-1],kz[i]))),
							cMath.cMul(cMath.cMul(Ab,cMath.cExp(cMath.rcMul(Di, cMath.cMul(negima,kz[i-1])))),
									cMath.cAdd(cUnit,cMath.cDiv(kz[i-1],kz[i])))
							));

			// Inner layer of thickness d[i-1]
			if (i < (REGIONS-1)){

				// iKz * iKz
				cNum conv0_TE_den; 
				if(cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).re ==0 && cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).im ==0)
					conv0_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AfNew,AfNew.conj()));
				else {
					conv0_TE_den = cMath.cMul(cMath.cDiv(cMath.cMul(AfNew,AfNew.conj()), cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj())), cMath.cSub(cMath.cExp(cMath.rcMul(d[i-1], cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()))),cUnit));
				}

				// iKz * -iKz
				cNum conv1_TE_den; 
				if(cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).re ==0 && cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).im ==0)
					conv1_TE_den =cMath.rcMul(d[i-1], cMath.cMul(AfNew,AbNew.conj()));
				else				
					conv1_TE_den = cMath.cMul(cMath.cDiv(cMath.cMul(AfNew,AbNew.conj()), cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj())),cMath.cSub(cMath.cExp(cMath.rcMul(d[i-1], cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()))),cUnit));

				// -iKz * iKz
				cNum conv2_TE_den; 
				if(cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))).re ==0 && cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))).im ==0)
					conv2_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AbNew,AfNew.conj()));
				else				
					conv2_TE_den = cMath.cMul(cMath.cDiv(cMath.cMul(AbNew,AfNew.conj()), cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i])))),cMath.cSub(cMath.cExp(cMath.rcMul(d[i-1], cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))))),cUnit));

				// -iKz * -iKz
				cNum conv3_TE_den; 
				if(cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i]))).re ==0 && cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i]))).im ==0)
					conv3_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AbNew,AbNew.conj()));
				else				
					conv3_TE_den = cMath.cMul(cMath.cDiv((cMath.cMul(AbNew,AbNew.conj())).neg(), cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i])))), cMath.cSub(cMath.cExp(cMath.rcMul(-d[i-1], cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i]))))),cUnit));

				// The four cross terms together give the integral of |AfNew e^{ikz x} + AbNew
				// e^{-ikz x}|^2 over the layer.
				confinesTE[i]=cMath.cAdd(confinesTE[i], conv0_TE_den);
				confinesTE[i]=cMath.cAdd(confinesTE[i], conv1_TE_den);
				confinesTE[i]=cMath.cAdd(confinesTE[i], conv2_TE_den);
				confinesTE[i]=cMath.cAdd(confinesTE[i], conv3_TE_den);
				ne2_bot = cMath.cAdd(ne2_bot,confinesTE[i]);

				// update d
				Dtotal += d[i-1];
				// update A
				Af = AfNew;
				Ab = AbNew;
			}	
			else {
				confinesTE[i] = cMath.cAdd(confinesTE[i], cMath.cDiv(cMath.cMul(AbNew,AbNew.conj()), cMath.cAdd(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i])))));
				ne2_bot = cMath.cAdd(ne2_bot, confinesTE[i]);
			}

		}

		// Sum of the contributions of all layers
		return ne2_bot;
	}


	// Numerical integration of the field intensity with step dx
	private static cNum getFictLayerVassalloTE2(cNum[] kz, double xmin, double xmax,double dx)
	{
		// This is a sampled sum instead of closed forms. No dx factor is applied because it would
		// cancel in the ratio. dx must be positive, or the loops never end. xmin must be at most 0
		// for region 0 to be sampled. If no sample is taken, integerTot stays 0.0 before the
		// division.
		cNum Af, Ab;
		cNum ne2_top;

		Af =  new cNum(1,0);
		Ab =  new cNum(0,0);
		ne2_top =  new cNum(0,0);
		int i;
		double Dtotal=0.0;
		double Di=0.0;
        double x;
        double mag2;

        double integerTot =0.0;

        // First layer: from xmin up to 0
        for(x =xmin; x<=0.0; x=x+dx){
            // x is negative here, so this samples region 0 below the first interface.
            mag2 = cMath.cMul(Af,cMath.cExp(cMath.rcMul(x, cMath.cMul(ima,kz[0])))).magsq();
            ne2_top = cMath.cAdd(ne2_top, cMath.rcMul(mag2, cMath.cMul(n[0],n[0])));
            integerTot += mag2;
        }
		
		for (i = 1; i < REGIONS; i++){
			// Forward and backward amplitudes in layer i
			if (i > 1)
				Di = d[i-2];
			cNum AfNew = cMath.rcMul(0.5, 
						cMath.cAdd(
								cMath.cMul(cMath.cMul(Af,cMath.cExp(cMath.rcMul(Di, cMath.cMul(ima,kz[i-1])))),
										cMath.cAdd(cUnit,cMath.cDiv(kz[i-1],kz[i]))),
								cMath.cMul(cMath.cMul(Ab,cMath.cExp(cMath.rcMul(Di, cMath.cMul(negima,kz[i-1])))),
										cMath.cSub(cUnit,cMath.cDiv(kz[i-1],kz[i])))
								));
			cNum AbNew = cMath.rcMul(0.5,
					cMath.cAdd(
							cMath.cMul(cMath.cMul(Af,cMath.cExp(cMath.rcMul(Di, cMath.cMul(ima,kz[i-1])))),
									cMath.cSub(cUnit,cMath.cDiv(kz[i-1],kz[i]))),
							cMath.cMul(cMath.cMul(Ab,cMath.cExp(cMath.rcMul(Di, cMath.cMul(negima,kz[i-1])))),
									cMath.cAdd(cUnit,cMath.cDiv(kz[i-1],kz[i])))
							));

			// Inner layer of thickness d[i-1]
			if (i < (REGIONS-1)){
                // x is local to the layer. The end point d[i-1] is included only if the repeated
                // float step lands on it.
                for(x =0.0; x<=d[i-1]; x=x+dx){
                    mag2 = cMath.cAdd(
                                    cMath.cMul(AfNew,cMath.cExp(cMath.rcMul(x, cMath.cMul(ima,kz[i])))),
                                    cMath.cMul(AbNew,cMath.cExp(cMath.rcMul(x, cMath.cMul(negima,kz[i]))))).magsq();
                    ne2_top=cMath.cAdd(ne2_top, cMath.rcMul(mag2, cMath.cMul(n[i],n[i])));
                    integerTot += mag2;
                }
				// update d
				Dtotal += d[i-1];
				// update A
				Af = AfNew;
				Ab = AbNew;
			}	
			else {
                // Last layer: up to xmax
                for(x =0.0; x<=xmax-Dtotal; x=x+dx){
                    // Dtotal sums the inner thicknesses, so xmax is measured from the first
                    // interface and xmax - Dtotal is the depth sampled into the last region.
                    mag2 = cMath.cAdd(
                                    cMath.cMul(AfNew,cMath.cExp(cMath.rcMul(x, cMath.cMul(ima,kz[i])))),
                                    cMath.cMul(AbNew,cMath.cExp(cMath.rcMul(x, cMath.cMul(negima,kz[i]))))).magsq();
                    ne2_top=cMath.cAdd(ne2_top, cMath.rcMul(mag2, cMath.cMul(n[i],n[i])));
                    integerTot += mag2;
                }
			}

		}

		// Divide the two to get ne_tot^2
		neq_TE=cMath.cSqrt(cMath.cDiv(ne2_top,new cNum(integerTot, 0.0)));
		return neq_TE;
	}


    /**
     * This is the TM counterpart: the top sum weights by 1/n^2, and the result is sqrt(bot/top),
     * i.e. ne^2 = sum |H|^2 / sum |H|^2/n^2. It writes neq_TM.
     */
    private static cNum getFictLayerVassalloTM(cNum[] kz)
    {
        cNum Af, Af2, Ab;
        cNum ne2_top, ne2_bot;

        Af =  new cNum(1,0);
        Af2 = Af;
        Ab =  new cNum(0,0);
        ne2_top =  new cNum(0,0);
        ne2_bot =  new cNum(0,0);
        int i;
        double Dtotal = 0.0;
        double Di = 0.0;

        cNum iKz0pKz0 = cMath.cAdd(cMath.cMul(ima,kz[0]), (cMath.cMul(ima,kz[0])).conj());
        ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cDiv(cUnit, cMath.cMul(n[0],n[0])), cMath.cDiv(cMath.cMul(Af,Af2),iKz0pKz0)));
        ne2_bot = cMath.cAdd(ne2_bot, cMath.cDiv(cMath.cMul(Af,Af2),iKz0pKz0));

        for (i = 1; i < REGIONS; i++){
            cNum ne2ln;
            // Forward and backward amplitudes in layer i
            ne2ln = cMath.cDiv(cMath.cMul(n[i],n[i]), cMath.cMul(n[i-1],n[i-1]));
            if (i > 1)
                Di = d[i-2];
            // The ratio kz[i-1]/kz[i] is scaled by ne2ln = n[i]^2/n[i-1]^2, which matches (1/n^2)
            // dH/dx across the interface instead of dE/dx.
            cNum AfNew = cMath.rcMul(0.5,
                    cMath.cAdd(
                            cMath.cMul(cMath.cMul(Af,cMath.cExp(cMath.rcMul(Di, cMath.cMul(ima,kz[i-1])))),
                                    cMath.cAdd(cUnit,cMath.cMul(ne2ln, cMath.cDiv(kz[i-1],kz[i])))),
                            cMath.cMul(cMath.cMul(Ab,cMath.cExp(cMath.rcMul(Di, cMath.cMul(negima,kz[i-1])))),
                                    cMath.cSub(cUnit,cMath.cMul(ne2ln, cMath.cDiv(kz[i-1],kz[i]))))
                    ));
            cNum AbNew = cMath.rcMul(0.5,
                    cMath.cAdd(
                            cMath.cMul(cMath.cMul(Af,cMath.cExp(cMath.rcMul(Di, cMath.cMul(ima,kz[i-1])))),
                                    cMath.cSub(cUnit,cMath.cMul(ne2ln, cMath.cDiv(kz[i-1],kz[i])))),
                            cMath.cMul(cMath.cMul(Ab,cMath.cExp(cMath.rcMul(Di, cMath.cMul(negima,kz[i-1])))),
                                    cMath.cAdd(cUnit,cMath.cMul(ne2ln, cMath.cDiv(kz[i-1],kz[i]))))
                    ));

            // Inner layer of thickness d[i-1]
            if (i < (REGIONS-1)){

                // iKz * iKz
                cNum conv0_TE_den;
                if(cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).re ==0 && cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).im ==0)
                    conv0_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AfNew,AfNew.conj()));
                else
                    conv0_TE_den = cMath.cMul(cMath.cDiv(cMath.cMul(AfNew,AfNew.conj()), cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj())), cMath.cSub(cMath.cExp(cMath.rcMul(d[i-1], cMath.cAdd(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()))),cUnit));

                // iKz * -iKz
                cNum conv1_TE_den;
                if(cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).re ==0 && cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()).im ==0)
                    conv1_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AfNew,AbNew.conj()));
                else
                    conv1_TE_den = cMath.cMul(cMath.cDiv(cMath.cMul(AfNew,AbNew.conj()), cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj())),cMath.cSub(cMath.cExp(cMath.rcMul(d[i-1], cMath.cSub(cMath.cMul(ima,kz[i]),(cMath.cMul(ima,kz[i])).conj()))),cUnit));

                // -iKz * iKz
                cNum conv2_TE_den;
                if(cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))).re ==0 && cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))).im ==0)
                    conv2_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AbNew,AfNew.conj()));
                else
                    conv2_TE_den = cMath.cMul(cMath.cDiv(cMath.cMul(AbNew,AfNew.conj()), cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i])))),cMath.cSub(cMath.cExp(cMath.rcMul(d[i-1], cMath.cSub(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))))),cUnit));

                // -iKz * -iKz
                cNum conv3_TE_den;
                if(cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i]))).re ==0 && cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i]))).im ==0)
                    conv3_TE_den = cMath.rcMul(d[i-1], cMath.cMul(AbNew,AbNew.conj()));
                else
                    conv3_TE_den = cMath.cMul(cMath.cDiv((cMath.cMul(AbNew,AbNew.conj())).neg(), cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i])))), cMath.cSub(cMath.cExp(cMath.rcMul(-d[i-1], cMath.cAdd((cMath.cMul(ima,kz[i])).conj(),(cMath.cMul(ima,kz[i]))))),cUnit));

                // ne2_top + 1/n_i^2 * amp
                ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cDiv(cUnit, cMath.cMul(n[i],n[i])),conv0_TE_den));
                ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cDiv(cUnit, cMath.cMul(n[i],n[i])),conv1_TE_den));
                ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cDiv(cUnit, cMath.cMul(n[i],n[i])),conv2_TE_den));
                ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cDiv(cUnit, cMath.cMul(n[i],n[i])),conv3_TE_den));

                // ne2_bot + amp
                ne2_bot = cMath.cAdd(ne2_bot,conv0_TE_den);
                ne2_bot = cMath.cAdd(ne2_bot,conv1_TE_den);
                ne2_bot = cMath.cAdd(ne2_bot,conv2_TE_den);
                ne2_bot = cMath.cAdd(ne2_bot,conv3_TE_den);

                // update d
                Dtotal += d[i-1];
                // update A
                Af = AfNew;
                Ab = AbNew;
            }
            else {
                // ne2_top + amp
                ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cDiv(cUnit, cMath.cMul(n[i],n[i])),cMath.cDiv(cMath.cMul(AbNew,AbNew.conj()), cMath.cAdd(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i]))))));  // last layer

                // ne2_bot + amp
                ne2_bot = cMath.cAdd(ne2_bot, cMath.cDiv(cMath.cMul(AbNew,AbNew.conj()), cMath.cAdd(cMath.cMul(ima,kz[i]).conj(),(cMath.cMul(ima,kz[i])))));  // last layer
            }

        }

        // Divide the two to get ne_tot^2
        neq_TM=cMath.cSqrt(cMath.cDiv(ne2_bot,ne2_top));
        // The quotient is inverted relative to the TE methods because the top sum holds the 1/n^2
        // weights.
        return neq_TM;
    }

}
