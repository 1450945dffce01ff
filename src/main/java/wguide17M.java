/*
 * Finds the complex propagation constants of TE and TM modes of a planar multilayer stack, then
 * estimates facet reflectance through a coating stack, far-field width and the share of power in
 * each region, and can write field profiles and wavevector spectra to text files. main loads the
 * structure into static fields, from a file by getFileWaveguideInfo or from getDefaultData, and
 * hands control to SingleCalc, a parameter sweep or a coating search. getNmodeTE and getNmodeTM
 * must run first: they set k, k0sq and ksqbulk, and on an accepted root betaTE/kxTE or
 * betaTM/kxTM, which every reflection, Fourier and far-field routine reads. Those routines
 * overwrite the coating scratch arrays ksqc, etap and gammap each time they run.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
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
class wguide17M {
    /**
     * Complex 0, 1, i and −i used by the transfer, phase and Fourier expressions. They are shared
     * objects, so code must never assign to their re or im fields.
     */
    static final cNum cZero = new cNum(0.0, 0.0);
    static final cNum cUnit = new cNum(1.0, 0.0);
    static final cNum ima = new cNum(0.0, 1.0);
    static final cNum negima = new cNum(0.0, -1.0);
    /**
     * Output number formats: the zeros after the point fix the printed digits. The E0 and E00
     * patterns print scientific notation with at least one or two exponent digits; for example
     * df4b prints 1.2e-5 as 1.2000E-05.
     */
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
    /**
     * These are the values MODETYPE takes in the input file: 0 solves TE only, 1 TM only, 2 both.
     * The rest of the code compares MODETYPE with the literals rather than with these names.
     */
    static final int TE = 0;
    static final int TM = 1;
    static final int TETM = 2;
    /**
     * Root acceptance threshold on the smallest 1/|r|² a search reaches. The input file replaces
     * it, and the reader lowers any value above 1e-10 to 1e-10.
     */
    static double MININCREMENT = 1e-20;
    /**
     * Smallest 1/|r|² reached by the latest TE or TM search. It is printed as rinverse whether or
     * not a root was accepted.
     */
    static double RINVERSEfinalTE = 0.0;
    static double RINVERSEfinalTM = 0.0;
    /**
     * Set by the DUMP command-line word; SingleCalc then prints the main static arrays at its end.
     */
    static boolean DUMP = false;
    /**
     * Set by getNmodeTE and getNmodeTM. The reflection and far-field blocks in SingleCalc and
     * GetARCoating run only when the matching flag is true.
     */
    static boolean TEmodefound = false;
    static boolean TMmodefound = false;
    /**
     * Chooses the branch of every transverse wavenumber sqrt((kn)²−β²). With false, the root with
     * Im ≤ 0 is kept, so the fields exp(i kx z) above the stack and exp(−i kx z) below it decay
     * away from the stack. With true, the opposite sign is kept.
     */
    static boolean leakymode = false;
    /**
     * Number of regions including both outer claddings. n has REGIONS entries and d has REGIONS−2,
     * with d[i−1] the thickness of region i.
     */
    static int REGIONS;
    static cNum[] n;
    /**
     * (k·n)² for each region, refilled from n and lambda at the start of every mode search and
     * real-axis scan. getConfinesTM and saveTMModeData read it afterwards, so it must match the
     * current structure.
     */
    static cNum[] ksqbulk;
    /**
     * Scratch transverse wavenumbers, overwritten at every trial beta. kxTE and kxTM keep the
     * values at the last accepted TE and TM roots, and the Fourier, reflection and profile
     * routines use those.
     */
    static cNum[] kx;
    static cNum[] kxTE;
    static cNum[] kxTM;
    static double[] d;
    /**
     * Per-region field integrals filled by getConfinesTE and getConfinesTM. SingleCalc divides
     * each real part by the returned sum to print power fractions.
     */
    static cNum[] confinesTE;
    static cNum[] confinesTM;
    /**
     * Mode-index search window; the solvers multiply these bounds by k to get the beta window.
     * Equal imaginary bounds keep the imaginary step at zero, so the whole search stays at that
     * one imaginary value.
     */
    static double nmode_realmin;
    static double nmode_realmax;
    static double nmode_imamin;
    static double nmode_imamax;
    /**
     * Refinement passes and grid divisions of the beta search; each pass evaluates
     * (pointsrea+1)×(pointsima+1) points. A count of zero makes the window divide by zero.
     */
    static int iterations;
    static int pointsrea;
    static int pointsima;
    /**
     * Number of phase-rotated copies of the field written on each row of a profile file. The file
     * reader turns negative values into 1 and values above 20 into 20, while 0 passes through.
     */
    static int multiplots;
    /**
     * 0, 1 or 2 as in TE, TM and TETM; the file reader rejects any other value.
     */
    static int MODETYPE;
    /**
     * Wavelength in µm. k = 2π/lambda is therefore in 1/µm, which is why loss values are
     * multiplied by 10000 to give 1/cm.
     */
    static double lambda;
    static double k;
    /**
     * k² held as a complex number; the coating routines build k²·nc² from its real part.
     */
    static cNum k0sq;
    /**
     * Scratch trial propagation constant and its square. betaTE/betaTM and their squares hold the
     * accepted roots that later routines read.
     */
    static cNum beta;
    static cNum betaTE;
    static cNum betaTM;
    static cNum betasq;
    static cNum betasqTE;
    static cNum betasqTM;
    /**
     * Equivalent index of the waveguide treated as one homogeneous medium. It is set as a side
     * effect by the Vassallo-layer routines and by every reflection or far-field routine that
     * calls them.
     */
    static cNum neq_TE;
    static cNum neq_TM;
    /**
     * Last TE and TM mode indices returned by the searches; each is (0,0) when its search accepted
     * no root.
     */
    static cNum TEmodeindex = new cNum(0.0, 0.0);
    static cNum TMmodeindex = new cNum(0.0, 0.0);
    /**
     * Profile range and step in µm for the saved mode files. z = 0 is the top of region 1, and
     * region 0 occupies z ≤ 0.
     */
    static double xplotmin;
    static double xplotmax;
    static double dxplot;
    /**
     * Profile and spectrum file names. A null profile name means the mode searches write no file;
     * SingleCalc sets the Fourier names to fixed values before saving.
     */
    static String outfileTE = null;
    static String outfileTM = null;
    static String outfileFTTE = null;
    static String outfileFTTM = null;
    /**
     * Number of facet-coating entries, including the exit medium nc[0]. The coating recursions
     * start at index 1, so tc[0] is never read.
     */
    static int COATINGS;
    /**
     * Selects which reflectance blocks SingleCalc runs: 1 runs TE, 2 runs TM, 3 runs both, and any
     * other value skips them.
     */
    static int RCALC;
    /**
     * When positive, SingleCalc writes Fourier_TE.txt or Fourier_TM.txt for each mode it found.
     */
    static int SAVEFT;
    /**
     * Coating indices and thicknesses in µm, read from the file. gammap, ksqc and etap are scratch
     * arrays of the same length that each reflection or far-field routine refills.
     */
    static double[] nc;
    static double[] tc;
    static cNum[] gammap;
    static cNum[] ksqc;
    static double[] etap;
    /**
     * Half-width and step of every transverse-wavevector integral, as multiples of |beta|. For
     * example, 4.0 and 0.001 with |beta| = 13 µm⁻¹ integrate from −52 to 52 in steps of 0.013,
     * about 8001 samples. Sstep_beta must be positive, or the loops never advance.
     */
    static double Smax_beta;
    static double Sstep_beta;

    /**
     * Dispatches on the argument count and on keywords compared without regard to case. Every path
     * except usage display and a rejected count first loads a structure, and the command-line
     * values then override single loaded settings.
     */
    public static void main(String[] args) {
        // Accepted argument counts are 0..6 and 11; anything else prints the usages.
        if (args.length != 7 && args.length != 8 && args.length != 9 && args.length != 10 && args.length <= 11) {
            // A single U, H or ? shows the usages before the file check, so these letters are
            // never opened as file names.
            if (args.length == 1 && (args[0].equalsIgnoreCase("U") || args[0].equalsIgnoreCase("H") || args[0].equals("?"))) {
                usages();
                return;
            }
            // With no arguments the built-in three-region structure is used, and the count check
            // further down sends it to SingleCalc.
            if (args.length == 0) {
                System.out.println("Using DEFAULT waveguide structure ..");
                getDefaultData();
            }
            // The first argument must name an existing structure file. Loading replaces every
            // structure array and setting, so the later branches only override single values.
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
            // With two arguments, TE or TM first prints a real-axis 1/|r|² scan, DUMP turns on the
            // final dump, and any other word becomes the TE profile file name. All four cases then
            // fall through to SingleCalc.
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
                // LAM replaces the file's wavelength. Otherwise the two words become the TE and TM
                // profile file names.
                if (args[1].equalsIgnoreCase("LAM")) {
                    lambda = Double.parseDouble(args[2]);
                } else {
                    outfileTE = args[1];
                    outfileTM = args[2];
                }
            }
            if (args.length == 4) {
                // RES replaces the integration range and step and still runs SingleCalc. AR, ARF
                // and ARV run the coating search with getReflTEmode, getReflTEmodeVass or
                // getReflTEmodeVass1988 as the figure of merit, then return. Any other word is
                // parsed as a number, so an unknown keyword throws NumberFormatException.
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
                    // Numeric form: a new real mode-index window and point count, used by
                    // SingleCalc.
                    nmode_realmin = Double.parseDouble(args[1]);
                    nmode_realmax = Double.parseDouble(args[2]);
                    pointsrea = Integer.parseInt(args[3]);
                }
            }
            // Counts 0 to 4 all end in SingleCalc, except the coating searches that have already
            // returned.
            if (args.length <= 4) {
                SingleCalc();
            }
            if (args.length == 5) {
                // TE and TM print a real-axis 1/|r|² scan over the new window before solving. The
                // scan ignores the imaginary settings, so calling it before pointsima is changed
                // makes no difference.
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
                    // Any other keyword has its three numbers parsed as a sweep range first. Only
                    // lam and lamNL act on it; other words do nothing.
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
                // Six arguments sweep one region's index or thickness (ModeN and ModeT solve modes
                // only; n and t also compute reflectance) or one coating's index or thickness (nc,
                // tc). Every sweep changes the structure arrays in place.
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
            if (args.length == 11) {
                // Eleven arguments run the two-dimensional nctc coating search over nc[ncIndex]
                // and tc[tcIndex], with the given divisions, refinement passes and stopping
                // reflectance.
                int ncIndex = Integer.parseInt(args[2]);
                double ncStart = Double.parseDouble(args[3]);
                double ncEnd = Double.parseDouble(args[4]);
                int tcIndex = Integer.parseInt(args[5]);
                double tcStart = Double.parseDouble(args[6]);
                double tcEnd = Double.parseDouble(args[7]);
                int divisions = Integer.parseInt(args[8]);
                int passes = Integer.parseInt(args[9]);
                double minReflectance = Double.parseDouble(args[10]);
                if (args[1].equalsIgnoreCase("nctc")) {
                    VaryNcTc(ncIndex, ncStart, ncEnd, tcIndex, tcStart, tcEnd, divisions,
                            passes, minReflectance);
                }
            }
            // Returning here means the count message and usages print only for rejected counts.
            return;
        }
        // Reached for 7 to 10 arguments or more than 11.
        System.out.println("** " + args.length + " arguments. Incorrect number of arguments **");
        usages();
    }

    /**
     * Solves the requested polarisations at the current settings and prints index and loss. When a
     * root was accepted and RCALC asks for it, it also prints three modal reflectances, a total
     * reflectance, far-field widths and power fractions.
     */
    public static void SingleCalc() {
        showStructure(lambda, n, d, nc, tc);
        if (MODETYPE == 0 || MODETYPE == 2) {
            System.out.println("------ TE ------");
            TEmodeindex = getNmodeTE();
            // A nonzero imaginary part is printed in scientific form together with the power loss
            // alpha. For example, nmode.im = −1e-5 at lambda = 1.54 µm gives 4π·1e-5/1.54e-4 ≈
            // 0.82 cm⁻¹.
            if (TEmodeindex.im != 0.0) {
                // loss alpha = 4*pi*(-Im n)/lambda, lambda in um converted to cm
                double alpha = 4 * Math.PI * -TEmodeindex.im / (lambda * 0.0001);
                System.out.println("nmode: " + df10.format(TEmodeindex.re) + "  j" + df3.format(TEmodeindex.im)
                        + "               rinverse: " + df4.format(RINVERSEfinalTE));
                System.out.println("alpha: " + df4a.format(alpha) + " cm-1");
            } else {
                System.out.println("nmode: " + df10.format(TEmodeindex.re) + "  j" + TEmodeindex.im
                        + "                      rinverse: " + df4.format(RINVERSEfinalTE));
            }
            // Reflection results are computed only after an accepted root, because they read
            // betaTE and kxTE, which getNmodeTE updates only then.
            if (TEmodefound && (RCALC == 1 || RCALC == 3)) {
                cNum reflTEmode = getReflTEmode();
                double reflKend = reflTEmode.magsq();
                // getReflTEmodeVass, getReflTETotalVass and getReflTEmodeVass1988 all set neq_TE
                // as a side effect, and the neq line printed next relies on that.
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
                // Far-field widths from four transmission models. The Kendall one reuses the field
                // reflection reflTEmode computed above.
                double farFieldTEVass = getFarFieldTEVass();
                double farFieldTEVassCoating = getFarFieldTEVassCoating();
                double farFieldTEButler = getFarFieldTEButler();
                double farFieldTEKend = getFarFieldTEKend(reflTEmode);
                System.out.println("FWHM (deg):   " + df2a.format(farFieldTEVass) + " (Vass)   "
                        + df2a.format(farFieldTEVassCoating) + " (VassCoat)   " + df2a.format(farFieldTEButler)
                        + " (But)   " + df2a.format(farFieldTEKend) + " (Kend)  ");
                // getConfinesTE fills confinesTE and returns their sum, so the printed real-part
                // fractions add up to 1 across all regions.
                cNum totalTE = getConfinesTE(kxTE);
                System.out.print("P Confines:   ");
                for (int i = 0; i < REGIONS; i++) {
                    System.out.print(df5.format(confinesTE[i].re / totalTE.re) + "     ");
                }
                System.out.println();
            }
            if (TEmodefound && SAVEFT > 0) {
                // The spectrum file range is turned into absolute wavevector units by scaling
                // Smax_beta and Sstep_beta with |betaTE|.
                double maxBeta = Smax_beta * betaTE.mag();
                double stepBeta = Sstep_beta * betaTE.mag();
                outfileFTTE = "Fourier_TE.txt";
                saveTEFourierTransform(outfileFTTE, TEmodeindex, kxTE, maxBeta, stepBeta);
            }
        }
        System.out.println();
        if (MODETYPE == 1 || MODETYPE == 2) {
            System.out.println("------ TM ------");
            TMmodeindex = getNmodeTM();
            if (TMmodeindex.im != 0.0) {
                double alpha = 4 * Math.PI * -TMmodeindex.im / (lambda * 0.0001);
                System.out.println("nmode: " + df10.format(TMmodeindex.re) + "  j" + df3.format(TMmodeindex.im)
                        + "               rinverse: " + df4.format(RINVERSEfinalTM));
                System.out.println("alpha: " + df4a.format(alpha) + " cm-1");
            } else {
                System.out.println("nmode: " + df10.format(TMmodeindex.re) + "  j" + TMmodeindex.im
                        + "                      rinverse: " + df4.format(RINVERSEfinalTM));
            }
            // The TM block mirrors the TE block, running for RCALC 2 or 3. getReflTMmodeVass,
            // getReflTMTotalVass and getReflTMmodeVass1988 set neq_TM for the neq print.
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
                // Three TM far-field models; the Kendall one takes the TM field reflection
                // computed above.
                double farFieldTMVass = getFarFieldTMVass();
                double farFieldTMButler1974 = getFarFieldTMButler1974();
                double farFieldTMKendall = getFarFieldTMKendall(reflTMmode);
                System.out.println("FWHM (deg):   " + df2a.format(farFieldTMVass) + " (Vass)   "
                        + df2a.format(farFieldTMButler1974) + " (But)   " + df2a.format(farFieldTMKendall) + " (Kend)");
                // getConfinesTM returns the sum of its weighted region values, so these fractions
                // also add up to 1 in their real parts.
                cNum totalTM = getConfinesTM(kxTM);
                System.out.print("P Confines:   ");
                for (int i = 0; i < REGIONS; i++) {
                    System.out.print(df5.format(confinesTM[i].re / totalTM.re) + "     ");
                }
                System.out.println();
            }
            if (TMmodefound && SAVEFT > 0) {
                // Same scaling of the spectrum range by |betaTM| as for TE.
                double maxBeta = Smax_beta * betaTM.mag();
                double stepBeta = Sstep_beta * betaTM.mag();
                outfileFTTM = "Fourier_TM.txt";
                saveTMFourierTransform(outfileFTTM, TMmodeindex, kxTM, n, maxBeta, stepBeta);
            }
        }
        // The dump reads kxTE, kxTM, betaTE and betaTM, so it needs earlier accepted roots of both
        // polarisations.
        if (DUMP) {
            dumpStaticArrays();
        }
    }

    // Sweeps the wavelength and reports both modes and their reflectances, tracking the minima.
    public static void RvsLam(double start, double end, double step) {
        // The minima start at 1.0 with the start wavelength. If no reflectance drops below 1, the
        // summary reports lambda = start and R = 1.
        double minTM = 1.0;
        double minTE = 1.0;
        double lamMinTM = start;
        double lamMinTE = start;
        showStructure(lambda, n, d, nc, tc);
        System.out.println("lambda(um)           nmode_TE                 RTE                nmode_TM               RTM");
        System.out.println();
        // The step is added repeatedly, so floating-point rounding decides whether end itself is
        // visited; the loop can stop one step short.
        for (double lam = start; lam <= end; lam += step) {
            lambda = lam;
            // Both solvers refresh k from the new lambda. The reflectances read betaTE/kxTE and
            // betaTM/kxTM, which keep an earlier wavelength's root when a search fails.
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
        // Same minimum tracking and sweep rounding as RvsLam; only the printed columns differ.
        double minTM = 1.0;
        double minTE = 1.0;
        double lamMinTM = start;
        double lamMinTE = start;
        showStructure(lambda, n, d, nc, tc);
        System.out.println("lambda(um)    nmode_TE.re       RTE         nmode_TM.re       RTM");
        System.out.println();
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
        // Rejects indices past the last region. The change to n[region].re stays after the sweep,
        // so later calls see the final swept value.
        if (region > REGIONS - 1) {
            return;
        }
        showStructure(lambda, n, d, nc, tc);
        System.out.println(" n[" + region
                + "].re              nmode_TE          alphaTE (cm-1)              nmode_TM          alphaTM (cm-1)");
        System.out.println();
        for (double value = start; value <= end; value += step) {
            // Only the real part is swept; the region's imaginary part is kept.
            n[region].re = value;
            TEmodeindex = getNmodeTE();
            TMmodeindex = getNmodeTM();
            // The loss column is −2·k·Im(n)·10⁴ in cm⁻¹, the same as 4π(−Im n)/(λ·10⁻⁴). For
            // example, Im n = −1e-5 at λ = 1.54 µm gives about 0.82.
            System.out.println(df2.format(value) + "    " + df2.format(TEmodeindex.re) + "   " + df2.format(TEmodeindex.im)
                    + "   " + df2.format(-2.0 * k * TEmodeindex.im * 10000.0) + "         " + df2.format(TMmodeindex.re)
                    + "   " + df2.format(TMmodeindex.im) + "   " + df2.format(-2.0 * k * TMmodeindex.im * 10000.0));
        }
        System.out.println();
    }

    // Sweeps the thickness of one layer and reports mode index and loss.
    public static void ModevsT(int layer, double start, double end, double step) {
        // d has REGIONS−2 entries, so the last valid layer index is REGIONS−3. The swept thickness
        // stays in d afterwards.
        if (layer > REGIONS - 3) {
            return;
        }
        showStructure(lambda, n, d, nc, tc);
        System.out.println("   t[" + layer
                + "]               nmode_TE          alphaTE (cm-1)              nmode_TM          alphaTM (cm-1)");
        System.out.println();
        for (double value = start; value <= end; value += step) {
            // d[layer] is the thickness of region layer+1, which is the value the recursions read.
            d[layer] = value;
            TEmodeindex = getNmodeTE();
            TMmodeindex = getNmodeTM();
            System.out.println(df2.format(value) + "    " + df2.format(TEmodeindex.re) + "   " + df2.format(TEmodeindex.im)
                    + "   " + df2.format(-2.0 * k * TEmodeindex.im * 10000.0) + "         " + df2.format(TMmodeindex.re)
                    + "   " + df2.format(TMmodeindex.im) + "   " + df2.format(-2.0 * k * TMmodeindex.im * 10000.0));
        }
        System.out.println();
    }

	// As Function Of Refractive Index Of Region 'region'
	// Starting At nStart, Ending At nEnd In Steps Of nStep
	public static void RvsN(int region,double nStart,double nEnd,double nStep){
		// Sweeps the real index like ModevsN and also computes the getReflTEmode/getReflTMmode
		// reflectances, recording the value giving the smallest |r|². The change to n[region]
		// stays after the sweep.
		if (region>REGIONS-1) return;
		double Rmin=1.;
		double RminTM=1.;
		double n_minRTE=nStart;
		double n_minRTM=nStart;
		double RTE,RTM;


		showStructure(lambda,n,d,nc,tc);

		System.out.println(" n["+region+"].re              nmode_TE                RTE                nmode_TM               RTM");
		System.out.println();

		for (double nScan=nStart;nScan<=nEnd;nScan+=nStep){
			n[region].re=nScan;
			TEmodeindex=getNmodeTE();
			// getReflTEmode uses betaTE and kxTE, which keep an earlier root when this step's
			// search fails.
			RTE=getReflTEmode().magsq();

			if (RTE<Rmin){
				Rmin=RTE;			
				n_minRTE=nScan;
			}			

			TMmodeindex=getNmodeTM();
			RTM=getReflTMmode().magsq();

			if (RTM<RminTM){
				RminTM=RTM;
				n_minRTM=nScan;
			}			

			// output
			System.out.println (df2.format(nScan)+"    "+df2.format(TEmodeindex.re)+"   "+df2.format(TEmodeindex.im)+"   "+df3.format(RTE)+"    "+df2.format(TMmodeindex.re)+"   "+df2.format(TMmodeindex.im)+"   "+df3.format(RTM));
		}

		System.out.println();
		System.out.println(" n["+region+"]: "+df2.format(n_minRTE)+"    RminTE: "+df3.format(Rmin));
		System.out.println(" n["+region+"]: "+df2.format(n_minRTM)+"    RminTM: "+df3.format(RminTM));
	} // RvsN


	// As Function Of Thickness
	public static void RvsT (int region,double tStart,double tEnd,double tStep){
		// Same bound as ModevsT, because only inner regions have a thickness entry.
		if (region>REGIONS-3) return;
		double Rmin=1.;
		double RminTM=1.;
		double t_minRTE=tStart;
		double t_minRTM=tStart;
		double RTM,RTE;

		showStructure(lambda,n,d,nc,tc);

		System.out.println("   t["+region+"]               nmode_TE                RTE                nmode_TM               RTM");
		System.out.println();

		for (double tScan=tStart;tScan <=tEnd; tScan+=tStep){
			d[region]=tScan;	
			TEmodeindex=getNmodeTE();
			RTE=getReflTEmode().magsq();

			if (RTE < Rmin){
				Rmin=RTE;			
				t_minRTE=tScan;
			}			

			TMmodeindex=getNmodeTM();
			RTM=getReflTMmode().magsq();

			if (RTM < RminTM){
				RminTM=RTM;
				t_minRTM=tScan;
			}			

			// output
			System.out.println(df2.format(tScan)+"    "+df2.format(TEmodeindex.re)+"   "+df2.format(TEmodeindex.im)+"   "+df3.format(RTE)+"    "+df2.format(TMmodeindex.re)+"   "+df2.format(TMmodeindex.im)+"   "+df3.format(RTM));		
		}

		System.out.println();
		System.out.println(" t["+region+"]: "+df2.format(t_minRTE)+"    RminTE: "+df3.format(Rmin));
		System.out.println(" t["+region+"]: "+df2.format(t_minRTM)+"    RminTM: "+df3.format(RminTM));
	}// RvsT
			

	// As Function Of The Coating Index
	public static void RvsNc (int region,double ncStart,double ncEnd,double ncStep){
		// Coating values do not enter the mode search, so both modes are solved once before the
		// loop and only the reflectances are recomputed at each step.
		if (region>COATINGS-1) return;
		double Rmin=1.;
		double RminTM=1.;
		double nc_minRTE=ncStart;
		double nc_minRTM=ncStart;
		double RTE,RTM;
				
		showStructure(lambda,n,d,nc,tc);
				
		// This solve also sets betaTE/kxTE, which every getReflTEmode call in the loop reads.
		TEmodeindex=getNmodeTE();
		System.out.println("nmode_TE: "+df2.format(TEmodeindex.re)+"  "+df2.format(TEmodeindex.im)+"            rinverse: "+df3.format(RINVERSEfinalTE));
		System.out.println();
		TMmodeindex=getNmodeTM();
		System.out.println("nmode_TM: "+df2.format(TMmodeindex.re)+"  "+df2.format(TMmodeindex.im)+"            rinverse: "+df3.format(RINVERSEfinalTM));
		System.out.println();
		System.out.println("   nc["+region+"]           RTE             RTM ");
		System.out.println();
				
		for (double ncScan=ncStart;ncScan<=ncEnd;ncScan+=ncStep){
			// nc[region] keeps the last swept value after the loop.
			nc[region]=ncScan;
			RTE=getReflTEmode().magsq();

			if (RTE<Rmin){
				Rmin=RTE;			
				nc_minRTE=ncScan;
			}			

			RTM=getReflTMmode().magsq();
			if (RTM<RminTM){
				RminTM=RTM;
				nc_minRTM=ncScan;
			}			

			// output
			System.out.println(df2.format(ncScan)+"    "+df3.format(RTE)+"    "+df3.format(RTM));
		}

		System.out.println();
		System.out.println(" nc["+region+"]: "+df2.format(nc_minRTE)+"    RminTE: "+df3.format(Rmin));
		System.out.println(" nc["+region+"]: "+df2.format(nc_minRTM)+"    RminTM: "+df3.format(RminTM));
	} // RvsNc
			

	// As Function Of The Coating Thickness
	public static void RvsTc (int region,double tcStart,double tcEnd,double tcStep){
		// tc[0] belongs to the exit medium and the coating recursion starts at index 1, so region
		// 0 is rejected along with indices past the last coating.
		if (region>COATINGS-1 || region<1) return;
		double Rmin=1.;
		double RminTM=1.;
		double tc_minRTE=tcStart;
		double tc_minRTM=tcStart;
		double RTE,RTM;
				
		showStructure(lambda,n,d,nc,tc);
				
		TEmodeindex=getNmodeTE();
		System.out.println("nmode_TE: "+df2.format(TEmodeindex.re)+"  "+df2.format(TEmodeindex.im)+"            rinverse: "+df3.format(RINVERSEfinalTE));
		System.out.println();
		TMmodeindex=getNmodeTM();
		System.out.println("nmode_TM: "+df2.format(TMmodeindex.re)+"  "+df2.format(TMmodeindex.im)+"            rinverse: "+df3.format(RINVERSEfinalTM));
		System.out.println();
		System.out.println("   tc["+region+"]           RTE             RTM ");
		System.out.println();
				
		for (double tcScan=tcStart;tcScan<=tcEnd;tcScan+=tcStep){
			tc[region]=tcScan;
			RTE=getReflTEmode().magsq();

			if (RTE<Rmin){
				Rmin=RTE;			
				tc_minRTE=tcScan;
			}			

			RTM=getReflTMmode().magsq();
			if (RTM<RminTM){
				RminTM=RTM;
				tc_minRTM=tcScan;
			}			

			// output
			System.out.println(df2.format(tcScan)+"    "+df3.format(RTE)+"    "+df3.format(RTM));
		}

		System.out.println();
		System.out.println(" tc["+region+"]: "+df2.format(tc_minRTE)+"    RminTE: "+df3.format(Rmin));
		System.out.println(" tc["+region+"]: "+df2.format(tc_minRTM)+"    RminTM: "+df3.format(RminTM));
	} // RvsTc
	


	// Varying The FICTITIOUS (Homogeneous) Layer Index And Thickness  ---> [nc and tc]
	// The scan window is narrowed around the best point on each pass
	public static void VaryNcTc(int ncIndex, double ncStart, double ncEnd, 	// tune index layer
										 int tcIndex, double tcStart, double tcEnd, 	// tune thickness layer
										 int divisions, int passes, double minReflectance) {
	
		// Grid search over (nc, tc), refined each pass to the best point ± one step, split again
		// into divisions parts. For example, nc 1.0–2.0 with 10 divisions steps by 0.1, and a best
		// of 1.5 gives 1.4–1.6 in steps of 0.02. Rmin carries over between passes, so the best
		// value never gets worse.
		double Rmin=1.;
		double nc_start = ncStart;
		double nc_end = ncEnd;
		double tc_start = tcStart;
		double tc_end = tcEnd;
		// divisions must be positive for the steps to be finite.
		double nc_step = (nc_end-nc_start)/divisions;
		double tc_step = (tc_end-tc_start)/divisions;
		double nc_best=nc_start;
		double tc_best=tc_start;

		showStructure(lambda,n,d,nc,tc);
				
		// The TE mode is solved once, because only coating values change inside the loops.
		TEmodeindex=getNmodeTE();
		System.out.println("TE:  nmode: "+TEmodeindex.re+"  j"+TEmodeindex.im+"            rinverse: "+df3.format(RINVERSEfinalTE));
		System.out.println();

		// TE Roots:
		for (int y = 1; y<=passes; y++)	{

		// The TE passes scan and shrink the parameters ncStart…tcEnd in place. That leaves
		// nc_start…tc_end at the original range for the TM passes.
		for (double ncScan = ncStart;ncScan<=ncEnd;ncScan+=nc_step)	{
		    nc[ncIndex]=ncScan;
		    for (double tcScan = tcStart; tcScan <=tcEnd; tcScan+=tc_step){
			   tc[tcIndex]=tcScan;
			   double RTE=getReflTEmode().magsq();
			   
			   if (RTE<Rmin) {
				Rmin=RTE;			
				nc_best=ncScan;
				tc_best=tcScan;				
			   }			

			}
		}
				// New window: best ± the old step, cut again into divisions parts, so each pass
				// divides the step by divisions/2.
				ncStart=nc_best-nc_step;
				ncEnd=nc_best+(nc_step); 
				tcStart=tc_best-tc_step; 
				tcEnd=tc_best+(tc_step);
				nc_step = (ncEnd-ncStart)/divisions;
				tc_step = (tcEnd-tcStart)/divisions;

				// output
				System.out.println(" Rmin: "+df3.format(Rmin)+"    nc["+ncIndex+"]: "+  df2.format(nc_best)+  "    tc["+tcIndex+"]: "+ df2.format(tc_best) );
				// Refinement stops once the reflectance is below the requested floor.
				if (Rmin<minReflectance) break;
		} // for (int y = 1 ....

		System.out.println();
		double RminTM=1.;
		// TM scan restarts from the original ranges
		nc_step = (nc_end-nc_start)/divisions;
		tc_step = (tc_end-tc_start)/divisions;
		// The best point also restarts at the original lower corner, and RminTM starts again from
		// 1.
		nc_best=nc_start;
		tc_best=tc_start;

		TMmodeindex=getNmodeTM();
		System.out.println("TM:  nmode: "+TMmodeindex.re+"  j"+TMmodeindex.im+"            rinverse: "+df3.format(RINVERSEfinalTM));
		System.out.println();
		
		// TM Roots:
		for (int y = 1; y<=passes; y++)	{

		// The TM passes scan and shrink nc_start…tc_end.
		for (double ncScan = nc_start;ncScan<=nc_end;ncScan+=nc_step)	{
		    nc[ncIndex]=ncScan;
		    for (double tcScan = tc_start; tcScan <=tc_end; tcScan+=tc_step){
			   tc[tcIndex]=tcScan;
			   double RTM=getReflTMmode().magsq();
			   
			   if (RTM<RminTM) {
				RminTM=RTM;			
				nc_best=ncScan;
				tc_best=tcScan;				
			   }			

			}
		}
				nc_start=nc_best-nc_step;
				nc_end=nc_best+(nc_step); 
				tc_start=tc_best-tc_step; 
				tc_end=tc_best+(tc_step);
				nc_step = (nc_end-nc_start)/divisions;
				tc_step = (tc_end-tc_start)/divisions;


				// output
				System.out.println(" Rmin: "+df3.format(RminTM)+"    nc["+ncIndex+"]: "+  df2.format(nc_best)+  "    tc["+tcIndex+"]: "+ df2.format(tc_best) );
				if (RminTM<minReflectance) break;
		} // for (int y = 1 ....

	} // VaryNcTc


	// Find The AntiReflection Index And Thickness For The Fictitious (Homogeneous) Layer   ---> [nc and tc]
	// model: 0 Kendall, 1 Fresnel, otherwise Vassallo

	public static void GetARCoating (int model){

		// Fixed search settings: 7 divisions per axis, at most 15 refinement passes, and a stop
		// once the reflectance is below 1e-15.
		double Rmin=1.;
		double minReflectance=1e-15;
		int passes=15;
		int divisions=7;

		// Replaces any coating from the file with two entries: nc[0] = 1 as the exit medium and a
		// single layer nc[1], tc[1] to be searched. tc[0] is never read.
		COATINGS=2;
		nc=new double[COATINGS];
		tc=new double[COATINGS];
		gammap=new cNum[COATINGS];
		ksqc=new cNum[COATINGS];
		etap=new double[COATINGS];
		for (int y = 0; y<COATINGS; y++) {
			nc[y]=1; 	// air index default AR 
			tc[y]=0; 
		}
		// Both searched values sit at index 1, the only real coating layer.
		int ncIndex=1;	// nc[0]: Air index
		int tcIndex=1;

		showStructure(lambda,n,d,nc,tc);

		if (model==0) System.out.println("--- AR Coating  Kendall Model ---");
		else if (model==1) System.out.println("--- AR Coating  Fresnel Model ---");
		else System.out.println("--- AR Coating Vassallo Model ---");
		System.out.println();

		// TE Mode AR Coating
		if (MODETYPE==0||MODETYPE==2)	{
			// A missing TE root ends the whole search, so with MODETYPE 2 the TM part is not
			// reached either.
			TEmodeindex=getNmodeTE();
			if (!TEmodefound) {System.out.println( "No TE mode found" ); return;}
			// neq_TE is computed here only for printing; the 1988 model recomputes it inside each
			// reflectance call.
			neq_TE=getFictLayerVassalloTE(kxTE); // Vassallo effective layer
			System.out.println("TE:  nmode: "+df10.format(TEmodeindex.re)+"  j"+TEmodeindex.im+"            rinverse: "+df4.format(RINVERSEfinalTE));
			System.out.println("       neq: "+df10.format(neq_TE.re)+"  j"+neq_TE.im);
			System.out.println();
			System.out.println("   Rmin            nc[1]            tc[1] (um)        tc[1]nc[1]/lambda");
			System.out.println();
			double Rmin_var;
			// The starting window is ±10% around the quarter-wave single-layer guess nc = √nmode
			// and tc = λ/(4√nmode). For example, nmode 3.24 at λ 1.54 µm gives nc 1.62–1.98 and tc
			// 0.193–0.235 µm.
			double nc_start = 0.9*Math.sqrt(TEmodeindex.re);
			double nc_end = 1.1*Math.sqrt(TEmodeindex.re); 
			double tc_start = 0.9*lambda/(4*Math.sqrt(TEmodeindex.re));
			double tc_end = 1.1*lambda/(4*Math.sqrt(TEmodeindex.re));
			double nc_step = (nc_end-nc_start)/divisions;
			double tc_step = (tc_end-tc_start)/divisions;
			double nc_best = nc_start;
			double tc_best = tc_start;

			// TE Roots:
			for (int y = 1; y<=passes; y++)	{

			for (double ncScan = nc_start;ncScan<=nc_end;ncScan+=nc_step)	{
			    nc[ncIndex]=ncScan;
			    for (double tcScan = tc_start; tcScan <=tc_end; tcScan+=tc_step){
				   tc[tcIndex]=tcScan;
					// model selects the figure of merit: 0 uses getReflTEmode, 1 uses
					// getReflTEmodeVass, and anything else uses getReflTEmodeVass1988.
					if (model==0) 		Rmin_var=getReflTEmode().magsq();
					else if (model==1) 	Rmin_var=getReflTEmodeVass().magsq();
					else 			Rmin_var=getReflTEmodeVass1988().magsq();
					
				   if (Rmin_var<Rmin) {
					Rmin=Rmin_var;			
					nc_best=ncScan;
					tc_best=tcScan;				
				   }			
				}// for
			}// for
				// The window narrows to the best point ± one step. With 7 divisions, each pass
				// divides the step by 3.5.
				nc_start=nc_best-nc_step;
				nc_end=nc_best+(nc_step); 
				tc_start=tc_best-tc_step; 
				tc_end=tc_best+(tc_step);
				nc_step = (nc_end-nc_start)/divisions;
				tc_step = (tc_end-tc_start)/divisions;
				// output
				System.out.println( df4b.format(Rmin) + "      " + df2.format(nc_best)+ "          "+ df2.format(tc_best)+  "          "+ df2.format(tc_best*nc_best/lambda ) );
				if (Rmin <minReflectance) break;
			} // for (int y = 1 ....
		} // if TE

		// The TM part runs only for MODETYPE 1 or 2.
		if (MODETYPE==1||MODETYPE==2) System.out.println();
		else return;


		double RminTM=1.;
		// TM Mode AR Coating
			TMmodeindex=getNmodeTM();
			// Same early return as TE when no TM root is accepted.
			if (!TMmodefound) {System.out.println( "No TM mode found" ); return;}
			neq_TM=getFictLayerVassalloTM(kxTM); // Vassallo effective layer
			System.out.println("TM:  nmode: "+df10.format(TMmodeindex.re)+"  j"+TMmodeindex.im+"            rinverse: "+df4.format(RINVERSEfinalTM));
			System.out.println("       neq: "+df10.format(neq_TM.re)+"  j"+neq_TM.im);
			System.out.println();
			System.out.println("   Rmin            nc[1]            tc[1] (um)        tc[1]nc[1]/lambda");
			System.out.println();
			double RminTM_var;
			// Same ±10% quarter-wave window, built from the TM mode index.
			double nc_start = 0.9*Math.sqrt(TMmodeindex.re); 
			double nc_end = 1.1*Math.sqrt(TMmodeindex.re); 
			double tc_start = 0.9*lambda/(4*Math.sqrt(TMmodeindex.re));
			double tc_end = 1.1*lambda/(4*Math.sqrt(TMmodeindex.re));
			double nc_step = (nc_end-nc_start)/divisions;
			double tc_step = (tc_end-tc_start)/divisions;
			double nc_best = nc_start;
			double tc_best = tc_start;

		// TM Roots:
		for (int y = 1; y<=passes; y++)	{

		for (double ncScan = nc_start;ncScan<=nc_end;ncScan+=nc_step)	{
		    nc[ncIndex]=ncScan;
		    for (double tcScan = tc_start; tcScan <=tc_end; tcScan+=tc_step){
			   tc[tcIndex]=tcScan;
			   if (model==0) 	RminTM_var=getReflTMmode().magsq();
			   else if (model==1) 	RminTM_var=getReflTMmodeVass().magsq();
			   else 			RminTM_var=getReflTMmodeVass1988().magsq();

			   if (RminTM_var<RminTM) {
				RminTM=RminTM_var;			
				nc_best=ncScan;
				tc_best=tcScan;				
			   }			

			}
		}
				nc_start=nc_best-nc_step;
				nc_end=nc_best+(nc_step); 
				tc_start=tc_best-tc_step; 
				tc_end=tc_best+(tc_step);
				nc_step = (nc_end-nc_start)/divisions;
				tc_step = (tc_end-tc_start)/divisions;

				// output
				System.out.println( df4b.format(RminTM)+"      " + df2.format(nc_best)+"          " + df2.format(tc_best)+"          "+ df2.format(tc_best*nc_best/lambda ) );
				if (RminTM<minReflectance) break;
		} // for (int y = 1 ....

	} // GetARCoating




	// Mode TE similar to reflTE
	public static cNum getNmodeTE(){

		// Searches the complex beta plane for a TE mode. On each grid it evaluates the stack's
		// reflection coefficient r, whose poles are the modes, and keeps the point with the
		// smallest 1/|r|². Each of the iterations passes then re-centres a finer grid there, and a
		// root is accepted only if the final minimum is below MININCREMENT.
		double Rinverse;
		double Rinverse_var;

		double beta_real_start;
		double beta_real_end;
		double beta_ima_start;
		double beta_ima_end;
		double beta_real_step;
		double beta_ima_step;

		double beta_real_best=0.;
		double beta_ima_best=0.;


		// k and k0sq are set here from lambda. The reflection and far-field routines reuse them,
		// so a mode search must come before them.
		k=2.*Math.PI/lambda;
		k0sq=new cNum(k*k,0);

		// k squared In Each Layer
		for (int y = 0; y <REGIONS; y++)     // free space y=0 = ksq bulk
			ksqbulk[y]=cMath.cMul(cMath.rcMul(k , n[y]) , cMath.rcMul(k , n[y]));   // [k0*n]*[k0*n] in each layer free space=0


		// initialise 
		TEmodefound=false;
		beta=new cNum(0,0);
		betasq=new cNum(0,0);
		cNum refl=new cNum(1,1);
		Rinverse=1.e+200;

		//=================================================
		// beta: initial guess (complex number)
		//=================================================
		beta_real_start=k*nmode_realmin;		// real part
		beta_real_end=k*nmode_realmax;
		beta_ima_start=k*nmode_imamin;		// imaginary part
		beta_ima_end=k*nmode_imamax;
		// With equal imaginary bounds the imaginary step is 0, so every row of the grid repeats
		// the same imaginary value.
		beta_real_step=(beta_real_end-beta_real_start)/pointsrea;	// x axis (real part of beta)
		beta_ima_step=(beta_ima_end-beta_ima_start)/pointsima;		// y axis (imaginary part of beta)	
		double beta_real_var,beta_ima_var;

		for (int zz=1;zz<=iterations;zz++){ 
				for (int yy=0;yy<=pointsima;yy++){ // imaginary part
					for(int xx=0;xx<=pointsrea;xx++) { // real part
						beta_ima_var=beta_ima_start+yy*beta_ima_step;
						beta_real_var=beta_real_start+xx*beta_real_step;
						beta = new cNum(beta_real_var, beta_ima_var); 
						betasq=cMath.cMul(beta,beta); // beta squared
						for(int y = 0; y <REGIONS; y++) {		// For all layers compute kx[y]: layer 0 top air
							kx[y]=cMath.cSqrt(cMath.cSub(ksqbulk[y],betasq)); // input ksqbulk units k^2 !!
							// The square root gives one of two roots. This flip applies the
							// leakymode sign rule so that every region uses the same branch as the
							// profile and Fourier code.
							if ( (kx[y].im>0.&&!leakymode)  ||  (kx[y].im<0.&& leakymode)    )	kx[y]=kx[y].neg();
						}
	
						// Recursive Strategy Start Calculation at the last interface
						refl=cMath.cDiv(cMath.cSub(kx[REGIONS-2] , kx[REGIONS-1]) , cMath.cAdd(kx[REGIONS-2] , kx[REGIONS-1]) );
						for(int y = REGIONS-3; y>=0; y--){   					// from y=REGIONS-3 down to y=0
							cNum reflu=cMath.cDiv(cMath.cSub(kx[y] , kx[y+1]) ,cMath.cAdd(kx[y] , kx[y+1]));  		// simple interface term
							cNum reflPhase=cMath.cMul(refl , 								// previous term with phase over layer thickness
									     cMath.cExp(cMath.cMul(cMath.rcMul(-2.*d[y],ima), kx[y+1])) ); 
							refl=cMath.cDiv(cMath.cAdd(reflu,reflPhase),(cMath.cAdd(cUnit,cMath.cMul(reflu,reflPhase))));
						} //for end
						// At a mode r has a pole, so 1/|r|² falls toward zero. A point where r is
						// exactly 0 gives infinity and is never chosen.
						Rinverse_var=1/refl.magsq();
						if (Rinverse_var<Rinverse){
							Rinverse=Rinverse_var;	
							beta_real_best=beta_real_var;
							beta_ima_best=beta_ima_var;
						}
					}	// end for real part
				}	// end for (int yy = 0....imaginary part

				//---------------------------------------------------------------------
				// Narrow the search window around the best beta
				//--------------------------------------------------------------------
				beta_real_start=beta_real_best-2*beta_real_step;
				beta_real_end=beta_real_best+(2*beta_real_step); 
				beta_real_step = (beta_real_end-beta_real_start)/pointsrea;	// real part
				beta_ima_start=beta_ima_best-2*beta_ima_step;
				beta_ima_end=beta_ima_best+(2*beta_ima_step);
				beta_ima_step = (beta_ima_end-beta_ima_start)/pointsima;	// ima part		

		} // zz iterations
		
		// The minimum is recorded even when it is too large to count as a root.
		RINVERSEfinalTE=Rinverse;

	// TE_Mode EXACTLY AT Root
		if (Rinverse < MININCREMENT) {
			TEmodeindex = new cNum (beta_real_best/k,beta_ima_best/k); 
			TEmodefound=true;
			beta = new cNum(beta_real_best, beta_ima_best);
			betasq=cMath.cMul(beta,beta);	
			betaTE=beta;
			betasqTE=betasq;
			// Evaluate kx[y] AGAIN To Make Sure They Are Correct (Consistent) 
			for(int y = 0; y <REGIONS; y++){
				// The kx array still holds the last grid point's values, so it is rebuilt from the
				// accepted beta before being copied into kxTE.
				kx[y]=cMath.cSqrt(cMath.cSub(ksqbulk[y],betasq));
				if ( (kx[y].im>0.&&!leakymode)  ||  (kx[y].im<0.&& leakymode)    )	kx[y]=kx[y].neg();
				kxTE[y]=kx[y];
			}
		} // if ExactRoots

		// beta here is the accepted root, or the last grid point when none was accepted.
		if (beta.im > 0.) System.out.println( "*** Warning ***  n_mode.imag>0. Possibly wrong root" );

		// Write Mode Data Of Last Run
		if (TEmodefound) {
			// saveTEModeData receives betaTE as its normTE scale, so the intensity column is
			// |Ey|²·Re(betaTE).
			if (outfileTE!=null)		// if data file name provided.
				saveTEModeData(outfileTE,
						TEmodeindex,betaTE,kxTE,
						xplotmin,xplotmax,dxplot
							);
		}

		// Callers that print the index see (0,0) for a failed search; the reflection code checks
		// TEmodefound instead.
		if (!TEmodefound) TEmodeindex=new cNum(0,0);

		return (TEmodeindex);

	} // getNmodeTE

  //------------solve for TM modes and save in an output file-------------------------------
  public static cNum getNmodeTM(){
    double rea,d2r,reamin,reamax,beama=0,betare=0;
    double bi,bf,di;
    double k2r=0, k2i=0;
    k=2*Math.PI/lambda;k0sq=new cNum(k*k,0.0);
    for (int m=0;m<REGIONS;m++) ksqbulk[m]=cMath.cMul(cMath.rcMul(k,n[m]),cMath.rcMul(k,n[m]));
    TMmodefound=false;

    double rmin=1e200,r;

    beta=new cNum(0.0,0.0);
    betasq=new cNum(0.0,0.0);

    // initial search mesh in the complex beta plane; refined around the best point each iteration
    k2i=k*nmode_imamin;k2r=k*nmode_realmin;
    // bf first holds the upper imaginary bound, used only to compute di. Inside the loop it is
    // reused for the current imaginary part, and after each pass for the new upper bound.
    bi=k2i;bf=k*nmode_imamax;
    di=(bf-bi)/pointsima;
    reamin=k2r;reamax=k*nmode_realmax;
    d2r=(reamax-reamin)/pointsrea;
    for (int iter=1;iter<=iterations;iter++) {
      for (int mima=0; mima<=pointsima; mima++) for (int m=0;m<=pointsrea;m++) {
        bf=bi+mima*di; rea=reamin+m*d2r;
        beta=new cNum(rea,bf);
        betasq=cMath.cMul(beta,beta);

        for (int mp=0; mp<REGIONS; mp++) {
          kx[mp]=cMath.cSqrt(cMath.cSub(ksqbulk[mp],betasq));
          // Same branch rule as TE, so the TM fields decay away from the stack when leakymode is
          // false.
          if ((kx[mp].im>0 && !leakymode) || (kx[mp].im<0 && leakymode)) kx[mp]=kx[mp].neg();
        }

        // The TM interface term (kx[j+1]−fac·kx[j])/(kx[j+1]+fac·kx[j]) is the negative of
        // (kx[j]/εj − kx[j+1]/εj+1)/(…). Since (−a−b)/(1+ab) = −(a+b)/(1+ab), the whole recursion
        // only changes sign, leaving |r| and the root unchanged.
        cNum fac=cMath.cDiv(ksqbulk[REGIONS-1],ksqbulk[REGIONS-2]);
        cNum refl=cMath.cDiv(cMath.cSub(kx[REGIONS-1],cMath.cMul(fac,kx[REGIONS-2])),cMath.cAdd(kx[REGIONS-1],cMath.cMul(fac,kx[REGIONS-2])));
        for (int mp=REGIONS-3; mp>=0; mp--) {
          fac=cMath.cDiv(ksqbulk[mp+1],ksqbulk[mp]);
          cNum reflu=cMath.cDiv(cMath.cSub(kx[mp+1],cMath.cMul(fac,kx[mp])),cMath.cAdd(kx[mp+1],cMath.cMul(fac,kx[mp])));
          // Round-trip phase over region mp+1, whose thickness is d[mp].
          cNum phase=cMath.cExp(cMath.cMul(cMath.rcMul(-2*d[mp],ima),kx[mp+1]));
          refl=cMath.cMul(refl,phase);
          refl=cMath.cDiv(cMath.cAdd(reflu,refl),cMath.cAdd(cUnit,cMath.cMul(reflu,refl)));
        }
        // residual: inverse squared magnitude of the reflection, smallest at a mode
        r=1/(refl.magsq());
        // The best point is kept only on a strict decrease, so ties keep the earlier grid point.
        if (r<rmin) {rmin=r; betare=rea; beama=bf; }

      }
      // Narrowing works as in TE: best ± 2 steps, so the step is divided by pointsrea/4 on the
      // real axis and pointsima/4 on the imaginary axis.
      reamin = betare-2*d2r;reamax = betare+2*d2r; d2r = (reamax-reamin)/pointsrea;
      bi = beama-2*di;bf = beama+2*di; di = (bf-bi)/pointsima;
    } //end of iterations

    RINVERSEfinalTM=rmin;

    // Same acceptance rule as TE. Only below MININCREMENT are betaTM, betasqTM and kxTM updated;
    // otherwise they keep earlier values and (0,0) is returned.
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

    if (beta.im>0.0) System.out.println("*** Warning ***  n_mode.imag>0. Possibly wrong root");

    // ------- save data to a file -----
    if (TMmodefound && outfileTM!=null) {
      // saveTMModeData gets betaTM as its kzsq factor, so the intensity in region i is
      // |Hy|²·Re(betaTM/(k·n_i)²).
      saveTMModeData(outfileTM,TMmodeindex,betaTM,kxTM,xplotmin,xplotmax,dxplot);
    }

    if (!TMmodefound) TMmodeindex=new cNum(0.0,0.0);

    return TMmodeindex;
  }

//****************************  reflection of the TE mode ***********************************
  //
  public static cNum getReflTEmode(){
    // Modal TE field reflection at the coated facet, summed over the mode's transverse-wavevector
    // spectrum: r = Σ(β−Y)w / Σ(β+Y)w, with w = |F(x)|²/(√(β²−x²)+Y). F is getTEFourier and Y is
    // the coating stack's admittance at that x. It needs an accepted TE root.
    cNum xcomplex=new cNum(0.0,0.0);
    cNum r_TE=new cNum(0.0,0.0);
    cNum dr=new cNum(0.0,0.0);
    cNum nr=new cNum(0.0,0.0);

    // TE coatings use eta = 1. The TM routines overwrite etap with squared index ratios, so every
    // caller sets it again.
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
    // About 2·Smax_beta/Sstep_beta + 1 samples are taken. A single xcomplex object is reused, with
    // only its real part changed.
    double deltax=Sstep_beta*betaTE.mag();

    // ******** Integrate over all x space in two regions *************
    for (double x=-BETAMAX;x<=BETAMAX;x+=deltax) {
      xcomplex.re=x;
      cNum kk=cMath.cMul(xcomplex,xcomplex);
      cNum psiFourier=getTEFourier(xcomplex,kxTE);
      cNum psiFourierCC=new cNum(psiFourier.magsq(),0.0);   //it's real anyhow

      cNum gneq=new cNum(1.0,0.0);

      // Admittance recursion from the exit medium inward. Y starts as γ0 = √(k²nc0²−x²) with Im ≤
      // 0, and each layer m of thickness tc[m] maps it to γm(e−ρ)/(e+ρ), with ρ = (γm−ηY)/(γm+ηY)
      // and e = exp(2i·tc[m]·γm). With tc[m] = 0, e = 1 and Y becomes η·Y, so a zero-thickness
      // layer with η = 1 changes nothing.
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

      // g_subs = √(β²−x²) on the same decaying branch; gneq is a fixed factor of 1 on the
      // admittance.
      cNum g_subs=cMath.cSqrt(cMath.cSub(betasqTE,kk));
      if (g_subs.im>0.0) g_subs=g_subs.neg();
      cNum den=cMath.cAdd(g_subs,cMath.cMul(gneq,nr));
      cNum faci=cMath.cDiv(psiFourierCC,den);  //extra term
      r_numer=cMath.cAdd(r_numer,cMath.cMul(cMath.cSub(betaTE,cMath.cMul(gneq,nr)),faci));
      r_denom=cMath.cAdd(r_denom,cMath.cMul(cMath.cAdd(betaTE,cMath.cMul(gneq,nr)),faci));
    }


    // This is the ratio of the two weighted sums. If Y equalled β at every x the numerator would
    // vanish and r would be 0.
    r_TE=cMath.cDiv(r_numer,r_denom);
    return r_TE;
  }

//****************************  reflection of the TE mode, fictitious layer (Vassallo) ***********************************
  //
  public static cNum getReflTEmodeVass1988(){
    // TE reflection with the waveguide replaced by a homogeneous medium of index neq_TE. It
    // averages the coating admittance Y over the spectrum with weight |F|²·g/(g+Y), where g =
    // √(k²neq²−x²), divides by β to get a relative admittance y, and returns (1−y)/(1+y). It sets
    // neq_TE as a side effect.
    cNum xcomplex=new cNum(0.0,0.0);
    cNum dr=new cNum(0.0,0.0);
    cNum nr=new cNum(0.0,0.0);

    // The equivalent index comes from the kxTE amplitudes, so it also needs an accepted TE root.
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
      // Only |F|² enters, so the phase of the spectrum has no effect in this model.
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

      // g uses the equivalent-medium wavenumber k²neq² instead of β², unlike getReflTEmode.
      cNum g_subs=cMath.cSqrt(cMath.cSub(kr2,kk));
      if (g_subs.im>0.0) g_subs=g_subs.neg();
      cNum den=cMath.cAdd(g_subs,nr);
      cNum faci=cMath.cDiv(cMath.rcMul(psiFourierCC,g_subs),den);
      r_numer=cMath.cAdd(r_numer,cMath.cMul(nr,faci));
      r_denom=cMath.cAdd(r_denom,faci);
    }

    // Worked case: if Y = β at every x, the average is β, y = 1 and r = 0.
    r_numer=cMath.cDiv(r_numer,r_denom);
    r_numer=cMath.cDiv(r_numer,betaTE);
    r_numer=cMath.cDiv(cMath.cSub(cUnit,r_numer),cMath.cAdd(cUnit,r_numer));
    return r_numer;
  }

//****************************  reflection of the TM mode ***********************************
  //
  public static cNum getReflTMmode(){
    // TM counterpart of getReflTEmode. It uses the TM spectrum getTMFourier, coating factors eta =
    // (nc[m]/nc[m−1])², and scales the admittance by (β²+x²)/(k²·nc_last²) before comparing it
    // with β.
    cNum xcomplex=new cNum(0.0,0.0);
    cNum r_TM=new cNum(0.0,0.0);
    cNum rr=new cNum(0.0,0.0);

    for (int m=0;m<COATINGS;m++) {
      ksqc[m]=new cNum(k0sq.re*Math.pow(nc[m],2),0.0);
    }
    // etap[0] is not set here; the recursion reads etap only from index 1.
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

    for (double x=-BETAMAX; x<=BETAMAX; x+=deltax) {
      xcomplex.re=x;
      cNum kk=cMath.cMul(xcomplex,xcomplex);
      cNum Hy=getTMFourier(xcomplex,kxTM,n);
      cNum HyCC=new cNum(Hy.magsq(),0.0);  //it's real anyhow
      // The scaling uses nc[COATINGS−1], the coating next to the facet.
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
    // Same form as TE: the ratio of Σ(β−gY)w to Σ(β+gY)w.
    r_TM=cMath.cDiv(r_numer,r_denom);
    return r_TM;
  }

//****************************  reflection of the TM mode, fictitious layer (Vassallo) ***********************************
  //
  public static cNum getReflTMmodeVass1988(){
    // TM reflection through the equivalent medium neq_TM, which it also sets. The numerator is
    // Σ|Hy|²·Y·g/(g+κY) and the denominator Σ conj(Hy/ε)·Hy·g/(g+κY), with κ = neq²/nc_last². Then
    // y = ratio/(nc_last²·β) and r = (1−y)/(1+y).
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

    // neq_TM comes from kxTM, so an accepted TM root is needed.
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
    // κ = k²neq²/(k²nc_last²) and nc_last² are fixed for the whole integral, so they are computed
    // once.
    cNum kk2=cMath.cDiv(kr2,ksqc[COATINGS-1]);
    cNum e1_approx=cMath.cDiv(ksqc[COATINGS-1],k0sq);

    // ******** Integrate over all x space in two regions *************

    for (double x=-BETAMAX; x<=BETAMAX; x+=deltax) {
      xcomplex.re=x;
      cNum kk=cMath.cMul(xcomplex,xcomplex);
      cNum Hy=getTMFourierHy(xcomplex,kxTM,n);
      double HyCC=Hy.magsq();
      // The conjugated Hy/ε transform makes each denominator sample conj(Hy/ε)·Hy.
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

    // Worked case: if the ratio equals nc_last²·β, y = 1 and the returned reflection is 0.
    r_numer=cMath.cDiv(r_numer,r_denom);
    cNum kk2eff=cMath.cMul(e1_approx,betaTM);
    r_numer=cMath.cDiv(r_numer,kk2eff);
    r_numer=cMath.cDiv(cMath.cSub(cUnit,r_numer),cMath.cAdd(cUnit,r_numer));
    return r_numer;
  }

//****************************  total reflection, TE ***********************************
  //
  public static double getReflTETotal(){
    // Total TE reflectance. It takes |r|² of the modal reflection from getReflTEmode and adds,
    // normalised by Σ|F|², the power at each x that is reflected but not into the mode: |F·((β−Y)
    // − r(β+Y))/(g+Y)|².
    cNum xcomplex=new cNum(0.0,0.0);
    cNum dr=new cNum(0.0,0.0);
    cNum nr=new cNum(0.0,0.0);

    cNum rna=getReflTEmode();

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
      // Subtracting r·(β+Y) removes the part of each reflected component that the modal reflection
      // already accounts for.
      r_numer+=cMath.cDiv(cMath.cMul(psiFourier,cMath.cSub(cMath.cSub(betaTE,cMath.cMul(gneq,nr)),cMath.cMul(rna,cMath.cAdd(betaTE,cMath.cMul(gneq,nr))))),den).magsq();
      r_denom+=psiFourier.magsq();
    }


    // The modal and remaining parts are added as powers.
    double r_TE=rna.magsq()+r_numer/r_denom;
    return r_TE;
  }

//****************************  total reflection, TM ***********************************
  //
  public static double getReflTMTotal(){
    // TM version of getReflTETotal, using getReflTMmode, the TM spectrum and the admittance
    // scaling (β²+x²)/(k²nc_last²).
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
      // Same residual as TE, with the scaled TM admittance g_eps·Y in place of Y.
      r_numer+=cMath.cDiv(cMath.cMul(Hy,cMath.cSub(cMath.cSub(betaTM,cMath.cMul(g_eps,rr)),cMath.cMul(rna,cMath.cAdd(betaTM,cMath.cMul(g_eps,rr))))),den).magsq();
      r_denom+=Hy.magsq();
    }
    // Modal power plus the normalised residual power.
    double r_TM=rna.magsq()+r_numer/r_denom;
    return r_TM;
  }

	/**
	 * Equivalent index from neq² = Σ n_i²∫|E|² / Σ∫|E|² over all regions, with each integral in
	 * closed form from the forward and backward amplitudes Af and Ab. The TE transfer carries
	 * these across each interface. Region 0 starts with Af = 1 and Ab = 0, and the last region
	 * keeps only the backward, decaying wave. The result is also stored in neq_TE.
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
		
		// Region 0 term: ∫ from −∞ to 0 of |exp(i kz z)|² equals 1/(ikz + conj(ikz)) = 1/(−2 Im
		// kz), which is finite when Im kz < 0.
		cNum iKz0pKz0 = cMath.cAdd(cMath.cMul(ima,kz[0]), (cMath.cMul(ima,kz[0])).conj());
		ne2_top = cMath.cAdd(ne2_top, cMath.cMul(cMath.cMul(n[0], n[0]),cMath.cDiv(cMath.cMul(Af,Af2),iKz0pKz0)));
		ne2_bot = cMath.cAdd(ne2_bot, cMath.cDiv(cMath.cMul(Af,Af2),iKz0pKz0));
				
		for (i = 1; i < REGIONS; i++){
			// Forward and backward amplitudes in layer i
			if (i > 1)
				Di = d[i-2];
			// Di is the thickness of region i−1, and 0 for region 0, whose amplitudes are already
			// at the interface. The amplitudes are carried across it and matched with r =
			// kz[i−1]/kz[i]: Af′ = ½[Af·e^{ikDi}(1+r) + Ab·e^{−ikDi}(1−r)], and Ab′ swaps (1+r)
			// and (1−r).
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
				// Each of the four cross terms integrates exp(s z) over 0..d as (e^{sd}−1)/s. When
				// s is exactly zero, the limit d·(amplitude product) is used instead.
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
				// The |Ab|² term integrates exp(−s z) with s = ikz + conj(ikz), which gives
				// −(e^{−sd}−1)/s.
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
		// The same square root is both stored in neq_TE and returned.
		return cMath.cSqrt(cMath.cDiv(ne2_top,ne2_bot));
	}


	/**
	 * Same amplitude transfer and closed-form integrals as getFictLayerVassalloTE, but without the
	 * n² weight. confinesTE[i] gets ∫|E|² over region i, and the return value is their sum.
	 * Amplitudes start at 1 in region 0, so the values are unnormalised and only their ratios are
	 * meaningful.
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
		// Region 0 is the half-space z ≤ 0 with only the forward wave.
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
				// Last region: only the backward, decaying amplitude contributes; ∫ from 0 to ∞ of
				// |Ab·e^{−ikz z}|² = |Ab|²/(−2 Im kz).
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
		// for region 0 to be sampled. If no sample is taken, intensityTot stays 0.0 before the
		// division.
		cNum Af, Ab;
		// Region 0 is sampled from xmin to 0, inner regions from 0 to their thickness, and the
		// last region from 0 to xmax−Dtotal, so xmax is measured from the top of the stack. A
		// point on an interface can be counted in both neighbouring regions.
		cNum ne2_top;

		Af =  new cNum(1,0);
		Ab =  new cNum(0,0);
		ne2_top =  new cNum(0,0);
		int i;
		double Dtotal=0.0;
		double Di=0.0;
        double x;
        double mag2;

        double intensityTot =0.0;

        // First layer: from xmin up to 0
        for(x =xmin; x<=0.0; x=x+dx){
            // Region 0 samples use only the forward wave, with Af fixed at 1.
            mag2 = cMath.cMul(Af,cMath.cExp(cMath.rcMul(x, cMath.cMul(ima,kz[0])))).magsq();
            ne2_top = cMath.cAdd(ne2_top, cMath.rcMul(mag2, cMath.cMul(n[0],n[0])));
            intensityTot += mag2;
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
                // Local coordinate x restarts at 0 at the top of each inner region.
                for(x =0.0; x<=d[i-1]; x=x+dx){
                    mag2 = cMath.cAdd(
                                    cMath.cMul(AfNew,cMath.cExp(cMath.rcMul(x, cMath.cMul(ima,kz[i])))),
                                    cMath.cMul(AbNew,cMath.cExp(cMath.rcMul(x, cMath.cMul(negima,kz[i]))))).magsq();
                    ne2_top=cMath.cAdd(ne2_top, cMath.rcMul(mag2, cMath.cMul(n[i],n[i])));
                    intensityTot += mag2;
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
                    // Here the last region sums both amplitudes, while the closed-form routines
                    // keep only the backward one.
                    mag2 = cMath.cAdd(
                                    cMath.cMul(AfNew,cMath.cExp(cMath.rcMul(x, cMath.cMul(ima,kz[i])))),
                                    cMath.cMul(AbNew,cMath.cExp(cMath.rcMul(x, cMath.cMul(negima,kz[i]))))).magsq();
                    ne2_top=cMath.cAdd(ne2_top, cMath.rcMul(mag2, cMath.cMul(n[i],n[i])));
                    intensityTot += mag2;
                }
			}

		}

		// Divide the two to get ne_tot^2
		neq_TE=cMath.cSqrt(cMath.cDiv(ne2_top,new cNum(intensityTot, 0.0)));
		return neq_TE;
	}


    /**
     * TM equivalent index. It uses the same closed-form integrals, with the TM transfer factor
     * (n_i/n_{i−1})² on the kz ratio, but weights each region by 1/n². So neq² = Σ∫|H|² /
     * Σ∫|H|²/n², which puts ne2_bot over ne2_top. The result is stored in neq_TM.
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
            // TM matching: continuity of the field and of its derivative divided by n² puts ne2ln
            // = (n_i/n_{i−1})² in front of kz[i−1]/kz[i].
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
        return neq_TM;
    }

	//	TM confinement of every layer, returning the sum over all of them.
	private static cNum getConfinesTM(cNum[] kx2) {

		// Each region's ∫|Hy|² is weighted by Re(βTM/(k n_i)²), using ksqbulk from the last mode
		// search. confinesTM[i] holds the weighted value, and the return value is their sum.
		int i;

		cNum Am = new cNum(1.0d, 0.0d);
		cNum Am1= Am;
		cNum Bm = new cNum(0.0d, 0.0d);

		cNum i_kx,i_kx_conj;
		cNum total = new cNum(0.0d, 0.0d);

		double weight;
		double totalthick=0.0d;

		// Weight for region 0; for example, β = 13.2, k = 4.08 and n = 3.17 give 13.2/167.3 ≈
		// 0.079.
		weight = (cMath.cDiv(betaTM,ksqbulk[0])).re;

		i_kx = cMath.cMul(ima,kx2[0]);
		i_kx_conj = i_kx.conj();

		confinesTM[0] = cMath.rcMul( weight , cMath.cDiv(cMath.cMul(Am, Am1), (cMath.cAdd(i_kx, i_kx_conj))) );
		total = cMath.cAdd(total,confinesTM[0]);

		for (i = 1; i < REGIONS; i++) {

			confinesTM[i] = cZero;

			weight = (cMath.cDiv(betaTM,ksqbulk[i])).re;
			cNum nz = cMath.cDiv(cMath.cMul(n[i],n[i]),cMath.cMul(n[i-1],n[i-1]));
			double dprev=0;
			if (i >1 ){dprev=d[i-2];}

			//	Move our definitions across the barrier
			cNum Am2 = cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul(cMath.cMul( Am , cMath.cExp(cMath.rcMul(dprev,cMath.cMul(ima,kx2[i-1])))), cMath.cAdd(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) , cMath.cMul(cMath.cMul( Bm , cMath.cExp(cMath.rcMul(dprev,cMath.cMul(negima,kx2[i-1])))), cMath.cSub(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) ));
			cNum Bm2 = cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul(cMath.cMul( Am , cMath.cExp(cMath.rcMul(dprev,cMath.cMul(ima,kx2[i-1])))), cMath.cSub(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) , cMath.cMul(cMath.cMul( Bm , cMath.cExp(cMath.rcMul(dprev,cMath.cMul(negima,kx2[i-1])))), cMath.cAdd(cUnit,cMath.cMul(nz,cMath.cDiv(kx2[i-1],kx2[i])))) ));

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
				if ((temp.re==0)&&(temp.im==0)) {
					temp=cMath.rcMul( d[i-1] , cMath.cMul( Am2 , Am2_conj) );
				}else{
					temp = cMath.cMul( cMath.cDiv( cMath.cMul(Am2,Am2_conj) , cMath.cAdd(i_kx2,i_kx2_conj) ) , cMath.cSub( cMath.cExp( cMath.rcMul( d[i-1] , cMath.cAdd(i_kx2,i_kx2_conj) ) ), cUnit ) );
				}
				confinesTM[i] = cMath.cAdd( confinesTM[i] , temp );

				temp = cMath.cSub(i_kx2,i_kx2_conj);
				if ((temp.re==0)&&(temp.im==0)){
					temp = cMath.rcMul( d[i-1] , cMath.cMul( Am2 , Bm2_conj ) );
				}else{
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
					temp = cMath.cMul( cMath.cDiv( cMath.cMul(Bm2_conj,Bm2).neg() , cMath.cAdd(i_kx2_conj,i_kx2) ) , cMath.cSub( cMath.cExp( cMath.rcMul( -d[i-1] , cMath.cAdd(i_kx2_conj,i_kx2) ) ), cUnit ) );
				}
				confinesTM[i] = cMath.cAdd( confinesTM[i] , temp );

				confinesTM[i] = cMath.rcMul( weight , confinesTM[i] );
				total = cMath.cAdd(total,confinesTM[i]);

				totalthick= totalthick + d[i-1];


			} else if ( i == (REGIONS-1) ) {
				// 	Use Bm2 only for i = REGIONS - 1		(confinement in the cladding)

				cNum temp;
				// Last region: only the backward wave Bm2, integrated to infinity.
				temp = cMath.cMul(Bm2,Bm2_conj);
				temp = cMath.cDiv( temp , cMath.cAdd(i_kx2_conj,i_kx2) );
				confinesTM[i] = temp;
				confinesTM[i] = cMath.rcMul( weight , confinesTM[i] );
				total = cMath.cAdd(total,confinesTM[i]);



			}

			//	Now substitute to generate new Am and Bm for the next layer step
			Am = Am2;
			Bm = Bm2;
		}

		return total;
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

		// z is sampled from firstlayerSmin to 0, from 0 to d in each inner region, and from 0 to
		// lastlayerSmax − totalthick in the last region. So lastlayerSmax is measured from the top
		// interface, and Szstep must be positive.
		int i;
		double z;
		double area_n2_denom=0;
		cNum area_ki_denom = new cNum(0.0d, 0.0d);
		cNum term, field;
		cNum Am = new cNum(1.0d, 0.0d);
		cNum Bm = new cNum(0.0d, 0.0d);

		//	Sum the field over the first layer, from s = firstlayerSmin up to 0
		for(z = + firstlayerSmin ; z <= 0.0d ; z += + Szstep ){
			field = cMath.cMul( Am , cMath.cExp( cMath.rcMul( z , cMath.cMul(ima,kx2[0])) ) );
			area_n2_denom += field.magsq();
			term = ( cMath.cDiv(new cNum (field.magsq(),0.0), cMath.cMul(n[0],n[0])) );
			area_ki_denom = cMath.cAdd( area_ki_denom , term );			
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

					field =  cMath.cAdd(cMath.cMul( Am2 , cMath.cExp( cMath.rcMul( z , cMath.cMul( ima,kx2[i]) ) ) ),
											 cMath.cMul( Bm2 , cMath.cExp( cMath.rcMul( z , cMath.cMul(negima,kx2[i]) ) ) )  );

					area_n2_denom += field.magsq();
					term = cMath.cDiv( new cNum(field.magsq(),0.0) , cMath.cMul(n[i],n[i]) ) ;
					area_ki_denom = cMath.cAdd( area_ki_denom , term );
				}

				totalthick = totalthick +d[i-1];
				Am = Am2;
				Bm = Bm2;

			} else {
							//	Condition for "infinite" cladding layer

				for( z = 0.0d ; z <= lastlayerSmax - totalthick ; z += Szstep ) {
					field =  cMath.cAdd(cMath.cMul( Am2 , cMath.cExp( cMath.rcMul( z , cMath.cMul( ima,kx2[i]) ) ) ),
											 cMath.cMul( Bm2 , cMath.cExp( cMath.rcMul( z , cMath.cMul(negima,kx2[i]) ) ) )  );

					area_n2_denom += field.magsq();
					term = cMath.cDiv( new cNum(field.magsq(),0.0) , cMath.cMul(n[i],n[i]) ) ;
					area_ki_denom = cMath.cAdd( area_ki_denom , term );

				}				


			} 

		}
			
		// Stores and returns √(Σ|F|² / Σ|F|²/n²), overwriting neq_TM.
		neq_TM = cMath.cSqrt(cMath.cDiv(new cNum (area_n2_denom,0.0), area_ki_denom));
		return neq_TM;
	}

	/**
	 * Total TE reflectance with the guide replaced by neq_TE. Each spectral component is reflected
	 * by the plane-wave coefficient ρ = (g−Y)/(g+Y), with g = √(k²neq²−s²) and Y the coating
	 * admittance, and the result is Σ|F·ρ|²/Σ|F|². It sets neq_TE.
	 */
	public static double getReflTETotalVass(){

		//		TE PARAMETER DEFINITION AREA
		cNum s2 = new cNum(0.0d, 0.0d);
		cNum one = new cNum(1.0d, 0.0d);
			
		int i;
		double s=0.0d, ds = 0.0d;			//<- ds = sstep
		cNum Sz = new cNum(0.0d, 0.0d);		//<- Starting point for s

		//	Using Vassallo's definition!!!
		neq_TE = getFictLayerVassalloTE(kxTE);
			
		// k²neq², the squared wavenumber of the equivalent medium.
		cNum kz2= cMath.cMul( k0sq , ( cMath.cMul(neq_TE,neq_TE) ) );
		cNum FTE;

		//	Let's fix here the values of the different layers
		for (i = 0; i<COATINGS;i++){
			ksqc[i] = new cNum( k0sq.re * Math.pow(nc[i],2) , 0.0d );
			etap[i] = 1.0;
		}
		
		//	Start of calculation
		double numerator = 0.0d;
		double denominator = 0.0d;
		cNum reflected;
		// The integration range is ±Smax_beta·|βTE| with step Sstep_beta·|βTE|.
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
			// Exit-medium wavenumber on the branch with Im ≤ 0, as for every root in these
			// routines.
			if (gammap[0].im>0.0d){ gammap[0] = gammap[0].neg(); }
			cNum ggG = gammap[0];

			for (i = 1; i<COATINGS;i++){
				gammap[i]= cMath.cSqrt( cMath.cSub(ksqc[i] , s2) );
				if (gammap[i].im>0.0d){ gammap[i] = gammap[i].neg(); }
				// Same admittance transfer through coating i as in getReflTEmode.
				cNum r01= cMath.cDiv( cMath.cSub( gammap[i], cMath.rcMul( etap[i] , ggG ) )  , cMath.cAdd( gammap[i], cMath.rcMul( etap[i],ggG ) ));
				cNum et2 = cMath.cExp( cMath.rcMul( 2*tc[i], (cMath.cMul(ima,gammap[i]))  ));
				ggG = cMath.cMul( gammap[i] , cMath.cDiv( cMath.cSub(et2,r01) , cMath.cAdd(et2,r01) ) ); 
			}
			
			cNum ggGpre = cMath.cSqrt( cMath.cSub(kz2 , s2) );
			if (ggGpre.im>0.0d){ ggGpre = ggGpre.neg(); }
			// Multiplying by one leaves Y unchanged; the TM version uses etaIN in this place.
			cNum ggGpre2 = cMath.cSub( ggGpre, cMath.cMul(one,ggG) );
			ggGpre2 = cMath.cDiv( ggGpre2 ,  cMath.cAdd( ggGpre, cMath.cMul(one,ggG) ) );
			
			reflected = cMath.cMul( FTE , ggGpre2 );	
			numerator  = numerator + reflected.magsq();
			denominator= denominator + FTE.magsq();	
			s = s + ds;

		}
		// This is a |F|²-weighted mean of |ρ|², so it lies between the smallest and largest |ρ|²
		// sampled.
		return numerator / denominator;
	} 


	/**
	 * Modal TE reflection with the same ρ, averaged as an amplitude: Σ|F|²ρ/Σ|F|². Since the
	 * squared magnitude of a weighted mean never exceeds the weighted mean of squared magnitudes,
	 * |result|² never exceeds getReflTETotalVass for the same state.
	 */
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

			// Weights are |F|², so only the spectrum's magnitude matters.
			cladding = cMath.cAdd( cladding , cMath.rcMul( fourier , ggGpre2 ) );
			Pe = Pe + fourier;
			s = s + ds;
		}
		// Dividing by a real total gives the weighted mean of ρ.
		return cMath.cDiv(cladding,new cNum ( Pe , 0.0d ) );
	} 


	/**
	 * TM version of getReflTETotalVass. It uses ρ = (g − κY)/(g + κY) with κ =
	 * k²neq_TM²/(k²nc_last²), weights from getTMFourier, and returns Σ|F·ρ|²/Σ|F|². It sets
	 * neq_TM.
	 */
	public static double getReflTMTotalVass(){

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

		//	Start of calculation
		double numerator = 0.0d;
		double denominator = 0.0d;
		cNum reflected;
		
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
			// The TM plane-wave coefficient compares g with the scaled admittance κY.
			cNum ggGpre2 = cMath.cSub( ggGpre, cMath.cMul(etaIN,ggG) );
			ggGpre2 = cMath.cDiv( ggGpre2 ,  cMath.cAdd( ggGpre, cMath.cMul(etaIN,ggG) ) );

			//	Accumulating values for numerator and denominator
			reflected = cMath.cMul( FTM , ggGpre2 );	
			numerator  = numerator + reflected.magsq();
			denominator= denominator + FTM.magsq();	
			s = s + ds;
		}

		//	End big calculation
		return numerator / denominator;
	}

	//  REFLECTIVITY MEASURING THE TM FOURIER   
	public static cNum getReflTMmodeVass(){

		//		TM PARAMETER DEFINITION AREA
		cNum s2 = new cNum(0.0d, 0.0d);

		// Amplitude mean Σ|F|²ρ/Σ|F|² with the TM ρ. As for TE, |result|² never exceeds
		// getReflTMTotalVass for the same state.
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
		return cMath.cDiv(cladding , new cNum( denominator , 0.0d ));
	}



	//	###################
	//	### FICT WG Fourier spectrum propagation constant
	//	###################
	public static cNum getFictLayerTE() {

		//		TE PARAMETER DEFINITION AREA
		cNum s2 = new cNum(0.0d, 0.0d);

		// Returns the |F|²-weighted mean of β² + s² over the spectrum, a complex effective squared
		// wavenumber. If all the weight sat at s = 0 it would equal β².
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
			value = cMath.cAdd( value , cMath.rcMul( fourier.magsq() , cMath.cAdd(betasqTE,s2)  ) );
			value_denom += fourier.magsq();

			s = s + ds;
		}
		return cMath.cDiv(value , new cNum(value_denom,0.0d) );
	}

   /**********************************************************************
    *
    *  Get Fictive Layer TM (using global variable betaTM):
    *  average of betasqTM + s^2 weighted by the TM Fourier spectrum |E(s)|^2
    **********************************************************************/

   public static cNum getFictLayerTM(){
      // Same weighted mean as getFictLayerTE, using getTMFourier and betaTM; the loop variable
      // imin is the sample position itself.
      cNum s, sq, numer;
      s = new cNum( 0., 0.);
      sq = new cNum( 0., 0.);
      numer = new cNum( 0., 0.);
      double denom;
      double iItemp;

      denom = 0.0;

      double imin = -Smax_beta*betaTM.mag();
      double imax =  Smax_beta*betaTM.mag();
      double Sstep = Sstep_beta*betaTM.mag();

      for(; imin<= imax; imin = imin+Sstep ){
         s.re = imin;
         sq = cMath.cMul( s, s);
         iItemp = getTMFourier( s, kxTM, n).magsq();
         numer =  cMath.cAdd( numer, cMath.rcMul ( iItemp, cMath.cAdd( betasqTM, sq)));
         denom = denom + iItemp;
      }
      return cMath.cDiv( numer, new cNum( denom, 0.0));
   }

   /**********************************************************************
    *
    *  Integral of |E_TE(s)|^2 over s in [-Smax_beta|betaTE|, Smax_beta|betaTE|]
    *  (rectangle rule with step Sstep_beta|betaTE|)
    *
    **********************************************************************/

   public static double NormFTTE(){
       // Integrates |F_TE|² over the same range and step as the reflection routines.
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
       // Multiplying the plain sum by the step makes it a rectangle-rule integral, unlike the
       // reflection routines, whose ratios cancel the step.
       return denom*Sstep;
   }

   //**************************************
   //  Thickness of region i-1, the layer before interface i (d[0] is region 1)
   //**************************************
   private static double nefieldThickness( int i)
   {
      // Valid only for i ≥ 2, because region 1's predecessor is the half-space region 0; NormTE
      // calls it only for i > 1.
      return d[i-2];
   }

   //**************************************
   //  NormTE: integral of the TE field intensity over all layers
   //**************************************
   private static cNum NormTE( cNum[] nefield)
   {
      // Closed-form ∫|E|² over all regions for the TE field with unit forward amplitude in region
      // 0, computed the same way as the total of getConfinesTE.
      cNum eOne;
      cNum eTwo;
      cNum eiOne;
      cNum eiTwo;
      cNum eTwoc;
      cNum eiTwoc;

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
        // Region 0 integral 1/(ikz + conj(ikz)) with unit amplitude.
        norma = cMath.cAdd( norma, cMath.cDiv( cMath.cMul( eOne, eOne), cMath.cAdd( iknc, iknc1)));

        zsum = 0.0;
        Leff = 0.0;

	    for(int i = 1; i<(REGIONS); i++) {
            if(i>1) Leff = nefieldThickness( i);

          // Transfer of the forward and backward waves across the interface
            temp1 = cMath.cMul( eOne, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( ima, nefield[i-1]))));
            temp2 = cMath.cMul( eiOne, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( negima, nefield[i-1]))));
            temp3 = cMath.cDiv( nefield[i-1], nefield[i]);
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
                  temp2 = cMath.cMul( cMath.cDiv( cMath.cMul( eiTwoc, eiTwo).neg(), cMath.cAdd( iknc1, iknc)), temp3);
               }
               norma = cMath.cAdd( norma, temp2);

               zsum = zsum + d[i-1];
               eOne = eTwo;
               eiOne = eiTwo;
	    	} else
       		{ // LAST LAYER
          	// Last region: only the backward wave, integrated to infinity.
          	norma = cMath.cAdd( norma, cMath.cDiv( cMath.cMul( eiTwo, eiTwoc), cMath.cAdd( iknc1, iknc)));
       		}
		}

        return norma;

   }


   /** *********************************************************************
    *
    *  Save TE Mode Data:
    *  z(um), mode-intensity, Re(Ey) (single plot)
    *  or z(um), mode-intensity, Re(Ey*exp(i 2pi m/multiplots)) for m = 1..multiplots
    *
    *************************************************************************/
   private static void saveTEModeData( String outputfilename, cNum nmode, cNum normTE,cNum[] kz,
               double zmin, double zmax, double dz)
   {
      // Writes a header describing the structure and search, then one row per z: position, |Ey|²
      // scaled by Re(normTE), and either Re(Ey) or multiplots phase-rotated real parts. Ey is
      // rebuilt region by region from a unit forward amplitude in region 0.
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

         ouputfilepw.println( "TE Mode Index" + " \t" + nmode.re + "\t" + nmode.im);
         // dB/cm is 10·log10(e) ≈ 4.343 times the loss in cm⁻¹; for example, 0.82 cm⁻¹ is about
         // 3.6 dB/cm.
         ouputfilepw.println( "Mode attenuation: " + df2.format( -2.0*k*nmode.im*10000) + " cm-1     " + df2.format(-10.*Math.log10( Math.exp( 1.))*2.0*k*nmode.im*10000) + " dB/cm");
         ouputfilepw.println();

         ouputfilepw.println( "Wavelength(um)" + " \t" + lambda);
         ouputfilepw.println( "--- Layer Thicknesses (um) ---");
         // Only inner regions have thicknesses, REGIONS−2 of them.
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
        	for (zpos = zmin; zpos <= 0.; zpos = zpos + dz){
           	// Region 0 holds only the forward wave, Ef = 1, for z ≤ 0.
           	temp0 = cMath.cMul( Ef, cMath.cExp( cMath.rcMul( zpos, cMath.cMul( ima, kz[0]))));
           	// Re(E·conj(normTE·E)) equals |E|²·Re(normTE).
           	modeint = cMath.cMul( temp0, cMath.cMul( normTE, temp0).conj()).re; // Module square times normalization
           	if( multiplots == 1){
         		ouputfilepw.println(df2.format( zpos) + "\t" + df2.format( modeint) + "\t" + df2.format( temp0.re));
               } else{
		   					ouputfilepw.print( df2.format( zpos) + "\t" + df2.format( modeint) + "\t");
		   					for ( int m=1; m<=multiplots; m++){
			   					// Copy m is Re(E·exp(2πi·m/multiplots)). With multiplots = 4 the
			   					// phases are 90°, 180°, 270° and 360°, so the last copy equals
			   					// Re(E).
			   					temp1 = new cNum( 0., 2*Math.PI/multiplots*m);
			   					ouputfilepw.print( df2.format( cMath.cMul( temp0, cMath.cExp( temp1)).re) + "\t");
		   					}
               	ouputfilepw.println();
         		} // end multiplots check
	     }

	     zpos = 0.;		// position of the current interface
	     Leff = 0.;

	     // zpos tracks the top of region i. A point on an interface can be written twice, as the
	     // end of one layer and the start of the next.
	     for (int i=1; i <REGIONS;i++){
        		if (i>1)
           	Leff = d[i-2];
        		// Interface transfer with r = kz[i-1]/kz[i]: forward = ½[F·e^{ikL}(1+r)
        		// + B·e^{-ikL}(1−r)], and the backward amplitude swaps (1+r) and (1−r). This keeps
        		// Ey and dEy/dz continuous. Leff is the thickness of layer i-1, so the amplitudes
        		// are first carried to its far side.
        		temp3= cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul( cMath.cMul( Ef, cMath.cExp( cMath.rcMul( Leff, cMath.cMul(ima,kz[i-1])))), cMath.cAdd( cUnit,cMath.cDiv(kz[i-1],kz[i]))), cMath.cMul( cMath.cMul( Eb,cMath.cExp(cMath.rcMul( Leff, cMath.cMul(negima, kz[i-1])))),cMath.cSub( cUnit, cMath.cDiv( kz[i-1], kz[i])))));
        		temp3b= cMath.rcMul( 0.5 , cMath.cAdd( cMath.cMul( cMath.cMul( Ef,cMath.cExp(cMath.rcMul( Leff, cMath.cMul( ima,kz[i-1])))), cMath.cSub( cUnit, cMath.cDiv( kz[i-1], kz[i]))) , cMath.cMul( cMath.cMul( Eb, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( negima,kz[i-1])))),cMath.cAdd( cUnit,cMath.cDiv( kz[i-1], kz[i])))));

				if (i < REGIONS-1) {													// mid-layers
				   for ( zlayer=0.; zlayer <= d[i-1]; zlayer = zlayer + dz){
					   temp0= cMath.cAdd( cMath.cMul( temp3, cMath.cExp( cMath.rcMul( zlayer, cMath.cMul( ima,kz[i])))) , cMath.cMul( temp3b,cMath.cExp( cMath.rcMul( zlayer, cMath.cMul( negima, kz[i])))));		// Total field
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
					// Move zpos to the next interface and make this region's amplitudes the source
					// for the next transfer.
					zpos = zpos + d[i-1];
			  		Ef=temp3; Eb=temp3b;
				}	else 													// last layer
         		{
			  		// The upper limit is measured from the last interface; no rows are written if
			  		// zmax < zpos.
			  		for (zlayer=0.; zlayer <= zmax-zpos; zlayer=zlayer +dz)
			  		{
				  		temp0= cMath.cAdd( cMath.cMul( temp3, cMath.cExp( cMath.rcMul( zlayer, cMath.cMul( ima,kz[i])))) , cMath.cMul( temp3b,cMath.cExp( cMath.rcMul( zlayer, cMath.cMul( negima, kz[i])))))	;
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
        	// Closing again in finally does nothing more, because PrintWriter ignores a second
        	// close.
        	ouputfilepw.close();										// End of file

		}catch( IOException iox) {
     		System.out.println("Couldn't write file \"" + outputfilename + "\": " + iox.getMessage());
  		}finally {
      	if( ouputfilepw != null) {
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
   private static cNum getTEFourier( cNum kx, cNum[] kz)
   {

 		// Closed-form Fourier transform of the unnormalised TE field, region by region. Region 0
 		// gives −i/(kz0 − kx) from ∫ over z < 0 of e^{i(kz0−kx)z}. Each inner region adds its
 		// forward and backward integrals shifted by exp(−i·kx·zpos), and the last region adds
 		// −i·Eb/(kz+kx). The parameter kx hides the static kx array inside this method.
 		cNum Ef, Eb, Eft, Ebt;
      cNum temp0, temp1, temp2, temp3;
		Ef = new cNum( 1., 0.);
      Eb = 	new cNum( 0., 0.);

      double Leff = 0.;
      double zpos = 0.;		// position of the current interface
      cNum term1b;
      cNum [] Fxr;
      Fxr = new cNum [REGIONS];
      temp1 = cMath.cSub( kz[0], kx);
      // This converges for real kx because Im kz[0] < 0 on the decaying branch.
      Fxr[0] = cMath.cMul( negima, cMath.cDiv( Ef, temp1)); 	// -i/(kz[0]-kx)

		for (int i=1; i < REGIONS ;i++) {
			if (i>1)Leff= d[i-2];

			// Field amplitudes behind the interface
			temp1= cMath.cMul( Ef, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( ima, kz[i-1]))));
			temp2= cMath.cMul( Eb, cMath.cExp( cMath.rcMul( Leff, cMath.cMul( negima, kz[i-1]))));
			// TE matching uses the plain wavenumber ratio, as in the mode search and the profile
			// writer.
			temp3= cMath.cDiv( kz[i-1], kz[i]); // n/n
			Eft= cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul( temp1, cMath.cAdd( cUnit, temp3)), cMath.cMul( temp2, cMath.cSub( cUnit, temp3))));
			Ebt= cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul( temp1, cMath.cSub( cUnit, temp3)), cMath.cMul( temp2, cMath.cAdd( cUnit, temp3))));

			// FOR MID-LAYERS
			if (i < REGIONS-1) {
			term1b = cMath.cSub( kz[i], kx);
			temp0= cMath.cAdd ( kz[i],kx);    												// kn+k
			// Closed forms of ∫0^d e^{i(kn−kx)z}dz and ∫0^d e^{−i(kn+kx)z}dz. kx must differ from
			// kz[i] and −kz[i], which are the denominators.
			temp1 = cMath.cMul( cMath.cSub( cMath.cMul( Eft, cMath.cExp( cMath.rcMul( d[i-1], cMath.cMul( ima, term1b)))), Eft), cMath.cDiv( negima, term1b));
			temp2 = cMath.cMul( cMath.cSub( cMath.cMul( Ebt, cMath.cExp( cMath.rcMul( d[i-1], cMath.cMul( negima, temp0)))), Ebt), cMath.cDiv( ima, temp0));
			// exp(−i·kx·zpos) moves the region's local integral, taken from its own top at 0, to
			// its global position.
			Fxr[i]= cMath.cMul( cMath.cExp( cMath.rcMul( zpos, cMath.cMul( negima, kx))), cMath.cAdd( temp1, temp2));
			zpos = zpos + d[i-1];
			Ef = Eft;
			Eb = Ebt;
    		} else {
			    term1b = cMath.cAdd( kz[i], kx);
				// The last region keeps only the backward wave: ∫ from 0 to ∞ of
				// Ebt·e^{−i(kz+kx)z} = −i·Ebt/(kz+kx).
				Fxr[i]= cMath.cMul( cMath.cExp( cMath.rcMul( zpos, cMath.cMul( negima, kx))), cMath.cDiv( cMath.cMul( negima, Ebt), term1b));	// final beam
    		}
		}

      temp0 = new cNum( 0., 0.);                  //    now summation
      // The transform is the sum of all region contributions.
      for( int ijt=0; ijt<REGIONS; ijt++)
				temp0 =  cMath.cAdd( temp0, Fxr[ijt]);
      return temp0;
   }

   /** *********************************************************************
    *
    *  Save TE Wavevector Fourier transform E(kx):
    *  kx, Re E(kx), Im E(kx)
    *
    *************************************************************************/
   private static void saveTEFourierTransform( String outputfilename, cNum nmode, cNum[] kz,
               double Smax, double Sstep)
   {
      // Writes a structure header, then rows of kx, Re F and Im F from −Smax to Smax; nmode is
      // used only in the header.
      PrintWriter ouputfilepw = null;
      cNum kx, temp4;
      kx = new cNum( 0., 0.);

      try {
         ouputfilepw = new PrintWriter( new BufferedWriter ( new FileWriter( outputfilename)));
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
         ouputfilepw.println(sdf.format(new Date()));
         ouputfilepw.println();

         ouputfilepw.println( "TE Mode Index" + " \t" + nmode.re + "\t" + nmode.im);
         ouputfilepw.println( "Mode attenuation: " + df2.format( -2.0*k*nmode.im*10000) + " cm-1     " + df2.format(-10.*Math.log10( Math.exp( 1.))*2.0*k*nmode.im*10000) + " dB/cm");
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

			// Rounding of the repeated step decides whether +Smax itself is written.
			for( double imin = -Smax; imin<=Smax; imin = imin +Sstep){
				kx.re = imin;
				temp4 = getTEFourier( kx, kz);
				ouputfilepw.println( imin + "      " + temp4.re + "    " + temp4.im);
			}
			ouputfilepw.close();
		}catch( IOException iox) {
			System.out.println("Couldn't write file \"" + outputfilename + "\": " + iox.getMessage());
		}finally {
			if( ouputfilepw != null) {
	 			ouputfilepw.close();
			}
		}
	}

  /**
   * TM counterpart of getTEFourier. It uses the same region integrals with the TM transfer factor
   * (n_i/n_{i−1})² and divides each region's part by n_i. getTMFourierHy skips that division, and
   * getTMFourierHyEpsilon divides by n_i² instead.
   */
  private static cNum  getTMFourier( cNum kxveff, cNum[] kz, cNum[] n )
  { // Return TM Fourier transform

              cNum Axm1= new cNum( 1.0, 0.0 ) ;
              cNum Bxm1= new cNum( 0.0, 0.0 ) ;
              cNum Ax = new cNum( 0.0, 0.0 ) ;
              cNum Bx = new cNum( 0.0, 0.0 ) ;
              cNum[] Fxr= new cNum[REGIONS] ;
              cNum term1 = new cNum( 0.0, 0.0 ) ;
              cNum term2= new cNum( 0.0, 0.0 ) ;
              cNum sumterm = new cNum( 0.0, 0.0 ) ;
              cNum nratio= new cNum( 0.0, 0.0 ) ;
              double z= 0.0 ;
              double x= 0.0 ;




              cNum kzminus_Bulk0= cMath.cSub( kz[0], kxveff ) ;  
              // Region 0: −i/(kz0 − kx), divided by n[0].
              Fxr[0]= cMath.cDiv(  cMath.cMul( negima, cMath.cDiv( Axm1, kzminus_Bulk0 ) ),  n[0]  ) ; 
              sumterm= cMath.cAdd( sumterm, Fxr[0] ) ;



              for ( int i=1; i<REGIONS; i++ ) 
              { // Convert amplitudes and components of layer i-1 to i
                //   z is the thickness of layer i-1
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
                  // x is the global top of region i; the factor exp(−i·kx·x) shifts the local
                  // integral there.
                  Fxr[i] = cMath.cDiv( cMath.cMul(cMath.cExp(cMath.rcMul(x,cMath.cMul(negima,kxveff))),cMath.cAdd(term1,term2)), n[i]) ; 
                  x = x + d[i-1] ; 
                  Axm1= Ax ; 
                  Bxm1= Bx ; 
              }
              else
              { // Last layer is substrate
                 cNum kzplus_Bulk0= cMath.cAdd( kz[i], kxveff ) ;
                 Fxr[i]= cMath.cDiv( cMath.cMul(cMath.cExp(cMath.rcMul(x,cMath.cMul(negima,kxveff))),cMath.cDiv(cMath.cMul(negima,Bx),kzplus_Bulk0)), n[i] ) ;        
              } 
 	      sumterm= cMath.cAdd(sumterm, Fxr[i]) ;
              } 

      return sumterm ;




  } // end getTMFourier()





  /**
   * Fourier transform of Hy itself, with the same amplitudes as getTMFourier. The TM far-field
   * routines and getReflTMmodeVass1988 use it.
   */
  private static cNum  getTMFourierHy( cNum kxveff, cNum[] kz, cNum[] n )
  { // Return TM Fourier transform of Hy
              cNum Axm1= new cNum( 1.0, 0.0 ) ;
              cNum Bxm1= new cNum( 0.0, 0.0 ) ;
              cNum Ax = new cNum( 0.0, 0.0 ) ;
              cNum Bx = new cNum( 0.0, 0.0 ) ;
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

      return sumterm ;




  } // end getTMFourierHy()






  /**
   * Transform of Hy/n², the partner of getTMFourierHy in getReflTMmodeVass1988 and
   * getFarFieldTMButler1974.
   */
  private static cNum  getTMFourierHyEpsilon( cNum kxveff, cNum[] kz, cNum[] n )
  { // Return TM Fourier transform of Hy/epsilon


              cNum Axm1= new cNum( 1.0, 0.0 ) ;
              cNum Bxm1= new cNum( 0.0, 0.0 ) ;
              cNum Ax = new cNum( 0.0, 0.0 ) ;
              cNum Bx = new cNum( 0.0, 0.0 ) ;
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

      return sumterm ;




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
    // Writes rows of x, Re F and Im F for x from −xmax to xmax; keff only labels the header.
    PrintWriter out = null;
    double x = 0;

    // PrintWriter does not throw on write errors, so only a failure to open the file reaches the
    // catch, which reports it. Closing a PrintWriter twice on success has no further
    // effect.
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




      // Write out data points
      cNum xveff=new cNum( 0.0, 0.0 ) ;

      // Rounding of the repeated step decides whether +xmax is written.
      for(x=-xmax;x<=xmax;x+=dx)
      {
        xveff.re=x;

        cNum Fxe= getTMFourier( xveff, kz, n ) ;
        


      out.println(x + "      " + Fxe.re + "    " + Fxe.im);
      }

      // Close the file
      out.close();
    } // end try
    catch (IOException ex)
    {
      System.out.println("Couldn't write file \"" + filename + "\": " + ex.getMessage());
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
    // Rebuilds Hy region by region from a unit amplitude in region 0 using the TM transfer. Each
    // row holds position, intensity, and Re(Hy) or its phase-rotated copies.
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
        // With kzsq = betaTM, the intensity column is |Hy|²·Re(β/(k n_i)²), the same weight
        // getConfinesTM uses.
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
             cNum phase = new cNum( 0.0, 2.0*Math.PI/multiplots*j ) ;
             out.print( df2.format( cMath.cMul( HyVpM, cMath.cExp( phase ) ).re ) + "\t" ) ;
           }
           out.println() ;
        } // end if
      } // end for


      double Toffset = 0;         // Position of the start of the current layer
      double dprev = 0.0;         // Thickness of the previous layer

      for ( int i=1; i<REGIONS; i++ ) 
      { // Amplitudes of layer i from those of layer i-1
	// Same TM matching as getTMFourier, with (n_i/n_{i−1})² on the kz ratio.
	cNum nratio = cMath.cDiv( cMath.cMul( n[i], n[i] ), cMath.cMul( n[i-1], n[i-1] ) ) ;
        if( i>1 )
          dprev = d[i-2] ;
        cNum AxV = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(AxVpM,cMath.cExp(cMath.rcMul(dprev,cMath.cMul(ima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(BxVpM,cMath.cExp(cMath.rcMul(dprev,cMath.cMul(negima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ;
        cNum BxV = cMath.rcMul( 0.5, cMath.cAdd( cMath.cMul(cMath.cMul(AxVpM,cMath.cExp(cMath.rcMul(dprev,cMath.cMul(ima,kz[i-1])))),cMath.cSub(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))), cMath.cMul(cMath.cMul(BxVpM,cMath.cExp(cMath.rcMul(dprev,cMath.cMul(negima,kz[i-1])))),cMath.cAdd(cUnit,cMath.cMul(nratio,cMath.cDiv(kz[i-1],kz[i])))) ) ) ;

        if ( i<REGIONS-1 )
        { // Guide layers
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
          Toffset += d[i-1] ; 
          AxVpM = AxV ;
          BxVpM = BxV ;
        }
        else
        { // Last layer, the substrate, up to zmax
          // The upper limit is measured from the last interface, so nothing is written when zmax
          // lies inside the stack.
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
      System.out.println("Couldn't write file \"" + filename + "\": " + ex.getMessage());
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
		// The far-field intensity at angle a is |F(w·sin a)|²·|2z2/(z2+z1)|²·cos²a, with w =
		// k·nc[0], z1 from the exit medium and z2 from the equivalent index. A coarse scan finds
		// the peak, and a fine scan from the peak finds the first angle at or below half of it.
		// Twice that angle in degrees is returned, or 0 if none is found by 90°.
		cNum kx = new cNum(0.0,0.0);		// square of the transverse wavenumber
		cNum kxreal = new cNum(0.0,0.0);	// transverse wavenumber
		cNum z1;							// kz1
		cNum z2;							// kz2
		double o;
		// neq_TE is recomputed from kxTE and left in the static field.
		neq_TE = getFictLayerVassalloTE(kxTE);
		cNum betaTEsq = cMath.cMul(k0sq,cMath.cMul(neq_TE,neq_TE ));
		// k eff coatings
		for (int j=0; j< COATINGS ; j++) {
			ksqc[j] = new cNum(k0sq.re*Math.pow(nc[j],2.0),0.0);
			etap[j] = 1;
		}
		
		// w is the exit-medium wavenumber; the transverse wavevector at angle a is w·sin a,
		// reaching w at 90°.
		double w = k*nc[0];
		double farmax = 0.0;				// maximum of the far field intensity
		double omax = 0.0;					  
		double a=0;							// angle theta
		
		// farmax starts at the a = 0 value, which equals the first coarse sample, so omax moves
		// only when an off-axis sample is strictly larger.
		farmax = getTEFourier(cZero,kxTE).magsq();
		z1 =  cMath.cSqrt(ksqc[0]);
		z2 =  cMath.cSqrt(betaTEsq);
	
		farmax *= cMath.cDiv(cMath.rcMul(2.0,z2),cMath.cAdd(z2, z1)).magsq();
	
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
			
			o *= Math.pow((Math.cos(a)),2.0);
				
			if (o > farmax) {
				farmax = o;
				omax = a;
			} // end if
		} // end for
	
		// The fine scan starts at the peak and moves outward only, so it finds the half-power
		// point on the larger-angle side.
		for (a=omax; a<=Math.PI/2.0 ;  a+=DDa) {
			kxreal.re=w*Math.sin(a);
			kx=cMath.cMul(kxreal,kxreal);
			o = getTEFourier(kxreal,kxTE).magsq();
		
			z1=cMath.cSqrt(cMath.cSub(ksqc[0],kx));
			z2=cMath.cSqrt(cMath.cSub(betaTEsq,kx));
		
			o *= cMath.cDiv(cMath.rcMul(2.0,z2),cMath.cAdd(z2, z1)).magsq();
		
			
			o *= Math.pow(Math.cos(a),2.0);
		
			o /= farmax;  
	    
			// For example, a peak on the axis with the ratio first ≤ 0.5 at 10° returns 20°.
			if ( o  <= 0.5) {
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
		// Like getFarFieldTEVass, but the transmission factor is transSpol through the media
		// ksqc[0..COATINGS−1] followed by the equivalent guide medium k²neq², with tc as
		// thicknesses.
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
		
		int coatings = COATINGS+1;
		cNum[] kendala2=new cNum[coatings]; // coating layers + equivalent guide medium
		
		for ( int m = 0 ; m < COATINGS; m++ ) kendala2[m]=ksqc[m];
		 
		// The guide medium comes last. transSpol's loop reads tc[1..COATINGS−1] as the thicknesses
		// of the coatings between the exit medium and the guide.
		kendala2[coatings-1]=betaTEsq;
				
		farmax = getTEFourier(cZero,kxTE).magsq();
		// With kx² = 0 this is the stack's transmission at normal incidence.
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

		    // Transmission amplitude of a stack for a given kx². The media are kx[0..m−1] (squared
		    // wavenumbers) with kz = √(kx[i]−kx2), and the inner media have thicknesses d[1..m−2].
		    // Starting from the first interface, it adds one layer and its far interface at a
		    // time: t = tk·t·e^{−ikz d}/(1 + rk·r·e^{−2ikz d}) and r = (rk + r·e^{−2ikz d})/(1 +
		    // rk·r·e^{−2ikz d}).
		    int m = kx.length;
		    cNum[] kz = new cNum[m];
		    for (int i = 0; i < m; i++){
		    	kz[i] = cMath.cSqrt(cMath.cSub(kx[i], kx2));
		    }
		    
		    // Interface terms use (kz[i+1]−kz[i])/(kz[i+1]+kz[i]) and 2kz[i+1]/(kz[i+1]+kz[i]).
		    // With only two media the loop is skipped and t = 2kz1/(kz1+kz0), which is 1 for
		    // identical media.
		    cNum r12 = cMath.cDiv(cMath.cSub(kz[1],kz[0]),cMath.cAdd(kz[1],kz[0]));
		    cNum t12 = cMath.cDiv(cMath.rcMul(2.0,kz[1]),cMath.cAdd(kz[1],kz[0]));

		    cNum rk, tk, Ks, K2ks, t, r;
		    
		    for (int i = 1; i <= m-2; i++){
		    	
		    	rk = cMath.cDiv(cMath.cSub(kz[i+1],kz[i]),cMath.cAdd(kz[i+1],kz[i]));
		    	
		    	tk = cMath.cDiv(cMath.rcMul(2.0,kz[i+1]),cMath.cAdd(kz[i+1],kz[i]));
		    	
		    	// Single-pass phase over layer i; the round-trip phase on the next line uses twice
		    	// the thickness.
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
		    return t12;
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
		// The transmission factor is (β(1−ε)+z2(1+ε))/(z2+z1), with ε the modal field reflection
		// from getReflTEmode and z2 = √(β²−kx²). Peak and half-width search as in
		// getFarFieldTEVass.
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
		farmax = getTEFourier(cZero,kxTE).magsq();
		z1 =  cMath.cSqrt(ksqc[0]);
		z2 =  cMath.cSqrt(betasqTE);
	
		// At normal incidence z2 = β and the factor becomes 2β/(β+z1) for any ε, because the ε
		// terms cancel.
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
		// Uses the fixed factor 2β/(β+z1), with no equivalent index and no coating transmission;
		// the peak and half-width search matches getFarFieldTEVass.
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
		 // TM far field from the Hy spectrum: intensity cos²a·|H(w sin a)|²·|2z2/(z2 + A·z1)|²,
		 // with A = neq_TM²/nc[0]² and z2 from k²neq_TM². Peak and half-power search as in the TE
		 // routines; it sets neq_TM.
		 cNum kxreal=new cNum(0.0,0.0);
		 cNum z1,z2;
		 cNum A;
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
			 etap[j] = Math.pow(nc[j]/nc[j-1],2.0);
		}
		 
		 double w = k*nc[0];
		 // A = k²neq²/(k²nc0²), the permittivity ratio that TM transmission puts on the
		 // exit-medium term.
		 A=cMath.cDiv(betaTMsq, ksqc[0]);
		
		farmax = getTMFourierHy(cZero,kxTM,n).magsq();
		z1 =  cMath.cSqrt(ksqc[0]);
		z2 =  cMath.cSqrt(betaTMsq);
		farmax *= cMath.cDiv(cMath.rcMul(2.0, z2), cMath.cAdd(z2, cMath.cMul(z1, A))).magsq();
		
		// The do–while always evaluates a = 0 first, matching the for loops of the TE routines.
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
		 // A single fine scan from a = 0 stops at the first angle where the intensity falls to
		 // half of the a = 0 value, not of the peak. It uses the factor 2β/(β + z1(β²+kx²)/k1²).
		 cNum kxreal=new cNum(0.0,0.0);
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
		 A=cMath.cDiv(cMath.cAdd(betasqTM, cZero),ksqc[0]);
		 z1 =  cMath.cSqrt(ksqc[0]);
		 z2 = cMath.cMul(z1, A);
		 // At a = 0, z2 = z1·β²/k1², which gives the normalising value.
		 farmax *= cMath.cDiv(cMath.rcMul(2.0, betaTM), cMath.cAdd(betaTM, z2)).magsq();
		 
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

       /**
        * Prints 1/|r|² along the real mode-index axis from nmode_realmin to nmode_realmax in
        * pointsrea steps, using the same TE recursion as getNmodeTE, so dips show where roots lie.
        * It sets k, k0sq, ksqbulk and the scratch kx and beta, but no result fields.
        */
       public static void RinvTE()
    	{   double betaStartRe, betaTestRe, betaTestIm, rinv = 0.0;
    		cNum   refl, reflu, reflPhase, numer, denom;
    		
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
            // Real axis only: betaTestIm stays 0 and the imaginary search settings are ignored.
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
                   refl = cMath.cDiv(cMath.cSub(kx[REGIONS-2], kx[REGIONS-1]), cMath.cAdd(kx[REGIONS-2], kx[REGIONS-1]));

                   // Luneburg
                   for (int j=REGIONS-3; j>=0; j--)
                      {   reflu = cMath.cDiv(cMath.cSub(kx[j], kx[j+1]), cMath.cAdd(kx[j], kx[j+1])); 
                      	  // Round-trip phase over region j+1, thickness d[j].
                      	  reflPhase = cMath.rcMul(-2*d[j], ima);
                      	  reflPhase = cMath.cMul(reflPhase,kx[j+1]);
                      	  reflPhase = cMath.cExp(reflPhase);
                          reflPhase = cMath.cMul(refl, reflPhase);
                          numer = cMath.cAdd(reflu, reflPhase);
                          denom =  cMath.cAdd(cUnit, cMath.cMul(reflu, reflPhase));
                          refl = cMath.cDiv(numer, denom);
                       }
                   rinv =  1.0/(refl.magsq());
                   // Each row is the mode index betaTestRe/k and its 1/|r|².
                   System.out.println(df2.format(betaTestRe/k) + "        " + df3.format(rinv));
                 
            }
    	}
    
       /**
        * TM version of RinvTE, with the permittivity ratio in each interface term as in
        * getNmodeTM.
        */
       public static void RinvTM()
    	{   double betaStartRe, betaTestRe, betaTestIm, rinv = 0.0;
    		cNum   refl, reflu, reflPhase, epsRatio, numer, denom;
    		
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
                   epsRatio = cMath.cDiv(ksqbulk[REGIONS-1], ksqbulk[REGIONS-2]);
                   // Bare TM reflection at the last interface, in the same sign convention as
                   // getNmodeTM.
                   refl = cMath.cDiv(cMath.cSub(kx[REGIONS-1], cMath.cMul(epsRatio, kx[REGIONS-2])),  
                		             cMath.cAdd(kx[REGIONS-1], cMath.cMul(epsRatio, kx[REGIONS-2])));

                   // Luneburg
                   for (int j=REGIONS-3; j>=0; j--)
                      {   
                      	  epsRatio = cMath.cDiv(ksqbulk[j+1], ksqbulk[j]);   // TM crucial line !
                          // Same interface term as getNmodeTM.
                          reflu = cMath.cDiv(cMath.cSub(kx[j+1], cMath.cMul(epsRatio, kx[j])),
		                                    cMath.cAdd(kx[j+1], cMath.cMul(epsRatio, kx[j])));
                      	  reflPhase = cMath.rcMul(-2*d[j], ima);
                      	  reflPhase = cMath.cMul(reflPhase,kx[j+1]);
                      	  reflPhase = cMath.cExp(reflPhase);
                          reflPhase = cMath.cMul(refl, reflPhase);
                          numer = cMath.cAdd(reflu, reflPhase);
                          denom =  cMath.cAdd(cUnit, cMath.cMul(reflu, reflPhase));
                          refl = cMath.cDiv(numer, denom);
                       }
                   rinv =  1.0/(refl.magsq());
                   System.out.println(df2.format(betaTestRe/k) + "        " + df3.format(rinv));
                 
            }
    	}

       
       /**
        * Debug printers: one value per line, or the real and imaginary parts of each value per
        * line.
        */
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
     * Prints the structure, the last accepted wavenumbers and mode indices, and the coating
     * arrays. It reads kxTE, kxTM, betaTE and betaTM, so both polarisations need an earlier
     * accepted root.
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
     * Prints the settings that determine a run. The parameters hide the static fields of the same
     * names, while the coating loops use COATINGS, so nc and tc need at least that many entries.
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

        // Intensity is cos²θ·|H|²|H/ε|² / |kz1·H + β·H/ε|², with H and H/ε from getTMFourierHy and
        // getTMFourierHyEpsilon at kx = w·sinθ, and kz1 = w·cosθ. The coarse scan finds the peak,
        // the fine scan finds the first half-power angle, and twice that angle in degrees is
        // returned.
        double FarField = 0.0;
        cNum kxreal = new cNum(0.0, 0.0);

        for (int i=0; i<COATINGS; i++) ksqc[i] = new cNum(k0sq.re*Math.pow(nc[i],2.0), 0.0);

        for (int i=1; i<COATINGS; i++) etap[i] = Math.pow(nc[i]/nc[i-1], 2.0);
        double w = k*nc[0];

        //******************************* normal view
        cNum Hy = getTMFourierHy(cZero, kxTM, n);
        double HyMag0 = Hy.magsq();
        cNum HyEps = getTMFourierHyEpsilon(cZero, kxTM, n);
        // maxval starts at the θ = 0 value, where kz1 = w.
        double maxval = HyMag0*HyEps.magsq()
                / cMath.cAdd(cMath.rcMul(w, Hy), cMath.cMul(betaTM, HyEps)).magsq();

        double ff1 = 0.0;
        // The steps are 0.2 degrees (coarse), 0.009 degrees (fine) and 0.45 degrees. Because ff
        // accumulates in floating point, rounding decides whether pi/2 itself gets visited.
        double stepsize1 = Math.PI/900;   //coarse step in radians

        for (double ff=0.0; ff<=Math.PI/2.0; ff = ff+stepsize1) {  // coarse scan for the peak
            kxreal.re = w*Math.sin(ff);

            Hy = getTMFourierHy(kxreal, kxTM, n);
            double HyMag = Hy.magsq();
            HyEps = getTMFourierHyEpsilon(kxreal, kxTM, n);
            double HyEpsMag = HyEps.magsq();
            double kz1 = w*Math.cos(ff);

            // Same expression as the normal-view value, plus the cos²θ factor.
            double intensity = Math.pow(Math.cos(ff),2.0)*HyMag*HyEpsMag
                    / cMath.cAdd(cMath.rcMul(kz1, Hy), cMath.cMul(betaTM, HyEps)).magsq();

            if (intensity > maxval) {
                maxval = intensity;
                ff1 = ff;
            }
        }

        double stepsize2 = Math.PI/20000;      //fine step in radians
        
        for (double ff=ff1; ff<=Math.PI/2.0; ff = ff+stepsize2) {  // fine scan from the peak to the half-power point
            kxreal.re = w*Math.sin(ff);

            Hy = getTMFourierHy(kxreal, kxTM, n);
            double HyMag = Hy.magsq();
            HyEps = getTMFourierHyEpsilon(kxreal, kxTM, n);
            double HyEpsMag = HyEps.magsq();
            double kz1 = w*Math.cos(ff);

            // The ratio to the peak is tested directly; 0 is returned if it stays above one half
            // up to 90°.
            if (Math.pow(Math.cos(ff),2.0)*HyMag*HyEpsMag
                    / cMath.cAdd(cMath.rcMul(kz1, Hy), cMath.cMul(betaTM, HyEps)).magsq() / maxval <= 0.5) {
                FarField = 2.0*ff*180.0/Math.PI;
                break;
            }
        }

        double stepsize3 = Math.PI/400;

        for (double ff=0.0; ff<=Math.PI/2.0; ff = ff+stepsize3) {
            kxreal.re = w*Math.sin(ff);

            Hy = getTMFourierHy(kxreal, kxTM, n);
            double HyMag = Hy.magsq();
            HyEps = getTMFourierHyEpsilon(kxreal, kxTM, n);
            double HyEpsMag = HyEps.magsq();
            double kz1 = w*Math.cos(ff);

            double intensity = Math.pow(Math.cos(ff),2.0)*HyMag*HyEpsMag
                    / cMath.cAdd(cMath.rcMul(kz1, Hy), cMath.cMul(betaTM, HyEps)).magsq() / maxval;
        }

        return FarField;
    }

    
    // Returns the full far-field angle (degrees) at half of the peak intensity
    static double getFarFieldTMKendall(cNum rFacet) {

        // Uses A = (β/w)(1 + s²/2β²) and B = (w/β)(1 − s²/2β²) with the field reflection rFacet.
        // At s = 0, A·B = 1; if the roots give κ0 = β and κ1 = w, the numerator factor is 2β and
        // the denominator w + β. maxval is then |2β·F(0)/(w+β)|², independent of rFacet.
        double FarField = 0.0;
        cNum kxreal = new cNum(0.0, 0.0);

        for (int i=0; i<COATINGS; i++) {
            ksqc[i] = new cNum(k0sq.re*Math.pow(nc[i],2.0), 0.0);
        }

        for (int i=1; i<COATINGS; i++) {
            etap[i] = Math.pow(nc[i]/nc[i-1], 2.0);
        }
        double w = k*nc[0];
        cNum Mc = new cNum(w, 0.0);
        cNum k0c = new cNum(k, 0.0);

        //******************************* normal view
        cNum FTM0 = getTMFourier(cZero, kxTM, n);

        cNum Nm = cMath.cDiv(betaTM, Mc);
        cNum invNm = cMath.cDiv(Mc, betaTM);
        cNum A1 = Nm;
        cNum B1 = invNm;
        cNum kappa0 = cMath.cSqrt(cMath.cSub(betasqTM, cZero));
        cNum kappa1 = cMath.cSqrt(cMath.cSub(ksqc[0], cZero));

        // Normal-view value used as the starting peak.
        double maxval = cMath.cDiv(cMath.cMul(FTM0,
                cMath.cMul(cMath.cMul(A1, B1),
                cMath.cSub(cMath.cMul(kappa0, cMath.cAdd(rFacet, cUnit)), cMath.cMul(betaTM, cMath.cSub(rFacet, cUnit))))),
                cMath.cAdd(cMath.cMul(kappa0, B1), cMath.cMul(kappa1, A1))).magsq();

        double ff1 = 0.0;
        double stepsize1 = Math.PI/900;   //coarse step in radians

        for (double ff=0.0; ff<=Math.PI/2.0; ff = ff+stepsize1) {  // coarse scan for the peak
            kxreal.re = w*Math.sin(ff);
            cNum uc2 = cMath.cMul(kxreal,kxreal);

            cNum FTM = getTMFourier(kxreal, kxTM, n);
            // A and B are expanded to second order in s/β about their s = 0 values.
            cNum A = cMath.cMul(Nm, cMath.cAdd(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            cNum B = cMath.cMul(invNm, cMath.cSub(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            // Because ksqc[0] = k^2*nc[0]^2 = w^2, kappa1f reaches zero at ff = pi/2.
            cNum kappa0f = cMath.cSqrt(cMath.cSub(betasqTM, uc2));
            cNum kappa1f = cMath.cSqrt(cMath.cSub(ksqc[0], uc2));
            cNum Num1 = cMath.cMul(FTM,
                    cMath.cMul(cMath.cMul(A, B),
                    cMath.cSub(cMath.cMul(kappa0f, cMath.cAdd(rFacet, cUnit)), cMath.cMul(betaTM, cMath.cSub(rFacet, cUnit)))));
            cNum Den1 = cMath.cAdd(cMath.cMul(kappa0f, B), cMath.cMul(kappa1f, A));

            double intensity = Math.pow(Math.cos(ff),2.0)*cMath.cDiv(Num1, Den1).magsq();

            if (intensity > maxval) {
                maxval = intensity;
                ff1 = ff;
            }
        }

        double stepsize2 = Math.PI/20000;      //fine step in radians

        for (double ff=ff1; ff<=Math.PI/2.0; ff = ff+stepsize2) {  // fine scan from the peak to the half-power point
            kxreal.re = w*Math.sin(ff);
            cNum uc2 = cMath.cMul(kxreal,kxreal);

            cNum FTM = getTMFourier(kxreal, kxTM, n);
            cNum A = cMath.cMul(Nm, cMath.cAdd(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            cNum B = cMath.cMul(invNm, cMath.cSub(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            cNum kappa0f = cMath.cSqrt(cMath.cSub(betasqTM, uc2));
            cNum kappa1f = cMath.cSqrt(cMath.cSub(ksqc[0], uc2));
            cNum Num1 = cMath.cMul(FTM,
                    cMath.cMul(cMath.cMul(A, B),
                    cMath.cSub(cMath.cMul(kappa0f, cMath.cAdd(rFacet, cUnit)), cMath.cMul(betaTM, cMath.cSub(rFacet, cUnit)))));
            cNum Den1 = cMath.cAdd(cMath.cMul(kappa0f, B), cMath.cMul(kappa1f, A));

            // First angle from the peak where the ratio to the peak drops to one half.
            if (Math.pow(Math.cos(ff),2.0)*cMath.cDiv(Num1, Den1).magsq()/maxval <= 0.5) {
                FarField = 2.0*ff*180.0/Math.PI;
                break;
            }
        }

        double stepsize3 = Math.PI/400;

        for (double ff=0.0; ff<=Math.PI/2.0; ff = ff+stepsize3) {
            kxreal.re = w*Math.sin(ff);
            cNum uc2 = cMath.cMul(kxreal,kxreal);

            cNum FTM = getTMFourier(kxreal, kxTM, n);
            cNum A = cMath.cMul(Nm, cMath.cAdd(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            cNum B = cMath.cMul(invNm, cMath.cSub(cUnit, cMath.rcMul(0.5, cMath.cDiv(uc2, betasqTM))));
            cNum kappa0f = cMath.cSqrt(cMath.cSub(betasqTM, uc2));
            cNum kappa1f = cMath.cSqrt(cMath.cSub(ksqc[0], uc2));
            cNum Num1 = cMath.cMul(FTM,
                    cMath.cMul(cMath.cMul(A, B),
                    cMath.cSub(cMath.cMul(kappa0f, cMath.cAdd(rFacet, cUnit)), cMath.cMul(betaTM, cMath.cSub(rFacet, cUnit)))));
            cNum Den1 = cMath.cAdd(cMath.cMul(kappa0f, B), cMath.cMul(kappa1f, A));

            double intensity = Math.pow(Math.cos(ff),2.0)*cMath.cDiv(Num1, Den1).magsq()/maxval;
        }

        return FarField;
    }

    /**
     * Reads the structure file as numbers in a fixed order: REGIONS, MODETYPE, lambda, REGIONS
     * pairs of n (re, im), REGIONS−2 thicknesses, real and imaginary search bounds, iterations,
     * pointsrea, pointsima, plot range and step, the leaky flag, multiplots, RCALC, COATINGS, the
     * coating indices, the coating thicknesses, SAVEFT, Smax_beta, Sstep_beta, a quoted
     * MININCREMENT, then end of file. It returns false at the first bad token, leaving the fields
     * read before it changed.
     */
    static boolean getFileWaveguideInfo(String filename) {
        String errormsg = "Data file not in proper format";
        StreamTokenizer st;
        // token type returned by StreamTokenizer for a double-quoted string
        int QUOTE = '"';
        // StreamTokenizer's default setup treats '/' as the start of a comment and does not read
        // exponents. So a value such as 1e-20 has to be given in double quotes where quotes are
        // accepted; elsewhere only plain decimals work.
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            st = new StreamTokenizer(reader);
            int ttype = st.nextToken();
            // Each field accepts only a number token; the end-of-file test is already implied by
            // the number test.
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                REGIONS = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                MODETYPE = (int) st.nval;
                if (MODETYPE != 0 && MODETYPE != 1 && MODETYPE != 2) {
                    return (false);
                }
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                lambda = st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            // Every per-region array is reallocated to the new REGIONS before its values are read.
            n = new cNum[REGIONS];
            d = new double[REGIONS - 2];

            for (int i = 0; i <= (REGIONS - 1); i++) {
                n[i] = new cNum(0, 0);
            }
            ksqbulk = new cNum[REGIONS];
            kx = new cNum[REGIONS];
            kxTE = new cNum[REGIONS];
            kxTM = new cNum[REGIONS];
            confinesTE = new cNum[REGIONS];
            confinesTM = new cNum[REGIONS];

            for (int i = 0; i <= (REGIONS - 1); i++) {
                ttype = st.nextToken();
                if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                    n[i].re = st.nval;
                } else {
                    System.out.println(errormsg);
                    return (false);
                }
                ttype = st.nextToken();
                if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                    n[i].im = st.nval;
                } else {
                    System.out.println(errormsg);
                    return (false);
                }
            }
            for (int i = 0; i <= (REGIONS - 3); i++) {
                ttype = st.nextToken();
                if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                    d[i] = st.nval;
                } else {
                    System.out.println(errormsg);
                    return (false);
                }
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                nmode_realmin = st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                nmode_realmax = st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            // The imaginary bounds accept a plain number or a double-quoted string parsed by
            // Double.parseDouble. A malformed quoted string throws NumberFormatException, which
            // this method does not catch.
            if (ttype != StreamTokenizer.TT_EOF && (ttype == StreamTokenizer.TT_NUMBER || ttype == QUOTE)) {
                if (ttype == QUOTE) {
                    nmode_imamin = Double.parseDouble(st.sval);
                } else {
                    nmode_imamin = st.nval;
                }
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && (ttype == StreamTokenizer.TT_NUMBER || ttype == QUOTE)) {
                if (ttype == QUOTE) {
                    nmode_imamax = Double.parseDouble(st.sval);
                } else {
                    nmode_imamax = st.nval;
                }
            } else {
                System.out.println(errormsg);
                return (false);
            }

            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                iterations = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                pointsrea = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                pointsima = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                xplotmin = st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                xplotmax = st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            // The plot range must be increasing, and the step at least 0.0001 µm so the profile
            // loops advance; these checks return false without a message.
            if (xplotmax <= xplotmin) {
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                dxplot = st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            if (dxplot < 0.0001) {
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                // The leaky flag must be exactly 0 or 1.
                if (st.nval == 0) {
                    leakymode = false;
                } else if (st.nval == 1) {
                    leakymode = true;
                } else {
                    return (false);
                }
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                multiplots = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            // Negative multiplots becomes 1 and anything above 20 becomes 20; 0 is kept.
            if (multiplots < 0) {
                multiplots = 1;
            }
            if (multiplots > 20) {
                multiplots = 20;
            }

            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                RCALC = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                COATINGS = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            // The coating arrays are reallocated to COATINGS entries before nc and tc are read.
            nc = new double[COATINGS];
            tc = new double[COATINGS];
            gammap = new cNum[COATINGS];
            ksqc = new cNum[COATINGS];
            etap = new double[COATINGS];
for (int i = 0; i < COATINGS; i++) {
                ttype = st.nextToken();
                if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                    nc[i] = st.nval;
                } else {
                    System.out.println(errormsg);
                    return (false);
                }
            }
            for (int i = 0; i < COATINGS; i++) {
                ttype = st.nextToken();
                if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                    tc[i] = st.nval;
                } else {
                    System.out.println(errormsg);
                    return (false);
                }
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                SAVEFT = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }

            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                Smax_beta= st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }

            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                Sstep_beta= st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }

            ttype = st.nextToken();
            // The last value must be quoted. Anything above 1e-10 is lowered to 1e-10, so no root
            // is accepted at a looser threshold.
            if (ttype != StreamTokenizer.TT_EOF && (ttype == QUOTE)) {
                 MININCREMENT  = Double.parseDouble(st.sval);
                 if(MININCREMENT > 1.0e-10) MININCREMENT = 1.0e-10;
           } else {
                System.out.println(errormsg);
                return (false);
            }
            // Any token after MININCREMENT makes the file invalid.
            ttype = st.nextToken(); //check to see whether this token is EOF
            if (ttype != StreamTokenizer.TT_EOF) {
                System.out.println("*** WARNING ***  data file has extra items; check the data file.");
                return (false);
            }

        } catch (FileNotFoundException e) {
            System.out.println("File Not Found!");
            return (false);
        } catch (IOException e) {
            System.out.println("Problem Reading Stream!");
            return (false);
        }
        return (true);
    }

    /**
     * Built-in test structure: one inner layer of index 3.35 and thickness 0.332 µm between two
     * 3.17 regions at 1.54 µm. It is searched over real indices 3.1–3.3 with 400 points and 7
     * passes, with three coatings (1.46, 3.05, 1.46 at 0.108, 0.023, 0.108 µm) between an exit
     * medium of index 1.0 and the facet.
     */
    static void getDefaultData() {
        REGIONS = 3;
        MODETYPE = 2;
        lambda = 1.54;

        n = new cNum[REGIONS];
        kx = new cNum[REGIONS];
        kxTE = new cNum[REGIONS];
        kxTM = new cNum[REGIONS];
        ksqbulk = new cNum[REGIONS];
        d = new double[REGIONS - 2];
        confinesTE = new cNum[REGIONS];
        confinesTM = new cNum[REGIONS];

        n[0] = new cNum(3.17, 0.0);
        n[1] = new cNum(3.35, 0.0);
        n[2] = new cNum(3.17, 0.0);
        d[0] = 0.332;

        nmode_realmin = 3.1;
        nmode_realmax = 3.3;
        nmode_imamin = 0.0;
        nmode_imamax = 0.0;
        iterations = 7;
        pointsrea = 400;
        // pointsima = 1 with equal imaginary bounds keeps the search on the real axis.
        pointsima = 1;

        // tc[0] belongs to the exit medium and is not read; nc[3] is the layer next to the facet.
        COATINGS = 4;
        RCALC = 3;
        nc = new double[COATINGS];
        tc = new double[COATINGS];
        gammap = new cNum[COATINGS];
        ksqc = new cNum[COATINGS];
        etap = new double[COATINGS];
        SAVEFT = 0;

        nc[0] = 1.0;
        nc[1] = 1.46;
        nc[2] = 3.05;
        nc[3] = 1.46;
        tc[0] = 0;
        tc[1] = 0.108;
        tc[2] = 0.023;
        tc[3] = 0.108;
        outfileTE = null;
        outfileTM = null;

        xplotmin = -1.0;
        xplotmax = 1.332;
        dxplot = 0.01;
        leakymode = false;
        multiplots = 1;

        Smax_beta = 4.0;
        Sstep_beta = 0.001;

        MININCREMENT = 1.0e-20;

    }

    /**
     * Prints the command forms main accepts. Keywords match without case, so MODEN here is the
     * ModeN that main checks.
     */
    static void usages() {
        System.out.println();
        System.out.println("Usages:  ");
        System.out.println(" java wguide17M    --Working Demo: loads default internal data; solves modes/R");
        System.out.println(" java wguide17M   [U / H  / ?]   --displays this usage summary");
        System.out.println(" java wguide17M   [input file]   -- solves modes/R ");
        System.out.println(" java wguide17M   [input file]  [LAM]   [lambda]  -- changes wavelength value from input file value; solves modes/R ");
        System.out.println(" java wguide17M   [input file]  [fileoutTE]   -- solves modes/R; saves TE output file");
        System.out.println(" java wguide17M   [input file]  [fileoutTE]  [fileoutTM]   -- solves modes/R; saves TE & TM output files");
        System.out.println(" java wguide17M   [input file]  [nmode_realmin]  [nmode_realmax]  [pointsrea]  -- uses nmode.re search range; solves modes/R");
        System.out.println(" java wguide17M   [input file]  [RES]  [Smax/beta]  [Sstep/beta]      --solves modes/R with specified FT range/increment parameters");
        System.out.println(" java wguide17M   [input file]  [TE / TM]   -- displays rinverse for nmode.im = 0 search value");
        System.out.println(" java wguide17M   [input file]  [TE / TENL / TM / TMNL]  [nmode_rmin]  [nmode_rmax]  [pointsr]  --as above with nmode.re range");
        System.out.println();
        System.out.println("--- 1D Parameter variation:   Solve Modes Only");
        System.out.println(" java wguide17M   [input file]  [MODEN]  [index]   [n_min]  [n_max] [delta_n]   -- range of waveguide-layer real refractive index for any layer (index)");
        System.out.println(" java wguide17M   [input file]  [MODET]  [index]   [t_min]  [t_max] [delta_t]   -- range of waveguide-layer thickness for any layer (index)");
        System.out.println();
        System.out.println("--- 1D Parameter variation:  Solve Modes & Reflectance");
        System.out.println(" java wguide17M   [input file]  [LAM / LAMNL]  [lam_min]  [lam_max]  [delta_lam]  -- range of wavelength");
        System.out.println(" java wguide17M   [input file]  [N]  [index]  [n_min]  [n_max] [delta_n]  -- range of waveguide-layer real refractive index for any layer (index)");
        System.out.println(" java wguide17M   [input file]  [T]  [index]  [t_min]  [t_max] [delta_t]  -- range of waveguide-layer thickness for any layer (index)");
        System.out.println(" java wguide17M   [input file]  [NC] [index]  [nc_min]  [nc_max] [delta_nc]  -- range of facet-coating-layer refractive index for any layer (index)");
        System.out.println(" java wguide17M   [input file]  [TC] [index]  [tc_min]  [tc_max] [delta_tc]  -- range of facet-coating-layer thickness for any layer (index)");
        System.out.println();
        System.out.println("--- 2 D Parameter variation:"); 
        System.out.println(" java wguide17M   [input file]  [NCTC] [index1]  [nc_min]  [nc_max]   [index2]  [tc_min]  [tc_max]  [points]  [iters] [Rfloor] -- R vs nc[i1] & tc[i2] ");

        System.out.println(" java wguide17M   [input file]  [AR | ARF | ARV]   [Smax/beta]  [Sstep/beta]      -- finds single-layer AR coating for Kendall, Fresnel or Vassallo models");
        System.out.println();
        System.out.println("Waveguide layers:  n[0] is upper clad region; n[REGIONS-1] is lower clad region;   t[0] is first upper LAYER;  t[REGIONS-3] is lowest LAYER");
        System.out.println("Facet Coating layers:  nc[0] is exit medium; nc[COATINGS-1] is layer at facet;  tc[0] is dummy; tc[1] is layer at exit medium; tc[COATINGS-1] is layer at facet");
        System.out.println("All parameters are specified in the input file; parameters in command-line modify input-file parameters");
        System.out.println();
        System.out.println("Example: single layer waveguide with a 3 layer coating: ");
        System.out.println("  REGIONS=3:  n[0] to n[2]  & t[0]      COATINGS=4: nc[0] (external medium) to nc[3] (facet layer)  tc[0] (not used)  to tc[3] (facet layer)");
    }
}
