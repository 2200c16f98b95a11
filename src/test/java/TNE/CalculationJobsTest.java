/*
 * Runs complete rolling, boundary element, external noise and auralisation calculations on one
 * project saved in a temporary folder, then checks the result folders, status files, workbooks and
 * charts. savedProject discards any open project, saves a new one and edits its Derby database
 * directly; the tests then run in the fixed @Order sequence, because later ones read what earlier
 * runs left behind. The external run, for instance, must point its wheelset input at the rolling
 * results from test 1. Each run is started inside TNE_TestApp.fx, and end polls until the abort
 * button is disabled again. Dialogs that a run opens are answered from a background thread that is
 * set up before the run starts.
 */
package TNE;

import static org.junit.jupiter.api.Assertions.*;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Window;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calculations through the link-app stand-ins, from a saved project. Each test starts at the calculation task that the
 * menu handler runs once the licence allows it. Receiver 2 is moved to 30 m, so receiver 1 (7.5 m) must be louder.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CalculationJobsTest {

    @TempDir
    static File tmp;
    /**
     * Set once in savedProject from the running application and reused by every test and helper.
     */
    static FXMLDocumentController c;

    @BeforeAll
    static void savedProject() throws Exception {
        // The app must be running before TNEcontroller is read on the next line.
        TNE_TestApp.start();
        c = TrainNoiseExpert.TNEcontroller;
        // The project left open by an earlier test class is discarded first, so the project saved
        // next starts from the default model.
        newProject();
        File proj = TNE_TestApp.saveAs(new File(tmp, "CalcProject"));
        // saveAs returns the project folder, and the model file inside it must exist before the
        // database is edited.
        assertTrue(new File(proj, "model.tnem").isFile());
        // The edit goes straight to the database after the save, so calculations read receiver
        // positions that differ from the saved model file.
        sql("UPDATE RECEIVERS SET YPOSITION=30 WHERE LABEL='ISO upper'");
    }

    @AfterAll
    static void newProject() throws Exception {
        // A dirty project is answered "No" first, so newProject does not stop on a save prompt.
        if (FXMLDocumentController.TNEproject_dirty) TNE_TestApp.answer("No");
        TNE_TestApp.fx(() -> c.newProject());
    }

    static void sql(String s) throws Exception {
        // A separate Derby connection with an empty user and password is opened for each
        // statement, and try-with-resources closes it once the update has run.
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath, "", "")) {
            con.createStatement().executeUpdate(s);
        }
    }

    /** Starts a calculation on the FX thread as the handler does; waits until its end handler re-disables the abort button. */
    static void run(Runnable start) throws Exception {
        // The start runnable goes through fx, and end blocks the test thread until the calculation
        // has finished.
        TNE_TestApp.fx(start);
        end();
    }

    static void end() throws Exception {
        // The deadline is 180000 ms (three minutes) from the first poll.
        long end = System.currentTimeMillis() + 180000;
        // The abort button is read through fx on each pass, every 300 ms, until it reports
        // disabled.
        while (!TNE_TestApp.fx(() -> c.TNE_calcAbort_btn.isDisabled())) {
            assertTrue(System.currentTimeMillis() < end, "calculation did not end");
            Thread.sleep(300);
        }
        // The pause and the empty fx round trip give the end handler's follow-up work on the FX
        // side time to finish before the test reads its results.
        Thread.sleep(500);
        TNE_TestApp.fx(() -> null);
    }

    static File results() {
        // The folder depends on TrainNoiseExpert.currentResults, so it always follows whichever
        // run set that value last.
        return new File(TrainNoiseExpert.TNE_projectPath, "Results/" + TrainNoiseExpert.currentResults);
    }

    static File[] dirs(File parent) {
        // Only subfolders whose names start with four digits and an underscore are kept, such as
        // "0001_x".
        File[] d = parent.listFiles(f -> f.isDirectory() && f.getName().matches("\\d{4}_.*"));
        // File sorts by path name, so "0002_more" comes before "0009_more" and index 0 is the
        // lowest-numbered folder.
        java.util.Arrays.sort(d);
        return d;
    }

    /** overall level (energy sum of column 1) of a rolling result csv */
    static double overall(File csv) throws Exception {
        // Each row's column-1 level L in dB adds 10^(L/10) to e. For example, two rows of 60 dB
        // give 2·10^6, and 10·log10 of that is about 63.01 dB.
        double e = 0;
        for (String l : Files.readAllLines(csv.toPath())) e += Math.pow(10, Double.parseDouble(l.split(",")[1]) / 10);
        // An empty file leaves e at 0, and log10(0) yields negative infinity.
        return 10 * Math.log10(e);
    }

    static double laeq(File rec) throws Exception {
        for (String l : Files.readAllLines(new File(rec, "summary.csv").toPath())) {
            // The value comes from the fourth field of the first line that starts with
            // "Total,Train,Leq,".
            if (l.startsWith("Total,Train,Leq,")) return Double.parseDouble(l.split(",")[3]);
        }
        // If no such line exists, NaN is returned, and any greater-than comparison in the caller
        // is then false.
        return Double.NaN;
    }

    static double rms(File wav) throws Exception {
        // WAV data is little-endian, so the buffer order is set before any samples are read.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4));
        double s = 0;
        // The sample count assumes a 44-byte header and 16-bit samples. For example, a 1044-byte
        // file gives (1044 − 44) / 2 = 500 samples.
        int n = (b.limit() - 44) / 2;
        // Each sample is read at an absolute offset, 44 + 2·i, so the buffer position never moves.
        for (int i = 0; i < n; i++) s += Math.pow(b.getShort(44 + 2 * i), 2);
        return Math.sqrt(s / n);
    }

    /** Types the notes into the calculation notes prompt when it shows, presses OK, then answers the next dialogs. */
    static void describe(String text, String... next) {
        // The work is done on a separate thread because the notes prompt only appears once the
        // test thread has started the calculation.
        Thread t = new Thread(() -> {
            // The dialog is looked for every 200 ms for at most 60 s. If time runs out, the
            // answers in next are still handed to answer.
            long end = System.currentTimeMillis() + 60000;
            try {
                while (System.currentTimeMillis() < end && !TNE_TestApp.fx(() -> {
                    for (Window w : Window.getWindows()) {
                        // The notes prompt is recognised as a showing DialogPane whose content is
                        // a TextArea. Other dialogs do not match.
                        if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane p && p.getContent() instanceof TextArea a) {
                            a.setText(text);
                            ((Button) p.lookupButton(ButtonType.OK)).fire();
                            return true;
                        }
                    }
                    return false;
                })) Thread.sleep(200);
                // The remaining answers, such as "OK", are passed on only after the notes prompt
                // has been filled in and confirmed.
                TNE_TestApp.answer(next);
            } catch (Exception e) {
            }
        });
        // As a daemon thread, it cannot keep the JVM alive if no prompt ever shows.
        t.setDaemon(true);
        t.start();
    }

    @Test
    @Order(1)
    void rollingNoise() throws Exception {
        // describe is set up before the run because the prompt shows during the run's start.
        describe("rolling run", "OK");
        // As in the menu handler, the calculation gets its own thread, which is created inside the
        // fx call.
        run(() -> new Thread(new TNE_Calc_Rolling.run_rollingNoise()).start());
        File res = results();
        assertEquals("OK", TrainNoiseExpert.readStatus(res));
        assertEquals("rolling run", TrainNoiseExpert.readTxtFile(new File(res, "description.txt")));
        assertTrue(new File(res, "modelarchive.tnem").isFile());
        // The layout is Rolling, then situation folder, then wheelset folder, then one folder per
        // receiver. Each level's first folder is taken in name order.
        File sit = dirs(new File(res, "Rolling"))[0], ws = dirs(sit)[0];
        assertTrue(new File(ws, "InputFiles/TNEroll_geom.txt").isFile());
        File[] recs = dirs(ws);
        assertEquals(2, recs.length);
        // The workbook is named "<situation>_<wheelset>.xlsx" after the two folders found above.
        try (XSSFWorkbook xl = new XSSFWorkbook(new File(res, sit.getName() + "_" + ws.getName() + ".xlsx"))) {
            double first = Double.parseDouble(Files.readAllLines(new File(recs[0], "roll_total.csv").toPath()).get(0).split(",")[1]);
            // Row 5, cell 6 (zero-based) of "Results - SPL" must equal receiver 1's first level
            // within 0.05 dB.
            assertEquals(first, xl.getSheet("Results - SPL").getRow(5).getCell(6).getNumericCellValue(), 0.05);
        }
        // The receiver-1 energy sum has to exceed receiver 2's by more than 3 dB.
        assertTrue(overall(new File(recs[0], "roll_total.csv")) > overall(new File(recs[1], "roll_total.csv")) + 3);
        assertFalse(TNE_TestApp.fx(() -> c.rollingPressureChart.getData().isEmpty()));
        assertFalse(TNE_TestApp.fx(() -> c.rollingPowerChart.getData().isEmpty()));
    }

    @Test
    @Order(2)
    void boundaryElementAndField() throws Exception {
        List<String> more = new ArrayList<>();
        // i counts down from 9 to 2 and each name is added at index 0, so the list ends ascending:
        // 0002_more to 0009_more.
        for (int i = 9; i > 1; i--) {
            more.add(0, "000" + i + "_more");
            // Empty decoy folders are created beside the real rolling situation so the situation
            // box has to list them in name order.
            new File(results(), "Rolling/" + more.get(0)).mkdir();
        }
        TNE_TestApp.fx(() -> c.openBE());
        BoundaryElementWindowController be = TrainNoiseExpert.BEWindow_controller;
        // Items 1 to 8 must be the decoys, so item 0 has to be the real situation, which sorts
        // ahead of "0002_more".
        assertEquals(more, be.BE_sitBox.getItems().subList(1, 9), "situations in name order");
        // The decoys are removed again so that dirs() in later steps and tests finds only the real
        // situation.
        more.forEach(m -> new File(results(), "Rolling/" + m).delete());
        // The working folder is built from whatever situation and wheelset the boxes show by
        // default.
        File ws = new File(results(), "Rolling/" + be.BE_sitBox.getValue() + "/" + be.BE_wheelBox.getValue());
        TNE_TestApp.fx(() -> be.BE_componentBox.setValue("Axial wheel modes"));
        // The "OK" answer is set up before runBE so the dialog it opens does not stall the run.
        TNE_TestApp.answer("OK");
        run(be::runBE);
        File in = new File(ws, "InputFiles/TNEbe_input.txt");
        assertEquals("BE_wheel_a", TrainNoiseExpert.readTxtFile(in, 1));
        // The eighth line of the input file must hold 0.92, within 1e-9.
        assertEquals(0.92, Double.parseDouble(TrainNoiseExpert.readTxtFile(in, 8)), 1e-9);
        assertTrue(new File(ws, "BE_BE_wheel_a.csv").isFile());
        TNE_TestApp.fx(() -> be.BE_vehLengthBox.setText("26"));
        TNE_TestApp.answer("OK");
        // The field run rewrites the same input file, so its second line now carries the typed
        // vehicle length.
        run(be::runBEfield);
        assertEquals("26", TrainNoiseExpert.readTxtFile(in, 2));
        assertTrue(new File(ws, "BE_Field.csv").isFile());
        assertTrue(TrainNoiseExpert.readTxtFile(new File(ws, "logfile.txt")).contains("Complete"));
        TNE_TestApp.fx(() -> be.closeBEWindow());
    }

    @Test
    @Order(3)
    void externalNoiseFromLatestRolling() throws Exception {
        // The name of the rolling results is kept before the external run replaces currentResults.
        String roll = TrainNoiseExpert.currentResults;
        describe("external run");
        run(() -> new Thread(new TNE_Calc_External.run_externalNoise()).start());
        File res = results();
        // A new results folder must have been created rather than the rolling one reused.
        assertNotEquals(roll, TrainNoiseExpert.currentResults);
        assertEquals("OK", TrainNoiseExpert.readStatus(res));
        // The receiver folders sit under the situation's Contributions subfolder and are sorted by
        // name.
        File sit = dirs(new File(res, "ExtNoise"))[0], recs[] = dirs(new File(sit, "Contributions"));
        assertTrue(laeq(recs[0]) > laeq(recs[1]) + 3);
        // The vehicle folder is the first whose name has three digits, an underscore and four
        // digits, for example "001_0001_x".
        File veh = sit.listFiles(f -> f.getName().matches("\\d{3}_\\d{4}_.*"))[0];
        // The wheelset input must reference the rolling results saved before this run, which ties
        // this test to test 1.
        assertTrue(TrainNoiseExpert.readTxtFile(new File(veh, "TNEext_Wheelsets.txt")).contains("Results/" + roll + "/Rolling/"));
        assertFalse(TNE_TestApp.fx(() -> c.freqChart.getData().isEmpty()));
        assertFalse(TNE_TestApp.fx(() -> c.timeChart.getData().isEmpty()));
    }

    @Test
    @Order(4)
    void auralisationWavPerReceiver() throws Exception {
        // Manual normalisation is set in the database, and "OK" answers the dialog that the run
        // opens.
        sql("UPDATE CALCSETTINGS SET AURNORMMODE='Manual'");
        TNE_TestApp.answer("OK");
        run(() -> new Thread(new TNE_Calc_Auralisation.run_auralisation()).start());
        assertEquals("OK", TrainNoiseExpert.readStatus(results()));
        File sit = dirs(new File(results(), "ExtNoise"))[0], recs[] = dirs(new File(sit, "Contributions"));
        double[] r = new double[recs.length];
        // One WAV file is expected per receiver, named after that receiver's Contributions folder.
        for (int i = 0; i < recs.length; i++) r[i] = rms(new File(sit, "Auralisation/" + recs[i].getName() + ".wav"));
        // An RMS ratio of 1.4 is about 20·log10(1.4) ≈ 2.9 dB. The message shows both values if
        // the check fails.
        assertTrue(r[0] > 1.4 * r[1], r[0] + " " + r[1]);
        assertFalse(TNE_TestApp.fx(() -> c.receivers_treeView.getRoot().getChildren().isEmpty()));
    }

    @Test
    @Order(5)
    void abortRunningCalculation() throws Exception {
        // The current process is kept so that the loop below can tell when the new run has started
        // its own.
        Process before = TrainNoiseExpert.TNEcalc_process;
        describe("", "OK");
        // The task is started without waiting for its end, so the process can be aborted while it
        // runs.
        TNE_TestApp.fx(() -> new Thread(new TNE_Calc_Rolling.run_rollingNoise()).start());
        // The loop polls every 50 ms for at most 1200 rounds (60 s) until TNEcalc_process changes.
        for (int i = 0; i < 1200 && TrainNoiseExpert.TNEcalc_process == before; i++) Thread.sleep(50);
        TNE_TestApp.fx(() -> c.TNE_calcAbort_btn.fire());
        end();
        assertFalse(TrainNoiseExpert.TNEcalc_process.isAlive());
        // The status is read from the folder that the rolling task recorded as last attempted.
        assertEquals("Calculation aborted", TrainNoiseExpert.readStatus(new File(TrainNoiseExpert.TNE_projectPath, "Results/" + TNE_Calc_Rolling.lastAttemptedResults)));
    }

    @Test
    @Order(6)
    void notesPromptAbortStopsCalculation() throws Exception {
        // "Abort" is set up as the answer to the notes prompt before the task is created.
        TNE_TestApp.answer("Abort");
        // The task is only constructed, not run. The assertions expect that alone to have shown
        // the prompt and stored "ABORT".
        TNE_TestApp.fx(() -> new TNE_Calc_Rolling.run_rollingNoise());
        assertEquals("ABORT", TNE_Calc_External.runDescription);
        assertTrue(c.TNE_calcAbort_btn.isDisabled());
    }
}
