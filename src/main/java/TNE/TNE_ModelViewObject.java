/*
 * Builds the 2D side-view JavaFX shapes of a train model (car bodies, wheels, point, line, area
 * and box sources, rails, base and sleepers) and keeps them in step with the model tree and the
 * Derby database. Each shape stores its dimensions in metres and converts them to pixels in its
 * draw method with FXMLDocumentController.scaleFactor. Screen y grows downward, so a height h is
 * drawn at vehMaxHeight minus h. When flipVehicle is set, x is mirrored across the vehicle length.
 * update(value, parameter) changes one stored field and redraws. The static
 * updateAllGraphicInstances and updateInstanceGraphics find tree items by database ID and push a
 * change to both their 2D and 3D objects. Clicking a shape selects its tree item, and Custom
 * shapes come from an XML file read into arbAssembly lists.
 */
package TNE;

import static TNE.FXMLDocumentController.TNEprint;
import static TNE.TrainNoiseExpert.TNEcontroller;

import TNE.FXMLDocumentController.TNE_DataCellItem;
import TNE.FXMLDocumentController.defFilePath;
import TNE.TNE_3dModelViewObject.TNE_GO_3D_label;
import TNE.TNE_3dModelViewObject.TNE_GO_Area3D;
import TNE.TNE_3dModelViewObject.TNE_GO_Barrier3D;
import TNE.TNE_3dModelViewObject.TNE_GO_Box3D;
import TNE.TNE_3dModelViewObject.TNE_GO_CarBody3D;
import TNE.TNE_3dModelViewObject.TNE_GO_Line3D;
import TNE.TNE_3dModelViewObject.TNE_GO_PointSource3D;
import TNE.TNE_3dModelViewObject.TNE_GO_Rec3D;
import TNE.TNE_3dModelViewObject.TNE_GO_Wheel3D;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Only a holder for static nested shape classes and static helpers; it has no instance state of
 * its own.
 */
public class TNE_ModelViewObject {

    /**
     * A Group translated to the source position, so every child is drawn in a frame whose origin
     * is the source: the style shapes first, then a small marker circle.
     */
    public static class TNE_GO_Point extends Group {

        /**
         * All numeric fields are in metres, unscaled; OBJECTSFILE is passed to TNE_GO_Custom only
         * when graphicStyle is "Custom".
         */
        String OBJECTSFILE;
        double distanceFromFront, sourceHeight;
        double vehMaxHeight;
        String graphicStyle;
        double vehLength;
        /**
         * enabled picks which one of the TNE_activeSource and TNE_inactiveSource style classes the
         * marker carries.
         */
        boolean flipVehicle, enabled;
        /**
         * treeNode is the item a click selects and the source of the tooltip text.
         */
        TreeItem treeNode;

        /**
         * draw runs before the handlers are attached, and draw itself also calls addMouseCursor,
         * so the hover handlers are set twice here with the same tree item.
         */
        public TNE_GO_Point(double distanceFromFront, double sourceHeight, double vehMaxHeight, String graphicStyle, String OBJECTSFILE, boolean enabled, double vehLength, boolean flipVehicle, TreeItem treeNode) {

            this.sourceHeight = sourceHeight;
            this.distanceFromFront = distanceFromFront;
            this.vehMaxHeight = vehMaxHeight;
            this.graphicStyle = graphicStyle;
            this.OBJECTSFILE = OBJECTSFILE;
            this.enabled = enabled;
            this.vehLength = vehLength;
            this.flipVehicle = flipVehicle;

            this.treeNode = treeNode;

            draw();

            this.setOnMouseClicked(TNE_ObjectClick(treeNode, this));
            addMouseCursor(this, treeNode);
        }

        /**
         * Clearing the children first lets a style change redraw from nothing instead of stacking
         * the new shapes on the old ones.
         */
        public final void draw() {
            this.getChildren().clear();

            // The marker is 0.4 m across in model units; with scaleFactor 10 its radius is 2 px.
            double pointDiameter$ = 0.4 * FXMLDocumentController.scaleFactor;
            double distanceFromFront$ = distanceFromFront * FXMLDocumentController.scaleFactor;
            double vehMaxHeight$ = vehMaxHeight * FXMLDocumentController.scaleFactor;
            double sourceHeight$ = sourceHeight * FXMLDocumentController.scaleFactor;

            // A flipped vehicle measures x from its rear: vehLength 20, distanceFromFront 3,
            // scaleFactor 10 gives 170 px instead of 30 px.
            this.setTranslateX(flipVehicle ? (vehLength - distanceFromFront) * FXMLDocumentController.scaleFactor : distanceFromFront$);
            // The pane's top is at vehMaxHeight, so height becomes a downward offset: vehMaxHeight
            // 5, sourceHeight 4.5, scaleFactor 10 gives y = 5 px.
            this.setTranslateY(vehMaxHeight$ - sourceHeight$);

            // Any style that matches no case draws only the marker; a null style throws
            // NullPointerException, because a switch on a String dereferences it.
            switch (graphicStyle) {
                case "Pantograph 1":
                    // The pantograph reaches a fixed 5.7 m above height zero, whatever the source
                    // height is.
                    double pantoHeight$ = 5.7d * FXMLDocumentController.scaleFactor;
                    // The translateY applied in the loop below cancels the group's own translateY,
                    // so these y values are measured from the pane top. One end sits 3 m below the
                    // top, the head bar sits at 5.7 m above height zero, and the two arms bend at
                    // the midway y, 2.1 m and 1.7 m ahead. Example: vehMaxHeight 7 and scaleFactor
                    // 10 put the ends at y 30 and y 13, with the knee at y 21.5.
                    Line[] pantoLines = new Line[]{
                        // lower line
                        new Line(flipXlocal(0), 3d * FXMLDocumentController.scaleFactor, flipXlocal(2.1d * FXMLDocumentController.scaleFactor), (vehMaxHeight$ - pantoHeight$ + 3d * FXMLDocumentController.scaleFactor) / 2),
                        new Line(flipXlocal(2.1d * FXMLDocumentController.scaleFactor), (vehMaxHeight$ - pantoHeight$ + 3d * FXMLDocumentController.scaleFactor) / 2, flipXlocal(0), vehMaxHeight$ - pantoHeight$),
                        new Line(flipXlocal(0), vehMaxHeight$ - pantoHeight$, flipXlocal(-0.4d * FXMLDocumentController.scaleFactor), vehMaxHeight$ - pantoHeight$),
                        // upper line
                        new Line(flipXlocal(0), 3d * FXMLDocumentController.scaleFactor, flipXlocal(1.7d * FXMLDocumentController.scaleFactor), (vehMaxHeight$ - pantoHeight$ + 3d * FXMLDocumentController.scaleFactor) / 2),
                        new Line(flipXlocal(1.7d * FXMLDocumentController.scaleFactor), (vehMaxHeight$ - pantoHeight$ + 3d * FXMLDocumentController.scaleFactor) / 2, flipXlocal(0), vehMaxHeight$ - pantoHeight$),
                        new Line(flipXlocal(0), vehMaxHeight$ - pantoHeight$, flipXlocal(0.4d * FXMLDocumentController.scaleFactor), vehMaxHeight$ - pantoHeight$)};

                    // Each line gets the opposite of the group's y shift, so the pantograph stays
                    // pinned vertically while still following the group in x.
                    for (int i = 0; i < pantoLines.length; i++) {
                        pantoLines[i].setTranslateY(sourceHeight$ - vehMaxHeight$);
                        pantoLines[i].getStyleClass().add("TNE_arbitrary");
                        this.getChildren().add(pantoLines[i]);
                    }
                    break;

                // This style uses the same geometry with the knees and the head bar mirrored in
                // local x; flipXlocal can mirror it once more for a flipped vehicle.
                case "Pantograph 1 rev":
                    double pantoHeightrev$ = 5.7d * FXMLDocumentController.scaleFactor;

                    Line[] pantoLinesrev = new Line[]{
                        // lower line
                        new Line(flipXlocal(0), 3d * FXMLDocumentController.scaleFactor, flipXlocal(-2.1d * FXMLDocumentController.scaleFactor), (vehMaxHeight$ - pantoHeightrev$ + 3d * FXMLDocumentController.scaleFactor) / 2),
                        new Line(flipXlocal(-2.1d * FXMLDocumentController.scaleFactor), (vehMaxHeight$ - pantoHeightrev$ + 3d * FXMLDocumentController.scaleFactor) / 2, flipXlocal(0), vehMaxHeight$ - pantoHeightrev$),
                        new Line(flipXlocal(0), vehMaxHeight$ - pantoHeightrev$, flipXlocal(0.4d * FXMLDocumentController.scaleFactor), vehMaxHeight$ - pantoHeightrev$),
                        // upper line
                        new Line(flipXlocal(0), 3d * FXMLDocumentController.scaleFactor, flipXlocal(-1.7d * FXMLDocumentController.scaleFactor), (vehMaxHeight$ - pantoHeightrev$ + 3d * FXMLDocumentController.scaleFactor) / 2),
                        new Line(flipXlocal(-1.7d * FXMLDocumentController.scaleFactor), (vehMaxHeight$ - pantoHeightrev$ + 3d * FXMLDocumentController.scaleFactor) / 2, flipXlocal(0), vehMaxHeight$ - pantoHeightrev$),
                        new Line(flipXlocal(0), vehMaxHeight$ - pantoHeightrev$, flipXlocal(-0.4d * FXMLDocumentController.scaleFactor), vehMaxHeight$ - pantoHeightrev$)};

                    for (int i = 0; i < pantoLinesrev.length; i++) {
                        pantoLinesrev[i].setTranslateY(sourceHeight$ - vehMaxHeight$);
                        pantoLinesrev[i].getStyleClass().add("TNE_arbitrary");
                        this.getChildren().add(pantoLinesrev[i]);
                    }
                    break;

                // A vertical bar 0.8 m tall and 0.1 m wide, with a 0.1 m-radius circle at each
                // end, centred on the source origin.
                case "Handrail 1":
                    Circle hrc1 = new Circle(0, 0.4 * FXMLDocumentController.scaleFactor, 0.1 * FXMLDocumentController.scaleFactor);
                    Circle hrc2 = new Circle(0, -0.4 * FXMLDocumentController.scaleFactor, 0.1 * FXMLDocumentController.scaleFactor);

                    Rectangle hrr = new Rectangle(-0.05 * FXMLDocumentController.scaleFactor, -0.4 * FXMLDocumentController.scaleFactor, 0.1 * FXMLDocumentController.scaleFactor, 0.8 * FXMLDocumentController.scaleFactor);
                    this.getChildren().addAll(new Node[]{hrc1, hrc2, hrr});
                    hrc1.getStyleClass().add("TNE_arbitrary");
                    hrc2.getStyleClass().add("TNE_arbitrary");
                    hrr.getStyleClass().add("TNE_arbitrary");
                    break;

                // The XML file is read again on every draw. The custom shapes use the point as
                // their origin, because this constructor leaves their own offsets at zero.
                case "Custom":
                    TNE_GO_Custom arb = new TNE_GO_Custom(OBJECTSFILE, flipVehicle);
                    this.getChildren().add(arb);
                    break;
            }

            // The marker is added after the style shapes, so it paints on top of them.
            Circle pointCircle = new Circle(pointDiameter$ / 2);
            this.getChildren().add(pointCircle);
            pointCircle.getStyleClass().add("TNE_point");

            // add followed by removeAll of the other class leaves the marker carrying only one of
            // the two state classes.
            if (!enabled) {
                pointCircle.getStyleClass().add("TNE_inactiveSource");
                pointCircle.getStyleClass().removeAll("TNE_activeSource");
            } else {
                pointCircle.getStyleClass().add("TNE_activeSource");
                pointCircle.getStyleClass().removeAll("TNE_inactiveSource");
            }

            addMouseCursor(this, treeNode);
        }

        /**
         * Keys match database column names. Position keys only move the group, GRAPHICSTYLE
         * redraws everything, and unknown keys are ignored. Non-numeric values for numeric keys
         * throw NumberFormatException from Double.parseDouble.
         */
        public void update(String myValue, String myParameter) {
            switch (myParameter) {
                // The flip rule here is the same as in draw, so a moved source lands where a full
                // redraw would put it.
                case "XPOSITION":
                    this.distanceFromFront = Double.parseDouble(myValue);
                    double distanceFromFront$ = distanceFromFront * FXMLDocumentController.scaleFactor;
                    this.setTranslateX(flipVehicle ? (vehLength - distanceFromFront) * FXMLDocumentController.scaleFactor : distanceFromFront$);
                    break;

                case "ZPOSITION":
                    this.sourceHeight = Double.parseDouble(myValue);
                    double vehMaxHeight$ = vehMaxHeight * FXMLDocumentController.scaleFactor;
                    double sourceHeight$ = sourceHeight * FXMLDocumentController.scaleFactor;
                    this.setTranslateY(vehMaxHeight$ - sourceHeight$);

                    break;
                // Only the group translation changes here; child shapes keep the geometry from the
                // last draw, which used the old vehMaxHeight.
                case "VEHMAXHEIGHT":
                    this.vehMaxHeight = Double.parseDouble(myValue);
                    vehMaxHeight$ = vehMaxHeight * FXMLDocumentController.scaleFactor;
                    sourceHeight$ = sourceHeight * FXMLDocumentController.scaleFactor;
                    this.setTranslateY(vehMaxHeight$ - sourceHeight$);
                    break;

                case "GRAPHICSTYLE":
                    this.graphicStyle = myValue;
                    this.draw();
                    break;

                // lookupAll matches only nodes carrying TNE_point, which is the marker circle;
                // nothing in this class removes selectedModelItem again.
                case "SELECT":
                    for (Node eachPoint : this.lookupAll(".TNE_point")) {
                        eachPoint.getStyleClass().add("selectedModelItem");
                    }
                    break;

                // The marker is restyled in place, so toggling enabled doesn't rebuild the
                // pantograph or custom shapes.
                case "ENABLED":
                    this.enabled = Boolean.parseBoolean(myValue);
                    for (Node eachPoint : this.lookupAll(".TNE_point")) {
                        if (!enabled) {
                            eachPoint.getStyleClass().add("TNE_inactiveSource");
                            eachPoint.getStyleClass().removeAll("TNE_activeSource");
                        } else {
                            eachPoint.getStyleClass().add("TNE_activeSource");
                            eachPoint.getStyleClass().removeAll("TNE_inactiveSource");
                        }
                    }
                    break;
            }
        }

        private double flipX(double X) {
            double vehLength$ = vehLength * FXMLDocumentController.scaleFactor;
            return flipVehicle ? vehLength$ - X : X;
        }

        /**
         * The group already sits at the source x, so mirroring about the local origin is enough to
         * flip shapes drawn inside it.
         */
        private double flipXlocal(double X) {
            return flipVehicle ? -X : X;
        }

    }

    /**
     * A rectangle centred on (distanceFromFront, sourceHeight) with size areaLength by areaHeight;
     * the Box and Line subclasses reuse it with a different CSS class, or a fixed height for Line.
     */
    public static class TNE_GO_Area extends Rectangle {

        double areaLength, areaHeight, distanceFromFront, distanceFromCentre;
        double sourceHeight;
        double vehMaxHeight;
        boolean enabled;
        double vehLength;
        boolean flipVehicle;
        /**
         * The default is overwritten by the constructor; the short constructor passes the same
         * value, "TNE_area".
         */
        String cssStyle = "TNE_area";
        TreeItem treeNode;

        /**
         * Delegates with cssStyle "TNE_area", so a plain area and a box differ only in that CSS
         * class.
         */
        public TNE_GO_Area(double areaLength, double areaHeight, double distanceFromFront, double distanceFromCentre, double sourceHeight, double vehMaxHeight, boolean enabled, double vehLength, boolean flipVehicle, TreeItem treeNode) {
            this(areaLength, areaHeight, distanceFromFront, distanceFromCentre, sourceHeight, vehMaxHeight, enabled, vehLength, flipVehicle, treeNode, "TNE_area");
        }

        public TNE_GO_Area(double areaLength, double areaHeight, double distanceFromFront, double distanceFromCentre, double sourceHeight, double vehMaxHeight, boolean enabled, double vehLength, boolean flipVehicle, TreeItem treeNode, String cssStyle) {
            this.areaLength = areaLength;
            this.areaHeight = areaHeight;
            this.distanceFromFront = distanceFromFront;
            this.distanceFromCentre = distanceFromCentre;
            this.sourceHeight = sourceHeight;
            this.vehMaxHeight = vehMaxHeight;
            this.treeNode = treeNode;
            this.cssStyle = cssStyle;
            this.enabled = enabled;
            this.vehLength = vehLength;
            this.flipVehicle = flipVehicle;

            draw();

            this.setOnMouseClicked(TNE_ObjectClick(treeNode, this));
            addMouseCursor(this, treeNode);
        }

        /**
         * The stored centre is turned into a top-left corner. Example: length 2, height 1,
         * distanceFromFront 5, sourceHeight 2, vehMaxHeight 5, scaleFactor 10, not flipped gives x
         * 40, y 25, width 20 and height 10.
         */
        public final void draw() {

            double areaLength$ = areaLength * FXMLDocumentController.scaleFactor;
            double areaHeight$ = areaHeight * FXMLDocumentController.scaleFactor;
            double vehMaxHeight$ = vehMaxHeight * FXMLDocumentController.scaleFactor;
            // The flip is applied to the scaled centre before half the length is taken off, so a
            // flipped rectangle stays centred on the mirrored position.
            double distanceFromFront$ = flipX(distanceFromFront * FXMLDocumentController.scaleFactor);
            double sourceHeight$ = sourceHeight * FXMLDocumentController.scaleFactor;

            this.setWidth(areaLength$);
            this.setHeight(areaHeight$);
            this.setY(vehMaxHeight$ - areaHeight$ / 2 - sourceHeight$);
            this.setX(distanceFromFront$ - areaLength$ / 2);
            this.getStyleClass().add(cssStyle);

            if (!enabled) {
                this.getStyleClass().add("TNE_inactiveSource");
                this.getStyleClass().removeAll("TNE_activeSource");
            } else {
                this.getStyleClass().add("TNE_activeSource");
                this.getStyleClass().removeAll("TNE_inactiveSource");
            }
        }

        /**
         * Each case stores one field. draw runs after the switch for every key, even an unknown
         * one, so the shape always matches its fields afterwards.
         */
        public void update(String myValue, String myParameter) {
            switch (myParameter) {
                case "XPOSITION":
                    this.distanceFromFront = Double.parseDouble(myValue);
                    break;

                case "YPOSITION":
                    this.distanceFromCentre = Double.parseDouble(myValue);
                    break;

                case "ZPOSITION":
                    this.sourceHeight = Double.parseDouble(myValue);
                    break;
                case "XLENGTH":
                    this.areaLength = Double.parseDouble(myValue);
                    break;

                case "ZHEIGHT":
                    this.areaHeight = Double.parseDouble(myValue);
                    break;

                case "VEHMAXHEIGHT":
                    this.vehMaxHeight = Double.parseDouble(myValue);
                    break;

                case "SELECT":
                    this.getStyleClass().add("selectedModelItem");
                    break;

                case "ENABLED":
                    this.enabled = Boolean.parseBoolean(myValue);
                    break;
            }
            draw();
        }

        /**
         * Reads XLENGTH and ZHEIGHT from row dataID of the table named areaorbox + "SOURCEDATA".
         * It applies them to every source tree item whose dbID equals myID, in every situation and
         * vehicle. The row is read once and reused for all matches.
         */
        public void recreate(int dataID, int myID, String areaorbox) {
            Connection con1 = null;
            Statement stmt1 = null;
            ResultSet rs1 = null;

            try {
                String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
                con1 = DriverManager.getConnection(url, "", "");
                stmt1 = con1.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                rs1 = stmt1.executeQuery("SELECT * FROM " + areaorbox + "SOURCEDATA WHERE ID=" + dataID);
                rs1.first();

                // The tree layout assumed throughout: situation child 0 is the train, whose
                // children are vehicles; vehicle children 0 to 4 hold wheelsets, point, line, area
                // and box sources.
                for (TreeItem<TNE_DataCellItem> sitItem : TrainNoiseExpert.TNEcontroller.TNE_TreeView.getRoot().getChildren()) {
                    TreeItem<TNE_DataCellItem> trainItem = sitItem.getChildren().get(0);

                    for (TreeItem<TNE_DataCellItem> vehItem : trainItem.getChildren()) {
                        // "BOX" maps to index 4, "AREA" to 3, and any other value to the line
                        // sources at index 2.
                        TreeItem<TNE_DataCellItem> sourcesItem = vehItem.getChildren().get(areaorbox.equals("BOX") ? 4 : areaorbox.equals("AREA") ? 3 : 2);

                        for (TreeItem<TNE_DataCellItem> sourceItem : sourcesItem.getChildren()) {
                            // Box and line shapes are TNE_GO_Area subclasses, so the cast holds
                            // for all three source types; fields are set directly and draw is
                            // called, skipping update.
                            if (sourceItem.getValue().dbID == myID) {
                                ((TNE_GO_Area) sourceItem.getValue().graphicObj2D).areaLength = rs1.getDouble("XLENGTH");
                                ((TNE_GO_Area) sourceItem.getValue().graphicObj2D).areaHeight = rs1.getDouble("ZHEIGHT");
                                ((TNE_GO_Area) sourceItem.getValue().graphicObj2D).draw();
                            }
                        }
                    }
                }
            } catch (SQLException err) {
                TNEprint(err.getMessage());
            } finally {
                try {
                    if (rs1 != null) {
                        rs1.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (stmt1 != null) {
                        stmt1.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (con1 != null) {
                        con1.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        private double flipX(double X) {
            double vehLength$ = vehLength * FXMLDocumentController.scaleFactor;
            return flipVehicle ? vehLength$ - X : X;
        }

    }

    /**
     * Same geometry as an area, but with the "TNE_box" class. The click handler set here replaces
     * the superclass one with an identical handler.
     */
    public static class TNE_GO_Box extends TNE_GO_Area {

        public TNE_GO_Box(double areaLength, double areaHeight, double distanceFromFront, double distanceFromCentre, double sourceHeight, double vehMaxHeight, boolean enabled, double vehLength, boolean flipVehicle, TreeItem treeNode) {
            super(areaLength, areaHeight, distanceFromFront, distanceFromCentre, sourceHeight, vehMaxHeight, enabled, vehLength, flipVehicle, treeNode, "TNE_box");

            this.setOnMouseClicked(TNE_ObjectClick(treeNode, this));
        }
    }

    /**
     * A line source drawn as a bar fixed at 0.1 m high; lineLength is stored as areaLength, so
     * XLENGTH updates change its length.
     */
    public static class TNE_GO_Line extends TNE_GO_Area {

        public TNE_GO_Line(double lineLength, double distanceFromFront, double distanceFromCentre, double sourceHeight, double vehMaxHeight, boolean enabled, double vehLength, boolean flipVehicle, TreeItem treeNode) {
            super(lineLength, 0.1d, distanceFromFront, distanceFromCentre, sourceHeight, vehMaxHeight, enabled, vehLength, flipVehicle, treeNode, "TNE_line");

            this.setOnMouseClicked(TNE_ObjectClick(treeNode, this));
        }
    }

    /**
     * A circle standing on height zero (y = vehMaxHeight scaled), centred at the wheel's distance
     * from the front.
     */
    public static class TNE_GO_Wheel extends Circle {

        double wheelDiameter, distanceFromFront;
        double vehMaxHeight;
        double vehLength;
        boolean flipVehicle, enabled;
        TreeItem treeNode;

        public TNE_GO_Wheel(double wheelDiameter, double distanceFromFront, double vehMaxHeight, boolean enabled, double vehLength, boolean flipVehicle, TreeItem treeNode) {
            this.wheelDiameter = wheelDiameter;
            this.distanceFromFront = distanceFromFront;
            this.vehMaxHeight = vehMaxHeight;
            this.treeNode = treeNode;
            this.enabled = enabled;
            this.vehLength = vehLength;
            this.flipVehicle = flipVehicle;

            draw();

            this.setOnMouseClicked(TNE_ObjectClick(treeNode, this));
            addMouseCursor(this, treeNode);
        }

        /**
         * The flip happens in metres before scaling, which gives the same x as mirroring the
         * scaled value.
         */
        public final void draw() {

            double wheelDiameter$ = wheelDiameter * FXMLDocumentController.scaleFactor;
            double distanceFromFront$ = (flipVehicle ? vehLength - distanceFromFront : distanceFromFront) * FXMLDocumentController.scaleFactor;
            double vehMaxHeight$ = vehMaxHeight * FXMLDocumentController.scaleFactor;

            this.setCenterX(distanceFromFront$);
            // The centre is half a diameter above height zero, so the wheel touches it: diameter
            // 0.9, vehMaxHeight 5, scaleFactor 10 gives centerY 45.5 and radius 4.5, with the
            // bottom at 50.
            this.setCenterY(vehMaxHeight$ - wheelDiameter$ / 2);
            this.setRadius(wheelDiameter$ / 2);
            this.getStyleClass().add("TNE_wheel");

            if (!enabled) {
                this.getStyleClass().add("TNE_inactiveSource");
                this.getStyleClass().removeAll("TNE_activeSource");
            } else {
                this.getStyleClass().add("TNE_activeSource");
                this.getStyleClass().removeAll("TNE_inactiveSource");
            }
        }

        /**
         * Same pattern as the area update: store one field, then redraw for any key.
         */
        public void update(String myValue, String myParameter) {
            switch (myParameter) {
                case "DISTANCEFROMFRONT":
                    this.distanceFromFront = Double.parseDouble(myValue);
                    break;
                case "DIAMETER":
                    this.wheelDiameter = Double.parseDouble(myValue);
                    break;
                case "VEHMAXHEIGHT":
                    this.vehMaxHeight = Double.parseDouble(myValue);
                    break;
                case "SELECT":
                    this.getStyleClass().add("selectedModelItem");
                    break;
                case "ENABLED":
                    this.enabled = Boolean.parseBoolean(myValue);
                    break;
            }
            draw();
        }

        /**
         * Reads DIAMETER from row dataID of WHEELSETDATA and sends it through update, so each
         * wheel whose tree item has dbID myID redraws; wheelsets sit at vehicle child index 0.
         */
        public void recreate(int dataID, int myID) {
            Connection con1 = null;
            Statement stmt1 = null;
            ResultSet rs1 = null;

            try {
                String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
                con1 = DriverManager.getConnection(url, "", "");
                stmt1 = con1.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                rs1 = stmt1.executeQuery("SELECT * FROM WHEELSETDATA WHERE ID=" + dataID);
                rs1.first();

                for (TreeItem<TNE_DataCellItem> sitItem : TrainNoiseExpert.TNEcontroller.TNE_TreeView.getRoot().getChildren()) {
                    TreeItem<TNE_DataCellItem> trainItem = sitItem.getChildren().get(0);

                    for (TreeItem<TNE_DataCellItem> vehItem : trainItem.getChildren()) {
                        TreeItem<TNE_DataCellItem> wheelsetsItem = vehItem.getChildren().get(0);

                        for (TreeItem<TNE_DataCellItem> wheelItem : wheelsetsItem.getChildren()) {
                            if (wheelItem.getValue().dbID == myID) {
                                ((TNE_GO_Wheel) wheelItem.getValue().graphicObj2D).update(Double.toString(rs1.getDouble("DIAMETER")), "DIAMETER");
                            }
                        }
                    }
                }
            } catch (SQLException err) {
                TNEprint(err.getMessage());
            } finally {
                try {
                    if (rs1 != null) {
                        rs1.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (stmt1 != null) {
                        stmt1.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (con1 != null) {
                        con1.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A Group of primitives read from an XML file's "objects2D" section. Only line, circle and
     * rectangle objects are drawn; box and sphere entries are skipped in this view. Model z points
     * up, so it is negated for screen y.
     */
    public static class TNE_GO_Custom extends Group {

        String OBJECTSFILE;
        /**
         * Both offsets default to zero, which suits use inside a TNE_GO_Point whose group origin
         * is already the source.
         */
        double distanceFromFront = 0d, sourceHeight = 0d;
        boolean flipVehicle = false;

        public TNE_GO_Custom(String OBJECTSFILE, boolean flipVehicle) {
            this.OBJECTSFILE = OBJECTSFILE;
            this.flipVehicle = flipVehicle;

            draw();
        }

        /**
         * Places the shapes at absolute offsets and leaves flipVehicle false, so nothing is
         * mirrored.
         */
        public TNE_GO_Custom(String OBJECTSFILE, double distanceFromFront, double sourceHeight) {
            this.OBJECTSFILE = OBJECTSFILE;
            this.distanceFromFront = distanceFromFront;
            this.sourceHeight = sourceHeight;

            draw();
        }

        /**
         * Children aren't cleared here, so calling draw again on the same instance adds a second
         * copy. A missing file or failed parse returns quietly with nothing drawn.
         */
        public final void draw() {

            ArrayList<arbAssembly> assList = arbAssembly.readXML(OBJECTSFILE, "objects2D");
            if (assList == null) {
                return;
            }

            for (arbAssembly eachAss : assList) {
                // One Group is built for each posx value of the assembly and shifted by it. Only
                // object coordinates pass through flipXlocal; the assembly shift isn't mirrored.
                for (int i = 0; i < eachAss.posx.length; i++) {
                    Group assGroup = new Group();
                    assGroup.setTranslateX(eachAss.posx[i] * FXMLDocumentController.scaleFactor);
                    for (arbAssembly.arbObject eachObject : eachAss.objects) {
                        switch (eachObject.type.toLowerCase()) {
                            case "line":
                                // z is negated because screen y grows downward: posz 1,
                                // sourceHeight 0, scaleFactor 10 gives y −10, that is 10 px above
                                // the origin.
                                Line myLine = new Line(flipXlocal((eachObject.posx + distanceFromFront) * FXMLDocumentController.scaleFactor),
                                        -(eachObject.posz + sourceHeight) * FXMLDocumentController.scaleFactor,
                                        flipXlocal((eachObject.posx2 + distanceFromFront) * FXMLDocumentController.scaleFactor),
                                        -(eachObject.posz2 + sourceHeight) * FXMLDocumentController.scaleFactor);
                                myLine.getStyleClass().add("TNE_arbitrary");
                                assGroup.getChildren().add(myLine);
                                break;
                            case "circle":
                                Circle myCircle = new Circle(flipXlocal((eachObject.posx + distanceFromFront) * FXMLDocumentController.scaleFactor),
                                        -(eachObject.posz + sourceHeight) * FXMLDocumentController.scaleFactor,
                                        eachObject.radius * FXMLDocumentController.scaleFactor);
                                myCircle.getStyleClass().add("TNE_arbitrary");
                                assGroup.getChildren().add(myCircle);
                                break;
                            case "rectangle":
                                Rectangle myRect = new Rectangle(flipXlocal((eachObject.posx + distanceFromFront) * FXMLDocumentController.scaleFactor),
                                        -(eachObject.posz + sourceHeight) * FXMLDocumentController.scaleFactor,
                                        eachObject.dimx * FXMLDocumentController.scaleFactor, eachObject.dimz * FXMLDocumentController.scaleFactor);
                                // Moving back by half the size makes posx and posz the rectangle's
                                // centre: dimx 2 at scaleFactor 10 shifts it 10 px left.
                                myRect.setTranslateX(-eachObject.dimx * FXMLDocumentController.scaleFactor / 2d);
                                myRect.setTranslateY(-eachObject.dimz * FXMLDocumentController.scaleFactor / 2d);
                                myRect.getStyleClass().add("TNE_arbitrary");
                                assGroup.getChildren().add(myRect);
                                break;
                        }
                    }
                    this.getChildren().add(assGroup);
                }
            }
        }

        /**
         * Mirrors about the group origin, which for a point source is the source position itself.
         */
        private double flipXlocal(double X) {
            return flipVehicle ? -X : X;
        }
    }

    /**
     * The width is used as given, in pixels, while the height is scaled from metres; the caller
     * places the rail.
     */
    public static class drawRail extends Rectangle {

        public drawRail(double railLength, double railHeight, TreeItem treeNode) {
            double railHeight$ = railHeight * FXMLDocumentController.scaleFactor;
            this.setWidth(railLength);
            this.setHeight(railHeight$);
            this.getStyleClass().add("TNE_rail");
            this.setOnMouseClicked(TNE_ObjectClick(treeNode, this));
            addMouseCursor(this, treeNode);
        }

    }

    /**
     * The base's y is scaled and pushed down by a fixed 250 px, the same offset sleeperGroup uses:
     * baseY 0.2 at scaleFactor 10 gives y 252.
     */
    public static class drawBase extends Rectangle {

        public drawBase(double baseLength, double baseHeight, double baseY, TreeItem treeNode) {
            double railHeight$ = baseHeight * FXMLDocumentController.scaleFactor;
            this.setWidth(baseLength);
            this.setHeight(railHeight$);
            this.setY(baseY * FXMLDocumentController.scaleFactor + 250);
            this.getStyleClass().add("TNE_base");
            this.setOnMouseClicked(TNE_ObjectClick(treeNode, this));
            addMouseCursor(this, treeNode);
        }

    }

    /**
     * A vehicle outline polygon running between the floor line and the roof line. The upper-cased
     * graphicStyle chooses the end profile, and flipVehicle mirrors the whole outline across the
     * vehicle length.
     */
    public static class TNE_GO_CarBody extends Polygon {

        double floorHeight, roofHeight, vehMaxHeight, vehLength;
        String graphicStyle;
        boolean flipVehicle;

        /**
         * The tree item is used only for the click handler and tooltip; it isn't stored.
         */
        public TNE_GO_CarBody(double floorHeight, double roofHeight, double vehMaxHeight, double vehLength, String graphicStyle, boolean flipVehicle, TreeItem treeNode) {
            setPoints(floorHeight, roofHeight, vehMaxHeight, vehLength, graphicStyle, flipVehicle);
            this.getStyleClass().add("TNE_carbody");
            this.setOnMouseClicked(TNE_ObjectClick(treeNode, this));
            addMouseCursor(this, treeNode);

            draw();

        }

        /**
         * Besides storing the new values, this resizes the parent pane to the scaled length by max
         * height. The parent must be a Pane: any other parent throws ClassCastException, and a
         * missing parent throws NullPointerException.
         */
        public void updatePoints(double floorHeight, double roofHeight, double vehMaxHeight, double vehLength, String graphicStyle, boolean flipVehicle) {
            setPoints(floorHeight, roofHeight, vehMaxHeight, vehLength, graphicStyle, flipVehicle);
            double vehLength$ = vehLength * FXMLDocumentController.scaleFactor;
            double vehMaxHeight$ = vehMaxHeight * FXMLDocumentController.scaleFactor;

            Pane theParentPane = (Pane) (Object) this.getParent();
            theParentPane.setPrefSize(vehLength$, vehMaxHeight$);

            draw();
        }

        /**
         * Upper-casing makes style matching case-insensitive; a null style throws
         * NullPointerException here.
         */
        private void setPoints(double floorHeight, double roofHeight, double vehMaxHeight, double vehLength, String graphicStyle, boolean flipVehicle) {
            this.floorHeight = floorHeight;
            this.roofHeight = roofHeight;
            this.vehMaxHeight = vehMaxHeight;
            this.vehLength = vehLength;
            this.graphicStyle = graphicStyle.toUpperCase();
            this.flipVehicle = flipVehicle;

        }

        /**
         * Takes an already-scaled x, so the vehicle length is scaled before mirroring.
         */
        private double flipX(double X) {
            double vehLength$ = vehLength * FXMLDocumentController.scaleFactor;
            return flipVehicle ? vehLength$ - X : X;
        }

        /**
         * Every profile starts and ends on the floor line. Polygon closes the outline by itself,
         * so the floor edge is implied.
         */
        private void draw() {
            double floorHeight$ = floorHeight * FXMLDocumentController.scaleFactor;
            double roofHeight$ = roofHeight * FXMLDocumentController.scaleFactor;
            double vehLength$ = vehLength * FXMLDocumentController.scaleFactor;
            double vehMaxHeight$ = vehMaxHeight * FXMLDocumentController.scaleFactor;

            this.getPoints().clear();
            switch (graphicStyle) {
                // The nose sits 0.4 m in at floor level and rises 0.8 m at x 0, then slopes to the
                // roof a quarter of the length back: for 20 m at scaleFactor 10, the roof starts
                // at 50 px.
                case "SIMPLE_FRONT":
                    this.getPoints().addAll(new Double[]{
                        flipX(0.4d * FXMLDocumentController.scaleFactor), vehMaxHeight$ - floorHeight$,
                        flipX(0.0), vehMaxHeight$ - floorHeight$ - 0.8d * FXMLDocumentController.scaleFactor,
                        flipX(vehLength$ / 4), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$});
                    break;

                // The same nose formula, measured from the rear end; this is separate from
                // flipVehicle, which mirrors the result again.
                case "SIMPLE_REAR":
                    this.getPoints().addAll(new Double[]{
                        flipX(vehLength$ - 0.4d * FXMLDocumentController.scaleFactor), vehMaxHeight$ - floorHeight$,
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$ - 0.8d * FXMLDocumentController.scaleFactor,
                        flipX(vehLength$ - vehLength$ / 4), vehMaxHeight$ - roofHeight$,
                        flipX(0.0), vehMaxHeight$ - roofHeight$,
                        flipX(0.0), vehMaxHeight$ - floorHeight$});
                    break;

                // A vertical 0.5 m face, then a slope over 1 m up to roof level.
                case "SLOPED_FRONT":
                    this.getPoints().addAll(new Double[]{
                        flipX(0.0), vehMaxHeight$ - floorHeight$,
                        flipX(0.0), vehMaxHeight$ - floorHeight$ - 0.5d * FXMLDocumentController.scaleFactor,
                        flipX(1.0d * FXMLDocumentController.scaleFactor), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$});
                    break;

                case "SLOPED_REAR":
                    this.getPoints().addAll(new Double[]{
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$,
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$ - 0.5d * FXMLDocumentController.scaleFactor,
                        flipX(vehLength$ - 1.0d * FXMLDocumentController.scaleFactor), vehMaxHeight$ - roofHeight$,
                        flipX(0.0), vehMaxHeight$ - roofHeight$,
                        flipX(0.0), vehMaxHeight$ - floorHeight$});
                    break;

                // Both ends slope inward so the roof spans 6% to 94% of the length: a 20 m body
                // has its roof from 1.2 m to 18.8 m.
                case "TRAPEZIUM_1":
                    this.getPoints().addAll(new Double[]{
                        flipX(0.0), vehMaxHeight$ - floorHeight$,
                        flipX(0.0), vehMaxHeight$ - floorHeight$ - 0.5d * FXMLDocumentController.scaleFactor,
                        flipX(0.06 * vehLength$), vehMaxHeight$ - roofHeight$,
                        flipX(0.94 * vehLength$), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$ - 0.5d * FXMLDocumentController.scaleFactor,
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$});
                    break;

                // The inverse of TRAPEZIUM_1: the roof spans the full length and the lower corners
                // are set in by 3%.
                case "TRAPEZIUM_2":
                    this.getPoints().addAll(new Double[]{
                        flipX(0.03 * vehLength$), vehMaxHeight$ - floorHeight$,
                        flipX(0.03 * vehLength$), vehMaxHeight$ - floorHeight$ - 0.5d * FXMLDocumentController.scaleFactor,
                        flipX(0.0), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - roofHeight$,
                        flipX(0.97 * vehLength$), vehMaxHeight$ - floorHeight$ - 0.5d * FXMLDocumentController.scaleFactor,
                        flipX(0.97 * vehLength$), vehMaxHeight$ - floorHeight$});
                    break;

                // A cab step that sits 1 m below the roof from 1% to 5% of the length, then rises
                // to full roof height at 6%.
                case "BULLDOG_FRONT":
                    this.getPoints().addAll(new Double[]{
                        flipX(0.0), vehMaxHeight$ - floorHeight$,
                        flipX(0.01 * vehLength$), vehMaxHeight$ - roofHeight$ + 1.0d * FXMLDocumentController.scaleFactor,
                        flipX(0.05 * vehLength$), vehMaxHeight$ - roofHeight$ + 1.0d * FXMLDocumentController.scaleFactor,
                        flipX(0.06 * vehLength$), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$});

                    break;

                case "BULLDOG_REAR":
                    this.getPoints().addAll(new Double[]{
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$,
                        flipX(vehLength$ - 0.01 * vehLength$), vehMaxHeight$ - roofHeight$ + 1.0d * FXMLDocumentController.scaleFactor,
                        flipX(vehLength$ - 0.05 * vehLength$), vehMaxHeight$ - roofHeight$ + 1.0d * FXMLDocumentController.scaleFactor,
                        flipX(vehLength$ - 0.06 * vehLength$), vehMaxHeight$ - roofHeight$,
                        flipX(0.0), vehMaxHeight$ - roofHeight$,
                        flipX(0.0), vehMaxHeight$ - floorHeight$});
                    break;

                // Any unmatched style draws a plain rectangle from floor to roof over the full
                // length.
                default:
                    this.getPoints().addAll(new Double[]{
                        flipX(0.0), vehMaxHeight$ - floorHeight$,
                        flipX(0.0), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - roofHeight$,
                        flipX(vehLength$), vehMaxHeight$ - floorHeight$});

            }
        }

        /**
         * VEHMAXHEIGHT isn't handled here, so the baseline and the pane size stay as last set by
         * the constructor or updatePoints.
         */
        public void update(String myValue, String myParameter) {
            switch (myParameter) {
                case "VFLOORHEIGHT":
                    this.floorHeight = Double.parseDouble(myValue);
                    break;
                case "VROOFHEIGHT":
                    this.roofHeight = Double.parseDouble(myValue);
                    break;
                case "VLENGTH":
                    this.vehLength = Double.parseDouble(myValue);
                    break;
                case "GRAPHICSTYLE":
                    this.graphicStyle = myValue.toUpperCase();
                    break;
                case "FLIPVEHICLE":
                    this.flipVehicle = Boolean.parseBoolean(myValue);
                    break;
            }
            draw();
        }

        /**
         * For every vehicle in every situation's train, reads its VEHICLES row by tree dbID and
         * the VEHICLEDATA row named by its VEHICLEGROUP, then rebuilds the body and the pane
         * width.
         */
        public static void updateAll() {
            Connection con1 = null;
            Statement stmt1 = null, stmt2 = null;
            ResultSet rs1 = null, rs2 = null;

            try {
                String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
                con1 = DriverManager.getConnection(url, "", "");
                stmt1 = con1.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Two statements are used because running a new query on a Statement closes its
                // open ResultSet, and rs1 must stay readable while rs2 is read.
                stmt2 = con1.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                for (TreeItem<TNE_DataCellItem> sitItem : TrainNoiseExpert.TNEcontroller.TNE_TreeView.getRoot().getChildren()) {
                    TreeItem<TNE_DataCellItem> trainItem = sitItem.getChildren().get(0);
                    // select vehicles belonging to the train
                    for (TreeItem<TNE_DataCellItem> vehItem : trainItem.getChildren()) {

                        rs1 = stmt1.executeQuery("SELECT * FROM VEHICLES WHERE ID=" + vehItem.getValue().dbID);
                        rs1.first();
                        rs2 = stmt2.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID=" + rs1.getInt("VEHICLEGROUP"));
                        rs2.first();

                        TNE_GO_CarBody myCB = (TNE_GO_CarBody) vehItem.getValue().graphicObj2D;
                        // The max height is the roof plus 3 m of headroom: roof 4 m gives 7 m,
                        // which leaves room for roof-mounted sources above the body.
                        myCB.updatePoints(rs2.getDouble("VFLOORHEIGHT"), rs2.getDouble("VROOFHEIGHT"), rs2.getDouble("VROOFHEIGHT") + 3d, rs2.getDouble("VLENGTH"), rs1.getString("GRAPHICSTYLE"), rs1.getBoolean("FLIPVEHICLE"));

                        Pane myPane = (Pane) (Object) myCB.getParent();
                        // This replaces the width set in updatePoints so the pane also covers the
                        // gap behind the vehicle: 20 m plus a 1 m gap at scaleFactor 10 gives 210
                        // px.
                        myPane.setPrefWidth(rs2.getDouble("VLENGTH") * FXMLDocumentController.scaleFactor + rs1.getDouble("VREARGAP") * FXMLDocumentController.scaleFactor);

                    }
                }

            } catch (SQLException err) {
                FXMLDocumentController.TNEprint(err.getMessage());
            } finally {
                // Only the last result sets are closed here; earlier ones were closed when their
                // statement ran its next query.
                try {
                    if (rs1 != null) {
                        rs1.close();
                    }
                } catch (Exception e) {
                }

                try {
                    if (rs2 != null) {
                        rs2.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (stmt1 != null) {
                        stmt1.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (stmt2 != null) {
                        stmt2.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (con1 != null) {
                        con1.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Finds every tree item with dbID myID for the given type in every situation. Vehicles and
     * sources update their 2D shape with the raw value and their 3D object with x values shifted
     * by the train length before them. Barriers and receivers update only their 3D object.
     */
    public static void updateInstanceGraphics(String myValue, String myParameter, int myID, String graphictype) {

        int targetId = myID; // used for selected update and vehicles update
        // VEHICLE, BARRIER and RECEIVER keep index 0. For BARRIER and RECEIVER the vehicle loop
        // still scans the wheelset children, but no case in the inner switch matches them.
        int sourcetypeTreeIndex = 0;
        switch (graphictype) {
            case "WHEELSET":
                sourcetypeTreeIndex = 0;
                break;
            case "POINT":
                sourcetypeTreeIndex = 1;
                break;
            case "LINE":
                sourcetypeTreeIndex = 2;
                break;
            case "AREA":
                sourcetypeTreeIndex = 3;
                break;
            case "BOX":
                sourcetypeTreeIndex = 4;
                break;
        }

        for (TreeItem<TNE_DataCellItem> sitItem : TrainNoiseExpert.TNEcontroller.TNE_TreeView.getRoot().getChildren()) {
            TreeItem<TNE_DataCellItem> trainItem = sitItem.getChildren().get(0);

            // trainLength is the distance from the train's front to the front of the current
            // vehicle, and restarts at zero in each situation.
            double trainLength = 0d;

            // select vehicles belonging to the train
            for (TreeItem<TNE_DataCellItem> vehItem : trainItem.getChildren()) {
                String value3D = new String(myValue);
                // The 3D view places all vehicles in one train frame: after a 20 m vehicle with a
                // 1 m rear gap, a source at x 3 on the second vehicle gets 24 in 3D.
                if (myParameter.equals("XPOSITION") || myParameter.equals("DISTANCEFROMFRONT")) {
                    value3D = Double.toString(Double.parseDouble(value3D) + trainLength);
                }

                if (graphictype.equals("VEHICLE")) {
                    if (vehItem.getValue().dbID == targetId) {
                        ((TNE_GO_CarBody) vehItem.getValue().graphicObj2D).update(myValue, myParameter);
                        ((TNE_GO_CarBody3D) vehItem.getValue().graphicObj3D).update(value3D, myParameter);
                    }
                } else {

                    TreeItem<TNE_DataCellItem> sourcesItem = vehItem.getChildren().get(sourcetypeTreeIndex);

                    for (TreeItem<TNE_DataCellItem> sourceItem : sourcesItem.getChildren()) {
                        if (sourceItem.getValue().dbID == targetId) {
                            switch (graphictype) {
                                case "WHEELSET":
                                    ((TNE_GO_Wheel) sourceItem.getValue().graphicObj2D).update(myValue, myParameter);
                                    ((TNE_GO_Wheel3D) sourceItem.getValue().graphicObj3D).update(value3D, myParameter);
                                    // The 3D label is rebuilt from the first child of the updated
                                    // 3D wheel, so it follows the new geometry.
                                    TNE_GO_Wheel3D w3d = (TNE_GO_Wheel3D) sourceItem.getValue().graphicObj3D;
                                    sourceItem.getValue().setGO3Dlabel(new TNE_GO_3D_label((Node) w3d.getChildren().get(0), sourceItem.getValue().name.get()));
                                    break;
                                case "POINT":
                                    ((TNE_GO_Point) sourceItem.getValue().graphicObj2D).update(myValue, myParameter);
                                    ((TNE_GO_PointSource3D) sourceItem.getValue().graphicObj3D).update(value3D, myParameter);
                                    break;
                                case "LINE":
                                    ((TNE_GO_Line) sourceItem.getValue().graphicObj2D).update(myValue, myParameter);
                                    ((TNE_GO_Line3D) sourceItem.getValue().graphicObj3D).update(value3D, myParameter);
                                    break;
                                case "AREA":
                                    ((TNE_GO_Area) sourceItem.getValue().graphicObj2D).update(myValue, myParameter);
                                    ((TNE_GO_Area3D) sourceItem.getValue().graphicObj3D).update(value3D, myParameter);
                                    break;
                                case "BOX":
                                    ((TNE_GO_Area) sourceItem.getValue().graphicObj2D).update(myValue, myParameter);
                                    ((TNE_GO_Box3D) sourceItem.getValue().graphicObj3D).update(value3D, myParameter);
                                    break;
                            }
                        }
                    }
                }
                // increment trainlength for next vehicle
                int vehID = vehItem.getValue().dbID;
                // The offset grows with three database lookups for every vehicle, matched or not,
                // so each later vehicle still gets its correct offset.
                double rearGap = FXMLDocumentController.getdbValue_double("VEHICLES", "ID", Integer.toString(vehID), "VREARGAP");
                int this_VEHICLEGROUP = FXMLDocumentController.getdbValue_int("VEHICLES", "ID", Integer.toString(vehID), "VEHICLEGROUP");
                double vehLength = FXMLDocumentController.getdbValue_double("VEHICLEDATA", "ID", Integer.toString(this_VEHICLEGROUP), "VLENGTH");
                trainLength = trainLength + vehLength + rearGap;
            }

            TreeItem<TNE_DataCellItem> trackItem = sitItem.getChildren().get(1);
            TreeItem<TNE_DataCellItem> environmentItem = sitItem.getChildren().get(2);

            // Barriers get the raw value in 3D, with no train-length shift.
            for (TreeItem<TNE_DataCellItem> barrierItem : environmentItem.getChildren()) {

                if (barrierItem.getValue().dbID == targetId) {
                    switch (graphictype) {
                        case "BARRIER":
                            ((TNE_GO_Barrier3D) barrierItem.getValue().graphicObj3D).update(myValue, myParameter);
                            break;
                    }
                }
            }

            // Receivers sit at situation child 3; pass-by receivers are under its child 0 and
            // standstill receivers under child 1.
            TreeItem<TNE_DataCellItem> receiversItem = sitItem.getChildren().get(3);
            TreeItem<TNE_DataCellItem> passbyreceiversItem = receiversItem.getChildren().get(0);
            for (TreeItem<TNE_DataCellItem> recItem : passbyreceiversItem.getChildren()) {
                if (recItem.getValue().dbID == targetId) {
                    switch (graphictype) {
                        case "RECEIVER":
                            ((TNE_GO_Rec3D) recItem.getValue().graphicObj3D).update(myValue, myParameter);
                            break;
                    }
                }
            }
            TreeItem<TNE_DataCellItem> standstillreceiversItem = receiversItem.getChildren().get(1);
            for (TreeItem<TNE_DataCellItem> recItem : standstillreceiversItem.getChildren()) {
                if (recItem.getValue().dbID == targetId) {
                    switch (graphictype) {
                        case "RECEIVER":
                            ((TNE_GO_Rec3D) recItem.getValue().graphicObj3D).update(myValue, myParameter);
                            break;
                    }
                }
            }
        }
    }

    /**
     * INSTANCE mode updates one instance, with myID as its ID. DATA mode treats myID as a
     * data-group ID: it lists every row of the instance table whose group column equals it and
     * updates each one. Any other mode updates nothing but still refreshes the labels.
     */
    public static void updateAllGraphicInstances(String updateMode, String myValue, String myParameter, int myID, String sourcetype) {
        int targetId = myID;
        String instanceDB = "";
        String dataIDname = "";
        switch (sourcetype) {
            case "WHEELSET":
                instanceDB = "WHEELSETS";
                dataIDname = "WHEELGROUP";
                break;
            case "POINT":
                instanceDB = "POINTSOURCES";
                dataIDname = "POINTSOURCEGROUP";
                break;
            case "LINE":
                instanceDB = "LINESOURCES";
                dataIDname = "LINESOURCEGROUP";
                break;
            case "AREA":
                instanceDB = "AREASOURCES";
                dataIDname = "AREASOURCEGROUP";
                break;
            case "BOX":
                instanceDB = "BOXSOURCES";
                dataIDname = "BOXSOURCEGROUP";
                break;
            case "BARRIER":
                instanceDB = "BARRIERS";
                dataIDname = "BARRIERGROUP";
                break;
            case "VEHICLE":
                instanceDB = "VEHICLES";
                dataIDname = "VEHICLEGROUP";
                break;
        }

        Connection con1 = null;
        Statement stmt1 = null;
        ResultSet rs1 = null;

        try {
            switch (updateMode) {
                case "INSTANCE":
                    targetId = myID;
                    updateInstanceGraphics(myValue, myParameter, targetId, sourcetype);
                    break;
                case "DATA":
                    String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
                    con1 = DriverManager.getConnection(url, "", "");
                    stmt1 = con1.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    // Each row's ID is an instance ID, so one change to shared data reaches every
                    // vehicle or source built from that data.
                    rs1 = stmt1.executeQuery("SELECT * FROM " + instanceDB + " WHERE " + dataIDname + "=" + myID);
                    while (rs1.next()) {
                        targetId = rs1.getInt("ID");
                        updateInstanceGraphics(myValue, myParameter, targetId, sourcetype);
                    }
                    break;
            }

        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (Exception e) {
            }

            try {
                if (con1 != null) {
                    con1.close();
                }
            } catch (Exception e) {
            }
        }
     // Refresh 3D labels
     TNEcontroller.refresh3Dlabels();
    }

    /**
     * A trapezoid with a top of width myTop centred over a bottom of width myBottom, and height
     * myHeight, placed by layout x and y in pixels. Bottom 2.6, top 2.2 at scaleFactor 10 gives a
     * top edge from 2 to 24 px.
     */
    public static class drawSleeper extends Polygon {

        public drawSleeper(double x, double y, double myTop, double myBottom, double myHeight, TreeItem treeNode) {
            // establish a scaled polygon 
            this.getPoints().addAll(new Double[]{
                (FXMLDocumentController.scaleFactor * myBottom / 2) - (FXMLDocumentController.scaleFactor * myTop / 2), 0d,
                (FXMLDocumentController.scaleFactor * myBottom / 2) + (FXMLDocumentController.scaleFactor * myTop / 2), 0d,
                FXMLDocumentController.scaleFactor * myBottom, FXMLDocumentController.scaleFactor * myHeight,
                0d, FXMLDocumentController.scaleFactor * myHeight});

            this.setLayoutX(x);
            this.setLayoutY(y);
            this.getStyleClass().add("TNE_sleeper");
            this.setOnMouseClicked(TNE_ObjectClick(treeNode, this));
            addMouseCursor(this, treeNode);
        }
    }

    /**
     * A background rectangle behind the sleepers: its width is in pixels, its height is scaled,
     * and it starts just below the rail at the shared 250 px offset.
     */
    public static class sleeperGroup extends Group {

        public sleeperGroup(double myWidth, double myHeight, double myRailheight) {

            Rectangle sleeperVoid = new Rectangle(myWidth, myHeight * FXMLDocumentController.scaleFactor);
            sleeperVoid.setY(250 + myRailheight * FXMLDocumentController.scaleFactor);
            sleeperVoid.getStyleClass().add("TNE_sleeperVoid");
            this.getChildren().add(sleeperVoid);

            this.getStyleClass().add("TNE_sleepergroup");
        }

    }

    /**
     * Any button except the secondary one selects the shape's tree item, runs the controller's
     * selection logic, focuses the tree and switches to the first model tab.
     */
    public static EventHandler<MouseEvent> TNE_ObjectClick(final TreeItem treeNode, Node targetObject) {
        EventHandler<MouseEvent> myEvent = new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                if (!MouseButton.SECONDARY.equals(event.getButton())) {
                    // The expansion state is captured first and restored after selecting, so a
                    // click leaves the item expanded or collapsed as it was.
                    Boolean wasExpanded = treeNode.isExpanded();
                    TrainNoiseExpert.TNEcontroller.TNE_TreeView.getSelectionModel().select(treeNode);
                    TrainNoiseExpert.TNEcontroller.selectTreeItem(treeNode);
                    treeNode.setExpanded(wasExpanded);
                    TrainNoiseExpert.TNEcontroller.TNE_TreeView.requestFocus();
                    TrainNoiseExpert.TNEcontroller.modelTabPane.getSelectionModel().selectFirst();
                }
            }
        };
        return myEvent;
    }

    /**
     * The hover cursor is set on the whole scene and reset to default on exit. The tooltip shows
     * the tree item's name, so a null item or value throws NullPointerException.
     */
    private static void addMouseCursor(Node myNode, TreeItem<TNE_DataCellItem> myTreeItem) {
        myNode.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me
            ) {
                TrainNoiseExpert.mainStage.getScene().setCursor(Cursor.HAND);
            }
        }
        );

        myNode.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me
            ) {
                TrainNoiseExpert.mainStage.getScene().setCursor(Cursor.DEFAULT);
            }
        }
        );

        String tipText = myTreeItem.getValue().name.get();

        Tooltip myTooltip = new Tooltip(tipText);
        Tooltip.install(myNode, myTooltip);

    }
    
    /**
     * A named set of primitive objects with one or more x positions; TNE_GO_Custom draws the whole
     * set once at each position.
     */
    public static class arbAssembly {

        String name;
        double[] posx;
        ArrayList<arbAssembly.arbObject> objects = new ArrayList();

        /**
         * posx "{0,5.2,10}" becomes [0, 5.2, 10], "3" becomes [3], and null becomes [0];
         * parseDouble trims spaces, so "{0, 5}" also parses. A null name becomes an empty name.
         */
        public arbAssembly(String name, String posx) {
            this.name = name != null ? name : "";

            if (posx != null) {
                if (posx.contains("{")) {
                    String[] valStrings = posx.replace("{", "").replace("}", "").split(",");
                    this.posx = new double[valStrings.length];
                    for (int i = 0; i < valStrings.length; i++) {
                        this.posx[i] = Double.parseDouble(valStrings[i]);
                    }
                } else {
                    this.posx = new double[]{Double.parseDouble(posx)};
                }
            } else {
                this.posx = new double[]{0.0d};
            }
        }

        public void add(arbAssembly.arbObject object) {
            objects.add(object);
        }

        /**
         * One primitive. type says which fields are meaningful: each setter fills only its own
         * fields, and the rest stay at zero.
         */
        public static class arbObject {

            String type;
            double posx, posy, posz, posx2, posz2, dimx, dimy, dimz, rotx, rotz, radius;

            arbObject() {
            }

            /**
             * Each setter parses strings, so a missing tag (null) throws NullPointerException.
             * readXML catches that, and the whole file is then discarded.
             */
            public void setSphere(String posx, String posy, String posz, String radius) {
                this.type = "sphere";
                this.posx = Double.parseDouble(posx);
                this.posy = Double.parseDouble(posy);
                this.posz = Double.parseDouble(posz);
                this.radius = Double.parseDouble(radius);
            }

            public void setBox(String posx, String posy, String posz, String dimx, String dimy, String dimz, String rotx, String rotz) {
                this.type = "box";
                this.posx = Double.parseDouble(posx);
                this.posy = Double.parseDouble(posy);
                this.posz = Double.parseDouble(posz);
                this.dimx = Double.parseDouble(dimx);
                this.dimy = Double.parseDouble(dimy);
                this.dimz = Double.parseDouble(dimz);
                this.rotx = Double.parseDouble(rotx);
                this.rotz = Double.parseDouble(rotz);
            }

            public void setLine(String posx1, String posz1, String posx2, String posz2) {
                this.type = "line";
                this.posx = Double.parseDouble(posx1);
                this.posz = Double.parseDouble(posz1);
                this.posx2 = Double.parseDouble(posx2);
                this.posz2 = Double.parseDouble(posz2);
            }

            public void setRectangle(String posx, String posz, String dimx, String dimz) {
                this.type = "rectangle";
                this.posx = Double.parseDouble(posx);
                this.posz = Double.parseDouble(posz);
                this.dimx = Double.parseDouble(dimx);
                this.dimz = Double.parseDouble(dimz);
            }

            public void setCircle(String posx, String posz, String radius) {
                this.type = "circle";
                this.posx = Double.parseDouble(posx);
                this.posz = Double.parseDouble(posz);
                this.radius = Double.parseDouble(radius);

            }

        }

        /**
         * Returns null when the file doesn't exist, when no objectsTag element is found, or on any
         * exception. Only the first objectsTag element is used, and its assemblies are returned in
         * document order.
         */
        public static ArrayList<arbAssembly> readXML(String OBJECTSFILE, String objectsTag) {

            defFilePath xmlPath = new defFilePath(OBJECTSFILE);
            if (!xmlPath.fileExists) {
               return null;
            }
            File xmlFile = xmlPath.getFile();

            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // no external entities or DTDs are resolved
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(xmlFile);
                // normalize merges adjacent text nodes, so getTextContent returns each value in
                // one piece.
                doc.getDocumentElement().normalize();

                NodeList objsNodeList = doc.getElementsByTagName(objectsTag);
                               
                if (objsNodeList.getLength() == 0) {
                    return null;
                }

                    org.w3c.dom.Node objectNode = objsNodeList.item(0);
                    // getElementsByTagName searches all descendants, so assemblies nested anywhere
                    // inside the first objectsTag element are included.
                    NodeList assNodeList = ((Element) objectNode).getElementsByTagName("assembly");
                    ArrayList<arbAssembly> assList = new ArrayList();
                    for (int i = 0; i < assNodeList.getLength(); i++) {
                        org.w3c.dom.Node assNode = assNodeList.item(i);
                        Element assElement = (Element) assNode;
                        // getElemString also searches descendants in document order, so an
                        // assembly with no posx of its own before its objects takes the first
                        // object's posx.
                        String assName = getElemString(assElement, "name");
                        String assPosX = getElemString(assElement, "posx");
                        arbAssembly ass = new arbAssembly(assName, assPosX);
                        assList.add(ass);
                       
                        NodeList objectNodeList = assElement.getElementsByTagName("object");
                        for (int j = 0; j < objectNodeList.getLength(); j++) {
                            Element objElement = (Element) objectNodeList.item(j);
                            // Every object needs a type element; without one, item(0) is null and
                            // the NullPointerException ends the whole read with null.
                            String objType = objElement.getElementsByTagName("type").item(0).getTextContent();
                           
                            // Type matching ignores case, and unknown types are skipped without
                            // error.
                            switch (objType.toLowerCase()) {
                                case "box":
                                    String boxPosX = getElemString(objElement, "posx");
                                    String boxPosY = getElemString(objElement, "posy");
                                    String boxPosZ = getElemString(objElement, "posz");
                                    String boxDimX = getElemString(objElement, "dimx");
                                    String boxDimY = getElemString(objElement, "dimy");
                                    String boxDimZ = getElemString(objElement, "dimz");
                                    String boxRotX = getElemString(objElement, "rotx");
                                    String boxRotZ = getElemString(objElement, "rotz");
                                    
                                    arbAssembly.arbObject boxObj = new arbAssembly.arbObject();
                                    boxObj.setBox(boxPosX, boxPosY, boxPosZ, boxDimX, boxDimY, boxDimZ, boxRotX, boxRotZ);
                                    ass.add(boxObj);
                                    break;
                                case "sphere":
                                    String spherePosX = getElemString(objElement, "posx");
                                    String spherePosY = getElemString(objElement, "posy");
                                    String spherePosZ = getElemString(objElement, "posz");
                                    String sphereRadius = getElemString(objElement, "radius");
                                    arbAssembly.arbObject sphereObj = new arbAssembly.arbObject();
                                    sphereObj.setSphere(spherePosX, spherePosY, spherePosZ, sphereRadius);
                                    ass.add(sphereObj);
                                    break;
                                case "line":
                                    // Line endpoints use the x1, z1, x2 and z2 tags rather than
                                    // posx and posz.
                                    String linePosX1 = getElemString(objElement, "x1");
                                    String linePosZ1 = getElemString(objElement, "z1");
                                    String linePosX2 = getElemString(objElement, "x2");
                                    String linePosZ2 = getElemString(objElement, "z2");
                                    arbAssembly.arbObject lineObj = new arbAssembly.arbObject();
                                    lineObj.setLine(linePosX1, linePosZ1, linePosX2, linePosZ2);
                                    ass.add(lineObj);
                                    break;
                                case "circle":
                                    String circlePosX = getElemString(objElement, "posx");
                                    String circlePosZ = getElemString(objElement, "posz");
                                    String circleRadius = getElemString(objElement, "radius");
                                    arbAssembly.arbObject circleObj = new arbAssembly.arbObject();
                                    circleObj.setCircle(circlePosX, circlePosZ, circleRadius);
                                    ass.add(circleObj);
                                    break;
                                case "rectangle":
                                    String rectPosX = getElemString(objElement, "posx");
                                    String rectPosZ = getElemString(objElement, "posz");
                                    String rectDimX = getElemString(objElement, "dimx");
                                    String rectDimZ = getElemString(objElement, "dimz");
                                    arbAssembly.arbObject rectObj = new arbAssembly.arbObject();
                                    rectObj.setRectangle(rectPosX, rectPosZ, rectDimX, rectDimZ);
                                    ass.add(rectObj);
                                    break;


                            }

                        }
                    }

                return assList;

            } catch (Exception e) {
                // The error is only printed, and null is returned just as for a missing file, so
                // callers can't tell the two cases apart.
                System.out.println("Exception while reading xml file :" + e.getMessage());
                return null;
            }
        }

        /**
         * Returns the text of the first descendant with that tag name, or null if there is none.
         */
        private static String getElemString(Element ele, String TagName) {
            NodeList nl = ele.getElementsByTagName(TagName);

            if (nl.getLength() > 0) {
                return nl.item(0).getTextContent();
            }
            return null;
        }

    }


}
