/*
 * Runs wguide17M's main in this JVM with a user's arguments, captures what it prints, and checks
 * the numbers against a symmetric three-layer slab solved independently here by bisection.
 * Structure files come from copying the example file, replacing chosen lines and writing the copy
 * into a per-test temporary directory. The helpers modes, values, rows, confines and count turn
 * printed text into numbers or counts. Each test resets the statics that a run leaves set before
 * it calls run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Runs wguide17M's commands as a user's command line does and checks what they compute. */
class wguide17MTest {
    /**
     * The examples.dir system property chooses the folder, and the relative "examples" is used
     * when it is unset.
     */
    static final String EXAMPLE = Paths.get(System.getProperty("examples.dir", "examples"), "slab3.txt").toString();
    // the example structure: clad 3.17 | core 3.35, 0.332 um | clad 3.17 at 1.54 um
    static final double N0 = 3.17, N1 = 3.35, D = 0.332, LAM = 1.54;
    // lines of the example file
    static final int HEAD = 0, CORE = 2, REAL = 5, IMAG = 6, GRID = 7, RCALC = 11, COATINGS = 12, SAVEFT = 15, FLOOR = 17;

    /**
     * JUnit supplies a fresh directory for each test and deletes it afterwards, together with
     * every file that structure wrote there.
     */
    @TempDir
    Path dir;

    // Each command line starts a new JVM; these statics are the ones a run leaves set.
    @BeforeEach
    void freshProgram() {
        wguide17M.DUMP = false;
        wguide17M.outfileTE = null;
        wguide17M.outfileTM = null;
    }

    /**
     * System.out is swapped for an autoflushing buffer and restored in finally, so an exception
     * from main still puts stdout back before it propagates and fails the test.
     */
    static String run(String... args) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(buf, true));
        try {
            wguide17M.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /** The example file with some of its lines replaced: line, text, line, text ... */
    String structure(Object... lineAndText) throws IOException {
        // Copied into an ArrayList so that set can replace lines whatever list readAllLines
        // returns.
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(EXAMPLE)));
        for (int i = 0; i < lineAndText.length; i += 2) {
            lines.set((Integer) lineAndText[i], (String) lineAndText[i + 1]);
        }
        // createTempFile gives each call a new name, so a test that builds several variants never
        // overwrites one it is still using.
        Path file = Files.createTempFile(dir, "slab", ".txt");
        Files.write(file, lines);
        return file.toString();
    }

    String lossy() throws IOException {
        // The core gets an imaginary index of -0.001 for the loss test, and RCALC 0 turns off the
        // Modal Reflectance blocks, as modeTypeAndRcalcChooseTheBlocks shows.
        return structure(CORE, "3.35 -0.001", IMAG, "\"-0.002\" \"0.0\"", GRID, "15 100 20", RCALC, "0");
    }

    // ---- the symmetric slab solved by hand: tan(kappa d/2) = r gamma/kappa, r = 1 (TE) or (n1/n0)^2 (TM)

    static double kappa(double n1, double nm, double lam) {
        // Transverse wavenumber in the core, k0·sqrt(n1² − N²). At 1.54 um, k0 = 2π/1.54 ≈ 4.080
        // per um.
        return 2 * Math.PI / lam * Math.sqrt(n1 * n1 - nm * nm);
    }

    static double gamma(double n0, double nm, double lam) {
        // Decay constant in the cladding. It is real only while the trial index nm is above n0.
        return 2 * Math.PI / lam * Math.sqrt(nm * nm - n0 * n0);
    }

    /**
     * Bisects for the fundamental even mode. Near N0, gamma is 0 and f = tan(kappa d/2) > 0, while
     * near n1, kappa goes to 0 and f is negative. That bracket holds while kappa d/2 stays below
     * π/2; for the example, kappa d/2 ≤ 4.080·1.083·0.166 ≈ 0.73. The 1e-12 offsets keep both
     * square roots real and kappa nonzero.
     */
    static double slab(double n1, double d, double lam, boolean tm) {
        // TM uses the jump ratio (n1/N0)² with the fixed cladding N0, not a parameter.
        double r = tm ? Math.pow(n1 / N0, 2) : 1.0;
        double lo = N0 + 1e-12, hi = n1 - 1e-12;
        // The interval halves on each pass, so it reaches double precision long before 200 passes.
        // The method returns lo, the last trial with f > 0.
        for (int i = 0; i < 200; i++) {
            double mid = (lo + hi) / 2;
            double f = Math.tan(kappa(n1, mid, lam) * d / 2) - r * gamma(N0, mid, lam) / kappa(n1, mid, lam);
            if (f > 0) lo = mid; else hi = mid;
        }
        return lo;
    }

    static double slab(boolean tm) {
        return slab(N1, D, LAM, tm);
    }

    /** Fraction of the TE power in the core. */
    static double coreConfinementTE() {
        // Power goes as ∫E². The core holds a cosine field, whose integral of cos² over the core
        // is d/2 + sin(κd)/(2κ). Each cladding adds cos²(κd/2)/(2γ), so the two together add
        // cos²(κd/2)/γ, and the ratio gives the core's share.
        double nm = slab(false), ka = kappa(N1, nm, LAM), ga = gamma(N0, nm, LAM);
        double core = D / 2 + Math.sin(ka * D) / (2 * ka);
        return core / (core + Math.pow(Math.cos(ka * D / 2), 2) / ga);
    }

    // ---- reading what the program prints

    static List<double[]> modes(String out) {
        List<double[]> modes = new ArrayList<>();
        // Expects "nmode: " then the real part, two spaces, and "j" before the signed imaginary
        // part. Results keep print order, which in these tests is TE before TM.
        Matcher m = Pattern.compile("nmode: (\\S+)  j(\\S+)").matcher(out);
        while (m.find()) modes.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        return modes;
    }

    static List<Double> values(String out, String label) {
        List<Double> values = new ArrayList<>();
        // The label is matched literally and the next non-blank token is parsed. A token that is
        // not a number throws NumberFormatException and fails the test.
        Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*(\\S+)").matcher(out);
        while (m.find()) values.add(Double.parseDouble(m.group(1)));
        return values;
    }

    /** The rows of numbers in out after the first line holding from, up to to (or the end). */
    static List<double[]> rows(String out, String from, String to) {
        // If from is absent, indexOf returns -1 and substring throws, so a missing header fails
        // the test instead of giving an empty list.
        String part = out.substring(out.indexOf(from));
        // Drops the rest of the header line itself.
        part = part.substring(part.indexOf('\n') + 1);
        if (to != null && part.contains(to)) part = part.substring(0, part.indexOf(to));
        List<double[]> rows = new ArrayList<>();
        for (String line : part.split("\\R")) {
            // Keeps lines that start with an optional minus and a digit and have at least one more
            // numeric token. Single numbers and text lines are skipped, and so are tokens with
            // '+', NaN or Infinity, since the class allows only digits, '.', '-' and 'E'.
            if (line.trim().matches("-?\\d[-\\d.E]*(\\s+-?[-\\d.E]+)+")) {
                rows.add(Arrays.stream(line.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray());
            }
        }
        return rows;
    }

    /** The power fractions of each "P Confines" line. */
    static List<double[]> confines(String out) {
        List<double[]> all = new ArrayList<>();
        for (String line : out.split("\\R")) {
            if (line.startsWith("P Confines:")) {
                // 11 is the length of "P Confines:". The tests read three fractions here:
                // cladding, core, cladding.
                all.add(Arrays.stream(line.substring(11).trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray());
            }
        }
        return all;
    }

    static int count(String out, String text) {
        // Limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "a:b:" split on ":" gives three pieces, which means 2 occurrences.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    // ---- one test for each command

    @Test
    void demoSolvesTheBuiltInSlab() {
        String out = run();
        assertTrue(out.startsWith("Using DEFAULT waveguide structure"));
        List<double[]> modes = modes(out);
        assertEquals(slab(false), modes.get(0)[0], 1e-8);
        assertEquals(slab(true), modes.get(1)[0], 1e-8);
        for (String label : new String[] {"Modal Reflectance (Kend)", "Modal Reflectance (Fres)",
                "Modal Reflectance (Va88)", "TOTAL Reflectance (Fres)", "FWHM (deg)"}) {
            // Each label appears once for TE and once for TM.
            assertEquals(2, count(out, label), label);
        }
        List<double[]> confines = confines(out);
        assertEquals(2, confines.size());
        for (double[] fractions : confines) {
            // Cladding, core and cladding fractions must add up to one.
            assertEquals(1.0, fractions[0] + fractions[1] + fractions[2], 1e-4);
        }
        // The TE core fraction, index 1, must match the closed form from coreConfinementTE.
        assertEquals(coreConfinementTE(), confines.get(0)[1], 1e-4);
    }

    @ParameterizedTest
    @ValueSource(strings = {"U", "h", "?"})
    void helpWordsPrintTheUsages(String word) {
        String out = run(word);
        assertTrue(out.contains("Usages:"));
        // No mode block is printed after the usage text.
        assertFalse(out.contains("Mode Type"));
    }

    @Test
    void lossyFileGivesAComplexIndexAndItsLoss() throws IOException {
        String out = run(lossy());
        double[] te = modes(out).get(0);
        // The real part gets a looser tolerance because the loss shifts it slightly.
        assertEquals(slab(false), te[0], 1e-5);
        // first-order perturbation: Im(N) = Gamma n1 Im(n1) / N
        assertEquals(coreConfinementTE() * N1 * -0.001 / te[0], te[1], 1e-6);
        // alpha = 4π|Im N|/λ, with λ turned from um into cm by 1e-4, so each unit of |Im N| gives
        // about 81,600 per cm.
        assertEquals(4 * Math.PI * -te[1] / (LAM * 1e-4), values(out, "alpha:").get(0), 1e-3);
        // Two alpha lines are printed, one for TE and one for TM.
        assertEquals(2, count(out, "alpha:"));
    }

    @Test
    void lamReplacesTheFilesWavelength() {
        String out = run(EXAMPLE, "LAM", "1.3");
        assertTrue(out.contains("Wavelength 1.3 um"));
        // Only the wavelength changes, so the slab is solved again with 1.3 in place of LAM and
        // the file's thickness kept.
        assertEquals(slab(N1, D, 1.3, false), modes(out).get(0)[0], 1e-8);
        assertEquals(slab(N1, D, 1.3, true), modes(out).get(1)[0], 1e-8);
    }

    @Test
    void outputFilesHoldTheModeProfiles() throws IOException {
        Path teOnly = dir.resolve("teonly.txt"), te = dir.resolve("te.txt"), tm = dir.resolve("tm.txt");
        // A single path after the file writes only the TE profile, and the test checks only that
        // the file exists.
        run(EXAMPLE, teOnly.toString());
        assertTrue(Files.exists(teOnly));
        // Two paths take TE first and then TM.
        run(EXAMPLE, te.toString(), tm.toString());
        double k = 2 * Math.PI / LAM;
        for (boolean isTM : new boolean[] {false, true}) {
            String text = Files.readString(isTM ? tm : te);
            double nm = slab(isTM);
            assertEquals(nm, values(text, (isTM ? "TM" : "TE") + " Mode Index").get(0), 1e-8);
            List<double[]> profile = rows(text, "Profiles", null);
            // first row at xplotmin = -1 um in the upper clad: field exp(-gamma), intensity scaled by beta
            double field = Math.exp(-gamma(N0, nm, LAM)), scale = isTM ? nm / (k * N0 * N0) : nm * k;
            assertEquals(-1.0, profile.get(0)[0], 1e-9);
            assertEquals(field, profile.get(0)[2], 1e-7);
            assertEquals(field * field * scale, profile.get(0)[1], 1e-7);
            // The profile has to reach past 1.3 um, beyond the 0.332 um core.
            assertTrue(profile.get(profile.size() - 1)[0] > 1.3);
        }
    }

    @Test
    void searchRangeFromTheCommandLineIsUsed() throws IOException {
        String file = structure(REAL, "3.25 3.3");
        // The file's real search range 3.25–3.3 leaves out the TE index, and the program then
        // prints 0.0 for it.
        assertEquals(0.0, modes(run(file)).get(0)[0]);
        // A minimum, maximum and third number after the file override the file's range, and the
        // run prints the new bounds.
        String out = run(file, "3.18", "3.34", "200");
        assertTrue(out.contains("nmode_realmin:  3.18\tnmode_realmax:  3.34"));
        assertEquals(slab(false), modes(out).get(0)[0], 1e-8);
    }

    @Test
    void resWritesTheFourierTransforms() throws IOException {
        // SAVEFT set to 1 makes RES write Fourier_TE.txt and Fourier_TM.txt in the working
        // directory. They are deleted before and after the test so that stale files can't pass it.
        String file = structure(SAVEFT, "1");
        Path te = Paths.get("Fourier_TE.txt"), tm = Paths.get("Fourier_TM.txt");
        Files.deleteIfExists(te);
        Files.deleteIfExists(tm);
        try {
            assertTrue(run(file, "RES", "1", "0.01").contains("Smax/beta: 1.0    Sstep/beta: 0.01"));
            double k = 2 * Math.PI / LAM;
            for (boolean isTM : new boolean[] {false, true}) {
                List<double[]> ft = rows(Files.readString(isTM ? tm : te), "Indices", null);
                // Only three-column rows (kx, real part, imaginary part) belong to the transform.
                ft.removeIf(row -> row.length != 3);
                double nm = slab(isTM), ka = kappa(N1, nm, LAM), ga = gamma(N0, nm, LAM);
                // Smax/beta = 1 starts kx at −β = −N·k0. With Sstep/beta 0.01 that gives 200 to
                // 201 points, and row 100 falls at kx = 0.
                assertEquals(-nm * k, ft.get(0)[0], 1e-9);
                assertTrue(ft.size() >= 200 && ft.size() <= 201);
                // at kx = 0 the transform is the integral of the field (divided by n for TM)
                double r = isTM ? Math.pow(N1 / N0, 2) : 1.0, n0 = isTM ? N0 : 1.0, n1 = isTM ? N1 : 1.0;
                // Taking the field as 1 at the first interface, each cladding integrates to 1/γ,
                // while the core field cos κx + (rγ/κ) sin κx integrates to sin(κd)/κ + rγ(1 − cos
                // κd)/κ². For TM each region is also divided by its index.
                double area = 2 / (ga * n0) + (Math.sin(ka * D) / ka + r * ga / (ka * ka) * (1 - Math.cos(ka * D))) / n1;
                double[] atZero = ft.get(100);
                assertEquals(0.0, atZero[0], 1e-9);
                assertEquals(area, atZero[1], 1e-9);
                assertEquals(0.0, atZero[2], 1e-9);
            }
        } finally {
            Files.deleteIfExists(te);
            Files.deleteIfExists(tm);
        }
    }

    @ParameterizedTest
    @CsvSource({"TE, false", "TM, true"})
    void rinverseScanPrecedesTheResults(String word, boolean tm) {
        String out = run(EXAMPLE, word);
        // The scan lies between the rinverse header and REGIONS.
        List<double[]> scan = rows(out, "rinverse", "REGIONS");
        assertEquals(401, scan.size());
        assertEquals(3.1, scan.get(0)[0], 1e-12);
        // The smallest rinverse in column 1 has to fall within 0.0005 of the slab index.
        double[] dip = scan.stream().min((a, b) -> Double.compare(a[1], b[1])).get();
        assertEquals(slab(tm), dip[0], 0.0005);
        assertTrue(out.indexOf("nmode.re          rinverse") < out.indexOf("REGIONS"));
        assertEquals(2, modes(out).size());
    }

    @ParameterizedTest
    @CsvSource({"TE, false", "TENL, true", "TM, false", "TMNL, true"})
    void rangedScanAndTheRealAxisForms(String word, boolean realAxis) throws IOException {
        String out = run(lossy(), word, "3.2", "3.25", "50");
        List<double[]> scan = rows(out, "rinverse", "REGIONS");
        // A range of 3.2 to 3.25 with count 50 gives 51 rows, both ends included.
        assertEquals(51, scan.size());
        assertEquals(3.2, scan.get(0)[0], 1e-12);
        assertEquals(3.25, scan.get(50)[0], 1e-12);
        // the lossy mode lies off the real axis, so only the complex search finds it
        assertEquals(realAxis, out.contains("nmode_imamin:  0.0\tnmode_imamax:  0.0"));
        // The NL forms find no mode in this file, so they print no alpha lines and report 0.0 for
        // the TE index.
        assertEquals(realAxis ? 0 : 2, count(out, "alpha:"));
        assertEquals(realAxis ? 0.0 : slab(false), modes(out).get(0)[0], 1e-5);
    }

    @ParameterizedTest
    @CsvSource({"MODEN, 1, 3.3, 3.4, 0.05", "MODET, 0, 0.2, 0.4, 0.1"})
    void modeIndexVersusLayerIndexOrThickness(String word, String layer, String min, String max, String step) {
        String out = run(EXAMPLE, word, layer, min, max, step);
        List<double[]> rows = rows(out, "alphaTM", null);
        assertTrue(rows.size() >= 2);
        assertEquals(Double.parseDouble(min), rows.get(0)[0], 1e-12);
        for (double[] row : rows) {
            // row[0] replaces the core index for MODEN and the core thickness for MODET, and
            // columns 1 and 4 hold the TE and TM indices.
            double n1 = word.equals("MODEN") ? row[0] : N1, d = word.equals("MODET") ? row[0] : D;
            assertEquals(slab(n1, d, LAM, false), row[1], 1e-7);
            assertEquals(slab(n1, d, LAM, true), row[4], 1e-7);
        }
    }

    @ParameterizedTest
    @CsvSource({"LAM, 7", "LAMNL, 5"})
    void wavelengthSweepReportsTheMinima(String word, int columns) {
        // 1.5 to 1.6 in steps of 0.05 gives rows at 1.5, 1.55 and 1.6.
        String out = run(EXAMPLE, word, "1.5", "1.6", "0.05");
        List<double[]> rows = rows(out, "lambda(um)", null);
        assertEquals(3, rows.size());
        // The TE reflectance sits in column 3 for LAM's seven columns and in column 2 for LAMNL's
        // five.
        int rte = columns == 7 ? 3 : 2;
        double[] best = rows.get(0);
        for (double[] row : rows) {
            assertEquals(columns, row.length);
            assertEquals(slab(N1, D, row[0], false), row[1], 1e-7);
            if (row[rte] < best[rte]) best = row;
        }
        // The tolerance is relative, 1e-8 of the minimum, because reflectances can be tiny.
        assertEquals(best[rte], values(out, "RminTE:").get(0), best[rte] * 1e-8);
        assertEquals(best[0], values(out, "lam:").get(0), 1e-12);
    }

    @ParameterizedTest
    @CsvSource({"N, 1, 3.3, 3.4, 0.05, 3", "T, 0, 0.3, 0.36, 0.03, 3", "NC, 2, 2.9, 3.1, 0.1, 1", "TC, 2, 0.02, 0.03, 0.005, 1"})
    void reflectanceSweepsReportTheMinima(String word, String index, String min, String max, String step, int rte) {
        String out = run(EXAMPLE, word, index, min, max, step);
        List<double[]> rows = rows(out, "RTM", null);
        assertTrue(rows.size() >= 2);
        assertEquals(Double.parseDouble(min), rows.get(0)[0], 1e-12);
        // The TM column is 6 when TE is column 3, and 2 when TE is column 1.
        for (int column : new int[] {rte, rte == 3 ? 6 : 2}) {
            double[] best = rows.get(0);
            for (double[] row : rows) if (row[column] < best[column]) best = row;
            String label = column == rte ? "RminTE:" : "RminTM:";
            assertEquals(best[column], values(out, label).get(0), best[column] * 1e-8);
            // Reads the swept value printed after "]: " just before the label, which must be the
            // row that holds the minimum.
            Matcher at = Pattern.compile("\\]: (\\S+)\\s+" + label).matcher(out);
            assertTrue(at.find());
            assertEquals(best[0], Double.parseDouble(at.group(1)), 1e-12);
        }
        if (word.equals("N")) {
            // the row at the file's own core index repeats the single calculation's Kendall reflectance
            assertEquals(values(run(EXAMPLE), "Modal Reflectance (Kend):").get(0), rows.get(1)[3], 1e-15);
        }
    }

    @Test
    void nctcSearchNarrowsUntilTheFloor() {
        // With a floor of 1e-9 the run prints six Rmin lines, which the loop reads as three passes
        // for each polarisation.
        List<Double> rmin = values(run(EXAMPLE, "NCTC", "2", "2.9", "3.2", "3", "0.09", "0.12", "4", "3", "1e-9"), "Rmin:");
        assertEquals(6, rmin.size());
        // Index 3 is skipped because it starts the second polarisation and need not be lower than
        // index 2.
        for (int i : new int[] {1, 2, 4, 5}) assertTrue(rmin.get(i) <= rmin.get(i - 1));
        // a floor the first pass already meets stops each polarisation after one pass
        assertEquals(2, values(run(EXAMPLE, "NCTC", "2", "2.9", "3.2", "3", "0.09", "0.12", "4", "3", "1"), "Rmin:").size());
    }

    @ParameterizedTest
    @CsvSource({"AR, Kendall", "ARF, Fresnel", "ARV, Vassallo"})
    void arCoatingIsNearAQuarterWaveOfRootNeq(String word, String model) throws IOException {
        // a bare facet: the search builds its own two-entry coating
        String out = run(structure(COATINGS, "1", COATINGS + 1, "1.0", COATINGS + 2, "0"), word, "2", "0.01");
        // The headers put two spaces before Kendall and Fresnel but one before Vassallo.
        assertTrue(out.contains("--- AR Coating" + (model.equals("Vassallo") ? " " : "  ") + model + " Model ---"));
        List<Double> neq = values(out, "neq:");
        for (int i = 0; i < 2; i++) {
            // TE rows run from "TE:" up to "TM:", and TM rows run to the end.
            List<double[]> rows = rows(out, i == 0 ? "TE:" : "TM:", i == 0 ? "TM:" : null);
            double[] last = rows.get(rows.size() - 1);
            assertTrue(last[0] < 1e-12);
            // The last row must show near-zero reflectance, an index within 2% of sqrt(neq), and
            // column 3 equal to index·thickness/λ between 0.24 and 0.27, close to a quarter wave.
            // For example, index 1.8 at 1.54 um would need about 0.214 um.
            assertEquals(Math.sqrt(neq.get(i)), last[1], 0.02 * last[1]);
            assertEquals(last[2] * last[1] / LAM, last[3], 1e-7);
            assertTrue(last[3] > 0.24 && last[3] < 0.27);
        }
        // Searching for the coating leaves the solved mode index unchanged.
        assertEquals(slab(false), modes(out).get(0)[0], 1e-8);
    }

    @Test
    void dumpPrintsTheStaticArrays() {
        String out = run(EXAMPLE, "DUMP");
        // The dump comes after the TM block.
        assertTrue(out.indexOf("Dumping Static Variables Data") > out.indexOf("------ TM ------"));
        // The numbers between the "kxTE[]" label and "kxTM[]" are the TE array.
        String line = out.substring(out.indexOf("kxTE[]") + 6, out.indexOf("kxTM[]")).trim();
        double[] kxTE = Arrays.stream(line.split("\\s+")).mapToDouble(Double::parseDouble).toArray();
        double nm = slab(false);
        // clad: kx = -i gamma (decaying), core: kx = kappa
        assertEquals(-gamma(N0, nm, LAM), kxTE[1], 1e-6);
        assertEquals(kappa(N1, nm, LAM), kxTE[2], 1e-6);
        // The dump's TEmodeindex equals the solved TE index.
        assertEquals(nm, values(out, "TEmodeindex").get(0), 1e-8);
    }

    // ---- the rules and error paths the commands rest on

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {
        "-1 |                     | File  \"",
        "17 |                     | Data file not in proper format",
        "17 | \"1e-20\" 7         | *** WARNING ***  data file has extra items",
        "17 | 1e-20               | Data file not in proper format",
        "0  | 3 3 1.54            | Couldn't parse file",
        "8  | 1.0 -1.0 0.01       | Couldn't parse file",
        "8  | -1.0 1.332 0.00001  | Couldn't parse file",
        "9  | 2                   | Couldn't parse file"})
    void aFileTheReaderRejectsComputesNothing(int line, String text, String message) throws IOException {
        // A negative line means a path that doesn't exist. CsvSource gives null for an empty
        // column, which becomes an empty line here.
        String file = line < 0 ? dir.resolve("none.txt").toString() : structure(line, text == null ? "" : text);
        String out = run(file);
        // The message must start the output, and the whole output is reported if it doesn't, so
        // even the extra-items warning stops the run before any mode block.
        assertTrue(out.trim().startsWith(message), out);
        assertFalse(out.contains("------ TE ------"));
    }

    @ParameterizedTest
    @ValueSource(ints = {7, 8, 9, 10, 12})
    void aWrongArgumentCountPrintsTheUsages(int count) {
        // Counts 7, 8, 9, 10 and 12 are rejected, while 11 (file plus ten, as in the NCTC test)
        // and 6 are accepted.
        String[] args = new String[count];
        Arrays.fill(args, "1");
        args[0] = EXAMPLE;
        String out = run(args);
        assertTrue(out.startsWith("** " + count + " arguments. Incorrect number of arguments **"));
        assertTrue(out.contains("Usages:"));
        assertFalse(out.contains("Mode Type"));
    }

    @ParameterizedTest
    @CsvSource({"0, 3, true, false, true, false", "1, 3, false, true, false, true",
        "2, 1, true, true, true, false", "2, 2, true, true, false, true", "2, 0, true, true, false, false"})
    void modeTypeAndRcalcChooseTheBlocks(int modeType, int rcalc, boolean te, boolean tm, boolean teR, boolean tmR)
            throws IOException {
        // The first line's middle number picks the modes: 0 is TE, 1 is TM, 2 is both. RCALC picks
        // the reflectance: 1 is TE, 2 is TM, 0 is none. 3 gives reflectance for whichever modes
        // are solved.
        String out = run(structure(HEAD, "3 " + modeType + " 1.54", RCALC, String.valueOf(rcalc)));
        assertEquals(te, out.contains("------ TE ------"));
        assertEquals(tm, out.contains("------ TM ------"));
        // Splitting at the TM header shows which polarisation each reflectance block belongs to.
        int split = tm ? out.indexOf("------ TM ------") : out.length();
        assertEquals(teR, out.substring(0, split).contains("Modal Reflectance"));
        assertEquals(tmR, out.substring(split).contains("Modal Reflectance"));
        assertEquals((te ? 1 : 0) + (tm ? 1 : 0), modes(out).size());
    }

    @ParameterizedTest
    @CsvSource({"MODEN, 3", "MODET, 1", "N, 3", "T, 1", "NC, 4", "TC, 0"})
    void aSweepOfALayerThatIsNotThereDoesNothing(String word, String index) {
        // For each layer number the code tests here, the sweep prints nothing at all, not even a
        // header.
        assertEquals("", run(EXAMPLE, word, index, "1", "2", "1"));
    }

    @Test
    void theFilesRinverseFloorIsCappedAt1e10() throws IOException {
        // The file asks for a floor of 1e-5, but the run prints and uses 1.0E-10, and the mode is
        // still found.
        String out = run(structure(FLOOR, "\"1e-5\""));
        assertTrue(out.contains("rinverse floor 1.0E-10"));
        assertEquals(slab(false), modes(out).get(0)[0], 1e-8);
    }
}
