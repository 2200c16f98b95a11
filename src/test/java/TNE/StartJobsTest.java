/*
 * These tests cover start-up in demo mode, the EULA check, preferences, the documentation window,
 * the About dialog and quitting. Before each test, `TNE_TestApp.newProject` supplies a fresh
 * project and controller, and the first model tab is selected. Calls that show a modal dialog
 * start on a pool thread through `async`. The test then polls for the dialog by title, acts on it
 * on the FX thread, and waits on the future. User preferences and `TrainNoiseExpert` statics
 * outlive each test; the preferences test makes two passes so its boxes end up in their earlier
 * state.
 */
package TNE;

import static org.junit.jupiter.api.Assertions.*;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Cell;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start-up (EULA, demo mode, new project), preferences, documentation, About and Quit. */
public class StartJobsTest {

    /**
     * Replaced before each test by the controller of the new project.
     */
    static FXMLDocumentController c;

    @BeforeEach
    void newProject() throws Exception {
        c = TNE_TestApp.newProject();
        TNE_TestApp.fx(() -> {
            ((TabPane) TrainNoiseExpert.mainStage.getScene().lookup("#modelTabPane")).getSelectionModel().select(0);
        });
    }

    /** Runs a call that shows a modal dialog, without waiting for it. */
    static CompletableFuture<Void> async(Runnable call) {
        // Runs on the common pool. The future completes once the call returns, which for a modal
        // dialog is after it closes.
        return CompletableFuture.runAsync(() -> {
            try {
                TNE_TestApp.fx(call);
            } catch (Exception e) {
                // Wrapped so the future completes exceptionally, and `get` in the test then
                // reports the failure.
                throw new RuntimeException(e);
            }
        });
    }

    /** Waits for the dialog with this title and runs the action on it (FX thread). */
    static <T> T onDialog(String title, Function<DialogPane, T> action) throws Exception {
        // Tries every 200 ms, up to 300 times (about 60 s). A null result means "not found yet",
        // so `action` must never return null, or it runs again on the next try.
        for (int i = 0; i < 300; i++, Thread.sleep(200)) {
            T r = TNE_TestApp.fx(() -> {
                // Works on a copy of the window list, since `action` may open or close windows.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle())) {
                        return action.apply((DialogPane) w.getScene().getRoot());
                    }
                }
                return null;
            });
            if (r != null) {
                return r;
            }
        }
        throw new AssertionError("no dialog: " + title);
    }

    /**
     * Returns the first button whose text matches exactly, and fails the test if there is none.
     */
    static Button button(Parent p, String text) {
        for (Node n : p.lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("no button: " + text);
    }

    @Test
    void startsInDemoModeWithNewProject() throws Exception {
        assertTrue(TNE_TestApp.fx(() -> TrainNoiseExpert.mainStage.isShowing()));
        assertTrue(TrainNoiseExpert.mainStage.getTitle().endsWith("[DEMO]"), TrainNoiseExpert.mainStage.getTitle());
        assertTrue(TrainNoiseExpert.demoMode);
        assertEquals("New Project", TrainNoiseExpert.TNE_projectName);
        // In demo mode, the "Rolling" option is not licensed.
        assertFalse(TrainNoiseExpert.TNEcontroller.isLicensedOption("Rolling"));
    }

    @Test
    void eulaContinuesOnlyAfterAgreeing() throws Exception {
        // Clears the stored agreement, both in the field and in the preferences, so `check` shows
        // the EULA dialog.
        TrainNoiseExpert.TNEpref_EULA = 0;
        TrainNoiseExpert.TNEprefs.remove("EULAversion");
        CompletableFuture<Void> eula = async(TNE_EULA::check);
        Boolean lockedBeforeAgreeing = onDialog("Train Noise Expert - EULA", p -> {
            // "Continue" must be disabled until the agreement box is checked.
            boolean locked = button(p, "Continue").isDisabled();
            ((CheckBox) p.lookup(".check-box")).setSelected(true);
            button(p, "Continue").fire();
            return locked;
        });
        assertTrue(lockedBeforeAgreeing);
        eula.get(60, TimeUnit.SECONDS);
        // Agreeing stores the current EULA version.
        assertEquals(TrainNoiseExpert.EULAVersion, TrainNoiseExpert.TNEprefs.getInt("EULAversion", 0));
    }

    @Test
    void preferencesAreStoredAndApplied() throws Exception {
        String[] boxes = {"Resume", "Version", "Dir3D", "Beta", "LegacyMCR"};
        String[] keys = {"ResumeAtStart", "CheckVersionAtStart", "Enable3dDirectivities", "AllowBetaFeatures", "UseLegacyMCR"};
        // The first pass fills the text fields and flips every box. The second clears the texts
        // and flips the boxes back.
        for (String text : new String[]{"A. Tester", ""}) { // the second pass turns every box back
            boolean[] set = TNE_TestApp.fx(() -> {
                c.openPrefs();
                Parent p = TrainNoiseExpert.prefsWindow_stage.getScene().getRoot();
                for (String f : new String[]{"Author", "Org", "GlobalLib"}) {
                    ((TextField) p.lookup("#TNEpref_" + f + "Box")).setText(text);
                }
                boolean[] b = new boolean[boxes.length];
                for (int i = 0; i < boxes.length; i++) {
                    CheckBox box = (CheckBox) p.lookup("#TNEpref_" + boxes[i] + "Check");
                    // Each box is flipped from its current state, and the new value goes into `b`.
                    box.setSelected(b[i] = !box.isSelected());
                }
                ((Button) p.lookup("#TNEpref_OkBtn")).fire();
                return b;
            });
            Preferences prefs = TrainNoiseExpert.TNEprefs;
            assertEquals(List.of(text, text, text), List.of(prefs.get("Author", "-"), prefs.get("Organisation", "-"), prefs.get("GlobalLibLocation", "-")));
            for (int i = 0; i < keys.length; i++) {
                // The default is the opposite of the expected value, so a missing key also fails.
                assertEquals(set[i], prefs.getBoolean(keys[i], !set[i]), keys[i]);
            }
            // "Beta" controls whether the noise-map export button shows, "Dir3D" enables the 3D
            // directivity check, and "LegacyMCR" chooses between the two `MCR_version` values.
            assertEquals(set[3], c.exportNoiseMap_menubtn.isVisible());
            assertEquals(!set[2], c.TNE_show3dAllDir_check.isDisable());
            assertEquals(set[4] ? "2011b" : "2024a", TrainNoiseExpert.MCR_version);
            assertFalse(TrainNoiseExpert.prefsWindow_stage.isShowing());
        }
    }

    @Test
    void globalLibraryPathTypedKeyByKeyShowsValidOnceItExists() throws Exception {
        // The template path exists, so only the full text is a valid folder.
        String path = new File(TrainNoiseExpert.TNE_templatePath).getPath();
        TextField box = TNE_TestApp.fx(() -> {
            c.openPrefs();
            return (TextField) TrainNoiseExpert.prefsWindow_stage.getScene().lookup("#TNEpref_GlobalLibBox");
        });
        TNE_TestApp.fx(() -> {
            // Types every proper prefix in turn. The field stays marked invalid after the last
            // one, then turns valid on the full path.
            for (int i = 1; i < path.length(); i++) box.setText(path.substring(0, i));
            assertTrue(box.getStyleClass().contains("TNE_invalidField"));
            box.setText(path);
            assertFalse(box.getStyleClass().contains("TNE_invalidField"));
            // Closed without OK, so the typed path is not saved.
            TrainNoiseExpert.prefsWindow_stage.close();
        });
    }

    static void shows(WebEngine web, String page) throws Exception {
        // Strips everything up to "/docs/" and adds the load state: ".../docs/index.html" with a
        // finished load reads "index.html SUCCEEDED".
        Callable<String> now = () -> web.getLocation().replaceAll(".*/docs/", "") + " " + web.getLoadWorker().getState();
        // Polls every 200 ms, up to 100 times, and then asserts on the final state.
        for (int i = 0; i < 100 && !TNE_TestApp.fx(now).equals(page + " SUCCEEDED"); i++) {
            Thread.sleep(200);
        }
        assertEquals(page + " SUCCEEDED", TNE_TestApp.fx(now));
    }

    @Test
    void docsShowIndexNavigateAndOpenPropertyHelp() throws Exception {
        TNE_TestApp.fx(() -> c.openDocs());
        Parent docs = TrainNoiseExpert.docsWindow_stage.getScene().getRoot();
        WebEngine web = ((WebView) docs.lookup("#TNEdocs_webView")).getEngine();
        String help = "model/model-objects/situations.html"; // the situation's properties link here
        // Each step fires a button, or opens a property's help when its first entry is null, and
        // names the page expected after it. The steps go home, help, back, forward, home, which
        // tests both history directions.
        String[][] steps = {{"#docsHome_btn", "index.html"}, {null, help}, {"#docsBack_btn", "index.html"}, {"#docsForward_btn", help}, {"#docsHome_btn", "index.html"}};
        for (String[] step : steps) {
            TNE_TestApp.fx(() -> {
                if (step[0] != null) {
                    ((Button) docs.lookup(step[0])).fire();
                } else { // "More info..." in a property's context menu
                    // Uses the first property-table cell that has a context menu; its first item
                    // opens the help page.
                    c.TNE_propertyTable.lookupAll(".table-cell").stream().map(n -> (Cell<?>) n).filter(n -> n.getContextMenu() != null)
                            .findFirst().get().getContextMenu().getItems().get(0).fire();
                }
            });
            shows(web, step[1]);
        }
        assertTrue(TrainNoiseExpert.docsWindow_stage.isShowing());
    }

    @Test
    void aboutShowsDemoLicenceAndUpdatesIt() throws Exception {
        CompletableFuture<Void> about = async(c::TNE_about);
        List<String> texts = onDialog("About Train Noise Expert", p -> {
            List<String> t = p.lookupAll(".label").stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toList());
            // Adds a marker that reads "logo true" when the image loaded without error.
            t.add("logo " + !((ImageView) p.lookup(".image-view")).getImage().isError());
            // Queued with `runLater`, so the action returns its list before the licence dialog
            // opens.
            Platform.runLater(button(p, "Update licence...")::fire);
            return t;
        });
        assertTrue(texts.containsAll(List.of("logo true", "v" + TrainNoiseExpert.version, "DEMO", "<Demo mode>", "n/a")), texts.toString());
        // Exactly four labels read "No".
        assertEquals(4, Collections.frequency(texts, "No"));
        onDialog("Train Noise Expert - Licence Validation", p -> {
            button(p, "Demo mode").fire();
            return true;
        });
        // The About call ends only after these further replies, so the wait allows up to 120 s.
        TNE_TestApp.answer("OK", "Close");
        about.get(120, TimeUnit.SECONDS);
        assertEquals("DEMO", c.active_TNE_License.lic_sn);
    }

    @Test
    void quitAsksToSaveChangedProject() throws Exception {
        // Marking the project changed makes quitting ask about saving.
        TNE_TestApp.fx(() -> c.TNEproject_dirty(true));
        CompletableFuture<Void> quit = async(c::TNE_quit);
        onDialog("Train Noise Expert - Save", p -> {
            button(p, "Cancel").fire();
            return true;
        });
        // Cancelling returns from `TNE_quit` with the main window still open and the project still
        // marked changed.
        quit.get(60, TimeUnit.SECONDS);
        assertTrue(TNE_TestApp.fx(() -> TrainNoiseExpert.mainStage.isShowing()));
        assertTrue(FXMLDocumentController.TNEproject_dirty);
        // Clears the flag this test set.
        TNE_TestApp.fx(() -> c.TNEproject_dirty(false));
    }
}
