package TNE;
import java.util.Optional;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Interface to the application as taken from the FXML file, and various models used for the interface
 */
public class FXMLDocumentController implements Initializable {

    /**
     * Interface models for modelling trees
     */
    private final class TNE_ModelTreeCell extends TreeCell<TNE_DataCellItem> {

        public TNE_ModelTreeCell() {}

        @Override
        protected void updateItem(TNE_DataCellItem item, boolean empty) {
            super.updateItem(item, empty);

            // Must unbind previous version (if required) before setting graphic. Will cause graphics artefacts otherwise
            styleProperty().unbind();
            textProperty().unbind();

            if (empty || item == null) {
                setGraphic(null);
                setText(null);
            } else {
                textProperty().bind(item.name);   // Bind the text using the property of the item
                styleProperty().bind(item.cellStyle);

                addContextMenu(this);
            }
        }

        private String getString() {
            return getItem() == null ? "" : getItem().toString();
        }
    }

    /**
     * Class used for representing treeView object
     */
    public class TNE_modelView {
        public StackPane modelView2D;
        public Group modelView3D;
        public Group modelView3D_labels;
        public double fullTrainLength;

        public TNE_modelView(StackPane modelView2D_, Group modelView3D_, Group modelView3D_labels_) {
            fullTrainLength = 0;
            modelView2D = modelView2D_;
            modelView3D = modelView3D_;
            modelView3D_labels = modelView3D_labels_;
        }

        public TNE_modelView() {
            fullTrainLength = 0;
            modelView2D = null;
            modelView3D = null;
            modelView3D_labels = null;
        }
    }

    /**
     * Class used for representing underlying data
     */
    public static class libraryEntry {
        private final SimpleStringProperty libName;
        private final SimpleStringProperty libType;
        private final SimpleStringProperty libTable;
        private final SimpleIntegerProperty libId;
        private final SimpleIntegerProperty libCount;
        private final SimpleStringProperty libStatus;
        public final String dbPath;

        public libraryEntry(String libName, String libTable, int libId, String dbPath_) {
            this.libName = new SimpleStringProperty(libName);
            this.libType = null;
            this.libTable = new SimpleStringProperty(libTable);
            this.libId = new SimpleIntegerProperty(libId);
            this.libCount = null;
            this.libStatus = null;
            this.dbPath = dbPath_;
        }

        private libraryEntry(String lName, String lType, String lTable, int lId, int lCount, String lStatus, String dbPath_) {
            this.libName = new SimpleStringProperty(lName);
            this.libType = new SimpleStringProperty(lType);
            this.libTable = new SimpleStringProperty(lTable);
            this.libId = new SimpleIntegerProperty(lId);
            this.libCount = new SimpleIntegerProperty(lCount);
            this.libStatus = new SimpleStringProperty(lStatus);
            this.dbPath = dbPath_;
        }

        public String getLibName() {
            return libName.get();
        }

        public void setLibName(String fName) {
            libName.set(fName);
        }

        public String getLibType() {
            return libType.get();
        }

        public void setLibType(String fName) {
            libType.set(fName);
        }

        public String getLibTable() {
            return libTable.get();
        }

        public void setLibTable(String fName) {
            libTable.set(fName);
        }

        public int getLibCount() {
            return libCount.get();
        }

        public void setLibCount(int fName) {
            libCount.set(fName);
        }

        public int getLibId() {
            return libId.get();
        }

        public void setLibId(int fName) {
            libId.set(fName);
        }

        public String getLibStatus() {
            return libStatus.get();
        }

        public void setLibStatus(String fName) {
            libStatus.set(fName);
        }
    }

    public static class libItemChoice {
        public String name;
        public int dbID;

        libItemChoice(String name_, int dbID_) {
            dbID = dbID_;
            name = name_;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class TNE_DataCellItem {
        SimpleStringProperty name = new SimpleStringProperty();
        SimpleStringProperty cellStyle;
        Node graphicObj2D;
        Node graphicObj3D;
        Node graphicObj3Dlabel;
        TNE_modelView modelView;
        SimpleBooleanProperty enabled;
        Integer dbID;   // ID number for element in its database table
        String dataType;

        public TNE_DataCellItem(String cellName, String dType) {
            this(cellName, dType, null, true);
        }

        public TNE_DataCellItem(String cellName, String dType, TNE_modelView modelView_, boolean enabled_) {
            this.cellStyle = new SimpleStringProperty();
            this.name.set(cellName);
            this.graphicObj2D = null;
            this.modelView = modelView_;
            this.dataType = dType;
            this.enabled = new SimpleBooleanProperty(true);
            this.enabled.set(enabled_);
            if (!enabled_) {
                this.cellStyle.set("-fx-text-fill: grey");
            }

            this.enabled.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                                    Boolean newValue) {
                    if (!newValue) {
                        cellStyle.set("-fx-text-fill: grey");
                    } else {
                        cellStyle.set("");
                    }
                    TNEprint(dType + " " + newValue);
                    switch (dType) {
                        case "Wheelset":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "WHEELSET");
                            break;
                        case "Point source":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "POINT");
                            break;
                        case "Line source":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "LINE");
                            break;
                        case "Area source":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "AREA");
                            break;
                        case "Box source":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "BOX");
                            break;
                        case "Barrier":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "BARRIER");
                            break;
                    }

                }
            });
        }

        public void setGO2D(Node g2D) {
            graphicObj2D = g2D;
        }

        public void setGO3D(Node g3D) {
            graphicObj3D = g3D;
        }

        public void setGO3Dlabel(Node g3Dlabel) {
            graphicObj3Dlabel = g3Dlabel;
        }

        @Override
        public String toString() {
            return this.name.get();
        }
    }

    /**
     * Class used for representing properties table in modelTreeView widget
     */
    public static class TNE_property {
        private SimpleStringProperty dbTable = new SimpleStringProperty(null);
        private SimpleStringProperty dbCol = new SimpleStringProperty(null);
        private SimpleIntegerProperty dbID = new SimpleIntegerProperty();
        private SimpleStringProperty label = new SimpleStringProperty(null);
        private SimpleStringProperty value = new SimpleStringProperty(null);
        private SimpleStringProperty units = new SimpleStringProperty(null);
        private Double conversionFactor = null;// If null, assume no conversion between units of value and units. Otherwise, factor to go from units of value to units displayed.
        private SimpleStringProperty controlType = new SimpleStringProperty(null);
        private SimpleStringProperty controlID = new SimpleStringProperty(null);
        private ObservableList choices = null;
        private String[] inputFileDetails = new String[]{null, null, null, null}; // pathName, dbTable, typeString, descriptionString
        private TNE_valRange valueRange = null;
        private TNE_callback_imp changeCallback = new TNE_callback_imp() {
            @Override
            public void call(String value, String column, int dbID) {
                TNEprint("This is the default TNE_property call", "magenta");
            }
        };
        private SimpleStringProperty formatStr = new SimpleStringProperty(null);
        private Boolean enableControl = true;
        private TNE_propInfo propInfo = null;

        public TNE_property(String label_, String value_, String units_, String controlType_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String controlID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.controlID.setValue(controlID_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String[] inputFileDetails_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.inputFileDetails = inputFileDetails_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String formatStr_, Boolean enableControl_, String controlID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.formatStr.setValue(formatStr_);
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String[] inputFileDetails_, Boolean enableControl_, String controlID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.inputFileDetails = inputFileDetails_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String[] inputFileDetails_, Boolean enableControl_, String controlID_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.inputFileDetails = inputFileDetails_;
            this.propInfo = propInfo_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String formatStr_, TNE_valRange valueRange_, Boolean enableControl_, String controlID_, TNE_callback_imp changeCallback_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.formatStr.setValue(formatStr_);
            this.valueRange = valueRange_;
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.changeCallback = changeCallback_;
            this.propInfo = propInfo_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String formatStr_, TNE_valRange valueRange_, Boolean enableControl_, String controlID_, TNE_callback_imp changeCallback_, Double conversionFactor_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.formatStr.setValue(formatStr_);
            this.valueRange = valueRange_;
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.changeCallback = changeCallback_;
            this.conversionFactor = conversionFactor_;
            this.propInfo = propInfo_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, ObservableList choices_, Boolean enableControl_, String controlID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.choices = choices_;
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, ObservableList choices_, Boolean enableControl_, String controlID_, TNE_callback_imp changeCallback_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.choices = choices_;
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.changeCallback = changeCallback_;
            this.propInfo = propInfo_;
        }

        public TNE_property(String label_, String value_, String controlType_, String dbTable_, String dbCol_, int dbID_, Boolean enableControl_, String controlID_, TNE_callback_imp changeCallback_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.changeCallback = changeCallback_;
            this.propInfo = propInfo_;
        }

        public SimpleStringProperty nameProperty() {
            return dbCol;
        }

        public SimpleStringProperty labelProperty() {
            return label;
        }

        public SimpleStringProperty valueProperty() {
            return value;
        }

        public SimpleStringProperty unitsProperty() {
            return units;
        }

        public SimpleStringProperty controlTypeProperty() {
            return controlType;
        }

        public SimpleStringProperty dbTableProperty() {
            return dbTable;
        }

        public SimpleIntegerProperty dbIDProperty() {
            return dbID;
        }

        public SimpleStringProperty formatStrProperty() {
            return formatStr;
        }

        public void setPropValue(String newValue) {
            this.value.setValue(newValue);
        }
    }

    /**
     * Class defining any callback function to run during value change
     */
    public interface TNE_callback {
        void call(String value, String column, int dbID);

        void run(String value);
    }

    public static class TNE_propInfo {

        private final String infoTxt;
        private final String docsLink;

        TNE_propInfo(String infoTxt_) {
            this.infoTxt = infoTxt_;
            this.docsLink = null;
        }

        TNE_propInfo(String infoTxt_, String docsLink_) {
            this.infoTxt = infoTxt_;
            this.docsLink = docsLink_;
        }

        public String get() {
            return infoTxt;
        }

        public void gotoDocs() {
            if (docsLink != null) {
                TrainNoiseExpert.TNEcontroller.openDocs("docs/" + docsLink);
            }
        }
    }


    public class TNE_propertyCell extends TableCell<TNE_property, TNE_property> {    // <Type of cell, type in cell>
        String cellType;

        public TNE_propertyCell(String cellType_) {
            cellType = cellType_;
        }
    }

    public static class TNE_valRange {
        public Double minVal, maxVal;
        public String units;

        TNE_valRange(Double minVal_, Double maxVal_, String units_) {
            minVal = minVal_;
            maxVal = maxVal_;
            units = units_;
        }
    }

    public static class TNE_callback_imp implements TNE_callback {
        @Override
        public void call(String value, String column, int dbID) {
        }

        @Override
        public void run(String value) {
        }
    }

    public static class TNEalertClass {
        public static Optional<ButtonType> alert(String myString, String myHeading, String myTitle, Alert.AlertType alertType, Stage alertOwner, ButtonType[] myButtonTypes) {
            Alert myAlert;
            if (myButtonTypes != null) {
                myAlert = new Alert(alertType, myString, myButtonTypes);
            } else {
                myAlert = new Alert(alertType);
                myAlert.setContentText(myString);
            }
            myAlert.setTitle(myTitle);
            myAlert.setHeaderText(myHeading);
            Stage alertStage = (Stage) myAlert.getDialogPane().getScene().getWindow();
            alertStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));

            myAlert.initOwner(alertOwner != null && alertOwner.isShowing() ? alertOwner : null);   // Only use the owner while it is showing

            switch (alertType.name()) {
                case "ERROR":
                case "WARNING":
                    playSystemSound("win.sound.exclamation");
                    break;

                default:
                    playSystemSound("win.sound.default");
                    break;
            }
            return myAlert.showAndWait();
        }

        public static Optional<ButtonType> alert(String myString, String myHeading, String myTitle, ButtonType[] myButtonTypes) {    // Assume no parent specified
            return alert(myString, myHeading, myTitle, Alert.AlertType.NONE, TrainNoiseExpert.mainStage, myButtonTypes);
        }

        public static void dialog(String myString, String myHeading) {    // Assume no parent specified
            dialog(myString, myHeading, TrainNoiseExpert.mainStage);
        }

        public static void dialog(String myString, String myHeading, Stage alertOwner) {
            alert(myString, myHeading, "Train Noise Expert - Information", Alert.AlertType.INFORMATION, TrainNoiseExpert.mainStage, null);
        }

        public static ButtonType confirm(String myString, String myHeading) {
            return confirm(myString, myHeading, TrainNoiseExpert.mainStage, Alert.AlertType.NONE);
        }

        public static ButtonType confirm(String myString, String myHeading, Stage alertOwner, Alert.AlertType at) {
            String myTitle;
            ButtonType[] myButtonTypes = new ButtonType[]{ButtonType.YES, ButtonType.NO};
            if (at.equals(Alert.AlertType.WARNING)) {
                myTitle = "Train Noise Expert - Warning";
            } else {
                myTitle = "Train Noise Expert - Confirmation";
            }
            Optional<ButtonType> result = alert(myString, myHeading, myTitle, at, TrainNoiseExpert.mainStage, myButtonTypes);
            ButtonType myReturn;
            if (result.isPresent()) {
                myReturn = result.get();
            } else {
                myReturn = ButtonType.NO;
            }
            return myReturn;
        }


        public static void warning(String myString, String myHeading) {    // Assume no parent specified
            warning(myString, myHeading, TrainNoiseExpert.mainStage);
        }

        public static void warning(String myString, String myHeading, Stage alertOwner) {
            alert(myString, myHeading, "Train Noise Expert - Warning", Alert.AlertType.WARNING, TrainNoiseExpert.mainStage, null);
        }

        public static void error(String myString, String myHeading) {    // Assume no parent specified
            error(myString, myHeading, TrainNoiseExpert.mainStage);
        }

        public static void error(String myString, String myHeading, Stage alertOwner) {
            alert(myString, myHeading, "Train Noise Expert - Error", Alert.AlertType.ERROR, TrainNoiseExpert.mainStage, null);
        }

        public static void error(TrainNoiseExpert.TNEerr myErr) {    // Assume no parent specified
            if (myErr == null) {
                error("An error occurred.", "Error");
            } else {
                error(myErr.errMsg, myErr.errHead);
            }
        }

        public static void error() {    // Assume no parent specified
            error(TrainNoiseExpert.TNEerr_current);
        }
    }

    private final static class TNE_controlHandler {
        public boolean allowNull = true;    // If false, blank values fail verification
        public String dataType = null;    // One of listed Data types
        public TNE_valRange valueRange = null;    // Valid range for numeric types
        public String dbTable = null;    // Database table to update
        public String dbColumn = null;    // Database column to update

        public String oldValue = null;    // Contents to display when control not in edit mode, i.e. old value.
        public String newValue = null;    // Contents in edit mode, i.e. new value.

        public String invalidText = "";

        public boolean ignore = false;        // Flag to indicate that entries should be ignored as invalid.

        public TNE_controlHandler(boolean allowNull_, String dataType_, String dbTable_, String dbColumn_, TNE_valRange valueRange_) {
            allowNull = allowNull_;
            dbColumn = dbColumn_;
            dbTable = dbTable_;
            dataType = dataType_;
            valueRange = valueRange_;
        }

        public TNE_controlHandler() {
        }


        public void commitChange() {
            oldValue = newValue;
        }

        public void revertChange() {
            newValue = oldValue;
        }

        public boolean verify() {
            if (!allowNull && isBlankOrNull(newValue)) {
                invalidText = "Data is invalid (null values not allowed).";
                return false;
            }
            if (dataType.equals("Decimal") && !isBlankOrNull(newValue) && !isNumeric(newValue)) {
                invalidText = "Data is invalid (non-numeric values not allowed).";
                return false;
            }

            if (dataType.equals("Text") && (dbColumn == null || !dbColumn.equals("DESCRIPTION")) && containsSpecialCharacters(newValue)) {
                invalidText = "Data is invalid (special characters not allowed).";
                return false;
            }

            if (dataType.equals("File")) {
            }

            // Blank values were already accepted or rejected above, so only range-check actual numbers
            if (valueRange != null && !isBlankOrNull(newValue)) {
                Double newNum = Double.valueOf(newValue);
                if (newNum > valueRange.maxVal || newNum < valueRange.minVal) {
                    invalidText = "Data is invalid (permitted range is " + valueRange.minVal.toString() + " to " + valueRange.maxVal.toString() + " " + valueRange.units + ")";
                    return false;
                }
            }

            return true;
        }
    }
}
