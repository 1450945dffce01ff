import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;

class wguide17M {

    static double MININCREMENT = 1.0e-20;
    static boolean leakymode = false;

    static int REGIONS; /*number of waveguide regions (including upper and lower clad regions)*/
    static cNum[] n;  /* index n[0] = upper clad;    n[REGIONS -1] = lowest clad*/
    static cNum[] ksqbulk;
    static cNum[] kx;
    static cNum[] kxTE;
    static cNum[] kxTM;
    static double[] d; /* d[0] = first waveguide layer;    d[REGIONS -3] = lowest waveguide layer -- first and last regions are bulk clad regions*/

    static cNum confinesTE[];
    static cNum confinesTM[];

    static double nmode_realmin; /*real range for TE and TM real mode value selection*/
    static double nmode_realmax;
    static double nmode_imamin; /*imaginary range for the mode value selection*/
    static double nmode_imamax;
    static int iterations; /*number stages-iterations--used in search for n for TE and TM modes  */
    static int pointsrea; /*real nmode number of sampling points*/
    static int pointsima; /*imaginary nmode number of sampling points*/

    static int multiplots; /*for various multiple plotting functions: the number of plots (at most 20)*/
    static int MODETYPE; /*mode type selection: 0, 1 or 2*/
    static double lambda; /*freespace wavelength*/
    static double xplotmin;/*plot min*/
    static double xplotmax; /*plot max*/
    static double dxplot; /*plot step*/

    static String outfileTE = null;
    static String outfileTM = null;

    static int COATINGS; /*number of single-material external facet-coating regions*/
    static int RCALC; /*optimize/calculation/search combination*/
    static int SAVEFT;
    static double nc[];/* index nc[0] = exit medium;    nc[COATINGS-1] = layer at facet*/
    static double tc[]; /* tc[0] = dummy; tc[1] = layer at exit medium; tc[COATINGS-1] = layer at facet -- these are external facet-coating layers*/
    static cNum gammap[];
    static cNum ksqc[];
    static double etap[];


    static double Smax_beta;
    static double Sstep_beta;

    /**
     * Reads whitespace-separated tokens in one fixed order and returns false on the first missing,
     * non-numeric or out-of-range item. Fields assigned before a failure keep their new values.
     */
    static boolean getFileWaveguideInfo(String filename) {
        String errormsg = "Data file not in proper format";
        StreamTokenizer st;
        // token type returned by StreamTokenizer for a double-quoted string
        int MAXSVAL = 34;
        try {
            st = new StreamTokenizer(new BufferedReader(new FileReader(filename)));
            int ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                // The value is truncated to int. REGIONS must be at least 2, or the allocation of
                // d below throws NegativeArraySizeException, which is not caught here.
                REGIONS = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                MODETYPE = (int) st.nval;
                // Only 0, 1 or 2 are accepted. This failure prints no message.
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
            // Arrays are sized from REGIONS before their values are read. If reading fails
            // partway, they stay partly filled.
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

            // Each region takes two tokens in a row, real part then imaginary part. For REGIONS=3,
            // six numbers follow lambda.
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
            // There are only REGIONS-2 thicknesses, because the two clad regions are unbounded.
            // For REGIONS=3, one number is read.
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
            // A quoted string is accepted because StreamTokenizer's number parsing stops at an
            // exponent. Unquoted, 1e-5 reads as 1 followed by the word e-5. Quoted text that is
            // not a number throws NumberFormatException, which only the caller can catch.
            if (ttype != StreamTokenizer.TT_EOF && (ttype == StreamTokenizer.TT_NUMBER || ttype == MAXSVAL)) {
                if (ttype == MAXSVAL) {
                    nmode_imamin = Double.parseDouble(st.sval);
                } else {
                    nmode_imamin = st.nval;
                }
            } else {
                System.out.println(errormsg);
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && (ttype == StreamTokenizer.TT_NUMBER || ttype == MAXSVAL)) {
                if (ttype == MAXSVAL) {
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
            // The plot range must be non-empty. This rejection prints no message.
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
            // A step below 0.0001 is rejected silently, which bounds the number of plot points.
            if (dxplot < 0.0001) {
                return (false);
            }
            ttype = st.nextToken();
            if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                // Any value other than exactly 0 or 1 fails the read.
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
            // A negative count becomes 1, 0 is kept, and anything above 20 is capped at 20.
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
                // COATINGS must not be negative, or the allocation below throws. With 0, no
                // coating values are read.
                COATINGS = (int) st.nval;
            } else {
                System.out.println(errormsg);
                return (false);
            }
            // Only nc and tc are filled from the file. The elements of gammap, ksqc and etap are
            // left null here.
            nc = new double[COATINGS];
            tc = new double[COATINGS];
            gammap = new cNum[COATINGS];
            ksqc = new cNum[COATINGS];
            etap = new double[COATINGS];
// All COATINGS indices come first, then all COATINGS thicknesses. The two lists are not
// interleaved.
for (int i = 0; i < COATINGS; i++) {
                ttype = st.nextToken();
                if (ttype != StreamTokenizer.TT_EOF && ttype == StreamTokenizer.TT_NUMBER) {
                    nc[i] = st.nval;
                } else {
                    System.out.println(errormsg);
                    return (false);
                }
            }
            // tc[0] must still be present in the file even though it is the dummy entry.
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
            // This entry must be double-quoted, because a bare number is rejected here. Any value
            // above 1.0e-10 is lowered to 1.0e-10.
            if (ttype != StreamTokenizer.TT_EOF && (ttype == MAXSVAL)) {
                 MININCREMENT  = Double.parseDouble(st.sval);
                 if(MININCREMENT > 1.0e-10) MININCREMENT = 1.0e-10;
           } else {
                System.out.println(errormsg);
                return (false);
            }
            // The token count must match exactly. An extra item after MININCREMENT makes the whole
            // file fail.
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
     * Sets every parameter getFileWaveguideInfo would read, so later code sees the same fields
     * either way. The default is a single layer between two equal clads.
     */
    static void getDefaultData() {
        REGIONS = 3;
        MODETYPE = 2;
        lambda = 1.54;

        // Element arrays other than n are allocated with null entries. Their values are computed
        // elsewhere.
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
        // REGIONS=3 gives exactly one layer thickness, d[0].
        d[0] = 0.332;

        // 400 real sample points over 3.1 to 3.3 gives a spacing of about 0.0005.
        nmode_realmin = 3.1;
        nmode_realmax = 3.3;
        nmode_imamin = 0.0;
        // With a zero-width imaginary range and pointsima=1, the search stays on the real axis.
        nmode_imamax = 0.0;
        iterations = 7;
        pointsrea = 400;
        pointsima = 1;

        // Four coating entries: nc[0] is the exit medium, and nc[1] to nc[3] are three layers
        // ending at the facet.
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
        // tc[0] belongs to the exit medium and is not a layer thickness.
        tc[0] = 0;
        tc[1] = 0.108;
        tc[2] = 0.023;
        tc[3] = 0.108;
        // Output file names are cleared so that values from an earlier run are not reused.
        outfileTE = null;
        outfileTM = null;

        // (1.332 - (-1.0)) / 0.01 gives about 233 plot steps.
        xplotmin = -1.0;
        xplotmax = 1.332;
        dxplot = 0.01;
        leakymode = false;
        multiplots = 1;

        Smax_beta = 4.0;
        Sstep_beta = 0.001;

        // Same as the field's initial value. The default run does not apply the 1.0e-10 cap used
        // for file input.
        MININCREMENT = 1.0e-20;

    }

    /**
     * Prints only. It reads and changes no fields.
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
        System.out.println(" java wguide17M   [input file]  [TC] [index]  [tc_min]  [tc_max] [delta_tc]  -- range of waveguide-layer thickness for any layer (index)");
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
        System.out.println("  REGIONS=3:  n[0] to n[2]  & t[0]      COATINGS=4: nc[0] (external medium) to n[3] (facet layer)  tc[0] (not used)  to tc[3] (facet layer)");
    }
}
