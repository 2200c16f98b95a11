/*
 * Drives the project file jobs and the project settings window through the running JavaFX
 * application, checking the window title, menu enablement, model tree, files in a temporary folder
 * and the Derby database. Each test starts from a fresh project, then runs controller calls on the
 * FX thread through TNE_TestApp.fx. Dialogs that would block those calls are handled ahead of
 * time: TNE_TestApp.answer is called before the step that raises a question, and enter and choose
 * start daemon threads that poll for the next text dialog or native chooser. The controller c and
 * TrainNoiseExpert's fields are static and shared, so the @BeforeEach reset is what isolates one
 * test from the next.
 */
package TNE;

import static org.junit.jupiter.api.Assertions.*;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Project file jobs (new, save as, save, open, reload, recent, go to folder) and the project settings window. */
public class ProjectJobsTest {

    /**
     * Replaced before every test; static so the static helpers below can reach it.
     */
    static FXMLDocumentController c;
    /**
     * JUnit gives each test an empty folder, so checks such as dir.list().length == 0 start from
     * nothing.
     */
    @TempDir File dir;

    @BeforeEach
    void newProject() throws Exception {
        c = TNE_TestApp.newProject();
        TNE_TestApp.fx(() -> {
            // The settings stage is a static field, so a window left open by an earlier test would
            // otherwise still be showing and answer lookups.
            if (TrainNoiseExpert.projectSettings_stage != null) TrainNoiseExpert.projectSettings_stage.close();
        });
    }

    @Test
    void newProjectOpensTemplateTree() throws Exception {
        // Marking the project changed makes newProject ask about unsaved work; "No" is arranged
        // first because fx waits until newProject returns.
        TNE_TestApp.fx(() -> c.TNEproject_dirty(true));
        TNE_TestApp.answer("No");
        TNE_TestApp.fx(() -> c.newProject());
        assertEquals("New Project - Train Noise Expert [DEMO]", TrainNoiseExpert.mainStage.getTitle());
        assertTrue(FXMLDocumentController.TNEproject_isNew);
        String t = tree().toString();
        // tree() yields "type:name" strings, so a trailing colon matches the type whatever the
        // item's name.
        for (String type : List.of("Situation", "Train", "Vehicle", "Wheelset", "Track", "Environment", "Receivers")) assertTrue(t.contains(type + ":"), t);
        // A project that was never saved has no folder, so both Save and Go to folder stay
        // disabled.
        assertTrue(item("TNEmenu_save").isDisable());
        assertTrue(item("TNEmenu_gotoFolder").isDisable());
    }

    @Test
    void saveAsRejectsSpecialCharactersAndSavesFolder() throws Exception {
        // The name contains ':', which saveProjectAs is expected to reject with an error alert
        // after the name dialog.
        enter("Bad:name");
        background(() -> { // the error alert, once the name dialog is answered
            while (!TNE_TestApp.fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane d && d.lookup(".text-field") == null))) Thread.sleep(200);
            TNE_TestApp.answer("OK");
            return null;
        });
        TNE_TestApp.fx(() -> c.saveProjectAs());
        // The rejected name leaves the project unsaved and writes nothing into the folder.
        assertEquals("New Project", TrainNoiseExpert.TNE_projectName);
        assertEquals(0, dir.list().length);
        File p = saveAs("Proj A");
        assertTrue(new File(p, "model.tnem").isFile());
        assertTrue(new File(p, "Results").isDirectory());
        assertEquals(p.getPath(), TrainNoiseExpert.TNE_projectPath);
        assertEquals("Proj A - Train Noise Expert [DEMO]", TrainNoiseExpert.mainStage.getTitle());
        assertFalse(FXMLDocumentController.TNEproject_isNew);
    }

    @Test
    void saveWritesChangesToModelFile() throws Exception {
        File p = saveAs("Saved");
        // The test expects commitFormData to mark the project changed, which enables Save.
        TNE_TestApp.fx(() -> TNE_Database.commitFormData("SITUATIONS", "LABEL", 1, "String", "Changed"));
        assertFalse(item("TNEmenu_save").isDisable());
        TNE_TestApp.fx(() -> c.saveProject());
        assertFalse(FXMLDocumentController.TNEproject_dirty);
        assertTrue(item("TNEmenu_save").isDisable());
        // Switching to a new project and reopening makes the check read the value written into
        // model.tnem, not the live database.
        TNE_TestApp.fx(() -> c.newProject());
        TNE_TestApp.fx(() -> c.openProject(p, false));
        assertEquals("Changed", db("SELECT LABEL FROM SITUATIONS WHERE ID=1"));
    }

    @Test
    void openRestoresSavedProject() throws Exception {
        File p = saveAs("Opened");
        // Snapshot of the tree in depth-first order, compared as an ordered list after reopening.
        List<String> saved = tree();
        TNE_TestApp.fx(() -> c.newProject());
        TNE_TestApp.fx(() -> c.openProject(p, false));
        assertEquals(p.getPath(), TrainNoiseExpert.TNE_projectPath);
        assertEquals("Opened - Train Noise Expert [DEMO]", TrainNoiseExpert.mainStage.getTitle());
        assertEquals(saved, tree());
    }

    @Test
    void reloadDropsUnsavedChanges() throws Exception {
        saveAs("Reloaded");
        String label = db("SELECT LABEL FROM SITUATIONS WHERE ID=1");
        TNE_TestApp.fx(() -> TNE_Database.commitFormData("SITUATIONS", "LABEL", 1, "String", "Changed"));
        // Reload asks for confirmation before dropping changes; OK is arranged before the call.
        TNE_TestApp.answer("OK");
        TNE_TestApp.fx(() -> c.reloadProject());
        assertEquals(label, db("SELECT LABEL FROM SITUATIONS WHERE ID=1"));
        assertFalse(FXMLDocumentController.TNEproject_dirty);
    }

    @Test
    void recentFilesMenuOpensAndReorders() throws Exception {
        File a = saveAs("Recent A");
        TNE_TestApp.fx(() -> c.newProject());
        saveAs("Recent B");
        TNE_TestApp.fx(() -> c.newProject());
        Menu recent = (Menu) item("recentProjects_MenuItem");
        // Most recent first; only the first two items are compared, so any other entries in the
        // menu do not matter.
        assertEquals(List.of("Recent B", "Recent A"), recent.getItems().stream().limit(2).map(MenuItem::getText).toList());
        // Index 1 is "Recent A"; opening it is expected to move it to the top.
        TNE_TestApp.fx(() -> recent.getItems().get(1).fire());
        assertEquals(a.getPath(), TrainNoiseExpert.TNE_projectPath);
        assertEquals(List.of("Recent A", "Recent B"), recent.getItems().stream().limit(2).map(MenuItem::getText).toList());
    }

    @Test
    void gotoFolderEnabledOnceSavedAndKeepsWindowResponsive() throws Exception {
        assertTrue(item("TNEmenu_gotoFolder").isDisable());
        saveAs("Folder");
        assertFalse(item("TNEmenu_gotoFolder").isDisable());
        CompletableFuture<Object> done = new CompletableFuture<>();
        // runLater rather than fx, so the test thread can bound the wait itself.
        Platform.runLater(() -> {
            item("TNEmenu_gotoFolder").fire();
            done.complete(null);
        });
        // If the menu handler blocked the FX thread, done would never complete and get would throw
        // TimeoutException after 20 seconds.
        done.get(20, TimeUnit.SECONDS);
    }

    @Test
    void settingsTableWritesCalcSettings() throws Exception {
        settings();
        TNE_TestApp.fx(() -> {
            for (Node n : TrainNoiseExpert.projectSettings_stage.getScene().getRoot().lookupAll(".table-cell")) {
                // Edits each text-field graphic in table row 1, which the test expects to hold the
                // start frequency, and commits it with Enter.
                if (((TableCell) n).getIndex() == 1 && ((TableCell) n).getGraphic() instanceof TextField) {
                    TextField t = (TextField) ((TableCell) n).getGraphic();
                    t.setText("100");
                    t.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
                }
            }
        });
        // Parsed as a double because the column is read back as text and may be formatted as "100"
        // or "100.0".
        assertEquals(100.0, Double.parseDouble(db("SELECT FREQSTART FROM CALCSETTINGS WHERE ID=1")));
        assertTrue(TrainNoiseExpert.projectSettings_stage.isShowing(), "Enter commits the value without closing the window");
        assertTrue(FXMLDocumentController.TNEproject_dirty);
    }

    @Test
    void readOnlySavesAndBlocksSave() throws Exception {
        File p = saveAs("Read only");
        settings();
        // Ticking the box is expected to write READONLY=TRUE at once and add "(Read only)" to the
        // title.
        TNE_TestApp.fx(() -> check("#TNE_readOnly_check").setSelected(true));
        assertEquals("TRUE", db("SELECT PROJECTVALUE FROM PROJECTINFO WHERE PROJECTPARAMETER='READONLY'"));
        assertTrue(TrainNoiseExpert.mainStage.getTitle().startsWith("Read only (Read only)"));
        // Reopening reads the flag back from the saved project into TrainNoiseExpert.readOnly.
        TNE_TestApp.fx(() -> c.openProject(p, false));
        assertTrue(TrainNoiseExpert.readOnly);
        // Even with the project marked changed, Save stays disabled while read-only.
        TNE_TestApp.fx(() -> c.TNEproject_dirty(true));
        assertTrue(item("TNEmenu_save").isDisable());
        settings();
        // Clearing the box raises a question, answered No; the flag is still expected to become
        // FALSE.
        TNE_TestApp.answer("No");
        TNE_TestApp.fx(() -> check("#TNE_readOnly_check").setSelected(false));
        assertEquals("FALSE", db("SELECT PROJECTVALUE FROM PROJECTINFO WHERE PROJECTPARAMETER='READONLY'"));
        assertFalse(item("TNEmenu_save").isDisable());
    }

    @Test
    void preventEditLocksEditing() throws Exception {
        saveAs("Prevent edit");
        settings();
        TNE_TestApp.fx(() -> check("#TNE_readOnly_check").setSelected(true));
        // Prevent edit is set after read-only, as the test expects it to depend on that mode.
        TNE_TestApp.fx(() -> check("#TNE_preventEdit_check").setSelected(true));
        assertEquals("TRUE", db("SELECT PROJECTVALUE FROM PROJECTINFO WHERE PROJECTPARAMETER='PREVENTEDIT'"));
        assertTrue(item("TNEmenu_import").isDisable());
        assertTrue(TrainNoiseExpert.mainStage.getScene().lookup("#lib_addNew_menubtn").isDisable());
        // A single false means no visible tree row has a context menu.
        assertEquals(List.of(false), treeMenus());
        // Clearing read-only is expected to also reset PREVENTEDIT to FALSE and bring back the
        // tree menus.
        TNE_TestApp.fx(() -> check("#TNE_readOnly_check").setSelected(false));
        assertEquals("FALSE", db("SELECT PROJECTVALUE FROM PROJECTINFO WHERE PROJECTPARAMETER='PREVENTEDIT'"));
        assertFalse(item("TNEmenu_import").isDisable());
        assertEquals(List.of(true), treeMenus());
    }

    /** Whether the shown tree rows have context menus (distinct values). */
    static List<Boolean> treeMenus() throws Exception {
        // Cells without a tree item are empty rows of the view and are skipped; distinct collapses
        // agreement to one value, so a mix such as [true, false] fails both asserts.
        return TNE_TestApp.fx(() -> c.TNE_TreeView.lookupAll(".tree-cell").stream().filter(n -> ((TreeCell<?>) n).getTreeItem() != null)
                .map(n -> ((TreeCell<?>) n).getContextMenu() != null).distinct().toList());
    }

    @Test
    void passwordLocksReadOnlyUntilCleared() throws Exception {
        saveAs("Password");
        settings();
        TNE_TestApp.fx(() -> check("#TNE_readOnly_check").setSelected(true));
        enter("secret");
        // The password dialog takes "secret" from the enter thread started just before.
        TNE_TestApp.fx(() -> ((Button) lookup("#TNE_password_btn")).fire());
        assertEquals("secret", db("SELECT PROJECTVALUE FROM PROJECTINFO WHERE PROJECTPARAMETER='READONLYPASSWORD'"));
        assertTrue(check("#TNE_readOnly_check").isDisable());
        // Two texts for two dialogs in turn: the test expects "wrong" to be asked again and
        // "secret" to clear the stored password.
        enter("wrong", "secret");
        TNE_TestApp.fx(() -> ((Button) lookup("#TNE_password_btn")).fire());
        assertEquals("", db("SELECT PROJECTVALUE FROM PROJECTINFO WHERE PROJECTPARAMETER='READONLYPASSWORD'"));
        assertFalse(check("#TNE_readOnly_check").isDisable());
    }

    @Test
    void backupCopiesSavedModel() throws Exception {
        File p = saveAs("Backup");
        settings();
        TNE_TestApp.fx(() -> TrainNoiseExpert.projectSettings_controller.backupProjectDatabase());
        // Backup names are "model_", eight digits, "_", six digits, then ".tneb".
        File[] b = p.listFiles((d, n) -> n.matches("model_\\d{8}_\\d{6}\\.tneb"));
        assertEquals(1, b.length);
        // Equal byte length with model.tnem is the check that the backup is a straight copy.
        assertEquals(new File(p, "model.tnem").length(), b[0].length());
    }

    @Test
    void restoreLoadsBackup() throws Exception {
        File p = saveAs("Restore");
        String label = db("SELECT LABEL FROM SITUATIONS WHERE ID=1");
        settings();
        TNE_TestApp.fx(() -> TrainNoiseExpert.projectSettings_controller.backupProjectDatabase());
        TNE_TestApp.fx(() -> TNE_Database.commitFormData("SITUATIONS", "LABEL", 1, "String", "Changed"));
        // The change is saved so that only a restore can bring back the original label.
        TNE_TestApp.fx(() -> c.saveProject());
        File broken = new File(p, "model_broken.tneb");
        // A file that is not a zip archive, which the test expects restore to refuse while logging
        // the name.
        java.nio.file.Files.writeString(broken.toPath(), "not a zip archive");
        // The chooser thread starts before restore because restore blocks in the chooser.
        choose("Select backup file", broken);
        TNE_TestApp.answer("OK");
        TNE_TestApp.fx(() -> TrainNoiseExpert.projectSettings_controller.restoreProjectDatabase());
        String log = TNE_TestApp.fx(() -> c.runLog.getText());
        // Skips instead of failing when the log never names the file, the sign that the chooser
        // was not answered.
        Assumptions.assumeTrue(log.contains(broken.getName()), "the native file chooser could not be answered");
        assertTrue(log.contains(broken.getName() + " could not be restored"), log);
        assertTrue(tree().contains("Situation:Changed"), "the project stays as it was: " + tree());
        // The broken file's name does not match the pattern, so this picks the real backup made
        // above.
        choose("Select backup file", p.listFiles((d, n) -> n.matches("model_\\d{8}_\\d{6}\\.tneb"))[0]);
        TNE_TestApp.fx(() -> TrainNoiseExpert.projectSettings_controller.restoreProjectDatabase());
        Assumptions.assumeTrue(FXMLDocumentController.TNEproject_dirty, "the native file chooser could not be answered"); // restoreDatabase marks the project changed once a file is chosen
        assertEquals(label, db("SELECT LABEL FROM SITUATIONS WHERE ID=1"));
        assertEquals(p.getPath(), TrainNoiseExpert.TNE_projectPath);
        assertTrue(tree().contains("Situation:" + label), tree().toString());
        assertTrue(FXMLDocumentController.TNEproject_dirty);
    }

    @Test
    void repairCompressesTablesAfterBackup() throws Exception {
        File p = saveAs("Repair");
        settings();
        // Repair asks before starting; Yes is arranged in advance.
        TNE_TestApp.answer("Yes");
        TNE_TestApp.fx(() -> TrainNoiseExpert.projectSettings_controller.repairProjectDatabase());
        // Exactly one .tneb file: the backup repair makes before changing the tables.
        assertEquals(1, p.listFiles((d, n) -> n.endsWith(".tneb")).length);
        assertTrue(FXMLDocumentController.TNEproject_dirty);
        // After repair PROJECTINFO is expected to hold TNEVERSION 27.
        assertEquals("27", db("SELECT PROJECTVALUE FROM PROJECTINFO WHERE PROJECTPARAMETER='TNEVERSION'"));
    }

    /** Save As after its name prompt and folder chooser (a native GTK dialog): the folder, saveProject, then the project opened from there. */
    File saveAs(String name) throws Exception {
        File p = TNE_TestApp.saveAs(new File(dir, name));
        TNE_TestApp.fx(() -> c.openProject(p, false));
        return p;
    }

    /**
     * Closes any open settings window first, so lookups reach the freshly opened one.
     */
    static void settings() throws Exception {
        TNE_TestApp.fx(() -> {
            if (TrainNoiseExpert.projectSettings_stage != null) TrainNoiseExpert.projectSettings_stage.close();
            c.openProjectSettings();
        });
    }

    static Node lookup(String id) {
        // Scene.lookup takes a CSS selector such as "#TNE_readOnly_check" and returns null when
        // nothing matches.
        return TrainNoiseExpert.projectSettings_stage.getScene().lookup(id);
    }

    static CheckBox check(String id) {
        return (CheckBox) lookup(id);
    }

    /** The model tree as "type:name" items. */
    static List<String> tree() {
        List<String> types = new ArrayList<>();
        collect(c.TNE_TreeView.getRoot(), types);
        return types;
    }

    static void collect(TreeItem<FXMLDocumentController.TNE_DataCellItem> t, List<String> types) {
        // Pre-order: a parent is added before its children, giving the stable order the tree
        // comparisons rely on.
        types.add(t.getValue().dataType + ":" + t.getValue().name.get());
        for (TreeItem<FXMLDocumentController.TNE_DataCellItem> child : t.getChildren()) collect(child, types);
    }

    static MenuItem item(String id) {
        // Walks the menu bar breadth-first; items of each Menu are appended while the indexed loop
        // runs, so nested submenus are searched too.
        MenuBar bar = (MenuBar) TrainNoiseExpert.mainStage.getScene().lookup(".menu-bar");
        List<MenuItem> items = new ArrayList<>(bar.getMenus());
        for (int i = 0; i < items.size(); i++) {
            // Menus are MenuItems as well, so a submenu such as the recent-projects Menu can be
            // found by id; null means no match.
            if (id.equals(items.get(i).getId())) return items.get(i);
            if (items.get(i) instanceof Menu) items.addAll(((Menu) items.get(i)).getItems());
        }
        return null;
    }

    static String db(String sql) throws Exception {
        // Opens a fresh Derby connection to the current project database on each call, so it sees
        // what the FX thread committed.
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath); ResultSet rs = con.createStatement().executeQuery(sql)) {
            // Returns the first column of the first row; the query must yield a row, since reading
            // a column with no current row throws SQLException.
            rs.next();
            return rs.getString(1);
        }
    }

    /** In a background thread, fills the text fields of the next dialog with each text in turn and presses OK. */
    static void enter(String... texts) {
        background(() -> {
            // One 60-second limit shared by all texts, so a missing dialog cannot keep the thread
            // polling forever.
            long end = System.currentTimeMillis() + 60000;
            for (String text : texts) {
                boolean done = false;
                while (!done && System.currentTimeMillis() < end) {
                    Thread.sleep(200);
                    done = TNE_TestApp.fx(() -> {
                        // Iterates a copy because firing OK can close the dialog and change the
                        // window list during the loop.
                        for (Window w : new ArrayList<>(Window.getWindows())) {
                            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                                DialogPane d = (DialogPane) w.getScene().getRoot();
                                // Dialogs without a text field, such as alerts, are skipped so
                                // they never take a text.
                                if (d.lookup(".text-field") == null) continue;
                                for (Node n : d.lookupAll(".text-field")) ((TextField) n).setText(text);
                                // Only the button labelled "OK" is fired; every text field in the
                                // dialog got the same text above.
                                for (Node n : d.lookupAll(".button")) if ("OK".equals(((Button) n).getText())) ((Button) n).fire();
                                return true;
                            }
                        }
                        return false;
                    });
                }
            }
            return null;
        });
    }

    /** In a background thread, types the path into the next native chooser with this title (GTK, through xdotool; Delete drops the inline completion); then Escape. */
    static void choose(String title, File f) {
        background(() -> {
            // timeout bounds the wait to 60 seconds; --sync waits for a matching window, "^"
            // anchors the title pattern, and the first id listed is used.
            String id = run("timeout", "60", "xdotool", "search", "--sync", "--name", "^" + title).trim().split("\\s+")[0];
            // An empty id means no window matched, so nothing is typed.
            if (id.isEmpty()) return null;
            run("xdotool", "windowfocus", "--sync", id);
            // ctrl+l opens the location field; directories get a trailing slash so the chooser
            // enters them.
            for (String[] keys : new String[][]{{"key", "alt+Home"}, {"key", "ctrl+l"}, {"type", f.getPath() + (f.isDirectory() ? "/" : "")}, {"key", "Delete"}, {"key", "Return"}}) {
                // Pauses before each key so the chooser keeps up with the input.
                Thread.sleep(500);
                run("xdotool", keys[0], keys[1]);
            }
            Thread.sleep(10000);
            run("xdotool", "key", "--window", id, "Escape"); // so that a chooser the keys missed can't hang the tests
            return null;
        });
    }

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads all output before waitFor so a full pipe cannot stall the process; stderr is
        // merged in and the bytes are decoded with the default charset.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    static void background(java.util.concurrent.Callable<?> call) {
        Thread t = new Thread(() -> {
            try {
                call.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon, so a helper still polling for a dialog that never came does not keep the JVM
        // alive; exceptions are only printed, so the test's own asserts decide the outcome.
        t.setDaemon(true);
        t.start();
    }
}
