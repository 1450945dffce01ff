/**
 * Static state shared by every method. The reflection methods read k, k0sq, betaTE, betasqTE,
 * kxTE, betaTM, betasqTM and kxTM, so these must be set before those methods are called.
 */
class wguide17M {

  static final cNum cUnit = new cNum(1.0,0.0);
  static final cNum ima = new cNum(0.0,1.0);

  // wguide17M_solve
  //=============
  static double MININCREMENT=1.0e-20;

  /**
   * Last residual 1/|refl|^2 reached by getNmodeTM, stored whether or not a mode was found.
   */
  static double RINVERSEfinalTM=0;

  static boolean TMmodefound=false;
  /**
   * Selects the branch of every kx. False keeps Im(kx) <= 0 and true keeps Im(kx) >= 0.
   */
  static boolean leakymode=false;

  static int REGIONS;
  static cNum n[];
  static cNum ksqbulk[];
  static cNum kx[];
  static cNum kxTE[], kxTM[];
  static double d[];
  static double nmode_realmin;
  static double nmode_realmax;
  static double nmode_imamin;
  static double nmode_imamax;
  static int iterations;
  static int pointsrea;
  static int pointsima;

  static double lambda,k;
  static cNum k0sq,beta,betaTE, betaTM;
  static cNum betasq, betasqTE, betasqTM;
  static cNum neq_TE,neq_TM;

  static cNum TMmodeindex = new cNum(0.0,0.0);

  static double xplotmin, xplotmax, dxplot;


  static String outfileTM=null;

  static int COATINGS;
  static double nc[];
  static double tc[];
  static cNum gammap[];
  static cNum ksqc[];
  static double etap[];
  static double Smax_beta;
  static double Sstep_beta;

  //------------solve for TM modes and save in an output file-------------------------------
  public static cNum getNmodeTM(){
    // Finds the TM mode by minimizing 1/|refl|^2 on a mesh in the complex beta plane, shrinking
    // the mesh around the best point on each pass. Returns n_mode = beta/k, or 0+0i when the final
    // residual is not below MININCREMENT. Needs REGIONS >= 2.
    double rea,d2r,reamin,reamax,beama=0,betare=0;
    double bi,bf,di;
    double k2r=0, k2i=0;
    k=2*Math.PI/lambda;k0sq=new cNum(k*k,0.0);
    for (int m=0;m<REGIONS;m++) ksqbulk[m]=cMath.cMul(cMath.rcMul(k,n[m]),cMath.rcMul(k,n[m]));
    TMmodefound=false;

    // Starting at 1e200 makes the first mesh point always become the best one.
    double rmin=1e200,r;

    beta=new cNum(0.0,0.0);
    betasq=new cNum(0.0,0.0);

    cNum kfac=new cNum(1.0,1.0);
    // initial search mesh in the complex beta plane; refined around the best point each iteration
    k2i=k*nmode_imamin;k2r=k*nmode_realmin;
    bi=k2i;bf=k*nmode_imamax;
    di=(bf-bi)/pointsima;
    reamin=k2r;reamax=k*nmode_realmax;
    d2r=(reamax-reamin)/pointsrea;
    for (int iter=1;iter<=iterations;iter++) {
      // Both bounds are inclusive, so each pass evaluates (pointsima+1)*(pointsrea+1) points.
      for (int mima=0; mima<=pointsima; mima++) for (int m=0;m<=pointsrea;m++) {
        bf=bi+mima*di; rea=reamin+m*d2r;
        beta=new cNum(rea,bf);
        betasq=cMath.cMul(beta,beta);

        for (int mp=0; mp<REGIONS; mp++) {
          kx[mp]=cMath.cSqrt(cMath.cSub(ksqbulk[mp],betasq));
          if ((kx[mp].im>0 && !leakymode) || (kx[mp].im<0 && leakymode)) kx[mp]=kx[mp].neg();
        }

        // The recursion starts at the outermost interface and walks inward. fac is the ratio of
        // squared wavenumbers, which equals the ratio of n^2, and it weights kx in the TM
        // interface term.
        cNum fac=cMath.cDiv(ksqbulk[REGIONS-1],ksqbulk[REGIONS-2]);
        cNum refl=cMath.cDiv(cMath.cSub(kx[REGIONS-1],cMath.cMul(fac,kx[REGIONS-2])),cMath.cAdd(kx[REGIONS-1],cMath.cMul(fac,kx[REGIONS-2])));
        for (int mp=REGIONS-3; mp>=0; mp--) {
          fac=cMath.cDiv(ksqbulk[mp+1],ksqbulk[mp]);
          cNum reflu=cMath.cDiv(cMath.cSub(kx[mp+1],cMath.cMul(fac,kx[mp])),cMath.cAdd(kx[mp+1],cMath.cMul(fac,kx[mp])));
          // Round-trip phase across region mp+1 of thickness d[mp], exp(-2i d[mp] kx[mp+1]).
          cNum phase=cMath.cExp(cMath.cMul(cMath.rcMul(-2*d[mp],ima),kx[mp+1]));
          refl=cMath.cMul(refl,phase);
          // Combines this interface's reflection with the reflection from the layers beyond it,
          // (reflu+refl)/(1+reflu*refl).
          refl=cMath.cDiv(cMath.cAdd(reflu,refl),cMath.cAdd(cUnit,cMath.cMul(reflu,refl)));
        }
        // residual: inverse squared magnitude of the reflection, smallest at a mode
        r=1/(refl.magsq());
        if (r<rmin) {rmin=r; betare=rea; beama=bf; }

      }
      // The next mesh spans ±2 steps around the best point, so each pass shrinks the window to
      // 4/pointsrea of its width. With pointsrea=20 that is 0.2 of the previous width. rmin is not
      // reset, so a later pass moves the best point only on a strict improvement.
      reamin = betare-2*d2r;reamax = betare+2*d2r; d2r = (reamax-reamin)/pointsrea;
      bi = beama-2*di;bf = beama+2*di; di = (bf-bi)/pointsima;
      kfac=new cNum(betare,beama);
    } //end of iterations

    RINVERSEfinalTM=rmin;

    // A mode counts as found only when 1/|refl|^2 fell below 1e-20, that is, when |refl| exceeded
    // 1e10.
    if (rmin<MININCREMENT) {
      TMmodeindex=new cNum(betare/k, beama/k);
      TMmodefound=true;
      // calculate some eigenvalues that will be needed
      beta=new cNum(betare,beama);
      betasq=cMath.cMul(beta,beta);

      betaTM=beta;
      betasqTM=betasq;

      for (int m=0; m<REGIONS; m++) {
        kx[m]=cMath.cSqrt(cMath.cSub(ksqbulk[m],betasq));
        if ((kx[m].im>0.0 && !leakymode) || (kx[m].im<0.0 && leakymode)) kx[m]=kx[m].neg();
        kxTM[m]=kx[m];
      }
    }

    // When no mode is found, beta still holds the last mesh point tried, so this warning can print
    // in that case too.
    if (beta.im>0.0) System.out.println("*** Warning ***  n_mode.imag>0. Possibly wrong root");

    // ------- save data to a file -----
    if (TMmodefound && outfileTM!=null) {
      saveTMModeData(outfileTM,TMmodeindex,betaTM,kxTM,xplotmin,xplotmax,dxplot);
    }

    // Resets the result so that a mode from an earlier call is not returned.
    if (!TMmodefound) TMmodeindex=new cNum(0.0,0.0);

    return TMmodeindex;
  }

//****************************  reflection of the TE mode ***********************************
  //
  public static cNum getReflTEmode(){
    // Reflection of the TE mode at the coated end, summed over real transverse wavenumbers x and
    // weighted by |psi(x)|^2. Needs COATINGS >= 1.
    cNum xcomplex=new cNum(0.0,0.0);
    cNum r_TE=new cNum(0.0,0.0);
    cNum dr=new cNum(0.0,0.0);
    cNum nr=new cNum(0.0,0.0);

    for (int m=0;m<COATINGS;m++) {
      ksqc[m]=new cNum(k0sq.re*Math.pow(nc[m],2),0.0);
      // TE weights every coating interface equally, while the TM methods use (nc[m]/nc[m-1])^2.
      etap[m]=1;
    }
    cNum r_denom=new cNum(0.0,0.0);
    cNum r_numer=new cNum(0.0,0.0);

//  "deltax" is the mesh width used in the numerical Fourier transform.
//  It can be reduced, as needed, for more accurate evaluation.
//  Change to be finer if there are numerical problems
//  With kk complex it is better to use kk.imag to set the integration mesh limits

    double BETAMAX=Smax_beta*betaTE.mag();
    // The mesh scales with |betaTE|. Smax_beta=2 and Sstep_beta=0.01 give about 401 samples from
    // -2|beta| to 2|beta|. deltax must be positive or the loop never ends, and accumulating x in
    // floating point can drop the last sample.
    double deltax=Sstep_beta*betaTE.mag();

    // ******** Integrate over all x space in two regions *************
    for (double x=-BETAMAX;x<=BETAMAX;x+=deltax) {
      // Only the real part is set, so kk = x^2 stays real, and the same object is reused for every
      // sample.
      xcomplex.re=x;
      cNum kk=cMath.cMul(xcomplex,xcomplex);
      cNum psiFourier=getTEFourier(xcomplex,kxTE);
      cNum psiFourierCC=new cNum(psiFourier.magsq(),0.0);   //it's real anyhow

      cNum gneq=new cNum(1.0,0.0);

      gammap[0]=cMath.cSqrt(cMath.cSub(ksqc[0],kk));
      // Same branch rule as the mode solver, Im(gamma) <= 0.
      if (gammap[0].im>0.0) gammap[0]=gammap[0].neg();
      nr=gammap[0];
      for (int m=1;m<COATINGS;m++) {
        gammap[m]=cMath.cSqrt(cMath.cSub(ksqc[m],kk));
        if (gammap[m].im>0.0) gammap[m]=gammap[m].neg();
        // The coating recursion runs outward from layer 0, and tc[0] is never read.
        dr=cMath.cDiv(cMath.cSub(gammap[m],cMath.rcMul(etap[m],nr)),cMath.cAdd(gammap[m],cMath.rcMul(etap[m],nr)));
        cNum em2gp=cMath.cExp(cMath.rcMul(2.0*tc[m],cMath.cMul(ima,gammap[m])));
        nr=cMath.cMul(gammap[m],cMath.cDiv(cMath.cSub(em2gp,dr),cMath.cAdd(em2gp,dr)));
      }

      cNum g_subs=cMath.cSqrt(cMath.cSub(betasqTE,kk));
      if (g_subs.im>0.0) g_subs=g_subs.neg();
      cNum den=cMath.cAdd(g_subs,cMath.cMul(gneq,nr));
      cNum faci=cMath.cDiv(psiFourierCC,den);  //extra term
      r_numer=cMath.cAdd(r_numer,cMath.cMul(cMath.cSub(betaTE,cMath.cMul(gneq,nr)),faci));
      r_denom=cMath.cAdd(r_denom,cMath.cMul(cMath.cAdd(betaTE,cMath.cMul(gneq,nr)),faci));
    }


    r_TE=cMath.cDiv(r_numer,r_denom);
    return r_TE;
  }

//****************************  reflection of the TE mode, fictitious layer (Vassallo) ***********************************
  //
  public static cNum getReflTEmodeVass1988(){
    // Same integral as getReflTEmode, but the last medium is replaced by a fictitious layer of
    // index neq_TE. The weighted average is divided by betaTE and turned into a reflection through
    // (1-x)/(1+x).
    cNum xcomplex=new cNum(0.0,0.0);
    cNum dr=new cNum(0.0,0.0);
    cNum nr=new cNum(0.0,0.0);

    neq_TE=getFictLayerVassalloTE(kxTE);
    cNum kr2=cMath.cMul(k0sq,cMath.cMul(neq_TE,neq_TE));


    for (int m=0;m<COATINGS;m++) {
      ksqc[m]=new cNum(k0sq.re*Math.pow(nc[m],2),0.0);
      etap[m]=1;
    }
    cNum r_denom=new cNum(0.0,0.0);
    cNum r_numer=new cNum(0.0,0.0);

//  "deltax" is the mesh width used in the numerical Fourier transform.
//  It can be reduced, as needed, for more accurate evaluation.
//  Change to be finer if there are numerical problems
//  With kk complex it is better to use kk.imag to set the integration mesh limits

    double BETAMAX=Smax_beta*betaTE.mag();
    double deltax=Sstep_beta*betaTE.mag();

    // ******** Integrate over all x space in two regions *************
    for (double x=-BETAMAX;x<=BETAMAX;x+=deltax) {
      xcomplex.re=x;
      cNum kk=cMath.cMul(xcomplex,xcomplex);
      double psiFourierCC=getTEFourier(xcomplex,kxTE).magsq();

      gammap[0]=cMath.cSqrt(cMath.cSub(ksqc[0],kk));
      if (gammap[0].im>0.0) gammap[0]=gammap[0].neg();
      nr=gammap[0];
      for (int m=1;m<COATINGS;m++) {
        gammap[m]=cMath.cSqrt(cMath.cSub(ksqc[m],kk));
        if (gammap[m].im>0.0) gammap[m]=gammap[m].neg();
        dr=cMath.cDiv(cMath.cSub(gammap[m],cMath.rcMul(etap[m],nr)),cMath.cAdd(gammap[m],cMath.rcMul(etap[m],nr)));
        cNum em2gp=cMath.cExp(cMath.rcMul(2.0*tc[m],cMath.cMul(ima,gammap[m])));
        nr=cMath.cMul(gammap[m],cMath.cDiv(cMath.cSub(em2gp,dr),cMath.cAdd(em2gp,dr)));
      }

      // Uses the fictitious-layer wavenumber, kr2 = k0^2 * neq_TE^2, in place of betasqTE.
      cNum g_subs=cMath.cSqrt(cMath.cSub(kr2,kk));
      if (g_subs.im>0.0) g_subs=g_subs.neg();
      cNum den=cMath.cAdd(g_subs,nr);
      cNum faci=cMath.cDiv(cMath.rcMul(psiFourierCC,g_subs),den);
      r_numer=cMath.cAdd(r_numer,cMath.cMul(nr,faci));
      r_denom=cMath.cAdd(r_denom,faci);
    }

    r_numer=cMath.cDiv(r_numer,r_denom);
    r_numer=cMath.cDiv(r_numer,betaTE);
    r_numer=cMath.cDiv(cMath.cSub(cUnit,r_numer),cMath.cAdd(cUnit,r_numer));
    return r_numer;
  }

//****************************  reflection of the TM mode ***********************************
  //
  public static cNum getReflTMmode(){
    // TM counterpart of getReflTEmode, weighted by |Hy(x)|^2.
    cNum xcomplex=new cNum(0.0,0.0);
    cNum r_TM=new cNum(0.0,0.0);
    cNum rr=new cNum(0.0,0.0);

    for (int m=0;m<COATINGS;m++) {
      ksqc[m]=new cNum(k0sq.re*Math.pow(nc[m],2),0.0);
    }
    for (int m=1;m<COATINGS;m++) {
      etap[m]=Math.pow(nc[m]/nc[m-1],2);
    }

    cNum r_denom=new cNum(0.0,0.0);
    cNum r_numer=new cNum(0.0,0.0);

//  This is to calculate the reflection of a TM mode
//  deltax is the mesh width used in the numerical Fourier transform.
//  It can be reduced, as needed, for more accurate evaluation.
//  Change to be finer if there are numerical problems
//  Note that with kk complex it is better to use kk.imag to set
//  the integration mesh limits
    double BETAMAX=Smax_beta*betaTM.mag();
    double deltax=Sstep_beta*betaTM.mag();
    cNum dr=new cNum(0.0,0.0);

    // ******** Integrate over all x space in two regions *************

    cNum g_n=new cNum(k*nc[COATINGS-1],0.0);
    for (double x=-BETAMAX; x<=BETAMAX; x+=deltax) {
      xcomplex.re=x;
      cNum kk=cMath.cMul(xcomplex,xcomplex);
      cNum Hy=getTMFourier(xcomplex,kxTM,n);
      cNum HyCC=new cNum(Hy.magsq(),0.0);  //it's real anyhow
      cNum g_eps=cMath.cDiv(cMath.cAdd(betasqTM,kk),ksqc[COATINGS-1]);

      gammap[0]=cMath.cSqrt(cMath.cSub(ksqc[0],kk));
      if (gammap[0].im>0.0) gammap[0]=gammap[0].neg();
      rr=gammap[0];
      for (int m=1;m<COATINGS;m++) {
        gammap[m]=cMath.cSqrt(cMath.cSub(ksqc[m],kk));
        if (gammap[m].im>0.0) gammap[m]=gammap[m].neg();
        dr=cMath.cDiv(cMath.cSub(gammap[m],cMath.rcMul(etap[m],rr)),cMath.cAdd(gammap[m],cMath.rcMul(etap[m],rr)));
        cNum em2gp=cMath.cExp(cMath.rcMul(2.0*tc[m],cMath.cMul(ima,gammap[m])));
        rr=cMath.cMul(gammap[m],cMath.cDiv(cMath.cSub(em2gp,dr),cMath.cAdd(em2gp,dr)));
      }

      cNum g_subs=cMath.cSqrt(cMath.cSub(betasqTM,kk));
      if (g_subs.im>0.0) g_subs=g_subs.neg();
      cNum den=cMath.cAdd(g_subs,cMath.cMul(g_eps,rr)); //division by ksqc (times k0*k0) makes denominator finite
      cNum faci=cMath.cDiv(HyCC,den);  //extra term
      r_numer=cMath.cAdd(r_numer,cMath.cMul(cMath.cSub(betaTM,cMath.cMul(g_eps,rr)),faci));
      r_denom=cMath.cAdd(r_denom,cMath.cMul(cMath.cAdd(betaTM,cMath.cMul(g_eps,rr)),faci));
    }
    r_TM=cMath.cDiv(r_numer,r_denom);
    return r_TM;
  }

//****************************  reflection of the TM mode, fictitious layer (Vassallo) ***********************************
  //
  public static cNum getReflTMmodeVass1988(){
    // TM fictitious-layer version. The final average is divided by (ksqc[last]/k0sq)*betaTM, that
    // is, nc[last]^2 * betaTM, before (1-x)/(1+x) is applied.
    cNum xcomplex=new cNum(0.0,0.0);
    cNum rr=new cNum(0.0,0.0);

    for (int m=0;m<COATINGS;m++) {
      ksqc[m]=new cNum(k0sq.re*Math.pow(nc[m],2),0.0);
    }
    for (int m=1;m<COATINGS;m++) {
      etap[m]=Math.pow(nc[m]/nc[m-1],2);
    }

    cNum r_denom=new cNum(0.0,0.0);
    cNum r_numer=new cNum(0.0,0.0);

    neq_TM=getFictLayerVassalloTM(kxTM);
    cNum kr2=cMath.cMul(k0sq,cMath.cMul(neq_TM,neq_TM));


//  This is to calculate the reflection of a TM mode
//  deltax is the mesh width used in the numerical Fourier transform.
//  It can be reduced, as needed, for more accurate evaluation.
//  Change to be finer if there are numerical problems
//  Note that with kk complex it is better to use kk.imag to set
//  the integration mesh limits
    double BETAMAX=Smax_beta*betaTM.mag();
    double deltax=Sstep_beta*betaTM.mag();
    cNum dr=new cNum(0.0,0.0);
    // Equals (neq_TM/nc[COATINGS-1])^2, because both k0^2 factors cancel.
    cNum kk2=cMath.cDiv(kr2,ksqc[COATINGS-1]);
    cNum e1_approx=cMath.cDiv(ksqc[COATINGS-1],k0sq);

    // ******** Integrate over all x space in two regions *************

    for (double x=-BETAMAX; x<=BETAMAX; x+=deltax) {
      xcomplex.re=x;
      cNum kk=cMath.cMul(xcomplex,xcomplex);
      cNum Hy=getTMFourierHy(xcomplex,kxTM,n);
      double HyCC=Hy.magsq();
      cNum Hye1=getTMFourierHyEpsilon(xcomplex,kxTM,n).conj();

      gammap[0]=cMath.cSqrt(cMath.cSub(ksqc[0],kk));
      if (gammap[0].im>0.0) gammap[0]=gammap[0].neg();
      rr=gammap[0];
      for (int m=1;m<COATINGS;m++) {
        gammap[m]=cMath.cSqrt(cMath.cSub(ksqc[m],kk));
        if (gammap[m].im>0.0) gammap[m]=gammap[m].neg();
        dr=cMath.cDiv(cMath.cSub(gammap[m],cMath.rcMul(etap[m],rr)),cMath.cAdd(gammap[m],cMath.rcMul(etap[m],rr)));
        cNum em2gp=cMath.cExp(cMath.rcMul(2.0*tc[m],cMath.cMul(ima,gammap[m])));
        rr=cMath.cMul(gammap[m],cMath.cDiv(cMath.cSub(em2gp,dr),cMath.cAdd(em2gp,dr)));
      }

      cNum g_subs=cMath.cSqrt(cMath.cSub(kr2,kk));
      if (g_subs.im>0.0) g_subs=g_subs.neg();
      cNum den=cMath.cAdd(g_subs,cMath.cMul(kk2,rr));
      cNum faci=cMath.cDiv(g_subs,den);  //extra term
      r_numer=cMath.cAdd(r_numer,cMath.rcMul(HyCC,cMath.cMul(faci,rr)));
      r_denom=cMath.cAdd(r_denom,cMath.cMul(cMath.cMul(Hye1,Hy),faci));
    }

    r_numer=cMath.cDiv(r_numer,r_denom);
    cNum kk2eff=cMath.cMul(e1_approx,betaTM);
    r_numer=cMath.cDiv(r_numer,kk2eff);
    r_numer=cMath.cDiv(cMath.cSub(cUnit,r_numer),cMath.cAdd(cUnit,r_numer));
    return r_numer;
  }

//****************************  total reflection, TE ***********************************
  //
  public static double getReflTETotal(){
    // Total TE reflection is |rna|^2 plus the power in the part of the field not matched by the
    // mode reflection rna, normalized by the sum of |psi|^2 over the same mesh. It calls
    // getReflTEmode first, with the same preconditions.
    cNum xcomplex=new cNum(0.0,0.0);
    cNum dr=new cNum(0.0,0.0);
    cNum nr=new cNum(0.0,0.0);

    cNum rna=getReflTEmode();

    // getReflTEmode has just set the same values, so this repeats them.
    for (int m=0;m<COATINGS;m++) {
      ksqc[m]=new cNum(k0sq.re*Math.pow(nc[m],2),0.0);
      etap[m]=1;
    }
    double r_denom=0.0;
    double r_numer=0.0;

//  "deltax" is the mesh width used in the numerical Fourier transform.
//  It can be reduced, as needed, for more accurate evaluation.
//  Change to be finer if there are numerical problems
//  With kk complex it is better to use kk.imag to set the integration mesh limits

    double BETAMAX=Smax_beta*betaTE.mag();
    double deltax=Sstep_beta*betaTE.mag();

    // ******** Integrate over all x space in two regions *************
    for (double x=-BETAMAX;x<=BETAMAX;x+=deltax) {
      xcomplex.re=x;
      cNum kk=cMath.cMul(xcomplex,xcomplex);
      cNum psiFourier=getTEFourier(xcomplex,kxTE);

      cNum gneq=new cNum(1.0,0.0);

      gammap[0]=cMath.cSqrt(cMath.cSub(ksqc[0],kk));
      if (gammap[0].im>0.0) gammap[0]=gammap[0].neg();
      nr=gammap[0];
      for (int m=1;m<COATINGS;m++) {
        gammap[m]=cMath.cSqrt(cMath.cSub(ksqc[m],kk));
        if (gammap[m].im>0.0) gammap[m]=gammap[m].neg();
        dr=cMath.cDiv(cMath.cSub(gammap[m],cMath.rcMul(etap[m],nr)),cMath.cAdd(gammap[m],cMath.rcMul(etap[m],nr)));
        cNum em2gp=cMath.cExp(cMath.rcMul(2.0*tc[m],cMath.cMul(ima,gammap[m])));
        nr=cMath.cMul(gammap[m],cMath.cDiv(cMath.cSub(em2gp,dr),cMath.cAdd(em2gp,dr)));
      }

      cNum g_subs=cMath.cSqrt(cMath.cSub(betasqTE,kk));
      if (g_subs.im>0.0) g_subs=g_subs.neg();
      cNum den=cMath.cAdd(g_subs,cMath.cMul(gneq,nr));
      r_numer+=cMath.cDiv(cMath.cMul(psiFourier,cMath.cSub(cMath.cSub(betaTE,cMath.cMul(gneq,nr)),cMath.cMul(rna,cMath.cAdd(betaTE,cMath.cMul(gneq,nr))))),den).magsq();
      r_denom+=psiFourier.magsq();
    }


    // If psi is zero on every sample, r_denom is 0.0 and the result is NaN or infinite.
    double r_TE=rna.magsq()+r_numer/r_denom;
    return r_TE;
  }

//****************************  total reflection, TM ***********************************
  //
  public static double getReflTMTotal(){
    // TM counterpart of getReflTETotal, built on getReflTMmode and weighted by |Hy|^2.
    cNum xcomplex=new cNum(0.0,0.0);
    cNum rr=new cNum(0.0,0.0);
    cNum rna=getReflTMmode();

    for (int m=0;m<COATINGS;m++) {
      ksqc[m]=new cNum(k0sq.re*Math.pow(nc[m],2),0.0);
    }
    for (int m=1;m<COATINGS;m++) {
      etap[m]=Math.pow(nc[m]/nc[m-1],2);
    }

    double r_denom=0.0;
    double r_numer=0.0;

//  This is to calculate the reflection of a TM mode
//  deltax is the mesh width used in the numerical Fourier transform.
//  It can be reduced, as needed, for more accurate evaluation.
//  Change to be finer if there are numerical problems
//  Note that with kk complex it is better to use kk.imag to set
//  the integration mesh limits
    double BETAMAX=Smax_beta*betaTM.mag();
    double deltax=Sstep_beta*betaTM.mag();
    cNum dr=new cNum(0.0,0.0);

    // ******** Integrate over all x space in two regions *************

    cNum g_n=new cNum(k*nc[COATINGS-1],0.0);
    for (double x=-BETAMAX; x<=BETAMAX; x+=deltax) {
      xcomplex.re=x;
      cNum kk=cMath.cMul(xcomplex,xcomplex);
      cNum Hy=getTMFourier(xcomplex,kxTM,n);
      cNum g_eps=cMath.cDiv(cMath.cAdd(betasqTM,kk),ksqc[COATINGS-1]);

      gammap[0]=cMath.cSqrt(cMath.cSub(ksqc[0],kk));
      if (gammap[0].im>0.0) gammap[0]=gammap[0].neg();
      rr=gammap[0];
      for (int m=1;m<COATINGS;m++) {
        gammap[m]=cMath.cSqrt(cMath.cSub(ksqc[m],kk));
        if (gammap[m].im>0.0) gammap[m]=gammap[m].neg();
        dr=cMath.cDiv(cMath.cSub(gammap[m],cMath.rcMul(etap[m],rr)),cMath.cAdd(gammap[m],cMath.rcMul(etap[m],rr)));
        cNum em2gp=cMath.cExp(cMath.rcMul(2.0*tc[m],cMath.cMul(ima,gammap[m])));
        rr=cMath.cMul(gammap[m],cMath.cDiv(cMath.cSub(em2gp,dr),cMath.cAdd(em2gp,dr)));
      }

      cNum g_subs=cMath.cSqrt(cMath.cSub(betasqTM,kk));
      if (g_subs.im>0.0) g_subs=g_subs.neg();
      cNum den=cMath.cAdd(g_subs,cMath.cMul(g_eps,rr)); //division by ksqc (times k0*k0) makes denominator finite
      r_numer+=cMath.cDiv(cMath.cMul(Hy,cMath.cSub(cMath.cSub(betaTM,cMath.cMul(g_eps,rr)),cMath.cMul(rna,cMath.cAdd(betaTM,cMath.cMul(g_eps,rr))))),den).magsq();
      r_denom+=Hy.magsq();
    }
    double r_TM=rna.magsq()+r_numer/r_denom;
    return r_TM;
  }

}
