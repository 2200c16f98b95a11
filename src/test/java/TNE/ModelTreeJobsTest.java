/*
 * Drives the data tree's context menus and the property table of a fresh project, and checks the
 * results in both the tree and the Derby tables. Tree items are found by a path of display names
 * from the root. menuItem makes the item's cell exist and returns the entry from that cell's
 * context menu, and field does the same for the Value cell of a property row. Edits are made
 * through the control that this cell shows. Dialogs opened by an action are handled by
 * TNE_TestApp.answer or by inDialog's background thread. Either must be set up before the action
 * that opens the dialog.
 */
package TNE;

import static org.junit.jupiter.api.Assertions.*;
import TNE.FXMLDocumentController.*;
import java.sql.*;
import java.util.*;
import java.util.function.Consumer;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.scene.layout.HBox;
import javafx.stage.Window;
import org.junit.jupiter.api.*;

/** Data-tree context-menu jobs and property-table edits on a new project. */
public class ModelTreeJobsTest {
    /**
     * Replaced before every test by the controller of the new project.
     */
    static FXMLDocumentController c;

    @BeforeEach
    void newProject() throws Exception {
        c = TNE_TestApp.newProject();
    }

    /** Runs the SQL on the project database; returns the first column of the result rows, comma-separated. */
    static String db(String sql) throws SQLException {
        // A new Derby connection is opened per call and closed by try-with-resources.
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath, "", "");
                Statement st = con.createStatement()) {
            StringJoiner j = new StringJoiner(",");
            // execute returns true only for statements that produce a result set. Updates
            // therefore skip the loop and give an empty string.
            for (ResultSet rs = st.execute(sql) ? st.getResultSet() : null; rs != null && rs.next();) {
                // Rows are joined with commas in result order, for example "Situation 1,New
                // situation".
                j.add(rs.getString(1));
            }
            return j.toString();
        }
    }

    /** The tree item at this path of names below the root. */
    static TreeItem<TNE_DataCellItem> item(String... path) {
        TreeItem<TNE_DataCellItem> t = c.TNE_TreeView.getRoot();
        for (String name : path) {
            // At each level the first child with the name is taken, so duplicate names resolve to
            // the earliest one. A missing step fails with its name.
            t = t.getChildren().stream().filter(k -> k.getValue().name.get().equals(name)).findFirst().orElseThrow(() -> new AssertionError(name));
        }
        return t;
    }

    static List<String> names(String... path) {
        List<String> l = new ArrayList<>();
        // The children's display names are listed in tree order. With no path they are the root's
        // children.
        item(path).getChildren().forEach(k -> l.add(k.getValue().name.get()));
        return l;
    }

    static String[] at(String[] path, String... more) {
        // A new, longer array is returned, so the caller's array is left unchanged. For example,
        // {"A","B"} plus "C" gives {"A","B","C"}.
        String[] p = Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, p, path.length, more.length);
        return p;
    }

    /** Right-clicks the item in the tree (which selects it) and returns the named context-menu entry. */
    static MenuItem menuItem(String text, String... path) {
        // Must run on the FX thread, since it expands, selects, scrolls and lays out the tree.
        TreeItem<TNE_DataCellItem> t = item(path);
        TreeView<TNE_DataCellItem> tv = c.TNE_TreeView;
        // Every ancestor is expanded so the item gets a row index that getRow can return.
        for (TreeItem<?> p = t.getParent(); p != null; p = p.getParent()) {
            p.setExpanded(true);
        }
        tv.getSelectionModel().select(t);
        tv.scrollTo(tv.getRow(t));
        tv.layout();
        // Only cells that exist after the layout are searched, which is why the item is scrolled
        // into view first.
        for (Node n : tv.lookupAll(".tree-cell")) {
            if (((TreeCell<?>) n).getTreeItem() == t) {
                for (MenuItem m : ((TreeCell<?>) n).getContextMenu().getItems()) {
                    if (text.equals(m.getText())) {
                        return m;
                    }
                }
            }
        }
        // Fails with the entry text if no laid-out cell holds the item or its menu lacks that
        // entry.
        throw new AssertionError(text);
    }

    static void menu(String text, String... path) throws Exception {
        TNE_TestApp.fx(() -> {
            MenuItem m = menuItem(text, path);
            // A disabled entry fails the test instead of silently doing nothing.
            assertFalse(m.isDisable(), text);
            m.fire();
        });
    }

    /** Selects the item in the tree and returns the value the property table shows for "Label". */
    static String shownLabel(String... path) throws Exception {
        return TNE_TestApp.fx(() -> {
            // Selecting the item makes the property table show its fields, which the Label field
            // is then read from.
            c.TNE_TreeView.getSelectionModel().select(item(path));
            return ((TextField) field("Label")).getText();
        });
    }

    /** The control shown in the Value column of the property row with this label (FX thread). */
    static Node field(String label) {
        TableView<TNE_property> t = c.TNE_propertyTable;
        // The row is matched by its label text, including any "<lib>" prefix.
        TNE_property p = t.getItems().stream().filter(i -> label.equals(i.labelProperty().get())).findFirst().orElseThrow(() -> new AssertionError(label));
        t.scrollTo(p);
        // CSS is applied and the scene root laid out so that cells for the scrolled-to row exist
        // and are bound before the lookup.
        t.getScene().getRoot().applyCss();
        t.getScene().getRoot().layout();
        for (Node n : t.lookupAll(".table-cell")) {
            // Only the Value cell bound to this very row counts. Its graphic is the control, which
            // may be a TextField, CheckBox, ComboBox or HBox.
            if (n instanceof TNE_propertyCell && ((TNE_propertyCell) n).cellType.equals("Value") && ((TableCell<?, ?>) n).getItem() == p) {
                return ((TableCell<?, ?>) n).getGraphic();
            }
        }
        throw new AssertionError(label);
    }

    /** Types the text into the property's field and presses Enter. */
    static void enter(String label, String text) throws Exception {
        TNE_TestApp.fx(() -> {
            Node f = field(label);
            // For an HBox the text field is taken to be its first child. The buttons come after
            // it.
            TextField tf = (TextField) (f instanceof HBox ? ((HBox) f).getChildren().get(0) : f);
            // The field is focused before the text is set and Enter is sent to it.
            tf.requestFocus();
            tf.setText(text);
            tf.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /** When a dialog shows, runs the action on its pane (FX thread). */
    static void inDialog(Consumer<DialogPane> action) {
        Thread t = new Thread(() -> {
            try {
                // The dialog is polled every 200 ms, up to 300 times (60 s). The action runs once,
                // on the first showing DialogPane, and the thread then ends.
                for (int i = 0; i < 300; i++) {
                    Thread.sleep(200);
                    if (TNE_TestApp.fx(() -> {
                        // The window list is copied because the action may close the dialog while
                        // the list is being iterated.
                        for (Window w : new ArrayList<>(Window.getWindows())) {
                            if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                                action.accept((DialogPane) w.getScene().getRoot());
                                return true;
                            }
                        }
                        return false;
                    })) {
                        return;
                    }
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Presses the first "Set" button of the dialog. */
    static void set(DialogPane p) {
        ((Button) p.lookupAll(".button").stream().filter(b -> "Set".equals(((Button) b).getText())).findFirst().get()).fire();
    }

    @Test
    void selectingInTreeOr2DShowsProperties() throws Exception {
        TNE_TestApp.fx(() -> {
            // The list grows while it is walked, which gives a breadth-first visit of every item
            // under Situation 1.
            List<TreeItem<TNE_DataCellItem>> all = new ArrayList<>(List.of(item("Situation 1")));
            for (int i = 0; i < all.size(); i++) {
                TreeItem<TNE_DataCellItem> t = all.get(i);
                all.addAll(t.getChildren());
                c.TNE_TreeView.getSelectionModel().select(t);
                String type = t.getValue().dataType;
                // Whatever the item, the first property row must be of type Title.
                assertEquals("Title", c.TNE_propertyTable.getItems().get(0).controlTypeProperty().get(), type);
                // Items without a database id, and Pass-by, may show only the heading. Every other
                // item must list more rows.
                assertTrue(t.getValue().dbID == null || type.equals("Pass-by") || c.TNE_propertyTable.getItems().size() > 1, type);
            }
            Node axle2 = item("Situation 1", "Train", "Coach 1", "Wheelsets", "Axle 2").getValue().graphicObj2D;
            // A synthesized primary click on Axle 2's 2D shape must select the same item in the
            // tree.
            axle2.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null));
            assertEquals("Axle 2", c.TNE_TreeView.getSelectionModel().getSelectedItem().getValue().name.get());
            assertEquals("Axle 2", ((TextField) field("Label")).getText());
        });
    }

    @Test
    void situationNewDuplicateDisableDelete() throws Exception {
        menu("New situation", "Situation 1");
        assertEquals("New situation", shownLabel("New situation"));
        // The "OK" answer is set up before Duplicate, which opens a dialog.
        TNE_TestApp.answer("OK");
        menu("Duplicate situation", "Situation 1");
        assertEquals("Situation 1_copy", shownLabel("Situation 1_copy"));
        // Situation ids follow creation order.
        assertEquals("Situation 1,New situation,Situation 1_copy", db("SELECT LABEL FROM SITUATIONS ORDER BY ID"));
        menu("Disable", "New situation");
        assertFalse(item("New situation").getValue().enabled.get());
        assertEquals("false", db("SELECT ENABLED FROM SITUATIONS WHERE LABEL='New situation'"));
        // "Yes" confirms the delete prompt.
        TNE_TestApp.answer("Yes");
        menu("Delete", "New situation");
        // names() with no path lists the root's children, which are the situations.
        assertEquals(List.of("Situation 1", "Situation 1_copy"), names());
        assertEquals("2", db("SELECT COUNT(*) FROM SITUATIONS"));
    }

    @Test
    void vehicleAddDuplicateMoveDeleteConvert() throws Exception {
        String[] train = {"Situation 1", "Train"};
        menu("Add vehicle", train);
        assertEquals("New vehicle", shownLabel(at(train, "New vehicle")));
        menu("Duplicate", at(train, "Coach 1"));
        assertEquals(List.of("Coach 1", "Copy of Coach 1", "New vehicle"), names(train));
        assertEquals("4", db("SELECT COUNT(*) FROM WHEELSETS WHERE VEHICLEGROUP=1"), "copy shares the vehicle data");
        menu("Delete", at(train, "Copy of Coach 1"));
        // After the copy between them is deleted, positions are not renumbered: Coach 1 stays at 1
        // and New vehicle at 3.
        assertEquals("1,3", db("SELECT VPOSITION FROM VEHICLES ORDER BY VPOSITION"));
        menu("Move up", at(train, "New vehicle"));
        assertEquals(List.of("New vehicle", "Coach 1"), names(train));
        menu("Move down", at(train, "New vehicle"));
        assertEquals(List.of("Coach 1", "New vehicle"), names(train));
        TNE_TestApp.answer("OK");
        menu("Convert vehicle to new library item", at(train, "Coach 1"));
        // Converting points Coach 1 at a new copy of its library vehicle, named with the suffix
        // "_copy".
        assertEquals("Passenger coach_copy", db("SELECT D.LABEL FROM VEHICLES V JOIN VEHICLEDATA D ON V.VEHICLEGROUP=D.ID WHERE V.LABEL='Coach 1'"));
        // The vehicle keeps its four wheelsets after the conversion.
        assertEquals(List.of("Axle 1", "Axle 2", "Axle 3", "Axle 4"), names(at(train, "Coach 1", "Wheelsets")));
    }

    @Test
    void wheelsetsAndSourcesAddDuplicateDisableConvertDelete() throws Exception {
        String[] veh = {"Situation 1", "Train", "Coach 1"};
        // Columns: tree folder, menu noun, instance table, library data table, starting library
        // label, and the instance column that links to the data row.
        String[][] kinds = {{"Wheelsets", "wheelset", "WHEELSETS", "WHEELSETDATA", "Wheelset 920 mm", "WHEELGROUP"},
            {"Point sources", "point source", "POINTSOURCES", "POINTSOURCEDATA", "Aerodynamic point source", "POINTSOURCEGROUP"},
            {"Line sources", "line source", "LINESOURCES", "LINESOURCEDATA", "Line source", "LINESOURCEGROUP"},
            {"Area sources", "area source", "AREASOURCES", "AREASOURCEDATA", "Area source", "AREASOURCEGROUP"},
            {"Box sources", "box source", "BOXSOURCES", "BOXSOURCEDATA", "Roof equipment box", "BOXSOURCEGROUP"}};
        for (String[] k : kinds) {
            String[] folder = at(veh, k[0]);
            String n = "New " + k[1];
            menu("Add " + k[1], folder);
            assertEquals(n, shownLabel(at(folder, n)), k[0]);
            // Duplicate is run on the new item, and its copy is the one disabled and later
            // deleted.
            menu("Duplicate", at(folder, n));
            assertEquals("Copy of " + n, shownLabel(at(folder, "Copy of " + n)));
            menu("Disable", at(folder, "Copy of " + n));
            assertFalse(item(at(folder, "Copy of " + n)).getValue().enabled.get());
            assertEquals("false", db("SELECT ENABLED FROM " + k[2] + " WHERE LABEL='Copy of " + n + "'"));
            TNE_TestApp.answer("OK");
            // The original new item is converted, not its copy, so its link column must point at a
            // "_copy" data row.
            menu("Convert " + k[1] + " to new library item", at(folder, n));
            assertEquals(k[4] + "_copy", db("SELECT D.LABEL FROM " + k[2] + " S JOIN " + k[3] + " D ON S." + k[5] + "=D.ID WHERE S.LABEL='" + n + "'"));
            menu("Delete", at(folder, "Copy of " + n));
            assertFalse(names(folder).contains("Copy of " + n));
            // After Delete the copy must be gone from both the tree and its table.
            assertEquals("0", db("SELECT COUNT(*) FROM " + k[2] + " WHERE LABEL='Copy of " + n + "'"));
        }
    }

    @Test
    void propertyRowsKeepTheirOwnLabelAndControlAfterScrolling() throws Exception {
        String[] folder = {"Situation 1", "Train", "Coach 1", "Point sources"};
        menu("Add point source", folder);
        // Selecting the new point source fills the property table with a long list of rows.
        shownLabel(at(folder, "New point source"));
        TNE_TestApp.fx(() -> {
            TableView<TNE_property> t = c.TNE_propertyTable;
            // Scrolling to the last, first and middle rows makes cells get reused for other rows.
            for (int i : new int[]{t.getItems().size() - 1, 0, t.getItems().size() / 2}) {
                t.scrollTo(i);
                t.layout();
                for (Node n : t.lookupAll(".table-cell")) {
                    if (n instanceof TNE_propertyCell cell && cell.getItem() != null) {
                        String type = cell.getItem().controlTypeProperty().get(), row = cell.getItem().labelProperty().get();
                        // After reuse, each cell's title style classes must match its current
                        // row's type, not a previous row's.
                        assertEquals(type.equals("Title"), cell.getStyleClass().contains("propTableTitle"), row);
                        assertEquals(type.equals("Subtitle"), cell.getStyleClass().contains("propTableSubtitle"), row);
                        if (cell.cellType.equals("Label")) {
                            // A Label cell shows either a graphic with no text, or text equal to
                            // the row label minus any "<lib>" marker.
                            assertTrue(cell.getText() == null ? cell.getGraphic() != null : cell.getGraphic() == null && cell.getText().equals(row.replace("<lib>", "")), row);
                        } else if (cell.cellType.equals("Value") && !type.startsWith("Title") && !type.equals("Subtitle")) {
                            // Value cells of ordinary rows must be enabled.
                            assertFalse(cell.isDisable(), row);
                        }
                    }
                }
            }
        });
    }

    @Test
    void barrierAtMostTwoDisableDelete() throws Exception {
        String[] env = {"Situation 1", "Environment"};
        // Both new barriers get the same name, "New barrier".
        menu("New barrier", env);
        menu("New barrier", env);
        assertEquals("New barrier", shownLabel(at(env, "New barrier")));
        assertEquals("2", db("SELECT COUNT(*) FROM BARRIERS"));
        // With two barriers present the menu entry is disabled.
        TNE_TestApp.fx(() -> assertTrue(menuItem("New barrier", env).isDisable()));
        menu("Disable", at(env, "New barrier"));
        // item() picks the first child so named, and the ID order shows that the older barrier was
        // disabled.
        assertEquals("false,true", db("SELECT ENABLED FROM BARRIERS ORDER BY ID"));
        menu("Delete", at(env, "New barrier"));
        // One child is left under Environment after the delete.
        assertEquals(1, names(env).size());
        assertEquals("1", db("SELECT COUNT(*) FROM BARRIERS"));
    }

    @Test
    void receiversNewIsoClearDuplicateDelete() throws Exception {
        String[] pb = {"Situation 1", "Receivers", "Pass-by"}, ss = {"Situation 1", "Receivers", "Standstill"};
        menu("Clear all", pb);
        // Clear all empties the Pass-by folder.
        assertEquals(List.of(), names(pb));
        menu("New receiver", pb);
        menu("Create ISO 3095 receivers", pb);
        // The ISO receivers are added after the existing "New receiver", in the order listed.
        assertEquals(List.of("New receiver", "ISO near lower", "ISO upper", "ISO far"), names(pb));
        assertEquals("ISO far", shownLabel(at(pb, "ISO far")));
        assertEquals("25.00", db("SELECT YPOSITION FROM RECEIVERS WHERE LABEL='ISO far'"));
        menu("Duplicate", at(pb, "ISO far"));
        assertTrue(names(pb).contains("Copy of ISO far"));
        menu("Delete", at(pb, "New receiver"));
        assertEquals(4, names(pb).size());
        // "No" is set up as the answer to the prompt that creating ISO receivers opens for
        // Standstill.
        TNE_TestApp.answer("No");
        menu("Create ISO 3095 receivers", ss);
        // The standstill count is 4 plus 2·round(vehicle length/4). For example, a length of 26
        // gives round(6.5) = 7, so 4 + 14 = 18 receivers.
        long segs = Math.round(Double.parseDouble(db("SELECT VLENGTH FROM VEHICLEDATA WHERE ID=1")) / 4);
        assertEquals(4 + 2 * segs, names(ss).size());
        assertEquals(String.valueOf(4 + 2 * segs), db("SELECT COUNT(*) FROM RECEIVERS WHERE TYPE='Standstill'"));
    }

    @Test
    void convertTrainTrackVehicleToLibraryItemKeepsChildFields() throws Exception {
        String[] veh = {"Situation 1", "Train", "Coach 1"};
        menu("Add point source", at(veh, "Point sources"));
        menu("Add area source", at(veh, "Area sources"));
        // The new children's fields are set directly through db, which returns an empty string for
        // updates.
        db("UPDATE VEHICLES SET FLIPVEHICLE=TRUE");
        db("UPDATE POINTSOURCES SET GRAPHICOFFSETY=1.5");
        db("UPDATE AREASOURCES SET RADDIR='Left'");
        TNE_TestApp.answer("OK");
        menu("Convert train to new library item", "Situation 1", "Train");
        assertEquals("Example train_copy", db("SELECT T.LABEL FROM SITUATIONS S JOIN TRAINDATA T ON S.TRAINGROUP=T.ID"));
        // Converting the train must keep the flip setting on its vehicles.
        assertEquals("true", db("SELECT V.FLIPVEHICLE FROM VEHICLES V JOIN SITUATIONS S ON V.TRAINGROUP=S.TRAINGROUP"));
        TNE_TestApp.answer("OK");
        menu("Convert vehicle to new library item", veh);
        // Converting the vehicle copies its sources. Each table then holds two rows, and both keep
        // the edited values.
        assertEquals("1.50,1.50", db("SELECT GRAPHICOFFSETY FROM POINTSOURCES"));
        assertEquals("Left,Left", db("SELECT RADDIR FROM AREASOURCES"));
        TNE_TestApp.answer("OK");
        menu("Convert track to new library item", "Situation 1", "Track");
        // The track conversion repoints the situation at a "_copy" track data row.
        assertEquals("Ballasted track UIC60_copy", db("SELECT T.LABEL FROM SITUATIONS S JOIN TRACKDATA T ON S.TRACKGROUP=T.ID"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void propertyTextDecimalCheckboxChoiceLibraryItemEdits() throws Exception {
        String[] axle = {"Situation 1", "Train", "Coach 1", "Wheelsets", "Axle 1"};
        shownLabel(axle);
        enter("Label", "Front axle");
        // The path is updated to the new name so that later item() lookups still find the axle.
        axle[4] = "Front axle";
        assertEquals("Front axle", db("SELECT LABEL FROM WHEELSETS WHERE ID=1"));
        // The 2D position is recorded before the distance changes, so the shape's move can be
        // checked.
        double x = item(axle).getValue().graphicObj2D.getBoundsInParent().getMinX();
        enter("Distance from front", "5");
        assertEquals("5.000", db("SELECT DISTANCEFROMFRONT FROM WHEELSETS WHERE ID=1"));
        assertNotEquals(x, item(axle).getValue().graphicObj2D.getBoundsInParent().getMinX());
        TNE_TestApp.fx(() -> ((CheckBox) field("Enabled")).setSelected(false));
        assertFalse(item(axle).getValue().enabled.get());
        assertEquals("false", db("SELECT ENABLED FROM WHEELSETS WHERE ID=1"));
        shownLabel("Situation 1");
        String speed = TNE_TestApp.fx(() -> ((TextField) field("Train speed")).getText());
        // Each of these values is rejected. "OK" answers the warning, and the field goes back to
        // the previous speed.
        for (String bad : new String[]{"2000", "", "abc"}) {
            TNE_TestApp.answer("OK");
            enter("Train speed", bad);
            assertEquals(speed, TNE_TestApp.fx(() -> ((TextField) field("Train speed")).getText()), bad);
        }
        enter("Train speed", "120");
        // Speed is stored with one decimal, so 120 is stored as "120.0".
        assertEquals("120.0", db("SELECT TRAINSPEED FROM SITUATIONS WHERE ID=1"));
        TNE_TestApp.fx(() -> ((ComboBox<String>) field("Roughness input")).setValue("Unit"));
        assertEquals("Unit", db("SELECT ROUGHTYPE FROM SITUATIONS WHERE ID=1"));
        // With "Unit" roughness input, the contact filter model control is disabled.
        assertTrue(TNE_TestApp.fx(() -> field("Contact filter model").isDisable()));
        String[] ps = {"Situation 1", "Train", "Coach 1", "Point sources", "New point source"};
        menu("Add point source", "Situation 1", "Train", "Coach 1", "Point sources");
        shownLabel(ps);
        TNE_TestApp.fx(() -> {
            ComboBox<libItemChoice> lib = (ComboBox<libItemChoice>) field("Library item");
            // The library item is chosen by the choice's toString text.
            lib.setValue(lib.getItems().stream().filter(i -> i.toString().equals("Equipment point source")).findFirst().get());
        });
        assertEquals("Equipment point source", db("SELECT D.LABEL FROM POINTSOURCES S JOIN POINTSOURCEDATA D ON S.POINTSOURCEGROUP=D.ID"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void propertyFileSpectrumDialogsAndRollingSidesOfShownSituation() throws Exception {
        menu("New situation", "Situation 1");
        shownLabel("New situation");
        // The edit applies to the situation shown, ID 2, while Situation 1 keeps "Both".
        TNE_TestApp.fx(() -> ((ComboBox<String>) field("Rolling noise sides")).setValue("Left"));
        assertEquals("Both,Left", db("SELECT ROLLCALCSIDE FROM SITUATIONS ORDER BY ID"));
        TNE_TestApp.fx(() -> ((ComboBox<String>) field("Roughness input")).setValue("Combined roughness"));
        enter("Combined roughness file", ">>Roughness_files/Track/Rail_typical.TO");
        assertEquals(">>Roughness_files/Track/Rail_typical.TO", db("SELECT ROUGHFILE FROM SITUATIONS WHERE ID=2"));
        List<Node> shown = new ArrayList<>();
        // The handler is set up before the plot button is pressed. It keeps the dialog's chart and
        // closes the dialog.
        inDialog(p -> {
            shown.add(p.lookup(".chart"));
            ((Button) p.lookupButton(ButtonType.CLOSE)).fire();
        });
        // The third child of the file field's HBox is the button that opens the plot.
        TNE_TestApp.fx(() -> ((Button) ((HBox) field("Combined roughness file")).getChildren().get(2)).fire());
        assertFalse(((XYChart<?, ?>) shown.get(0)).getData().isEmpty(), "input file plot");
        TNE_TestApp.fx(() -> ((ComboBox<String>) field("Train speed definition")).setValue("Speed range"));
        // In the speed-range dialog, "50,100" is typed, Set is pressed, then OK.
        inDialog(p -> {
            ((TextField) p.lookup(".text-field")).setText("50,100");
            set(p);
            ((Button) p.lookupButton(ButtonType.OK)).fire();
        });
        TNE_TestApp.fx(() -> ((Button) ((HBox) field("Speed range")).getChildren().get(1)).fire());
        // The speeds are stored with one decimal each, so "50,100" becomes "50.0,100.0".
        assertEquals("50.0,100.0", db("SELECT TRAINSPEEDS FROM SITUATIONS WHERE ID=2"));
        String[] ps = {"New situation", "Train", "Coach 1", "Point sources", "New point source"};
        menu("Add point source", "New situation", "Train", "Coach 1", "Point sources");
        shownLabel(ps);
        // A single value of 3.0 is typed and applied with Set before OK.
        inDialog(p -> {
            ((TextField) p.lookup(".text-field")).setText("3.0");
            set(p);
            ((Button) p.lookupButton(ButtonType.OK)).fire();
        });
        TNE_TestApp.fx(() -> ((Button) ((HBox) field("<lib>Insertion gain")).getChildren().get(1)).fire());
        // Setting 3.0 fills the insertion gain with 31 comma-separated copies.
        assertEquals(String.join(",", Collections.nCopies(31, "3.0")), db("SELECT D.IGAIN FROM POINTSOURCES S JOIN POINTSOURCEDATA D ON S.POINTSOURCEGROUP=D.ID"));
        inDialog(p -> {
            shown.add(p.lookup(".chart"));
            ((Button) p.lookupButton(ButtonType.CLOSE)).fire();
        });
        TNE_TestApp.fx(() -> ((Button) ((HBox) field("<lib>Calculated sound power")).getChildren().get(1)).fire());
        // The sound power plot has two series, the input spectrum and the corrected one.
        assertEquals(2, ((XYChart<?, ?>) shown.get(1)).getData().size(), "input and corrected spectra");
    }
}
