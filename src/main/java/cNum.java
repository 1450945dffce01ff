/* a basic cNum class */
class cNum
{
   /**
    * Cartesian parts are mutable, but every cMath routine writes into a new instance rather than
    * its arguments.
    */
   double  re,im;
   cNum(double a,double b) {re=a; im=b;}
   double mag()   	{ return Math.sqrt(re*re + im*im);}
   double magsq()   { return re*re + im*im;}
   cNum neg() 		{ return new cNum(-re,-im);}
   cNum conj() 	{ return new cNum(re,-im);}

   public String getAppletInfo()
   {
     return "Copyright 1996 Alex Sample";
   }
}
