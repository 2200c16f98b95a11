/*
 * Opens, upgrades, edits and maintains a project stored as a zipped embedded Derby database, and
 * talks to a remote MySQL server for activity logging and update checks. load unzips the chosen
 * archive next to TrainNoiseExpert.TNE_dBpath, then brings its schema up to
 * TrainNoiseExpert.fileVersion through upgradeDatabase, one version step at a time, and reads the
 * read-only flags through getReadOnly. The other Derby helpers each open and close their own
 * connection to that same path, so they work only after a load has extracted the database. The
 * static allOK flag carries success or failure between load, backupDatabase, restoreDatabase and
 * compressTables. The remote calls run on worker threads and wait at most five seconds for an
 * answer.
 */
package TNE;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Every member is static or a static nested class, and every database helper except
 * getChildObjects opens and closes its own JDBC connection instead of holding one.
 */
public class TNE_Database {

    /**
     * Shared outcome flag. load and compressTables reset it to true at their start, and failures
     * in load, backupDatabase and compressTables set it to false; restoreDatabase and
     * compressTables read it straight after those calls to decide whether to carry on.
     */
    static private Boolean allOK = true;

    /**
     * Unzips dBlocation into the parent folder of TNE_dBpath, reads the TNEVERSION row, upgrades
     * the schema when that number differs from TrainNoiseExpert.fileVersion, then refreshes the
     * read-only settings. Any exception along the way is printed and leaves allOK false; the
     * caller learns of failure only through that flag.
     */
    static public void load(File dBlocation, FXMLDocumentController theController) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        // Reset here so that a failure recorded by an earlier operation does not make this load
        // look failed.
        allOK = true;
        // Clears what sits at the database path before extraction, as far as File.delete allows (a
        // plain file or an empty folder), so the newly extracted files take that place.
        File myPath = new File(TrainNoiseExpert.TNE_dBpath);
        myPath.delete();
        try {
            // Before anything is written, checkEntries rejects the whole archive if any entry name
            // would resolve outside the extraction folder.
            ZipFile zipFile = new ZipFile(dBlocation);

            // Extract all files
            checkEntries(zipFile, myPath.getParent());
            // Extraction goes into the parent of TNE_dBpath, so the archive is expected to hold
            // the database folder itself at its top level, which then appears at TNE_dBpath.
            zipFile.extractAll(myPath.getParent());
            // An empty user name and password are used, so the embedded Derby database is opened
            // without credentials; every helper below builds the same URL.
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            // A scroll-insensitive result set is needed here because the code positions it with
            // first() instead of stepping with next().
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM PROJECTINFO WHERE PROJECTPARAMETER='TNEVERSION'");
            rs.first();
            String myValue = rs.getString("PROJECTVALUE");
            // The stored value is parsed as a double and then truncated, so both "26" and "26.0"
            // are read as version 26.
            FXMLDocumentController.TNEprint("... project version is " + (int) Double.parseDouble(myValue));
            if ((int) Double.parseDouble(myValue) != TrainNoiseExpert.fileVersion) {
                // The read connection is closed before upgrading because upgradeDatabase opens its
                // own updatable connection to the same URL; the finally block closes these objects
                // again, which JDBC treats as a no-op on closed objects.
                rs.close();
                stmt.close();
                con.close();
                upgradeDatabase(url, theController);
            }
            // Runs after any upgrade, because the READONLY, PREVENTEDIT and READONLYPASSWORD rows
            // it reads are inserted by the step from version 25 to 26.
            getReadOnly();
        } catch (Exception e) {
            // Covers zip errors, a rejected entry, SQL errors and a non-numeric version value
            // alike; none of them stops the finally block from closing the JDBC objects.
            allOK = false;
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Resolves every entry name against the canonical destination folder and throws if the
     * resolved path does not start with that folder. For example, with destination /data/proj, an
     * entry named ../x resolves to /data/x and is rejected, while db/seg0/c10.dat resolves inside
     * and passes.
     */
    static private void checkEntries(ZipFile zipFile, String destPath) throws Exception {
        File destDir = new File(destPath).getCanonicalFile();
        java.util.List<?> headers = zipFile.getFileHeaders();
        // An archive whose header list is null has nothing to check, and the method returns
        // without error.
        if (headers == null) {
            return;
        }
        for (Object header : headers) {
            String entryName = ((FileHeader) header).getFileName();
            // getCanonicalFile collapses ".." segments and resolves links first, so the prefix
            // test compares real locations and not the raw entry text.
            File target = new File(destDir, entryName).getCanonicalFile();
            // Path.startsWith compares whole name elements, so a sibling folder such as
            // /data/project2 does not count as inside /data/project.
            if (!target.toPath().startsWith(destDir.toPath())) {
                throw new IOException("Invalid entry in project file: " + entryName);
            }
        }
    }

    /**
     * Applies schema changes to the Derby database at url, one version step per loop pass, until
     * the stored TNEVERSION equals TrainNoiseExpert.fileVersion. theController may be null; it is
     * used only for log messages. Exceptions are printed and swallowed, so callers cannot tell
     * from a return value whether the upgrade finished.
     */
    static public void upgradeDatabase(String url, FXMLDocumentController theController) {
        if (theController != null) {
            theController.TNElog("Upgrading project file...");
        }
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = DriverManager.getConnection(url, "", "");
            // The statement is opened updatable because it runs ALTER, CREATE, INSERT and UPDATE
            // statements, besides re-reading the version row.
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            rs = stmt.executeQuery("SELECT * FROM PROJECTINFO WHERE PROJECTPARAMETER='TNEVERSION'");
            rs.first();
            String myValue = rs.getString("PROJECTVALUE");
            // Same parse as in load: the string is read as a double and truncated to an int.
            int dBversion = (int) Double.parseDouble(myValue);
            // Each known case performs exactly one version step and adds one to dBversion, so a
            // project at version 4 walks through every case up to the target in order. A version
            // with no case, such as one below 4 or one above the last case, lands in default,
            // which leaves the loop through this label.
            upgradeLoop:
            while (dBversion != TrainNoiseExpert.fileVersion) {
                switch (dBversion) {
                    // Adds an ENABLED flag to four tables; existing rows take the default TRUE, so
                    // everything stays switched on after the upgrade.
                    case 4:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 4 to 5...");
                        stmt.execute("ALTER TABLE APP.POINTSOURCES ADD ENABLED BOOLEAN DEFAULT TRUE NOT NULL");
                        stmt.execute("ALTER TABLE APP.AREASOURCES ADD ENABLED BOOLEAN DEFAULT TRUE NOT NULL");
                        stmt.execute("ALTER TABLE APP.BOXSOURCES ADD ENABLED BOOLEAN DEFAULT TRUE NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETS ADD ENABLED BOOLEAN DEFAULT TRUE NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Existing receiver sets receive the text '1.2m' in the new LPUNITHEIGHTS
                    // column through its NOT NULL default.
                    case 5:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 5 to 6...");
                        stmt.execute("ALTER TABLE APP.RECEIVERSETS ADD LPUNITHEIGHTS VARCHAR(50) DEFAULT '1.2m' NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Creates the camera view table with an identity ID, then seeds it with one
                    // row so that the table is never empty after the upgrade.
                    case 6:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 6 to 7...");
                        stmt.execute("CREATE TABLE APP.CAMERAVIEWS ("
                                + "ID INT NOT NULL GENERATED ALWAYS AS IDENTITY,"
                                + "LABEL VARCHAR(255),"
                                + "POSITION DECIMAL(6,1),"
                                + "HEIGHT DECIMAL(6,1),"
                                + "DISTANCE DECIMAL(6,1),"
                                + "ROTATION DECIMAL(4,1),"
                                + "TILT DECIMAL(4,1))"
                        );
                        // ID is omitted from the column list because it is GENERATED ALWAYS;
                        // supplying a value for it would be an error in Derby.
                        stmt.executeUpdate("INSERT INTO APP.CAMERAVIEWS"
                                + "(LABEL, POSITION, HEIGHT, DISTANCE, ROTATION, TILT)"
                                + " VALUES ('User defined',-10,20,30,30,-30)"
                        );
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // AUTOTIMERESOLUTION has a default but no NOT NULL, unlike the two columns
                    // added just before it.
                    case 7:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 7 to 8...");
                        stmt.execute("ALTER TABLE APP.SITUATIONS ADD AUTOTIME BOOLEAN DEFAULT TRUE NOT NULL");
                        stmt.execute("ALTER TABLE APP.CALCSETTINGS ADD AUTOTIMEBUFFER DECIMAL(3,1) DEFAULT 2.0 NOT NULL");
                        stmt.execute("ALTER TABLE APP.CALCSETTINGS ADD AUTOTIMERESOLUTION VARCHAR(50) DEFAULT 'Normal'");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds an ENABLED flag to situations, then adjusts data and defaults in two
                    // other tables.
                    case 8:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 8 to 9...");
                        stmt.execute("ALTER TABLE APP.SITUATIONS ADD ENABLED BOOLEAN DEFAULT TRUE NOT NULL");
                        // Only the CALCSETTINGS row with ID 1 is changed; any other rows keep
                        // their ROLLCALCSIDE value.
                        stmt.executeUpdate("UPDATE CALCSETTINGS SET ROLLCALCSIDE='Both' WHERE ID=1");
                        // Changing a column default affects rows inserted later, not the
                        // TRACKGUAGE values already stored.
                        stmt.execute("ALTER TABLE APP.TRACKDATA ALTER TRACKGUAGE DEFAULT 1.5");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    case 9:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 9 to 10...");
                        stmt.execute("ALTER TABLE APP.CALCSETTINGS ADD AURNORMVAL DECIMAL(4,1) DEFAULT 120.0 NOT NULL");
                        stmt.execute("ALTER TABLE APP.CALCSETTINGS ADD AURNORMMODE VARCHAR(10) DEFAULT 'Auto'");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds a single calculation-settings column with default 'Point source'.
                    case 10:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 10 to 11...");
                        stmt.execute("ALTER TABLE APP.CALCSETTINGS ADD SPREADMODE VARCHAR(30) DEFAULT 'Point source' NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds AURSOURCEWAVS, off by default for existing projects.
                    case 11:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 11 to 12...");
                        stmt.execute("ALTER TABLE APP.CALCSETTINGS ADD AURSOURCEWAVS BOOLEAN DEFAULT FALSE NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds many columns across situations, wheelset data, track data and point
                    // sources; each is NOT NULL with a default, so existing rows are filled in
                    // without a separate UPDATE.
                    case 12:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 12 to 13...");
                        stmt.execute("ALTER TABLE APP.SITUATIONS ADD INCLUDETRACKABS BOOLEAN DEFAULT TRUE NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD BOGIECAVLENGTH DECIMAL(3,1) DEFAULT 3.0 NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD BOGIECAVHEIGHT DECIMAL(2,1) DEFAULT 1.0 NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD BOGIEOPENRATIO DECIMAL(3,2) DEFAULT 0.33 NOT NULL");
                        // The '>>' prefix at the start of the default file names is stored as
                        // written; this method does not interpret it.
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD ABSFILE VARCHAR(500) DEFAULT '>>Absorption_files/Ballast_33cm.TO' NOT NULL");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD ABSRATIO DECIMAL(3,2) DEFAULT 0.66 NOT NULL");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD SLEEPERRADFILE VARCHAR(500) DEFAULT '>>SleeperRadiation_files/sleeper_radeff_DB.TO' NOT NULL");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD SLEEPERRADMODEL VARCHAR(50) DEFAULT 'From file' NOT NULL");
                        stmt.execute("ALTER TABLE APP.POINTSOURCES ADD GRAPHICSTYLE VARCHAR(50) DEFAULT 'Point' NOT NULL");
                        stmt.execute("ALTER TABLE APP.POINTSOURCES ADD GRAPHICOFFSETX DECIMAL(3,2) DEFAULT 0.0 NOT NULL");
                        stmt.execute("ALTER TABLE APP.POINTSOURCES ADD GRAPHICOFFSETY DECIMAL(3,2) DEFAULT 0.0 NOT NULL");
                        stmt.execute("ALTER TABLE APP.POINTSOURCES ADD GRAPHICOFFSETZ DECIMAL(3,2) DEFAULT 0.0 NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Moves the Doppler switch from environment data to situations.
                    case 13:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 13 to 14...");
                        stmt.execute("ALTER TABLE APP.SITUATIONS ADD INCLUDEDOPPLER BOOLEAN DEFAULT TRUE NOT NULL");
                        // The environment-level values are dropped, not copied: after this step
                        // every situation holds the default TRUE in INCLUDEDOPPLER.
                        stmt.execute("ALTER TABLE APP.ENVIRONMENTDATA DROP COLUMN INCLUDEDOPPLER");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds source-type, electrical-power and IGAIN columns; IGAIN is stored as one
                    // comma-separated string of zero values per source row.
                    case 14:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 14 to 15...");
                        stmt.execute("ALTER TABLE APP.POINTSOURCEDATA ADD SOURCETYPE VARCHAR(100) DEFAULT 'From file' NOT NULL");
                        stmt.execute("ALTER TABLE APP.POINTSOURCEDATA ADD ELECPOWER DECIMAL(6,0) DEFAULT 500.0 NOT NULL");
                        stmt.execute("ALTER TABLE APP.POINTSOURCEDATA ADD IGAIN VARCHAR(200) DEFAULT '0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0' NOT NULL");
                        stmt.execute("ALTER TABLE APP.AREASOURCEDATA ADD IGAIN VARCHAR(200) DEFAULT '0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0' NOT NULL");
                        stmt.execute("ALTER TABLE APP.BOXSOURCEDATA ADD IGAIN VARCHAR(200) DEFAULT '0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0' NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Only the default for new rows changes; existing SLEEPERMASS values are kept.
                    case 15:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 15 to 16...");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ALTER SLEEPERMASS DEFAULT 140.0");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds transfer-function and suspension settings to wheelset data, each with a
                    // NOT NULL default so existing rows remain valid.
                    case 16:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 16 to 17...");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD INCTFS BOOLEAN DEFAULT FALSE NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD AXLEBOXTFFILE VARCHAR(500) DEFAULT '>>TransferFunction_files/AxleboxTemplate.xlsx' NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD BOGIETFFILE VARCHAR(500) DEFAULT '>>TransferFunction_files/BogieTemplate.xlsx' NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD SUSPENSIONFILE VARCHAR(500) DEFAULT '>>TransferFunction_files/SuspensionTemplate.xlsx' NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD SUSPENSIONTYPE VARCHAR(50) DEFAULT 'Constant' NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD SUSPENSIONKV DECIMAL(12,0) DEFAULT 10000000 NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD SUSPENSIONKL DECIMAL(12,0) DEFAULT 1000000 NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD SUSPENSIONCV DECIMAL(6,0) DEFAULT 5000 NOT NULL");
                        stmt.execute("ALTER TABLE APP.WHEELSETDATA ADD SUSPENSIONCL DECIMAL(6,0) DEFAULT 2000 NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds radiation direction to area sources, creates the line source and
                    // barrier tables with unique ID indexes, and widens IGAIN in the three
                    // existing source-data tables.
                    case 17:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 17 to 18...");
                        stmt.execute("ALTER TABLE APP.AREASOURCES ADD RADDIR VARCHAR(10) DEFAULT 'All' NOT NULL");
                        // The new LINESOURCEDATA.IGAIN column is already VARCHAR(250), matching
                        // the width the three older IGAIN columns are widened to further down.
                        stmt.execute("CREATE TABLE APP.LINESOURCEDATA ("
                                + "ID INT NOT NULL GENERATED ALWAYS AS IDENTITY,"
                                + "LABEL VARCHAR(50),"
                                + "SWLMODE VARCHAR(50) DEFAULT 'Constant',"
                                + "SWLFILE VARCHAR(500),"
                                + "SWLSPEEDREF DECIMAL(4,1) DEFAULT 160.0,"
                                + "ISCOHERENT BOOLEAN DEFAULT FALSE,"
                                + "SWLSPEEDCOEFF DECIMAL(4,1) DEFAULT 60.0,"
                                + "IGAIN VARCHAR(250) DEFAULT '0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0' NOT NULL"
                                + ")");
                        // A unique index on the identity column is created separately for each new
                        // table; the CREATE TABLE statements declare no primary key.
                        stmt.execute("CREATE UNIQUE INDEX ID_LSD ON APP.LINESOURCEDATA (ID)");
                        stmt.execute("CREATE TABLE APP.LINESOURCES ("
                                + "ID INT NOT NULL GENERATED ALWAYS AS IDENTITY,"
                                + "LABEL VARCHAR(50),"
                                + "VEHICLEGROUP SMALLINT,"
                                + "LINESOURCEGROUP SMALLINT,"
                                + "XPOSITION DECIMAL(5,2) DEFAULT 10.0,"
                                + "YPOSITION DECIMAL(5,2) DEFAULT 0.0,"
                                + "ZPOSITION DECIMAL(5,2) DEFAULT 3.0,"
                                + "XLENGTH DECIMAL(7,3) DEFAULT 20.0,"
                                + "MAXSPACING DECIMAL(4,2) DEFAULT 1.0,"
                                + "GROUPING SMALLINT,"
                                + "ENABLED BOOLEAN DEFAULT TRUE NOT NULL"
                                + ")");
                        stmt.execute("CREATE UNIQUE INDEX ID_LS ON APP.LINESOURCES (ID)");
                        // Raises the limit from 200 to 250 characters, so IGAIN text written under
                        // version 17 still fits.
                        stmt.execute("ALTER TABLE APP.POINTSOURCEDATA ALTER COLUMN IGAIN SET DATA TYPE VARCHAR(250)");
                        stmt.execute("ALTER TABLE APP.AREASOURCEDATA ALTER COLUMN IGAIN SET DATA TYPE VARCHAR(250)");
                        stmt.execute("ALTER TABLE APP.BOXSOURCEDATA ALTER COLUMN IGAIN SET DATA TYPE VARCHAR(250)");
                        // BARRIERDATA holds the barrier type, and BARRIERS links a barrier type
                        // (BARRIERGROUP) to an environment (ENVIRONMENTGROUP), which
                        // getChildObjects relies on.
                        stmt.execute("CREATE TABLE APP.BARRIERDATA ("
                                + "ID INT NOT NULL GENERATED ALWAYS AS IDENTITY,"
                                + "LABEL VARCHAR(50),"
                                + "BARRIERTYPE VARCHAR(50) DEFAULT 'Simple'"
                                + ")");
                        stmt.execute("CREATE UNIQUE INDEX ID_BD ON APP.BARRIERDATA (ID)");
                        stmt.execute("CREATE TABLE APP.BARRIERS ("
                                + "ID INT NOT NULL GENERATED ALWAYS AS IDENTITY,"
                                + "LABEL VARCHAR(50),"
                                + "BARRIERGROUP SMALLINT,"
                                + "ENVIRONMENTGROUP SMALLINT,"
                                + "YPOSITION DECIMAL(5,2) DEFAULT 4.0,"
                                + "ZHEIGHT DECIMAL(5,2) DEFAULT 3.0,"
                                + "ENABLED BOOLEAN DEFAULT TRUE NOT NULL"
                                + ")");
                        stmt.execute("CREATE UNIQUE INDEX ID_B ON APP.BARRIERS (ID)");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds under-sleeper pad settings to track data, disabled by default.
                    case 18:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 18 to 19...");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD USP BOOLEAN DEFAULT FALSE NOT NULL");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD USPKV DECIMAL(12,0) DEFAULT 500000000 NOT NULL");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD USPETAV DECIMAL(5,3) DEFAULT 0.2 NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds ballast damping values and widens BALLASTSTIFFTYPE to 30 characters.
                    case 19:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 19 to 20...");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD BALLASTCV DECIMAL(12,0) DEFAULT 300000 NOT NULL");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD BALLASTCL DECIMAL(12,0) DEFAULT 600000 NOT NULL");
                        // Changing the data type keeps existing values; Derby allows lengthening a
                        // VARCHAR column this way.
                        stmt.execute("ALTER TABLE APP.TRACKDATA ALTER COLUMN BALLASTSTIFFTYPE SET DATA TYPE VARCHAR(30)");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // HALFDIR and MIRROR have defaults but allow NULL, while ROLLCALCSIDE is NOT
                    // NULL with default 'Both'.
                    case 20:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 20 to 21...");
                        stmt.execute("ALTER TABLE APP.POINTSOURCEDATA ADD HALFDIR BOOLEAN DEFAULT FALSE");
                        stmt.execute("ALTER TABLE APP.POINTSOURCES ADD MIRROR BOOLEAN DEFAULT FALSE");
                        stmt.execute("ALTER TABLE APP.SITUATIONS ADD ROLLCALCSIDE VARCHAR(20) DEFAULT 'Both' NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    case 21:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 21 to 22...");
                        stmt.execute("ALTER TABLE APP.POINTSOURCEDATA ADD NARROWFILE VARCHAR(500) DEFAULT '>>SoundPower_files/BaseSpectrum.txt' NOT NULL");
                        stmt.execute("ALTER TABLE APP.POINTSOURCEDATA ADD USENARROWFILE BOOLEAN DEFAULT FALSE");
                        stmt.execute("ALTER TABLE APP.LINESOURCEDATA ADD NARROWFILE VARCHAR(500) DEFAULT '>>SoundPower_files/BaseSpectrum.txt' NOT NULL");
                        stmt.execute("ALTER TABLE APP.LINESOURCEDATA ADD USENARROWFILE BOOLEAN DEFAULT FALSE");
                        stmt.execute("ALTER TABLE APP.AREASOURCEDATA ADD NARROWFILE VARCHAR(500) DEFAULT '>>SoundPower_files/BaseSpectrum.txt' NOT NULL");
                        stmt.execute("ALTER TABLE APP.AREASOURCEDATA ADD USENARROWFILE BOOLEAN DEFAULT FALSE");
                        stmt.execute("ALTER TABLE APP.BOXSOURCEDATA ADD NARROWFILE VARCHAR(500) DEFAULT '>>SoundPower_files/BaseSpectrum.txt' NOT NULL");
                        stmt.execute("ALTER TABLE APP.BOXSOURCEDATA ADD USENARROWFILE BOOLEAN DEFAULT FALSE");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds wheel offset, track geometry and speed-list columns to situations and
                    // track data.
                    case 22:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 22 to 23...");
                        stmt.execute("ALTER TABLE APP.SITUATIONS ADD WHEELOFFSETL DECIMAL(4,2) DEFAULT 0.0");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD TRANSVERSERADIUS DECIMAL(4,3) DEFAULT 0.3");
                        stmt.execute("ALTER TABLE APP.TRACKDATA ADD SLEEPERBBLEN DECIMAL(4,3) DEFAULT 0.84");
                        // Derives the new half-length from the existing sleeper length. For
                        // SLEEPERLEN 2.4 it stores 1.2; rows with SLEEPERLEN exactly 2.6 keep the
                        // column default 0.84.
                        stmt.executeUpdate("UPDATE TRACKDATA SET SLEEPERBBLEN=SLEEPERLEN/2  WHERE NOT SLEEPERLEN=2.6");
                        stmt.execute("ALTER TABLE APP.SITUATIONS ADD SPEEDTYPE VARCHAR(20) DEFAULT 'Single speed'");
                        stmt.execute("ALTER TABLE APP.SITUATIONS ADD TRAINSPEEDS VARCHAR(200) DEFAULT '0.0,10.0,20.0,50.0,100.0,200.0,300.0,360.0' NOT NULL");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds one calculation-settings column with default 'Limit frequency range'.
                    case 23:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 23 to 24...");
                        stmt.execute("ALTER TABLE APP.CALCSETTINGS ADD TDRFREQHANDLING VARCHAR(50) DEFAULT 'Limit frequency range'");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds track support type, object file columns and receiver segmentation; the
                    // two OBJECTSFILE columns default to an empty string, not NULL.
                    case 24:
                        FXMLDocumentController.TNEprint("Upgrading project file from version 24 to 25...");
                        stmt.execute("ALTER TABLE APP.SITUATIONS ADD TRACKSUPPORTTYPE VARCHAR(30) DEFAULT 'Continuous'");
                        stmt.execute("ALTER TABLE APP.ENVIRONMENTDATA ADD OBJECTSFILE VARCHAR(500) DEFAULT '' NOT NULL");
                        stmt.execute("ALTER TABLE APP.POINTSOURCES ADD OBJECTSFILE VARCHAR(500) DEFAULT '' NOT NULL");
                        stmt.execute("ALTER TABLE APP.VEHICLEDATA ADD RECEIVERSEGMENTS VARCHAR(20) DEFAULT 'Auto'");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // From here the log message is built from dBversion, so it always names the
                    // step actually being run.
                    case 25:
                        FXMLDocumentController.TNEprint("Upgrading project file from version " + dBversion + " to " + (dBversion + 1) + "...");
                        // Creates the three project-info rows that getReadOnly and setProjectInfo
                        // work with; setProjectInfo only updates rows, so these inserts are what
                        // make those keys exist.
                        stmt.executeUpdate("INSERT INTO APP.PROJECTINFO (PROJECTPARAMETER,PROJECTVALUE) VALUES ('READONLY','FALSE')");
                        stmt.executeUpdate("INSERT INTO APP.PROJECTINFO (PROJECTPARAMETER,PROJECTVALUE) VALUES ('PREVENTEDIT','FALSE')");
                        stmt.executeUpdate("INSERT INTO APP.PROJECTINFO (PROJECTPARAMETER,PROJECTVALUE) VALUES ('READONLYPASSWORD','')");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Adds speed limits to groupings and a flip flag to vehicles; the maximum
                    // speed defaults to 999.9.
                    case 26:
                        FXMLDocumentController.TNEprint("Upgrading project file from version " + dBversion + " to " + (dBversion + 1) + "...");
                        stmt.execute("ALTER TABLE APP.GROUPINGS ADD MINSPEED DECIMAL(4,1) DEFAULT 0.0");
                        stmt.execute("ALTER TABLE APP.GROUPINGS ADD MAXSPEED DECIMAL(4,1) DEFAULT 999.9");
                        stmt.execute("ALTER TABLE APP.VEHICLES ADD FLIPVEHICLE BOOLEAN DEFAULT FALSE");
                        dBversion = incVersion(stmt, dBversion);
                        break;
                    // Reached for any version without a case, including versions newer than this
                    // code knows. The error is logged and the loop ends, leaving the stored
                    // version as it was.
                    default:
                        FXMLDocumentController.TNEprint("Error: unknown project file version (" + dBversion + ")", "Red");
                        if (theController != null) {
                            theController.TNElog(" error: unknown project file version (" + dBversion + ")!", false);
                        }
                        // an unknown version cannot be upgraded any further
                        break upgradeLoop;
                }
            }
            // The "done" log is written only when the target version was actually reached, so a
            // loop ended by the default case shows only the error.
            if (dBversion == TrainNoiseExpert.fileVersion) {
                if (theController != null) {
                    theController.TNElog(" done", false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Adds one to dBversion, writes it into the TNEVERSION row and returns it. For example, 12
     * becomes 13 and the row is set to '13'; this keeps the stored version in step with the loop
     * counter after each finished step.
     */
    static private int incVersion(Statement stmt, int dBversion) throws SQLException {
        dBversion++;
        stmt.executeUpdate("UPDATE PROJECTINFO SET PROJECTVALUE='" + dBversion + "' WHERE PROJECTPARAMETER='TNEVERSION'");
        return dBversion;
    }

    /**
     * Copies model.tnem in the project folder to a timestamped .tneb file beside it. It refuses
     * new, unsaved projects and lets the user cancel at the save prompt; both cases, and a failed
     * copy, set allOK to false. It never sets allOK to true, so callers reset the flag first.
     */
    static public void backupDatabase() {
        if (FXMLDocumentController.TNEproject_isNew) {
            FXMLDocumentController.TNEalertClass.warning("Please save project first.", "Project database backup", TrainNoiseExpert.projectSettings_stage);
            allOK = false;
            return;
        }
        // saveConfirmation is given the chance to save pending changes first; only a CANCEL answer
        // stops the backup, and any other answer goes ahead.
        ButtonType saveConfirm = TrainNoiseExpert.TNEcontroller.saveConfirmation();
        if (saveConfirm == ButtonType.CANCEL) {
            allOK = false;
            return;
        }
        Date now = new Date();
        // The timestamp has a resolution of one second, so two backups made within the same second
        // get the same name, and the second copy replaces the first because copyFile uses
        // REPLACE_EXISTING.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String myBackupFileDate = dateFormat.format(now);
        // The backup copies model.tnem in the project folder, which is the saved project file, not
        // the extracted database folder.
        File myModelFile = new File(TrainNoiseExpert.TNE_projectPath + "/model.tnem");
        File myBackupFile = new File(TrainNoiseExpert.TNE_projectPath + "/model_" + myBackupFileDate + ".tneb");
        FXMLDocumentController.TNEprint("Backing up to: " + myBackupFile);
        TrainNoiseExpert.TNEcontroller.TNElog("Backing up project database file to: " + myBackupFile.getName() + "... ");
        try {
            copyFile(myModelFile, myBackupFile);
            FXMLDocumentController.TNEprint("Backup complete");
            TrainNoiseExpert.TNEcontroller.TNElog("completed", false);
        } catch (Exception e) {
            // Any exception from the copy is reported through an error dialog, the console and the
            // project log, and it marks allOK false for compressTables.
            allOK = false;
            FXMLDocumentController.TNEalertClass.error("Error creating backup file.", "Project database backup", TrainNoiseExpert.projectSettings_stage);
            FXMLDocumentController.TNEprint("Backup failed");
            TrainNoiseExpert.TNEcontroller.TNElog("FAILED", false);
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick a .tneb backup and loads it through load exactly like a project file,
     * then rebuilds the tree view and library. A cancelled dialog does nothing. On success the
     * project is flagged as saved but changed, so the restored contents still have to be saved to
     * become the project file.
     */
    static public void restoreDatabase() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(new File(TrainNoiseExpert.TNE_projectPath));
        fileChooser.setTitle("Select backup file");
        FileChooser.ExtensionFilter tnebExtensionFilter = new FileChooser.ExtensionFilter("TNEB - Train Noise Expert Backup File (.tneb)", "*.tneb");
        fileChooser.getExtensionFilters().add(tnebExtensionFilter);
        fileChooser.setSelectedExtensionFilter(tnebExtensionFilter);
        // showOpenDialog blocks until the user chooses or cancels, and it returns null on cancel.
        File selectedFile = fileChooser.showOpenDialog(TrainNoiseExpert.mainStage);
        if (selectedFile != null) {
            // The project path is captured before clearing and written back after loading, so the
            // restored data stays tied to the current project folder whatever the calls in between
            // do to that field.
            String projPath = TrainNoiseExpert.TNE_projectPath;
            TrainNoiseExpert.TNEcontroller.clearProject();
            // load resets allOK itself, so the check below reflects only this restore.
            TNE_Database.load(selectedFile, TrainNoiseExpert.TNEcontroller);
            TrainNoiseExpert.TNE_projectPath = projPath;
            TrainNoiseExpert.TNEcontroller.initialiseTreeView();
            TrainNoiseExpert.TNEcontroller.currentLibrary.refresh();
            // The tree view and library are refreshed before this check, so the screen reflects
            // whatever load managed to extract even when the restore failed.
            if (!allOK) {
                FXMLDocumentController.TNEalertClass.error("Error restoring backup file.", "Project database restore");
                TrainNoiseExpert.TNEcontroller.TNElog("Backup file: " + selectedFile.getName() + " could not be restored");
                return;
            }
            // Marking the project as not new and dirty means the next save writes the restored
            // contents over model.tnem.
            FXMLDocumentController.TNEproject_isNew = false;
            TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
            TrainNoiseExpert.TNEcontroller.TNElog("Backup file: " + selectedFile.getName() + " restored");
        }
    }

    /**
     * Reclaims space in the project database by calling the Derby SYSCS_COMPRESS_TABLE procedure
     * on each listed APP table, after offering a backup first. New unsaved projects are refused. A
     * table missing from the list below is not compressed.
     */
    static public void compressTables(String url) {
        if (FXMLDocumentController.TNEproject_isNew) {
            FXMLDocumentController.TNEalertClass.warning("Please save project first.", "Project database repair");
            return;
        }
        // Reset before the optional backup so that only a failure in this run, including in
        // backupDatabase, stops the repair.
        allOK = true;
        ButtonType[] myButtonTypes = {ButtonType.YES, ButtonType.NO, ButtonType.CANCEL};
        // Three answers: CANCEL aborts, YES backs up first, NO repairs without a backup. An empty
        // result, such as a dialog closed without a choice, skips the whole block and does
        // nothing.
        Optional<ButtonType> result = FXMLDocumentController.TNEalertClass.alert("This will attempt to repair the project database file.\nWould you like to create a backup copy first?", "Warning", "Train Noise Expert - Warning", Alert.AlertType.WARNING, TrainNoiseExpert.projectSettings_stage, myButtonTypes);
        if (result.isPresent()) {
            if (result.get() == ButtonType.CANCEL) {
                return;
            }
            // backupDatabase may show its own save prompt; cancelling it sets allOK false, which
            // stops the repair just below.
            if (result.get() == ButtonType.YES) {
                backupDatabase();
            }
            // Reached both after a YES and after a NO; after a NO, allOK is still the true set
            // above.
            if (!allOK) {
                return;
            }
            TrainNoiseExpert.TNEcontroller.TNElog("Repairing project database file... ");
            Connection con = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                FXMLDocumentController.TNEprint("<repairDatabase>Opening database to compress tables...");
                // The url comes from the caller, unlike most helpers here, which build it from
                // TNE_dBpath.
                con = DriverManager.getConnection(url, "", "");
                stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                // Each call rebuilds one table and its indexes to release unused space. The calls
                // run in sequence, so the first failure skips the remaining tables and is logged
                // as ERROR.
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'AREASOURCEDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'AREASOURCES', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'BARRIERDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'BARRIERS', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'BOXSOURCEDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'BOXSOURCES', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'CALCSETTINGS', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'CAMERAVIEWS', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'ENVIRONMENTDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'GROUPINGS', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'LINESOURCEDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'LINESOURCES', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'POINTSOURCEDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'POINTSOURCES', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'PROJECTINFO', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'RECEIVERS', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'RECEIVERSETS', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'SITUATIONS', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'TRACKDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'TRAINDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'VEHICLEDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'VEHICLES', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'WHEELSETDATA', 1)");
                stmt.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'WHEELSETS', 1)");
                // Logged only when every table call succeeded.
                TrainNoiseExpert.TNEcontroller.TNElog(" completed", false);
            } catch (Exception e) {
                TrainNoiseExpert.TNEcontroller.TNElog(" ERROR", false);
                allOK = false;
                e.printStackTrace();
            } finally {
                FXMLDocumentController.TNEprint("<repairDatabase>Closing database...");
                // The project is marked dirty in both success and failure, because the rebuilt
                // database differs from the saved project file either way.
                TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ignore) {
                }
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ignore) {
                }
                try {
                    if (con != null) {
                        con.close();
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Copies one file to another path, overwriting the destination if it exists and carrying over
     * file attributes where the platform supports it. IO errors are passed to the caller, which
     * backupDatabase relies on to report failure.
     */
    static public void copyFile(File origin, File destination) throws IOException {
        CopyOption[] options = new CopyOption[]{
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES
        };
        Files.copy(origin.toPath(), destination.toPath(), options);
    }

    /**
     * Writes one value into column dbColumn of the row with ID dbID in dbTable and marks the
     * project dirty. dataType picks the formatter applied to the trimmed text: "Integer",
     * "Decimal" and "Boolean" use their own helper, and any other string, including an unknown
     * one, is written through strSQL. SQL errors are printed and the project is then not marked
     * dirty.
     */
    static public void commitFormData(String dbTable, String dbColumn, Integer dbID, String dataType, String dbValue) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rss = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // Leading and trailing whitespace is removed before both the log line and the stored
            // value, so " 12 " is written as 12.
            dbValue = dbValue.trim();
            FXMLDocumentController.TNEprint("Will update " + dbColumn + " in " + dbTable + " at " + dbID + " to " + dbValue, "magenta");
            // This result set is not read later in the method; it is only closed in the finally
            // block.
            rss = stmt.executeQuery("SELECT * FROM " + dbTable + " ORDER BY ID ASC");
            // The formatter helpers produce the SQL text placed after the equals sign, so the
            // chosen dataType must match the column type or the UPDATE fails and is reported as an
            // SQLException.
            switch (dataType) {
                case "Integer":
                    stmt.executeUpdate("UPDATE " + dbTable + " SET " + dbColumn + "=" + FXMLDocumentController.intSQL(dbValue) + " WHERE ID=" + dbID);
                    break;
                case "Decimal":
                    stmt.executeUpdate("UPDATE " + dbTable + " SET " + dbColumn + "=" + FXMLDocumentController.decSQL(dbValue) + " WHERE ID=" + dbID);
                    break;
                case "Boolean":
                    stmt.executeUpdate("UPDATE " + dbTable + " SET " + dbColumn + "=" + FXMLDocumentController.booSQL(dbValue) + " WHERE ID=" + dbID);
                    break;
                default:
                    stmt.executeUpdate("UPDATE " + dbTable + " SET " + dbColumn + "=" + FXMLDocumentController.strSQL(dbValue) + " WHERE ID=" + dbID);
                    break;
            }
            // Reached only when executeUpdate did not throw. An ID that matches no row still
            // counts as success and still marks the project dirty.
            TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
        } catch (SQLException err) {
            System.out.println(err.getMessage());
        } finally {
            try {
                if (rss != null) {
                    rss.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Reads a single column from the row with a given ID at construction time. Only the field
     * matching dataType is filled, and the other three keep their initial values.
     */
    static public class TNE_dbval {

        public TNE_dbval(String dbTable, String dbColumn, Integer dbID, String dataType) {
            Connection con = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
                con = DriverManager.getConnection(url, "", "");
                stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // ID is the lookup key, so at most one row is expected; when no row matches,
                // first() finds nothing, the read throws an SQLException, and the fields keep
                // their defaults.
                rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE ID=" + dbID);
                rs.first();
                // Mirrors the dataType strings of commitFormData, so a value written with one type
                // name can be read back with the same name.
                switch (dataType) {
                    case "Integer":
                        valInt = rs.getInt(dbColumn);
                        break;
                    case "Decimal":
                        valDouble = rs.getDouble(dbColumn);
                        break;
                    case "Boolean":
                        valBoolean = rs.getBoolean(dbColumn);
                        break;
                    default:
                        valString = rs.getString(dbColumn);
                        break;
                }
            } catch (SQLException err) {
                System.out.println(err.getMessage());
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ignore) {
                }
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ignore) {
                }
                try {
                    if (con != null) {
                        con.close();
                    }
                } catch (Exception ignore) {
                }
            }
        }
        /**
         * Field initialisers run before the constructor body even though they appear after it, so
         * these defaults are in place before the query and survive when it fails.
         */
        boolean valBoolean = false;
        int valInt = 0;
        double valDouble = 0.0;
        String valString = "";
    }

    /**
     * Scans every row of dbTable in query order and returns true at the first row whose dbColumn
     * text equals searchTerm exactly, case included. It returns false for an empty table, no
     * match, or an SQLException.
     */
    static public boolean TNE_dbval_isPresent(String dbTable, String dbColumn, String searchTerm) {
        boolean valFound = false;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // No WHERE clause is used; the comparison happens in Java row by row, and the loop
            // stops at the first match.
            rs = stmt.executeQuery("SELECT * FROM " + dbTable);
            while (rs.next()) {
                if (rs.getString(dbColumn).equals(searchTerm)) {
                    valFound = true;
                    break;
                }
            }
        } catch (SQLException err) {
            System.out.println(err.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ignore) {
            }
        }
        return valFound;
    }

    /**
     * Records an activity on the remote server in the background. The caller returns at once, and
     * the insert runs on a separate daemon thread through logActivityTaskClass.
     */
    static public void logActivity(TNE_License lic, String Activity) {
        logActivityTaskClass logActivityContainerTask_future = new logActivityTaskClass(lic, Activity);
        Thread logThread = new Thread(logActivityContainerTask_future);
        // A daemon thread does not keep the JVM alive, so closing the application can end a
        // logging attempt that is still in progress.
        logThread.setDaemon(true);
        logThread.start();
    }

    /**
     * JavaFX Task that inserts one activity row remotely, bounded by a five-second wait. It stores
     * the licence and activity text given at construction; its call method does the work when the
     * thread started by logActivity runs it.
     */
    static public class logActivityTaskClass extends Task<Boolean> {

        /**
         * Submits the insert to a one-thread executor and waits up to five seconds. After a
         * timeout the worker is interrupted and the executor shut down, so a stalled connection
         * cannot hold this thread longer than the wait.
         */
        @Override
        protected Boolean call() throws Exception {

            // start new thread and connect to mySQL database
            Runnable logActivityTask = new Runnable() {
                @Override
                public void run() {
                    Connection con = null;
                    Statement stmt = null;
                    ResultSet rss = null;
                    try {
                        FXMLDocumentController.TNEprint("Opening mySQL database to commit changes...");
                        // Host and port come from the TNE.dbHost system property, with a built-in
                        // fallback; the TNE database name and the driver options are fixed in the
                        // URL.
                        String url = "jdbc:mysql://" + System.getProperty("TNE.dbHost", "db.vendor.example:3306") + "/TNE?zeroDateTimeBehavior=convertToNull&useSSL=false";
                        con = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");
                        stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        String INSERT_QUERY = "INSERT INTO Activity (Licence, TNEversion, ActivityType) VALUES (?, ?, ?)";
                        // The insert uses placeholders, so the licence serial, the program version
                        // ID and the activity text are sent as values and not spliced into the
                        // SQL.
                        PreparedStatement preparedStatement = con.prepareStatement(INSERT_QUERY);
                        preparedStatement.setString(1, lic.lic_sn);
                        preparedStatement.setInt(2, TrainNoiseExpert.versionID);
                        preparedStatement.setString(3, Activity);
                        FXMLDocumentController.TNEprint("Will insert activity '" + Activity + "'", "magenta");
                        preparedStatement.executeUpdate();
                    } catch (SQLException err) {
                        System.out.println(err.getMessage());
                    } finally {
                        FXMLDocumentController.TNEprint("Closing mySQL database...");
                        try {
                            if (rss != null) {
                                rss.close();
                            }
                        } catch (Exception ignore) {
                        }
                        try {
                            if (stmt != null) {
                                stmt.close();
                            }
                        } catch (Exception ignore) {
                        }
                        try {
                            if (con != null) {
                                con.close();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            };
            // wait up to 5 seconds, then cancel the task
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // A fresh single-thread executor per call, shut down in the finally block, so no
            // worker thread outlives the logging attempt for long.
            Future<?> logFuture = executor.submit(logActivityTask);
            try {
                // Timeout, failure inside the worker and interruption are each only printed; SQL
                // errors never arrive here because the Runnable catches them itself.
                logFuture.get(5, TimeUnit.SECONDS);
            } catch (TimeoutException toe) {
                FXMLDocumentController.TNEprint("Timeout happened", "red");
            } catch (ExecutionException eee) {
                FXMLDocumentController.TNEprint("Execution exception happened", "red");
            } catch (InterruptedException iee) {
                FXMLDocumentController.TNEprint("Interruption happened", "red");
            } finally {
                // Cancelling with true interrupts the worker if it is still running; cancelling a
                // task that has already finished has no effect.
                logFuture.cancel(true);
                executor.shutdown();
            }
            // Returns true regardless of whether the row was inserted; the result of this Task is
            // not a success indicator.
            return true;
        }

        /**
         * Package-private constructor used by logActivity; it only stores the two values for later
         * use by call.
         */
        logActivityTaskClass(TNE_License lic, String Activity) {
            this.lic = lic;
            this.Activity = Activity;
        }
        TNE_License lic;
        String Activity;
    }

    /**
     * Asks the remote server for the newest version and tells the user about it. It blocks the
     * calling thread for up to five seconds. With confirmLatest false, only a newer version
     * available to a licence with active support produces a dialog; with it true, every outcome is
     * reported. A confirmed download opens the installer link in the system browser.
     */
    static public void checkNewVersion(boolean confirmLatest) {

        // start new thread and connect to mySQL database
        Callable<String> newVersionTask = new Callable<String>() {
            @Override
            public String call() {
                String newVersion = null;
                Connection con = null;
                Statement stmt = null;
                ResultSet rs = null;
                try {
                    FXMLDocumentController.TNEprint("Opening mySQL database to check for new version...");
                    String url = "jdbc:mysql://" + System.getProperty("TNE.dbHost", "db.vendor.example:3306") + "/TNE?zeroDateTimeBehavior=convertToNull&useSSL=false";
                    con = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");
                    stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    // Rows are sorted by descending ID, so first() lands on the highest version
                    // ID.
                    rs = stmt.executeQuery("SELECT * FROM Versions ORDER BY ID DESC");
                    rs.first();
                    // Versions are compared by numeric ID, not by the version text. If versionID
                    // is 40 and the top row has ID 42, the Version text of that row is returned;
                    // an ID of 40 or less yields "current".
                    if (rs.getInt("ID") > TrainNoiseExpert.versionID) {
                        newVersion = rs.getString("Version");
                    } else {
                        newVersion = "current";
                    }
                } catch (Exception err) {
                    System.out.println(err.getMessage());
                } finally {
                    FXMLDocumentController.TNEprint("Closing mySQL database...");
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                    } catch (Exception ignore) {
                    }
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (Exception ignore) {
                    }
                    try {
                        if (con != null) {
                            con.close();
                        }
                    } catch (Exception ignore) {
                    }
                }
                // null means the lookup failed, because an exception left newVersion unset; a
                // successful lookup always returns either "current" or the newer version's text.
                return newVersion;
            }
        };
        // wait up to 5 seconds, then cancel the task
        String newVersion = null;
        // The lookup runs on its own thread so that the five-second limit below can be enforced;
        // the caller still waits for it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> newVersionFuture = executor.submit(newVersionTask);
        try {
            // Any failure or timeout leaves newVersion null, which is then reported as a
            // connection problem.
            Object result = newVersionFuture.get(5, TimeUnit.SECONDS);
            newVersion = (String) result;
        } catch (TimeoutException toe) {
            FXMLDocumentController.TNEprint("Timeout happened", "red");
        } catch (ExecutionException eee) {
            FXMLDocumentController.TNEprint("Execution exception happened", "red");
        } catch (InterruptedException iee) {
            FXMLDocumentController.TNEprint("Interruption happened", "red");
        } finally {
            newVersionFuture.cancel(true);
            executor.shutdown();
        }
        // With confirmLatest false, a failed check stays silent, which suits automatic background
        // checks.
        if (newVersion == null) {
            if (confirmLatest) {
                FXMLDocumentController.TNEalertClass.error("Error when checking for new version.  Please check your internet connection.", "Train Noise Expert - v" + TrainNoiseExpert.version);
            }
        } else {
            // lic_activesupport is a Boolean; null counts as active, and only an explicit false
            // blocks the update notice.
            if (TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_activesupport == null || TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_activesupport) {
                if (newVersion.equals("current")) {
                    if (confirmLatest) {
                        FXMLDocumentController.TNEalertClass.dialog("You currently have the latest version of Train Noise Expert installed.", "Train Noise Expert - v" + TrainNoiseExpert.version);
                    }
                } else {
                    ButtonType result = FXMLDocumentController.TNEalertClass.confirm("Train Noise Expert v" + newVersion + " is available.\nCurrently installed version: v" + TrainNoiseExpert.version + "\n\nWould you like to download the latest version?\n\nClick 'Yes' to download the latest installer in your browser.", "New version available");
                    // Only an explicit NO declines; any other answer from confirm opens the
                    // download in the browser, and errors while opening the browser are ignored.
                    if (result != ButtonType.NO) {
                        Desktop desk = Desktop.getDesktop();
                        try {
                            desk.browse(new URI("http://www.vendor.example/installer.zip"));
                        } catch (Exception rex) {
                        }
                    }
                }
            } else {
                FXMLDocumentController.TNEprint("No active maintenance, not checking for new version.", "orange");
                if (confirmLatest) {
                    FXMLDocumentController.TNEalertClass.warning("Licence invalid.\n\nUpdating to a new version requires an active licence and maintenance contract.\n\nPlease contact Support.", "Train Noise Expert - v" + TrainNoiseExpert.version);
                }
            }
        }
    }

    /**
     * Loads the READONLY, PREVENTEDIT and READONLYPASSWORD rows of PROJECTINFO into the matching
     * static fields of TrainNoiseExpert. All three rows must exist, which the version 25 to 26
     * upgrade step ensures; a missing row throws, is printed, and leaves the remaining fields
     * unchanged.
     */
    static public void getReadOnly() {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM PROJECTINFO WHERE PROJECTPARAMETER='READONLY'");
            rs.first();
            // Only the exact text "TRUE" turns the flag on; "true", "FALSE" or any other value
            // leaves it off.
            TrainNoiseExpert.readOnly = rs.getString("PROJECTVALUE").equals("TRUE");
            // Executing another query on the same Statement closes the previous result set, so
            // only the last one needs closing in the finally block.
            rs = stmt.executeQuery("SELECT * FROM PROJECTINFO WHERE PROJECTPARAMETER='PREVENTEDIT'");
            rs.first();
            TrainNoiseExpert.preventEdit = rs.getString("PROJECTVALUE").equals("TRUE");
            rs = stmt.executeQuery("SELECT * FROM PROJECTINFO WHERE PROJECTPARAMETER='READONLYPASSWORD'");
            rs.first();
            // The password is taken exactly as stored; the upgrade step that creates this row
            // stores an empty string.
            TrainNoiseExpert.readOnlyPassword = rs.getString("PROJECTVALUE");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Updates the value of an existing PROJECTINFO row identified by its parameter name. A name
     * with no row updates nothing and inserts nothing, so new keys have to be created elsewhere,
     * as the upgrade steps do. Errors are printed only.
     */
    static public void setProjectInfo(String PROJECTPARAMETER, String PROJECTVALUE) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            // The prepared statement is kept in stmt so that the shared finally block closes it
            // along with the connection.
            PreparedStatement preparedStatement = con.prepareStatement("UPDATE PROJECTINFO SET PROJECTVALUE=? WHERE PROJECTPARAMETER=?",
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            stmt = preparedStatement;
            preparedStatement.setString(1, PROJECTVALUE);
            preparedStatement.setString(2, PROJECTPARAMETER);
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns the rows of table dbObjectType that belong to the row parentID of dbParentTable,
     * following the group columns that link situations, trains, vehicles, sources, environments
     * and receivers. It runs on a Statement owned by the caller and does not close anything, so
     * the caller must read the returned rows before using that Statement again. An unknown parent
     * table, or a child type not handled for that parent, prints a message and returns null.
     */
    static public ResultSet getChildObjects(Statement stmt, String dbObjectType, String dbParentTable, int parentID) throws SQLException {
        // Read first so that situation children can be found through its TRAINGROUP, TRACKGROUP,
        // ENVIRONMENTGROUP and RECEIVERSGROUP columns; the other parent branches use parentID
        // directly and ignore this result.
        ResultSet parentRS = stmt.executeQuery("SELECT * FROM " + dbParentTable + " WHERE ID = " + parentID);
        parentRS.first();
        ResultSet childRS = null;
        // Executing the child query on the same Statement closes parentRS, which is safe only
        // because each query string, including its parentRS.getInt calls, is fully built before
        // executeQuery runs.
        switch (dbParentTable) {
            // A situation points at one train group, one track, one environment and one receiver
            // set, so its children are found by following those four columns.
            case "SITUATIONS": {
                switch (dbObjectType) {
                    case "WHEELSETDATA":
                        // Walks three levels: vehicles of the situation's train group give vehicle
                        // groups, wheelsets in those groups give WHEELGROUP ids, and the matching
                        // WHEELSETDATA rows are returned. With TRAINGROUP 3 whose vehicles use
                        // groups 5 and 6, the result is the wheelset data used by any wheelset of
                        // groups 5 or 6. IN returns each data row once even when several wheelsets
                        // share it.
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT WHEELGROUP FROM WHEELSETS WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "WHEELSETS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "POINTSOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT POINTSOURCEGROUP FROM POINTSOURCES WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "POINTSOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "LINESOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT LINESOURCEGROUP FROM LINESOURCES WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "LINESOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "AREASOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT AREASOURCEGROUP FROM AREASOURCES WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "AREASOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "BOXSOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT BOXSOURCEGROUP FROM BOXSOURCES WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "BOXSOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "VEHICLEDATA":
                        // VEHICLEDATA IDs are the VEHICLEGROUP values used in VEHICLES, so the
                        // vehicle data of a train is every data row referenced by one of its
                        // vehicles.
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "VEHICLES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE TRAINGROUP=" + parentRS.getInt("TRAINGROUP") + " ORDER BY ID ASC");
                        break;
                    // Barrier types are found through the BARRIERS link rows of the situation's
                    // environment group.
                    case "BARRIERDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT BARRIERGROUP FROM BARRIERS WHERE ENVIRONMENTGROUP=" + parentRS.getInt("ENVIRONMENTGROUP") + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "BARRIERS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ENVIRONMENTGROUP=" + parentRS.getInt("ENVIRONMENTGROUP"));
                        break;
                    case "TRACKDATA":
                        // Track, train and environment data are single rows whose ID equals the
                        // matching group column of the situation.
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID=" + parentRS.getInt("TRACKGROUP"));
                        break;
                    case "TRAINDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID=" + parentRS.getInt("TRAINGROUP"));
                        break;
                    case "ENVIRONMENTDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID=" + parentRS.getInt("ENVIRONMENTGROUP"));
                        break;
                    case "RECEIVERSETS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID=" + parentRS.getInt("RECEIVERSGROUP"));
                        break;
                    case "RECEIVERS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE RECEIVERSGROUP=" + parentRS.getInt("RECEIVERSGROUP"));
                        break;
                    // Collects the GROUPING ids of every point, line, area and box source on the
                    // vehicles of this situation's train. UNION ALL may repeat an id, but the IN
                    // test returns each GROUPINGS row once.
                    case "GROUPINGS":
                        // This query joins SITUATIONS by parentID directly instead of using the
                        // value read from parentRS, and like BARRIERS and RECEIVERS it has no
                        // ORDER BY, so the row order is up to the database.
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " "
                                + "WHERE ID IN "
                                + "("
                                + "SELECT GROUPING FROM "
                                + "(POINTSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON POINTSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) "
                                + "WHERE SITUATIONS.ID=" + parentID + " "
                                + "UNION ALL "
                                + "SELECT GROUPING FROM "
                                + "(LINESOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON LINESOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) "
                                + "WHERE SITUATIONS.ID=" + parentID + " "
                                + "UNION ALL "
                                + "SELECT GROUPING FROM "
                                + "(AREASOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON AREASOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) "
                                + "WHERE SITUATIONS.ID=" + parentID + " "
                                + "UNION ALL "
                                + "SELECT GROUPING FROM "
                                + "(BOXSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON BOXSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) "
                                + "WHERE SITUATIONS.ID=" + parentID + ""
                                + ")");
                        break;
                    // An unhandled child type leaves childRS null, so the method returns null just
                    // as for an unknown parent table.
                    default:
                        FXMLDocumentController.TNEprint("Combination not found! Parent: " + dbParentTable + ", Child: " + dbObjectType, "red");
                        break;
                }
                break;
            }
            // For a train, parentID is itself the train group, so these queries match TRAINGROUP
            // against parentID instead of reading a value from parentRS.
            case "TRAINDATA": {
                switch (dbObjectType) {
                    case "WHEELSETDATA":
                        // Same three-level walk as for situations, starting one level lower
                        // because the train group is given directly.
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT WHEELGROUP FROM WHEELSETS WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "WHEELSETS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "POINTSOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT POINTSOURCEGROUP FROM POINTSOURCES WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "POINTSOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "LINESOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT LINESOURCEGROUP FROM LINESOURCES WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "LINESOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "AREASOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT AREASOURCEGROUP FROM AREASOURCES WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "AREASOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "BOXSOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT BOXSOURCEGROUP FROM BOXSOURCES WHERE (VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "BOXSOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE "
                                + "(VEHICLEGROUP IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + "))"
                                + " ORDER BY ID ASC");
                        break;
                    case "VEHICLEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + parentID + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "VEHICLES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE TRAINGROUP=" + parentID + " ORDER BY ID ASC");
                        break;
                    // Same source-grouping collection as for situations, with the SITUATIONS join
                    // dropped because the train group is known.
                    case "GROUPINGS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " "
                                + "WHERE ID IN "
                                + "("
                                + "SELECT GROUPING FROM "
                                + "(POINTSOURCES INNER JOIN VEHICLES ON POINTSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) "
                                + "WHERE VEHICLES.TRAINGROUP=" + parentID + " "
                                + "UNION ALL "
                                + "SELECT GROUPING FROM "
                                + "(LINESOURCES INNER JOIN VEHICLES ON LINESOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) "
                                + "WHERE VEHICLES.TRAINGROUP=" + parentID + " "
                                + "UNION ALL "
                                + "SELECT GROUPING FROM "
                                + "(AREASOURCES INNER JOIN VEHICLES ON AREASOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) "
                                + "WHERE VEHICLES.TRAINGROUP=" + parentID + " "
                                + "UNION ALL "
                                + "SELECT GROUPING FROM "
                                + "(BOXSOURCES INNER JOIN VEHICLES ON BOXSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) "
                                + "WHERE VEHICLES.TRAINGROUP=" + parentID + ""
                                + ")");
                        break;
                    default:
                        FXMLDocumentController.TNEprint("Combination not found! Parent: " + dbParentTable + ", Child: " + dbObjectType, "red");
                        break;
                }
                break;
            }
            // For vehicle data, parentID is the VEHICLEGROUP value, so wheelsets and sources are
            // matched on that column in a single step.
            case "VEHICLEDATA": {
                switch (dbObjectType) {
                    case "WHEELSETDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT WHEELGROUP FROM WHEELSETS WHERE VEHICLEGROUP =" + parentID + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "WHEELSETS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE VEHICLEGROUP =" + parentID + " ORDER BY ID ASC");
                        break;
                    case "POINTSOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT POINTSOURCEGROUP FROM POINTSOURCES WHERE VEHICLEGROUP =" + parentID + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "POINTSOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE VEHICLEGROUP =" + parentID + " ORDER BY ID ASC");
                        break;
                    case "LINESOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT LINESOURCEGROUP FROM LINESOURCES WHERE VEHICLEGROUP =" + parentID + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "LINESOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE VEHICLEGROUP =" + parentID + " ORDER BY ID ASC");
                        break;
                    case "AREASOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT AREASOURCEGROUP FROM AREASOURCES WHERE VEHICLEGROUP =" + parentID + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "AREASOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE VEHICLEGROUP =" + parentID + " ORDER BY ID ASC");
                        break;
                    case "BOXSOURCEDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT BOXSOURCEGROUP FROM BOXSOURCES WHERE VEHICLEGROUP =" + parentID + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "BOXSOURCES":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE VEHICLEGROUP =" + parentID + "  ORDER BY ID ASC");
                        break;
                    // Union of the GROUPING ids used by all four source kinds on this vehicle; the
                    // IN test returns each grouping once.
                    case "GROUPINGS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " "
                                + "WHERE ID IN "
                                + "("
                                + "SELECT GROUPING FROM "
                                + "POINTSOURCES "
                                + "WHERE VEHICLEGROUP =" + parentID + " "
                                + "UNION ALL "
                                + "SELECT GROUPING FROM "
                                + "LINESOURCES "
                                + "WHERE VEHICLEGROUP =" + parentID + " "
                                + "UNION ALL "
                                + "SELECT GROUPING FROM "
                                + "AREASOURCES "
                                + "WHERE VEHICLEGROUP =" + parentID + " "
                                + "UNION ALL "
                                + "SELECT GROUPING FROM "
                                + "BOXSOURCES "
                                + "WHERE VEHICLEGROUP =" + parentID + ""
                                + ")");
                        break;
                    default:
                        FXMLDocumentController.TNEprint("Combination not found! Parent: " + dbParentTable + ", Child: " + dbObjectType, "red");
                        break;
                }
                break;
            }
            // For environment data only barriers are linked, through their ENVIRONMENTGROUP
            // column.
            case "ENVIRONMENTDATA": {
                switch (dbObjectType) {
                    case "BARRIERDATA":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ID IN "
                                + "(SELECT BARRIERGROUP FROM BARRIERS WHERE ENVIRONMENTGROUP=" + parentID + ")"
                                + " ORDER BY ID ASC");
                        break;
                    case "BARRIERS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE ENVIRONMENTGROUP=" + parentID);
                        break;
                    default:
                        FXMLDocumentController.TNEprint("Combination not found! Parent: " + dbParentTable + ", Child: " + dbObjectType, "red");
                        break;
                }
                break;
            }
            // A receiver set's receivers carry its ID in RECEIVERSGROUP.
            case "RECEIVERSETS": {
                switch (dbObjectType) {
                    case "RECEIVERS":
                        childRS = stmt.executeQuery("SELECT * FROM " + dbObjectType + " WHERE RECEIVERSGROUP=" + parentID);
                        break;
                    default:
                        FXMLDocumentController.TNEprint("Combination not found! Parent: " + dbParentTable + ", Child: " + dbObjectType, "red");
                        break;
                }
                break;
            }
            // An unknown parent table returns here directly; the parentRS query has already run,
            // so the table name must exist in the database or that first query throws.
            default:
                FXMLDocumentController.TNEprint("Combination not found! Parent: " + dbParentTable + ", Child: " + dbObjectType, "red");
                return null;
        }
        // The returned result set belongs to the caller's Statement and is closed by running
        // another query on that Statement or by closing it.
        return childRS;
    }
}
