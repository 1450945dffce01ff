/* a few utilities */
class cMath
{
   /**
    * The imaginary unit i, used by cSin to form iZ and the factor i/2.
    */
   final static cNum ima = new cNum(0.0,1.0);
   static cNum cAdd(cNum A, cNum B) {
      cNum C = new cNum(0,0);
      C.re = A.re + B.re;
      C.im = A.im + B.im;
      return C; }
   static cNum cSub(cNum A, cNum B) {
      cNum C = new cNum(0,0);
      C.re = A.re - B.re;
      C.im = A.im - B.im;
      return C; }
   /**
    * Uses (a+bi)(c+di) = (ac-bd) + (ad+bc)i.
    */
   static cNum cMul(cNum A, cNum B) {
      cNum C = new cNum(0,0);
      C.re = A.re * B.re - A.im * B.im;
      C.im = A.re * B.im + A.im * B.re;
      return C; }
   /**
    * Multiplies A by the conjugate of B and divides by |B| squared; a zero B yields NaN or
    * infinite parts because double division does not throw.
    */
   static cNum cDiv(cNum A, cNum B) {
      cNum C = new cNum(0,0);
      C.re = ( A.re*B.re + A.im*B.im ) / ( B.re*B.re + B.im*B.im );
      C.im = -( A.re*B.im - A.im*B.re ) / ( B.re*B.re + B.im*B.im );
      return C; }
   static cNum cSqrt(cNum a) {
      cNum cRes = new cNum(0.0,0.0);
      double fResR, fResI;
      // Zero is handled first so the divisions below never see zero operands.
      if (a.re == 0.0 && a.im == 0.0) {
         fResR = 0.0;
         fResI = 0.0;
         cRes.re = fResR;
         cRes.im = fResI;
      } else {
      double r = Math.abs(a.re);
      double i = Math.abs(a.im);
      // Dividing by the larger magnitude keeps q at most 1, so q*q cannot overflow; fResR ends up
      // as sqrt((|re|+|z|)/2). For -4+0i: q=0 and fResR=2.
      if (r >= i) {
         double q = i/r;
         fResR = Math.sqrt(r) * Math.sqrt(0.5*(1.0 + Math.sqrt(1.0 + q*q)));
      } else {
         double q = r/i;
         fResR = Math.sqrt(i) * Math.sqrt(0.5*(q + Math.sqrt(1.0 + q*q)));
      }
      if (a.re >= 0.0) {
         fResI = a.im/(2.0*fResR);
         cRes.re = fResR;
         cRes.im = fResI;
      } else {
         // With a negative real part, fResR becomes the imaginary part, signed like a.im, so -4+0i
         // gives 0+2i and the real part stays non-negative.
         cRes.im = (a.im >= 0.0) ? fResR : -fResR;
         cRes.re = a.im/(2.0*cRes.im);
      }
      }
      return cRes;
   }

   static cNum cExp(cNum z)
   {
      cNum R = new cNum(0,0);
      R.re = Math.exp(z.re)*Math.cos(z.im);
      R.im = Math.exp(z.re)*Math.sin(z.im);
      return R;
   }

   static cNum cSin(cNum Z)
   {
      cNum U = cMul(ima,Z);
      // Computes sin Z = (e^-iZ - e^iZ)·i/2.
      U = cSub(cExp(U.neg()),cExp(U));
      return cMul(U,rcDiv(ima,2.0));
   }
   static cNum cCos(cNum Z)
   {
      cNum U = cMul(ima,Z);
      // Computes cos Z = (e^-iZ + e^iZ)/2.
      U = cAdd(cExp(U.neg()),cExp(U));
      return rcDiv(U,2.0);
   }
   static cNum cTan(cNum Z)
   {
      cNum S = cSin(Z) ;
      cNum C = cCos(Z) ;
      return cDiv(S,C);
   }

   static cNum rcMul(double k,cNum A) {
      cNum C = new cNum(0,0);
      C.re = k * A.re ;
      C.im = k * A.im ;
      return C; }
   static cNum rcDiv(cNum A, double k) {
      cNum C = new cNum(0,0);
      C.re = A.re / k ;
      C.im = A.im / k ;
      return C; }
   public String getAppletInfo() {
      return "Copyright 1996 Alex Sample"; }
}
