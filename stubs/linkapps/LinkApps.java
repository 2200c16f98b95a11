/*
 * LinkApps.java: stand-in for the four compiled MATLAB "link apps" of Train Noise Expert
 * (linkApp_roll, linkApp_ext, linkApp_aur, linkApp_BE25D). It uses simple physics and is NOT the real solver.
 * Java 17 single-file source launch, no dependencies: java LinkApps.java roll|ext|aur|BE25D
 * Protocol: control dir D = <user.home>/Train Noise Expert. Reads D/TNE_<app>File.txt (job folders, then a timestamp),
 * reads the input files in each job folder and writes the result files there. Appends <LogNNNN> entries and NN%
 * progress to D/TNE_calcLogFile.txt. D/TNE_linkFile.txt holds "Running ..." while it runs, then "Complete" or
 * "ERROR <msg>", or "ABORTED" on SIGTERM.
 * user.home: the launchers add -Duser.home="$TNE_HOME" when TNE_HOME is set. On Linux Java takes user.home from the
 * passwd entry, not from $HOME, so a test JVM run with -Duser.home=X must also export TNE_HOME=X.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class LinkApps {

    static final double[] STD = {20, 25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
    static final double[] TSI_INVWL = {2.51, 3.16, 3.98, 5.01, 6.31, 7.94, 10.00, 12.59, 15.85, 19.96, 25.13, 31.65, 39.84, 50.00, 63.29, 79.37, 100.00, 126.58, 158.73, 200.00, 250.00, 312.50};
    static final double[] TSI_L = {17.1, 15.0, 13.0, 11.0, 9.0, 7.0, 4.9, 2.9, 0.9, -1.1, -3.2, -5.0, -5.6, -6.2, -6.8, -7.4, -8.0, -8.6, -9.2, -9.8, -10.4, -11.0};
    // DPRS contact filter (dB) from ka = 0.257 (table index 22) upwards, 10 steps per decade of ka
    static final double[] DPRS = {0, -0.1, -0.2, -0.4, -0.8, -1.4, -2.5, -4.4, -6.7, -10.2, -14.6, -17.7, -17.6, -19.3, -21.8, -22.3, -23.5, -24.5, -24.5, -26.1};
    static final String[][] WS_SUBS = {{"Wheel", "Rolling - wheel"}, {"Wheel_axial", "Rolling - wheel axial"}, {"Wheel_radial", "Rolling - wheel radial"},
        {"Rail", "Rolling - rail"}, {"Rail_vertical", "Rolling - rail vertical"}, {"Rail_lateral", "Rolling - rail lateral"}, {"Sleeper", "Rolling - sleeper"}};

    static File D, linkFile, logFile;
    static int logCount = 0;
    static String state = null;

    public static void main(String[] args) {
        String mode = args.length > 0 ? args[0] : "";
        D = new File(System.getProperty("user.home"), "Train Noise Expert");
        linkFile = new File(D, "TNE_linkFile.txt");
        logFile = new File(D, "TNE_calcLogFile.txt");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> finish("ABORTED")));
        String result = "ERROR unknown failure";
        try {
            writeLink("Running " + new Date());
            String runName, what;
            switch (mode) {
                case "roll": runName = "TNE_rollFile.txt"; what = "rolling"; break;
                case "ext": runName = "TNE_extFile.txt"; what = "external noise"; break;
                case "aur": runName = "TNE_aurFile.txt"; what = "auralisation"; break;
                case "BE25D": runName = "TNE_beFile.txt"; what = "BE"; break;
                default: throw new IllegalArgumentException("unknown link app mode '" + mode + "'");
            }
            List<File> jobs = new ArrayList<>();
            for (String s : lines(new File(D, runName))) {
                if (!s.isBlank() && new File(s.trim()).isDirectory()) jobs.add(new File(s.trim()));
            }
            if (jobs.isEmpty()) throw new IOException("no job folders in " + runName);
            for (int i = 0; i < jobs.size(); i++) {
                File job = jobs.get(i);
                log("Running " + what + " calculation " + (i + 1) + " of " + jobs.size() + ": " + job.getName());
                switch (mode) {
                    case "roll": roll(job); break;
                    case "ext": ext(job); break;
                    case "aur": aur(job); break;
                    default: be(job);
                }
                if (!mode.equals("BE25D")) append(Math.round(100.0 * (i + 1) / jobs.size()) + "%");
            }
            result = "Complete";
        } catch (Throwable e) {
            result = "ERROR " + e;
            e.printStackTrace(System.out);
        } finally {
            finish(result);
        }
        System.exit(0);
    }

    // ---------------------------------------------------------------- handshake
    static synchronized void finish(String s) {
        if (state != null) return;
        state = s;
        try {
            writeLink(s.replaceAll("[\r\n]+", " "));
        } catch (IOException e) {
            e.printStackTrace(System.out);
        }
    }

    static void writeLink(String s) throws IOException {
        D.mkdirs();
        Path tmp = new File(D, "TNE_linkFile.tmp").toPath();
        Files.writeString(tmp, s + System.lineSeparator());
        Files.move(tmp, linkFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static void log(String s) throws IOException {
        append(s.replace("%", " pct").replace("<", "(").replaceAll("[\r\n]+", " "));
    }

    static void append(String s) throws IOException {
        logCount = logCount % 9999 + 1;
        try (FileOutputStream o = new FileOutputStream(logFile, true)) {
            o.write(String.format("<Log%04d>%s%n", logCount, s).getBytes(StandardCharsets.UTF_8));
            o.flush();
        }
        System.out.println(s);
    }

    // ---------------------------------------------------------------- small helpers
    static List<String> lines(File f) throws IOException {
        if (!f.isFile()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\\R")));
    }

    static String line(List<String> l, int n) {
        return n <= l.size() ? l.get(n - 1).trim() : "";
    }

    static double pd(String s, double def) {
        s = s.trim();
        if (s.equalsIgnoreCase("Inf") || s.equalsIgnoreCase("+Inf")) return Double.POSITIVE_INFINITY;
        if (s.equalsIgnoreCase("-Inf")) return Double.NEGATIVE_INFINITY;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double num(List<String> l, int n, double def) {
        double v = pd(line(l, n), def);
        return Double.isNaN(v) ? def : v;
    }

    static double[] nums(String s) {
        return Arrays.stream(s.trim().split("[\\s,]+")).filter(x -> !x.isEmpty()).mapToDouble(x -> pd(x, 0)).toArray();
    }

    static double[] cols(String s, int from) {
        String[] p = s.split(",", -1);
        double[] r = new double[Math.max(0, p.length - from)];
        for (int i = from; i < p.length; i++) r[i - from] = pd(p[i], Double.NaN);
        return r;
    }

    static double e(double l) {
        return Double.isFinite(l) ? Math.pow(10, l / 10) : 0;
    }

    static double dB(double en) {
        return 10 * Math.log10(en);
    }

    static double esum(double... l) {
        double s = 0;
        for (double x : l) s += e(x);
        return dB(s);
    }

    static double sq(double x) {
        return x * x;
    }

    static double aw(double f) {
        double r = sq(12200) * Math.pow(f, 4) / ((f * f + sq(20.6)) * Math.sqrt((f * f + sq(107.7)) * (f * f + sq(739.0))) * (f * f + sq(12200)));
        return e(2 + 20 * Math.log10(r));
    }

    static double sigma(double f, double fc) {
        return 1 / (1 + Math.pow(fc / f, 4));
    }

    static String f2(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String fe(double v) {
        return Double.isFinite(v) ? f2(v) : "-Inf";
    }

    static String fr(double v) {
        return Double.isFinite(v) ? f2(v) : "NaN";
    }

    static String cplx(double re, double im) {
        return String.format(Locale.ROOT, "%.4e%+.4ei", re, im);
    }

    static String plain(double v) {
        return java.math.BigDecimal.valueOf(Math.round(v * 1e6) / 1e6).stripTrailingZeros().toPlainString();
    }

    static void write(File f, List<String> rows) throws IOException {
        Files.write(f.toPath(), rows);
    }

    static File[] dirs(File parent, String regex) {
        File[] d = parent.listFiles(f -> f.isDirectory() && f.getName().matches(regex));
        if (d == null) return new File[0];
        Arrays.sort(d);
        return d;
    }

    /** third-octave centres whose band overlaps [lo, hi] Hz */
    static double[] bands(double lo, double hi) {
        double h = Math.pow(2, 1 / 6.0);
        return Arrays.stream(STD).filter(f -> f * h > lo && f / h < hi).toArray();
    }

    /** spectrum with ascending x, log-x interpolation, end values held */
    record Spec(double[] x, double[] y) {
        static Spec of(double[] x, double[] y) {
            Integer[] ix = new Integer[Math.min(x.length, y.length)];
            for (int i = 0; i < ix.length; i++) ix[i] = i;
            Arrays.sort(ix, Comparator.comparingDouble(i -> x[i]));
            return new Spec(Arrays.stream(ix).mapToDouble(i -> x[i]).toArray(), Arrays.stream(ix).mapToDouble(i -> y[i]).toArray());
        }

        double at(double q) {
            int n = x.length;
            if (n == 0) return 0;
            if (q <= x[0]) return y[0];
            if (q >= x[n - 1]) return y[n - 1];
            int i = 1;
            while (x[i] < q) i++;
            return y[i - 1] + (y[i] - y[i - 1]) * Math.log(q / x[i - 1]) / Math.log(x[i] / x[i - 1]);
        }
    }

    /** .to file: header lines, then "Fl Fu Fb" (band indices 10log10 x), then values; x = f (Hz) or, for roughness, wavelength (m) */
    static List<Spec> readTo(File f, boolean rough) throws IOException {
        List<Spec> sets = new ArrayList<>();
        List<Double> xs = null, ys = null;
        boolean hdr = true;
        for (String s : lines(f)) {
            if (s.isBlank()) continue;
            if (!s.replaceAll("(\\s|\\d|Inf|e|E|-|\\.|,)", "").isEmpty()) {
                hdr = true;
                continue;
            }
            double[] v = nums(s);
            if (hdr) {
                if (xs != null) sets.add(toSpec(xs, ys));
                xs = new ArrayList<>();
                ys = new ArrayList<>();
                for (double k = v[0]; k <= v[1] + 1e-9; k += Math.max(v[2], 0.1)) xs.add(Math.pow(10, (rough ? -k : k) / 10));
                hdr = false;
            } else {
                for (double d : v) ys.add(d);
            }
        }
        if (xs != null) sets.add(toSpec(xs, ys));
        return sets;
    }

    static Spec toSpec(List<Double> xs, List<Double> ys) {
        return Spec.of(xs.stream().mapToDouble(d -> d).toArray(), ys.stream().mapToDouble(d -> d).toArray());
    }

    /** roughness (dB re 1 um) against wavelength (m); null = unit roughness (0 dB) */
    static Spec rough(String s) throws IOException {
        if (s.isEmpty() || s.equals("Unit") || s.equals("None") || s.equals("null")) return null;
        if (s.equals("TSI+")) return Spec.of(Arrays.stream(TSI_INVWL).map(x -> 1 / x).toArray(), TSI_L);
        File f = new File(s);
        if (!f.isFile()) throw new FileNotFoundException("roughness file " + s);
        if (s.toLowerCase().endsWith(".to")) return readTo(f, true).get(0);
        List<String> l = lines(f);
        for (int i = 1; i < l.size(); i++) {
            if (!l.get(i).isBlank() && l.get(i).replaceAll("(\\s|\\d|Inf|e|E|-|\\.|,)", "").isEmpty()) return Spec.of(cols(l.get(0), 1), cols(l.get(i), 1));
        }
        throw new IOException("no roughness data in " + s);
    }

    static double contact(int model, double a, double lam) {
        if (model == 1) return 10 * Math.log10(1 / (1 + 2 * Math.pow(Math.PI, 4) * Math.pow(a / lam, 3)));
        if (model != 2) return 0;
        double k = 10 * Math.log10(2 * Math.PI * a / lam / 0.00162) - 22;
        if (k <= 0) return 0;
        if (k >= DPRS.length - 1) return DPRS[DPRS.length - 1];
        int i = (int) k;
        return DPRS[i] + (k - i) * (DPRS[i + 1] - DPRS[i]);
    }

    static double wheelRadius(String modesFile) throws IOException {
        String s = line(lines(new File(modesFile)), 4);
        double r = pd(s.substring(s.lastIndexOf('=') + 1), 0.46);
        return r > 0.1 && r < 1 ? r : 0.46;
    }

    static double[] cx(double re, double im) {
        return new double[]{re, im};
    }

    static double[] mul(double[] a, double[] b) {
        return cx(a[0] * b[0] - a[1] * b[1], a[0] * b[1] + a[1] * b[0]);
    }

    static double[] div(double[] a, double[] b) {
        double d = b[0] * b[0] + b[1] * b[1];
        return cx((a[0] * b[0] + a[1] * b[1]) / d, (a[1] * b[0] - a[0] * b[1]) / d);
    }

    /** rail bending wave on pad / sleeper mass / ballast: {|k| (rad/m), decay rate of the propagating wave (dB/m)} */
    static double[] wave(double w, double ei, double eta, double m, double kp, double etap, double ms, double kb, double etab, double sp) {
        double[] pad = cx(kp, kp * etap), bal = cx(kb - ms * w * w, kb * etab);
        double[] s = div(mul(pad, bal), cx(pad[0] + bal[0], pad[1] + bal[1]));
        double[] a = div(cx(m * w * w - s[0] / sp, -s[1] / sp), cx(ei, ei * eta));
        double r = Math.pow(Math.hypot(a[0], a[1]), 0.25), ph = Math.atan2(a[1], a[0]) / 4, im = r;
        for (int n = 0; n < 4; n++) im = Math.min(im, Math.abs(r * Math.sin(ph + n * Math.PI / 2)));
        return new double[]{r, Math.max(8.686 * im, 0.01)};
    }

    /** largest barrier path difference (m) between source (ys,zs) and receiver (yr,zr), -1 if no barrier is in the way */
    static double pathDiff(double ys, double zs, double yr, double zr, double[] by, double[] bz) {
        double best = -1;
        for (int b = 0; b < Math.min(by.length, bz.length); b++) {
            if ((by[b] - ys) * (by[b] - yr) >= 0) continue;
            if (bz[b] <= zs + (zr - zs) * (by[b] - ys) / (yr - ys)) continue;
            best = Math.max(best, Math.hypot(by[b] - ys, bz[b] - zs) + Math.hypot(yr - by[b], zr - bz[b]) - Math.hypot(yr - ys, zr - zs));
        }
        return best;
    }

    /** Maekawa barrier attenuation (dB) */
    static double barrier(double delta, double f, double c) {
        return delta < 0 ? 0 : Math.min(20, 10 * Math.log10(3 + 40 * delta * f / c));
    }

    // ---------------------------------------------------------------- rolling noise
    static void roll(File w) throws Exception {
        File in = new File(w, "InputFiles");
        List<String> mx = lines(new File(in, "TNEroll_inputmatrix.txt")), fq = lines(new File(in, "TNEroll_freqs.txt")),
            air = lines(new File(in, "TNEroll_air.txt")), geom = lines(new File(in, "TNEroll_geom.txt")), rail = lines(new File(in, "TNEroll_rail.txt")),
            pad = lines(new File(in, "TNEroll_railpad.txt")), slp = lines(new File(in, "TNEroll_sleeper.txt")), bal = lines(new File(in, "TNEroll_ballast.txt")),
            con = lines(new File(in, "TNEroll_contact.txt")), whl = lines(new File(in, "TNEroll_wheel.txt")), veh = lines(new File(in, "TNEroll_vehiclegeom.txt"));
        if (mx.isEmpty() || geom.isEmpty()) throw new FileNotFoundException("rolling input files missing in " + in);
        double[] f = bands(num(fq, 1, 50), num(fq, 2, 5000));
        int nb = f.length;
        double v = Math.max(num(mx, 3, 100), 1) / 3.6, c = num(air, 2, 343), rc = num(air, 1, 1.2) * c;
        // roughness and contact filter
        Spec r1 = rough(line(mx, 5)), r2 = num(mx, 2, 4) == 5 ? rough(line(mx, 6)) : null;
        double rw = wheelRadius(line(whl, 1)), p0 = num(con, 2, 1e5), rrt = num(con, 3, 0.3), es = 2.1e11 / 0.91;
        double re = 2 / (1 / rw + (rrt > 0 ? 1 / rrt : 0)), a = Math.cbrt(3 * re * p0 / (2 * es));
        double kH = 1.5 * p0 / Math.cbrt(9 * p0 * p0 / (2 * es * es * re));
        int cm = (int) num(con, 1, 0);
        // track
        File tdrFile = new File(in, "TDR.to");
        List<Spec> tdr = num(mx, 1, 0) == 1 && tdrFile.isFile() ? readTo(tdrFile, false) : List.of();
        double eiv = num(rail, 5, 6.42e6), eil = num(rail, 6, 1.07e6), m = num(rail, 4, 60), ev = num(rail, 9, 0.02), el = num(rail, 10, 0.02);
        double kpv = num(pad, 1, 2.5e8), kpl = num(pad, 2, 3.3e7), epv = num(pad, 3, 0.25), epl = num(pad, 4, 0.25);
        double ms = num(slp, 4, 140), sp = Math.max(num(slp, 7, 0.6), 0.1), as = Math.max(num(slp, 8, 1.25), 0.1) * 0.25;
        double kbv = num(bal, 1, 2e8), kbl = num(bal, 2, 3.5e7), ebv = num(bal, 4, 1), ebl = num(bal, 5, 2);
        double mw = 7850 * Math.PI * rw * rw * 0.12, nside = num(geom, 1, 2) == 2 ? 2 : 1;
        double[] lr = new double[nb];
        double[][] unit = new double[nb][7];   // wheel axial, wheel radial, rail v1, v2, l1, l2, sleeper (dB re 1e-12 W, unit roughness)
        List<String> tdrRows = new ArrayList<>(), rfrs = new ArrayList<>(), wfrs = new ArrayList<>(), cfrs = new ArrayList<>();
        for (int i = 0; i < nb; i++) {
            double om = 2 * Math.PI * f[i], lam = v / f[i];
            lr[i] = (r1 == null ? 0 : r1.at(lam)) + contact(cm, a, lam);
            if (r2 != null) lr[i] = esum(lr[i], r2.at(lam) + contact(cm, a, lam));
            double[] kv = wave(om, eiv, ev, m, kpv, epv, ms, kbv, ebv, sp), kl = wave(om, eil, el, m, kpl, epl, ms, kbl, ebl, sp);
            tdrRows.add(plain(f[i]) + "," + f2(kv[1]) + "," + f2(kl[1]));
            // mobilities (MATLAB complex text): rail (1-i)w/(4EIk^3), wheel mass + plate, contact spring iw/kH
            String fs = plain(f[i]) + ",", zero = ",0.0000e+00+0.0000e+00i,";
            rfrs.add(fs + cplx(om / (4 * eiv * Math.pow(kv[0], 3)), -om / (4 * eiv * Math.pow(kv[0], 3))) + zero + cplx(om / (4 * eil * Math.pow(kl[0], 3)), -om / (4 * eil * Math.pow(kl[0], 3))));
            wfrs.add(fs + cplx(1.1e-5, -1 / (om * mw)) + zero + cplx(2.2e-5, -1 / (om * mw)));
            cfrs.add(fs + cplx(0, om / kH) + "," + cplx(0, 2 * om / kH));
            double dv = Math.max(tdr.size() > 0 ? tdr.get(0).at(f[i]) : kv[1], 0.01), dl = Math.max(tdr.size() > 1 ? tdr.get(1).at(f[i]) : kl[1], 0.01);
            // receptances: rail, wheel (mass + modal plate), contact spring; a unit roughness (1 um) splits among them
            double ar = Math.sqrt(2) / (4 * eiv * Math.pow(kv[0], 3)), aw = 1 / (mw * om * om) + 1.1e-5 / om, sum = ar + aw + 1 / kH;
            double vr2 = sq(om * 1e-6 * ar / sum), vw2 = sq(om * 1e-6 * aw / sum), vl2 = 0.1 * vr2;
            double ts2 = (sq(kpv) * (1 + epv * epv)) / (sq(kpv + kbv - ms * om * om) + sq(kpv * epv + kbv * ebv));
            double[] pw = {
                sigma(f[i], c / (Math.PI * rw)) * 2 * Math.PI * rw * rw * 0.5 * f[i] / (f[i] + 1000) * vw2,
                sigma(f[i], c / (2 * Math.PI * 0.07)) * 2 * Math.PI * rw * 0.14 * 0.5 * vw2,
                sigma(f[i], c / (2 * Math.PI * 0.15)) * 0.3 * vr2 * 8.686 / dv,
                sigma(f[i], c / (2 * Math.PI * 0.15)) * 0.3 * vr2 / kv[0],
                sigma(f[i], c / (2 * Math.PI * 0.17)) * 0.35 * vl2 * 8.686 / dl,
                sigma(f[i], c / (2 * Math.PI * 0.17)) * 0.35 * vl2 / kl[0],
                sigma(f[i], c / (2 * Math.PI * Math.sqrt(as / Math.PI))) * as * vr2 * ts2 * 8.686 / (dv * sp)};
            for (int q = 0; q < 7; q++) unit[i][q] = dB(nside * rc * pw[q] / 1e-12);
        }
        double[][] act = new double[nb][7];
        for (int i = 0; i < nb; i++) for (int q = 0; q < 7; q++) act[i][q] = unit[i][q] + lr[i];
        String[] names = {"total", "wheel", "rail", "sleeper"};
        List<List<String>> swl = comp(f, act), swl1 = comp(f, unit);
        for (int k = 0; k < 4; k++) {
            write(new File(w, "roll_" + names[k] + "_SWL.csv"), swl.get(k));
            write(new File(w, "roll_" + names[k] + "_SWL_1.csv"), swl1.get(k));
            if (k > 0) write(new File(w, "roll_" + names[k] + "_SWL.txt"), swl.get(k));
        }
        write(new File(w, "roll_TDRcalc.csv"), tdrRows);
        write(new File(w, "roll_wfrs.csv"), wfrs);
        write(new File(w, "roll_cfrs.csv"), cfrs);
        write(new File(w, "roll_rfrs.csv"), rfrs);
        // Two lines of plain text are written under the .mat name, whereas a MAT-file saved by
        // MATLAB is binary, so only a reader that ignores this file's content or reads it as text
        // can use it.
        write(new File(w, "TNEroll_data.mat"), List.of("TNE link app stand-in (no MATLAB data)", "speed_kph=" + plain(v * 3.6)));
        // receivers: line source of n wheelsets per vehicle length, near and far rail
        double[] ry = nums(line(geom, 2)), rz = nums(line(geom, 3)), by = nums(line(geom, 13)), bz = nums(line(geom, 14));
        double gauge = num(geom, 7, 1.435), railH = num(geom, 9, 0.172), nws = num(veh, 2, num(geom, 6, 4)), vl = num(veh, 1, 20);
        String fl = line(lines(new File(in, "TNEroll_flowres.txt")), 1);
        double g = fl.equalsIgnoreCase("Inf") ? 3 : pd(fl, 0) == 0 ? 0 : 1, lineCorr = 10 * Math.log10(nws / Math.max(vl, 1));
        double[] zc = {rw, rw, 0, 0, 0, 0, -railH};
        File[] recs = dirs(w, "\\d{4}_.*");
        if (recs.length > Math.min(ry.length, rz.length)) throw new IOException("receiver folders and TNEroll_geom.txt lists differ in " + w);
        for (int j = 0; j < recs.length; j++) {
            double y = ry[j], h = -rz[j];
            double[][] lp = new double[nb][7];
            for (int i = 0; i < nb; i++) {
                for (int q = 0; q < 7; q++) {
                    double en = 0;
                    for (int s = 0; s < nside; s++) {
                        double ys = -s * gauge, d = Math.max(Math.hypot(y - ys, h - zc[q]), 0.5);
                        en += e(act[i][q] - 10 * Math.log10(nside) + lineCorr - 10 * Math.log10(4 * d) + g - barrier(pathDiff(ys, zc[q], y, h, by, bz), f[i], c));
                    }
                    lp[i][q] = dB(en);
                }
            }
            List<List<String>> out = comp(f, lp);
            write(new File(recs[j], "roll_total.csv"), out.get(0));
            write(new File(recs[j], "roll_wheel.csv"), out.get(1));
            write(new File(recs[j], "roll_rail.csv"), out.get(2));
            write(new File(recs[j], "roll_sleep.csv"), out.get(3));
        }
    }

    /** rows of the total, wheel (total, axial, radial), rail (total, v1, v2, l1, l2) and sleeper files */
    static List<List<String>> comp(double[] f, double[][] l) {
        List<List<String>> out = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (int i = 0; i < f.length; i++) {
            double[] q = l[i];
            double wh = esum(q[0], q[1]), ra = esum(q[2], q[3], q[4], q[5]);
            String fs = plain(f[i]);
            out.get(0).add(fs + "," + fr(esum(wh, ra, q[6])));
            out.get(1).add(fs + "," + fr(wh) + "," + fr(q[0]) + "," + fr(q[1]));
            out.get(2).add(fs + "," + fr(ra) + "," + fr(q[2]) + "," + fr(q[3]) + "," + fr(q[4]) + "," + fr(q[5]));
            out.get(3).add(fs + "," + fr(q[6]));
        }
        return out;
    }

    // ---------------------------------------------------------------- external noise (ext, line, fit)
    static double[] F, ALPHA, BY, BZ;
    static double C, GF;

    /** point source: x from the train front, band energies (W/1e-12), half = radiates to its own side only */
    record Pt(double x, double y, double z, double[] en, boolean half) {}

    static class Item {
        String cat, veh, name, sub;
        List<Pt> pts = new ArrayList<>();

        Item(String cat, String veh, String name, String sub) {
            this.cat = cat.replace(',', ';');
            this.veh = veh.replace(',', ';');
            this.name = name.replace(',', ';');
            this.sub = sub;
        }
    }

    static void ext(File s) throws Exception {
        File in = new File(s, "InputFiles");
        List<String> pr = lines(new File(in, "TNEext_Properties.txt")), cs = lines(new File(in, "TNEext_CalcSettings.txt")),
            tr = lines(new File(in, "TNEext_Train.txt")), rc = lines(new File(in, "TNEext_Receivers.txt"));
        if (pr.isEmpty() || cs.isEmpty() || tr.isEmpty()) throw new FileNotFoundException("external input files missing in " + in);
        C = num(pr, 3, 343);
        String gm = line(pr, 5);
        GF = e(gm.equals("Rigid") ? 3 : gm.equals("off") ? 0 : 1);
        BY = nums(line(pr, 11));
        BZ = nums(line(pr, 12));
        long lo = Math.round(num(cs, 1, 14)), hi = Math.round(num(cs, 2, 40));
        F = Arrays.stream(STD).filter(f -> Math.round(10 * Math.log10(f)) >= lo && Math.round(10 * Math.log10(f)) <= hi).toArray();
        ALPHA = Arrays.stream(F).map(f -> 0.005 * Math.pow(f / 1000, 1.6)).toArray();
        double gauge = num(tr, 1, 1.435), speed = num(tr, 2, 0), v = speed / 3.6, dt = num(pr, 4, 0.1), tp = num(cs, 4, Double.POSITIVE_INFINITY);
        // sources
        List<Item> items = new ArrayList<>();
        double len = 0;
        for (File vf : dirs(s, "\\d{3}_\\d{4}_.*")) {
            List<String> vd = lines(new File(vf, "TNEext_Vehicle.txt"));
            if (vd.isEmpty()) continue;
            double off = num(vd, 1, 0);
            len = Math.max(len, off + num(vd, 2, 0));
            readSources(vf, off, speed, gauge, items);
        }
        boolean pass = num(cs, 5, 1) == 1 && v > 0;
        if (pass && !Double.isFinite(tp)) tp = (len + 200) / v;
        int nt = pass ? (int) Math.floor(tp / Math.max(dt, 1e-3) + 1e-6) + 1 : 1;
        double[] t = new double[nt];
        for (int k = 0; k < nt; k++) t[k] = k * Math.max(dt, 1e-3);
        write(new File(s, "freq.csv"), List.of(String.join(",", Arrays.stream(F).mapToObj(LinkApps::plain).toArray(String[]::new))));
        write(new File(s, "time.csv"), Arrays.stream(t).mapToObj(LinkApps::plain).toList());
        // receivers
        List<double[]> recPos = new ArrayList<>();
        for (int i = 2; i <= rc.size(); i++) {
            String[] p = line(rc, i).split(",");
            if (p.length >= 4) recPos.add(new double[]{pd(p[p.length - 3], 0), pd(p[p.length - 2], 0), pd(p[p.length - 1], 0)});
        }
        File[] recs = new File(s, "Contributions").listFiles(File::isDirectory);
        if (recs == null || recs.length == 0) throw new IOException("no Contributions receiver folders in " + s);
        Arrays.sort(recs);
        for (File rec : recs) {
            String n = rec.getName();
            List<double[]> pos = new ArrayList<>();
            if (n.equals("Average")) {
                pos.addAll(recPos);
            } else if (n.startsWith("LpUnit")) {
                for (int j = 0; j < 9; j++) pos.add(new double[]{len / 2 - (j + 0.5) * len / 9, 7.5, n.equals("LpUnit") ? 1.2 : 3.5});
            } else if (n.matches("\\d{4}_.*") && Integer.parseInt(n.substring(0, 4)) <= recPos.size()) {
                pos.add(recPos.get(Integer.parseInt(n.substring(0, 4)) - 1));
            } else {
                throw new IOException("no receiver position for " + rec);
            }
            List<double[][]> en = new ArrayList<>();
            for (Item it : items) en.add(field(it, pos, t, pass ? v : 0, tp, len));
            writeContributions(rec, items, en, nt);
        }
    }

    static void readSources(File vf, double off, double speed, double gauge, List<Item> items) throws IOException {
        String veh = vf.getName();
        for (String l : lines(new File(vf, "TNEext_PointSources.txt"))) {
            if (l.isBlank()) continue;
            String[] p = fields(l, 16);
            Item it = add(items, p[9], veh, p[0], null);
            double k = aero(p[10], p[11], p[12], speed) * (p[0].matches(".*_[LR]") ? 0.5 : 1);
            it.pts.add(new Pt(off + pd(p[1], 0), pd(p[2], 0), pd(p[3], 0), scale(swl(p[4], 1, 1)[0], k), pd(p[13], 0) == 1));
        }
        for (String l : lines(new File(vf, "TNEext_LineSources.txt"))) {
            if (l.isBlank()) continue;
            String[] p = fields(l, 13);
            Item it = add(items, p[7], veh, p[0], null);
            double ll = Math.max(pd(p[4], 0), 0), x = pd(p[1], 0), sp = pd(p[11], 1);
            int n = (int) Math.max(1, Math.ceil(ll / (sp > 0 ? sp : 1)));
            double[] en = scale(swl(p[6], 1, 1)[0], aero(p[8], p[9], p[10], speed) / n);
            for (int j = 0; j < n; j++) it.pts.add(new Pt(off + x - ll / 2 + (j + 0.5) * ll / n, pd(p[2], 0), pd(p[3], 0), en, false));
        }
        for (String l : lines(new File(vf, "TNEext_AreaSources.txt"))) {
            if (l.isBlank()) continue;
            String[] p = fields(l, 13);
            Item it = add(items, p[7], veh, p[0], null);
            double ll = Math.max(pd(p[4], 0), 0), x = pd(p[1], 0);
            int n = (int) Math.max(1, Math.ceil(ll));
            double[] en = scale(swl(p[6], 1, 1)[0], aero(p[8], p[9], p[10], speed) / n);
            for (int j = 0; j < n; j++) it.pts.add(new Pt(off + x - ll / 2 + (j + 0.5) * ll / n, pd(p[2], 0), pd(p[3], 0), en, pd(p[11], 0) != 0));
        }
        for (String l : lines(new File(vf, "TNEext_BoxSources.txt"))) {
            if (l.isBlank()) continue;
            String[] p = fields(l, 14);
            Item it = add(items, p[8], veh, p[0], null);
            double[][] faces = swl(p[7], 6, 2);
            double xl = pd(p[4], 0) / 2 * (pd(p[13], 0) == 1 ? -1 : 1), yw = pd(p[5], 0) / 2, zh = pd(p[6], 0) / 2, k = aero(p[9], p[10], p[11], speed);
            double[][] o = {{-xl, 0, 0}, {xl, 0, 0}, {0, yw, 0}, {0, -yw, 0}, {0, 0, zh}, {0, 0, -zh}};
            for (int j = 0; j < 6; j++) it.pts.add(new Pt(off + pd(p[1], 0) + o[j][0], pd(p[2], 0) + o[j][1], pd(p[3], 0) + o[j][2], scale(faces[j], k), false));
        }
        for (String l : lines(new File(vf, "TNEext_Wheelsets.txt"))) {
            if (l.isBlank()) continue;
            String[] p = fields(l, 20);
            String base = p[0].length() > 4 ? p[0].substring(4) : p[0];
            double x = off + pd(p[1], 0), r = pd(p[2], 0.46), zr = pd(p[3], -0.086), zs = pd(p[4], -0.2);
            double[][] wh = csvBands(p[5], 3), ra = csvBands(p[6], 5), sl = csvBands(p[7], 1);
            double[] ax = wh[1], rad = wh[2], rv = scale(ra[1], 1), rl = scale(ra[3], 1), whT = scale(ax, 1), raT = scale(rv, 1);
            for (int b = 0; b < F.length; b++) {
                rv[b] += ra[2][b];
                rl[b] += ra[4][b];
                whT[b] += rad[b];
                raT[b] = rv[b] + rl[b];
            }
            double[] ys = p[19].equals("3") ? new double[]{gauge / 2} : new double[]{gauge / 2, -gauge / 2};
            double[] spread = p[11].equals("2") ? new double[]{-2, -1, 0, 1, 2} : new double[]{0};
            double[] one = {0};
            Item tot = add(items, "Rolling", veh, base + " [Total]", null);
            put(tot, x, ys, r, whT, one);
            put(tot, x, ys, zr, raT, spread);
            put(tot, x, ys, zs, sl[0], spread);
            double[][] subE = {whT, ax, rad, raT, rv, rl, sl[0]};
            double[] subZ = {r, r, r, zr, zr, zr, zs};
            for (int k = 0; k < 7; k++) put(add(items, "Rolling", veh, base + " [" + WS_SUBS[k][0] + "]", WS_SUBS[k][1]), x, ys, subZ[k], subE[k], k < 3 ? one : spread);
        }
    }

    static Item add(List<Item> items, String cat, String veh, String name, String sub) {
        Item it = new Item(cat.isEmpty() ? "Other" : cat, veh, name, sub);
        items.add(it);
        return it;
    }

    static void put(Item it, double x, double[] ys, double z, double[] en, double[] offs) {
        double[] e2 = scale(en, 1.0 / (ys.length * offs.length));
        for (double y : ys) for (double o : offs) it.pts.add(new Pt(x + o, y, z, e2, false));
    }

    /** comma fields; commas inside existing absolute paths are kept, other surplus commas are taken as part of field 1 (the label) */
    static String[] fields(String s, int n) {
        String[] t = s.split(",", -1), r = new String[n];
        List<String> q = new ArrayList<>();
        for (int i = 0; i < t.length; i++) {
            String cur = t[i];
            for (int j = i + 1; j < t.length && new File(cur.trim()).isAbsolute() && !new File(cur.trim()).exists(); j++) {
                String cand = String.join(",", Arrays.copyOfRange(t, i, j + 1));
                if (new File(cand.trim()).exists()) {
                    cur = cand;
                    i = j;
                }
            }
            q.add(cur);
        }
        String[] p = q.toArray(new String[0]);
        Arrays.fill(r, "");
        int extra = Math.max(0, p.length - n);
        r[0] = String.join(",", Arrays.copyOfRange(p, 0, extra + 1)).trim();
        for (int i = extra + 1; i < p.length; i++) r[i - extra] = p[i].trim();
        return r;
    }

    static double aero(String isAero, String coeff, String vref, double speed) {
        double vr = pd(vref, 0);
        return pd(isAero, 0) == 1 && speed > 0 && vr > 0 ? e(pd(coeff, 0) * Math.log10(speed / vr)) : 1;
    }

    static double[] scale(double[] en, double k) {
        return Arrays.stream(en).map(x -> x * k).toArray();
    }

    static int band(double f) {
        for (int b = 0; b < F.length; b++) if (f > 0 && Math.abs(10 * Math.log10(f / F[b])) < 0.5) return b;
        return -1;
    }

    /** <label>_SWL.txt: tab separated, header with frequencies from column col0, then rows of levels */
    static double[][] swl(String path, int rows, int col0) throws IOException {
        List<String> l = lines(new File(path));
        if (l.isEmpty()) throw new FileNotFoundException("sound power file " + path);
        String[] hdr = l.get(0).trim().split("\\s+");
        double[][] en = new double[rows][F.length];
        int r = 0;
        for (int i = 1; i < l.size() && r < rows; i++) {
            if (l.get(i).isBlank()) continue;
            String[] p = l.get(i).trim().split("\\s+");
            for (int k = col0; k < Math.min(hdr.length, p.length); k++) {
                int b = band(pd(hdr[k], 0));
                if (b >= 0) en[r][b] = e(pd(p[k], Double.NaN));
            }
            r++;
        }
        return en;
    }

    /** rolling sound power csv (f, col1..ncol) as band energies per column */
    static double[][] csvBands(String path, int ncol) throws IOException {
        if (!new File(path).isFile()) throw new FileNotFoundException("rolling sound power file " + path);
        double[][] en = new double[ncol][F.length];
        for (String s : lines(new File(path))) {
            double[] p = cols(s, 0);
            int b = p.length > 1 ? band(p[0]) : -1;
            for (int k = 1; b >= 0 && k < p.length && k <= ncol; k++) en[k - 1][b] = e(p[k]);
        }
        return en;
    }

    /** band energies [t][band] of one item, mean over the receiver positions; train centre passes x = 0 at tp/2 */
    static double[][] field(Item it, List<double[]> pos, double[] t, double v, double tp, double len) {
        double[][] en = new double[t.length][F.length];
        for (double[] r : pos) {
            for (int k = 0; k < t.length; k++) {
                double front = v > 0 ? v * (t[k] - tp / 2) + len / 2 : len / 2 - r[0];
                for (Pt p : it.pts) {
                    double dx = front - p.x, dy = r[1] - p.y, dz = r[2] - p.z, d = Math.max(0.5, Math.sqrt(dx * dx + dy * dy + dz * dz));
                    double g = GF / (4 * Math.PI * d * d) / pos.size();
                    if (p.half) g *= (p.y == 0 || p.y * r[1] > 0) ? 2 : 0.1;
                    double delta = pathDiff(p.y, p.z, r[1], r[2], BY, BZ);
                    for (int b = 0; b < F.length; b++) {
                        if (p.en[b] > 0) en[k][b] += p.en[b] * g * Math.exp(-0.1 * Math.log(10) * (ALPHA[b] * d + barrier(delta, F[b], C)));
                    }
                }
            }
        }
        return en;
    }

    static void writeContributions(File rec, List<Item> items, List<double[][]> en, int nt) throws IOException {
        List<String> det = new ArrayList<>(), detT = new ArrayList<>(), sum = new ArrayList<>(), sumT = new ArrayList<>();
        Map<String, Map<String, double[][]>> agg = new LinkedHashMap<>();
        agg.put("Total", new LinkedHashMap<>(Map.of("Train", new double[nt][F.length])));
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            double[][] e = en.get(i);
            if (!(total(e) > 0)) continue;
            String key = it.cat + "," + it.veh + "," + it.name;
            det.add(key + ",Leq," + levels(e));
            detT.add(key + ",A," + timeLevels(e, true));
            detT.add(key + ",Lin," + timeLevels(e, false));
            if (it.sub == null) {
                for (String cat : new String[]{"Total", it.cat}) for (String veh : new String[]{"Train", it.veh}) accumulate(agg, cat, veh, e);
            } else {
                accumulate(agg, it.sub, "Train", e);
            }
        }
        for (Map.Entry<String, Map<String, double[][]>> c : agg.entrySet()) {
            for (Map.Entry<String, double[][]> v : c.getValue().entrySet()) {
                if (!(total(v.getValue()) > 0)) continue;
                String key = c.getKey() + "," + v.getKey();
                sum.add(key + ",Leq," + levels(v.getValue()));
                sumT.add(key + ",A," + timeLevels(v.getValue(), true));
                sumT.add(key + ",Lin," + timeLevels(v.getValue(), false));
            }
        }
        write(new File(rec, "detailed.csv"), det);
        write(new File(rec, "detailed_t.csv"), detT);
        write(new File(rec, "summary.csv"), sum);
        write(new File(rec, "summary_t.csv"), sumT);
    }

    static void accumulate(Map<String, Map<String, double[][]>> agg, String cat, String veh, double[][] e) {
        Map<String, double[][]> m = agg.computeIfAbsent(cat, k -> new LinkedHashMap<>(Map.of("Train", new double[e.length][F.length])));
        double[][] a = m.computeIfAbsent(veh, k -> new double[e.length][F.length]);
        for (int k = 0; k < e.length; k++) for (int b = 0; b < F.length; b++) a[k][b] += e[k][b];
    }

    static double total(double[][] e) {
        return Arrays.stream(e).flatMapToDouble(Arrays::stream).sum();
    }

    /** LAeq overall, then the unweighted band Leq spectrum */
    static String levels(double[][] e) {
        double[] leq = new double[F.length];
        double a = 0;
        for (int b = 0; b < F.length; b++) {
            for (double[] row : e) leq[b] += row[b] / e.length;
            a += leq[b] * aw(F[b]);
        }
        StringBuilder sb = new StringBuilder(fe(dB(a)));
        for (double l : leq) sb.append(',').append(fe(dB(l)));
        return sb.toString();
    }

    static String timeLevels(double[][] e, boolean aWeighted) {
        StringJoiner sj = new StringJoiner(",");
        for (double[] row : e) {
            double s = 0;
            for (int b = 0; b < F.length; b++) s += row[b] * (aWeighted ? aw(F[b]) : 1);
            sj.add(fe(dB(s)));
        }
        return sj.toString();
    }

    // ---------------------------------------------------------------- auralisation
    static void aur(File s) throws Exception {
        double norm = num(lines(new File(s, "InputFiles/TNEext_Auralisation.txt")), 1, 0);
        double[] f = cols(line(lines(new File(s, "freq.csv")), 1), 0), t = lines(new File(s, "time.csv")).stream().filter(x -> !x.isBlank()).mapToDouble(x -> pd(x, 0)).toArray();
        if (f.length == 0 || t.length == 0) throw new FileNotFoundException("freq.csv/time.csv missing in " + s);
        File out = new File(s, "Auralisation");
        out.mkdirs();
        File[] recs = new File(s, "Contributions").listFiles(File::isDirectory);
        if (recs == null || recs.length == 0) throw new IOException("no Contributions receiver folders in " + s);
        Arrays.sort(recs);
        for (File rec : recs) {
            double[] spec = null, env = null;
            for (String l : lines(new File(rec, "summary.csv"))) if (l.startsWith("Total,Train,Leq,")) spec = cols(l, 4);
            for (String l : lines(new File(rec, "summary_t.csv"))) if (l.startsWith("Total,Train,Lin,")) env = cols(l, 3);
            if (spec == null || env == null) throw new IOException("no Total,Train results in " + rec);
            wav(new File(out, rec.getName() + ".wav"), synth(f, spec, t, env, norm));
        }
    }

    /** noise shaped by third-octave band-pass filters to the Leq spectrum, enveloped by L(t); norm 0 = auto (peak 0.9) */
    static double[] synth(double[] f, double[] spec, double[] t, double[] env, double norm) {
        int fs = 44100, n = (int) (fs * (t.length > 1 ? Math.max(t[t.length - 1] - t[0], 1) : 5));
        Random rnd = new Random(1);
        double[] white = new double[n], x = new double[n], y = new double[n];
        for (int i = 0; i < n; i++) white[i] = rnd.nextGaussian();
        for (int b = 0; b < Math.min(f.length, spec.length); b++) {
            if (!(e(spec[b]) > 0) || f[b] > fs / 2.2) continue;
            double w0 = 2 * Math.PI * f[b] / fs, al = Math.sin(w0) / (2 * 4.32), a0 = 1 + al, b0 = al / a0, a1 = -2 * Math.cos(w0) / a0, a2 = (1 - al) / a0;
            double pb = 0;
            for (int i = 0; i < n; i++) {
                y[i] = b0 * (white[i] - (i > 1 ? white[i - 2] : 0)) - a1 * (i > 0 ? y[i - 1] : 0) - a2 * (i > 1 ? y[i - 2] : 0);
                pb += y[i] * y[i] / n;
            }
            double g = Math.sqrt(e(spec[b]) / Math.max(pb, 1e-30));
            for (int i = 0; i < n; i++) x[i] += g * y[i];
        }
        double rms = Math.sqrt(Arrays.stream(x).map(a -> a * a).sum() / n);
        double peak = 0;
        int nk = Math.min(t.length, env.length), k = 1;
        for (int i = 0; i < n; i++) {
            double ti = t[0] + (double) i / fs, l = Double.isFinite(env[0]) ? env[0] : -200;
            while (k < nk - 1 && ti > t[k]) k++;
            if (nk > 1) {
                double l0 = Double.isFinite(env[k - 1]) ? env[k - 1] : -200, l1 = Double.isFinite(env[k]) ? env[k] : -200;
                l = l0 + (l1 - l0) * Math.min(1, (ti - t[k - 1]) / (t[k] - t[k - 1]));
            }
            x[i] *= Math.pow(10, (l - norm) / 20) / Math.max(rms, 1e-30);
            peak = Math.max(peak, Math.abs(x[i]));
        }
        if (norm == 0 && peak > 0) for (int i = 0; i < n; i++) x[i] *= 0.9 / peak;
        return x;
    }

    static void wav(File f, double[] x) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(44 + 2 * x.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * x.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * x.length);
        for (double v : x) bb.putShort((short) Math.round(32767 * Math.max(-1, Math.min(1, v))));
        Files.write(f.toPath(), bb.array());
    }

    // ---------------------------------------------------------------- boundary element (J reads no output)
    static void be(File ws) throws Exception {
        List<String> in = lines(new File(ws, "InputFiles/TNEbe_input.txt"));
        if (in.isEmpty()) throw new FileNotFoundException("TNEbe_input.txt missing in " + ws);
        String mode = line(in, 1);
        double a = mode.equals("Field") ? Math.max(num(in, 2, 20), 1) / 20 : mode.contains("rail") ? 0.08 : mode.contains("sleeper") ? 0.25 : Math.max(num(in, 8, 0.92), 0.1) / 2;
        List<String> rows = new ArrayList<>();
        for (double f : STD) rows.add(plain(f) + "," + String.format(Locale.ROOT, "%.4f", sigma(f, 343 / (2 * Math.PI * a))));
        log("BE stand-in: radiation efficiency for " + mode + ", characteristic size " + f2(a) + " m");
        write(new File(ws, "BE_" + mode.replaceAll("[^\\w-]", "_") + ".csv"), rows);
    }
}
