package TNE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TNE.TNE_3dModelViewObject.TNE_GO_Axes3D;
import TNE.TNE_3dModelViewObject.TNE_GO_CarBody3D;
import TNE.TNE_3dModelViewObject.TNE_GO_Dir3D;
import TNE.TNE_3dModelViewObject.TNE_GO_PointSource3D;
import TNE.TNE_3dModelViewObject.TNE_GO_Rec3D;
import TNE.TNE_3dModelViewObject.TNE_GO_Wheel3D;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TNE_3dModelViewObjectTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) { }
    }

    @Test
    void partsFollowCarBodyPositionAndFlip() {
        TNE_GO_CarBody3D body = new TNE_GO_CarBody3D(1, 4, 20, 3, 10, "Simple_front", false, null);
        TNE_GO_Wheel3D wheel = new TNE_GO_Wheel3D(0.9, 12, 1.5, true, body, false, null);
        assertEquals(12, wheel.getTranslateX(), 1e-9);
        assertEquals(-0.45, wheel.getTranslateY(), 1e-9);
        body.update("true", "FLIPVEHICLE");
        assertEquals(28, wheel.getTranslateX(), 1e-9);   // 10 + (20 - 2)
        wheel.update("15", "DISTANCEFROMFRONT");          // absolute x, i.e. 5 m from the front
        assertEquals(25, wheel.getTranslateX(), 1e-9);
        assertEquals(1, body.getChildren().size());
    }

    @Test
    void selectionAndEnabledState() {
        TNE_GO_Rec3D rec = new TNE_GO_Rec3D(5, 10, 1.5, -1, null);
        assertEquals(3, rec.getChildren().size());
        Color base = ((PhongMaterial) ((Sphere) rec.getChildren().get(0)).getMaterial()).getDiffuseColor();
        rec.update("", "SELECT");
        assertEquals(TNE_3dModelViewObject.SELECTED, rec.mat.getDiffuseColor());
        rec.update("", "DESELECT");
        assertEquals(base, rec.mat.getDiffuseColor());
        rec.update("3", "ZPOSITION");
        assertEquals(-3, rec.getChildren().get(2).getTranslateY(), 1e-9);
        assertEquals(-10, rec.getChildren().get(2).getTranslateZ(), 1e-9);

        TNE_GO_PointSource3D ps = new TNE_GO_PointSource3D(3, 1, 2, "Dipole", "", 1, 0, 0, false, true, false, "Point", "", null, null);
        assertTrue(ps.getStyleClass().contains("TNE_3dDisabled"));
        assertTrue(((Group) ps.getChildren().get(0)).getChildren().get(0) instanceof Sphere);
        assertEquals(2, ps.lookupAll(".TNE_pointDir").size()); // source and mirror image
        ps.update("true", "ENABLED");
        assertFalse(ps.getStyleClass().contains("TNE_3dDisabled"));
    }

    @Test
    void dipoleBalloonHasNoRadiationAcrossItsAxis() {
        TNE_GO_PointSource3D ps = new TNE_GO_PointSource3D(0, 0, 0, "Dipole", "", 1, 0, 0, false, false, true, "Point", "", null, null);
        TNE_GO_Dir3D dir = (TNE_GO_Dir3D) ((Group) ps.getChildren().get(0)).getChildren().get(1);
        TriangleMesh mesh = (TriangleMesh) ((MeshView) dir.getChildren().get(0)).getMesh();
        int alongX = (9 * 36) * 3, alongY = (9 * 36 + 9) * 3; // vertices at theta 90 deg, phi 0 and 90 deg
        assertEquals(0, mesh.getPoints().get(alongX), 1e-6);  // nothing along the track
        assertEquals(-1, mesh.getPoints().get(alongY + 2), 1e-6); // lateral lobe of radius dirScaling (model y = -Z)
    }

    @Test
    void axesAndCamera() {
        TNE_GO_Axes3D axes = new TNE_GO_Axes3D();
        assertEquals(3, axes.getChildren().size());
        Point3D zTip = ((Group) axes.getChildren().get(2)).getChildren().get(1).localToParent(Point3D.ZERO);
        zTip = axes.getChildren().get(2).localToParent(zTip);
        assertEquals(-1.2, zTip.getY(), 1e-9);   // model z is up (JavaFX -Y)

        TNE_3dModelViewObject.resetCamera();
        assertEquals(-15, FXMLDocumentController.camera_translate.getX(), 1e-9);
        assertEquals(35, FXMLDocumentController.camera_yrot.getAngle(), 1e-9);
        assertEquals(-15, FXMLDocumentController.camera_xrot.getAngle(), 1e-9);
    }

    @Test
    void userViewsAreStoredInCameraViews() throws Exception {
        String oldPath = TrainNoiseExpert.TNE_dBpath;
        FXMLDocumentController oldController = TrainNoiseExpert.TNEcontroller;
        File dir = Files.createTempDirectory("tne3d").toFile();
        TrainNoiseExpert.TNE_dBpath = new File(dir, "db").getPath();
        System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath + ";create=true", "", "");
             Statement stmt = con.createStatement()) {
            stmt.execute("CREATE TABLE APP.CAMERAVIEWS (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY, LABEL VARCHAR(255),"
                    + " POSITION DECIMAL(6,1), HEIGHT DECIMAL(6,1), DISTANCE DECIMAL(6,1), ROTATION DECIMAL(4,1), TILT DECIMAL(4,1))");
        }
        try {
            FXMLDocumentController c = new FXMLDocumentController();
            c.model3d_position_sldr = new Slider(-100, 100, 0);
            c.model3d_height_sldr = new Slider(-20, 100, 0);
            c.model3d_dist_sldr = new Slider(-1000, 1000, 0);
            c.model3d_rot_sldr = new Slider(-180, 180, 0);
            c.model3d_tilt_sldr = new Slider(-90, 90, 0);
            c.model3d_flytime_spnr = new Spinner<>(2, 60, 20);
            TrainNoiseExpert.TNEcontroller = c;

            c.model3d_position_sldr.setValue(12.34);
            int id = TNE_3dModelViewObject.newView("My view");
            assertTrue(id > 0);
            c.model3d_height_sldr.setValue(7);
            TNE_3dModelViewObject.saveView(id);
            TNE_3dModelViewObject.renameView(id, "Renamed");
            c.model3d_position_sldr.setValue(0);
            TNE_3dModelViewObject.loadView(id);
            assertEquals(12.3, c.model3d_position_sldr.getValue(), 1e-9);
            assertEquals(7, c.model3d_height_sldr.getValue(), 1e-9);
            TNE_3dModelViewObject.loadView(-1);
            assertEquals(35, c.model3d_dist_sldr.getValue(), 1e-9);

            try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath, "", "");
                 Statement stmt = con.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT LABEL FROM CAMERAVIEWS WHERE ID=" + id);
                assertTrue(rs.next());
                assertEquals("Renamed", rs.getString(1));
                TNE_3dModelViewObject.deleteView(id);
                assertFalse(stmt.executeQuery("SELECT * FROM CAMERAVIEWS").next());
            }
        } finally {
            try {
                DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath + ";shutdown=true");
            } catch (SQLException shutdown) { }
            TrainNoiseExpert.TNE_dBpath = oldPath;
            TrainNoiseExpert.TNEcontroller = oldController;
        }
    }
}
