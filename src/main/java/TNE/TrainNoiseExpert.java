/*
 * Starts the JavaFX desktop application and holds the static state its windows and calculations
 * share: stage and controller references, per-user paths, preference values read when the class
 * loads, and the running calculation process. start records the instance and stage, prepares the
 * link-app folder and shows a splash window; after a short pause showMain calls TNE_EULA.check,
 * builds the template project, loads the main FXML view and finally calls the controller's
 * post-show setup. Static helpers copy bundled resources, read and write small text and status
 * files, and delete folders. Nested classes locate and stop calculation executables and drain
 * process output streams.
 */
package TNE;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class TrainNoiseExpert extends Application {

    public static TrainNoiseExpert app;
    public static FXMLDocumentController TNEcontroller;
    public static Stage mainStage, splashStage, prefsWindow_stage, resultsReview_stage, projectSettings_stage, BEWindow_stage, docsWindow_stage;
    public static PrefsWindowController prefsWindow_controller;
    public static ReviewResultsWindowController reviewResults_controller;
    public static ProjectSettingsWindowController projectSettings_controller;
    public static BoundaryElementWindowController BEWindow_controller;
    public static DocsWindowController docsWindow_controller;

    public static String version = "3.0.0";
    public static int versionID = 30;
    public static int fileVersion = 27;
    public static String copyright = "\u00a9 Northfield Institute 2024";
    public static int EULAVersion = 1;

    //paths: per-user folder, working database, template project
    public static String OS = System.getProperty("os.name").toUpperCase();
    /**
     * Per-user base folder chosen from the OS name: under AppData on Windows, under
     * Library/Application Support in the home folder on macOS, and directly in the home folder
     * elsewhere. The paths below are derived from it once, when the class loads.
     */
    public static String TNE_userPath = OS.contains("WIN") ? System.getenv("AppData") + "\\Northfield Institute\\Train Noise Expert"
            : System.getProperty("user.home") + (OS.contains("MAC") ? "/Library/Application Support/Train Noise Expert" : "/Train Noise Expert");
    /**
     * Working database folder; makeTemplate deletes and rebuilds it before zipping it into the
     * template.
     */
    public static String TNE_dBpath = new File(TNE_userPath, "Current").getPath();
    public static String TNE_templatePath = new File(TNE_userPath, "Default").getPath();
    public static String TNE_projectPath = null;
    public static String TNE_projectName = "New Project";
    /**
     * start replaces this with the value from TNE_License.getUUID().
     */
    public static String[] TNE_UUID = new String[]{"", ""};

    //preferences
    public static Preferences TNEprefs = Preferences.userNodeForPackage(TrainNoiseExpert.class);
    public static String TNEpref_Author = TNEprefs.get("Author", "");
    public static String TNEpref_Organisation = TNEprefs.get("Organisation", "");
    public static String TNEpref_GlobalLibLocation = TNEprefs.get("GlobalLibLocation", "");
    public static String TNEpref_RecentFile1 = TNEprefs.get("RecentFile1", "");
    public static String TNEpref_LicenseCode = TNEprefs.get("LicenseCode", "");
    public static String TNEpref_LicenseMode = TNEprefs.get("LicenseMode", "");
    public static int TNEpref_EULA = TNEprefs.getInt("EULAversion", 0);
    public static boolean TNEpref_ResumeAtStart = TNEprefs.getBoolean("ResumeAtStart", true);
    public static boolean TNEpref_AllowBeta = TNEprefs.getBoolean("AllowBetaFeatures", false);
    public static boolean TNEpref_CheckVersionAtStart = TNEprefs.getBoolean("CheckVersionAtStart", true);
    public static boolean TNEpref_Enable3dDirectivities = TNEprefs.getBoolean("Enable3dDirectivities", false);
    public static boolean TNEpref_UseLegacyMCR = TNEprefs.getBoolean("UseLegacyMCR", false);
    /**
     * Follows TNEpref_UseLegacyMCR, so it too is fixed at class load.
     */
    public static String MCR_version = TNEpref_UseLegacyMCR ? "2011b" : "2024a";

    public static boolean devMode = false;
    public static boolean demoMode = false;
    public static boolean readOnly = false;
    public static boolean preventEdit = false;
    public static String readOnlyPassword = "";
    public static String currentResults = null;
    public static String resultsWeighting = "linspec_atot";   //matches the default of resultsWeightingBox
    public static boolean unitRoughnessSWL = false;
    public static String lastImportFile = "";

    //calculations
    public static Process TNEcalc_process;
    public static TNE_Calcs TNECalcs = new TNE_Calcs();
    public static TNEerr TNEerr_current;
    public static TNE_linkApp linkApp_roll = new TNE_linkApp("linkApp_roll"), linkApp_ext = new TNE_linkApp("linkApp_ext"),
            linkApp_aur = new TNE_linkApp("linkApp_aur"), linkApp_BE25D = new TNE_linkApp("linkApp_BE25D");

    @Override
    public void start(Stage stage) throws Exception {
        app = this;
        mainStage = stage;
        TNE_UUID = TNE_License.getUUID();
        // With force false this only creates the user and link-app folders; the logging branch
        // needs TNEcontroller, which is not set until showMain.
        installLinkApps(false);

        //splash screen while the main view loads
        ImageView logo = new ImageView(new Image(getClass().getResourceAsStream("lib/TrainNoise_4_transparent.png")));
        logo.setPreserveRatio(true);
        logo.setFitWidth(500);
        VBox splashBox = new VBox(10, logo, new Label("Train Noise Expert v" + version));
        splashBox.setAlignment(Pos.CENTER);
        splashBox.setPadding(new Insets(20));
        splashStage = new Stage(StageStyle.UNDECORATED);
        splashStage.setScene(new Scene(splashBox));
        splashStage.show();
        PauseTransition splashPause = new PauseTransition(Duration.millis(200)); //let the splash paint first
        // runLater queues showMain on the FX thread once the pause ends, so the splash stays
        // visible while loading runs.
        splashPause.setOnFinished(e -> Platform.runLater(this::showMain));
        splashPause.play();
    }

    private void showMain() {
        try {
            // Any exception in this block other than from makeTemplate reaches the outer catch and
            // exits the application; template errors are only printed.
            TNE_EULA.check();
            try {
                makeTemplate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLDocument.fxml"));
            loader.setControllerFactory(c -> TNEcontroller = new FXMLDocumentController()); //controller is needed during initialize()
            Scene scene = new Scene((Parent) loader.load());
            scene.getStylesheets().add(getClass().getResource("TNE.css").toExternalForm());
            mainStage.setScene(scene);
            mainStage.getIcons().add(new Image(getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
            mainStage.setTitle("Train Noise Expert");
            // Closing asks saveConfirmation first; CANCEL consumes the event so the window stays
            // open, otherwise a Server-mode licence calls releaseFloat before the platform exits.
            mainStage.setOnCloseRequest(e -> {
                if (TNEcontroller.saveConfirmation() == ButtonType.CANCEL) {
                    e.consume();
                    return;
                }
                if (TNEcontroller.active_TNE_License != null && "Server".equals(TNEcontroller.active_TNE_License.lic_mode)) {
                    TNEcontroller.active_TNE_License.releaseFloat();
                }
                Platform.exit();
            });
            mainStage.show();
            splashStage.close();
            // Runs only after the main stage is shown and the splash closed.
            TNEcontroller.initialize_aftershow();
        } catch (Exception ex) {
            ex.printStackTrace();
            Platform.exit();
        }
    }

    //export the template data, and build default.tnem from the schema when it is missing
    public void makeTemplate() throws Exception {
        // index.txt lists template files relative to the user folder, one per line; blank lines
        // are skipped and files already present are not overwritten.
        for (String rel : getResourceFileAsString("lib/template/index.txt").split("\\R")) {
            File target = new File(TNE_userPath, rel.trim());
            if (!rel.isBlank() && !target.exists()) ExportResource("lib/template/" + rel.trim(), target.getPath());
        }
        File templateFile = new File(TNE_templatePath, "default.tnem");
        // An existing default.tnem ends the method here, so the database is rebuilt only when the
        // template is missing.
        if (templateFile.exists()) return;
        FXMLDocumentController.TNEprint("Creating project template " + templateFile);
        // Removes any previous working database so create=true starts from an empty one.
        deleteFolder(Paths.get(TNE_dBpath));
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + TNE_dBpath + ";create=true"); Statement stmt = con.createStatement()) {
            StringBuilder sql = new StringBuilder();
            // Lines are collected until one ends with ';', and each statement runs without its
            // final semicolon, which Derby rejects in a JDBC statement; only lines that begin with
            // '--' are dropped as comments.
            for (String line : getResourceFileAsString("lib/TNE_schema.sql").split("\\R")) {
                if (line.trim().startsWith("--")) continue;
                sql.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    stmt.execute(sql.substring(0, sql.lastIndexOf(";")));
                    sql.setLength(0);
                }
            }
        }
        // Shutting Derby down closes the database files before the folder is zipped;
        // deregister=false keeps the driver registered for later connections.
        try {
            DriverManager.getConnection("jdbc:derby:;shutdown=true;deregister=false");
        } catch (SQLException ex) {} //Derby always throws on shutdown
        templateFile.getParentFile().mkdirs();
        ZipParameters parameters = new ZipParameters(); // set compression method to store compression
        parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
        new ZipFile(templateFile).addFolder(new File(TNE_dBpath), parameters);
    }

    public void installLinkApps(boolean force) {
        new File(TNE_userPath).mkdirs();
        linkApp_roll.getFile().getParentFile().mkdirs();
        if (force) {
            // Logging each check needs TNEcontroller, so force can only be true once the main view
            // has loaded.
            for (TNE_linkApp la : new TNE_linkApp[]{linkApp_roll, linkApp_ext, linkApp_aur, linkApp_BE25D}) {
                TNEcontroller.TNElog(la.name + ": " + la.check());
            }
        }
    }

    public void fixMCR() {
        // Only logs a message; nothing is changed on any OS.
        TNEcontroller.TNElog("MATLAB Runtime " + MCR_version + " repair is not needed on " + System.getProperty("os.name"));
    }

    public void ExportResource(String resource, String destPath) throws Exception {
        try (InputStream is = TrainNoiseExpert.class.getResourceAsStream(resource)) {
            // A missing resource becomes an IOException instead of a null stream; parent folders
            // are created and an existing destination is overwritten.
            if (is == null) throw new IOException("Resource not found: " + resource);
            File dest = new File(destPath);
            if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
            Files.copy(is, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String getResourceFileAsString(String fileName) throws IOException {
        try (InputStream is = TrainNoiseExpert.class.getResourceAsStream(fileName)) {
            if (is == null) throw new IOException("Resource not found: " + fileName);
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    //whole text file, "" if missing
    public static String readTxtFile(File inFile) {
        try {
            // Decodes with the platform default charset, unlike getResourceFileAsString, which
            // uses UTF-8; a read error is printed and yields "", the same as a missing file.
            return inFile.exists() ? new String(Files.readAllBytes(inFile.toPath())) : "";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    //lineNo >= 1: that line (1-based), "" if none; lineNo == 0: whole file without line breaks
    public static String readTxtFile(File inFile, int lineNo) {
        String txt = readTxtFile(inFile);
        if (lineNo == 0) return txt.replaceAll("[\r\n]", "");
        // lines() accepts \n, \r and \r\n endings; lineNo 2 skips one line, and a negative lineNo
        // makes skip throw IllegalArgumentException.
        return txt.lines().skip(lineNo - 1).findFirst().orElse("");
    }

    public static void writeTxtFile(File outFile, String txt) {
        try {
            // Creates or overwrites the file in the platform default encoding; errors are only
            // printed, so callers get no sign of failure.
            Files.write(outFile.toPath(), txt.getBytes());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static String readStatus(File folder) {
        // Line breaks are removed, so a status written with a trailing newline reads the same as
        // one without.
        return readTxtFile(new File(folder, "calcstatus.txt"), 0);
    }

    public static void writeStatus(File folder, String status) {
        writeTxtFile(new File(folder, "calcstatus.txt"), status);
    }

    public static void createLogFile(File folder, String[] lines) {
        // Lines are joined with CRLF and no break follows the last one.
        writeTxtFile(new File(folder, "logfile.txt"), String.join("\r\n", lines));
    }

    //text appended to oldTxt, or all of newTxt if it does not extend oldTxt
    public static String diffTxt(String newTxt, String oldTxt) {
        // E.g. diffTxt("abcde", "abc") is "de"; when oldTxt is not a prefix, all of newTxt is
        // returned.
        return newTxt.startsWith(oldTxt) ? newTxt.substring(oldTxt.length()) : newTxt;
    }

    public static void deleteFolder(Path folder) throws IOException {
        if (!Files.exists(folder)) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order puts each child path before its parent, so every folder is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    public static void main(String[] args) {
        launch(args);
    }

    public static class TNEexception extends Exception {
        public TNEexception(String message) {
            super(message);
        }
    }

    public static class TNEerr {
        public String errMsg, errHead;
        public TNEerr(String msg, String head) {
            errMsg = msg;
            errHead = head;
        }
    }

    //calculation executable (MATLAB link app)
    public static class TNE_linkApp {
        final String name;
        TNE_linkApp(String name) {
            this.name = name;
        }
        public File getFile() {
            // The folder can be overridden with the TNE.linkApps system property; on Windows
            // ".exe" is appended to the name.
            return new File(System.getProperty("TNE.linkApps", new File(TNE_userPath, "linkApps").getPath()), name + (OS.contains("WIN") ? ".exe" : "")).getAbsoluteFile();
        }
        public String check() {
            File f = getFile();
            // Checks existence as a regular file before executability and returns "OK" or a reason
            // that includes the absolute path.
            return !f.isFile() ? "not found: " + f : !f.canExecute() ? "not executable: " + f : "OK";
        }
        public void kill() {
            // Reads the shared TNEcalc_process, so it stops the current calculation whichever link
            // app it is called on; descendants are destroyed first so child processes do not
            // outlive it.
            Process p = TNEcalc_process;
            if (p != null) {
                p.descendants().forEach(ProcessHandle::destroy);
                p.destroy();
            }
        }
    }

    //reads a process stream line by line; the ERROR gobbler of a calculation task also writes to the run log
    public static class StreamGobbler extends Thread {
        final InputStream is;
        final String type;
        final Task<String> task;
        public StreamGobbler(InputStream is, String type) {
            this(is, type, null, null);
        }
        public StreamGobbler(InputStream is, String type, Task<String> task, File resultsFolder) {
            this.is = is;
            this.type = type;
            this.task = task;
            // Daemon threads do not keep the JVM running after the application exits.
            setDaemon(true);
        }
        @Override
        public void run() {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line;
                // Loops until the stream ends, which happens when the process closes it or exits.
                while ((line = br.readLine()) != null) {
                    FXMLDocumentController.TNEprint(type + ">" + line);
                    final String logLine = line;
                    // logLine is a final copy because the lambda cannot capture the reassigned
                    // loop variable; the log call is queued on the FX thread and is made only when
                    // a task was given and the controller exists.
                    if (task != null && TNEcontroller != null) Platform.runLater(() -> TNEcontroller.TNElog(type + ": " + logLine, true, 3));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
