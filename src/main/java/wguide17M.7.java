import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class wguide17M {
       static final cNum cUnit= new cNum( 1.0, 0.0 ) ;
       static final cNum ima= new cNum( 0.0, 1.0 ) ;
       static final cNum negima= new cNum( 0.0, -1.0 ) ;
       static DecimalFormat df2 = new DecimalFormat("0.00000000");




       // Layer geometry and indices.
       static int REGIONS;		// Number of total layers
       static cNum[] n;   // Complex index of refraction of each layer
       static cNum[] ksqbulk; // Complex wave number, squared
       static double[] d; // Thickness of guide layers (um)




       // Space to accept the range of searched-for mode index values.

       static double nmode_realmin; // Minimum value of modes' real index to try
       static double nmode_realmax; // Maximum value of modes' real index to try
       static double nmode_imamin; // Minimum value of modes' imaginary index to try
       static double nmode_imamax; // Maximum value of modes' imaginary index to try



       // Number of iterations performed in built-in search for 
       //   zeros of Tm denominator.  Number of points scanned
       //   for real and imaginary parts.
       static int iterations;      // Number of iterations
       static int pointsrea;      // Number of points in real direction
       static int pointsima;      // Number of points in imaginary direction



       // Other variables for saving and plotting options.

       static int multiplots;      // number of curves to save around circle in complex plane
                                   // If 1, just print value on real axis
       static double lambda;    // Wavelength of light

       static double k; // Wavenumber of light

       static double xplotmin;    // Limits for x value when writing to file
       static double xplotmax;
       static double dxplot;     // Interval between x values




  /**
   * Fourier transform over z of the TM mode profile, built layer by layer: cover (index 0), guide
   * layers 1..REGIONS-2 with thicknesses d[0..REGIONS-3], and substrate (REGIONS-1). Amplitudes
   * are normalized to Axm1 = 1, Bxm1 = 0 in the cover. Needs REGIONS >= 2, and kz and n at least
   * REGIONS long. The three getTMFourier methods must stay identical except for the per-layer
   * divisor: n here, none in Hy, n squared in HyEpsilon.
   */
  private static cNum  getTMFourier( cNum kxveff, cNum[] kz, cNum[] n )
  { // Return TM Fourier transform

              cNum Axm1= new cNum( 1.0, 0.0 ) ;
              cNum Bxm1= new cNum( 0.0, 0.0 ) ;
              cNum Ax = new cNum( 0.0, 0.0 ) ;
              cNum Bx = new cNum( 0.0, 0.0 ) ;
              cNum Fx = new cNum( 0.0, 0.0 ) ;  // Fourier component leaving layer
              cNum[] Fxr= new cNum[REGIONS] ;
              cNum term1 = new cNum( 0.0, 0.0 ) ;
              cNum term2= new cNum( 0.0, 0.0 ) ;
              cNum sumterm = new cNum( 0.0, 0.0 ) ;
              cNum nratio= new cNum( 0.0, 0.0 ) ;
              double z= 0.0 ;
              double x= 0.0 ;




              cNum kzminus_Bulk0= cMath.cSub( kz[0], kxveff ) ;  
              // Closed-form integral of Axm1*exp(i(kz0-kxveff)z) over z<=0, which is
              // 1/(i(kz0-kxveff)). It holds only when that exponential vanishes as z goes to minus
              // infinity, and it is singular where kz0 equals kxveff. Each layer's contribution is
              // divided by that layer's n.
              Fxr[0]= cMath.cDiv(  cMath.cMul( negima, cMath.cDiv( Axm1, kzminus_Bulk0 ) ),  n[0]  ) ; 
              sumterm= cMath.cAdd( sumterm, Fxr[0] ) ;



              for ( int i=1; i<REGIONS; i++ ) 
              { // Convert amplitudes and components of layer i-1 to i
                //   z is the thickness of layer i-1
	      nratio= cMath.cDiv( cMath.cMul(n[i],n[i]), cMath.cMul(n[i-1],n[i-1]) ) ;
              // d[i-2] is the thickness of layer i-1. The guard keeps i==1 from reading d[-1].
              if( i>1 )
                  z = d[i-2] ;
              // Carries the Hy amplitudes across the interface into layer i. Hy and Hy'/n^2 stay
              // continuous, which gives the factor nratio*kz[i-1]/kz[i]. Layer i-1's waves are
              // first moved to its far edge by exp(±i kz z). For i==1, z stays 0 because the cover
              // field is referenced at the interface z=0.
              Ax  = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(Axm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(ima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(Bxm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(negima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ; 
              Bx  = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(Axm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(ima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(Bxm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(negima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ; 
              if ( i<REGIONS-1 )
              {  // Calculate sum (term1+term2)
                 kzminus_Bulk0= cMath.cSub( kz[i], kxveff ) ;
                 cNum kzplus_Bulki= cMath.cAdd( kz[i], kxveff ) ;
                 // Integral over 0..d[i-1] of Ax*exp(i(kz-kxveff)z), using 1/i = -i. kzminus_Bulk0
                 // is reused here for layer i.
                 term1= cMath.cMul( cMath.cSub(cMath.cMul(Ax,cMath.cExp(cMath.rcMul(d[i-1],cMath.cMul(ima,kzminus_Bulk0)))), Ax), cMath.cDiv( negima, kzminus_Bulk0 ) ) ;
                 // Integral of Bx*exp(-i(kz+kxveff)z) over the same thickness, using 1/(-i) = i.
                 term2 = cMath.cMul( cMath.cSub(cMath.cMul(Bx, cMath.cExp(cMath.rcMul( d[i-1], cMath.cMul(negima,kzplus_Bulki) ) )), Bx), cMath.cDiv( ima, kzplus_Bulki ) ) ;
                  // exp(-i*kxveff*x) moves the layer's local integral to its start x in global
                  // coordinates, so x must be advanced only after this line.
                  Fxr[i] = cMath.cDiv( cMath.cMul(cMath.cExp(cMath.rcMul(x,cMath.cMul(negima,kxveff))),cMath.cAdd(term1,term2)), n[i]) ; 
                  x = x + d[i-1] ; 
                  Axm1= Ax ; 
                  Bxm1= Bx ; 
              }
              else
              { // Last layer is substrate
                 cNum kzplus_Bulk0= cMath.cAdd( kz[i], kxveff ) ;
                 // Only the Bx wave enters the substrate integral, giving Bx/(i(kz+kxveff)) over
                 // z>=0. This converges only when exp(-i(kz+kxveff)z) decays with z. Here x is the
                 // total thickness of all guide layers.
                 Fxr[i]= cMath.cDiv( cMath.cMul(cMath.cExp(cMath.rcMul(x,cMath.cMul(negima,kxveff))),cMath.cDiv(cMath.cMul(negima,Bx),kzplus_Bulk0)), n[i] ) ;        
              } 
 	      sumterm= cMath.cAdd(sumterm, Fxr[i]) ;
              } 
              Fx= new cNum( 0.0, 0.0 ) ;




             // Superimpose the Fxr[i]'s here.

               Fx= sumterm ;

              
             // end superimpose

      return Fx ;




  } // end getTMFourier()





  /**
   * Same steps as getTMFourier, but no layer's contribution is divided by its index.
   */
  private static cNum  getTMFourierHy( cNum kxveff, cNum[] kz, cNum[] n )
  { // Return TM Fourier transform of Hy
              cNum Axm1= new cNum( 1.0, 0.0 ) ;
              cNum Bxm1= new cNum( 0.0, 0.0 ) ;
              cNum Ax = new cNum( 0.0, 0.0 ) ;
              cNum Bx = new cNum( 0.0, 0.0 ) ;
              cNum Fx = new cNum( 0.0, 0.0 ) ;  // Fourier component leaving layer
              cNum[] Fxr= new cNum[REGIONS] ;
              cNum term1 = new cNum( 0.0, 0.0 ) ;
              cNum term2= new cNum( 0.0, 0.0 ) ;
              cNum sumterm = new cNum( 0.0, 0.0 ) ;
              cNum nratio= new cNum( 0.0, 0.0 ) ;
              double z= 0.0 ;
              double x= 0.0 ;




              cNum kzminus_Bulk0= cMath.cSub( kz[0], kxveff ) ;
              Fxr[0]= cMath.cMul( negima, cMath.cDiv( Axm1, kzminus_Bulk0 ) ) ;  // No division by the layer index here
              sumterm= cMath.cAdd( sumterm, Fxr[0] ) ;
              for ( int i=1; i<REGIONS; i++ ) 
              {
	      nratio= cMath.cDiv( cMath.cMul(n[i],n[i]), cMath.cMul(n[i-1],n[i-1]) ) ;
              if( i>1 )
                  z = d[i-2] ;
              Ax  = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(Axm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(ima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(Bxm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(negima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ;
              Bx  = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(Axm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(ima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(Bxm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(negima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ;
              if ( i<REGIONS-1 )
              {  // Calculate sum (term1+term2)
                 kzminus_Bulk0= cMath.cSub( kz[i], kxveff ) ;
                 cNum kzplus_Bulki= cMath.cAdd( kz[i], kxveff ) ;
                 term1= cMath.cMul( cMath.cSub(cMath.cMul(Ax,cMath.cExp(cMath.rcMul(d[i-1],cMath.cMul(ima,kzminus_Bulk0)))), Ax), cMath.cDiv( negima, kzminus_Bulk0 ) ) ;
                 term2 = cMath.cMul( cMath.cSub(cMath.cMul(Bx, cMath.cExp(cMath.rcMul( d[i-1], cMath.cMul(negima,kzplus_Bulki) ) )), Bx), cMath.cDiv( ima, kzplus_Bulki ) ) ;
                  Fxr[i] = cMath.cMul( cMath.cExp(cMath.rcMul(x,cMath.cMul(negima,kxveff))),cMath.cAdd(term1,term2) ) ;
                  x = x + d[i-1] ; 
                  Axm1= Ax ; 
                  Bxm1= Bx ; 
              }
              else
              { // Last layer is substrate
                 cNum kzplus_Bulk0= cMath.cAdd( kz[i], kxveff ) ;
                 Fxr[i]= cMath.cMul( cMath.cExp(cMath.rcMul(x,cMath.cMul(negima,kxveff))),cMath.cDiv(cMath.cMul(negima,Bx),kzplus_Bulk0) ) ;
              } 
 	      sumterm= cMath.cAdd(sumterm, Fxr[i]) ;
              } 
              Fx= new cNum( 0.0, 0.0 ) ;
             // Superimpose the Fxr[i]'s here.




               Fx= sumterm ;

              
             // end superimpose

      return Fx ;




  } // end getTMFourierHy()






  /**
   * Same steps as getTMFourier, but each layer's contribution is divided by n squared.
   */
  private static cNum  getTMFourierHyEpsilon( cNum kxveff, cNum[] kz, cNum[] n )
  { // Return TM Fourier transform of Hy/epsilon


              cNum Axm1= new cNum( 1.0, 0.0 ) ;
              cNum Bxm1= new cNum( 0.0, 0.0 ) ;
              cNum Ax = new cNum( 0.0, 0.0 ) ;
              cNum Bx = new cNum( 0.0, 0.0 ) ;
              cNum Fx = new cNum( 0.0, 0.0 ) ;  // Fourier component leaving layer
              cNum[] Fxr= new cNum[REGIONS] ;
              cNum term1 = new cNum( 0.0, 0.0 ) ;
              cNum term2= new cNum( 0.0, 0.0 ) ;
              cNum sumterm = new cNum( 0.0, 0.0 ) ;
              cNum nratio= new cNum( 0.0, 0.0 ) ;
              double z= 0.0 ;
              double x= 0.0 ;




              cNum kzminus_Bulk0= cMath.cSub( kz[0], kxveff ) ;
              Fxr[0]= cMath.cDiv(  cMath.cMul( negima, cMath.cDiv( Axm1, kzminus_Bulk0 ) ), cMath.cMul(n[0],n[0]) ) ;  // Divided by n squared
              sumterm= cMath.cAdd( sumterm, Fxr[0] ) ;
              for ( int i=1; i<REGIONS; i++ ) 
              {
	      nratio= cMath.cDiv( cMath.cMul(n[i],n[i]), cMath.cMul(n[i-1],n[i-1]) ) ;
              if( i>1 )
                  z = d[i-2] ;
              Ax  = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(Axm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(ima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(Bxm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(negima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ;
              Bx  = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(Axm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(ima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(Bxm1,cMath.cExp(cMath.rcMul(z,cMath.cMul(negima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ;
              if ( i<REGIONS-1 )
              {  // Calculate sum (term1+term2)
                 kzminus_Bulk0= cMath.cSub( kz[i], kxveff ) ;
                 cNum kzplus_Bulki= cMath.cAdd( kz[i], kxveff ) ;
                 term1= cMath.cMul( cMath.cSub(cMath.cMul(Ax,cMath.cExp(cMath.rcMul(d[i-1],cMath.cMul(ima,kzminus_Bulk0)))), Ax), cMath.cDiv( negima, kzminus_Bulk0 ) ) ;
                 term2 = cMath.cMul( cMath.cSub(cMath.cMul(Bx, cMath.cExp(cMath.rcMul( d[i-1], cMath.cMul(negima,kzplus_Bulki) ) )), Bx), cMath.cDiv( ima, kzplus_Bulki ) ) ;
                 Fxr[i] = cMath.cDiv( cMath.cMul( cMath.cExp(cMath.rcMul(x,cMath.cMul(negima,kxveff))),cMath.cAdd(term1,term2) ), cMath.cMul(n[i],n[i]) ) ; // Divided by n squared
                  x = x + d[i-1] ; 
                  Axm1= Ax ; 
                  Bxm1= Bx ; 
              }
              else
              { // Last layer is substrate
                 cNum kzplus_Bulk0= cMath.cAdd( kz[i], kxveff ) ;
                 Fxr[i]= cMath.cDiv( cMath.cMul(cMath.cExp(cMath.rcMul(x,cMath.cMul(negima,kxveff))),cMath.cDiv(cMath.cMul(negima,Bx),kzplus_Bulk0)), cMath.cMul(n[i],n[i]) ) ;
              } 
 	      sumterm= cMath.cAdd(sumterm, Fxr[i]) ;
              } 
              Fx= new cNum( 0.0, 0.0 ) ;




             // Superimpose the Fxr[i]'s here.




               Fx= sumterm ;

              
             // end superimpose

      return Fx ;




  } // end getTMFourierHyEpsilon()








  // The following function saves a text file containing the real and
  //   imaginary parts of the TM Fourier transform.
  //   Input:
  //     filename - a string containing the file name to write
  //     keff - the effective wave number to use
  //     kz - array of wave numbers
  //     n - array of layer indices of refraction
  //     xmax - values are written from -xmax to xmax
  //     dx - interval length between x values to write
  private static void saveTMFourierTransform(String filename, cNum keff, cNum[] kz, cNum[] n, double xmax, double dx)
  {
    PrintWriter out = null;
    double x = 0;

    // PrintWriter does not throw on write errors, so only a failure to open the file reaches the
    // catch, where it is dropped silently. Closing a PrintWriter twice on success has no further
    // effect.
    try
    {
      // Open the file
      out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
      SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
      out.println(ft.format(new Date()));
      out.println();
      out.println("TM Mode Index" + " \t" + keff.re + "\t" + keff.im);
      // Loss from the imaginary part of the index. Intensity goes as exp(2*k*Im(keff)*z), so
      // -2k*Im(keff) is the intensity attenuation. The factor 1e4 turns per micron into per
      // centimetre, and 10*log10(e), about 4.343, turns that into dB. Example: k*Im(keff) = -1e-5
      // per um gives 0.2 cm-1, about 0.869 dB/cm.
      out.println("Mode attenuation: " + df2.format( -2.0*k*keff.im*1e4)+" cm-1"+
           "     " + df2.format( -10.0*Math.log10(Math.exp(1.0))*2.0*k*keff.im*1e4) + " dB/cm");
      out.println();
      out.println("Wavelength(um)" + " \t" + lambda);

				      // Now write the layer thicknesses and indices of refraction
      out.println("--- Layer Thicknesses (um) ---");
      // Only guide layers have a thickness. Cover and substrate extend without end, so d holds
      // REGIONS-2 values.
      for ( int i=0; i<REGIONS-2; i++ ) 
			  out.println("  " + d[i]); 
      out.println();
      out.println("--- Layer Complex Indices ---");
      // Here n is the method parameter, not the static field.
      for ( int i=0; i<REGIONS; i++ ) 
			  out.println( "  " + n[i].re+"\t"+n[i].im); 
      out.println();




      // Write out data points
      cNum xveff=new cNum( 0.0, 0.0 ) ;

      // x accumulates dx, so rounding can skip the +xmax endpoint. dx must be positive or the loop
      // never ends.
      for(x=-xmax;x<=xmax;x+=dx)
      {
        // Only the real part is set, so the transform is sampled along the real axis and the
        // imaginary part stays 0.
        xveff.re=x;

        cNum Fxe= getTMFourier( xveff, kz, n ) ;
        


      out.println(x + "      " + Fxe.re + "    " + Fxe.im);
      }

      // Close the file
      out.close();
    } // end try
    catch (IOException ex)
    {
      return;
    } // end catch
    // Clean up
    finally
    {
      if ( out != null )
      {
        out.close();
      } // end if
    } // end finally
  } // end saveTMFourierTransform()








// The following function saves a text file containing the mode
//   intensity and the real part of Hy in dimensionless units
//   Input:
//     filename - a string containing the file name to write
//     keff - the effective wave number
//     kzsq - scale factor divided by the squared bulk wave numbers for the intensity
//     kz - array of wavenumbers
//     zmin - lower end of range of z values to write (um) 
//     zmax - upper end of range of z values to write (um)
//     dz - interval length between z values to write (um)
//
  private static void saveTMModeData(String filename, cNum keff, cNum kzsq, cNum[] kz, double zmin, double zmax, double dz)
  {
    PrintWriter out = null;
    cNum AxVpM = new cNum( 1.0, 0.0 ) ;   // Amplitudes of the previous layer
    cNum BxVpM = new cNum( 0.0, 0.0 ) ;

    try
    {
      // Open the file
      out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
      SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
      out.println(ft.format(new Date()));
      out.println();
      out.println("TM Mode Index" + " \t" + keff.re + "\t" + keff.im);
      out.println("Mode attenuation: " + df2.format( -2.0*k*keff.im*1e4)+" cm-1"+
           "     " + df2.format( -10.0*Math.log10(Math.exp(1.0))*2.0*k*keff.im*1e4) + " dB/cm");
      out.println();
      out.println("Wavelength(um)" + " \t" + lambda);

				      // Now write the layer thicknesses and indices of refraction
      out.println("--- Layer Thicknesses (um) ---");
      for ( int i=0; i<REGIONS-2; i++ ) 
			  out.println("  " + d[i]); 
      out.println();
      out.println("--- Layer Complex Indices ---");
      for ( int i=0; i<REGIONS; i++ ) 
			  out.println( "  " + n[i].re+"\t"+n[i].im); 
      out.println();
      

      // Abbreviated header for program's parameters so others can understand the data.
      out.println("Initial index search range:");
      out.println("nmode_realmin: " + " " + nmode_realmin + "\t" + "nmode_realmax: " + " " + nmode_realmax);
      out.println("nmode_imamin: " + " " + nmode_imamin + "\t" + "nmode_imamax: " + " " + nmode_imamax);
      out.println();
      out.println("Mode Intensity Display Range  xmin, xmax, dx   (um)");
      out.println(xplotmin + "  " + xplotmax + "  " + dxplot);
      out.println();
      out.println("Iterations: " + iterations + "   Npointsreal: " + pointsrea + "   Npointsimag: " + pointsima); 
      
      // End abbreviated program parameters

      out.println();
      out.println("--- TM Mode Intensity and Hy Profiles ---");
      out.println();




      // Write out data points

      // First region, from zmin up to the first interface at z=0
      for( double zVpM = zmin; zVpM <= 0.0; zVpM += dz )
      {
        // The cover field holds only the Ax wave, with amplitude 1.
        cNum HyVpM = cMath.cMul( AxVpM, cMath.cExp( cMath.rcMul( zVpM, cMath.cMul( ima, kz[0] ) ) ) ) ;
        // Intensity: conj(Hy) * (kzsq/ksqbulk) * Hy
        double mag = cMath.cMul( HyVpM.conj(), cMath.cMul( cMath.cDiv( kzsq, ksqbulk[0] ), HyVpM ) ).re ;
        if ( multiplots==1 )
        {// Write a single curve 
           out.println( df2.format(zVpM) + "\t" + df2.format(mag) + "\t" + df2.format(HyVpM.re) ) ;
        }
        else
        {// Write multiple points around a circle
           out.print( df2.format(zVpM) + "\t" + df2.format(mag) + "\t" ) ;
           for ( int j=1; j<=multiplots; j++ )
           {
             // Rotating by 2*pi*j/multiplots gives snapshots of Hy at different phases. j ==
             // multiplots is a full turn, so the last column equals Re(Hy). Example: 4 gives 90,
             // 180, 270 and 360 degrees.
             cNum phase = new cNum( 0.0, 2.0*Math.PI/multiplots*j ) ;
             out.print( df2.format( cMath.cMul( HyVpM, cMath.cExp( phase ) ).re ) + "\t" ) ;
           }
           out.println() ;
        } // end if
      } // end for


      double Toffset = 0;         // Position of the start of the current layer
      double dprev = 0.0;         // Thickness of the previous layer

      // Same interface transfer as in getTMFourier, with dprev in place of z. For i==1, dprev
      // stays 0 because the cover is referenced at z=0.
      for ( int i=1; i<REGIONS; i++ ) 
      { // Amplitudes of layer i from those of layer i-1
	cNum nratio = cMath.cDiv( cMath.cMul( n[i], n[i] ), cMath.cMul( n[i-1], n[i-1] ) ) ;
        if( i>1 )
          dprev = d[i-2] ;
        cNum AxV = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(AxVpM,cMath.cExp(cMath.rcMul(dprev,cMath.cMul(ima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(BxVpM,cMath.cExp(cMath.rcMul(dprev,cMath.cMul(negima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ;
        cNum BxV = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(AxVpM,cMath.cExp(cMath.rcMul(dprev,cMath.cMul(ima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(BxVpM,cMath.cExp(cMath.rcMul(dprev,cMath.cMul(negima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ;

        if ( i<REGIONS-1 )
        { // Guide layers
          // Both ends are inclusive, so a point on an interface can be written twice when the
          // thickness is a multiple of dz.
          for( double zV = 0.0; zV <= d[i-1]; zV += dz ) 
          {
            cNum HyV = cMath.cAdd( cMath.cMul( AxV, cMath.cExp(cMath.rcMul( zV, cMath.cMul(ima,kz[i]))) ), cMath.cMul( BxV, cMath.cExp(cMath.rcMul( zV, cMath.cMul(negima,kz[i]))) ) ) ;
            double mag = cMath.cMul( HyV.conj(), cMath.cMul( cMath.cDiv( kzsq, ksqbulk[i] ), HyV ) ).re ;
            if ( multiplots==1 )
            {// Write a single curve 
             out.println( df2.format(Toffset+zV) + "\t" + df2.format(mag) + "\t" + df2.format(HyV.re) ) ;
            }
            else
            {// Write multiple points around a circle
             out.print( df2.format(Toffset+zV) + "\t" + df2.format(mag) + "\t" ) ;
             for ( int j=1; j<=multiplots; j++ )
             {
               cNum phase = new cNum( 0.0, 2.0*Math.PI/multiplots*j ) ;
               out.print( df2.format( cMath.cMul( HyV, cMath.cExp( phase ) ).re ) + "\t" ) ;
             }
 	     out.println() ;
            } // end if  
	  } // end for zV
          // Toffset and the amplitudes advance only after this layer's points are written, because
          // the loop above uses the current layer's origin.
          Toffset += d[i-1] ; 
          AxVpM = AxV ;
          BxVpM = BxV ;
        }
        else
        { // Last layer, the substrate, up to zmax
          // If zmax lies below the start of the substrate, no substrate points are written.
          for( double zV = 0.0; zV <= zmax-Toffset; zV += dz ) 
          {
            cNum HyV = cMath.cAdd( cMath.cMul( AxV, cMath.cExp(cMath.rcMul( zV, cMath.cMul(ima,kz[i]))) ), cMath.cMul( BxV, cMath.cExp(cMath.rcMul( zV, cMath.cMul(negima,kz[i]))) ) ) ;
            double mag = cMath.cMul( HyV.conj(), cMath.cMul( cMath.cDiv( kzsq, ksqbulk[i] ), HyV ) ).re ;
            if ( multiplots==1 )
            {// Write a single curve 
             out.println( df2.format(Toffset+zV) + "\t" + df2.format(mag) + "\t" + df2.format(HyV.re) ) ;
            }
            else
            {// Write multiple points around a circle
             out.print( df2.format(Toffset+zV) + "\t" + df2.format(mag) + "\t" ) ;
             for ( int j=1; j<=multiplots; j++ )
             {
               cNum phase = new cNum( 0.0, 2.0*Math.PI/multiplots*j ) ;
               out.print( df2.format( cMath.cMul( HyV, cMath.cExp( phase ) ).re ) + "\t" ) ;
             }
 	     out.println() ;
            } // end if  
          } // end for zV
        }
      } // end for i<REGIONS

      // Close the file
      out.close();
    } // end try
    catch (IOException ex)
    {
      return;
    } // end catch
    // Clean up
    finally
    {
      if ( out != null )
      {
        out.close();
      } // end if
    } // end finally
  } // end saveTMModeData()




} // end class wguide17M
