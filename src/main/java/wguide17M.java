import java.io.File;
import java.text.DecimalFormat;

class wguide17M {
    static final cNum cZero = new cNum(0.0, 0.0);
    static final cNum cUnit = new cNum(1.0, 0.0);
    static final cNum ima = new cNum(0.0, 1.0);
    static final cNum negima = new cNum(0.0, -1.0);
    static DecimalFormat df = new DecimalFormat("0.000000000000000");
    static DecimalFormat df1 = new DecimalFormat("0.000000000000000E0");
    static DecimalFormat df2 = new DecimalFormat("0.00000000");
    static DecimalFormat df2a = new DecimalFormat("0.00");
    static DecimalFormat df3 = new DecimalFormat("0.00000000E0");
    static DecimalFormat df10 = new DecimalFormat("0.0000000000");
    static DecimalFormat df4 = new DecimalFormat("0.0000E0");
    static DecimalFormat df4b = new DecimalFormat("0.0000E00");
    static DecimalFormat df4a = new DecimalFormat("0.0000");
    static DecimalFormat df5 = new DecimalFormat("0.00000");
    static final int TE = 0;
    static final int TM = 1;
    static final int TETM = 2;
    static double MININCREMENT = 1e-20;
    static double RINVERSEfinalTE = 0.0;
    static double RINVERSEfinalTM = 0.0;
    static boolean DUMP = false;
    static boolean TEmodefound = false;
    static boolean TMmodefound = false;
    static boolean leakymode = false;
    static int REGIONS;
    static cNum[] n;
    static cNum[] ksqbulk;
    static cNum[] kx;
    static cNum[] kxTE;
    static cNum[] kxTM;
    static double[] d;
    static cNum[] confinesTE;
    static cNum[] confinesTM;
    static double nmode_realmin;
    static double nmode_realmax;
    static double nmode_imamin;
    static double nmode_imamax;
    static int iterations;
    static int pointsrea;
    static int pointsima;
    static int multiplots;
    static int MODETYPE;
    static double lambda;
    static double k;
    static cNum k0sq;
    static cNum beta;
    static cNum betaTE;
    static cNum betaTM;
    static cNum betasq;
    static cNum betasqTE;
    static cNum betasqTM;
    static cNum neq_TE;
    static cNum neq_TM;
    static cNum TEmodeindex = new cNum(0.0, 0.0);
    static cNum TMmodeindex = new cNum(0.0, 0.0);
    static double xplotmin;
    static double xplotmax;
    static double dxplot;
    static String outfileTE = null;
    static String outfileTM = null;
    static String outfileFTTE = null;
    static String outfileFTTM = null;
    static int COATINGS;
    static int RCALC;
    static int SAVEFT;
    static double[] nc;
    static double[] tc;
    static cNum[] gammap;
    static cNum[] ksqc;
    static double[] etap;
    static double Smax_beta;
    static double Sstep_beta;

    public static void main(String[] args) {
        // Accepted argument counts are 0..6 and 11; anything else prints the usages.
        if (args.length != 7 && args.length != 8 && args.length != 9 && args.length != 10 && args.length <= 11) {
            // The help words are checked before the file test, so a file literally named U, H or ?
            // can't be loaded with a single argument.
            if (args.length == 1 && (args[0].equalsIgnoreCase("U") || args[0].equalsIgnoreCase("H") || args[0].equals("?"))) {
                usages();
                return;
            }
            if (args.length == 0) {
                System.out.println("Using DEFAULT waveguide structure ..");
                getDefaultData();
            }
            // The structure file is parsed before the later arguments are applied, so LAM, RES and
            // the index ranges override what the file set.
            if (args.length > 0) {
                if (!new File(args[0]).exists()) {
                    System.out.println();
                    System.out.println("File  \"" + args[0] + "\" doesn't exist.");
                    System.out.println("First argument must be either a valid file name, or the letters U, H, or ? to display usages");
                    return;
                }
                if (!getFileWaveguideInfo(args[0])) {
                    System.out.println("Couldn't parse file \"" + args[0] + "\" as valid structure file");
                    return;
                }
            }
            // With two arguments, any word other than TE, TM or DUMP is taken as the TE output
            // file name. DUMP can only be switched on in this form.
            if (args.length == 2) {
                if (args[1].equalsIgnoreCase("TE")) {
                    RinvTE();
                } else if (args[1].equalsIgnoreCase("TM")) {
                    RinvTM();
                } else if (args[1].equalsIgnoreCase("DUMP")) {
                    DUMP = true;
                } else {
                    outfileTE = args[1];
                }
            }
            if (args.length == 3) {
                if (args[1].equalsIgnoreCase("LAM")) {
                    lambda = Double.parseDouble(args[2]);
                } else {
                    outfileTE = args[1];
                    outfileTM = args[2];
                }
            }
            // AR, ARF and ARV return without a mode calculation. RES only sets the Fourier range
            // and falls through to SingleCalc.
            if (args.length == 4) {
                if (args[1].equalsIgnoreCase("RES")) {
                    Smax_beta = Double.parseDouble(args[2]);
                    Sstep_beta = Double.parseDouble(args[3]);
                } else {
                    if (args[1].equalsIgnoreCase("AR")) {
                        Smax_beta = Double.parseDouble(args[2]);
                        Sstep_beta = Double.parseDouble(args[3]);
                        GetARCoating(0);
                        return;
                    }
                    if (args[1].equalsIgnoreCase("ARF")) {
                        Smax_beta = Double.parseDouble(args[2]);
                        Sstep_beta = Double.parseDouble(args[3]);
                        GetARCoating(1);
                        return;
                    }
                    if (args[1].equalsIgnoreCase("ARV")) {
                        Smax_beta = Double.parseDouble(args[2]);
                        Sstep_beta = Double.parseDouble(args[3]);
                        GetARCoating(2);
                        return;
                    }
                    // A four-argument call whose second word isn't recognised must be numeric, or
                    // parsing throws NumberFormatException.
                    nmode_realmin = Double.parseDouble(args[1]);
                    nmode_realmax = Double.parseDouble(args[2]);
                    pointsrea = Integer.parseInt(args[3]);
                }
            }
            // Covers 0 to 4 arguments; the AR forms have already returned.
            if (args.length <= 4) {
                SingleCalc();
            }
            if (args.length == 5) {
                if (args[1].equalsIgnoreCase("TE")) {
                    nmode_realmin = Double.parseDouble(args[2]);
                    nmode_realmax = Double.parseDouble(args[3]);
                    pointsrea = Integer.parseInt(args[4]);
                    RinvTE();
                    SingleCalc();
                } else if (args[1].equalsIgnoreCase("TENL")) {
                    // non-leaky: restrict the search to a purely real mode index
                    nmode_realmin = Double.parseDouble(args[2]);
                    nmode_realmax = Double.parseDouble(args[3]);
                    pointsrea = Integer.parseInt(args[4]);
                    RinvTE();
                    // Set after RinvTE so these zero limits are what SingleCalc uses: a single
                    // real-axis point.
                    nmode_imamin = 0.0;
                    nmode_imamax = 0.0;
                    pointsima = 1;
                    SingleCalc();
                } else if (args[1].equalsIgnoreCase("TM")) {
                    nmode_realmin = Double.parseDouble(args[2]);
                    nmode_realmax = Double.parseDouble(args[3]);
                    pointsrea = Integer.parseInt(args[4]);
                    RinvTM();
                    SingleCalc();
                } else if (args[1].equalsIgnoreCase("TMNL")) {
                    nmode_realmin = Double.parseDouble(args[2]);
                    nmode_realmax = Double.parseDouble(args[3]);
                    pointsrea = Integer.parseInt(args[4]);
                    RinvTM();
                    nmode_imamin = 0.0;
                    nmode_imamax = 0.0;
                    pointsima = 1;
                    SingleCalc();
                } else {
                    // The numbers are parsed before the mode word is checked, so an unknown word
                    // with valid numbers silently does nothing.
                    double start = Double.parseDouble(args[2]);
                    double end = Double.parseDouble(args[3]);
                    double step = Double.parseDouble(args[4]);
                    if (args[1].equalsIgnoreCase("lam")) {
                        RvsLam(start, end, step);
                    }
                    if (args[1].equalsIgnoreCase("lamNL")) {
                        RvsLamNL(start, end, step);
                    }
                }
            }
            if (args.length == 6) {
                // Parsed before the mode word is checked, so a non-integer region throws even for
                // an unknown mode. Only one of the names below can match, so the mix of if and
                // else-if changes nothing.
                int region = Integer.parseInt(args[2]);
                double start = Double.parseDouble(args[3]);
                double end = Double.parseDouble(args[4]);
                double step = Double.parseDouble(args[5]);
                if (args[1].equalsIgnoreCase("ModeN")) {
                    ModevsN(region, start, end, step);
                }
                if (args[1].equalsIgnoreCase("ModeT")) {
                    ModevsT(region, start, end, step);
                }
                if (args[1].equalsIgnoreCase("n")) {
                    RvsN(region, start, end, step);
                } else if (args[1].equalsIgnoreCase("t")) {
                    RvsT(region, start, end, step);
                } else if (args[1].equalsIgnoreCase("nc")) {
                    RvsNc(region, start, end, step);
                } else if (args[1].equalsIgnoreCase("tc")) {
                    RvsTc(region, start, end, step);
                }
            }
            // Only "nctc" is handled; any other word parses all nine values and then does nothing.
            if (args.length == 11) {
                int arg2 = Integer.parseInt(args[2]);
                double arg3 = Double.parseDouble(args[3]);
                double arg4 = Double.parseDouble(args[4]);
                int arg5 = Integer.parseInt(args[5]);
                double arg6 = Double.parseDouble(args[6]);
                double arg7 = Double.parseDouble(args[7]);
                int arg8 = Integer.parseInt(args[8]);
                int arg9 = Integer.parseInt(args[9]);
                double arg10 = Double.parseDouble(args[10]);
                if (args[1].equalsIgnoreCase("nctc")) {
                    VaryNcTc(arg2, arg3, arg4, arg5, arg6, arg7, arg8,
                            arg9, arg10);
                }
            }
            return;
        }
        System.out.println("** " + args.length + " arguments. Incorrect number of arguments **");
        usages();
    }

    public static void SingleCalc() {
        showStructure(lambda, n, wguide17M.d, nc, tc);
        // MODETYPE follows the TE, TM and TETM constants: 0 runs TE only, 1 TM only, 2 both.
        if (MODETYPE == 0 || MODETYPE == 2) {
            System.out.println("------ TE ------");
            TEmodeindex = getNmodeTE();
            // An imaginary part of exactly zero is printed unformatted and gets no loss line.
            if (TEmodeindex.im != 0.0) {
                // loss alpha = 4*pi*(-Im n)/lambda, lambda in um converted to cm
                double alpha = 12.566370614359172 * -TEmodeindex.im / (lambda * 0.0001);
                System.out.println("nmode: " + df10.format(TEmodeindex.re) + "  j" + df3.format(TEmodeindex.im)
                        + "               rinverse: " + df4.format(RINVERSEfinalTE));
                System.out.println("alpha: " + df4a.format(alpha) + " cm-1");
            } else {
                System.out.println("nmode: " + df10.format(TEmodeindex.re) + "  j" + TEmodeindex.im
                        + "                      rinverse: " + df4.format(RINVERSEfinalTE));
            }
            // RCALC 1 enables the TE reflectance block, 2 the TM block, 3 both. It runs only when
            // a mode was found.
            if (TEmodefound && (RCALC == 1 || RCALC == 3)) {
                cNum reflTEmode = getReflTEmode();
                // magsq turns the field reflection coefficient into a power reflectance.
                double reflKend = reflTEmode.magsq();
                cNum reflTEmodeVass = getReflTEmodeVass();
                double reflFres = reflTEmodeVass.magsq();
                double reflTETotalVass = getReflTETotalVass();
                cNum reflTEmodeVass1988 = getReflTEmodeVass1988();
                double reflVa88 = reflTEmodeVass1988.magsq();
                if (TEmodeindex.im != 0.0) {
                    System.out.println("neq:   " + df10.format(neq_TE.re) + "  j" + df3.format(neq_TE.im));
                } else {
                    System.out.println("neq:   " + df10.format(neq_TE.re) + "  j" + neq_TE.im);
                }
                System.out.println("Modal Reflectance (Kend): " + df3.format(reflKend) + "        Rfield: "
                        + df10.format(reflTEmode.re) + "  j" + df10.format(reflTEmode.im));
                System.out.println("Modal Reflectance (Fres): " + df3.format(reflFres) + "        Rfield: "
                        + df10.format(reflTEmodeVass.re) + "  j" + df10.format(reflTEmodeVass.im));
                System.out.println("Modal Reflectance (Va88): " + df3.format(reflVa88) + "        Rfield: "
                        + df10.format(reflTEmodeVass1988.re) + "  j" + df10.format(reflTEmodeVass1988.im));
                System.out.println("TOTAL Reflectance (Fres): " + df4.format(reflTETotalVass));
                System.out.println();
                double farFieldTEVass = getFarFieldTEVass();
                double farFieldTEVassCoating = getFarFieldTEVassCoating();
                double farFieldTEButler = getFarFieldTEButler();
                // Reuses the field coefficient computed above, so that call must come first.
                double farFieldTEKend = getFarFieldTEKend(reflTEmode);
                System.out.println("FWHM (deg):   " + df2a.format(farFieldTEVass) + " (Vass)   "
                        + df2a.format(farFieldTEVassCoating) + " (VassCoat)   " + df2a.format(farFieldTEButler)
                        + " (But)   " + df2a.format(farFieldTEKend) + " (Kend)  ");
                cNum totalTE = getConfinesTE(kxTE);
                System.out.print("P Confines:   ");
                for (int i = 0; i < REGIONS; i++) {
                    // Each fraction divides only real parts, so imaginary parts are ignored. A
                    // zero total gives Infinity or NaN rather than an exception.
                    System.out.print(df5.format(confinesTE[i].re / totalTE.re) + "     ");
                }
                System.out.println();
            }
            if (TEmodefound && SAVEFT > 0) {
                // Smax_beta and Sstep_beta are multiples of |beta|. For example, 2 and 0.01 with
                // |beta| = 10 give a range of 20 in steps of 0.1.
                double maxBeta = Smax_beta * betaTE.mag();
                double stepBeta = Sstep_beta * betaTE.mag();
                // The file name is fixed, so each run overwrites the previous transform.
                outfileFTTE = "Fourier_TE.txt";
                saveTEFourierTransform(outfileFTTE, TEmodeindex, kxTE, maxBeta, stepBeta);
            }
        }
        System.out.println();
        if (MODETYPE == 1 || MODETYPE == 2) {
            System.out.println("------ TM ------");
            TMmodeindex = getNmodeTM();
            if (TMmodeindex.im != 0.0) {
                // Worked example: Im n = -1e-4 at lambda = 1 um gives 4*pi*1e-4 / 1e-4 = 12.566
                // cm-1.
                double alpha = 12.566370614359172 * -TMmodeindex.im / (lambda * 0.0001);
                System.out.println("nmode: " + df10.format(TMmodeindex.re) + "  j" + df3.format(TMmodeindex.im)
                        + "               rinverse: " + df4.format(RINVERSEfinalTM));
                System.out.println("alpha: " + df4a.format(alpha) + " cm-1");
            } else {
                System.out.println("nmode: " + df10.format(TMmodeindex.re) + "  j" + TMmodeindex.im
                        + "                      rinverse: " + df4.format(RINVERSEfinalTM));
            }
            // Unlike the TE block, TM needs RCALC 2 or 3.
            if (TMmodefound && (RCALC == 2 || RCALC == 3)) {
                cNum reflTMmode = getReflTMmode();
                double reflKend = reflTMmode.magsq();
                cNum reflTMmodeVass = getReflTMmodeVass();
                double reflFres = reflTMmodeVass.magsq();
                double reflTMTotalVass = getReflTMTotalVass();
                cNum reflTMmodeVass1988 = getReflTMmodeVass1988();
                double reflVa88 = reflTMmodeVass1988.magsq();
                if (TMmodeindex.im != 0.0) {
                    System.out.println("neq:   " + df10.format(neq_TM.re) + "  j" + df3.format(neq_TM.im));
                } else {
                    System.out.println("neq:   " + df10.format(neq_TM.re) + "  j" + neq_TM.im);
                }
                System.out.println("Modal Reflectance (Kend): " + df3.format(reflKend) + "        Rfield: "
                        + df10.format(reflTMmode.re) + "  j" + df10.format(reflTMmode.im));
                System.out.println("Modal Reflectance (Fres): " + df3.format(reflFres) + "        Rfield: "
                        + df10.format(reflTMmodeVass.re) + "  j" + df10.format(reflTMmodeVass.im));
                System.out.println("Modal Reflectance (Va88): " + df3.format(reflVa88) + "        Rfield: "
                        + df10.format(reflTMmodeVass1988.re) + "  j" + df10.format(reflTMmodeVass1988.im));
                System.out.println("TOTAL Reflectance (Fres): " + df4.format(reflTMTotalVass));
                System.out.println();
                double farFieldTMVass = getFarFieldTMVass();
                double farFieldTMButler1974 = getFarFieldTMButler1974();
                double farFieldTMKendall = getFarFieldTMKendall(reflTMmode);
                System.out.println("FWHM (deg):   " + df2a.format(farFieldTMVass) + " (Vass)   "
                        + df2a.format(farFieldTMButler1974) + " (But)   " + df2a.format(farFieldTMKendall) + " (Kend)");
                cNum totalTM = getConfinesTM(kxTM);
                System.out.print("P Confines:   ");
                for (int i = 0; i < REGIONS; i++) {
                    System.out.print(df5.format(confinesTM[i].re / totalTM.re) + "     ");
                }
                System.out.println();
            }
            // Also writes to a fixed file name, overwritten on each run.
            if (TMmodefound && SAVEFT > 0) {
                double maxBeta = Smax_beta * betaTM.mag();
                double stepBeta = Sstep_beta * betaTM.mag();
                outfileFTTM = "Fourier_TM.txt";
                saveTMFourierTransform(outfileFTTM, TMmodeindex, kxTM, n, maxBeta, stepBeta);
            }
        }
        // Runs after both mode blocks, so the arrays show the state left by the last solve.
        if (DUMP) {
            dumpStaticArrays();
        }
    }

    // Sweeps the wavelength and reports both modes and their reflectances, tracking the minima.
    public static void RvsLam(double start, double end, double step) {
        // The minima start at 1.0, so only reflectances below 1 are recorded. If none are, the
        // report shows 1.0 at the start wavelength.
        double minTM = 1.0;
        double minTE = 1.0;
        double lamMinTM = start;
        double lamMinTE = start;
        showStructure(lambda, n, wguide17M.d, nc, tc);
        System.out.println("lambda(um)           nmode_TE                 RTE                nmode_TM               RTM");
        System.out.println();
        // step must be positive; zero or a negative step never ends. The repeated addition can
        // drift past end and drop the last point.
        for (double lam = start; lam <= end; lam += step) {
            // The mode solvers take no arguments, so the wavelength is passed through the static
            // field. It is left at the last swept value afterwards.
            lambda = lam;
            TEmodeindex = getNmodeTE();
            // The reflectance is computed even when no mode was found, unlike in SingleCalc. Both
            // polarisations are solved whatever MODETYPE says.
            double reflTE = getReflTEmode().magsq();
            if (reflTE < minTE) {
                minTE = reflTE;
                lamMinTE = lam;
            }
            TMmodeindex = getNmodeTM();
            double reflTM = getReflTMmode().magsq();
            if (reflTM < minTM) {
                minTM = reflTM;
                lamMinTM = lam;
            }
            System.out.println(df2.format(lambda) + "    " + df2.format(TEmodeindex.re) + "   "
                    + df2.format(TEmodeindex.im) + "   " + df3.format(reflTE) + "    " + df2.format(TMmodeindex.re)
                    + "   " + df2.format(TMmodeindex.im) + "   " + df3.format(reflTM));
        }
        System.out.println();
        System.out.println(" lam: " + df2.format(lamMinTE) + "     RminTE: " + df3.format(minTE));
        System.out.println(" lam: " + df2.format(lamMinTM) + "     RminTM: " + df3.format(minTM));
    }

    // Same wavelength sweep, printing only the real parts of the mode indices.
    public static void RvsLamNL(double start, double end, double step) {
        double minTM = 1.0;
        double minTE = 1.0;
        double lamMinTM = start;
        double lamMinTE = start;
        showStructure(lambda, n, wguide17M.d, nc, tc);
        System.out.println("lambda(um)    nmode_TE.re       RTE         nmode_TM.re       RTM");
        System.out.println();
        // Same rules as RvsLam: step must be positive, and lambda keeps the last swept value.
        for (double lam = start; lam <= end; lam += step) {
            lambda = lam;
            TEmodeindex = getNmodeTE();
            double reflTE = getReflTEmode().magsq();
            if (reflTE < minTE) {
                minTE = reflTE;
                lamMinTE = lam;
            }
            TMmodeindex = getNmodeTM();
            double reflTM = getReflTMmode().magsq();
            if (reflTM < minTM) {
                minTM = reflTM;
                lamMinTM = lam;
            }
            System.out.println(df2.format(lambda) + "    " + df2.format(TEmodeindex.re) + "   " + df3.format(reflTE)
                    + "    " + df2.format(TMmodeindex.re) + "   " + df3.format(reflTM));
        }
        System.out.println();
        System.out.println(" lam: " + df2.format(lamMinTE) + "     RminTE: " + df3.format(minTE));
        System.out.println(" lam: " + df2.format(lamMinTM) + "     RminTM: " + df3.format(minTM));
    }

    // Sweeps the real index of one region and reports mode index and loss.
    public static void ModevsN(int region, double start, double end, double step) {
        // Only the upper bound is checked; a negative region throws
        // ArrayIndexOutOfBoundsException.
        if (region > REGIONS - 1) {
            return;
        }
        showStructure(lambda, n, wguide17M.d, nc, tc);
        System.out.println(" n[" + region
                + "].re              nmode_TE          alphaTE (cm-1)              nmode_TM          alphaTM (cm-1)");
        System.out.println();
        // Only the real part of n[region] changes, and it keeps the last swept value afterwards.
        // Every later calculation sees that value.
        for (double value = start; value <= end; value += step) {
            n[region].re = value;
            TEmodeindex = getNmodeTE();
            TMmodeindex = getNmodeTM();
            // Loss here is -2*k*Im(n)*10000, not the 4*pi*(-Im n)/lambda form used in SingleCalc.
            // The two agree only if k equals 2*pi/lambda in micrometres, with 10000 turning
            // per-micrometre into per-centimetre.
            System.out.println(df2.format(value) + "    " + df2.format(TEmodeindex.re) + "   " + df2.format(TEmodeindex.im)
                    + "   " + df2.format(-2.0 * k * TEmodeindex.im * 10000.0) + "         " + df2.format(TMmodeindex.re)
                    + "   " + df2.format(TMmodeindex.im) + "   " + df2.format(-2.0 * k * TMmodeindex.im * 10000.0));
        }
        System.out.println();
    }

    // Sweeps the thickness of one layer and reports mode index and loss.
    public static void ModevsT(int layer, double start, double end, double step) {
        // Only layers 0 to REGIONS-3 are accepted; with REGIONS = 5 that is layers 0, 1 and 2. A
        // negative layer is not rejected.
        if (layer > REGIONS - 3) {
            return;
        }
        showStructure(lambda, n, wguide17M.d, nc, tc);
        System.out.println("   t[" + layer
                + "]               nmode_TE          alphaTE (cm-1)              nmode_TM          alphaTM (cm-1)");
        System.out.println();
        for (double value = start; value <= end; value += step) {
            // The thickness is overwritten in place and stays at the last swept value after the
            // loop.
            wguide17M.d[layer] = value;
            TEmodeindex = getNmodeTE();
            TMmodeindex = getNmodeTM();
            System.out.println(df2.format(value) + "    " + df2.format(TEmodeindex.re) + "   " + df2.format(TEmodeindex.im)
                    + "   " + df2.format(-2.0 * k * TEmodeindex.im * 10000.0) + "         " + df2.format(TMmodeindex.re)
                    + "   " + df2.format(TMmodeindex.im) + "   " + df2.format(-2.0 * k * TMmodeindex.im * 10000.0));
        }
        System.out.println();
    }
}
