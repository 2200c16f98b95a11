/*
 * Exercises the library table, the add-new menu, the row context menus, the import window, the 2D
 * view and the track decay rate window, each on a project created fresh before every test. Most
 * actions go through TNE_TestApp.fx, and their effect is checked in two places: the table's
 * libraryEntry rows and the Derby tables, which q reads over a separate connection. Dialogs that
 * expect typed text are filled in by input's background thread. That thread must be started before
 * the action that opens them, and it handles the texts one dialog at a time, in the order given.
 * importItem drives the import window in the same way.
 */
package TNE;

import static TNE.TNE_TestApp.fx;
import static org.junit.jupiter.api.Assertions.*;

import TNE.FXMLDocumentController.*;
import java.io.File;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.stage.Window;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Library tab, import window, 2D view and track decay rate calculator, each on a new project. */
public class LibraryViewJobsTest {
    /**
     * Replaced before every test, so helpers always work on the current project's controller.
     */
    static FXMLDocumentController c;

    @BeforeEach
    void newProject() throws Exception {
        c = TNE_TestApp.newProject();
        // Index 1 of modelTabPane is selected so that the library table is the one shown.
        fx(() -> {
            ((TabPane) TrainNoiseExpert.mainStage.getScene().lookup("#modelTabPane")).getSelectionModel().select(1);
        });
    }

    /** First column of each row of the query on the project database. */
    static List<String> q(String sql) throws SQLException {
        // The rows come back in the order the query returns them. A query with no rows gives an
        // empty list.
        List<String> l = new ArrayList<>();
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath, "", "");
             ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) l.add(rs.getString(1));
        }
        return l;
    }

    /** In a background thread, types each text into the next input dialog and presses OK. */
    static void input(String... texts) {
        // A single thread serves all the texts in turn, so the dialogs must open in the same order
        // as the texts.
        Thread t = new Thread(() -> {
            for (String text : texts) {
                // Each text has its own 60 s deadline. If one times out, the thread goes on to the
                // next text.
                long end = System.currentTimeMillis() + 60000;
                try {
                    while (System.currentTimeMillis() < end && !fx(() -> {
                        // Window.getWindows() is copied because firing OK closes the dialog, which
                        // would change the live list while it is being iterated.
                        for (Window w : new ArrayList<>(Window.getWindows())) {
                            // Only a showing dialog with both an OK button and a text field is
                            // filled in, so message-only dialogs are left alone.
                            if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane p && p.lookupButton(ButtonType.OK) != null
                                    && p.lookup(".text-field") instanceof TextField f) {
                                f.setText(text);
                                ((Button) p.lookupButton(ButtonType.OK)).fire();
                                return true;
                            }
                        }
                        return false;
                    })) Thread.sleep(200);
                } catch (Exception e) {
                    // On any exception the thread stops, and the remaining texts are never typed.
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static libraryEntry entry(String name) {
        // The first row with that name is returned, or null, which tests use to check that a row
        // was deleted.
        return c.library_tbl.getItems().stream().filter(e -> e.getLibName().equals(name)).findFirst().orElse(null);
    }

    /** The item of the library row's context menu. */
    static MenuItem rowMenu(String name, String text) throws Exception {
        return fx(() -> {
            // Table rows are virtual: scrolling to the entry and laying out makes a TableRow bound
            // to it exist before the search.
            c.library_tbl.scrollTo(entry(name));
            c.library_tbl.layout();
            for (Node n : c.library_tbl.lookupAll(".table-row-cell")) {
                if (((TableRow<?>) n).getItem() == entry(name)) {
                    // get() throws if the row's context menu has no item with that text.
                    return ((TableRow<?>) n).getContextMenu().getItems().stream().filter(m -> m.getText().equals(text)).findFirst().get();
                }
            }
            // Null is returned when no laid-out row holds the entry.
            return null;
        });
    }

    static MenuItem addNewItem(String type) {
        // The add-new menu button is found by its id in the main scene, and get() throws if the
        // type is missing.
        return ((MenuButton) TrainNoiseExpert.mainStage.getScene().lookup("#lib_addNew_menubtn")).getItems().stream()
                .filter(m -> m.getText().equals(type)).findFirst().get();
    }

    @Test
    void libraryListsEachTypeWithUseCountAndOrphanStatus() throws Exception {
        // Library types are collected into a set, so repeated types count once.
        Set<String> types = new HashSet<>();
        c.library_tbl.getItems().forEach(e -> types.add(e.getLibType()));
        assertEquals(Set.of("Train", "Vehicle", "Wheelset", "Point source", "Line source", "Area source", "Box source", "Track",
                "Environment", "Barrier", "Receivers set", "Source grouping"), types);
        // "Wheelset 920 mm" is used four times and has an empty status, unlike unused items.
        assertEquals(4, entry("Wheelset 920 mm").getLibCount());
        assertEquals("", entry("Wheelset 920 mm").getLibStatus());
        assertEquals(1, entry("ISO 3095 receivers").getLibCount());
        assertEquals("Orphan", entry("Simple barrier").getLibStatus());
        // An item with no uses is marked "Orphan" and has a count of 0.
        assertEquals(0, entry("Simple barrier").getLibCount());
    }

    @Test
    void addNewCreatesEachOfTheThirteenTypes() throws Exception {
        MenuButton addNew = (MenuButton) TrainNoiseExpert.mainStage.getScene().lookup("#lib_addNew_menubtn");
        // The menu has 13 entries. The first creates a situation rather than a library item.
        assertEquals(13, addNew.getItems().size());
        for (MenuItem m : addNew.getItems()) {
            // The input thread is started before firing each entry, so the name dialog that fire
            // opens gets "New <type>" typed into it.
            input("New " + m.getText());
            fx(() -> m.fire());
        }
        // The first entry's result is looked for in SITUATIONS instead, because it does not appear
        // in the library table.
        assertEquals(List.of("New Situation"), q("SELECT LABEL FROM SITUATIONS WHERE LABEL='New Situation'"));
        // Entries 1 to 12 should each give a library row whose type equals the menu text and whose
        // status is Orphan.
        for (MenuItem m : addNew.getItems().subList(1, 13)) {
            libraryEntry e = entry("New " + m.getText());
            assertNotNull(e, m.getText());
            assertEquals(m.getText(), e.getLibType());
            assertEquals("Orphan", e.getLibStatus());
            fx(() -> c.library_tbl.getSelectionModel().select(e)); // shows its properties
            // More than one property row shows that the item's own fields are listed, not just a
            // heading row.
            assertTrue(c.TNE_propertyTable.getItems().size() > 1, m.getText());
            // getLibTable names the database table behind the entry, so the label must be there
            // exactly once.
            assertEquals(1, q("SELECT LABEL FROM " + e.getLibTable() + " WHERE LABEL='New " + m.getText() + "'").size());
        }
    }

    @Test
    void duplicateCopiesTheItemWithItsChildren() throws Exception {
        // Vehicle row 1 is flipped before duplicating, so the copy's vehicles must carry
        // FLIPVEHICLE true too.
        fx(() -> TNE_Database.commitFormData("VEHICLES", "FLIPVEHICLE", 1, "Boolean", "true"));
        input("Train copy");
        // The input thread above types "Train copy" into the name dialog that Duplicate opens.
        MenuItem dup = rowMenu("Example train", "Duplicate...");
        fx(() -> dup.fire());
        libraryEntry copy = entry("Train copy");
        // The copy is used nowhere yet, so it is an orphan.
        assertEquals("Orphan", copy.getLibStatus());
        // Label, vehicle data, position, style and flip are packed into one string per vehicle, so
        // comparing the two lists compares all five fields at once.
        String cols = "SELECT LABEL||','||CAST(VEHICLEGROUP AS CHAR(9))||','||CAST(VPOSITION AS CHAR(9))||','||GRAPHICSTYLE||','||CAST(FLIPVEHICLE AS CHAR(5)) FROM VEHICLES WHERE TRAINGROUP=";
        // TRAINGROUP 1 is taken as the original train, and the copy's vehicles are looked up under
        // its own library id.
        assertEquals(q(cols + "1"), q(cols + copy.getLibId()));
    }

    @Test
    void deleteOnlyForOrphans() throws Exception {
        // An item that is in use cannot be deleted, so its Delete entry is disabled.
        assertTrue(rowMenu("Example train", "Delete").isDisable());
        MenuItem del = rowMenu("Simple barrier", "Delete");
        assertFalse(del.isDisable());
        fx(() -> del.fire());
        assertNull(entry("Simple barrier"));
        // After the delete BARRIERDATA is empty, so the deleted item was its only row.
        assertTrue(q("SELECT LABEL FROM BARRIERDATA").isEmpty());
    }

    @Test
    void choosingALibraryItemForAVehicle() throws Exception {
        // The name typed for the new vehicle is "Other coach".
        input("Other coach");
        fx(() -> addNewItem("Vehicle").fire());
        // The first vehicle of the first train of the first situation is selected. Its library
        // item starts as "Passenger coach".
        fx(() -> c.selectTreeItem(c.TNE_TreeView.getRoot().getChildren().get(0).getChildren().get(0).getChildren().get(0)));
        Thread.sleep(500); // the property table's cells are built on the next pulse
        // The library chooser is taken to be the combo box whose value is a libItemChoice.
        ComboBox<libItemChoice> box = fx(() -> (ComboBox<libItemChoice>) c.TNE_propertyTable.lookupAll(".combo-box").stream()
                .filter(n -> ((ComboBox<?>) n).getValue() instanceof libItemChoice).findFirst().get());
        assertEquals("Passenger coach", box.getValue().name);
        fx(() -> box.setValue(box.getItems().stream().filter(i -> i.name.equals("Other coach")).findFirst().get()));
        // Choosing the item must repoint vehicle row 1's VEHICLEGROUP at the chosen data id.
        assertEquals(q("SELECT ID FROM VEHICLEDATA WHERE LABEL='Other coach'"), q("SELECT VEHICLEGROUP FROM VEHICLES WHERE ID=1"));
        assertEquals(1, entry("Other coach").getLibCount());
        // The old item loses its only use and becomes an orphan.
        assertEquals("Orphan", entry("Passenger coach").getLibStatus());
    }

    /** Opens the import window, selects the named item and imports it (no backup). */
    static void importItem(String name) throws Exception {
        // openImport is posted with Platform.runLater rather than through fx, so this thread stays
        // free to poll for its dialog.
        Platform.runLater(c::openImport);
        DialogPane p = null;
        // The dialog is polled every 200 ms, up to 150 times (30 s). It is recognised by its
        // header text.
        for (int i = 0; p == null && i < 150; i++) {
            Thread.sleep(200);
            p = fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane d
                    && "Select data to import".equals(d.getHeaderText())).map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
        }
        DialogPane d = p;
        // The "No" answer is set up before the import button is pressed, to decline the backup.
        TNE_TestApp.answer("No");
        fx(() -> {
            TableView<libraryEntry> t = (TableView<libraryEntry>) d.lookup(".table-view");
            // The row to import is picked by name from the dialog's own table. get() throws if the
            // name is absent.
            t.getSelectionModel().select(t.getItems().stream().filter(e -> e.getLibName().equals(name)).findFirst().get());
            ((Button) d.lookupButton(d.getButtonTypes().get(0))).fire();
        });
        // The empty fx round trip lets the import finish before the caller checks the database.
        fx(() -> null);
    }

    @Test
    void importFromProjectFileAndGlobalLibrary(@TempDir Path dir) throws Exception {
        // "Export vehicle" goes to the first add-new dialog and "Export track" to the second,
        // matching the order of the two fires.
        input("Export vehicle", "Export track");
        fx(() -> addNewItem("Vehicle").fire());
        fx(() -> addNewItem("Track").fire());
        fx(() -> {
            // The project path is pointed at the temp folder before saving, so model.tnem is
            // written there.
            TrainNoiseExpert.TNE_projectPath = dir.toString();
            c.saveProject();
            c.newProject();
        });
        File model = dir.resolve("model.tnem").toFile();
        assertTrue(model.exists());
        // The fresh project must lack the exported vehicle, so a later match proves the import
        // added it.
        assertTrue(q("SELECT LABEL FROM VEHICLEDATA WHERE LABEL='Export vehicle'").isEmpty());

        // The global library is emptied and lastImportFile is set to the saved model, so the first
        // import reads from that file.
        TrainNoiseExpert.TNEpref_GlobalLibLocation = "";
        TrainNoiseExpert.lastImportFile = model.getPath();
        importItem("Export vehicle");
        assertEquals(1, q("SELECT LABEL FROM VEHICLEDATA WHERE LABEL='Export vehicle'").size());
        assertNotNull(entry("Export vehicle"));

        // The saved model is entered as the global library through the preferences window, which
        // is then closed.
        fx(() -> {
            c.openPrefs();
            ((TextField) TrainNoiseExpert.prefsWindow_stage.getScene().lookup("#TNEpref_GlobalLibBox")).setText(model.getPath());
            TrainNoiseExpert.prefsWindow_controller.closePrefsWindow();
        });
        // With lastImportFile cleared, the second import has to find "Export track" through the
        // global library.
        TrainNoiseExpert.lastImportFile = "";
        importItem("Export track");
        assertEquals(1, q("SELECT LABEL FROM TRACKDATA WHERE LABEL='Export track'").size());
        // The preference is reset so later tests do not see the temp model as their library.
        TrainNoiseExpert.TNEpref_GlobalLibLocation = "";
    }

    @Test
    void view2dZoomSelectAndImage(@TempDir Path dir) throws Exception {
        Slider zoom = (Slider) TrainNoiseExpert.mainStage.getScene().lookup("#modelZoom_sldr");
        fx(() -> zoom.setValue(2));
        // The zoom slider value becomes the content group's X scale, here 2.
        assertEquals(2, c.longtrainCanvas_contentGroup.getScaleX(), 1e-9);

        // The path of first children ends at index 1 of the fifth level, which the test expects to
        // be a wheelset.
        TreeItem<TNE_DataCellItem> axle = fx(() -> c.TNE_TreeView.getRoot().getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren().get(1));
        // A synthesized single primary click with the primary button down is fired directly at the
        // item's 2D shape.
        fx(() -> Event.fireEvent(axle.getValue().graphicObj2D, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null)));
        assertSame(axle, c.TNE_TreeView.getSelectionModel().getSelectedItem());
        assertEquals("Wheelset", c.activeTreeItem.getValue().dataType);

        // A synthesized secondary click at scene point (100, 100) on the canvas group should open
        // a context menu.
        fx(() -> Event.fireEvent(c.longtrainCanvas_contentGroup, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 100, 100, MouseButton.SECONDARY, 1,
                false, false, false, false, false, false, true, true, false, true, null)));
        // The menu is found as the ContextMenu window that is showing.
        ContextMenu menu = fx(() -> (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get());
        fx(() -> {
            // The clipboard is cleared first, so hasImage afterwards proves the menu item copied
            // an image.
            Clipboard.getSystemClipboard().clear();
            menu.getItems().stream().filter(m -> "Copy train as image".equals(m.getText())).findFirst().get().fire();
            menu.hide();
        });
        assertTrue(fx(() -> Clipboard.getSystemClipboard().hasImage()));
        File png = dir.resolve("view.png").toFile();
        // The parent of the view's scroll pane is exported to PNG.
        fx(() -> c.exportImage_save(TrainNoiseExpert.mainStage.getScene().lookup("#modelView_scrollPane").getParent(), true, png, false));
        // More than 1000 bytes is taken as sign that an image was actually drawn.
        assertTrue(png.length() > 1000);
    }

    static List<Double> yValues(XYChart.Series<Number, Number> s) {
        // Only the Y values are kept, in data order.
        return s.getData().stream().map(d -> d.getYValue().doubleValue()).toList();
    }

    @Test
    void trackDecayRateCalculator() throws Exception {
        fx(() -> c.TNE_calculateTDR());
        // The window is found by its stage title among the showing dialog windows.
        DialogPane p = fx(() -> (DialogPane) Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane
                && "Track Decay Rate".equals(((javafx.stage.Stage) w).getTitle())).findFirst().get().getScene().getRoot());
        List<LineChart<Number, Number>> charts = fx(() -> p.lookupAll(".freqChart").stream().map(n -> (LineChart<Number, Number>) n).toList());
        // There must be two charts with style class freqChart. The first one's calculated curve
        // serves as the baseline.
        assertEquals(2, charts.size());
        // At least one node must have a context menu handler, which the copy and save image menu
        // relies on.
        assertTrue(fx(() -> p.lookupAll("*").stream().anyMatch(n -> n.getOnContextMenuRequested() != null)), "copy/save image menu");
        List<Double> vertical = null;
        for (LineChart<Number, Number> chart : charts) {
            List<XYChart.Series<Number, Number>> s = chart.getData();
            // Each chart must hold three series, in this order: Calculated, From file, TSI.
            assertEquals(List.of("Calculated", "From file", "TSI"), s.stream().map(XYChart.Series::getName).toList());
            assertTrue(s.get(0).getData().size() > 10);
            // Every calculated value must lie strictly between 0 and 100. The message lists them
            // if not.
            assertTrue(yValues(s.get(0)).stream().allMatch(y -> y > 0 && y < 100), yValues(s.get(0)).toString());
            assertFalse(s.get(1).getData().isEmpty());
            assertFalse(s.get(2).getData().isEmpty());
            // Only the first chart's calculated values are kept, for comparison after the refresh.
            if (vertical == null) vertical = yValues(s.get(0));
        }
        fx(() -> {
            // The rail pad stiffness is changed in the database and Refresh is pressed in the same
            // FX task, so the refresh reads the new value.
            TNE_Database.commitFormData("TRACKDATA", "RAILPADSTIFFTYPE", 1, "String", "Low");
            ((Button) p.lookupAll(".button").stream().filter(b -> "Refresh".equals(((Button) b).getText())).findFirst().get()).fire();
        });
        // The first chart is looked up again rather than reused from the earlier list.
        LineChart<Number, Number> v = fx(() -> (LineChart<Number, Number>) p.lookupAll(".freqChart").iterator().next());
        // The sum of the Y values serves as a coarse overall level. With the new stiffness it must
        // come out below the baseline.
        assertTrue(yValues(v.getData().get(0)).stream().mapToDouble(y -> y).sum() < vertical.stream().mapToDouble(y -> y).sum());
        fx(() -> ((Button) p.lookupButton(ButtonType.CLOSE)).fire());
    }

    @Test
    void trackDecayRateWithMissingFileWarnsAndKeepsCurves() throws Exception {
        // Track 1 is given a decay file name that does not exist.
        fx(() -> TNE_Database.commitFormData("TRACKDATA", "DECAYFILE", 1, "String", "<<gone.TO"));
        StringBuilder warning = new StringBuilder();
        // The warning handler is set up before the window is opened, because the warning shows
        // while the window is being built.
        ModelTreeJobsTest.inDialog(p -> {
            warning.append(p.getContentText());
            ((Button) p.lookupButton(ButtonType.OK)).fire();
        });
        fx(() -> c.TNE_calculateTDR());
        assertTrue(warning.toString().contains("TDR file data will not be plotted"), warning.toString());
        DialogPane p = fx(() -> (DialogPane) Window.getWindows().stream().filter(w -> w.isShowing() && "Track Decay Rate".equals(((javafx.stage.Stage) w).getTitle()))
                .findFirst().get().getScene().getRoot());
        for (LineChart<Number, Number> chart : fx(() -> p.lookupAll(".freqChart").stream().map(n -> (LineChart<Number, Number>) n).toList())) {
            List<XYChart.Series<Number, Number>> s = chart.getData();
            // In each chart only the second series, From file, is empty. The calculated and TSI
            // curves still draw.
            assertEquals(List.of(false, true, false), s.stream().map(x -> x.getData().isEmpty()).toList(), "calculated and TSI curves, no file curve");
        }
        fx(() -> ((Button) p.lookupButton(ButtonType.CLOSE)).fire());
    }
}
