/*
 * Drives the 3D model view of a freshly opened project through the running program's own controls:
 * tree context menus add objects, sliders and buttons move the camera, menu items manage stored
 * views, and check boxes toggle visibility. Each test then reads back node counts by style class,
 * node visibility, directivity mesh points, camera transforms, CAMERAVIEWS rows or written files.
 * All UI work runs on the FX thread through fx(). A dialog that a step opens is answered by
 * input() or TNE_TestApp.answer(), which is called before that step. The static controller c is
 * replaced before each test and read by every helper.
 */
package TNE;

import static TNE.LibraryViewJobsTest.input;
import static TNE.LibraryViewJobsTest.q;
import static TNE.TNE_TestApp.fx;
import static org.junit.jupiter.api.Assertions.*;

import TNE.FXMLDocumentController.*;
import java.io.File;
import java.nio.file.Path;
import java.util.*;
import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.stage.Window;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** 3D view of a new project: shapes, camera, preset views, fly-through, visibility, directivities, image. */
public class TNE_3dModelViewObjectTest {
    /**
     * Controller of the running program; newProject reassigns it before every test, and item,
     * treeMenu and the tests read it from here.
     */
    static FXMLDocumentController c;

    @BeforeEach
    void newProject() throws Exception {
        // Opens an unchanged new project, so each test sees the default situation whatever earlier
        // tests added or saved.
        c = TNE_TestApp.newProject();
        // The three tab selections put the main, view and model tab panes in a fixed state before
        // any lookup by id.
        fx(() -> {
            c.TNE_tabPane.getSelectionModel().select(0);
            c.TNE_viewPane.getSelectionModel().select(1);
            ((TabPane) n("modelTabPane")).getSelectionModel().select(0);
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T n(String id) {
        // Scene.lookup takes a CSS selector, hence the '#' prefix, and gives null when no node has
        // that id. The unchecked cast only fails at the caller's assignment, so a wrongly declared
        // type surfaces there as a ClassCastException.
        return (T) TrainNoiseExpert.mainStage.getScene().lookup("#" + id);
    }

    static TreeItem<TNE_DataCellItem> item(int... path) {
        TreeItem<TNE_DataCellItem> t = c.TNE_TreeView.getRoot();
        // Each index picks a child one level further down: item(0, 3, 1) is the second child of
        // the fourth child of the root's first child. item() with no index is the root itself, and
        // an index past the children throws IndexOutOfBoundsException.
        for (int i : path) t = t.getChildren().get(i);
        return t;
    }

    /** Fires the item of the tree row's context menu. */
    static void treeMenu(String text, int... path) throws Exception {
        fx(() -> {
            TreeItem<TNE_DataCellItem> t = item(path);
            // Ancestors are expanded first; otherwise a collapsed item has no row and getRow gives
            // -1.
            for (TreeItem<?> p = t.getParent(); p != null; p = p.getParent()) p.setExpanded(true);
            // TreeView builds cells only for rows in view, so the row is scrolled in and laid out
            // now, and the menus are refreshed, before the cell search below.
            c.TNE_TreeView.scrollTo(c.TNE_TreeView.getRow(t));
            c.TNE_TreeView.layout();
            c.refreshTreeCellContextMenus();
            for (Node cell : c.TNE_TreeView.lookupAll(".tree-cell")) {
                // Cells are matched to the tree item by identity. The first menu item whose text
                // equals the argument is fired, and get() throws NoSuchElementException if the
                // menu has no such text.
                if (((TreeCell<?>) cell).getTreeItem() == t) {
                    ((TreeCell<?>) cell).getContextMenu().getItems().stream().filter(m -> text.equals(m.getText())).findFirst().get().fire();
                    return;
                }
            }
            // Reached only when no laid-out cell shows the item; the message names the item by its
            // data name.
            fail("no row for " + t.getValue().name.get());
        });
    }

    static Map<String, Integer> classes(Node root) {
        Map<String, Integer> m = new TreeMap<>();
        // lookupAll("*") matches the root and every descendant, and merge adds 1 per node for each
        // style class it carries, so three nodes with TNE_Box3D give TNE_Box3D=3. The TreeMap
        // keeps the keys sorted, so failure messages list them in a stable order.
        root.lookupAll("*").forEach(x -> x.getStyleClass().forEach(s -> m.merge(s, 1, Integer::sum)));
        return m;
    }

    @Test
    void shapesForEveryObjectTypeOfTheSituation() throws Exception {
        // Five objects are added through the tree menus before counting; the expected counts below
        // are for the new project plus these additions.
        treeMenu("Add point source", 0, 0, 0, 1);
        treeMenu("Add line source", 0, 0, 0, 2);
        treeMenu("Add area source", 0, 0, 0, 3);
        treeMenu("Add box source", 0, 0, 0, 4);
        treeMenu("New barrier", 0, 2);
        treeMenu("New receiver", 0, 3, 1);
        // Only the model view held by the first tree item's data is counted here; grid, axes and
        // source labels sit in other groups and are checked below.
        Map<String, Integer> m = fx(() -> classes(item(0).getValue().modelView.modelView3D));
        for (String s : List.of("TNE_CarBody3D=1", "TNE_Wheel3D=4", "TNE_PointSource3D=1", "TNE_Box3D=3", "TNE_3dBarrier=1", "TNE_Rec3D=3",
                "TNE_3dPassbyRec=2", "TNE_3dStandstillRec=1", "TNE_Rail3D=2", "TNE_Sleepers3D=1", "TNE_Base3D=1", "TNE_3dArrow=1")) {
            // Both sides are "class=count" strings, so a failure shows the class with its actual
            // count, for instance TNE_Wheel3D=null when no node has that class, with the whole map
            // as the message.
            assertEquals(s, s.split("=")[0] + "=" + m.get(s.split("=")[0]), m.toString());
        }
        m = fx(() -> classes(c.TNE_3dGroup));
        assertTrue(m.containsKey("TNE_3dGrid") && m.containsKey("TNE_3dAxes"), m.toString());
        // Source labels sit in the TNE_3dAnchor pane, not in the 3D group, and at least eight are
        // expected.
        assertTrue(fx(() -> classes(c.TNE_3dAnchor)).get("TNE_3dSourceLabel") >= 8);
    }

    @Test
    void cameraSlidersAndReset() throws Exception {
        // Before any change, the rotation slider already equals the camera's y rotation angle, so
        // slider and transform start in step.
        assertEquals(FXMLDocumentController.camera_yrot.getAngle(), c.model3d_rot_sldr.getValue(), 1e-9); // in step from the start
        fx(() -> {
            c.model3d_position_sldr.setValue(12);
            c.model3d_rot_sldr.setValue(90);
            c.model3d_tilt_sldr.setValue(-40);
        });
        // Position is scaled on its way to the camera: slider value 12 gives a camera x
        // translation of 12 * scaleFactor3d, while the rotation and tilt angles pass through
        // unchanged.
        assertEquals(12 * FXMLDocumentController.scaleFactor3d, FXMLDocumentController.camera_translate.getX(), 1e-9);
        assertEquals(90, FXMLDocumentController.camera_yrot.getAngle(), 1e-9);
        assertEquals(-40, FXMLDocumentController.camera_xrot.getAngle(), 1e-9);
        // Reset is fired through the button found by id, so its bound action is exercised rather
        // than a controller method.
        fx(() -> ((Button) n("model3d_reset_btn")).fire());
        assertEquals(-15, c.model3d_position_sldr.getValue(), 1e-9);
        assertEquals(35, c.model3d_rot_sldr.getValue(), 1e-9);
        assertEquals(-15, FXMLDocumentController.camera_xrot.getAngle(), 1e-9);
    }

    @Test
    void presetViewsNewSaveRenameLoadDelete() throws Exception {
        ComboBox<libItemChoice> box = n("model3d_presetview_box");
        Map<String, MenuItem> menu = new HashMap<>();
        // Collects the items of every MenuButton in the scene, keyed by their text; when two items
        // share a text, the one put last is kept.
        c.model3d_rot_sldr.getScene().getRoot().lookupAll(".menu-button").forEach(b -> ((MenuButton) b).getItems().forEach(i -> menu.put(i.getText(), i)));
        fx(() -> c.model3d_position_sldr.setValue(5));
        // The name answer is queued before the action that prompts for it, since the prompt opens
        // while fire() runs on the FX thread.
        input("My view");
        fx(() -> menu.get("New view").fire());
        assertEquals("My view", box.getValue().name);
        int id = box.getValue().dbID;
        // q gives each row as a string, so the position 5 set above is read back as "5.0".
        assertEquals(List.of("5.0"), q("SELECT POSITION FROM CAMERAVIEWS WHERE ID=" + id));
        fx(() -> {
            // Height changes after the view was created, so getting 7 back on reload proves that
            // Save view wrote the new value.
            c.model3d_height_sldr.setValue(7);
            menu.get("Save view").fire();
        });
        input("Renamed");
        fx(() -> menu.get("Rename view").fire());
        assertEquals(List.of("Renamed"), q("SELECT LABEL FROM CAMERAVIEWS WHERE ID=" + id));
        // Item 1 is the <Top> preset; loading it moves the sliders (tilt -90), so the next load
        // has something to restore.
        fx(() -> box.setValue(box.getItems().get(1)));
        assertEquals(-90, c.model3d_tilt_sldr.getValue(), 1e-9); // <Top>
        // Selecting the saved view again by its database id brings back both position 5 and height
        // 7.
        fx(() -> box.setValue(box.getItems().stream().filter(v -> v.dbID == id).findFirst().get()));
        assertEquals(5, c.model3d_position_sldr.getValue(), 1e-9);
        assertEquals(7, c.model3d_height_sldr.getValue(), 1e-9);
        fx(() -> menu.get("Delete view").fire());
        assertTrue(q("SELECT LABEL FROM CAMERAVIEWS WHERE ID=" + id).isEmpty());
        assertTrue(box.getItems().stream().noneMatch(v -> v.dbID == id));
        // Row count before deleting the box's first entry; an OK answer is queued for the dialog
        // this opens.
        int views = q("SELECT ID FROM CAMERAVIEWS").size();
        TNE_TestApp.answer("OK");
        fx(() -> {
            box.setValue(box.getItems().get(0));
            menu.get("Delete view").fire();
        });
        // The count is unchanged, so deleting the first entry leaves the table as it was, even
        // after OK.
        assertEquals(views, q("SELECT ID FROM CAMERAVIEWS").size());
    }

    @Test
    void flyThroughStartStop() throws Exception {
        fx(() -> ((Button) n("model3d_flystart_btn")).fire());
        // Rotation is sampled right after start and again after 700 ms of real time; a running
        // fly-through must have moved it by then.
        double r0 = c.model3d_rot_sldr.getValue();
        Thread.sleep(700);
        assertNotEquals(r0, c.model3d_rot_sldr.getValue());
        // During the fly-through, every 3D label carries the TNE_hidden style class.
        assertTrue(c.TNE_3dAnchor.lookupAll(".TNE_3dLabel").stream().allMatch(l -> l.getStyleClass().contains("TNE_hidden")));
        fx(() -> ((Button) n("model3d_flystop_btn")).fire());
        double r1 = c.model3d_rot_sldr.getValue();
        // After stop, the rotation stays put for 300 ms and the labels lose TNE_hidden again.
        Thread.sleep(300);
        assertEquals(r1, c.model3d_rot_sldr.getValue());
        assertTrue(c.TNE_3dAnchor.lookupAll(".TNE_3dLabel").stream().noneMatch(l -> l.getStyleClass().contains("TNE_hidden")));
    }

    @Test
    void showHideCheckBoxes() throws Exception {
        // Each check box id maps to the selector of the nodes it controls. Map.of gives no fixed
        // order, which does no harm because each pair leaves its nodes visible again.
        Map<String, String> checks = Map.of("TNE_show3dGrid_check", ".TNE_3dGrid", "TNE_show3dAxes_check", ".TNE_3dAxes", "TNE_show3dTrack_check", ".TNE_3dTrack",
                "TNE_show3dArrow_check", ".TNE_3dArrow", "TNE_show3dAllRec_check", ".TNE_3dPassbyRec", "TNE_show3dSourceLabels_check", ".TNE_3dSourceLabel");
        for (Map.Entry<String, String> e : checks.entrySet()) {
            Set<Node> nodes = fx(() -> {
                // Matches are gathered from both the 3D group and the overlay anchor, because some
                // kinds, such as source labels, live only in the anchor; the set drops a node
                // found twice.
                Set<Node> s = new HashSet<>(c.TNE_3dGroup.lookupAll(e.getValue()));
                s.addAll(c.TNE_3dAnchor.lookupAll(e.getValue()));
                return s;
            });
            // An empty set would let both checks below pass trivially, so at least one node is
            // required.
            assertFalse(nodes.isEmpty(), e.getValue());
            // All nodes start visible, so the first fire unchecks the box and the second checks it
            // again.
            fx(() -> ((CheckBox) n(e.getKey())).fire());
            assertTrue(nodes.stream().noneMatch(Node::isVisible), e.getKey());
            fx(() -> ((CheckBox) n(e.getKey())).fire());
            assertTrue(nodes.stream().allMatch(Node::isVisible), e.getKey());
        }
    }

    @Test
    void directivityDisplay() throws Exception {
        // The all-directivities box is enabled only while the 3D directivity preference is on; the
        // preference is set in the prefs window, which is then closed so the change takes effect.
        CheckBox all = c.TNE_show3dAllDir_check;
        fx(() -> {
            c.openPrefs();
            ((CheckBox) TrainNoiseExpert.prefsWindow_stage.getScene().lookup("#TNEpref_Dir3DCheck")).setSelected(true);
            TrainNoiseExpert.prefsWindow_controller.closePrefsWindow();
        });
        assertFalse(all.isDisable());
        treeMenu("Add point source", 0, 0, 0, 1); // the library's first point source is an aerodynamic dipole
        List<Node> dirs = fx(() -> new ArrayList<>(c.TNE_3dGroup.lookupAll(".TNE_pointDir")));
        assertEquals(2, dirs.size()); // source and its mirror image
        // Directivity shapes exist but stay hidden until the all-directivities box is fired.
        assertFalse(dirs.get(0).isVisible());
        fx(() -> all.fire());
        assertTrue(dirs.get(0).isVisible());
        // The mesh is the first child of the directivity group. Its points are flat x,y,z triples,
        // 36 points per row, so row 9 (theta 90 by the comment below) starts at point 9*36, and
        // offset 9*36*3 is that point's x coordinate.
        TriangleMesh mesh = (TriangleMesh) ((MeshView) ((Group) dirs.get(0)).getChildren().get(0)).getMesh();
        assertEquals(0, mesh.getPoints().get(9 * 36 * 3), 1e-6); // dipole: nothing along the track (theta 90, phi 0)
        // Nine points further along the same row, the z coordinate equals -dirScaling: a
        // full-radius lobe on the negative z side.
        assertEquals(FXMLDocumentController.dirScaling, -mesh.getPoints().get((9 * 36 + 9) * 3 + 2), 1e-6); // full lobe laterally
        fx(() -> {
            all.fire();
            c.openPrefs();
            ((CheckBox) TrainNoiseExpert.prefsWindow_stage.getScene().lookup("#TNEpref_Dir3DCheck")).setSelected(false);
            TrainNoiseExpert.prefsWindow_controller.closePrefsWindow();
        });
        // Turning the preference off disables the box again.
        assertTrue(all.isDisable());
    }

    @Test
    void userDefinedDirectivityDrawnFromFileAtChosenFrequency() throws Exception {
        treeMenu("Add point source", 0, 0, 0, 1);
        // Group id of the added point source, used below both as the database key and as the
        // object id for the redraw.
        int id = Integer.parseInt(q("SELECT POINTSOURCEGROUP FROM POINTSOURCES").get(0));
        fx(() -> {
            // The directivity mode is switched to User-defined first in the database and then in
            // every drawn instance of that source.
            TNE_Database.commitFormData("POINTSOURCEDATA", "DIRMODE", id, "String", "User-defined");
            TNE_ModelViewObject.updateAllGraphicInstances("DATA", "User-defined", "DIRMODE", id, "POINT");
        });
        // Each row below is {frequency, dB along the track, dB at 50 degrees}. 50 degrees lies two
        // thirds of the way from the 30 to the 60 degree row, so 63 Hz expects -0.4 - 1.4 * 2/3 =
        // -1.33 dB and 8000 Hz expects -1.2 - 4.8 * 2/3 = -4.4 dB.
        double s = FXMLDocumentController.dirScaling;
        // example file: 0 dB on the dipole axis (lateral); along the track (90 deg) -3.9 dB at 63 Hz, -13.0 dB at 8000 Hz;
        // 50 deg from the axis lies between the 30 and 60 deg rows
        for (double[] f : new double[][]{{63, -3.9, -0.4 - 1.4 * 2 / 3}, {8000, -13.0, -1.2 - 4.8 * 2 / 3}}) {
            // The spinner takes the frequency as an integer string such as "63", and the update
            // button redraws. The points are copied out with toArray(null), which allocates a new
            // array, while still on the FX thread.
            float[] pts = fx(() -> {
                ((Spinner<String>) n("model3d_dirFreq_spnr")).getValueFactory().setValue(String.valueOf((int) f[0]));
                ((Button) n("model3d_dirUpdate_btn")).fire();
                Group d = (Group) c.TNE_3dGroup.lookupAll(".TNE_pointDir").iterator().next();
                return ((TriangleMesh) ((MeshView) d.getChildren().get(0)).getMesh()).getPoints().toArray(null);
            });
            // Levels become radii as amplitude ratios, 10^(dB/20): -3.9 dB gives about 0.638 *
            // dirScaling, and -13 dB about 0.224 * dirScaling.
            assertEquals(s * Math.pow(10, f[1] / 20), pts[9 * 36 * 3], 1e-4, "along the track");
            // On the axis the level is 0 dB, so the radius is dirScaling; abs removes the sign of
            // the lobe's side.
            assertEquals(s, Math.abs(pts[(9 * 36 + 9) * 3 + 2]), 1e-4, "on the axis");
            // Point 4 of row 9 is four 10-degree steps from the track direction, which is 50
            // degrees from the lateral axis; its radius is the length of the x,y,z vector.
            int k = (9 * 36 + 4) * 3;
            assertEquals(s * Math.pow(10, f[2] / 20), Math.hypot(pts[k], Math.hypot(pts[k + 1], pts[k + 2])), 1e-4, "50 deg from the axis");
        }
    }

    @Test
    void copyAndSaveViewAsImage(@TempDir Path dir) throws Exception {
        Node pane = n("TNE_3dPane");
        fx(() -> {
            // Clearing first means a later hasImage can only come from this menu action.
            Clipboard.getSystemClipboard().clear();
            // A synthetic MOUSE_CLICKED at (100, 100) with the secondary button down and
            // popupTrigger false; the check relies on the pane opening its menu for such a click.
            Event.fireEvent(pane, new MouseEvent(MouseEvent.MOUSE_CLICKED, 100, 100, 100, 100, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, true, false, true, null));
            // The menu is found among all windows as the first showing ContextMenu; get() fails
            // the test if none opened.
            ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
            menu.getItems().stream().filter(m -> "Copy view as image".equals(m.getText())).findFirst().get().fire();
            // Hidden explicitly so the popup does not stay open into later tests.
            menu.hide();
        });
        assertTrue(fx(() -> Clipboard.getSystemClipboard().hasImage()));
        File png = dir.resolve("3d.png").toFile();
        fx(() -> c.exportImage_save(pane, false, png, false));
        // More than 1000 bytes shows that an image was encoded, not just an empty or header-only
        // file.
        assertTrue(png.length() > 1000);
    }
}
