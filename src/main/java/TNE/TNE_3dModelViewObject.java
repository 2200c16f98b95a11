/*
 * Builds and drives the 3D model view. Helpers turn model coordinates into JavaFX ones with p and
 * at and make boxes, cylinders between points, and extruded profiles. The camera functions write
 * the controller's shared camera transforms and keep its sliders in step; saved views are rows of
 * the CAMERAVIEWS table in the Derby project database. The fly-around moves only those sliders,
 * once per animation pulse. Every scene object derives from GO3D, which owns one material, the
 * enabled and selected colour, and a position. Parts created with a car body add themselves to its
 * parts list, and the body lays them out again whenever its own layout changes. Changed properties
 * arrive as update(value, parameter) strings.
 */
package TNE;

import static TNE.FXMLDocumentController.TNEprint;
import static TNE.FXMLDocumentController.camera;
import static TNE.FXMLDocumentController.camera_translate;
import static TNE.FXMLDocumentController.camera_xrot;
import static TNE.FXMLDocumentController.camera_yrot;
import static TNE.FXMLDocumentController.dirFreq;
import static TNE.FXMLDocumentController.dirScaling;
import static TNE.FXMLDocumentController.model3d_dirViewScale;
import static TNE.FXMLDocumentController.scaleFactor3d;
import static TNE.TrainNoiseExpert.TNEcontroller;

import TNE.FXMLDocumentController.TNE_DataCellItem;
import TNE.TNE_ModelViewObject.arbAssembly;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

/*
 * 3D model view: camera, preset views, fly-around, grid and the 3D scene-graph objects.
 * Model coordinates (x along the train from its front, y lateral (positive to the left of the
 * travelling train), z height above rail) map to JavaFX coordinates as (x, -z, -y).
 */
public class TNE_3dModelViewObject {

    // mouse state of the 3D pane (used by the controller's mouse handlers)
    public static boolean preventContext = false;
    public static double clickX, clickY;

    /**
     * paint() uses this colour in place of the object's own while it is selected, even when the
     * object is disabled.
     */
    static final Color SELECTED = Color.rgb(255, 200, 0);
    static final Color DISABLED = Color.gray(0.6);
    /**
     * This holds the one running fly-around, or null when none runs.
     */
    static AnimationTimer flyTimer;

    //<editor-fold defaultstate="collapsed" desc="Geometry helpers">
    static double d(String value) {
        // A malformed value throws NumberFormatException out of whichever update method received
        // it.
        return Double.parseDouble(value);
    }

    static Point3D p(double x, double y, double z) {
        // Example: the model point (1, 2, 3) becomes (1, -3, -2). Height turns negative because
        // JavaFX y points down, and left becomes -z.
        return new Point3D(x, -z, -y);
    }

    static void at(Node node, double x, double y, double z) {
        node.setTranslateX(x);
        node.setTranslateY(-z);
        // This is the same mapping as p, written to the node's translate properties. Any
        // transforms in the node's list apply in addition.
        node.setTranslateZ(-y);
    }

    static PhongMaterial mat(Color c) {
        PhongMaterial m = new PhongMaterial(c);
        m.setSpecularColor(Color.gray(0.2));
        return m;
    }

    static Box box(double xLength, double yWidth, double zHeight, PhongMaterial m) {
        // Box takes width, height and depth along JavaFX x, y and z. Model height therefore goes
        // second and model width third.
        Box b = new Box(xLength, zHeight, yWidth);
        b.setMaterial(m);
        return b;
    }

    static Sphere sphere(double r, PhongMaterial m) {
        Sphere s = new Sphere(r);
        s.setMaterial(m);
        return s;
    }

    // cylinder between two points (JavaFX coordinates)
    static Cylinder seg(Point3D a, Point3D b, double r, PhongMaterial m) {
        // A Cylinder is centred on the origin along JavaFX Y with the given height. It is
        // therefore sized to the segment length and later moved to the midpoint.
        Point3D diff = b.subtract(a), mid = a.midpoint(b);
        Cylinder c = new Cylinder(r, diff.magnitude());
        c.setMaterial(m);
        c.getTransforms().add(new Translate(mid.getX(), mid.getY(), mid.getZ()));
        // Rotating about Y × diff by the angle between them turns the cylinder axis onto the
        // segment. In the transform list the rotation acts first and the translation after it.
        Point3D axis = Rotate.Y_AXIS.crossProduct(diff);
        // If the segment is parallel to Y, the cross product is zero and no rotation is added. The
        // cylinder is already aligned then, in either direction.
        if (axis.magnitude() > 1e-9) {
            c.getTransforms().add(new Rotate(Rotate.Y_AXIS.angle(diff), axis));
        }
        return c;
    }

    // extrusion of a star-shaped profile (a,b pairs) from c0 to c1;
    // profile in (x,z) extruded along y, or in (y,z) extruded along x if alongX
    static MeshView prism(double[] ab, double c0, double c1, boolean alongX, PhongMaterial m) {
        // The profile must have an even number of values; integer division drops a trailing odd
        // one. The centroid (ca, cb) is the shared vertex of each end cap's triangle fan.
        int n = ab.length / 2;
        double ca = 0, cb = 0;
        for (int i = 0; i < n; i++) {
            ca += ab[2 * i] / n;
            cb += ab[2 * i + 1] / n;
        }
        TriangleMesh mesh = new TriangleMesh();
        // There is one texture coordinate, index 0, which every face vertex refers to.
        mesh.getTexCoords().addAll(0, 0);
        // Point indices: the profile at c0 takes 0 to n-1 and its centroid n; at c1 the profile
        // takes n+1 to 2n and its centroid 2n+1. For n = 4 the centroids are points 4 and 9.
        for (double c : new double[]{c0, c1}) {
            for (int i = 0; i <= n; i++) {
                double a = i < n ? ab[2 * i] : ca, b = i < n ? ab[2 * i + 1] : cb;
                Point3D q = alongX ? p(c, a, b) : p(a, c, b);
                mesh.getPoints().addAll((float) q.getX(), (float) q.getY(), (float) q.getZ());
            }
        }
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Each profile edge i to j adds four triangles: one fan triangle on each cap, the c1
            // cap with reversed order, and two triangles closing the side quad.
            mesh.getFaces().addAll(n, 0, i, 0, j, 0);
            mesh.getFaces().addAll(2 * n + 1, 0, n + 1 + j, 0, n + 1 + i, 0);
            mesh.getFaces().addAll(i, 0, n + 1 + i, 0, n + 1 + j, 0);
            mesh.getFaces().addAll(i, 0, n + 1 + j, 0, j, 0);
        }
        // There must be one smoothing-group entry per face, which is 4n. Zero puts every face in
        // no group, so the edges shade flat.
        mesh.getFaceSmoothingGroups().addAll(new int[4 * n]);
        MeshView mv = new MeshView(mesh);
        // Both faces of each triangle are drawn, so winding order never hides a surface.
        mv.setCullFace(CullFace.NONE);
        mv.setMaterial(m);
        return mv;
    }

    // arrow along model +x starting at the origin
    static Group arrow(double len, double r, PhongMaterial m) {
        // The head is at most 30 % of the length and at most 6 r long. Example: len 1, r 0.03
        // gives hl = 0.18 and hw = 0.075, so the shaft runs 0 to 0.82 and the head is a vertical
        // triangle 0.15 wide.
        double hl = Math.min(len * 0.3, 6 * r), hw = 2.5 * r;
        return new Group(seg(p(0, 0, 0), p(len - hl, 0, 0), r, m),
                prism(new double[]{len - hl, -hw, len, 0, len - hl, hw}, -hw, hw, false, m));
    }

    static void setSlider(Slider sl, double v) {
        // The slider range only grows, so a value outside it is never clamped by the Slider.
        if (v > sl.getMax()) sl.setMax(v);
        if (v < sl.getMin()) sl.setMin(v);
        sl.setValue(v);
    }

    // full train length of the situation currently shown in the 3D view
    static double trainLength() {
        // The first situation whose 3D view is visible decides the length, with a minimum of 1.
        // Without a controller, a tree or a visible view, 20 is used.
        if (TNEcontroller != null && TNEcontroller.TNE_TreeView.getRoot() != null) {
            for (TreeItem<TNE_DataCellItem> sitItem : TNEcontroller.TNE_TreeView.getRoot().getChildren()) {
                if (sitItem.getValue().modelView != null && sitItem.getValue().modelView.modelView3D.isVisible()) {
                    return Math.max(sitItem.getValue().modelView.fullTrainLength, 1);
                }
            }
        }
        return 20;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Camera, views and fly-around">
    // camera values {position, height, distance, rotation, tilt} of the built-in views
    static double[] preset(int viewID) {
        // -1 is the default view, which does not depend on the train. For it L is 0 and the tree
        // is not read. Example: L = 100 gives far = 130, so Top looks down from 130 m above x =
        // 50.
        double L = viewID == -1 ? 0 : trainLength(), far = 1.2 * L + 10;
        switch (viewID) {
            case -2: return new double[]{L / 2, far, 0, 0, -90};  //<Top>
            case -3: return new double[]{-30, 3, 0, 90, 0};        //<Front>
            case -4: return new double[]{L / 2, 2, far, 0, 0};     //<Left>
            case -5: return new double[]{L / 2, 2, -far, 180, 0};  //<Right>
            default: return new double[]{-15, 10, 35, 35, -15};    //<Default>
        }
    }

    static void setCamera(double[] v) {
        // The values are model metres and are scaled into scene units. Height and distance are
        // negated as in p.
        camera_translate.setX(v[0] * scaleFactor3d);
        camera_translate.setY(-v[1] * scaleFactor3d);
        camera_translate.setZ(-v[2] * scaleFactor3d);
        camera_yrot.setAngle(v[3]);
        // The tilt axis is the x axis turned by the rotation angle about Y, so tilting always
        // happens about the camera's current horizontal axis. Rotation 0 gives (1, 0, 0) and
        // rotation 90 gives (0, 0, -1).
        camera_xrot.setAxis(new Point3D(Math.cos(Math.toRadians(v[3])), 0, -Math.sin(Math.toRadians(v[3]))));
        camera_xrot.setAngle(v[4]);
    }

    public static void resetCamera() {
        setCamera(preset(-1));
        // the sliders follow on the next pulse (at start-up their listeners are attached after this call)
        if (TNEcontroller != null) Platform.runLater(TNE_3dModelViewObject::updateCameraSliders);
    }

    public static void updateCameraSliders() {
        // This reads the transforms back and undoes the scaling and negations of setCamera, so
        // each slider shows model values.
        setSlider(TNEcontroller.model3d_position_sldr, camera_translate.getX() / scaleFactor3d);
        setSlider(TNEcontroller.model3d_height_sldr, -camera_translate.getY() / scaleFactor3d);
        setSlider(TNEcontroller.model3d_dist_sldr, -camera_translate.getZ() / scaleFactor3d);
        setSlider(TNEcontroller.model3d_rot_sldr, camera_yrot.getAngle());
        setSlider(TNEcontroller.model3d_tilt_sldr, camera_xrot.getAngle());
    }

    public static void loadView(int viewID) {
        double[] v = null;
        // Negative IDs are the built-in presets; other IDs are rows of CAMERAVIEWS.
        if (viewID < 0) {
            v = preset(viewID);
        } else {
            try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath, "", "");
                 Statement stmt = con.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM CAMERAVIEWS WHERE ID=" + viewID)) {
                if (rs.next()) {
                    v = new double[]{rs.getDouble("POSITION"), rs.getDouble("HEIGHT"), rs.getDouble("DISTANCE"),
                        rs.getDouble("ROTATION"), rs.getDouble("TILT")};
                }
            } catch (SQLException err) {
                TNEprint(err.getMessage());
            }
        }
        // A missing row or a database error leaves the camera and sliders as they were.
        if (v != null) {
            setCamera(v);
            updateCameraSliders();
        }
    }

    // runs an INSERT/UPDATE/DELETE on the project database, returns the generated ID of an INSERT
    static int dbUpdate(String sql, Object... args) {
        // The method returns -1 when the statement is not an INSERT, returns no key, or fails.
        // Errors go to TNEprint and are not thrown.
        int key = -1;
        // The prefix test is case-sensitive, so only statements written starting with upper-case
        // INSERT ask for generated keys.
        boolean insert = sql.startsWith("INSERT");
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath, "", "");
             PreparedStatement pstmt = insert ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are numbered from 1.
                pstmt.setObject(i + 1, args[i]);
            }
            pstmt.executeUpdate();
            if (insert) {
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) key = rs.getInt(1);
                }
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        }
        return key;
    }

    static double round1(double v) {
        // Example: 12.345 becomes 123.45, which rounds to 123 and gives 12.3.
        return Math.round(v * 10) / 10d;
    }

    public static int newView(String name) {
        // The new row has only a label; camera values are written later by saveView.
        return dbUpdate("INSERT INTO CAMERAVIEWS (LABEL) VALUES (?)", name);
    }

    public static void saveView(int viewID) {
        // The slider values are stored, not the camera transforms, rounded to one decimal.
        dbUpdate("UPDATE CAMERAVIEWS SET POSITION=?, HEIGHT=?, DISTANCE=?, ROTATION=?, TILT=? WHERE ID=?",
                round1(TNEcontroller.model3d_position_sldr.getValue()), round1(TNEcontroller.model3d_height_sldr.getValue()),
                round1(TNEcontroller.model3d_dist_sldr.getValue()), round1(TNEcontroller.model3d_rot_sldr.getValue()),
                round1(TNEcontroller.model3d_tilt_sldr.getValue()), viewID);
    }

    public static void renameView(int viewID, String name) {
        dbUpdate("UPDATE CAMERAVIEWS SET LABEL=? WHERE ID=?", name, viewID);
    }

    public static void deleteView(int viewID) {
        dbUpdate("DELETE FROM CAMERAVIEWS WHERE ID=?", viewID);
    }

    // one turn round the centre of the train per period of the fly time spinner, starting from the current camera
    public static void flyaround_start() {
        // Stopping first keeps a single timer running.
        flyaround_stop();
        final FXMLDocumentController c = TNEcontroller;
        final double cx = trainLength() / 2, pos = c.model3d_position_sldr.getValue(), dist = c.model3d_dist_sldr.getValue();
        // Radius and start angle come from the current camera, so the orbit starts where the
        // camera is. Example: cx 50, pos -15, dist 35 gives R ≈ 73.8 and r0 ≈ 61.7°, which maps
        // back to position -15 and distance 35. R below 10 is raised to 10.
        final double R = Math.max(Math.hypot(cx - pos, dist), 10), r0 = Math.toDegrees(Math.atan2(cx - pos, dist));
        // The spinner value is in seconds, with 20 when it is empty. It is converted to
        // nanoseconds to match the AnimationTimer's now.
        final double period = (c.model3d_flytime_spnr.getValue() == null ? 20 : c.model3d_flytime_spnr.getValue()) * 1e9;
        flyTimer = new AnimationTimer() {
            long t0 = -1;

            @Override
            public void handle(long now) {
                // The first pulse fixes t0, so the angle counts from when the animation actually
                // begins.
                if (t0 < 0) t0 = now;
                // Taking the elapsed time modulo the period repeats the orbit. r rises by 360
                // degrees over each period.
                double r = r0 + 360 * ((now - t0) % period) / period, rr = Math.toRadians(r);
                setSlider(c.model3d_position_sldr, cx - R * Math.sin(rr));
                setSlider(c.model3d_dist_sldr, R * Math.cos(rr));
                // The angle is wrapped into -180 to 180. Example: r = 200 gives (200 + 540) % 360
                // - 180 = -160.
                setSlider(c.model3d_rot_sldr, ((r % 360) + 540) % 360 - 180);
            }
        };
        flyTimer.start();
    }

    public static void flyaround_stop() {
        if (flyTimer != null) flyTimer.stop();
        flyTimer = null;
    }

    // ground grid, 5 m spacing
    public static void drawGrid(Group grid, double fullTrainLength, double groundHeight) {
        grid.getStyleClass().add("TNE_3dGrid");
        PhongMaterial m = mat(Color.gray(0.55));
        // The grid starts 40 m ahead of the front and ends at least 40 m past the rear, rounded up
        // to a 5 m line, and spans ±40 m sideways. Example: length 23 gives x1 = 65.
        double x0 = -40, x1 = Math.ceil((fullTrainLength + 40) / 5) * 5, w = 40;
        for (double x = x0; x <= x1; x += 5) {
            grid.getChildren().add(seg(p(x, -w, groundHeight), p(x, w, groundHeight), 0.02, m));
        }
        for (double y = -w; y <= w; y += 5) {
            grid.getChildren().add(seg(p(x0, y, groundHeight), p(x1, y, groundHeight), 0.02, m));
        }
    }
    //</editor-fold>

    /*
     * Common base of the model objects: colour/selection/enabled state, click to select in the tree,
     * position (x relative to the vehicle front when on a car body).
     */
    static class GO3D extends Group {

        TreeItem<TNE_DataCellItem> treeNode;
        TNE_GO_CarBody3D body;
        boolean enabled, selected = false;
        Color colour;
        /**
         * Every shape of an object shares this material, so paint() recolours them all at once.
         */
        final PhongMaterial mat = new PhongMaterial();
        double x, y, z;

        GO3D(String css, Color colour, boolean enabled, TNE_GO_CarBody3D body, TreeItem<TNE_DataCellItem> treeNode) {
            getStyleClass().add(css);
            this.colour = colour;
            this.enabled = enabled;
            this.body = body;
            this.treeNode = treeNode;
            mat.setSpecularColor(Color.gray(0.2));
            // Registering in the body lets body.layout3d() lay this part out again.
            if (body != null) body.parts.add(this);
            if (treeNode != null) {
                setOnMouseClicked(e -> {
                    // A click that ends a drag is not still since the press, so rotating the view
                    // does not select anything.
                    if (e.isStillSincePress()) TNE_ModelViewObject.TNE_ObjectClick(treeNode, this).handle(e);
                });
                Tooltip.install(this, new Tooltip(treeNode.getValue().name.get()));
            }
            paint();
        }

        // x in the model, taking the position and flip of the car body into account
        double posX() {
            // Example: on a body at x0 20 with length 25, a part at x 5 lies at 25, or at 40 when
            // the body is flipped.
            return body == null ? x : body.x0 + (body.flip ? body.vehLength - x : x);
        }

        void setAbsX(double absX) {
            // Only the body offset is subtracted here; posX applies the flip afterwards.
            x = body == null ? absX : absX - body.x0;
        }

        /**
         * This does nothing in the base class; subclasses that draw shapes override it.
         */
        void layout3d() {
        }

        final void paint() {
            Color c = selected ? SELECTED : enabled ? colour : DISABLED;
            // The alpha always comes from the own colour, so the translucent car body stays
            // translucent when selected or disabled.
            mat.setDiffuseColor(Color.color(c.getRed(), c.getGreen(), c.getBlue(), colour.getOpacity()));
            // Removing before adding keeps the style class present at most once.
            getStyleClass().remove("TNE_3dDisabled");
            if (!enabled) getStyleClass().add("TNE_3dDisabled");
        }

        // handles the parameters shared by all objects; false if the parameter is not one of them
        boolean common(String value, String parameter) {
            // SELECT, DESELECT and ENABLED break out to the repaint at the end. The position cases
            // re-lay out and return without repainting.
            switch (parameter) {
                case "SELECT":
                    selected = true;
                    break;
                case "DESELECT":
                    selected = false;
                    break;
                case "ENABLED":
                    enabled = Boolean.parseBoolean(value);
                    // Enabling makes the object visible unless it is a barrier. Disabling never
                    // hides it, it only greys it.
                    if (enabled && !getStyleClass().contains("TNE_3dBarrier")) setVisible(true);
                    break;
                case "XPOSITION":
                case "DISTANCEFROMFRONT":
                    // Both names give an absolute x, converted to the body-relative x when there
                    // is a body.
                    setAbsX(d(value));
                    layout3d();
                    return true;
                case "YPOSITION":
                    y = d(value);
                    layout3d();
                    return true;
                case "ZPOSITION":
                    z = d(value);
                    layout3d();
                    return true;
                default:
                    return false;
            }
            paint();
            return true;
        }

        public void update(String value, String parameter) {
            // Parameters not handled by common are ignored here.
            common(value, parameter);
        }
    }

    public static class TNE_GO_CarBody3D extends GO3D {

        /**
         * x0 is the position of this vehicle's front along the train.
         */
        double floorHeight, roofHeight, vehLength, vehWidth, x0;
        String graphicStyle;
        boolean flip;
        final ArrayList<GO3D> parts = new ArrayList<>();

        public TNE_GO_CarBody3D(double floorHeight, double roofHeight, double vehLength, double vehWidth, double trainLengthSoFar, String graphicStyle, boolean flip, TreeItem<TNE_DataCellItem> treeNode) {
            // The car body is never itself a part, and it is drawn in a translucent blue-grey.
            super("TNE_CarBody3D", Color.rgb(190, 200, 215, 0.45), true, null, treeNode);
            set(floorHeight, roofHeight, vehLength, vehWidth, graphicStyle, flip);
            x0 = trainLengthSoFar;
            layout3d();
        }

        final void set(double floorHeight, double roofHeight, double vehLength, double vehWidth, String graphicStyle, boolean flip) {
            this.floorHeight = floorHeight;
            this.roofHeight = roofHeight;
            this.vehLength = vehLength;
            this.vehWidth = vehWidth;
            // Upper-casing makes style matching case-insensitive. A null style becomes SIMPLE_MID,
            // which like any unknown style draws the plain rectangle.
            this.graphicStyle = graphicStyle == null ? "SIMPLE_MID" : graphicStyle.toUpperCase();
            this.flip = flip;
        }

        // side profile as in the 2D view, extruded over the vehicle width; then re-place all parts
        @Override
        final void layout3d() {
            // Each profile is a list of (x, z) pairs, with x measured from the vehicle front.
            double L = vehLength, f = floorHeight, r = roofHeight;
            double[] pr;
            switch (graphicStyle) {
                case "SIMPLE_FRONT": pr = new double[]{0.4, f, 0, f + 0.8, L / 4, r, L, r, L, f}; break;
                case "SIMPLE_REAR": pr = new double[]{L - 0.4, f, L, f + 0.8, 0.75 * L, r, 0, r, 0, f}; break;
                case "SLOPED_FRONT": pr = new double[]{0, f, 0, f + 0.5, 1, r, L, r, L, f}; break;
                case "SLOPED_REAR": pr = new double[]{L, f, L, f + 0.5, L - 1, r, 0, r, 0, f}; break;
                case "TRAPEZIUM_1": pr = new double[]{0, f, 0, f + 0.5, 0.06 * L, r, 0.94 * L, r, L, f + 0.5, L, f}; break;
                case "TRAPEZIUM_2": pr = new double[]{0.03 * L, f, 0.03 * L, f + 0.5, 0, r, L, r, 0.97 * L, f + 0.5, 0.97 * L, f}; break;
                case "BULLDOG_FRONT": pr = new double[]{0, f, 0.01 * L, r - 1, 0.05 * L, r - 1, 0.06 * L, r, L, r, L, f}; break;
                case "BULLDOG_REAR": pr = new double[]{L, f, 0.99 * L, r - 1, 0.95 * L, r - 1, 0.94 * L, r, 0, r, 0, f}; break;
                default: pr = new double[]{0, f, 0, r, L, r, L, f};
            }
            for (int i = 0; i < pr.length; i += 2) {
                // Example: L = 20 and x0 = 40 with flip place a profile x of 0.4 at 40 + 19.6 =
                // 59.6.
                pr[i] = x0 + (flip ? L - pr[i] : pr[i]);
            }
            // The side profile is extruded across the full width, centred on y = 0.
            getChildren().setAll(prism(pr, -vehWidth / 2, vehWidth / 2, false, mat));
            // Parts depend on x0, flip, length and roof height, so they must follow every body
            // layout.
            for (GO3D part : parts) {
                part.layout3d();
            }
        }

        @Override
        public void update(String value, String parameter) {
            // A parameter that common handles ends here; a body parameter changes one field and
            // then lays everything out again.
            if (common(value, parameter)) return;
            switch (parameter) {
                case "VFLOORHEIGHT": floorHeight = d(value); break;
                case "VROOFHEIGHT": roofHeight = d(value); break;
                case "VLENGTH": vehLength = d(value); break;
                case "VWIDTH": vehWidth = d(value); break;
                case "GRAPHICSTYLE": graphicStyle = value.toUpperCase(); break;
                case "FLIPVEHICLE": flip = Boolean.parseBoolean(value); break;
                default: return;
            }
            layout3d();
        }

        // re-reads all vehicles from the database and re-lays out the car bodies and their parts
        public static void updateAll(boolean positionsChanged) {
            // For each situation, the first child of the situation node holds the vehicles in
            // train order.
            try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath, "", "");
                 Statement stmt = con.createStatement()) {
                for (TreeItem<TNE_DataCellItem> sitItem : TNEcontroller.TNE_TreeView.getRoot().getChildren()) {
                    double trainLength = 0;
                    for (TreeItem<TNE_DataCellItem> vehItem : sitItem.getChildren().get(0).getChildren()) {
                        ResultSet rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE ID=" + vehItem.getValue().dbID);
                        rs.next();
                        String style = rs.getString("GRAPHICSTYLE");
                        boolean flip = rs.getBoolean("FLIPVEHICLE");
                        double rearGap = rs.getDouble("VREARGAP");
                        // The group ID is read before the second query runs. Executing another
                        // query on the same Statement closes the previous ResultSet.
                        rs = stmt.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID=" + rs.getInt("VEHICLEGROUP"));
                        rs.next();
                        TNE_GO_CarBody3D cb = (TNE_GO_CarBody3D) vehItem.getValue().graphicObj3D;
                        cb.set(rs.getDouble("VFLOORHEIGHT"), rs.getDouble("VROOFHEIGHT"), rs.getDouble("VLENGTH"), rs.getDouble("VWIDTH"), style, flip);
                        // Without position changes each x0 is kept. With them, vehicles are packed
                        // front to rear: two 20 m cars with a 1 m rear gap start at 0 and 21.
                        if (positionsChanged) cb.x0 = trainLength;
                        cb.layout3d();
                        trainLength += cb.vehLength + rearGap;
                    }
                }
            } catch (SQLException err) {
                TNEprint(err.getMessage());
            }
            // Labels are refreshed only after all bodies have moved.
            TNEcontroller.refresh3Dlabels();
        }
    }

    public static class TNE_GO_Wheel3D extends GO3D {

        double diameter, trackGauge;
        /**
         * The constructor sizes are placeholders; layout3d sets the radii and axle length.
         */
        final Cylinder axle = new Cylinder(0.08, 1), wheel1 = new Cylinder(0.5, 0.12), wheel2 = new Cylinder(0.5, 0.12);

        public TNE_GO_Wheel3D(double diameter, double x, double trackGauge, boolean enabled, TNE_GO_CarBody3D body, boolean flip, TreeItem<TNE_DataCellItem> treeNode) {
            super("TNE_Wheel3D", Color.rgb(70, 70, 80), enabled, body, treeNode);
            this.diameter = diameter;
            this.trackGauge = trackGauge;
            setAbsX(x);
            for (Cylinder c : new Cylinder[]{axle, wheel1, wheel2}) {
                c.setMaterial(mat);
                c.setRotationAxis(Rotate.X_AXIS);
                // Turning 90 degrees about X lays each cylinder's axis along JavaFX Z, which is
                // the model's lateral axis.
                c.setRotate(90);
            }
            getChildren().addAll(axle, wheel1, wheel2); // child 0 (axle) is the label anchor
            layout3d();
        }

        @Override
        final void layout3d() {
            wheel1.setRadius(diameter / 2);
            wheel2.setRadius(diameter / 2);
            // The axle reaches 0.15 m beyond each wheel centre.
            axle.setHeight(trackGauge + 0.3);
            wheel1.setTranslateZ(-trackGauge / 2);
            wheel2.setTranslateZ(trackGauge / 2);
            // The wheel centre sits at half the diameter, so the tread touches z = 0.
            at(this, posX(), 0, diameter / 2);
        }

        @Override
        public void update(String value, String parameter) {
            // DIAMETER is the only parameter beyond the common ones.
            if (!common(value, parameter) && parameter.equals("DIAMETER")) {
                diameter = d(value);
                layout3d();
            }
        }
    }

    public static class TNE_GO_PointSource3D extends GO3D {

        String dirMode, dirFile, graphicStyle, objectsFile;
        double monopoleDipoleRatio, dipoleAxisX, dipoleAxisZ;
        boolean halfDir, mirror;
        final Group src = new Group(), mirrorSrc = new Group();

        public TNE_GO_PointSource3D(double x, double y, double z, String dirMode, String dirFile, double monopoleDipoleRatio, double dipoleAxisX, double dipoleAxisZ,
                boolean halfDir, boolean mirror, boolean enabled, String graphicStyle, String objectsFile, TNE_GO_CarBody3D body, TreeItem<TNE_DataCellItem> treeNode) {
            super("TNE_PointSource3D", Color.RED, enabled, body, treeNode);
            setAbsX(x);
            this.y = y;
            this.z = z;
            this.dirMode = dirMode;
            this.dirFile = dirFile;
            this.monopoleDipoleRatio = monopoleDipoleRatio;
            this.dipoleAxisX = dipoleAxisX;
            this.dipoleAxisZ = dipoleAxisZ;
            this.halfDir = halfDir;
            this.mirror = mirror;
            this.graphicStyle = graphicStyle == null ? "Point" : graphicStyle;
            this.objectsFile = objectsFile;
            // child 0 is the source group, whose child 0 (the sphere) is the label anchor; child 1 the mirror image
            src.getChildren().add(sphere(0.15, mat));
            mirrorSrc.getChildren().add(sphere(0.15, mat));
            getChildren().addAll(src, mirrorSrc);
            layout3d();
        }

        @Override
        final void layout3d() {
            at(src, posX(), y, z);
            // The mirror image sits at -y, the same x and height, reflected in the plane of the
            // track centre.
            at(mirrorSrc, posX(), -y, z);
            mirrorSrc.setVisible(mirror);
            // Everything except the sphere at index 0 is removed, so repeated layouts do not stack
            // balloons or graphics.
            src.getChildren().remove(1, src.getChildren().size());
            mirrorSrc.getChildren().remove(1, mirrorSrc.getChildren().size());
            src.getChildren().add(new TNE_GO_Dir3D(this, false));
            mirrorSrc.getChildren().add(new TNE_GO_Dir3D(this, true));
            // Only the source, not its mirror image, gets the graphic.
            Group g = graphic();
            if (g != null) src.getChildren().add(g);
        }

        // graphic style, relative to the source position
        Group graphic() {
            PhongMaterial gm = mat(Color.DIMGRAY);
            // s is -1 on a flipped body, so graphics that lean along x point the other way.
            double s = body != null && body.flip ? -1 : 1;
            switch (graphicStyle) {
                case "Pantograph 1 rev":
                    // The reversed pantograph negates s and then continues into the normal
                    // pantograph case.
                    s = -s;
                case "Pantograph 1":
                    // All heights are relative to the source. Example: z 4.5 and roof 4.0 give
                    // roof -0.5, top 1.2 (absolute 5.7 m) and knee 0.35.
                    double roof = (body == null ? z - 1 : body.roofHeight) - z, top = 5.7 - z, knee = (roof + top) / 2;
                    Group panto = new Group(seg(p(0, -0.8, top), p(0, 0.8, top), 0.04, gm));
                    for (double k : new double[]{2.1, 1.7}) {
                        // Each pair draws one knuckled arm, from the roof out to the knee at k
                        // metres along x and back to the centre of the bar.
                        panto.getChildren().addAll(seg(p(0, 0, roof), p(s * k, 0, knee), 0.03, gm), seg(p(s * k, 0, knee), p(0, 0, top), 0.03, gm));
                    }
                    return panto;
                case "Handrail 1":
                    return new Group(seg(p(0, 0, -0.4), p(0, 0, 0.4), 0.05, gm));
                case "Custom":
                    TNE_GO_Custom3D custom = new TNE_GO_Custom3D(objectsFile);
                    // A custom graphic is mirrored in x when s is negative.
                    if (s < 0) custom.getTransforms().add(new Scale(-1, 1, 1));
                    return custom;
                default:
                    return null;
            }
        }

        @Override
        public void update(String value, String parameter) {
            // Every accepted parameter rebuilds the layout, which also redraws the directivity
            // balloons.
            if (common(value, parameter)) return;
            switch (parameter) {
                case "GRAPHICSTYLE": graphicStyle = value; break;
                case "OBJECTSFILE": objectsFile = value; break;
                case "MIRROR": mirror = Boolean.parseBoolean(value); break;
                case "DIRMODE": dirMode = value; break;
                case "DIRFILE": dirFile = value; break;
                case "MONOPOLEDIPOLERATIO": monopoleDipoleRatio = d(value); break;
                case "DIPOLEAXISX": dipoleAxisX = d(value); break;
                case "DIPOLEAXISZ": dipoleAxisZ = d(value); break;
                case "HALFDIR": halfDir = Boolean.parseBoolean(value); break;
                default: return;
            }
            layout3d();
        }
    }

    /*
     * Directivity balloon of a point source: |p| = m + (1-m)|cos| about the dipole axis (lateral axis
     * rotated about x, then about z; vehicle flip turns it by 180 deg), upper half only if hemi-radiation.
     * User-defined: |p| = 10^(L/20), L from the udir file's band nearest dirFreq, interpolated by the angle to the
     * dipole axis; monopole if the file can't be read.
     */
    public static class TNE_GO_Dir3D extends Group {

        final TNE_GO_PointSource3D ps;
        final boolean mirrored;

        TNE_GO_Dir3D(TNE_GO_PointSource3D ps, boolean mirrored) {
            this.ps = ps;
            this.mirrored = mirrored;
            getStyleClass().add("TNE_pointDir");
            setScaleX(model3d_dirViewScale);
            setScaleY(model3d_dirViewScale);
            setScaleZ(model3d_dirViewScale);
            // Without a controller the balloons start visible.
            setVisible(TNEcontroller == null || TNEcontroller.TNE_show3dAllDir_check.isSelected());
            setMouseTransparent(true);
            draw();
        }

        static double[] rotZ(double x, double y, double z, double az) {
            // This rotates about model z by az radians. Example: (0, 1, 0) by 90° gives (-1, 0,
            // 0).
            return new double[]{x * Math.cos(az) - y * Math.sin(az), x * Math.sin(az) + y * Math.cos(az), z};
        }

        public final void draw() {
            String mode = ps.dirMode == null ? "" : ps.dirMode;
            double[][] udir = mode.equals("User-defined") ? udir() : null;
            // m is the monopole share: 0 for Dipole, the ratio for Combined, and otherwise 1, a
            // sphere. Example: m = 0.5 gives radius 1 along the axis and 0.5 across it.
            double m = mode.startsWith("Dipole") ? 0 : mode.startsWith("Combined") ? ps.monopoleDipoleRatio : 1;
            double ax = Math.toRadians(ps.dipoleAxisX), az = Math.toRadians(ps.dipoleAxisZ + (ps.body != null && ps.body.flip ? 180 : 0));
            // a is the dipole axis, the lateral unit vector tilted by ax about x and turned by az.
            // h is perpendicular to it and is the normal of the radiating half. With both angles
            // 0, a = (0, 1, 0) and h = (0, 0, 1), the upper half.
            double[] a = rotZ(0, Math.cos(ax), Math.sin(ax), az), h = rotZ(0, -Math.sin(ax), Math.cos(ax), az);
            if (mirrored) {
                // The mirror image reflects the lateral components of both vectors.
                a[1] = -a[1];
                h[1] = -h[1];
            }
            // The grid uses 10° steps: 19 latitude rings including both poles, each with 36
            // points.
            int nt = 18, np = 36;
            TriangleMesh mesh = new TriangleMesh();
            mesh.getTexCoords().addAll(0, 0);
            for (int i = 0; i <= nt; i++) {
                for (int j = 0; j < np; j++) {
                    double t = Math.PI * i / nt, f = 2 * Math.PI * j / np;
                    double ux = Math.sin(t) * Math.cos(f), uy = Math.sin(t) * Math.sin(f), uz = Math.cos(t);
                    double c = ux * a[0] + uy * a[1] + uz * a[2];
                    // The cosine is clamped before acos because rounding can push it just past ±1,
                    // which would give NaN. For the user-defined case a level of -6 dB gives
                    // radius ≈ 0.5.
                    double r = udir != null ? Math.pow(10, level(udir, Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c))))) / 20) : m + (1 - m) * Math.abs(c);
                    if (ps.halfDir && ux * h[0] + uy * h[1] + uz * h[2] < 0) r = 0;
                    r *= dirScaling;
                    // This applies the model-to-JavaFX mapping of p inline.
                    mesh.getPoints().addAll((float) (r * ux), (float) (-r * uz), (float) (-r * uy));
                }
            }
            for (int i = 0; i < nt; i++) {
                for (int j = 0; j < np; j++) {
                    int k = i * np + j, k1 = i * np + (j + 1) % np;
                    // Each quad is split into two triangles. The modulo closes every ring, giving
                    // 18 × 36 × 2 faces.
                    mesh.getFaces().addAll(k, 0, k + np, 0, k1 + np, 0, k, 0, k1 + np, 0, k1, 0);
                }
            }
            MeshView mv = new MeshView(mesh);
            mv.setCullFace(CullFace.NONE);
            mv.setMaterial(mat(Color.rgb(0, 120, 255, 0.4)));
            // setAll replaces the previous mesh on redraw.
            getChildren().setAll(mv);
        }

        // rows {angle from the dipole axis in degrees, level in dB} of the udir band nearest dirFreq; null if unreadable
        double[][] udir() {
            try {
                List<String> lines = Files.readAllLines(new FXMLDocumentController.defFilePath(ps.dirFile).getFile().toPath());
                String[] head = lines.get(0).trim().split("\\s+");
                // The first token must be udir, ignoring case; the remaining header tokens are
                // band frequencies starting at column 1.
                if (!head[0].equalsIgnoreCase("udir")) return null;
                int col = 1;
                for (int k = 2; k < head.length; k++) {
                    // Ties keep the earlier band. Example: with bands 500, 1000 and 2000 and
                    // dirFreq 800, the band at 1000 (distance 200) is chosen.
                    if (Math.abs(Double.parseDouble(head[k]) - dirFreq) < Math.abs(Double.parseDouble(head[col]) - dirFreq)) col = k;
                }
                ArrayList<double[]> rows = new ArrayList<>();
                for (String line : lines.subList(1, lines.size())) {
                    String[] v = line.trim().split("\\s+");
                    // Lines with too few columns are skipped. Column 0 is the angle.
                    if (v.length > col) rows.add(new double[]{Double.parseDouble(v[0]), Double.parseDouble(v[col])});
                }
                return rows.isEmpty() ? null : rows.toArray(new double[0][]);
            } catch (Exception e) {
                return null;
            }
        }

        // level at an angle, linear between the rows
        static double level(double[][] rows, double angle) {
            for (int k = 1; k < rows.length; k++) {
                if (angle <= rows[k][0]) {
                    // The rows must be in ascending angle order. An angle before the first row
                    // clamps t to 0. Example: rows (0, 0) and (90, -10) give -5 at 45°.
                    double t = Math.max(0, (angle - rows[k - 1][0]) / (rows[k][0] - rows[k - 1][0]));
                    return rows[k - 1][1] + t * (rows[k][1] - rows[k - 1][1]);
                }
            }
            // Beyond the last row, or with a single row, the last level is used.
            return rows[rows.length - 1][1];
        }
    }

    // box source; also the base of area and line sources (so that they share the TNE_Box3D style class)
    public static class TNE_GO_Box3D extends GO3D {

        double xLength, yWidth, zHeight;
        final Box shape = new Box();

        public TNE_GO_Box3D(double xLength, double yWidth, double zHeight, double x, double y, double z, boolean enabled, TNE_GO_CarBody3D body, TreeItem<TNE_DataCellItem> treeNode, Color colour) {
            super("TNE_Box3D", colour, enabled, body, treeNode);
            this.xLength = xLength;
            this.yWidth = yWidth;
            this.zHeight = zHeight;
            setAbsX(x);
            this.y = y;
            this.z = z;
            shape.setMaterial(mat);
            getChildren().add(shape);
            layout3d();
        }

        @Override
        final void layout3d() {
            // The Box's width, height and depth are JavaFX x, y and z, which are model length,
            // height and width.
            shape.setWidth(xLength);
            shape.setHeight(zHeight);
            shape.setDepth(yWidth);
            at(this, posX(), y, z);
        }

        @Override
        public void update(String value, String parameter) {
            if (common(value, parameter)) return;
            switch (parameter) {
                case "XLENGTH": xLength = d(value); break;
                case "YWIDTH": yWidth = d(value); break;
                case "ZHEIGHT": zHeight = d(value); break;
                default: return;
            }
            layout3d();
        }
    }

    public static class TNE_GO_Area3D extends TNE_GO_Box3D {

        public TNE_GO_Area3D(double xLength, double zHeight, double x, double y, double z, boolean enabled, TNE_GO_CarBody3D body, TreeItem<TNE_DataCellItem> treeNode) {
            // An area is a 3 cm thick slab.
            super(xLength, 0.03, zHeight, x, y, z, enabled, body, treeNode, Color.ORANGE);
        }

        @Override
        public void update(String value, String parameter) {
            // YWIDTH is dropped, so the area keeps its 3 cm thickness.
            if (!parameter.equals("YWIDTH")) super.update(value, parameter);
        }
    }

    public static class TNE_GO_Line3D extends TNE_GO_Box3D {

        public TNE_GO_Line3D(double xLength, double x, double y, double z, boolean enabled, TNE_GO_CarBody3D body, TreeItem<TNE_DataCellItem> treeNode) {
            // A line has a fixed 8 cm square section; only its length varies.
            super(xLength, 0.08, 0.08, x, y, z, enabled, body, treeNode, Color.DARKORANGE);
        }

        @Override
        public void update(String value, String parameter) {
            if (!parameter.equals("YWIDTH") && !parameter.equals("ZHEIGHT")) super.update(value, parameter);
        }
    }

    // receiver: sphere (child 0), drop line to the ground (child 1), label anchor (child 2)
    public static class TNE_GO_Rec3D extends GO3D {

        double groundHeight;
        final Sphere ball = sphere(0.2, mat);
        final Cylinder drop = new Cylinder(0.02, 1);
        final Group anchor = new Group();

        public TNE_GO_Rec3D(double x, double y, double z, double groundHeight, TreeItem<TNE_DataCellItem> treeNode) {
            super("TNE_Rec3D", Color.rgb(40, 90, 220), true, null, treeNode);
            this.x = x;
            this.y = y;
            this.z = z;
            this.groundHeight = groundHeight;
            drop.setMaterial(mat);
            getChildren().addAll(ball, drop, anchor);
            layout3d();
        }

        @Override
        final void layout3d() {
            // The drop line is at least 1 mm long, even for a receiver at or below the ground.
            double h = Math.max(z - groundHeight, 0.001);
            at(ball, x, y, z);
            at(anchor, x, y, z);
            drop.setHeight(h);
            // The cylinder is centred, so its middle is placed halfway between the ground and the
            // receiver.
            at(drop, x, y, groundHeight + h / 2);
        }
    }

    public static class TNE_GO_Barrier3D extends GO3D {

        double length, height, groundHeight;
        final Box wall = new Box();

        public TNE_GO_Barrier3D(double fullTrainLength, double y, double height, double groundHeight, boolean enabled, TreeItem<TNE_DataCellItem> treeNode) {
            super("TNE_3dBarrier", Color.rgb(120, 140, 110), enabled, null, treeNode);
            // The wall reaches 40 m beyond each end of the train, like the grid.
            this.length = fullTrainLength + 80;
            this.y = y;
            this.height = height;
            this.groundHeight = groundHeight;
            wall.setMaterial(mat);
            getChildren().add(wall);
            layout3d();
        }

        @Override
        final void layout3d() {
            // height is the absolute top of the wall; the box spans from the ground up to it, with
            // a 1 cm minimum.
            double h = Math.max(height - groundHeight, 0.01);
            wall.setWidth(length);
            wall.setHeight(h);
            wall.setDepth(0.2);
            // The centre at length / 2 - 40 makes the wall run from -40 to the train length + 40.
            at(wall, length / 2 - 40, y, groundHeight + h / 2);
        }

        @Override
        public void update(String value, String parameter) {
            // ZHEIGHT is the top of the barrier here, not a size.
            if (!common(value, parameter) && parameter.equals("ZHEIGHT")) {
                height = d(value);
                layout3d();
            }
        }
    }

    public static class TNE_GO_Rail3D extends GO3D {

        public TNE_GO_Rail3D(double length, double railHeight, double xCentre, double y, boolean enabled, TreeItem<TNE_DataCellItem> treeNode) {
            super("TNE_Rail3D", Color.rgb(150, 150, 160), enabled, null, treeNode);
            Box rail = box(length, 0.07, railHeight, mat);
            // The rail spans from -railHeight up to 0, so its top is the rail-top reference height
            // z = 0.
            at(rail, xCentre, y, -railHeight / 2);
            getChildren().add(rail);
        }
    }

    public static class TNE_GO_Sleepers3D extends GO3D {

        public TNE_GO_Sleepers3D(double trainLength, double railHeight, double sleeperHeight, double sleeperWidth, double sleeperLength, double sleeperSpacing,
                String sleeperType, double trackGauge, TreeItem<TNE_DataCellItem> treeNode) {
            // String.valueOf turns a null type into "null", which gets the concrete grey.
            super("TNE_Sleepers3D", String.valueOf(sleeperType).contains("Timber") ? Color.rgb(110, 80, 50) : Color.rgb(185, 185, 180), true, null, treeNode);
            getStyleClass().add("TNE_3dTrack");
            // An i-block type puts one block under each rail; otherwise one sleeper is centred on
            // the track.
            double[] ys = String.valueOf(sleeperType).contains("i-block") ? new double[]{-trackGauge / 2, trackGauge / 2} : new double[]{0};
            // The positive-spacing test keeps a zero or negative spacing from looping forever.
            for (double x = -40; sleeperSpacing > 0 && x <= trainLength + 40; x += sleeperSpacing) {
                for (double y : ys) {
                    Box b = box(sleeperWidth, sleeperLength, sleeperHeight, mat);
                    // Each sleeper's top touches the rail underside.
                    at(b, x, y, -railHeight - sleeperHeight / 2);
                    getChildren().add(b);
                }
            }
        }
    }

    // ballast bed from the sleeper soffit down to the ground
    public static class TNE_GO_Base3D extends GO3D {

        public TNE_GO_Base3D(double trackGauge, double trainLength, double groundHeight, double sleeperHeight, double railHeight, TreeItem<TNE_DataCellItem> treeNode) {
            super("TNE_Base3D", Color.rgb(140, 130, 115), true, null, treeNode);
            getStyleClass().add("TNE_3dTrack");
            // top is the sleeper underside. bottom is the ground, but at least 5 cm below top.
            double top = -railHeight - sleeperHeight, bottom = Math.min(groundHeight, top - 0.05);
            // The half-width at the top is half the gauge plus 1.2 m, and the sides fall 1.5 m
            // across per 1 m down. Example: gauge 1.435, top -0.35 and bottom -1.0 give w ≈ 1.92
            // and slope ≈ 2.89.
            double w = trackGauge / 2 + 1.2, slope = w + 1.5 * (top - bottom);
            getChildren().add(prism(new double[]{-slope, bottom, -w, top, w, top, slope, bottom}, -40, trainLength + 40, true, mat));
        }
    }

    // direction of travel arrow (towards -x) of the given length, gap in front of the train, lateral position and height
    public static class TNE_GO_Arrow3D extends Group {

        public TNE_GO_Arrow3D(double length, double gap, double y, double z, String label) {
            Color colour = Color.rgb(0, 140, 60);
            Group a = arrow(length, 0.08, mat(colour));
            // Turning 180 degrees about Y points the +x arrow towards -x.
            a.getTransforms().add(new Rotate(180, Rotate.Y_AXIS));
            at(a, -gap, y, z);
            Text text = new Text(label);
            text.setFont(Font.font(10));
            text.setFill(colour);
            Group t = new Group(text);
            // The label sits at the arrow tip, 0.3 m higher.
            Point3D q = p(-gap - length, y, z + 0.3);
            // Scaling by 0.04 makes the 10 px font about 0.4 scene units tall.
            t.getTransforms().addAll(new Translate(q.getX(), q.getY(), q.getZ()), new Scale(0.04, 0.04, 0.04));
            getChildren().addAll(a, t);
            getStyleClass().add("TNE_3dArrow");
        }
    }

    // x, y and z axes at the origin: each child is a group of the arrow (child 0) and its label anchor (child 1)
    public static class TNE_GO_Axes3D extends Group {

        public TNE_GO_Axes3D() {
            Color[] colours = {Color.RED, Color.GREEN, Color.BLUE};
            // The rotations leave x as it is and turn the +x arrow onto model +y (JavaFX -Z) and
            // model +z (JavaFX -Y).
            Rotate[] rotations = {new Rotate(0, Rotate.Y_AXIS), new Rotate(90, Rotate.Y_AXIS), new Rotate(-90, Rotate.Z_AXIS)};
            for (int i = 0; i < 3; i++) {
                Group anchor = new Group();
                // The label anchor sits 0.2 beyond the tip of the unit arrow.
                at(anchor, 1.2, 0, 0);
                Group axis = new Group(arrow(1, 0.03, mat(colours[i])), anchor);
                axis.getTransforms().add(rotations[i]);
                getChildren().add(axis);
            }
            getStyleClass().add("TNE_3dAxes");
        }
    }

    // boxes and spheres of the <objects3D> section of an objects XML file (see TNE_ModelViewObject.arbAssembly)
    public static class TNE_GO_Custom3D extends Group {

        public TNE_GO_Custom3D(String objectsFile) {
            getStyleClass().add("TNE_3dArbitraryObject");
            if (objectsFile == null || objectsFile.isEmpty()) return;
            // A null list means nothing was read, and the group stays empty.
            ArrayList<arbAssembly> assList = arbAssembly.readXML(objectsFile, "objects3D");
            if (assList == null) return;
            PhongMaterial m = mat(Color.rgb(170, 170, 160));
            for (arbAssembly eachAss : assList) {
                // Every object of an assembly is repeated at each x listed for that assembly.
                for (double posx : eachAss.posx) {
                    for (arbAssembly.arbObject o : eachAss.objects) {
                        Shape3D s;
                        if (o.type.equals("box")) {
                            s = box(o.dimx, o.dimy, o.dimz, m);
                            // The rotation about X acts first, then the one about JavaFX Y, which
                            // is the model vertical.
                            s.getTransforms().addAll(new Rotate(o.rotz, Rotate.Y_AXIS), new Rotate(o.rotx, Rotate.X_AXIS));
                        } else if (o.type.equals("sphere")) {
                            s = sphere(o.radius, m);
                        } else {
                            continue;
                        }
                        // Object x is an offset from the assembly's x.
                        at(s, posx + o.posx, o.posy, o.posz);
                        getChildren().add(s);
                    }
                }
            }
        }
    }

    // 2D label kept over its 3D anchor node (in the label overlay of TNE_3dAnchor)
    public static class TNE_GO_3D_label extends Label {

        final Node anchor;

        public TNE_GO_3D_label(Node anchor, String text) {
            super(text);
            this.anchor = anchor;
            getStyleClass().add("TNE_3dLabel");
            setMouseTransparent(true);
        }

        public void update() {
            // Without a scene or an overlay parent there is nothing to place.
            if (anchor.getScene() == null || getParent() == null) return;
            boolean show = true;
            for (Node n = anchor; n != null; n = n.getParent()) {
                // The label is hidden if the anchor or any ancestor is invisible.
                if (!n.isVisible()) show = false;
            }
            // The camera looks along its +Z axis, so a point with camera-space z at or below 0 is
            // behind it.
            if (camera != null && camera.sceneToLocal(anchor.localToScene(Point3D.ZERO)).getZ() <= 0) show = false; // behind the camera
            // Passing true carries the point through the SubScene and its camera to the root
            // scene, so it gives the projected 2D position.
            Point3D s = anchor.localToScene(Point3D.ZERO, true);
            Point2D q = getParent().sceneToLocal(s.getX(), s.getY());
            if (q == null) return;
            setTranslateX(q.getX() + 4);
            setTranslateY(q.getY() - 20);
            // The label is hidden through opacity only, so it keeps its place in the overlay.
            setOpacity(show ? 1 : 0);
        }
    }
}
