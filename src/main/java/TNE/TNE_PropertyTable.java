package TNE;

import static TNE.FXMLDocumentController.TNEprint;
import static TNE.FXMLDocumentController.currentPropTable;
import static TNE.FXMLDocumentController.getGroupChoices;
import static TNE.FXMLDocumentController.subscript;
import static TNE.FXMLDocumentController.superscript;
import static TNE.TNE_ModelViewObject.updateAllGraphicInstances;
import static TNE.TrainNoiseExpert.TNECalcs;
import static TNE.TrainNoiseExpert.TNE_dBpath;
import static TNE.TrainNoiseExpert.TNEcontroller;
import static TNE.TrainNoiseExpert.TNEpref_AllowBeta;
import TNE.FXMLDocumentController.TNE_DataCellItem;
import TNE.FXMLDocumentController.TNE_callback_imp;
import TNE.FXMLDocumentController.TNE_propInfo;
import TNE.FXMLDocumentController.TNE_property;
import TNE.FXMLDocumentController.TNE_propertyColumn;
import TNE.FXMLDocumentController.TNE_valRange;
import TNE.FXMLDocumentController.libraryEntry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import java.util.Optional;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;


// custom dialogs
public class TNE_PropertyTable {

    /**
     * Updates the contents of the properties table. This is the overloaded
     * version for updating the table when a library entry is selected.
     *
     * @param myLibItem The selected library item.
     */
    public static void updatePropertyTable(libraryEntry myLibItem) {
        // Wraps the library entry in a new data item carrying its name and type, so the library
        // path can reuse the tree-based overload. The dbID copied in next is the key that every
        // query in that overload filters on, so it must be set before delegating.
        TNE_DataCellItem myDataItem = new TNE_DataCellItem(myLibItem.getLibName(), myLibItem.getLibType());
        myDataItem.dbID = myLibItem.getLibId();
        // The new TreeItem has no parent. That is workable only because the main overload calls
        // getParent() on the item only when the source is "modeltree", and never when it is
        // "libtable" as here.
        updatePropertyTable(TNEcontroller, new TreeItem(myDataItem), "libtable");
    }

    /**
     * Updates the contents of the properties table. This is the overloaded
     * version for updating the table when the current selected tab changes in
     * the modelTabPane.
     */
    public static void updatePropertyTable() {
        // Reads whichever tab is now selected in the model tab pane and delegates to the tab
        // overload, so switching tabs shows the properties of the selection on the newly visible
        // tab.
        Tab currentTab = (Tab) TNEcontroller.modelTabPane.getSelectionModel().getSelectedItem();
        updatePropertyTable(currentTab);
    }

    /**
     * Updates the contents of the properties table for the given tab: the
     * currently selected tree item on the model objects tab, or the currently
     * selected library entry on the library tab (if no entry is selected, the
     * first one is selected instead).
     *
     * @param newtab
     */
    public static void updatePropertyTable(Tab newtab) {

        // Dispatches on the tab's caption text. A tab whose caption matches neither case falls
        // through the switch, and the property table is left as it was.
        switch (newtab.getText()) {

            case "Model objects":
                // The current tree selection is passed on without a null check; the main overload
                // calls getValue() on it straight away, so a tree item has to be selected when
                // this runs.
                TreeItem<TNE_DataCellItem> myModelItem = TNEcontroller.TNE_TreeView.getSelectionModel().getSelectedItem();
                updatePropertyTable(TNEcontroller, myModelItem, "modeltree");
                break;

            case "Library":
                // The cast assumes every item in library_tbl is a libraryEntry.
                libraryEntry myLibItem = (libraryEntry) TNEcontroller.library_tbl.getSelectionModel().getSelectedItem();

                // With nothing selected, the first library entry is selected instead, which
                // requires the library table to hold at least one item. This branch only changes
                // the selection and does not itself call updatePropertyTable.
                if (myLibItem == null) {
                    myLibItem = (libraryEntry) TNEcontroller.library_tbl.getItems().get(0);
                    TNEcontroller.library_tbl.getSelectionModel().select(myLibItem);
                } else {
                    // With a selection present, the libraryEntry overload rebuilds the table for
                    // that entry using the "libtable" source.
                    updatePropertyTable(myLibItem);
                }
                break;
        }

    }


    /**
     * Function that updates the properties table when new items are selected in
     * the TNE_TreeView or in the library.
     *
     * @param myController
     * @param myTreeItem The selected TreeItem referring to the selected object
     * @param propSource where the item was selected ("modeltree" or "libtable")
     */
    public static void updatePropertyTable(FXMLDocumentController myController, TreeItem<TNE_DataCellItem> myTreeItem, String propSource) {

        // Overwrites the shared static TNEcontroller with the given controller, so every later use
        // in this method and in all row callbacks built below refers to this controller.
        TNEcontroller = myController;

        // Records in the shared currentPropTable field which view the table was built for.
        // propSourceCopy is a final copy so the anonymous callbacks below can capture it and
        // rebuild the table for the same source.
        currentPropTable = propSource;
        final String propSourceCopy = propSource;

        // The item's dataType string chooses which of the type blocks below add rows. Each block
        // is a separate if on an exact string, so an unmatched type gives an empty table, and a
        // "Track" shown from the library matches the Track, Rail, Railpad, Sleeper and Base blocks
        // together.
        final String the_type = myTreeItem.getValue().dataType;

        // Rows collect in this list in display order and are attached to the table only at the
        // very end, after the database resources have been closed.
        ObservableList<TNE_property> propData = FXCollections.observableArrayList();

        // The old table node is removed and a new TableView created on every call. Every cell
        // control, id and lookup that a callback later uses therefore belongs to the newest build,
        // reached through TNEcontroller.TNE_propertyTable.
        TNEcontroller.propertyTableAnchor.getChildren().remove(TNEcontroller.TNE_propertyTable);
        TNEcontroller.TNE_propertyTable = new TableView();
        // Giving the new table the same id as the one it replaces lets styling and lookups keep
        // finding it by that id.
        TNEcontroller.TNE_propertyTable.setId("TNE_propertyTable");

        //this is necessary for the Anchor panel
        AnchorPane.setTopAnchor(TNEcontroller.TNE_propertyTable, 0.0);
        AnchorPane.setRightAnchor(TNEcontroller.TNE_propertyTable, 0.0);
        AnchorPane.setBottomAnchor(TNEcontroller.TNE_propertyTable, 0.0);
        AnchorPane.setLeftAnchor(TNEcontroller.TNE_propertyTable, 0.0);

        //the data in each cell will be of type string
        TNE_propertyColumn propLabelCol = TNEcontroller.new TNE_propertyColumn("Property", "Label");
        // The label column gets a 200 px preferred width and the copy click handler, which is
        // given the property scroll pane.
        propLabelCol.setPrefWidth(200);
        propLabelCol.addCopyClickHandler(TNEcontroller.propertyTableScrollPane);
        TableColumn propUnitsCol = TNEcontroller.new TNE_propertyColumn("Units", "Units");
        // The units column is kept narrow at 70 px; it holds only short unit strings such as "m",
        // "km/h" or "MN/m".
        propUnitsCol.setPrefWidth(70);

        TableColumn propValueCol = TNEcontroller.new TNE_propertyColumn("Value", "Value");
        // The value column's width is bound to the table width minus the label and units widths
        // plus 2. That subtracted amount is computed once, when the binding is made, from the
        // columns' widths at that moment, and later resizing of those columns does not change it.
        propValueCol.prefWidthProperty().bind(TNEcontroller.TNE_propertyTable.widthProperty().subtract(propLabelCol.getWidth() + propUnitsCol.getWidth() + 2));

        // Columns are added as label, value, units, which gives the on-screen order even though
        // the units column was created before the value column.
        TNEcontroller.TNE_propertyTable.getColumns().addAll(propLabelCol, propValueCol, propUnitsCol);

        // The empty table is attached before any database work, so a new, empty table is in place
        // even if the queries below throw.
        TNEcontroller.propertyTableAnchor.getChildren().add(TNEcontroller.TNE_propertyTable);

        //connect to database
        Connection con = null;
        Statement stmts = null;
        ResultSet rss = null;
        // dataID is reused by every block. In model-tree blocks it first holds the instance
        // record's ID and is then reassigned to the ID of the library record that the instance
        // points at.
        int dataID;

        try {

            //connect to the Derby database
            String url = "jdbc:derby:" + TNE_dBpath;
            // Opens the embedded Derby database at TNE_dBpath with an empty user name and
            // password. The connection is closed in the finally block whatever happens below.
            con = DriverManager.getConnection(url, "", "");
            // A scroll-insensitive, read-only statement is what allows rss.first() to position on
            // the single row. Every block reuses this one statement, and under JDBC running a new
            // query on it closes the previous ResultSet, so each block must finish reading its row
            // before the next query.
            stmts = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Situation block: reads the SITUATIONS row for the item's dbID and builds the
            // general, speed, timing and rolling-noise rows.
            if (the_type.equals("Situation")) {

                dataID = myTreeItem.getValue().dbID;
                // The ID is concatenated straight into the SQL text. first() moves to the matching
                // row, and every column read below assumes that row exists.
                rss = stmts.executeQuery("SELECT * FROM SITUATIONS WHERE ID=" + dataID);
                rss.first();
                // These values are read once here and captured by the auto-mode callback further
                // down, so that callback uses the speed, duration and increment as they were when
                // the table was built, not any later edits.
                boolean autoTimeMode = rss.getBoolean("AUTOTIME");
                double PASSBYDURATION = rss.getDouble("PASSBYDURATION");
                double TIMEINCREMENT = rss.getDouble("TIMEINCREMENT");
                // myAutoDuration stays {0, 0} unless auto-time mode is on. It is read only inside
                // expressions guarded by the same AUTOTIME flag, so those zeros are never
                // displayed.
                double[] myAutoDuration = new double[2];
                double TRAINSPEED = rss.getDouble("TRAINSPEED");
                if (rss.getBoolean("AUTOTIME")) {
                    // passbyDuration is given the situation ID and the speed; its result is used
                    // below as [0] for the pass-by duration and [1] for the time increment.
                    myAutoDuration = TNECalcs.passbyDuration(dataID, TRAINSPEED);
                }

                // These first rows appear for every situation whatever the speed definition:
                // title, label, enabled flag, description and the speed-definition chooser.
                propData.addAll(
                        new TNE_property("Situation", "", "", "Title"),
                        new TNE_property("Label", rss.getString("LABEL"), "Text", "SITUATIONS", "LABEL", dataID, true, null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Pushes the new label into the tree item's name property, so the
                                // tree shows the renamed situation without the table or tree being
                                // rebuilt.
                                myTreeItem.getValue().name.set(myValue);
                            }
                        }, new TNE_propInfo("A short name for this Situation (no special characters).", "model/model-objects/situations.html")),
                        new TNE_property("Enabled", Boolean.toString(rss.getBoolean("ENABLED")), "", "Checkbox", "SITUATIONS", "ENABLED", dataID, "", null, true, "SitEnabled_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Any value equal to "true" in any letter case marks the tree item
                                // enabled; every other string, including an empty one, marks it
                                // disabled.
                                myTreeItem.getValue().enabled.set(Boolean.valueOf(myValue.equalsIgnoreCase("true")));
                            }
                        }, new TNE_propInfo("Select whether this Situation will be enabled in the calculations.", "model/model-objects/situations.html")),
                        new TNE_property("Description", rss.getString("DESCRIPTION"), "TextArea", "SITUATIONS", "DESCRIPTION", dataID, true, null, null, new TNE_propInfo("A paragraph to describe what this Situation represents etc.", "model/model-objects/situations.html")),
                        new TNE_property("Train speed definition", rss.getString("SPEEDTYPE"), "", "Choicebox", "SITUATIONS", "SPEEDTYPE", dataID, FXCollections.observableArrayList("Single speed", "Speed range"), true, null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // A change of speed definition refreshes the tree view only; the
                                // rows that depend on SPEEDTYPE in this table were chosen from the
                                // value read when the table was built.
                                TNEcontroller.refreshTreeView(); //needed to update the tree/graphics
                            }
                        }, new TNE_propInfo("Specify the type of speed used for this situation (single speed or range of speeds).", "model/model-objects/situations.html"))
                );
                // Any SPEEDTYPE containing "range", such as "Speed range", gives the range editor,
                // auto mode and time increment, with no pass-by duration row. Any other value,
                // including "Single speed", gives the single speed, auto mode, pass-by duration
                // and time increment rows.
                if (rss.getString("SPEEDTYPE").contains("range")) {
                    // The speed range row has a null value and the "SpeedRange" type; its stored
                    // data is the TRAINSPEEDS column, the same column showTrainSpeedsDialog in
                    // this class reads and writes.
                    propData.addAll(
                            new TNE_property("Speed range", null, "km/h", "SpeedRange", "SITUATIONS", "TRAINSPEEDS", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy); //needed to update the Train speed or speed range properties
                                }
                            }, new TNE_propInfo("Specify a range of speeds to be used in the calculation.  Clicking on the button will launch a dialog window to input the speed ranges required.", "model/model-objects/situations.html")),
                            new TNE_property("Auto pass-by mode", Boolean.toString(rss.getBoolean("AUTOTIME")), "", "Checkbox", "SITUATIONS", "AUTOTIME", dataID, "", null, true, "PassbyMode_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // In range mode no duration row exists, so only the increment
                                    // box is toggled. Disabling the box and making its parent
                                    // mouse-transparent stops the cell from taking edits or clicks
                                    // while auto mode is on.
                                    TextField PassbyTimeInc_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#PassbyTimeInc_box");
                                    PassbyTimeInc_box.setDisable(myValue.equalsIgnoreCase("true"));
                                    PassbyTimeInc_box.getParent().setMouseTransparent(myValue.equalsIgnoreCase("true"));
                                }
                            }, new TNE_propInfo("Select this to automatically calculate some appropriate time window parameters.  Note that the resulting 'Pass-by duration' and 'Time increment' settings will depend on your project settings.", "model/model-objects/situations.html")),
                            new TNE_property("Time increment", String.format(Locale.UK, "%1$.3f", TIMEINCREMENT), "s", "Decimal", "SITUATIONS", "TIMEINCREMENT", dataID, "%1$.3f", null, !autoTimeMode, "PassbyTimeInc_box", null, new TNE_propInfo("This affects the time resolution of the pass-by calculations.  For very high speeds with highly directional sources, this should be set to a low value.", "model/model-objects/situations.html"))
                    );
                } else {
                    // The single speed is limited to 0 to 1000 km/h through TNE_valRange and shown
                    // to one decimal, for example 80 becomes "80.0". The duration and increment
                    // rows start disabled when auto mode is on.
                    propData.addAll(
                            new TNE_property("Train speed", String.format(Locale.UK, "%1$.1f", TRAINSPEED), "km/h", "Decimal", "SITUATIONS", "TRAINSPEED", dataID, "%1$.1f", new TNE_valRange(0.0, 1000.0, "km/h"), true, "", null, new TNE_propInfo("The speed of the Train (to the left with respect to the graphics view).  Negative values are not allowed. To calculate external noise levels at standstill, set this to 0.0 km/h.", "model/model-objects/situations.html")),
                            new TNE_property("Auto pass-by mode", Boolean.toString(rss.getBoolean("AUTOTIME")), "", "Checkbox", "SITUATIONS", "AUTOTIME", dataID, "", null, true, "PassbyMode_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Both boxes are found by the ids given to the pass-by
                                    // duration and time increment rows below; those rows exist
                                    // whenever this single-speed callback can run.
                                    TextField PassbyDuration_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#PassbyDuration_box");
                                    TextField PassbyTimeInc_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#PassbyTimeInc_box");
                                    PassbyDuration_box.setDisable(myValue.equalsIgnoreCase("true"));
                                    PassbyDuration_box.getParent().setMouseTransparent(myValue.equalsIgnoreCase("true"));
                                    PassbyTimeInc_box.setDisable(myValue.equalsIgnoreCase("true"));
                                    PassbyTimeInc_box.getParent().setMouseTransparent(myValue.equalsIgnoreCase("true"));
                                    // Recomputes the auto values on every toggle, using the
                                    // TRAINSPEED captured at build time. Switching auto on shows
                                    // result [0] with no decimals and [1] with three, so 12.6 and
                                    // 0.0123 show as "13" and "0.012"; switching it off restores
                                    // the build-time PASSBYDURATION and TIMEINCREMENT.
                                    double[] myAutoDurationLocal = TNECalcs.passbyDuration(myTreeItem.getValue().dbID, TRAINSPEED);
                                    PassbyDuration_box.setText(String.format(Locale.UK, "%1$.0f", myValue.equalsIgnoreCase("true") ? myAutoDurationLocal[0] : PASSBYDURATION));
                                    PassbyTimeInc_box.setText(String.format(Locale.UK, "%1$.3f", myValue.equalsIgnoreCase("true") ? myAutoDurationLocal[1] : TIMEINCREMENT));
                                }
                            }, new TNE_propInfo("Select this to automatically calculate some appropriate time window parameters.  Note that the resulting 'Pass-by duration' and 'Time increment' settings will depend on your project settings.", "model/model-objects/situations.html")),
                            new TNE_property("Passby duration", String.format(Locale.UK, "%1$.0f", rss.getBoolean("AUTOTIME") ? myAutoDuration[0] : PASSBYDURATION), "s", "Decimal", "SITUATIONS", "PASSBYDURATION", dataID, "%1$.0f", null, !autoTimeMode, "PassbyDuration_box", null, new TNE_propInfo("Used for the calculation time window.  Please ensure this is long enough (consider the train length and speed).", "model/model-objects/situations.html")),
                            new TNE_property("Time increment", String.format(Locale.UK, "%1$.3f",rss.getBoolean("AUTOTIME") ? myAutoDuration[1] :TIMEINCREMENT), "s", "Decimal", "SITUATIONS", "TIMEINCREMENT", dataID, "%1$.3f", null, !autoTimeMode, "PassbyTimeInc_box", null, new TNE_propInfo("This affects the time resolution of the pass-by calculations.  For very high speeds with highly directional sources, this should be set to a low value.", "model/model-objects/situations.html"))
                    );
                }

                // Rows common to every situation follow. The contact filter chooser starts enabled
                // unless ROUGHTYPE contains "inc contact filter", "TSI" or "Unit"; the combined
                // roughness file starts enabled when ROUGHTYPE contains "ombined"; the wheel
                // lateral offset is limited to -40 to +40 mm.
                propData.addAll(
                        new TNE_property("Include doppler effect", Boolean.toString(rss.getBoolean("INCLUDEDOPPLER")), "", "Checkbox", "SITUATIONS", "INCLUDEDOPPLER", dataID, "", null, true, null, null, new TNE_propInfo("Specifies whether the doppler effect is included in the external noise calculations (and auralisation output).", "model/model-objects/situations.html")),
                        new TNE_property("Rolling noise", "", "", "Subtitle"),
                        new TNE_property("Roughness input", rss.getString("ROUGHTYPE"), "", "Choicebox", "SITUATIONS", "ROUGHTYPE", dataID, FXCollections.observableArrayList("Combined roughness", "Combined roughness (inc contact filter)", "Separate rail/wheel roughness", "TSI+", "Unit"), true, "RoughType_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Both controls are found by the ids given to the combined
                                // roughness file and contact filter rows added in this same list.
                                HBox RoughFile_box = (HBox) TNEcontroller.TNE_propertyTable.lookup("#RoughFile_box");
                                ComboBox ContactModel_box = (ComboBox) TNEcontroller.TNE_propertyTable.lookup("#ContactModel_box");

                                // "ombined" matches both "Combined roughness" and "Combined
                                // roughness (inc contact filter)", so only those two options
                                // enable the combined roughness file; for example "TSI+" disables
                                // it.
                                RoughFile_box.setDisable(!myValue.contains("ombined"));
                                RoughFile_box.getParent().setMouseTransparent(!myValue.contains("ombined"));
                                // The contact filter chooser is disabled only for values
                                // containing "inc contact filter" or "Unit"; for "Separate
                                // rail/wheel roughness" or "TSI+" this callback leaves it enabled.
                                ContactModel_box.setDisable((myValue.contains("inc contact filter")) || (myValue.contains("Unit")));
                                ContactModel_box.getParent().setMouseTransparent((myValue.contains("inc contact filter")) || (myValue.contains("Unit")));
                            }
                        }, new TNE_propInfo("For rolling noise calculations, the roughness can be specified as a combined wheel and rail value, or separately for the wheel and rail, with or without a contact filter applied.  Alternatively, the TSI roughness spectrum can be selected.", "model/model-objects/situations.html")),
                        new TNE_property("Contact filter model", rss.getString("CONTACTMODEL"), "", "Choicebox", "SITUATIONS", "CONTACTMODEL", dataID, FXCollections.observableArrayList("DPRS", "Remington"), !rss.getString("ROUGHTYPE").contains("inc contact filter") && !rss.getString("ROUGHTYPE").contains("TSI") && !rss.getString("ROUGHTYPE").contains("Unit"), "ContactModel_box", null, new TNE_propInfo("Allows the contact filter to be specified as DPRS or Remington.", "model/model-objects/situations.html")),
                        new TNE_property("Track support model", rss.getString("TRACKSUPPORTTYPE"), "", "Choicebox", "SITUATIONS", "TRACKSUPPORTTYPE", dataID, FXCollections.observableArrayList("Continuous", "Discrete"), true, "TrackSupport_box", null, new TNE_propInfo("Specify the model used for the track: continuously supported (the traditional assumption) or discretely supported (a recent formulation).", "model/model-objects/situations.html")),
                        new TNE_property("Wheel lateral offset", String.format(Locale.UK, "%1$.2f", rss.getDouble("WHEELOFFSETL")), "mm", "Decimal", "SITUATIONS", "WHEELOFFSETL", dataID, "%1$.2f", new TNE_valRange(-40.0, 40.0, "mm"), true, null, null, new TNE_propInfo("The lateral offset of the contact point on the wheel (+/-40mm allowed).", "model/model-objects/situations.html")),
                        new TNE_property("Combined roughness file", rss.getString("ROUGHFILE"), ".to", "File", "SITUATIONS", "ROUGHFILE", dataID, new String[]{"Combined roughness file", "Inverse wavelength (1/m)", "Roughness (dB re 10" + superscript("-6") + " m)", "Roughness"}, rss.getString("ROUGHTYPE").contains("ombined"), "RoughFile_box", new TNE_propInfo("If the roughness input has been selected to be a 'combined roughness', the roughness input file location is specified here (with '.to' file extension).", "model/model-objects/situations.html")),
                        new TNE_property("Rolling noise sides", rss.getString("ROLLCALCSIDE"), "", "Choicebox", "SITUATIONS", "ROLLCALCSIDE", dataID, FXCollections.observableArrayList("Both", "Left"), true, "RollCalcSide_box", null, new TNE_propInfo("The sides to use when calculating rolling noise: both wheel/rail sides, or just the left side.", "model/model-objects/situations.html"))
                );
            }

            //display details for selected Train
            if (the_type.equals("Train")) {

                // Train block: a title row, then either a library-item chooser (model tree) or an
                // editable label (library), then a vehicle count.
                propData.addAll(
                        new TNE_property("Train", "", "", "Title")
                );

                dataID = myTreeItem.getValue().dbID;
                // Reads the TRAINDATA row for the item's ID; it supplies the label shown when the
                // train is viewed from the library.
                rss = stmts.executeQuery("SELECT * FROM TRAINDATA WHERE ID=" + dataID);
                rss.first();
                // In the model tree the train row is a library-item chooser whose current value is
                // this train's ID and whose edit targets TRAINGROUP in the parent Situation's
                // record, so picking another entry re-points the situation rather than changing
                // the train.
                if (propSource.equals("modeltree")) {
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "SITUATIONS", "TRAINGROUP", myTreeItem.getParent().getValue().dbID, getGroupChoices("TRAINDATA"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.refreshTreeView(); //needed to update the tree/graphics
                                }
                            }, new TNE_propInfo("The Train library item to use for this situation.", "model/model-objects/train.html"))
                    );
                }
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "TRAINDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Renames the library entry through the current library,
                                    // passing the item type, the record ID handed to the callback
                                    // and the new text.
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                            }, new TNE_propInfo("A short name for this Train (no special characters).", "model/model-objects/train.html"))
                    );
                }

                //count the vehicles in this train
                rss = stmts.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + dataID);
                // Counts the VEHICLES rows whose TRAINGROUP is this train by stepping through the
                // result set; a train with no vehicles reports 0.
                int vehCount = 0;
                while (rss.next()) {
                    vehCount++;
                }
                // The count is shown in a read-only "Label" row, for example "No. vehicles: 4".
                propData.addAll(
                        new TNE_property("Info", "No. vehicles: " + vehCount, "", "Label")
                );

            } //end if train

            //display details for selected track type
            if (the_type.equals("Track")) {

                // Track block: optional beta absorption flag from the owning situation, then a
                // chooser or label, then the track's library values.
                propData.addAll(
                        new TNE_property("Track", "", "", "Title")
                );

                // The library view has no owning situation, so this default keeps the track
                // roughness file enabled there.
                String ROUGHTYPE = "Separate rail/wheel roughness"; //default value
                if (propSource.equals("modeltree")) {
                    // In the model tree the owning situation is found from the tree item, and its
                    // ROUGHTYPE decides whether the track roughness file is editable.
                    dataID = TNEcontroller.getSituationItem(myTreeItem).getValue().dbID; //the database ID of the situation object to which this track belongs
                    rss = stmts.executeQuery("SELECT * FROM SITUATIONS WHERE ID=" + dataID);
                    rss.first();
                    ROUGHTYPE = rss.getString("ROUGHTYPE");
                    // The beta-only absorption row reads and writes INCLUDETRACKABS in the owning
                    // Situation's record, not in TRACKDATA, so it can differ between situations
                    // that share one track.
                    if (TNEpref_AllowBeta) {
                        propData.addAll(
                                new TNE_property("Include track absorption", Boolean.toString(rss.getBoolean("INCLUDETRACKABS")), "", "Checkbox", "SITUATIONS", "INCLUDETRACKABS", dataID, "", null, true, "", null, new TNE_propInfo("Selects whether track absorption is considered for the calculations (only affects sound pressure results).  This parameter actually belongs to the Situation but is shown here for convenience; it is therefore possible to use the same Track in separate Situations with track absorption turned on/off.  Note that this is a Beta feature and this functionality may be changed in future releases.", "model/model-objects/track.html"))
                        );
                    }
                }

                // Switches dataID back to the track's own ID before reading TRACKDATA; the
                // situation query above had reused it.
                dataID = myTreeItem.getValue().dbID;
                rss = stmts.executeQuery("SELECT * FROM TRACKDATA WHERE ID=" + dataID);
                rss.first();

                if (propSource.equals("modeltree")) {
                    // As for trains, this chooser edits TRACKGROUP in the parent Situation's
                    // record, pointing the situation at another track library item.
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "SITUATIONS", "TRACKGROUP", myTreeItem.getParent().getValue().dbID, getGroupChoices("TRACKDATA"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.refreshTreeView(); //needed to update the tree/graphics
                                }
                            }, new TNE_propInfo("The Track library item to use for this Situation.", "model/model-objects/track.html"))
                    );
                }
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "TRACKDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                            }, new TNE_propInfo("A short name for this Track (no special characters).", "model/model-objects/track.html"))
                    );
                }

                // The track roughness file row is enabled only when ROUGHTYPE equals exactly
                // "Separate rail/wheel roughness"; any combined, TSI+ or Unit input leaves it
                // disabled.
                propData.addAll(
                        new TNE_property("<lib>Width between rail centres", String.format(Locale.UK, "%1$.2f", rss.getDouble("TRACKGUAGE")), "m", "Decimal", "TRACKDATA", "TRACKGUAGE", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The separation between the centres of the two rails.", "model/model-objects/track.html")),
                        new TNE_property("<lib>Roughness file", rss.getString("ROUGHFILE"), ".to", "File", "TRACKDATA", "ROUGHFILE", dataID, new String[]{"Rail roughness file", "Inverse wavelength (1/m)", "Roughness (dB re 10" + superscript("-6") + " m)", "Roughness"}, ROUGHTYPE.equals("Separate rail/wheel roughness"), "RoughFile_box", new TNE_propInfo("If the roughness input for the Situation has been selected to allow 'separate rail/wheel roughness', the roughness input file location for the Track is specified here (with '.to' file extension).", "model/model-objects/track.html")),
                        new TNE_property("<lib>Track decay rate", rss.getString("DECAYCALC"), "", "Choicebox", "TRACKDATA", "DECAYCALC", dataID, FXCollections.observableArrayList("Calculated", "From file"), true, "DecayCalc_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Rebuilds the table so the decay-rate file row below is added or
                                // removed to match the new choice.
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("For rolling noise calculations, the track decay rate is used to calculate the radiated sound power of the rail and sleepers.  This can be estimated from the other track properties, or you may specify the values to be taken from a file.", "model/model-objects/track.html"))
                );
                // "file" matches "From file"; "Calculated" adds no extra row.
                if (rss.getString("DECAYCALC").contains("file")) {
                    propData.addAll(
                            new TNE_property("<lib>Track decay rate file", rss.getString("DECAYFILE"), ".to", "File", "TRACKDATA", "DECAYFILE", dataID, new String[]{"Track decay rate file", "Frequency (Hz)", "Track decay rate (dB/m)", "TDR"}, true, "DecayFile_box", new TNE_propInfo("If the track decay rate has been specified to be taken from a file, the file location is specified here (with '.to' file extension).", "model/model-objects/track.html"))
                    );
                }

                //now process the track absorption data if enabled
                if (TNEpref_AllowBeta) {
                    // These two absorption rows appear only when beta features are allowed; the
                    // coverage ratio is shown with units "0-1" and two decimals.
                    propData.addAll(
                            new TNE_property("<lib>Track absorption file", rss.getString("ABSFILE"), ".to", "File", "TRACKDATA", "ABSFILE", dataID, new String[]{"Track absorption file", "Frequency (Hz)", "Absorption coefficient", "Absorption"}, true, "", new TNE_propInfo("If track absorption is to be included in the calculation, the file location is specified here (with '.to' file extension).", "model/model-objects/track.html")),
                            new TNE_property("<lib>Absorption coverage ratio", String.format(Locale.UK, "%1$.2f", rss.getDouble("ABSRATIO")), "0-1", "Decimal", "TRACKDATA", "ABSRATIO", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The ratio of the track surface that should be assigned the data provided in the absorption file.  All other parts of the track are assumed to be reflective.", "model/model-objects/track.html"))
                    );
                }

            } //end if track

            //display details for selected rail type
            if (the_type.equals("Rail") || (propSource.equals("libtable") && (the_type.equals("Track")))) { //if rails or if the track is being displayed in the library tab

                // Rail block: runs for a Rail tree item or for a Track shown from the library, and
                // reads the same TRACKDATA row again by ID.
                dataID = myTreeItem.getValue().dbID;
                rss = stmts.executeQuery("SELECT * FROM TRACKDATA WHERE ID=" + dataID);
                rss.first();
                // From the library the header is a Subtitle rather than a Title, so the rail rows
                // read as part of the Track section shown above them.
                propData.addAll(
                        new TNE_property("Rail", "", "", propSource.equals("libtable") ? "Subtitle" : "Title"), //to make it obvious that these are shown under the track
                        new TNE_property("Height", String.format(Locale.UK, "%1$.3f", rss.getDouble("RAILHEIGHT")), "m", "Decimal", "TRACKDATA", "RAILHEIGHT", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The height of the rail.", "model/model-objects/track.html")),
                        new TNE_property("Rail type", rss.getString("RAILTYPE"), "", "Choicebox", "TRACKDATA", "RAILTYPE", dataID, FXCollections.observableArrayList("UIC60", "UIC54", "S49", new Separator(), "User-defined"), true, "RailType_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Rebuilds the table so the full parameter set below appears only
                                // for a user-defined rail.
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("A number of pre-defined rail types including UIC60, UIC54 and S49 are available, as well as a 'user-defined' option, which allows the user to manually define all of the following parameters.", "model/model-objects/track.html"))
                );
                // Among the listed choices only "User-defined" contains "defined", so the
                // predefined rails show just height and type.
                if (rss.getString("RAILTYPE").contains("defined")) {
                    // Young's modulus and bending stiffness use %g, six significant digits, so
                    // 2.1E11 Pa shows as "2.10000e+11"; other values use fixed decimals.
                    propData.addAll(
                            new TNE_property("Mass per unit length", String.format(Locale.UK, "%1$.1f", rss.getDouble("RAILMASS")), "kg/m", "Decimal", "TRACKDATA", "RAILMASS", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("The mass per unit length of the rail.", "model/model-objects/track.html")),
                            new TNE_property("Young's modulus", String.format(Locale.UK, "%1$g", rss.getDouble("RAILE")), "Pa", "Decimal", "TRACKDATA", "RAILE", dataID, "%1$g", null, true, "", null, new TNE_propInfo("The Young's modulus of elasticity of the rail.  This is in Pascals (i.e. 210 GPa = 2.1e+11 Pa).", "model/model-objects/track.html")),
                            new TNE_property("Density", String.format(Locale.UK, "%1$.0f", rss.getDouble("RAILRHO")), superscript("kg/m3"), "Decimal", "TRACKDATA", "RAILRHO", dataID, "%1$.0f", null, true, "", null, new TNE_propInfo("The density of the rail.", "model/model-objects/track.html")),
                            new TNE_property("Poisson's ratio", String.format(Locale.UK, "%1$.2f", rss.getDouble("RAILPOIS")), "", "Decimal", "TRACKDATA", "RAILPOIS", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The Poisson's ratio of the rail.", "model/model-objects/track.html")),
                            new TNE_property("Bending stiffness (vert)", String.format(Locale.UK, "%1$g", rss.getDouble("RAILEIV")), superscript("Nm2"), "Decimal", "TRACKDATA", "RAILEIV", dataID, "%1$g", null, true, "", null, new TNE_propInfo("The bending stiffness of the rail in the vertical direction.", "model/model-objects/track.html")),
                            new TNE_property("Bending stiffness (lat)", String.format(Locale.UK, "%1$g", rss.getDouble("RAILEIL")), superscript("Nm2"), "Decimal", "TRACKDATA", "RAILEIL", dataID, "%1$g", null, true, "", null, new TNE_propInfo("The bending stiffness of the rail in the lateral direction", "model/model-objects/track.html")),
                            new TNE_property("Timo. shear coeff (vert)", String.format(Locale.UK, "%1$.2f", rss.getDouble("RAILKAPPAV")), "", "Decimal", "TRACKDATA", "RAILKAPPAV", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The Timoshenko shear coefficient of the rail in the vertical direction.", "model/model-objects/track.html")),
                            new TNE_property("Timo. shear coeff (lat)", String.format(Locale.UK, "%1$.2f", rss.getDouble("RAILKAPPAL")), "", "Decimal", "TRACKDATA", "RAILKAPPAL", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The Timoshenko shear coefficient of the rail in the lateral direction.", "model/model-objects/track.html")),
                            new TNE_property("Loss factor (vert)", String.format(Locale.UK, "%1$.3f", rss.getDouble("RAILETAV")), "", "Decimal", "TRACKDATA", "RAILETAV", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The damping loss factor of the rail in the vertical direction.", "model/model-objects/track.html")),
                            new TNE_property("Loss factor (lat)", String.format(Locale.UK, "%1$.3f", rss.getDouble("RAILETAL")), "", "Decimal", "TRACKDATA", "RAILETAL", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The damping loss factor of the rail in the lateral direction.", "model/model-objects/track.html")),
                            new TNE_property("Cross receptance factor", String.format(Locale.UK, "%1$.1f", rss.getDouble("RAILXDB")), "", "Decimal", "TRACKDATA", "RAILXDB", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("The cross receptance factor of the rail.", "model/model-objects/track.html")),
                            new TNE_property("Rail radiation file", rss.getString("RAILRADFILE"), ".to", "File", "TRACKDATA", "RAILRADFILE", dataID, new String[]{"Rail radiation file", "Frequency (Hz)", "Radiation efficiency (dB re 10" + superscript("-12") + " W/m/s)", "Radiation"}, true, "RailRadFile_box", new TNE_propInfo("The file location for the rail radiation is specified here (with '.to' file extension).", "model/model-objects/track.html")),
                            new TNE_property("Rail transverse radius", String.format(Locale.UK, "%1$.3f", rss.getDouble("TRANSVERSERADIUS")), "m", "Decimal", "TRACKDATA", "TRANSVERSERADIUS", dataID, "%1$.3f", null, true, null, null, new TNE_propInfo("The transverse radius of the rail at the contact point.", "model/model-objects/situations.html"))
                    );
                }
            } //end if rail

            //display details for selected railpad type
            if (the_type.equals("Railpad") || (propSource.equals("libtable") && (the_type.equals("Track")))) { //if railpads or if the track is being displayed in the library tab

                // Railpad block: runs for a Railpad tree item or for a Track shown from the
                // library, with its own TRACKDATA query.
                dataID = myTreeItem.getValue().dbID;
                rss = stmts.executeQuery("SELECT * FROM TRACKDATA WHERE ID=" + dataID);
                rss.first();
                propData.addAll(
                        new TNE_property("Railpad", "", "", propSource.equals("libtable") ? "Subtitle" : "Title"),
                        new TNE_property("Stiffness type", rss.getString("RAILPADSTIFFTYPE"), "", "Choicebox", "TRACKDATA", "RAILPADSTIFFTYPE", dataID, FXCollections.observableArrayList("High", "Medium", "Low", "Very low", new Separator(), "User-defined"), true, "RailpadStiffType_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Rebuilds the table so the stiffness rows follow the new
                                // stiffness type.
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("A number of pre-defined stiffnesses are available, as well as a 'user-defined' option. See documentation for values.", "model/model-objects/track.html"))
                );
                // Only "User-defined" stiffness shows explicit stiffness values.
                if (rss.getString("RAILPADSTIFFTYPE").contains("defined")) {
                    // Stiffness is stored in N/m and shown in MN/m by dividing by this factor; a
                    // stored 3.0E8 shows as "300.0". The same factor is handed to each row.
                    Double conversionFactor = 1.0E6;
                    propData.addAll(
                            new TNE_property("Acoustic stiffness (vert)", String.format(Locale.UK, "%1$.1f", rss.getDouble("RAILPADKV") / conversionFactor), superscript("MN/m"), "Decimal", "TRACKDATA", "RAILPADKV", dataID, "%1$.1f", null, true, "", null, conversionFactor, new TNE_propInfo("The acoustic stiffness of the railpad in the vertical direction.", "model/model-objects/track.html")),
                            new TNE_property("Acoustic stiffness (lat)", String.format(Locale.UK, "%1$.1f", rss.getDouble("RAILPADKL") / conversionFactor), superscript("MN/m"), "Decimal", "TRACKDATA", "RAILPADKL", dataID, "%1$.1f", null, true, "", null, conversionFactor, new TNE_propInfo("The acoustic stiffness of the railpad in the lateral direction.", "model/model-objects/track.html"))
                    );
                }
                propData.addAll(
                        new TNE_property("Damping type", rss.getString("RAILPADDAMPTYPE"), "", "Choicebox", "TRACKDATA", "RAILPADDAMPTYPE", dataID, FXCollections.observableArrayList("High", "Medium", "Low", new Separator(), "User-defined"), true, "RailpadDampType_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Rebuilds the table so the loss factor rows follow the new
                                // damping type.
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("A number of pre-defined damping values are available, as well as a 'user-defined' option. See documentation for values.", "model/model-objects/track.html"))
                );
                // Only "User-defined" damping shows explicit loss factors.
                if (rss.getString("RAILPADDAMPTYPE").contains("defined")) {
                    propData.addAll(
                            new TNE_property("Loss factor (vert)", String.format(Locale.UK, "%1$.3f", rss.getDouble("RAILPADETAV")), "", "Decimal", "TRACKDATA", "RAILPADETAV", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The damping loss factor of the railpad in the vertical direction.", "model/model-objects/track.html")),
                            new TNE_property("Loss factor (lat)", String.format(Locale.UK, "%1$.3f", rss.getDouble("RAILPADETAL")), "", "Decimal", "TRACKDATA", "RAILPADETAL", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The damping loss factor of the railpad in the lateral direction.", "model/model-objects/track.html"))
                    );
                }
            } //end if railpad

            //display details for selected sleeper type
            if (the_type.equals("Sleeper") || (propSource.equals("libtable") && (the_type.equals("Track")))) { //if sleepers or if the track is being displayed in the library tab

                // Sleeper block: runs for a Sleeper tree item or for a Track shown from the
                // library.
                dataID = myTreeItem.getValue().dbID;
                rss = stmts.executeQuery("SELECT * FROM TRACKDATA WHERE ID=" + dataID);
                rss.first();
                // A separate "Sleeper" title appears only in the model tree; from the library
                // these rows sit under the Track heading.
                if (propSource.equals("modeltree")) {
                    propData.addAll(
                            new TNE_property("Sleeper", "", "", "Title")
                    );
                }
                // The length row reads and writes SLEEPERBBLEN when SLEEPERTYPE contains "i-block"
                // and SLEEPERLEN otherwise, so an edit goes to the column matching the sleeper
                // type.
                propData.addAll(
                        new TNE_property("Sleeper geometry", "", "", "Subtitle"),
                        new TNE_property("Sleeper type", rss.getString("SLEEPERTYPE"), "", "Choicebox", "TRACKDATA", "SLEEPERTYPE", dataID, FXCollections.observableArrayList("Mono-block", "Bi-block", "Timber", new Separator(), "User-defined mono-block", "User-defined bi-block"), true, "SleeperType_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Rebuilds the table because the geometry and material rows depend
                                // on the sleeper type.
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("A number of pre-defined sleeper types are available, including mono-block, bi-block and timber sleepers, as well as 'user-defined' options.", "model/model-objects/track.html")),
                        new TNE_property("Spacing between sleepers", String.format(Locale.UK, "%1$.3f", rss.getDouble("SLEEPERSPAC")), "m", "Decimal", "TRACKDATA", "SLEEPERSPAC", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The distance between the centre of each sleeper.", "model/model-objects/track.html")),
                        new TNE_property("Length per sleeper", String.format(Locale.UK, "%1$.3f", rss.getString("SLEEPERTYPE").contains("i-block") ? rss.getDouble("SLEEPERBBLEN") : rss.getDouble("SLEEPERLEN")), "m", "Decimal", "TRACKDATA", rss.getString("SLEEPERTYPE").contains("i-block") ? "SLEEPERBBLEN" : "SLEEPERLEN", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The length of each sleeper (across the track).  For a normal sleeper, this will be the full length of the sleeper.  For bi-block sleepers, this is the length of each bi-block sleeper.", "model/model-objects/track.html")),
                        new TNE_property("Width at railseat top", String.format(Locale.UK, "%1$.3f", rss.getDouble("SLEEPERWTS")), "m", "Decimal", "TRACKDATA", "SLEEPERWTS", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The width of the top of the sleeper at the railseat.", "model/model-objects/track.html"))
                );
                // "i-block" matches "Bi-block" and "User-defined bi-block"; every other type gets
                // the six extra geometry rows here.
                if (!rss.getString("SLEEPERTYPE").contains("i-block")) {
                    propData.addAll(
                            new TNE_property("Width at railseat bottom", String.format(Locale.UK, "%1$.3f", rss.getDouble("SLEEPERWBS")), "m", "Decimal", "TRACKDATA", "SLEEPERWBS", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The width of the bottom of the sleeper at the railseat.", "model/model-objects/track.html")),
                            new TNE_property("Width at centre top", String.format(Locale.UK, "%1$.3f", rss.getDouble("SLEEPERWTC")), "m", "Decimal", "TRACKDATA", "SLEEPERWTC", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The width of the top of the sleeper at the centre.", "model/model-objects/track.html")),
                            new TNE_property("Width at centre bottom", String.format(Locale.UK, "%1$.3f", rss.getDouble("SLEEPERWBC")), "m", "Decimal", "TRACKDATA", "SLEEPERWBC", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The width of the bottom of the sleeper at the centre.", "model/model-objects/track.html")),
                            new TNE_property("Height at railseat", String.format(Locale.UK, "%1$.3f", rss.getDouble("SLEEPERHS")), "m", "Decimal", "TRACKDATA", "SLEEPERHS", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The height of the sleeper at the railseat.", "model/model-objects/track.html")),
                            new TNE_property("Height at centre", String.format(Locale.UK, "%1$.3f", rss.getDouble("SLEEPERHC")), "m", "Decimal", "TRACKDATA", "SLEEPERHC", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The height of the sleeper at the centre.", "model/model-objects/track.html")),
                            new TNE_property("Railseat dist. from end", String.format(Locale.UK, "%1$.3f", rss.getDouble("SLEEPERXS")), "m", "Decimal", "TRACKDATA", "SLEEPERXS", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The distance of the railseat zone from the end of the sleeper.", "model/model-objects/track.html"))
                    );
                }

                // "defined" matches both user-defined options, so only they show material
                // properties.
                if (rss.getString("SLEEPERTYPE").contains("defined")) { //User-defined options
                    propData.addAll(
                            new TNE_property("Sleeper material properties", "", "", "Subtitle")
                    );

                    // A user-defined mono-block gets the full material set; a user-defined
                    // bi-block gets only the mass per rail.
                    if (!rss.getString("SLEEPERTYPE").contains("i-block")) {
                        propData.addAll(
                                new TNE_property("Young's modulus", String.format(Locale.UK, "%1$g", rss.getDouble("SLEEPERE")), "Pa", "Decimal", "TRACKDATA", "SLEEPERE", dataID, "%1$g", null, true, "", null, new TNE_propInfo("The Young's modulus of elasticity of the sleeper/slab material.  This is in Pascals (i.e. 41 GPa = 4.1e+10 Pa)", "model/model-objects/track.html")),
                                new TNE_property("Density", String.format(Locale.UK, "%1$.0f", rss.getDouble("SLEEPERRHO")), superscript("kg/m3"), "Decimal", "TRACKDATA", "SLEEPERRHO", dataID, "%1$.0f", null, true, "", null, new TNE_propInfo("The density of the sleeper/slab material.", "model/model-objects/track.html")),
                                new TNE_property("Poisson's ratio", String.format(Locale.UK, "%1$.2f", rss.getDouble("SLEEPERPOIS")), "", "Decimal", "TRACKDATA", "SLEEPERPOIS", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The Poisson's ratio of the sleeper/slab material.", "model/model-objects/track.html")),
                                new TNE_property("Timo. shear coefficient", String.format(Locale.UK, "%1$.2f", rss.getDouble("SLEEPERKAPPA")), "", "Decimal", "TRACKDATA", "SLEEPERKAPPA", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The Timoshenko shear coefficient of the sleeper/slab material.", "model/model-objects/track.html")),
                                new TNE_property("Loss factor", String.format(Locale.UK, "%1$.3f", rss.getDouble("SLEEPERETA")), "", "Decimal", "TRACKDATA", "SLEEPERETA", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The damping loss factor of the sleeper/slab material.", "model/model-objects/track.html")),
                                new TNE_property("Mass per rail (for slab)", String.format(Locale.UK, "%1$.1f", rss.getDouble("SLEEPERMASS")), "kg", "Decimal", "TRACKDATA", "SLEEPERMASS", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("The mass per rail of the sleeper, only used if slab is selected for base.  For mono-block, this is half the mass of the whole sleeper.", "model/model-objects/track.html"))
                        );
                    } else { //individual plates for bi-block sleepers
                        propData.addAll(
                                new TNE_property("Mass per rail", String.format(Locale.UK, "%1$.1f", rss.getDouble("SLEEPERMASS")), "kg", "Decimal", "TRACKDATA", "SLEEPERMASS", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("The mass per rail of the sleeper.  For bi-block, this is the mass of one block.", "model/model-objects/track.html"))
                        );
                    }
                }

                // The radiation model chooser, and the file row it can enable, appear only when
                // beta features are allowed.
                if (TNEpref_AllowBeta) {
                    propData.addAll(
                            new TNE_property("Sleeper radiation model", rss.getString("SLEEPERRADMODEL"), "", "Choicebox", "TRACKDATA", "SLEEPERRADMODEL", dataID, FXCollections.observableArrayList("Rectangular piston", "From file"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                                }
                            }, new TNE_propInfo("Choose classic 'rectangular piston' model, or a file that describes the radiation properties.", "model/model-objects/track.html"))
                    );

                    // "From file" is the only listed choice containing "file"; "Rectangular
                    // piston" adds no row.
                    if (rss.getString("SLEEPERRADMODEL").contains("file")) {
                        propData.addAll(
                                new TNE_property("Sleeper radiation file", rss.getString("SLEEPERRADFILE"), ".to", "File", "TRACKDATA", "SLEEPERRADFILE", dataID, new String[]{"Sleeper radiation file", "Frequency (Hz)", "Radiation efficiency (dB re 10" + superscript("-12") + " W/m/s)", "Radiation"}, true, "", new TNE_propInfo("The file location for the sleeper radiation is specified here (with ['.to' file extension).", "model/model-objects/track.html"))
                        );
                    }
                }

                //display the under-sleeper pad parameters for all sleepers
                Double conversionFactor = 1.0E6;
                // The pad stiffness and loss factor rows start enabled only when USP is true; the
                // stiffness is stored in N/m and shown in MN/m with the same factor as for
                // railpads.
                propData.addAll(
                        new TNE_property("Under-sleeper pad properties", "", "", "Subtitle"),
                        new TNE_property("Include under-sleeper pad", Boolean.toString(rss.getBoolean("USP")), "", "Checkbox", "TRACKDATA", "USP", dataID, "", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Both boxes are found by the ids given to the pad stiffness and
                                // pad loss factor rows built in this same list.
                                TextField USPKV_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#USPKV_box");
                                TextField USPETAV_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#USPETAV_box");
                                // The comparison is case-sensitive: only the exact string "false"
                                // disables the two boxes, so any other value enables them.
                                USPKV_box.setDisable(myValue.equals("false"));
                                USPKV_box.getParent().setMouseTransparent(myValue.equals("false"));
                                USPETAV_box.setDisable(myValue.equals("false"));
                                USPETAV_box.getParent().setMouseTransparent(myValue.equals("false"));
                            }
                        }, new TNE_propInfo("Selects whether an under-sleeper pad is to be included.", "model/model-objects/track.html")),
                        new TNE_property("Pad stiffness (vert)", String.format(Locale.UK, "%1$.1f", rss.getDouble("USPKV") / conversionFactor), superscript("MN/m"), "Decimal", "TRACKDATA", "USPKV", dataID, "%1$.1f", null, rss.getBoolean("USP"), "USPKV_box", null, conversionFactor, new TNE_propInfo("The acoustic stiffness provided by the under-sleeper pad in the vertical direction, per rail.", "model/model-objects/track.html")),
                        new TNE_property("Pad loss factor (vert)", String.format(Locale.UK, "%1$.3f", rss.getDouble("USPETAV")), "", "Decimal", "TRACKDATA", "USPETAV", dataID, "%1$.3f", null, rss.getBoolean("USP"), "USPETAV_box", null, new TNE_propInfo("The damping loss factor of the under-sleeper pad in the vertical direction.", "model/model-objects/track.html"))
                );

            }//end if sleeper/usp

            //display details for selected ballast type
            if (the_type.equals("Base") || (propSource.equals("libtable") && (the_type.equals("Track")))) { //if ballast or if the track is being displayed in the library tab

                // Base block: runs for a Base tree item or for a Track shown from the library.
                dataID = myTreeItem.getValue().dbID;
                rss = stmts.executeQuery("SELECT * FROM TRACKDATA WHERE ID=" + dataID);
                rss.first();
                propData.addAll(
                        new TNE_property("Base/ballast", "", "", propSource.equals("libtable") ? "Subtitle" : "Title"),
                        new TNE_property("Base type", rss.getString("BALLASTTYPE"), "", "Choicebox", "TRACKDATA", "BALLASTTYPE", dataID, FXCollections.observableArrayList("Ballast", "Slab", new Separator(), "User-defined"), true, "BallastType_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Rebuilds the table so the user-defined rows below appear or
                                // vanish.
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("A choice of base types are available, including ballast, slab or a 'user-defined' option.  The parameter values for each of the pre-defined base types are given in the documentation.", "model/model-objects/track.html"))
                );

                // Only "User-defined" shows stiffness rows; "Ballast" and "Slab" show just the
                // type chooser.
                if (rss.getString("BALLASTTYPE").contains("defined")) { //User-defined options
                    Double conversionFactor = 1.0E6;
                    // The stiffness-type chooser is rebuilt on change because the rows after it
                    // depend on whether the type is constant, variable, from file or viscous.
                    propData.add(
                            new TNE_property("Vertical stiffness type", rss.getString("BALLASTSTIFFTYPE"), "", "Choicebox", "TRACKDATA", "BALLASTSTIFFTYPE", dataID, FXCollections.observableArrayList("Constant", "Variable", "From file", "Constant (viscous damping)"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                                }
                            }, new TNE_propInfo("A choice of whether the vertical stiffness is constant with frequency (with loss factor or viscous damping), whether it is variable (see below for more explanation), or whether the vertical stiffness is specified for each frequency from a file.", "model/model-objects/track.html"))
                    );
                    // "From file": the file, a vertical multiplier and the lateral stiffness are
                    // shown, and no vertical stiffness value is given here.
                    if (rss.getString("BALLASTSTIFFTYPE").equals("From file")) {
                        propData.addAll(
                                new TNE_property("Stiffness file", rss.getString("BALLASTFILE"), ".to", "File", "TRACKDATA", "BALLASTFILE", dataID, new String[]{"Ballast stiffness file", "Frequency (Hz)", "Stiffness (dB re 1 N/m)", "Stiffness"}, true, "BallastFile_box", new TNE_propInfo("If the vertical stiffness type has been specified to be taken from a file, the file location is specified here (with '.to' file extension).  Vertical stiffness and loss factor values will be read from this file.", "model/model-objects/track.html")),
                                new TNE_property("Stiffness (vert) file multiplier", String.format(Locale.UK, "%1$.1f", rss.getDouble("BALLASTKM")), "", "Decimal", "TRACKDATA", "BALLASTKM", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("A multiplier to apply to the stiffness values given in the file.", "model/model-objects/track.html")),
                                new TNE_property("Stiffness (lat)", String.format(Locale.UK, "%1$.1f", rss.getDouble("BALLASTKL") / conversionFactor), "MN/m", "Decimal", "TRACKDATA", "BALLASTKL", dataID, "%1$.1f", null, true, "BallastKl_box", new TNE_callback_imp() {
                                    @Override
                                    public void call(String myValue, String myParameter, int myID) {
                                        TextField BallastKl_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#BallastKl_box");
                                        // Values above 1.0E11 gain the TNE_invalidField style
                                        // class and others lose it; for example 2.0E11 is marked
                                        // and 5.0E10 is not. The test uses the edited text as it
                                        // arrives.
                                        if (Double.valueOf(myValue) > 1.0E11) { //flag implausibly high stiffness values as invalid
                                            BallastKl_box.getStyleClass().add("TNE_invalidField");
                                        } else {
                                            BallastKl_box.getStyleClass().remove("TNE_invalidField");
                                        }
                                    }
                                }, conversionFactor, new TNE_propInfo("The stiffness of the base in the lateral direction, when evaluated over the area of the sleeper.", "model/model-objects/track.html"))
                        );
                    } else {
                        // Constant, Variable and viscous types get explicit vertical and lateral
                        // stiffness, both shown in MN/m.
                        propData.addAll(
                                new TNE_property("Stiffness (vert)", String.format(Locale.UK, "%1$.1f", rss.getDouble("BALLASTKV") / conversionFactor), "MN/m", "Decimal", "TRACKDATA", "BALLASTKV", dataID, "%1$.1f", null, true, "BallastKv_box", new TNE_callback_imp() {
                                    @Override
                                    public void call(String myValue, String myParameter, int myID) {
                                        TextField BallastKv_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#BallastKv_box");
                                        // Same 1.0E11 threshold as the lateral stiffness, checked
                                        // on the vertical box found by its id.
                                        if (Double.valueOf(myValue) > 1.0E11) { //flag implausibly high stiffness values as invalid
                                            BallastKv_box.getStyleClass().add("TNE_invalidField");
                                        } else {
                                            BallastKv_box.getStyleClass().remove("TNE_invalidField");
                                        }
                                    }
                                }, conversionFactor, new TNE_propInfo("The stiffness of the base in the vertical direction, when evaluated for a point on the sleeper (i.e. usually half a sleeper length is assumed).", "model/model-objects/track.html")),
                                new TNE_property("Stiffness (lat)", String.format(Locale.UK, "%1$.1f", rss.getDouble("BALLASTKL") / conversionFactor), "MN/m", "Decimal", "TRACKDATA", "BALLASTKL", dataID, "%1$.1f", null, true, "BallastKl_box", new TNE_callback_imp() {
                                    @Override
                                    public void call(String myValue, String myParameter, int myID) {
                                        TextField BallastKl_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#BallastKl_box");
                                        if (Double.valueOf(myValue) > 1.0E11) { //flag implausibly high stiffness values as invalid
                                            BallastKl_box.getStyleClass().add("TNE_invalidField");
                                        } else {
                                            BallastKl_box.getStyleClass().remove("TNE_invalidField");
                                        }
                                    }
                                }, conversionFactor, new TNE_propInfo("The stiffness of the base in the lateral direction, when evaluated for a point on the sleeper (i.e. usually half a sleeper length is assumed).", "model/model-objects/track.html"))
                        );
                        // Only "Variable" adds the transition frequency.
                        if (rss.getString("BALLASTSTIFFTYPE").equals("Variable")) {
                            propData.add(
                                    new TNE_property("Variable frequency point", String.format(Locale.UK, "%1$.1f", rss.getDouble("BALLASTF0")), "Hz", "Decimal", "TRACKDATA", "BALLASTF0", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("The transition frequency point, when the vertical stiffness type has been specified as 'variable'.", "model/model-objects/track.html"))
                            );
                        }
                    }
                    // "Constant (viscous damping)" replaces loss factors with viscous damping
                    // coefficients shown with %g, for example 50000 shows as "50000.0".
                    if (rss.getString("BALLASTSTIFFTYPE").contains("viscous")) {
                        propData.add(
                                new TNE_property("Viscous damping (vert)", String.format(Locale.UK, "%1$g", rss.getDouble("BALLASTCV")), "N.s/m", "Decimal", "TRACKDATA", "BALLASTCV", dataID, "%1$g", null, true, "", null, new TNE_propInfo("The viscous damping of the base in the vertical direction when evaluated for a point on the sleeper (i.e. usually half a sleeper length is assumed).", "model/model-objects/track.html"))
                        );
                        propData.add(
                                new TNE_property("Viscous damping (lat)", String.format(Locale.UK, "%1$g", rss.getDouble("BALLASTCL")), "N.s/m", "Decimal", "TRACKDATA", "BALLASTCL", dataID, "%1$g", null, true, "", null, new TNE_propInfo("The viscous damping of the base in the lateral direction when evaluated for a point on the sleeper (i.e. usually half a sleeper length is assumed).", "model/model-objects/track.html"))
                        );
                    } else {
                        // With a file, the vertical loss factor comes from the file scaled by a
                        // multiplier; otherwise an explicit vertical loss factor is shown.
                        if (rss.getString("BALLASTSTIFFTYPE").equals("From file")) {
                            propData.add(
                                    new TNE_property("Loss factor (vert) file multiplier", String.format(Locale.UK, "%1$.3f", rss.getDouble("BALLASTETAM")), "", "Decimal", "TRACKDATA", "BALLASTETAM", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("A multiplier to apply to the loss factor values given in the file.", "model/model-objects/track.html"))
                            );
                        } else {
                            propData.add(
                                    new TNE_property("Loss factor (vert)", String.format(Locale.UK, "%1$.3f", rss.getDouble("BALLASTETAV")), "", "Decimal", "TRACKDATA", "BALLASTETAV", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The damping loss factor of the base in the vertical direction.", "model/model-objects/track.html"))
                            );
                        }
                        // The lateral loss factor is shown for every non-viscous stiffness type,
                        // file-based included.
                        propData.add(
                                new TNE_property("Loss factor (lat)", String.format(Locale.UK, "%1$.3f", rss.getDouble("BALLASTETAL")), "", "Decimal", "TRACKDATA", "BALLASTETAL", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The damping loss factor of the base in the lateral direction.", "model/model-objects/track.html"))
                        );
                    }
                }
            } //end if Base/ballast

            //display details for selected environment
            if (the_type.equals("Environment")) {
                // Environment block: reads the ENVIRONMENTDATA row, then the chooser or label,
                // then ground, air and other rows.
                dataID = myTreeItem.getValue().dbID;
                rss = stmts.executeQuery("SELECT * FROM ENVIRONMENTDATA WHERE ID=" + dataID);
                rss.first();
                propData.addAll(
                        new TNE_property("Environment", "", "", "Title")
                );
                // In the model tree the chooser edits ENVIRONMENTGROUP in the parent Situation's
                // record.
                if (propSource.equals("modeltree")) {
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "SITUATIONS", "ENVIRONMENTGROUP", myTreeItem.getParent().getValue().dbID, getGroupChoices("ENVIRONMENTDATA"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.refreshTreeView(); //needed to update the tree/graphics
                                }
                            }, new TNE_propInfo("The Environment library item to use for this Situation.", "model/model-objects/environment.html"))
                    );
                }
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "ENVIRONMENTDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                            }, new TNE_propInfo("A short name for this Environment (no special characters).", "model/model-objects/environment.html"))
                    );
                }
                // Read once and reused for display and for choosing the extra ground rows; a null
                // value shows as "No ground".
                String GROUNDABSMODEL = rss.getString("GROUNDABSMODEL");
                propData.addAll(
                        new TNE_property("<lib>Ground", "", "", "Subtitle"),
                        new TNE_property("<lib>Height (relative to top of rail)", String.format(Locale.UK, "%1$.3f", rss.getDouble("GROUNDHEIGHT")), "m", "Decimal", "ENVIRONMENTDATA", "GROUNDHEIGHT", dataID, "%1$.3f", null, true, "GroundHeight_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                TextField GroundHeight_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#GroundHeight_box");
                                // Ground height is valid at or below the top of rail: -0.5 or 0.0
                                // clears the invalid style, while 0.2 sets it.
                                if (Double.valueOf(myValue) <= 0.0) {
                                    GroundHeight_box.getStyleClass().remove("TNE_invalidField");
                                } else {
                                    GroundHeight_box.getStyleClass().add("TNE_invalidField");
                                }
                            }
                        }, new TNE_propInfo("The relative height between the ground and the top of the rail.  Value must be negative, i.e. the ground is below the top of the rail.", "model/model-objects/environment.html")),
                        new TNE_property("<lib>Absorption model", ((GROUNDABSMODEL == null) ? "No ground" : GROUNDABSMODEL), "", "Choicebox", "ENVIRONMENTDATA", "GROUNDABSMODEL", dataID, FXCollections.observableArrayList("No ground", new Separator(), "Rigid ground", "Miki", "Delany-Bazley", "Hamet-B\u00e9rengier"), true, "GroundAbs_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Rebuilds the table because the thickness, flow resistivity,
                                // porosity and tortuosity rows depend on the model.
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("The absorption model used in the calculations.  Available options are: No ground, Rigid ground, Delany-Bazley, Miki, or Hamet-B\u00e9rengier.  Note that for rolling noise calculations, currently where a ground is specified that is non-rigid, only Delany-Bazley is used.", "model/model-objects/environment.html"))
                );
                // Only absorbing models (Miki, Delany-Bazley, Hamet-Bérengier) show thickness and
                // flow resistivity; null, "No ground" and "Rigid ground" show neither. The null
                // test comes first so the equals calls cannot run on null.
                if ((GROUNDABSMODEL != null) && !GROUNDABSMODEL.equals("No ground") && !GROUNDABSMODEL.equals("Rigid ground")) {
                    propData.addAll(
                            new TNE_property("<lib>Thickness", String.format(Locale.UK, "%1$.2f", rss.getDouble("GROUNDTHICKNESS")), "m", "Decimal", "ENVIRONMENTDATA", "GROUNDTHICKNESS", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The thickness of the ground layer.", "model/model-objects/environment.html")),
                            new TNE_property("<lib>Flow resistivity", String.format(Locale.UK, "%1$.0f", rss.getDouble("GROUNDFLOWRES")), superscript("Pa.s/m2"), "Decimal", "ENVIRONMENTDATA", "GROUNDFLOWRES", dataID, "%1$.0f", null, true, "", null, new TNE_propInfo("The flow resistivity of the ground layer.", "model/model-objects/environment.html"))
                    );
                    // Only the Hamet-Bérengier model also needs porosity and tortuosity.
                    if (GROUNDABSMODEL.contains("Hamet")) {
                        propData.addAll(
                                new TNE_property("<lib>Porosity", String.format(Locale.UK, "%1$.3f", rss.getDouble("GROUNDPOROSITY")), "", "Decimal", "ENVIRONMENTDATA", "GROUNDPOROSITY", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The porosity of the ground layer.", "model/model-objects/environment.html")),
                                new TNE_property("<lib>Tortuosity", String.format(Locale.UK, "%1$.2f", rss.getDouble("GROUNDTORT")), "", "Decimal", "ENVIRONMENTDATA", "GROUNDTORT", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The tortuosity of the ground layer.", "model/model-objects/environment.html"))
                        );
                    }
                }
                // Air rows are shown for every environment, each with one to three decimals.
                propData.addAll(
                        new TNE_property("<lib>Air", "", "", "Subtitle"),
                        new TNE_property("<lib>Temperature", String.format(Locale.UK, "%1$.1f", rss.getDouble("AIRTEMP")), "\u00baC", "Decimal", "ENVIRONMENTDATA", "AIRTEMP", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("The temperature of the air.", "model/model-objects/environment.html")),
                        new TNE_property("<lib>Density", String.format(Locale.UK, "%1$.3f", rss.getDouble("AIRDENSITY")), superscript("kg/m3"), "Decimal", "ENVIRONMENTDATA", "AIRDENSITY", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The density of the air.", "model/model-objects/environment.html")),
                        new TNE_property("<lib>Speed of sound", String.format(Locale.UK, "%1$.1f", rss.getDouble("SOUNDSPEED")), "m/s", "Decimal", "ENVIRONMENTDATA", "SOUNDSPEED", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("The speed of sound in air.", "model/model-objects/environment.html"))
                );
                // The custom graphics file row has no callback.
                propData.addAll(
                        new TNE_property("<lib>Other", "", "", "Subtitle"),
                        new TNE_property("<lib>Custom graphics file", rss.getString("OBJECTSFILE"), ".xml", "File", "ENVIRONMENTDATA", "OBJECTSFILE", dataID, "", null, true, "", null, new TNE_propInfo("The file location for the custom graphics file is specified here (with '.xml' file extension).", "model/model-objects/environment.html"))
                );
            }

            // Receivers group node: no query; the chooser lists receiver sets and edits
            // RECEIVERSGROUP in the parent Situation's record, with this node's own dbID as its
            // current value.
            if (the_type.equals("Receivers")) {
                dataID = myTreeItem.getValue().dbID;

                propData.addAll(
                        new TNE_property("Receivers", "", "", "Title"),
                        new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "SITUATIONS", "RECEIVERSGROUP", myTreeItem.getParent().getValue().dbID, getGroupChoices("RECEIVERSETS"), true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                TNEcontroller.refreshTreeView(); //needed to update the tree/graphics
                            }
                        }, new TNE_propInfo("The Receivers library item to use for this Situation.", "model/model-objects/receivers.html"))
                );
            } //end if receivers

            // The pass-by node adds only a title row and runs no query.
            if (the_type.equals("Pass-by")) {

                propData.addAll(
                        new TNE_property("Pass-by receivers", "", "", "Title")
                );
            } //end if pass-by

            if (the_type.equals("Standstill")) {

                dataID = myTreeItem.getValue().dbID;
                // The standstill node's dbID is used as a RECEIVERSETS key to read its LpUnit
                // height choice.
                rss = stmts.executeQuery("SELECT * FROM RECEIVERSETS WHERE ID=" + dataID);
                rss.first();

                propData.addAll(
                        new TNE_property("Standstill receivers", "", "", "Title"),
                        new TNE_property("Standstill LpUnit heights", rss.getString("LPUNITHEIGHTS"), "", "Choicebox", "RECEIVERSETS", "LPUNITHEIGHTS", dataID, FXCollections.observableArrayList("1.2m", "1.2 and 3.5m"), true, "", null, new TNE_propInfo("The heights to be used for the LpUnit (ISO 3095) calculations (for the standstill external noise calculation).", "model/model-objects/receivers.html"))
                );
            } //end if standstill

            // The wheelsets node and the four source group nodes below add only a title row and
            // run no query.
            if (the_type.equals("Wheelsets")) {

                propData.addAll(
                        new TNE_property("Wheelsets", "", "", "Title")
                );
            }

            if (the_type.equals("Point sources")) {

                propData.addAll(
                        new TNE_property("Point sources", "", "", "Title")
                );
            }

            if (the_type.equals("Line sources")) {

                propData.addAll(
                        new TNE_property("Line sources", "", "", "Title")
                );
            }

            if (the_type.equals("Area sources")) {

                propData.addAll(
                        new TNE_property("Area sources", "", "", "Title")
                );
            }

            if (the_type.equals("Box sources")) {

                propData.addAll(
                        new TNE_property("Box sources", "", "", "Title")
                );
            }

            // Vehicle block: in the model tree, instance rows from VEHICLES come first, then rows
            // from the VEHICLEDATA library record.
            if (the_type.equals("Vehicle")) {

                dataID = myTreeItem.getValue().dbID;

                propData.addAll(
                        new TNE_property("Vehicle", "", "", "Title")
                );

                if (propSource.equals("modeltree")) {
                    
                    // Reads the vehicle instance row; its VEHICLEGROUP column gives the library
                    // record used further down.
                    rss = stmts.executeQuery("SELECT * FROM VEHICLES WHERE ID="+dataID); //get additional values for modelinstance
                    rss.first();
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "VEHICLES", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Renames every tree item of type "Vehicle" with this record
                                    // ID to the new label.
                                    TNEcontroller.renameTreeItems("Vehicle", myID, myValue);
                                }
                            }, new TNE_propInfo("A label for this Vehicle instance.  This will be used to identify the Vehicle instance in the calculation and results.  Special characters are not allowed.", "model/model-objects/vehicle.html"))
                    );
                  
                    // The last vehicle in the train has no vehicle behind it, so it gets no rear
                    // separation row.
                    if (!TNEcontroller.isLast(myTreeItem)) { //if it isn't the last vehicle in the train, show the rear separation field.
                        propData.addAll(
                                new TNE_property("Rear separation", String.format(Locale.UK, "%1$.3f", rss.getDouble("VREARGAP")), "m", "Decimal", "VEHICLES", "VREARGAP", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                    @Override
                                    public void call(String myValue, String myParameter, int myID) {
                                        // The separation moves every following vehicle, so both
                                        // the 2D and 3D car bodies are redrawn, the 3D ones with
                                        // positions recomputed.
                                        TNE_ModelViewObject.TNE_GO_CarBody.updateAll();
                                        TNE_3dModelViewObject.TNE_GO_CarBody3D.updateAll(true); //true, since vehicle positions change
                                    }
                                }, new TNE_propInfo("The distance between the rear of this Vehicle and the front of the Vehicle behind. This can be used for example to allow for coupling lengths when calculating the train geometry.", "model/model-objects/vehicle.html"))
                        );
                    }
                    // A null GRAPHICSTYLE is shown as "SIMPLE_MID".
                    propData.addAll(
                            new TNE_property("Graphic style", rss.getString("GRAPHICSTYLE")==null?"SIMPLE_MID":rss.getString("GRAPHICSTYLE"), "", "Choicebox", "VEHICLES", "GRAPHICSTYLE", dataID, FXCollections.observableArrayList("Simple_front", "Simple_mid", "Simple_rear", "Trapezium_1", "Trapezium_2", "Bulldog_front", "Bulldog_rear", "Sloped_front", "Sloped_rear"), true, "GraphicStyle_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNE_ModelViewObject.TNE_GO_CarBody.updateAll();
                                    TNE_3dModelViewObject.TNE_GO_CarBody3D.updateAll(false); //false, since vehicle positions don't change when the graphic style is changed
                                }
                            }, new TNE_propInfo("The style of the Vehicle in the graphics view.  This has no influence on the calculation results.", "model/model-objects/vehicle.html")),
                            new TNE_property("Flip vehicle", Boolean.toString(rss.getBoolean("FLIPVEHICLE")), "", "Checkbox", "VEHICLES", "FLIPVEHICLE", dataID, "", null, true, "FlipVehicle_check", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.refreshTreeView(); //needed to update the tree/graphics
                                }
                            }, new TNE_propInfo("Flips this vehicle instance 180 degrees around the verical axis.", "model/model-objects/vehicle.html"))
                    );
                    // From here on dataID is the library record's ID, not the instance's.
                    dataID = rss.getInt("VEHICLEGROUP"); //the library item of this vehicle instance
                }

                rss = stmts.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID=" + dataID);
                rss.first();

                // In the model tree the chooser's value is the library ID, but its edit targets
                // VEHICLEGROUP in the VEHICLES row of this instance, so only this vehicle switches
                // library item.
                if (propSource.equals("modeltree")) {                
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "VEHICLES", "VEHICLEGROUP", myTreeItem.getValue().dbID, getGroupChoices("VEHICLEDATA"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                   TNEcontroller.refreshTreeView(); //needed to update the tree/graphics
                                }
                            }, new TNE_propInfo("The Vehicle library item to be used for this Vehicle instance.", "model/model-objects/vehicle.html")));
                }
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "VEHICLEDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                            }, new TNE_propInfo("A short name for this Vehicle library item.  Special characters are not allowed.", "model/model-objects/vehicle.html"))
                    );
                }
          
                // Rows from here on describe the library record and are shared by every instance
                // using it.
                propData.addAll(
                        new TNE_property("<lib>Length", String.format(Locale.UK, "%1$.3f", rss.getDouble("VLENGTH")), "m", "Decimal", "VEHICLEDATA", "VLENGTH", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                   TNE_ModelViewObject.TNE_GO_CarBody.updateAll();
                                   // Length changes shift later vehicles, so 3D bodies are updated
                                   // with positions recomputed.
                                   TNE_3dModelViewObject.TNE_GO_CarBody3D.updateAll(true); //true, since vehicle positions change
                            }
                        }, new TNE_propInfo("The distance between the front and rear of this Vehicle.", "model/model-objects/vehicle.html")),
                        new TNE_property("<lib>Width", String.format(Locale.UK, "%1$.3f", rss.getDouble("VWIDTH")), "m", "Decimal", "VEHICLEDATA", "VWIDTH", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Width, floor and roof heights are passed with the "DATA" scope
                                // and "VEHICLE" kind, so all graphic instances built from this
                                // library record are updated.
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "VEHICLE");
                            }
                        }, new TNE_propInfo("The width of this Vehicle. (This is currently not used in any calculations, only the 3D view).", "model/model-objects/vehicle.html")),
                        new TNE_property("<lib>Floor height (above rail)", String.format(Locale.UK, "%1$.3f", rss.getDouble("VFLOORHEIGHT")), "m", "Decimal", "VEHICLEDATA", "VFLOORHEIGHT", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "VEHICLE");
                            }
                        }, new TNE_propInfo("The distance between the top of the rail and the floor of this Vehicle. (This is currently not used in any calculations, only the graphics views).", "model/model-objects/vehicle.html")),
                        new TNE_property("<lib>Roof height (above rail)", String.format(Locale.UK, "%1$.3f", rss.getDouble("VROOFHEIGHT")), "m", "Decimal", "VEHICLEDATA", "VROOFHEIGHT", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "VEHICLE");
                            }
                        }, new TNE_propInfo("The distance between the top of the rail and the roof of this Vehicle. (This is currently not used in any calculations, only the graphics views).", "model/model-objects/vehicle.html")),
                        new TNE_property("<lib>Receiver segments", rss.getString("RECEIVERSEGMENTS"), "", "Choicebox", "VEHICLEDATA", "RECEIVERSEGMENTS", dataID, FXCollections.observableArrayList("Auto", new Separator(), "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), true, "", null, new TNE_propInfo("When generating ISO 3095 receiver positions for standstill calculations, the number of vehicle segments can be specified here. (ISO 3095 requires segments between 3 and 5 metres of length.)", "model/model-objects/vehicle.html"))
                );

                // The five counters are filled by walking the matching rows of each table linked
                // to this library record; each stays 0 when there are none.
                int wheelCount = 0;
                int psCount = 0;
                int lsCount = 0;
                int asCount = 0;
                int bsCount = 0;

                // Counts rows keyed on VEHICLEGROUP, which holds the library ID, so the counts
                // describe the library record rather than the instance.
                rss = stmts.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP=" + dataID); 
                while (rss.next()) {
                    wheelCount++;
                }
                rss = stmts.executeQuery("SELECT * FROM POINTSOURCES WHERE VEHICLEGROUP=" + dataID);
                while (rss.next()) {
                    psCount++;
                }
                rss = stmts.executeQuery("SELECT * FROM LINESOURCES WHERE VEHICLEGROUP=" + dataID);
                while (rss.next()) {
                    lsCount++;
                }
                rss = stmts.executeQuery("SELECT * FROM AREASOURCES WHERE VEHICLEGROUP=" + dataID);
                while (rss.next()) {
                    asCount++;
                }
                rss = stmts.executeQuery("SELECT * FROM BOXSOURCES WHERE VEHICLEGROUP=" + dataID);
                while (rss.next()) {
                    bsCount++;
                }
                // One label row lists the five counts on separate lines.
                propData.addAll(
                        new TNE_property("Info", "No. wheelsets: " + wheelCount + "\nNo. point sources: " + psCount + "\nNo. line sources: " + lsCount + "\nNo. area sources: " + asCount + "\nNo. box sources: " + bsCount, "", "Label")
                );
            }

            // Wheelset block: instance rows from WHEELSETS in the model tree, then rows from the
            // WHEELSETDATA library record.
            if (the_type.equals("Wheelset")) {
                dataID = myTreeItem.getValue().dbID;
                propData.addAll(
                        new TNE_property("Wheelset", "", "", "Title")
                );

                if (propSource.equals("modeltree")) {
                    // Reads the wheelset instance row; WHEELGROUP gives the library record.
                    rss = stmts.executeQuery("SELECT * FROM WHEELSETS WHERE ID=" + dataID);
                    rss.first();
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "WHEELSETS", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.renameTreeItems("Wheelset", myID, myValue);
                                }
                            }, new TNE_propInfo("A label for this Wheelset.  This will be used to identify the Wheelset in the calculation and results.  Special characters are not allowed.", "model/model-objects/wheelset.html")),
                            new TNE_property("Enabled", Boolean.toString(rss.getBoolean("ENABLED")), "", "Checkbox", "WHEELSETS", "ENABLED", dataID, "", null, true, "WSEnabled_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Marks every tree item of type "Wheelset" with this record ID
                                    // as enabled or disabled.
                                    TNEcontroller.enableTreeItems("Wheelset", myID, myValue);
                                }
                            }, new TNE_propInfo("Specifies whether this Wheelset is enabled in the calculation.  This is a convenient method to deactivate a single Wheelset without removing it from the model.", "model/model-objects/wheelset.html")),
                            new TNE_property("Distance from front", String.format(Locale.UK, "%1$.3f", rss.getDouble("DISTANCEFROMFRONT")), "m", "Decimal", "WHEELSETS", "DISTANCEFROMFRONT", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Distance from front is per instance, so only the graphic
                                    // instance with this ID is updated ("INSTANCE" scope).
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "WHEELSET");
                                }
                            }, new TNE_propInfo("The distance between the front of the Vehicle and the centre of the Wheelset.", "model/model-objects/wheelset.html"))
                    );
                    // dataID now holds the library ID for the WHEELSETDATA query.
                    dataID = rss.getInt("WHEELGROUP"); //the library item of this wheelset instance
                }

                // As for tracks, the library view defaults to separate roughness so the wheel
                // roughness file stays editable there.
                String ROUGHTYPE = "Separate rail/wheel roughness"; //default value
                if (propSource.equals("modeltree")) {
                    // A separate variable is used so that dataID, already switched to the library
                    // ID, is not overwritten by the situation ID.
                    int dataID_temp = TNEcontroller.getSituationItem(myTreeItem).getValue().dbID; //the database ID of the situation object to which this wheel belongs
                    rss = stmts.executeQuery("SELECT * FROM SITUATIONS WHERE ID=" + dataID_temp);
                    rss.first();
                    ROUGHTYPE = rss.getString("ROUGHTYPE");
                }

                rss = stmts.executeQuery("SELECT * FROM WHEELSETDATA WHERE ID=" + dataID);
                rss.first();

                // In the model tree the chooser edits WHEELGROUP in this instance's WHEELSETS row.
                if (propSource.equals("modeltree")) {
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "WHEELSETS", "WHEELGROUP", myTreeItem.getValue().dbID, getGroupChoices("WHEELSETDATA"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    //recreate the model graphic wheel instance for the newly selected library item
                                    ((TNE_ModelViewObject.TNE_GO_Wheel) myTreeItem.getValue().graphicObj2D).recreate(Integer.valueOf(myValue), myID);
                                    // After the 2D wheel graphic is rebuilt for the chosen library
                                    // ID, the table is rebuilt from the controller's
                                    // activeTreeItem rather than from the captured item.
                                    updatePropertyTable(TNEcontroller, TNEcontroller.activeTreeItem, "modeltree");
                                }
                            }, new TNE_propInfo("The Wheelset library item to be used for this Wheelset instance.", "model/model-objects/wheelset.html")));
                
                }
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "WHEELSETDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                            }, new TNE_propInfo("A short name for this Wheelset library item.  Special characters are not allowed.", "model/model-objects/wheelset.html"))
                    );
                }                   
                // The wheel roughness file is enabled only when the situation's ROUGHTYPE equals
                // "Separate rail/wheel roughness"; the diameter callback updates all graphics
                // built from this library record.
                propData.addAll(
                        new TNE_property("<lib>Diameter", String.format(Locale.UK, "%1$.3f", rss.getDouble("DIAMETER")), "m", "Decimal", "WHEELSETDATA", "DIAMETER", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "WHEELSET");
                            }
                        }, new TNE_propInfo("The diameter of the wheels in this Wheelset. (Note that this only affects the graphics view; the wheel geometry for the calculations is taken from the wheelmodes file.)", "model/model-objects/wheelset.html")),
                        new TNE_property("<lib>Normal load", String.format(Locale.UK, "%1$.0f", rss.getDouble(("NORMALLOAD"))), "N", "Decimal", "WHEELSETDATA", "NORMALLOAD", dataID, "%1$.0f", null, true, "", null, new TNE_propInfo("The normal load for each wheel in this Wheelset.  This affects the interaction force and contact filter in the calculations.", "model/model-objects/wheelset.html")),
                        new TNE_property("<lib>Roughness input file", rss.getString("ROUGHFILE"), ".to", "File", "WHEELSETDATA", "ROUGHFILE", dataID, new String[]{"Wheel roughness file", "Inverse wavelength (1/m)", "Roughness (dB re 10" + superscript("-6") + " m)", "Roughness"}, ROUGHTYPE.equals("Separate rail/wheel roughness"), "WheelRoughFile_box", new TNE_propInfo("The file location for the wheel roughness is specified here (with '.to' file extension).  This setting is only enabled if the roughness input defined for the Situation has been set to allow separate wheel/rail roughness values.", "model/model-objects/wheelset.html")),
                        new TNE_property("<lib>Wheel modes input file", rss.getString("MODESFILE"), ".wheel_modes", "File", "WHEELSETDATA", "MODESFILE", dataID, "", null, true, "WheelModeFile_box", null, new TNE_propInfo("The file location for the wheel modes is specified here (with '.wheel_modes' file extension).", "model/model-objects/wheelset.html"))
                );

                // The bogie cavity rows and the transfer-function switch appear only when beta
                // features are allowed.
                if (TNEpref_AllowBeta) {
                    propData.addAll(
                            new TNE_property("<lib>Bogie cavity length", String.format(Locale.UK, "%1$.1f", rss.getDouble("BOGIECAVLENGTH")), "m", "Decimal", "WHEELSETDATA", "BOGIECAVLENGTH", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("The length of the bogie cavity.  This is used to calculate the effect of track absorption in the bogie area.", "model/model-objects/wheelset.html")),
                            new TNE_property("<lib>Bogie cavity height", String.format(Locale.UK, "%1$.1f", rss.getDouble("BOGIECAVHEIGHT")), "m", "Decimal", "WHEELSETDATA", "BOGIECAVHEIGHT", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("The height of the bogie cavity.  This is used to calculate the effect of track absorption in the bogie area.", "model/model-objects/wheelset.html")),
                            new TNE_property("<lib>Ratio of bogie sides open", String.format(Locale.UK, "%1$.2f", rss.getDouble("BOGIEOPENRATIO")), "0-1", "Decimal", "WHEELSETDATA", "BOGIEOPENRATIO", dataID, "%1$.2f", null, true, "", null, new TNE_propInfo("The ratio of open area for the sides of the bogie cavity.  This is used to calculate the effect of track absorption in the bogie area.", "model/model-objects/wheelset.html")),
                            new TNE_property("<lib>Include transfer functions", Boolean.toString(rss.getBoolean("INCTFS")), "", "Checkbox", "WHEELSETDATA", "INCTFS", dataID, "", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Rebuilds the table so the transfer-function file and
                                    // suspension rows follow the switch.
                                    updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                                }
                            }, new TNE_propInfo("Selects whether axlebox and bogie transfer functions are included as part of the rolling noise calculations.  If included, the response of the bogie will be calculated and saved in the results folder as 'roll_bogieResponse.csv'.  Note that this is a Beta feature and this functionality may be changed in future releases.", "model/model-objects/wheelset.html"))
                    );
                    // With transfer functions included, the axlebox file, suspension type and
                    // bogie file rows are shown.
                    if (rss.getBoolean("INCTFS")) {
                        propData.addAll(
                                new TNE_property("<lib>Axlebox transfer mobilities", rss.getString("AXLEBOXTFFILE"), ".xlsx", "File", "WHEELSETDATA", "AXLEBOXTFFILE", dataID, "", null, true, "AxleboxFile_box", null, new TNE_propInfo("The file location for the axlebox transfer mobilities is specified here (with '.xlsx' file extension).", "model/model-objects/wheelset.html")),
                                new TNE_property("<lib>Suspension stiffness type", rss.getString("SUSPENSIONTYPE"), "", "Choicebox", "WHEELSETDATA", "SUSPENSIONTYPE", dataID, FXCollections.observableArrayList("Constant", "From file"), true, "", new TNE_callback_imp() {
                                    @Override
                                    public void call(String myValue, String myParameter, int myID) {
                                        updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                                    }
                                }, new TNE_propInfo("For calculating the bogie response, the primary suspension stiffness can be specified as constant values (not recommended), or with frequency-dependent transfer stiffness values taken from a file.", "model/model-objects/wheelset.html"))
                        );
                        // "Constant" shows four explicit stiffness and damping values; "From file"
                        // shows a single file row instead.
                        if (rss.getString("SUSPENSIONTYPE").equals("Constant")) {
                            propData.addAll(
                                    new TNE_property("<lib>Suspension stiffness (vert)", String.format(Locale.UK, "%1$g", rss.getDouble("SUSPENSIONKV")), superscript("N/m"), "Decimal", "WHEELSETDATA", "SUSPENSIONKV", dataID, "%1$g", null, true, "", null, new TNE_propInfo("The vertical transfer stiffness of the primary suspension.", "model/model-objects/wheelset.html")),
                                    new TNE_property("<lib>Suspension stiffness (lat)", String.format(Locale.UK, "%1$g", rss.getDouble("SUSPENSIONKL")), superscript("N/m"), "Decimal", "WHEELSETDATA", "SUSPENSIONKL", dataID, "%1$g", null, true, "", null, new TNE_propInfo("The lateral transfer stiffness of the primary suspension.", "model/model-objects/wheelset.html")),
                                    new TNE_property("<lib>Suspension damping (vert)", String.format(Locale.UK, "%1$.3f", rss.getDouble("SUSPENSIONCV")), "N.s/m", "Decimal", "WHEELSETDATA", "SUSPENSIONCV", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The vertical viscous damping of the primary suspension.", "model/model-objects/wheelset.html")),
                                    new TNE_property("<lib>Suspension damping (lat)", String.format(Locale.UK, "%1$.3f", rss.getDouble("SUSPENSIONCL")), "N.s/m", "Decimal", "WHEELSETDATA", "SUSPENSIONCL", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("The lateral viscous damping of the primary suspension.", "model/model-objects/wheelset.html"))
                            );
                        } else {
                            propData.add(
                                    new TNE_property("<lib>Suspension stiffness file", rss.getString("SUSPENSIONFILE"), ".xlsx", "File", "WHEELSETDATA", "SUSPENSIONFILE", dataID, "", null, true, "SuspensionFile_box", null, new TNE_propInfo("The file location for the primary suspension transfer stiffness is specified here (with '.xlsx' file extension).  This should be in complex values (to include damping).", "model/model-objects/wheelset.html"))
                            );
                        }
                        // The bogie mobilities file row is shown whatever the suspension type.
                        propData.add(
                                new TNE_property("<lib>Bogie transfer mobilities", rss.getString("BOGIETFFILE"), ".xlsx", "File", "WHEELSETDATA", "BOGIETFFILE", dataID, "", null, true, "BogieFile_box", null, new TNE_propInfo("The file location for the bogie transfer mobilities is specified here (with '.xlsx' file extension).", "model/model-objects/wheelset.html"))
                        );
                    }
                }
            } //end if wheelset

            // Receiver block: reads the RECEIVERS row; its TYPE decides whether the position along
            // the track is editable.
            if (the_type.equals("Receiver")) {

                dataID = myTreeItem.getValue().dbID;
                rss = stmts.executeQuery("SELECT * FROM RECEIVERS WHERE ID=" + dataID);
                rss.first();
                String recType = rss.getString("TYPE");

                // The position along the track is disabled when TYPE equals "Passby". The lateral
                // distance is limited to -200 to 200 m and the height to 0 to 100 m.
                propData.addAll(
                        new TNE_property("Receiver", "", "", "Title"),
                        new TNE_property("Label", rss.getString("LABEL"), "", "Text", "RECEIVERS", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                TNEcontroller.renameTreeItems("Receiver", myID, myValue);
                            }
                        }, new TNE_propInfo("A label for this Receiver.  This will be used to identify the Receiver in the calculation and results.  Special characters are not allowed.", "model/model-objects/receivers.html")),
                        new TNE_property("Position along track", String.format(Locale.UK, "%1$.2f", rss.getDouble("XPOSITION")), "m", "Decimal", "RECEIVERS", "XPOSITION", dataID, "%1$.2f", null, !recType.equals("Passby"), null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Position edits redraw only this receiver's graphic instance.
                                updateAllGraphicInstances("INSTANCE",myValue, myParameter, myID, "RECEIVER");
                            }
                        }, new TNE_propInfo("The x-axis coordinate (i.e. longitudinal distance between the front of the Train and the Receiver).", "model/model-objects/receivers.html")),
                        new TNE_property("Distance from track centre", String.format(Locale.UK, "%1$.2f", rss.getDouble("YPOSITION")), "m", "Decimal", "RECEIVERS", "YPOSITION", dataID, "%1$.2f", new TNE_valRange(-200.0, 200.0, "m"), true, "RecYpos_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                               updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "RECEIVER");
                               TextField RecYpos_box=(TextField) TNEcontroller.TNE_propertyTable.lookup("#RecYpos_box");
                                // Exactly zero is marked invalid; for example 0.0 is marked, while
                                // 0.01 and -3.5 are not.
                                if (Double.valueOf(myValue)==0.0) {
                                    RecYpos_box.getStyleClass().add("TNE_invalidField");
                                } else {
                                    RecYpos_box.getStyleClass().remove("TNE_invalidField");
                                } 
                            }
                        }, new TNE_propInfo("The y-axis coordinate (i.e. lateral distance between the Track centre and the Receiver). This cannot be zero.", "model/model-objects/receivers.html")),
                        new TNE_property("Height above rail", String.format(Locale.UK, "%1$.2f", rss.getDouble("ZPOSITION")), "m", "Decimal", "RECEIVERS", "ZPOSITION", dataID, "%1$.2f", new TNE_valRange(0.0, 100.0, "m"), true, "ReceiverHeight_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "RECEIVER");
                            }
                        }, new TNE_propInfo("The z-axis coordinate (i.e. vertical height of the Receiver above the rail). Must be a positive value.", "model/model-objects/receivers.html"))
                );

            } //end receiver

            // Point source block: instance rows in the model tree, then the POINTSOURCEDATA
            // library rows for sound power and directivity.
            if (the_type.equals("Point source")) {

                dataID = myTreeItem.getValue().dbID;
                propData.addAll(
                        new TNE_property("Point source", "", "", "Title")
                );

                if (propSource.equals("modeltree")) {

                    // Reads the point source instance row; POINTSOURCEGROUP gives the library
                    // record.
                    rss = stmts.executeQuery("SELECT * FROM POINTSOURCES WHERE ID=" + dataID);
                    rss.first();
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "POINTSOURCES", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.renameTreeItems("Point source", myID, myValue);
                                }
                            }, new TNE_propInfo("A label for this Point source instance.  This will be used to identify the Point source instance in the calculation and results.  Special characters are not allowed.", "model/model-objects/pointsource.html")),
                            new TNE_property("Enabled", Boolean.toString(rss.getBoolean("ENABLED")), "", "Checkbox", "POINTSOURCES", "ENABLED", dataID, "", null, true, "PSEnabled_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Marks every tree item of type "Point source" with this
                                    // record ID as enabled or disabled.
                                    TNEcontroller.enableTreeItems("Point source", myID, myValue);
                                }
                            }, new TNE_propInfo("Specifies whether this source is enabled in the calculation.  This is a convenient method to deactivate a single source without removing it from the model.  Note that for a source to be active in the calculations, its source grouping conditions must also be met.", "model/model-objects/pointsource.html")),
                            new TNE_property("Distance from vehicle front", String.format(Locale.UK, "%1$.3f", rss.getDouble("XPOSITION")), "m", "Decimal", "POINTSOURCES", "XPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "POINT");
                                }
                            }, new TNE_propInfo("The distance between the front of the Vehicle and the Point source.", "model/model-objects/pointsource.html")),
                            new TNE_property("Height above rail", String.format(Locale.UK, "%1$.3f", rss.getDouble("ZPOSITION")), "m", "Decimal", "POINTSOURCES", "ZPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "POINT");
                                }
                            }, new TNE_propInfo("The vertical distance between the top of the rail and the Point source.", "model/model-objects/pointsource.html")),
                            new TNE_property("Distance from track centre", String.format(Locale.UK, "%1$.3f", rss.getDouble("YPOSITION")), "m", "Decimal", "POINTSOURCES", "YPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "POINT");
                                }
                            }, new TNE_propInfo("The horizontal distance between the centre of the track and the Point source.  Positive values are towards the left from the perspective of a forward travelling train.", "model/model-objects/pointsource.html")),
                            new TNE_property("Graphic style", rss.getString("GRAPHICSTYLE"), "", "Choicebox", "POINTSOURCES", "GRAPHICSTYLE", dataID, FXCollections.observableArrayList("Point", "Pantograph 1", "Pantograph 1 rev", "Handrail 1", "Custom"), true, "GraphicStyle_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Rebuilds the table first so the custom file row follows the
                                    // new style, then recreates the graphic for the new style.
                                    updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy); //needed to update the parameters
                                    updateAllGraphicInstances("INSTANCE",  myValue, myParameter, myID, "POINT"); //calls function to delete/recreate/draw the 3D object
                                }
                            }, new TNE_propInfo("Select the graphic representation of this source, (for more info see documentation).  This has no effect on calculations.", "model/model-objects/pointsource.html"))
                    );
                    // Only "Custom" adds a graphics file row; "Point" and the other named styles
                    // add nothing.
                    if (!rss.getString("GRAPHICSTYLE").equals("Point")) {
                        if (rss.getString("GRAPHICSTYLE").equals("Custom")) { //a custom style needs a graphics file
                            propData.addAll(

                                    new TNE_property("Custom graphics file", rss.getString("OBJECTSFILE"), ".xml", "File", "POINTSOURCES", "OBJECTSFILE", dataID, "", null, true, "", new TNE_callback_imp() {
                                        @Override
                                        public void call(String myValue, String myParameter, int myID) {
                                            updateAllGraphicInstances("INSTANCE",  myValue, myParameter, myID, "POINT"); //calls function to delete/recreate/draw the 3D object
                                        }
                                    }, new TNE_propInfo("The file location for the custom graphics file is specified here (with '.xml' file extension).", "model/model-objects/pointsource.html"))
                            );
                        }
                    }

                    // The source grouping row uses the "Choicebox_libItem" type with the GROUPINGS
                    // list and writes the GROUPING column.
                    propData.addAll(
                            new TNE_property("Mirror source", Boolean.toString(rss.getBoolean("MIRROR")), "", "Checkbox", "POINTSOURCES", "MIRROR", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE",  myValue, myParameter, myID, "POINT"); //calls function to delete/recreate/draw the 3D object
                                }
                            }, new TNE_propInfo("Select to create a mirror image of this source, reflected in the xz plane.  Directivities and positions will be mirrored (see 3D view for visual representation).", "model/model-objects/pointsource.html")),
                            new TNE_property("Source grouping", Integer.toString(rss.getInt("GROUPING")), "", "Choicebox_libItem", "POINTSOURCES", "GROUPING", dataID, getGroupChoices("GROUPINGS"), true, "", null, new TNE_propInfo("The Source group that this Point source belongs to.", "model/model-objects/pointsource.html")));
                    // dataID now holds the library ID for the POINTSOURCEDATA query.
                    dataID = rss.getInt("POINTSOURCEGROUP"); //the library item of this source instance
                }

                rss = stmts.executeQuery("SELECT * FROM POINTSOURCEDATA WHERE ID=" + dataID);
                rss.first(); //move to the first active record
                // Null modes fall back to defaults so the string tests below never run on null.
                String DIRMODE = (rss.getString("DIRMODE") == null) ? "Monopole" : rss.getString("DIRMODE"); //monopole is the default when not set
                String SWLMODE = (rss.getString("SWLMODE") == null) ? "Constant" : rss.getString("SWLMODE"); //constant is the default when not set

                // This library-item chooser has no callback, unlike the line, area and box
                // choosers, so nothing is recreated or rebuilt here when it changes.
                if (propSource.equals("modeltree")) {
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "POINTSOURCES", "POINTSOURCEGROUP", myTreeItem.getValue().dbID, getGroupChoices("POINTSOURCEDATA"), true, "", null, new TNE_propInfo("The Point source library item to be used for this Point source instance.", "model/model-objects/pointsource.html")));
                }
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "POINTSOURCEDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                            }, new TNE_propInfo("A short name for this Point source library item.  Special characters are not allowed.", "model/model-objects/pointsource.html"))
                    );
                }

                // The sound power type chooser rebuilds the table because the rows after it depend
                // on the chosen type.
                propData.addAll(
                        new TNE_property("<lib>Sound power", "", "", "Subtitle"),
                        new TNE_property("<lib>Sound power data", rss.getString("SOURCETYPE"), "", "Choicebox", "POINTSOURCEDATA", "SOURCETYPE", dataID, FXCollections.observableArrayList("From file", new Separator(), "White noise", "Pink noise", new Separator(), "Compressor: reciprocating, 35-175kW", "Compressor: reciprocating, 175-615kW", "Compressor: rotary screw, 350-1050kW", "Compressor: centrifugal, <1750kW", "Compressor: centrifugal, \u22651750kW", new Separator(), "Motor: \u2264720rpm", "Motor: 900rpm", "Motor: 1200rpm", "Motor: 1800-3600rpm", "Motor: 250-400rpm, vertical"), true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("Select what kind of method to use as the source data input, for example specified from a file, or a predefined source type e.g. motor, compressor (for more info see documentation).", "model/model-objects/pointsource.html"))
                );

                // "From file" adds the power file, the narrowband switch and the narrowband file;
                // a type containing "Motor:" adds electrical power; white or pink noise and the
                // compressor types add no extra rows.
                if (rss.getString("SOURCETYPE").equals("From file")) {
                    propData.addAll(
                            new TNE_property("<lib>Sound power input file", rss.getString("SWLFILE"), ".txt", "File", "POINTSOURCEDATA", "SWLFILE", dataID, new String[]{"Sound power file", "Frequency (Hz)", "Sound power level (dB re 10" + superscript("-12") + " W)", "SWL"}, true, "SWLfile_box", new TNE_propInfo("If the sound power data source has been selected as being 'From file', this is the file location for the Point source sound power (with '.txt' file extension).", "model/model-objects/pointsource.html")),
                            new TNE_property("<lib>Use narrowband auralisation", Boolean.toString(rss.getBoolean("USENARROWFILE")), "", "Checkbox", "POINTSOURCEDATA", "USENARROWFILE", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    HBox NarrowFile_box = (HBox) TNEcontroller.TNE_propertyTable.lookup("#NarrowFile_box");
                                    // Disables the narrowband file box when the switch reads
                                    // "false" in any letter case.
                                    NarrowFile_box.setDisable(myValue.equalsIgnoreCase("false"));
                                    NarrowFile_box.getParent().setMouseTransparent(myValue.equalsIgnoreCase("false"));
                                }
                            }, new TNE_propInfo("Select to use a narrowband file for auralisation.  This will take the narrowband data and shape it to fit the output 1/3 octave band results, applying Doppler shifts as necessary, and maintaining any tonal content.", "model/model-objects/pointsource.html")),
                            new TNE_property("<lib>Narrowband file", rss.getString("NARROWFILE"), ".txt", "File", "POINTSOURCEDATA", "NARROWFILE", dataID, new String[]{"Narrowband file", "Frequency (Hz)", "Sound level (dB)", "Narrowband"}, rss.getBoolean("USENARROWFILE"), "NarrowFile_box", new TNE_propInfo("If the option to use narrowband data for the auralisation was selected, this is file to be used for the narrowband spectrum (with '.txt' file extension).", "model/model-objects/pointsource.html"))
                    );
                }
                else if (rss.getString("SOURCETYPE").contains("Motor:")) {
                    propData.addAll(
                            new TNE_property("<lib>Electrical power", String.format(Locale.UK, "%1$.0f", rss.getDouble("ELECPOWER")), "kW", "Decimal", "POINTSOURCEDATA", "ELECPOWER", dataID, "%1$.0f", null, true, "", null, new TNE_propInfo("If the sound power data source has been selected as being 'Motor', this is the electrical power used for estimating the sound power level.", "model/model-objects/pointsource.html"))
                    );
                }
                // The sound power mode chooser is filled from SWLMODE, defaulted to "Constant"
                // above.
                propData.addAll(
                        new TNE_property("<lib>Sound power mode", SWLMODE, "", "Choicebox", "POINTSOURCEDATA", "SWLMODE", dataID, FXCollections.observableArrayList("Constant", "Speed dependent"), true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("Select whether the specified sound power is to be considered as 'constant' or 'speed dependent'.", "model/model-objects/pointsource.html")));
                // Only a non-constant mode, in practice "Speed dependent", shows the reference
                // speed and speed coefficient.
                if (!SWLMODE.equals("Constant")) {
                    propData.addAll(
                            new TNE_property("<lib>Sound power ref. speed", String.format(Locale.UK, "%1$.1f", rss.getDouble("SWLSPEEDREF")), "km/h", "Decimal", "POINTSOURCEDATA", "SWLSPEEDREF", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("If the sound power has been selected as being 'speed dependent', this is the reference speed used for the specified sound power level.", "model/model-objects/pointsource.html")),
                            new TNE_property("<lib>Speed coefficient", String.format(Locale.UK, "%1$.1f", rss.getDouble("SWLSPEEDCOEFF")), subscript("*log10(v/v0)"), "Decimal", "POINTSOURCEDATA", "SWLSPEEDCOEFF", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("If the sound power has been selected as being 'speed dependent', this is the speed coeefficient that will be used to apply a correction for the speed.", "model/model-objects/pointsource.html")));
                }
                // The insertion gain row has a null value and the "InsertionGain" type for the
                // IGAIN column, the same column showIGdialog in this class edits. The spectrum row
                // passes the propSource string in place of a column name.
                propData.addAll(
                        new TNE_property("<lib>Insertion gain", null, "dBA", "InsertionGain", "POINTSOURCEDATA", "IGAIN", dataID, "", null, true, null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("Here, manual corrections can be specified to increase or decrease the sound power level data used in the calculations.  Clicking on the button will launch a dialog window to input this data as either a single value for all frequencies, or as a pasted spectrum of corrections (comma separated over the range 20-20,000 Hz).  Corrections can also be adjusted for individual frequency bands.", "model/model-objects/pointsource.html")),
                        new TNE_property("<lib>Calculated sound power", null, "dBA", "Spectrum", "POINTSOURCEDATA", propSourceCopy, dataID, "", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("This shows the sound power levels that will ultimately be used in the calculation, taking into account any speed corrections and/or insertion gain specified.  Clicking on the button will provide a plot and table of the values.", "model/model-objects/pointsource.html")),
                        new TNE_property("<lib>Directivity", "", "", "Subtitle"),
                        new TNE_property("<lib>Directivity mode", DIRMODE, "", "Choicebox", "POINTSOURCEDATA", "DIRMODE", dataID, FXCollections.observableArrayList("Monopole", "Dipole", "Combined monopole/dipole", new Separator(), "User-defined"), true, "PointDirType_box", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Rebuilds the table, then updates all graphics built from this
                                // library record, since the directivity shape changes the drawn
                                // pattern.
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "POINT");
                            }
                        }, new TNE_propInfo("Select whether the Point source directivity is monopole, dipole, a combined monopole/dipole, or specified from a file.", "model/model-objects/pointsource.html"))
                );
                // Only "Combined monopole/dipole" contains "ombined", so only it shows the ratio.
                if (DIRMODE.contains("ombined")) {
                    propData.addAll(
                            new TNE_property("<lib>Monopole/dipole ratio", String.format(Locale.UK, "%1$.3f", rss.getDouble("MONOPOLEDIPOLERATIO")), "0-1", "Decimal", "POINTSOURCEDATA", "MONOPOLEDIPOLERATIO", dataID, "%1$.3f", null, DIRMODE.contains("ombined"), "PointRatio_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TextField PointRatio_box = (TextField) TNEcontroller.TNE_propertyTable.lookup("#PointRatio_box");
                                    // Valid ratios lie in 0 to 1 inclusive; 0.5 clears the invalid
                                    // style, 1.2 or -0.1 sets it.
                                    if ((Double.valueOf(myValue) <= 1) && (Double.valueOf(myValue) >= 0.0)) {
                                        PointRatio_box.getStyleClass().remove("TNE_invalidField");
                                    } else {
                                        PointRatio_box.getStyleClass().add("TNE_invalidField");
                                    }
                                    updateAllGraphicInstances("DATA", myValue, myParameter, myID, "POINT");
                                }
                            }, new TNE_propInfo("If 'combined monopole/dipole' is selected as the directivity mode, this sets the proportion of monopole or dipole characteristic.  1 is fully monopole; 0 is fully dipole.", "model/model-objects/pointsource.html")));
                }
                // "pole" matches Monopole, Dipole and Combined monopole/dipole, so all three show
                // the rotation and hemi-radiation rows; "User-defined" does not.
                if (DIRMODE.contains("pole")) {
                    propData.addAll(
                            new TNE_property("<lib>X axis rotation", String.format(Locale.UK, "%1$.1f", rss.getDouble("DIPOLEAXISX")), "Deg", "Decimal", "POINTSOURCEDATA", "DIPOLEAXISX", dataID, "%1$.1f", null, DIRMODE.contains("pole"), "DipoleX_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("DATA", myValue, myParameter, myID, "POINT");
                                }
                            }, new TNE_propInfo("The rotation of the directivity pattern about the x axis (the longitudinal axis of the track).", "model/model-objects/pointsource.html")),
                            new TNE_property("<lib>Z axis rotation", String.format(Locale.UK, "%1$.1f", rss.getDouble("DIPOLEAXISZ")), "Deg", "Decimal", "POINTSOURCEDATA", "DIPOLEAXISZ", dataID, "%1$.1f", null, DIRMODE.contains("pole"), "DipoleZ_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("DATA", myValue, myParameter, myID, "POINT");
                                }
                            }, new TNE_propInfo("The rotation of the directivity pattern about the z axis (the vertical axis).", "model/model-objects/pointsource.html")),
                            new TNE_property("<lib>Hemi-radiation", Boolean.toString(rss.getBoolean("HALFDIR")), "", "Checkbox", "POINTSOURCEDATA", "HALFDIR", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("DATA", myValue, myParameter, myID, "POINT");
                                }
                            }, new TNE_propInfo("If hemi-radiation is enabled, then radiation is only considered for the top of the source (before any directivity rotation - consult the 3D view for clarification).  In order to maintain sound power level consistency, the radiated sound power is automatically doubled (i.e. +3dB) to compensate.", "model/model-objects/pointsource.html")));
                }
                // Only "User-defined" contains "defined", so only it shows the directivity file
                // row.
                if (DIRMODE.contains("defined")) {
                    propData.addAll(
                            new TNE_property("<lib>User-defined directivity file", rss.getString("DIRFILE"), ".txt", "File", "POINTSOURCEDATA", "DIRFILE", dataID, "", null, DIRMODE.equals("User-defined"), "PointDirFile_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("DATA", myValue, myParameter, myID, "POINT");
                                }
                            }, new TNE_propInfo("If 'user-defined' is selected as the directivity mode, the file location for the Point source directivity is specified here (with '.txt' file extension).", "model/model-objects/pointsource.html"))
                    );
                }

            } //end if point source

            // Line source block: instance rows in the model tree, then rows from the
            // LINESOURCEDATA library record.
            if (the_type.equals("Line source")) {

                dataID = myTreeItem.getValue().dbID;
                propData.addAll(
                        new TNE_property("Line source", "", "", "Title")
                );

                if (propSource.equals("modeltree")) {
                    // Reads the line source instance row; LINESOURCEGROUP gives the library
                    // record.
                    rss = stmts.executeQuery("SELECT * FROM LINESOURCES WHERE ID="+dataID);
                    rss.first();
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "LINESOURCES", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.renameTreeItems("Line source", myID, myValue);
                                }
                            }, new TNE_propInfo("A label for this Line source instance.  This will be used to identify the Line source instance in the calculation and results.  Special characters are not allowed.", "model/model-objects/linesource.html")),
                            new TNE_property("Enabled", Boolean.toString(rss.getBoolean("ENABLED")), "", "Checkbox", "LINESOURCES", "ENABLED", dataID, "", null, true, "LSEnabled_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Marks every tree item of type "Line source" with this record
                                    // ID as enabled or disabled.
                                    TNEcontroller.enableTreeItems("Line source", myID, myValue);
                                }
                            }, new TNE_propInfo("Specifies whether this source is enabled in the calculation.  This is a convenient method to deactivate a single source without removing it from the model.  Note that for a source to be active in the calculations, its source grouping conditions must also be met.", "model/model-objects/linesource.html")),
                            new TNE_property("Centre distance from vehicle front", String.format(Locale.UK, "%1$.3f", rss.getDouble("XPOSITION")), "m", "Decimal", "LINESOURCES", "XPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Position and length edits redraw only this line source's
                                    // graphic instance.
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "LINE");
                                }
                            }, new TNE_propInfo("The distance between the front of the Vehicle and the centre of the Line source.", "model/model-objects/linesource.html")),
                            new TNE_property("Height above rail", String.format(Locale.UK, "%1$.3f", rss.getDouble("ZPOSITION")), "m", "Decimal", "LINESOURCES", "ZPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "LINE");
                                }
                            }, new TNE_propInfo("The vertical distance between the top of the rail and the Line source.", "model/model-objects/linesource.html")),
                            new TNE_property("Lateral distance from track centre", String.format(Locale.UK, "%1$.3f", rss.getDouble("YPOSITION")), "m", "Decimal", "LINESOURCES", "YPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "LINE");
                                }
                            }, new TNE_propInfo("The horizontal distance between the centre of the Track and the Line source.  Positive values are towards the left from the perspective of a forward travelling train.", "model/model-objects/linesource.html")),
                            new TNE_property("Length", String.format(Locale.UK, "%1$.3f", rss.getDouble("XLENGTH")), "m", "Decimal", "LINESOURCES", "XLENGTH", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "LINE");
                                }
                            }, new TNE_propInfo("The length of this Line source implementation.", "model/model-objects/linesource.html")),
                            new TNE_property("Max. point spacing", String.format(Locale.UK, "%1$.3f", rss.getDouble("MAXSPACING")), "m", "Decimal", "LINESOURCES", "MAXSPACING", dataID, "%1$.3f", null, true, "", null, new TNE_propInfo("In the calculation, the Line source is approximated by distributed point sources; here it is possible to specify the maximum spacing between these point sources.  It is recommended that this should be less than half the closest distance between the source and receiver.", "model/model-objects/linesource.html")),
                            new TNE_property("Source grouping", Integer.toString(rss.getInt("GROUPING")), "", "Choicebox_libItem", "LINESOURCES", "GROUPING", dataID, getGroupChoices("GROUPINGS"), true, "", null, new TNE_propInfo("The Source group that this Line source belongs to.", "model/model-objects/linesource.html"))
                    );                    
                    // dataID now holds the library ID for the LINESOURCEDATA query.
                    dataID = rss.getInt("LINESOURCEGROUP"); //the library item of this source instance
                }

                rss = stmts.executeQuery("SELECT * FROM LINESOURCEDATA WHERE ID=" + dataID);
                rss.first(); //move to the first active record
                // A null mode falls back to "Constant" so the test below never runs on null.
                String SWLMODE = (rss.getString("SWLMODE") == null) ? "Constant" : rss.getString("SWLMODE"); //constant is the default when not set

                // In the model tree the chooser edits LINESOURCEGROUP in this instance's row.
                if (propSource.equals("modeltree")) {
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "LINESOURCES", "LINESOURCEGROUP", myTreeItem.getValue().dbID, getGroupChoices("LINESOURCEDATA"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    //recreate the model graphic line instance for the newly selected library item
                                    ((TNE_ModelViewObject.TNE_GO_Line) myTreeItem.getValue().graphicObj2D).recreate(Integer.valueOf(myValue), myID, "LINE");
                                    // After the 2D line graphic is rebuilt for the new library ID,
                                    // the table is rebuilt from the controller's activeTreeItem.
                                    updatePropertyTable(TNEcontroller, TNEcontroller.activeTreeItem, "modeltree" );
                                }
                            }, new TNE_propInfo("The Line source library item to be used for this Line source instance.", "model/model-objects/linesource.html")));
                }   
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "LINESOURCEDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                               }, new TNE_propInfo("A short name for this Line source library item.  Special characters are not allowed.", "model/model-objects/linesource.html"))
                    );
                }
                    
                // Unlike point sources there is no source-type chooser; the power file and
                // narrowband rows are always shown. The power file is labelled per metre (W/m).
                propData.addAll(
                        new TNE_property("<lib>Sound power input file", rss.getString("SWLFILE"), ".txt", "File", "LINESOURCEDATA", "SWLFILE", dataID, new String[]{"Sound power file", "Frequency (Hz)", "Sound power level (dB re 10" + superscript("-12") + " W/m)", "SWL_Line"}, true, "SWLfile_box", new TNE_propInfo("This is the file location for the Line source sound power (with '.txt' file extension).", "model/model-objects/linesource.html")),
                        new TNE_property("<lib>Use narrowband auralisation", Boolean.toString(rss.getBoolean("USENARROWFILE")), "", "Checkbox", "LINESOURCEDATA", "USENARROWFILE", dataID, "", null, true, null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                HBox NarrowFile_box = (HBox) TNEcontroller.TNE_propertyTable.lookup("#NarrowFile_box");
                                NarrowFile_box.setDisable(myValue.equalsIgnoreCase("false"));
                                NarrowFile_box.getParent().setMouseTransparent(myValue.equalsIgnoreCase("false"));
                            }
                        }, new TNE_propInfo("Select to use a narrowband file for auralisation.  This will take the narrowband data and shape it to fit the output 1/3 octave band results, applying Doppler shifts as necessary, and maintaining any tonal content.", "model/model-objects/linesource.html")),
                        new TNE_property("<lib>Narrowband file", rss.getString("NARROWFILE"), ".txt", "File", "LINESOURCEDATA", "NARROWFILE", dataID, new String[]{"Narrowband file", "Frequency (Hz)", "Sound level (dB)", "Narrowband"}, rss.getBoolean("USENARROWFILE"), "NarrowFile_box", new TNE_propInfo("If the option to use narrowband data for the auralisation was selected, this is file to be used for the narrowband spectrum (with '.txt' file extension).", "model/model-objects/linesource.html")),
                        new TNE_property("<lib>Sound power mode", SWLMODE, "", "Choicebox", "LINESOURCEDATA", "SWLMODE", dataID, FXCollections.observableArrayList("Constant", "Speed dependent"), true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("Select whether the specified sound power is to be considered as 'constant' or 'speed dependent'.", "model/model-objects/linesource.html")));
                // Only a non-constant mode shows the reference speed and coefficient rows.
                if (!SWLMODE.equals("Constant")) {
                    propData.addAll(
                            new TNE_property("<lib>Input file speed", String.format(Locale.UK, "%1$.1f", rss.getDouble("SWLSPEEDREF")), "km/h", "Decimal", "LINESOURCEDATA", "SWLSPEEDREF", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("If the sound power has been selected as being 'speed dependent', this is the reference speed used for the specified sound power level.", "model/model-objects/linesource.html")),
                            new TNE_property("<lib>Speed coefficient", String.format(Locale.UK, "%1$.1f", rss.getDouble("SWLSPEEDCOEFF")), subscript("*log10(v/v0)"), "Decimal", "LINESOURCEDATA", "SWLSPEEDCOEFF", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("If the sound power has been selected as being 'speed dependent', this is the speed coeefficient that will be used to apply a correction for the speed.", "model/model-objects/linesource.html")));
                }
                // The insertion gain row for line sources edits the IGAIN column of
                // LINESOURCEDATA.
                propData.addAll(
                        new TNE_property("<lib>Insertion gain", null, "dBA", "InsertionGain", "LINESOURCEDATA", "IGAIN", dataID, "", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("Here, manual corrections can be specified to increase or decrease the sound power level data used in the calculations.  Clicking on the button will launch a dialog window to input this data as either a single value for all frequencies, or as a pasted spectrum of corrections (comma separated over the range 20-20,000 Hz).  Corrections can also be adjusted for individual frequency bands.", "model/model-objects/linesource.html"))
                );
            } //end if line source

            // Area source block: instance rows in the model tree, then rows from the
            // AREASOURCEDATA library record.
            if (the_type.equals("Area source")) {

                dataID = myTreeItem.getValue().dbID;
                propData.addAll(
                        new TNE_property("Area source", "", "", "Title")
                );

                if (propSource.equals("modeltree")) {
                    
                    // Reads the area source instance row; AREASOURCEGROUP gives the library
                    // record.
                    rss = stmts.executeQuery("SELECT * FROM AREASOURCES WHERE ID="+dataID);
                    rss.first();
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "AREASOURCES", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.renameTreeItems("Area source", myID, myValue);
                                }
                            }, new TNE_propInfo("A label for this Area source instance.  This will be used to identify the Area source instance in the calculation and results.  Special characters are not allowed.", "model/model-objects/areasource.html")),
                            new TNE_property("Enabled", Boolean.toString(rss.getBoolean("ENABLED")), "", "Checkbox", "AREASOURCES", "ENABLED", dataID, "", null, true, "ASEnabled_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Marks every tree item of type "Area source" with this record
                                    // ID as enabled or disabled.
                                    TNEcontroller.enableTreeItems("Area source", myID, myValue);
                                }
                            }, new TNE_propInfo("Specifies whether this source is enabled in the calculation.  This is a convenient method to deactivate a single source without removing it from the model.  Note that for a source to be active in the calculations, its Source grouping conditions must also be met.", "model/model-objects/areasource.html")),
                            new TNE_property("Centre distance from vehicle front", String.format(Locale.UK, "%1$.3f", rss.getDouble("XPOSITION")), "m", "Decimal", "AREASOURCES", "XPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "AREA");
                                }
                            }, new TNE_propInfo("The distance between the front of the Vehicle and the centre of the Area source.", "model/model-objects/areasource.html")),
                            new TNE_property("Centre height above rail", String.format(Locale.UK, "%1$.3f", rss.getDouble("ZPOSITION")), "m", "Decimal", "AREASOURCES", "ZPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "AREA");
                                }
                            }, new TNE_propInfo("The vertical distance between the top of the rail and the centre of the Area source.", "model/model-objects/areasource.html")),
                            new TNE_property("Centre distance from track centre", String.format(Locale.UK, "%1$.3f", rss.getDouble("YPOSITION")), "m", "Decimal", "AREASOURCES", "YPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "AREA");
                                }
                            }, new TNE_propInfo("The horizontal distance between the centre of the track and the centre of the Area source.  Positive values are towards the left from the perspective of a forward travelling train.", "model/model-objects/areasource.html")),
                            new TNE_property("Radiating direction", rss.getString("RADDIR"), "", "Choicebox", "AREASOURCES", "RADDIR", dataID, FXCollections.observableArrayList("All", "Left", "Right"), true, "", null, new TNE_propInfo("Select to which side the Area source is radiating: 'All', 'Left' or 'Right'.", "model/model-objects/areasource.html")),
                            new TNE_property("Source grouping", Integer.toString(rss.getInt("GROUPING")), "", "Choicebox_libItem", "AREASOURCES", "GROUPING", dataID, getGroupChoices("GROUPINGS"), true, "", null, new TNE_propInfo("The Source group that this Area source belongs to.", "model/model-objects/areasource.html"))
                    );                    
                    // dataID now holds the library ID for the AREASOURCEDATA query.
                    dataID = rss.getInt("AREASOURCEGROUP"); //the library item of this source instance

                }

                rss = stmts.executeQuery("SELECT * FROM AREASOURCEDATA WHERE ID=" + dataID);
                rss.first(); //move to the first active record
                // A null mode falls back to "Constant" so the test below never runs on null.
                String SWLMODE = (rss.getString("SWLMODE") == null) ? "Constant" : rss.getString("SWLMODE"); //constant is the default when not set

                // In the model tree the chooser edits AREASOURCEGROUP in this instance's row.
                if (propSource.equals("modeltree")) {      
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "AREASOURCES", "AREASOURCEGROUP", myTreeItem.getValue().dbID, getGroupChoices("AREASOURCEDATA"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    //recreate the model graphic area instance for the newly selected library item
                                    ((TNE_ModelViewObject.TNE_GO_Area) myTreeItem.getValue().graphicObj2D).recreate(Integer.valueOf(myValue), myID, "AREA");
                                    // After the 2D area graphic is rebuilt for the new library ID,
                                    // the table is rebuilt from the controller's activeTreeItem.
                                    updatePropertyTable(TNEcontroller, TNEcontroller.activeTreeItem, "modeltree" );
                                }
                            }, new TNE_propInfo("The Area source library item to be used for this Area source instance.", "model/model-objects/areasource.html")));
                
                }
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "AREASOURCEDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                               }, new TNE_propInfo("A short name for this Area source library item.  Special characters are not allowed.", "model/model-objects/areasource.html"))
                    );
                }

                // The length and height callbacks update every graphic built from this library
                // record ("DATA" scope).
                propData.addAll(
                        new TNE_property("<lib>Area source length", String.format(Locale.UK, "%1$.3f", rss.getDouble("XLENGTH")), "m", "Decimal", "AREASOURCEDATA", "XLENGTH", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "AREA");
                            }
                        }, new TNE_propInfo("The length of the Area source (in the track longitudinal direction).", "model/model-objects/areasource.html")),
                        new TNE_property("<lib>Area source height", String.format(Locale.UK, "%1$.3f", rss.getDouble("ZHEIGHT")), "m", "Decimal", "AREASOURCEDATA", "ZHEIGHT", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "AREA");
                            }
                        }, new TNE_propInfo("The height of the Area source (in the vertical direction).", "model/model-objects/areasource.html")),
                        new TNE_property("<lib>Sound power input file", rss.getString("SWLFILE"), ".txt", "File", "AREASOURCEDATA", "SWLFILE", dataID, new String[]{"Sound power file", "Frequency (Hz)", "Sound power level (dB re 10" + superscript("-12") + " W)", "SWL"}, true, "SWLfile_box", new TNE_propInfo("The file location for the Area source sound power is specified here (with '.txt' file extension).", "model/model-objects/areasource.html")),
                        new TNE_property("<lib>Use narrowband auralisation", Boolean.toString(rss.getBoolean("USENARROWFILE")), "", "Checkbox", "AREASOURCEDATA", "USENARROWFILE", dataID, "", null, true, null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                HBox NarrowFile_box = (HBox) TNEcontroller.TNE_propertyTable.lookup("#NarrowFile_box");
                                NarrowFile_box.setDisable(myValue.equalsIgnoreCase("false"));
                                NarrowFile_box.getParent().setMouseTransparent(myValue.equalsIgnoreCase("false"));
                            }
                        }, new TNE_propInfo("Select to use a narrowband file for auralisation.  This will take the narrowband data and shape it to fit the output 1/3 octave band results, applying Doppler shifts as necessary, and maintaining any tonal content..", "model/model-objects/pointsource.html")),
                        new TNE_property("<lib>Narrowband file", rss.getString("NARROWFILE"), ".txt", "File", "AREASOURCEDATA", "NARROWFILE", dataID, new String[]{"Narrowband file", "Frequency (Hz)", "Sound level (dB)", "Narrowband"}, rss.getBoolean("USENARROWFILE"), "NarrowFile_box", new TNE_propInfo("If the option to use narrowband data for the auralisation was selected, this is file to be used for the narrowband spectrum (with '.txt' file extension).", "model/model-objects/areasource.html")),
                        new TNE_property("<lib>Sound power mode", SWLMODE, "", "Choicebox", "AREASOURCEDATA", "SWLMODE", dataID, FXCollections.observableArrayList("Constant", "Speed dependent"), true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("Select whether the specified sound power is to be considered as 'constant' or 'speed dependent'.", "model/model-objects/areasource.html")));
                // Only a non-constant mode shows the reference speed and coefficient rows.
                if (!SWLMODE.equals("Constant")) {
                    propData.addAll(
                            new TNE_property("<lib>Input file speed", String.format(Locale.UK, "%1$.1f", rss.getDouble("SWLSPEEDREF")), "km/h", "Decimal", "AREASOURCEDATA", "SWLSPEEDREF", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("If the sound power has been selected as being 'speed dependent', this is the reference speed used for the specified sound power level.", "model/model-objects/areasource.html")),
                            new TNE_property("<lib>Speed coefficient", String.format(Locale.UK, "%1$.1f", rss.getDouble("SWLSPEEDCOEFF")), subscript("*log10(v/v0)"), "Decimal", "AREASOURCEDATA", "SWLSPEEDCOEFF", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("If the sound power has been selected as being 'speed dependent', this is the speed coeefficient that will be used to apply a correction for the speed.", "model/model-objects/areasource.html")));
                }
                // The insertion gain row for area sources edits the IGAIN column of
                // AREASOURCEDATA.
                propData.addAll(
                        new TNE_property("<lib>Insertion gain", null, "dBA", "InsertionGain", "AREASOURCEDATA", "IGAIN", dataID, "", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("Here, manual corrections can be specified to increase or decrease the sound power level data used in the calculations.  Clicking on the button will launch a dialog window to input this data as either a single value for all frequencies, or as a pasted spectrum of corrections (comma separated over the range 20-20,000 Hz).  Corrections can also be adjusted for individual frequency bands.", "model/model-objects/areasource.html"))
                );
            } //end if area source

            // Box source block: instance rows in the model tree, then rows from the BOXSOURCEDATA
            // library record.
            if (the_type.equals("Box source")) {

                dataID = myTreeItem.getValue().dbID;
                propData.addAll(
                        new TNE_property("Box source", "", "", "Title")
                );

                if (propSource.equals("modeltree")) {
                    
                    // Reads the box source instance row; BOXSOURCEGROUP gives the library record.
                    rss = stmts.executeQuery("SELECT * FROM BOXSOURCES WHERE ID="+dataID);
                    rss.first();
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "BOXSOURCES", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.renameTreeItems("Box source", myID, myValue);
                                }
                            }, new TNE_propInfo("A label for this Box source instance.  This will be used to identify the Box source instance in the calculation and results.  Special characters are not allowed.", "model/model-objects/boxsource.html")),
                            new TNE_property("Enabled", Boolean.toString(rss.getBoolean("ENABLED")), "", "Checkbox", "BOXSOURCES", "ENABLED", dataID, "", null, true, "BSEnabled_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Marks every tree item of type "Box source" with this record
                                    // ID as enabled or disabled.
                                    TNEcontroller.enableTreeItems("Box source", myID, myValue);
                                }
                            }, new TNE_propInfo("Specifies whether this source is enabled in the calculation.  This is a convenient method to deactivate a single source without removing it from the model.  Note that for a source to be active in the calculations, its source grouping conditions must also be met.", "model/model-objects/boxsource.html")),
                            new TNE_property("Centre distance from vehicle front", String.format(Locale.UK, "%1$.3f", rss.getDouble("XPOSITION")), "m", "Decimal", "BOXSOURCES", "XPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "BOX");
                                }
                            }, new TNE_propInfo("The distance between the front of the Vehicle and the centre of the Box source.", "model/model-objects/boxsource.html")),
                            new TNE_property("Centre height above rail", String.format(Locale.UK, "%1$.3f", rss.getDouble("ZPOSITION")), "m", "Decimal", "BOXSOURCES", "ZPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "BOX");
                                }
                            }, new TNE_propInfo("The vertical distance between the top of the rail and the centre of the Box source.", "model/model-objects/boxsource.html")),
                            new TNE_property("Centre distance from track centre", String.format(Locale.UK, "%1$.3f", rss.getDouble("YPOSITION")), "m", "Decimal", "BOXSOURCES", "YPOSITION", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE", myValue, myParameter, myID, "BOX");
                                }
                            }, new TNE_propInfo("The horizontal distance between the centre of the Track and the centre of the Box source.  Positive values are towards the left from the perspective of a forward travelling train.", "model/model-objects/boxsource.html")),
                            new TNE_property("Source grouping", Integer.toString(rss.getInt("GROUPING")), "", "Choicebox_libItem", "BOXSOURCES", "GROUPING", dataID, getGroupChoices("GROUPINGS"), true, "", null, new TNE_propInfo("The Source group that this Box source belongs to.", "model/model-objects/boxsource.html"))
                    );                    
                    // dataID now holds the library ID for the BOXSOURCEDATA query.
                    dataID = rss.getInt("BOXSOURCEGROUP"); //the library item of this source instance

                }

                rss = stmts.executeQuery("SELECT * FROM BOXSOURCEDATA WHERE ID=" + dataID);
                rss.first(); //move to the first active record
                // A null mode falls back to "Constant" so the test below never runs on null.
                String SWLMODE = (rss.getString("SWLMODE") == null) ? "Constant" : rss.getString("SWLMODE"); //constant is the default when not set
                
                
                // In the model tree the chooser edits BOXSOURCEGROUP in this instance's row.
                if (propSource.equals("modeltree")) {
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "BOXSOURCES", "BOXSOURCEGROUP", myTreeItem.getValue().dbID, getGroupChoices("BOXSOURCEDATA"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    //recreate the model graphic box instance for the newly selected library item
                                    ((TNE_ModelViewObject.TNE_GO_Area) myTreeItem.getValue().graphicObj2D).recreate(Integer.valueOf(myValue), myID, "BOX");
                                    // The 2D graphic is recreated through the TNE_GO_Area type
                                    // with the "BOX" kind, then the table is rebuilt from the
                                    // controller's activeTreeItem.
                                    updatePropertyTable(TNEcontroller, TNEcontroller.activeTreeItem, "modeltree" );
                                }
                            }, new TNE_propInfo("The Box source library item to be used for this Box source instance.", "model/model-objects/boxsource.html")));
                
                }
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "BOXSOURCEDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                               }, new TNE_propInfo("A short name for this Box source library item.  Special characters are not allowed.", "model/model-objects/boxsource.html"))
                    );
                }

                // Box sources carry length, width and height; each edit updates every graphic
                // built from this library record.
                propData.addAll(
                        new TNE_property("<lib>Box source length", String.format(Locale.UK, "%1$.3f", rss.getDouble("XLENGTH")), "m", "Decimal", "BOXSOURCEDATA", "XLENGTH", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "BOX");
                            }
                        }, new TNE_propInfo("The length of the Box source (in the track longitudinal direction).", "model/model-objects/boxsource.html")),
                        new TNE_property("<lib>Box source width", String.format(Locale.UK, "%1$.3f", rss.getDouble("YWIDTH")), "m", "Decimal", "BOXSOURCEDATA", "YWIDTH", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "BOX");
                            }
                        }, new TNE_propInfo("The width of the Box source (in the track lateral direction).", "model/model-objects/boxsource.html")),
                        new TNE_property("<lib>Box source height", String.format(Locale.UK, "%1$.3f", rss.getDouble("ZHEIGHT")), "m", "Decimal", "BOXSOURCEDATA", "ZHEIGHT", dataID, "%1$.3f", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updateAllGraphicInstances("DATA", myValue, myParameter, myID, "BOX");
                            }
                        }, new TNE_propInfo("The height of the Box source (in the vertical direction).", "model/model-objects/boxsource.html")),
                        new TNE_property("<lib>Sound power input file", rss.getString("SWLFILE"), ".txt", "File", "BOXSOURCEDATA", "SWLFILE", dataID, new String[]{"Sound power file", "Frequency (Hz)", "Sound power level (dB re 10" + superscript("-12") + " W)", "SWL"}, true, "SWLfile_box", new TNE_propInfo("The file location for the Box source sound power is specified here (with '.txt' file extension).", "model/model-objects/boxsource.html")),
                        new TNE_property("<lib>Use narrowband auralisation", Boolean.toString(rss.getBoolean("USENARROWFILE")), "", "Checkbox", "BOXSOURCEDATA", "USENARROWFILE", dataID, "", null, true, null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                HBox NarrowFile_box = (HBox) TNEcontroller.TNE_propertyTable.lookup("#NarrowFile_box");
                                NarrowFile_box.setDisable(myValue.equalsIgnoreCase("false"));
                                NarrowFile_box.getParent().setMouseTransparent(myValue.equalsIgnoreCase("false"));
                            }
                        }, new TNE_propInfo("Select to use a narrowband file for auralisation.  This will take the narrowband data and shape it to fit the output 1/3 octave band results, applying Doppler shifts as necessary, and maintaining any tonal content..", "model/model-objects/pointsource.html")),
                        new TNE_property("<lib>Narrowband file", rss.getString("NARROWFILE"), ".txt", "File", "BOXSOURCEDATA", "NARROWFILE", dataID, new String[]{"Narrowband file", "Frequency (Hz)", "Sound level (dB)", "Narrowband"}, rss.getBoolean("USENARROWFILE"), "NarrowFile_box", new TNE_propInfo("If the option to use narrowband data for the auralisation was selected, this is file to be used for the narrowband spectrum (with '.txt' file extension).", "model/model-objects/boxsource.html")),
                        new TNE_property("<lib>Sound power mode", SWLMODE, "", "Choicebox", "BOXSOURCEDATA", "SWLMODE", dataID, FXCollections.observableArrayList("Constant", "Speed dependent"), true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("Select whether the specified sound power is to be considered as 'constant' or 'speed dependent'.", "model/model-objects/boxsource.html")));
                // Only a non-constant mode shows the reference speed and coefficient rows.
                if (!SWLMODE.equals("Constant")) {
                    propData.addAll(
                            new TNE_property("<lib>Input file speed", String.format(Locale.UK, "%1$.1f", rss.getDouble("SWLSPEEDREF")), "km/h", "Decimal", "BOXSOURCEDATA", "SWLSPEEDREF", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("If the sound power has been selected as being 'speed dependent', this is the reference speed used for the specified sound power level.", "model/model-objects/boxsource.html")),
                            new TNE_property("<lib>Speed coefficient", String.format(Locale.UK, "%1$.1f", rss.getDouble("SWLSPEEDCOEFF")), subscript("*log10(v/v0)"), "Decimal", "BOXSOURCEDATA", "SWLSPEEDCOEFF", dataID, "%1$.1f", null, true, "", null, new TNE_propInfo("If the sound power has been selected as being 'speed dependent', this is the speed coeefficient that will be used to apply a correction for the speed.", "model/model-objects/boxsource.html")));
                }
                // The insertion gain row for box sources edits the IGAIN column of BOXSOURCEDATA.
                propData.addAll(
                        new TNE_property("<lib>Insertion gain", null, "dBA", "InsertionGain", "BOXSOURCEDATA", "IGAIN", dataID, "", null, true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("Here, manual corrections can be specified to increase or decrease the sound power level data used in the calculations.  Clicking on the button will launch a dialog window to input this data as either a single value for all frequencies, or as a pasted spectrum of corrections (comma separated over the range 20-20,000 Hz).  Corrections can also be adjusted for individual frequency bands.", "model/model-objects/boxsource.html"))
                );
            } //end if box source

            // Barrier block: instance rows from BARRIERS in the model tree, then rows from the
            // BARRIERDATA library record.
            if (the_type.equals("Barrier")) {

                dataID = myTreeItem.getValue().dbID;
                propData.addAll(
                        new TNE_property("Barrier", "", "", "Title")
                );

                if (propSource.equals("modeltree")) {
                    // Reads the barrier instance row; BARRIERGROUP gives the library record.
                    rss = stmts.executeQuery("SELECT * FROM BARRIERS WHERE ID=" + dataID);
                    rss.first();
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "BARRIERS", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.renameTreeItems("Barrier", myID, myValue);
                                }
                            }, new TNE_propInfo("A label for this Barrier instance.  Special characters are not allowed.", "model/model-objects/barrier.html")),
                            new TNE_property("Enabled", Boolean.toString(rss.getBoolean("ENABLED")), "", "Checkbox", "BARRIERS", "ENABLED", dataID, "", null, true, "BarrierEnabled_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Marks every tree item of type "Barrier" with this record ID
                                    // as enabled or disabled.
                                    TNEcontroller.enableTreeItems("Barrier", myID, myValue);
                                }
                            }, new TNE_propInfo("Specifies whether this barrier is enabled in the calculation.  This is a convenient method to deactivate a single barrier without removing it from the model.", "model/model-objects/barrier.html")),
                            new TNE_property("Distance from track centre", String.format(Locale.UK, "%1$.2f", rss.getDouble("YPOSITION")), "m", "Decimal", "BARRIERS", "YPOSITION", dataID, "%1$.2f", null, true, "BarYpos_box", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE",  myValue, myParameter, myID, "BARRIER"); //calls function to delete/recreate/draw the 3D object
                                    TextField BarYpos_box=(TextField) TNEcontroller.TNE_propertyTable.lookup("#BarYpos_box");
                                    // Barriers closer than 1 m to the track centre on either side
                                    // are marked invalid: -0.5 is marked, while -1.0 and 3.0 are
                                    // not.
                                    if (Math.abs(Double.valueOf(myValue))<1.0) {
                                        BarYpos_box.getStyleClass().add("TNE_invalidField");
                                    } else {
                                        BarYpos_box.getStyleClass().remove("TNE_invalidField");
                                    }
                                }
                            }, new TNE_propInfo("The horizontal distance between the centre of the Track and the Barrier.  Positive values are towards the left from the perspective of a forward travelling train.  Must be more than 1 metre from the track centre.", "model/model-objects/barrier.html")),
                            new TNE_property("Top height above rail", String.format(Locale.UK, "%1$.2f", rss.getDouble("ZHEIGHT")), "m", "Decimal", "BARRIERS", "ZHEIGHT", dataID, "%1$.2f", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    updateAllGraphicInstances("INSTANCE",  myValue, myParameter, myID, "BARRIER"); //calls function to delete/recreate/draw the 3D object
                                }
                            }, new TNE_propInfo("The vertical distance between the top of the rail and the top of the Barrier.", "model/model-objects/barrier.html"))
                    );
                    // dataID now holds the library ID for the BARRIERDATA query.
                    dataID = rss.getInt("BARRIERGROUP"); //the library item of this barrier instance
                }

                rss = stmts.executeQuery("SELECT * FROM BARRIERDATA WHERE ID=" + dataID);
                rss.first();

                if (propSource.equals("modeltree")) {
                    propData.addAll(
                            new TNE_property("Library item", Integer.toString(dataID), "", "Title_libItem", "BARRIERS", "BARRIERGROUP", myTreeItem.getValue().dbID, getGroupChoices("BARRIERDATA"), true, "", new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    // Changing the barrier library item only rebuilds the table
                                    // from the controller's activeTreeItem; no graphic is
                                    // recreated here.
                                    updatePropertyTable(TNEcontroller, TNEcontroller.activeTreeItem, "modeltree");
                                }
                            }, new TNE_propInfo("The Barrier library item to be used for this Barrier instance.", "model/model-objects/barrier.html")));
             
                }   
                else {
                    propData.addAll(
                            new TNE_property("Label", rss.getString("LABEL"), "", "Text", "BARRIERDATA", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                                @Override
                                public void call(String myValue, String myParameter, int myID) {
                                    TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                                }
                               }, new TNE_propInfo("A short name for this Barrier library item.  Special characters are not allowed.", "model/model-objects/barrier.html"))
                    );
                }
                    
                // The callback body is empty, so choosing a type triggers no follow-up beyond the
                // edit itself.
                propData.addAll(
                        new TNE_property("<lib>Barrier type", rss.getString("BARRIERTYPE"), "", "Choicebox", "BARRIERDATA", "BARRIERTYPE", dataID, FXCollections.observableArrayList("Simple"), true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                            }
                        }, new TNE_propInfo("The type of barrier to be used in the calculations. For the moment, the only option is 'simple', which is a thin and infinitely long absorbent barrier.  Further barrier types may be added in the future.", "model/model-objects/barrier.html"))
                );

            } //end if Barrier

            // Receivers set block: a title and an editable label from the RECEIVERSETS row,
            // renamed through the current library.
            if (the_type.equals("Receivers set")) {

                dataID = myTreeItem.getValue().dbID;
                rss = stmts.executeQuery("SELECT * FROM RECEIVERSETS WHERE ID=" + dataID);
                rss.first();

                propData.addAll(
                        new TNE_property("Receivers set", "", "", "Title"),
                        new TNE_property("Label", rss.getString("LABEL"), "", "Text", "RECEIVERSETS", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                            }
                           }, new TNE_propInfo("A short name for this Receivers set library item.  Special characters are not allowed.", "model/model-objects/receivers.html"))                        
                );
            } //end if receivers set

            // Source grouping block: label, activity status and, unless the status is "Off", the
            // speed window.
            if (the_type.equals("Source grouping")) {

                dataID = myTreeItem.getValue().dbID;
                rss = stmts.executeQuery("SELECT * FROM GROUPINGS WHERE ID=" + dataID);
                rss.first();

                propData.addAll(
                        new TNE_property("Source grouping", "", "", "Title"),
                        new TNE_property("Label", rss.getString("LABEL"), "", "Text", "GROUPINGS", "LABEL", dataID, "", null, true, null, new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                TNEcontroller.currentLibrary.rename(the_type, myID, myValue);
                            }
                           }, new TNE_propInfo("A short name for this Source grouping library item.  Special characters are not allowed.", "model/model-objects/sourcegrouping.html"))
                );

                // Kept in a local so the same status drives both the speed presets and whether the
                // speed rows are editable.
                String STATUS = rss.getString("STATUS");
                propData.addAll(
                        new TNE_property("Activity status", rss.getString("STATUS"), "", "Choicebox", "GROUPINGS", "STATUS", dataID, FXCollections.observableArrayList("On", "Off", "Pass-by only", "Standstill only", "Aero", "Custom"), true, "", new TNE_callback_imp() {
                            @Override
                            public void call(String myValue, String myParameter, int myID) {
                                // Rebuilds the table so the speed rows and their editability
                                // follow the new status.
                                updatePropertyTable(TNEcontroller, myTreeItem, propSourceCopy);
                            }
                        }, new TNE_propInfo("The setting for the activity status of this Source grouping.  This controls whether the sources will be active in a calculation.", "model/model-objects/sourcegrouping.html"))
                );

                // "Off" shows no speed rows at all.
                if (!STATUS.equals("Off")) { //if not 'off'
                    // The stored limits are formatted first and are kept only for "Custom", which
                    // matches no case in the switch below.
                    String MINSPEED = String.format(Locale.UK, "%1$.1f", rss.getDouble("MINSPEED"));
                    String MAXSPEED = String.format(Locale.UK, "%1$.1f", rss.getDouble("MAXSPEED"));
                    //preset statuses have fixed speed limits; 'Custom' uses the stored values
                    switch (rss.getString("STATUS")) {
                        // "On" spans the full range, 0.0 to 999.9 km/h.
                        case "On":MINSPEED="0.0"; MAXSPEED="999.9"; break;
                        // "Pass-by only" starts at 0.1 km/h, so a stationary train (0.0) is
                        // excluded.
                        case "Pass-by only": MINSPEED="0.1"; MAXSPEED="999.9"; break;
                        // "Standstill only" is limited to exactly 0.0 km/h.
                        case "Standstill only": MINSPEED="0.0"; MAXSPEED="0.0"; break;
                        // "Aero" covers 200.0 to 999.9 km/h.
                        case "Aero": MINSPEED="200.0"; MAXSPEED="999.9"; break;
                    }   
                    // Both speed rows are limited to 0 to 999.9 km/h and editable only when the
                    // status equals "Custom"; a preset shows its fixed limits disabled.
                    propData.addAll(                
                            new TNE_property("Min. train speed", MINSPEED, "km/h", "Decimal", "GROUPINGS", "MINSPEED", dataID, "%1$.1f", new TNE_valRange(0.0, 999.9, "km/h"), STATUS.equals("Custom"), "grp_minSpeed", null, new TNE_propInfo("The minimum speed (in km/h) at which this source group will be active.", "model/model-objects/sourcegrouping.html")),
                            new TNE_property("Max. train speed", MAXSPEED, "km/h", "Decimal", "GROUPINGS", "MAXSPEED", dataID, "%1$.1f", new TNE_valRange(0.0, 999.9, "km/h"), STATUS.equals("Custom"), "grp_maxSpeed", null, new TNE_propInfo("The maximum speed (in km/h) at which this source group will be active.", "model/model-objects/sourcegrouping.html"))
                    );
                }
            } //end if Source grouping

        } catch (Exception err) {
            // Any failure, such as a missing row or column, prints only its message; rows already
            // collected are still shown, so the table may end part-way.
            TNEprint(err.getMessage());
        } finally {
            // Each resource is closed in its own try so a failure closing one still lets the
            // others close; the order is result set, statement, connection.
            try {
                if (rss != null) {
                    rss.close();
                }
            } catch (Exception e) {
            };
            try {
                if (stmts != null) {
                    stmts.close();
                }
            } catch (Exception e) {
            };
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
            };
        }
        // Rows are attached only after the connection is closed, and the scroll pane returns to
        // the top so a new selection starts at its first row.
        TNEcontroller.TNE_propertyTable.setItems(propData);
        TNEcontroller.propertyTableScrollPane.setVvalue(0);
    }

    /**
     * Shows a blocking dialog to edit the insertion-gain spectrum held as comma-separated text in
     * column IGAIN of dbTable for record dbID. Values can be set all at once, pasted as CSV, or
     * edited per band; on OK they are written back with one decimal each and myCallback is called
     * with empty arguments and ID 0. Cancel writes nothing.
     */
    static public void showIGdialog(String dbTable, int dbID, FXMLDocumentController.TNE_callback_imp myCallback) {
        Dialog<ButtonType> IGDialog = new Dialog<>();
        IGDialog.setTitle("Insertion gain data");
        IGDialog.setResizable(false);
        // Owned by the main stage so the dialog stays tied to the application window.
        IGDialog.initOwner(TrainNoiseExpert.mainStage);
        // The dialog's window is reached through its pane's scene so the application icon can be
        // added to it.
        Stage IGStage = (Stage) IGDialog.getDialogPane().getScene().getWindow();
        IGStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        
        // OK commits the table below; Cancel leaves the database untouched.
        IGDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);        
        
        // The set-all field starts at "0.0", so pressing Set at once clears every band to 0.0 dB.
        TextField setallField = new TextField("0.0");
        Label setallLabel = new Label("Set all:");
        Button setallBtn = new Button("Set");
        setallLabel.setPrefWidth(70);
        setallField.setPrefWidth(40);
        HBox hbox1 = new HBox(setallLabel, setallField, setallBtn);
        hbox1.setAlignment(Pos.CENTER_LEFT);
        
        TextField pasteCSVField = new TextField("");
        Label pasteLabel = new Label("Paste CSV:");
        Button pasteCSVBtn = new Button("Set");
        pasteLabel.setPrefWidth(70);
        pasteCSVField.setPrefWidth(150);
        HBox hbox2 = new HBox(pasteLabel, pasteCSVField, pasteCSVBtn);
        hbox2.setAlignment(Pos.CENTER_LEFT);
                        
        TableView IGtable = new TableView();
        // The table must be editable for the value column's text cells to accept edits.
        IGtable.setEditable(true);
        
        // create columns
        TableColumn freqCol = new TableColumn("Frequency (Hz)");
        TableColumn valCol = new TableColumn("Insertion Gain (dB)");
        
        IGtable.getColumns().addAll(freqCol, valCol);
        
        // get current IG values from db as string
        String specValueString = new TNE_Database.TNE_dbval(dbTable,"IGAIN",dbID,"String").valString;
        // The stored string is shown in the paste field as well, so the user can copy it, change
        // it and paste it back.
        pasteCSVField.setText(specValueString);
        // A limit of -1 keeps trailing empty fields, so "1,2," yields three entries with the last
        // one empty.
        String[] specValuesString = specValueString.split(",", -1);
        
        // populate data object
        ObservableList<TNE_spectrumValue> data = FXCollections.observableArrayList();
        // Builds one row per standard frequency; the stored string needs at least that many
        // entries, each readable by Double.valueOf.
        for (int i=0; i < TNE_Calcs.stdFreqs.length; i++)
        {
            data.add(new TNE_spectrumValue(TNE_Calcs.stdFreqs[i],Double.valueOf(specValuesString[i])));
        }
        
        // associate with columns
        freqCol.setCellValueFactory(new PropertyValueFactory<TNE_spectrumValue,Double>("freq"));
        // TNE_spectrumValue has no freqProperty or valProperty methods, so PropertyValueFactory
        // falls back to getFreq and getVal, which return formatted strings. These cell values do
        // not follow later changes, which is why the table is refreshed after each change.
        valCol.setCellValueFactory(new PropertyValueFactory<TNE_spectrumValue,Double>("val"));
        // The text field cells work on strings, matching the strings that getVal returns.
        valCol.setCellFactory(TextFieldTableCell.forTableColumn());
        
        valCol.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<TNE_spectrumValue, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<TNE_spectrumValue, String> t)
                {
                    // Accepts values strictly between -1000 and 999.9 and stores them with one
                    // decimal, so "12.34" becomes 12.3; a value such as 2000 puts back the
                    // previous value of that row.
                    if (Double.valueOf(t.getNewValue()) > -1000 && Double.valueOf(t.getNewValue()) < 999.9)
                    { // set new value if value is valid
                        ((TNE_spectrumValue) t.getTableView().getItems().get(t.getTablePosition().getRow())).setVal(String.format(Locale.UK,"%1$.1f",Double.valueOf(t.getNewValue())));
                    }
                    else 
                    { // revert to old value
                        ((TNE_spectrumValue) t.getTableView().getItems().get(t.getTablePosition().getRow())).setVal(String.format(Locale.UK,"%1$.1f",Double.valueOf(t.getOldValue())));
                    }
                    // A refresh is needed because the cell values are plain strings rather than
                    // observed properties.
                    IGtable.refresh();
                }
            }
        );
        
        // The table starts with the values loaded from the database.
        IGtable.setItems(data);
        
        
        pasteCSVBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {    
                // Tabs become commas, so a row copied from a spreadsheet can be pasted as CSV.
                String CSVstring = pasteCSVField.getText().replaceAll("\\t", ",");
                String[] CSVstrings = CSVstring.split(",", -1); // might contain garbage
                // Exactly 31 entries are required, one per band from 20 Hz to 20 kHz; any other
                // count shows an error and keeps the current table.
                if (CSVstrings.length != 31)
                {
                    FXMLDocumentController.TNEalertClass.error("Expecting 31 comma-separated values (20-20000 Hz).", "Invalid Data");
                }
                else
                {
                    // populate data object
                    ObservableList<TNE_spectrumValue> data = FXCollections.observableArrayList();
                    for (int i=0; i < TNE_Calcs.stdFreqs.length; i++)
                    {
                        Double val = FXMLDocumentController.TNE_string2double(CSVstrings[i]);
                        // Out-of-range values are clamped rather than rejected: -2000 becomes
                        // -999.9 and 1500 becomes 999.9.
                        if (val < -999.9)
                            val = -999.9;
                        if (val > 1000.0)
                            val = 999.9;
                        data.add(new TNE_spectrumValue(TNE_Calcs.stdFreqs[i],val));
                    }
                    // The whole item list is replaced, and the refresh makes the string cells show
                    // the new values.
                    IGtable.setItems(data);
                    IGtable.refresh();
                }
            }
        });

        setallBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) { 
                
                // The text is converted with TNE_string2double; a null result or a value outside
                // -999.9 to 1000.0 inclusive shows an error and leaves the table as it was.
                Double valDouble = FXMLDocumentController.TNE_string2double(setallField.getText());
                if (valDouble == null || valDouble < -999.9 || valDouble > 1000.0)
                    FXMLDocumentController.TNEalertClass.error("Error in value, must be between -1000 and 1000 dB.", "Invalid Data");
                else
                {
                    // Every band gets the same value, for example "5" gives 5.0 dB in all rows.
                    ObservableList<TNE_spectrumValue> data = FXCollections.observableArrayList();
                    for (int i=0; i < TNE_Calcs.stdFreqs.length; i++)
                    {
                        data.add(new TNE_spectrumValue(TNE_Calcs.stdFreqs[i],valDouble));
                    }
                    IGtable.setItems(data);
                    IGtable.refresh();
                }
            }
        });
        
        VBox vbox = new VBox();
        vbox.setSpacing(5.0);
        // Set-all row, paste row, then the per-band table, spaced 5 px apart.
        vbox.getChildren().addAll(hbox1, hbox2, IGtable);
                
        IGDialog.getDialogPane().setContent(vbox);                      
        // Blocks until the dialog closes; the result tells OK from Cancel.
        Optional<ButtonType> myResult = IGDialog.showAndWait();

        // commit data          
        if (myResult.get() == ButtonType.OK)
        {
            // Builds the comma-separated string in table order from each row's value.
            String exportString = "";
            
            for (int i=0; i < TNE_Calcs.stdFreqs.length; i++)
            {
                TNE_spectrumValue thisSpecValue = (TNE_spectrumValue) IGtable.getItems().get(i);
                // Each value is written with one decimal and a comma before all but the first, for
                // example rows 0 and 1.5 give "0.0,1.5".
                exportString = exportString + (i==0 ? "" : ",") + String.format(Locale.UK,"%1$.1f",Double.valueOf(thisSpecValue.getVal()));
            }
            
            // Writes the string to IGAIN of the same table and record, and then calls the
            // callback, so it runs after the new data is stored.
            TNE_Database.commitFormData(dbTable,"IGAIN",dbID,"String",exportString); // comma separated values
            myCallback.call("","",0);
        }
    }
    
    /**
     * Shows a blocking dialog to edit the comma-separated TRAINSPEEDS list of the SITUATIONS
     * record dbID. Pasted speeds are checked before they replace the list; on OK the list is
     * written back with one decimal per speed and myCallback is called with empty arguments and ID
     * 0. Cancel writes nothing.
     */
    static public void showTrainSpeedsDialog(int dbID, FXMLDocumentController.TNE_callback_imp myCallback) {
        Dialog<ButtonType> TSDialog = new Dialog<>();
        TSDialog.setTitle("Train speeds");
        TSDialog.setResizable(false);
        TSDialog.initOwner(TrainNoiseExpert.mainStage);
        // The dialog's window gets the same application icon as the insertion-gain dialog.
        Stage IGStage = (Stage) TSDialog.getDialogPane().getScene().getWindow();
        IGStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        
        // OK writes the list shown; Cancel leaves the stored speeds as they were.
        TSDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);        
        
        TextField pasteCSVField = new TextField("");
        Label pasteLabel = new Label("Speeds (kph):");
        Button pasteCSVBtn = new Button("Set");
        pasteLabel.setPrefWidth(70);
        pasteCSVField.setPrefWidth(150);
        HBox hbox2 = new HBox(pasteLabel, pasteCSVField, pasteCSVBtn);
        hbox2.setAlignment(Pos.CENTER_LEFT);
                        
        Label listLabel = new Label("Speeds (kph):");
        // The list cannot be edited directly; it changes only when a paste passes the checks.
        ListView<String> TSList = new ListView<>();
        TSList.setEditable(false);
        
                
        // get current train speeds from db as string
        String speedValueString = new TNE_Database.TNE_dbval("SITUATIONS","TRAINSPEEDS",dbID,"String").valString;
        // The stored string is put in the paste field, so the user edits the list as text.
        pasteCSVField.setText(speedValueString);
        // A limit of -1 keeps trailing empty fields, so "50,80," gives three entries, the last one
        // empty.
        String[] speedValuesString = speedValueString.split(",", -1);
        
        // populate data object
        ObservableList<String> data = FXCollections.observableArrayList();
        // The stored entries are shown as they are, without validation or reformatting.
        for (int i=0; i < speedValuesString.length; i++)
        {
            data.add(speedValuesString[i]);
        }
        
        TSList.setItems(data);
                
        pasteCSVBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {    
                // Tabs become commas, so a copied spreadsheet row can be pasted.
                String CSVstring = pasteCSVField.getText().replaceAll("\\t", ",");
                String[] CSVstrings = CSVstring.split(",", -1); // might contain garbage
                // The loop stops at the first bad entry, and the list is left unchanged when any
                // entry fails.
                boolean dataError = false;
                for (int i=0; i< CSVstrings.length; i++)
                {
                    String thisString = CSVstrings[i];
                    // Removes every character other than digits, commas and dots; spaces and minus
                    // signs are dropped, so " 80" becomes "80" and "-5" becomes "5".
                    thisString = thisString.replaceAll("[^\\d,\\.]++","");
                    // Each cleaned entry must be numeric and lie in 0 to 1000 km/h inclusive.
                    if (!FXMLDocumentController.isNumeric(thisString) || !(Double.parseDouble(thisString) >= 0.0) || !(Double.parseDouble(thisString) <= 1000.0))
                    {
                        dataError = true;
                        break;
                    }
                    // Each entry must be strictly greater than the previous one, itself cleaned
                    // the same way, so "50,80,80" and "80,50" both fail.
                    if (i > 0 && Double.parseDouble(thisString) <= Double.parseDouble(CSVstrings[i-1].replaceAll("[^\\d,\\.]++","")) )
                    {
                        dataError = true;
                        break;
                    }
                }
                if (dataError)
                {
                    // One message covers range, order and duplicate errors.
                    FXMLDocumentController.TNEalertClass.error("Data must be between 0-1000 km/h, in ascending order, with no duplicates.", "Invalid Data");
                }
                else
                {
                    // populate data object
                    ObservableList<String> data = FXCollections.observableArrayList();
                    // Valid entries are stored with one decimal, so "50" becomes "50.0".
                    for (int i=0; i < CSVstrings.length; i++)
                    {
                        String thisString = CSVstrings[i];
                        thisString = thisString.replaceAll("[^\\d,\\.]++","");
                        Double val = FXMLDocumentController.TNE_string2double(thisString);
                        data.add(String.format(Locale.UK,"%1$.1f",val));
                    }
                    TSList.setItems(data);
                    // Refreshes the list view so it shows the replaced items.
                    TSList.refresh();
                }
            }
        });
        
        VBox vbox = new VBox();
        vbox.setSpacing(5.0);
        vbox.getChildren().addAll(hbox2, listLabel, TSList);
                
        TSDialog.getDialogPane().setContent(vbox);                      
        Optional<ButtonType> myResult = TSDialog.showAndWait();
        
        // commit data          
        if (myResult.get() == ButtonType.OK)
        {
            String exportString = "";
            
            // Each item is parsed with Double.valueOf and reformatted, so entries loaded unchanged
            // from the database must still parse as numbers.
            for (int i=0; i < TSList.getItems().size(); i++)
            {
                String thisValue = (String) TSList.getItems().get(i);
                exportString = exportString + (i==0 ? "" : ",") + String.format(Locale.UK,"%1$.1f",Double.valueOf(thisValue));
            }
            
            // Writes the list back to TRAINSPEEDS and then calls the callback, so it runs after
            // the new speeds are stored.
            TNE_Database.commitFormData("SITUATIONS","TRAINSPEEDS",dbID,"String",exportString); // comma separated values
            myCallback.call("","",0);
        }
    }

    // A spectrum value for use in TableView
    public static class TNE_spectrumValue {

        /**
         * One row of the insertion-gain table: a frequency and a value held as doubles, with
         * string getters that the table's PropertyValueFactory uses for display.
         */
        private final SimpleDoubleProperty freq;
        private final SimpleDoubleProperty val;

        /**
         * The constructor wraps both numbers in properties; the frequencies come from
         * TNE_Calcs.stdFreqs when rows are built.
         */
        TNE_spectrumValue(double freq, double val) {
            this.freq = new SimpleDoubleProperty(freq);
            this.val = new SimpleDoubleProperty(val);
        }

        /**
         * The frequency is shown with no decimals, so 1000.0 displays as "1000".
         */
        public String getFreq() {
            return String.format(Locale.UK,"%1$.0f",freq.get());
        }

        /**
         * Sets the frequency directly; the value is shown only on the next table refresh.
         */
        public void setFreq(double freq) {
            this.freq.set(freq);
        }

        /**
         * The value is shown with one decimal, so 3.25 displays as "3.3" using Locale.UK.
         */
        public String getVal() {
            return String.format(Locale.UK,"%1$.1f",val.get());
        }

        /**
         * Parses the text with TNE_string2double; the table calls this only with strings it has
         * already formatted with one decimal.
         */
        public void setVal(String val) {
            this.val.set(FXMLDocumentController.TNE_string2double(val));
        }
        
        /**
         * Raw value without formatting, for callers that need the number rather than display text.
         */
        public double getValDouble() {
            return val.get();
        }

        /**
         * Raw frequency without formatting.
         */
        public double getFreqDouble() {
            return freq.get();
        }
    }

}
