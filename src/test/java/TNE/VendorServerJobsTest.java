/*
 * Checks, in demo mode, how the program talks to the vendor database named by the TNE.dbHost
 * system property: the start-up entry in the Activity log, no log entry for a refused calculation,
 * no FX-thread stall on a silent host, the new-version dialogs, and the licence server replies.
 * The Activity table is read directly over JDBC, and TNE.dbHost is changed only for single steps
 * and restored in finally blocks.
 */
package TNE;

import static org.junit.jupiter.api.Assertions.*;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Vendor server (stand-in stubs/vendor-db.sql at TNE.dbHost): check for new version, activity log, licence server. */
public class VendorServerJobsTest {

    @BeforeAll
    static void start() throws Exception {
        TNE_TestApp.start();
    }

    /**
     * Counts Activity rows for the DEMO licence and this program version that also meet the given
     * SQL condition, which is appended as is.
     */
    private static int count(String where) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:mysql://" + System.getProperty("TNE.dbHost") + "/TNE?useSSL=false", "DB_USER", "DB_PASSWORD");
                ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM Activity WHERE Licence='DEMO' AND TNEversion=" + TrainNoiseExpert.versionID + " AND " + where)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Runs the job on the FX thread; returns the header and text of the dialog it shows, answered with its last button (No / OK). */
    private static String dialogOf(Runnable job) throws Exception {
        // The watcher thread starts before the job, because a job that opens a dialog with
        // showAndWait holds fx(job) until the dialog closes. Every 200 ms it records a showing
        // dialog's header and text, fires the dialog's last button, and stops once a dialog was
        // seen.
        CompletableFuture<String> shown = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            while (!shown.isDone()) {
                try {
                    Thread.sleep(200);
                    TNE_TestApp.fx(() -> {
                        for (Window w : new ArrayList<>(Window.getWindows())) {
                            if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane p) {
                                shown.complete(p.getHeaderText() + ": " + p.getContentText());
                                ((Button) p.lookupButton(p.getButtonTypes().get(p.getButtonTypes().size() - 1))).fire();
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        TNE_TestApp.fx(job);
        // Waits at most 10 seconds; a job that shows no dialog fails with a TimeoutException.
        return shown.get(10, TimeUnit.SECONDS);
    }

    @Test
    void activityLogHasStartUpAndNoRefusedCalculation() throws Exception {
        // Only entries logged since this JVM started count: uptime in seconds plus a 5 s margin,
        // e.g. 40 s of uptime gives an interval of 45 s.
        long upSeconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000 + 5;
        long end = System.currentTimeMillis() + 15000;
        // The launch entry may be written after start-up returns, so the count is polled for up to
        // 15 seconds.
        while (count("ActivityType='TNE launched (Demo)' AND Logged >= NOW() - INTERVAL " + upSeconds + " SECOND") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertTrue(count("ActivityType='TNE launched (Demo)' AND Logged >= NOW() - INTERVAL " + upSeconds + " SECOND") > 0);
        int calcs = count("ActivityType='Calc: rolling'");
        TNE_TestApp.fx(() -> TrainNoiseExpert.TNEcontroller.runRolling());
        TNE_TestApp.fx(() -> null);
        assertEquals(calcs, count("ActivityType='Calc: rolling'"));
        // a server that accepts but never answers holds up only the log, not the screen
        String host = System.getProperty("TNE.dbHost");
        // Port 0 gets a free port. The socket accepts connections into its backlog but never
        // answers, yet the call must hand control back within 2 seconds.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            System.setProperty("TNE.dbHost", "127.0.0.1:" + silent.getLocalPort());
            long start = System.currentTimeMillis();
            TNE_TestApp.fx(() -> TNE_Database.logActivity(TrainNoiseExpert.TNEcontroller.active_TNE_License, "Calc: external"));
            TNE_TestApp.fx(() -> null);
            assertTrue(System.currentTimeMillis() - start < 2000);
            silent.setSoTimeout(5000);
            // Accepting within 5 seconds confirms that logActivity did connect to the silent host
            // after the FX thread was already free.
            silent.accept().close();
        } finally {
            System.setProperty("TNE.dbHost", host);
        }
    }

    @Test
    void checkNewVersionInDemoModeWarnsAndReportsServerDown() throws Exception {
        assertTrue(dialogOf(() -> TNE_Database.checkNewVersion(true)).contains("Licence invalid"));
        String host = System.getProperty("TNE.dbHost");
        // Port 1 on the local host normally has no listener, so the connection fails and the error
        // dialog is expected.
        System.setProperty("TNE.dbHost", "127.0.0.1:1");
        try {
            assertTrue(dialogOf(() -> TNE_Database.checkNewVersion(true)).contains("Error when checking for new version"));
        } finally {
            System.setProperty("TNE.dbHost", host);
        }
    }

    @Test
    void licenceServerAtStandInRefuses() {
        TNE_License lic = TrainNoiseExpert.TNEcontroller.active_TNE_License;
        assertEquals("ERROR", lic.checkLic_Server("0001"));
        assertNull(lic.isBlacklisted());
        assertNull(lic.hasActiveSupport());
    }
}
