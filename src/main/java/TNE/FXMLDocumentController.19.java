package TNE;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Optional;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;

public class FXMLDocumentController implements Initializable {

    public static File getReceiverFolder(File resultsFolder, int sitID, int recID, String recName, String dbPath, Double trainSpeed) {
        File recFolder = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");

            int sitCounter = 1;
            while (rs.next()) {

                String sitLabel = String.format("%04d", sitCounter) + "_" + rs.getString("LABEL");
                TNEprint(sitLabel, "orange");
                boolean hasSpeedRange = rs.getString("SPEEDTYPE").contains("range");
                if (hasSpeedRange) {
                    sitLabel += " - " + String.format(java.util.Locale.UK, "%1$.0f", trainSpeed) + " kph";

                } else {
                    trainSpeed = rs.getDouble("TRAINSPEED");

                }
                if (rs.getInt("ID") == sitID) {

                    String calcType = "Standstill";
                    if (trainSpeed > 0) {
                        calcType = "Passby";
                    }
                    int RECEIVERSGROUP = rs.getInt("RECEIVERSGROUP");
                    String recLabel = "";
                    switch (recName) {
                        case "LpUnit":
                        case "Average":
                            recLabel = recName;
                            break;
                        default:

                            int recCounter = 0;
                            rs = stmt.executeQuery("SELECT * FROM RECEIVERS WHERE TYPE='" + calcType + "' AND RECEIVERSGROUP=" + RECEIVERSGROUP + " ORDER BY ID");
                            while (rs.next()) {
                                recCounter++;
                                if (rs.getInt("ID") == recID) {
                                    recLabel = String.format("%04d", recCounter) + "_" + rs.getString("LABEL");
                                    break;
                                }
                            }

                            break;
                    }
                    recFolder = new File(resultsFolder, sitLabel + "/Contributions/" + recLabel);
                    if (!recFolder.exists()) {
                        TNEprint("Receiver folder not found: " +recFolder.getPath(),"red");
                        recFolder = null;
                    }
                    break;
                }
               

                sitCounter++;
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation encountered a problem while generating the input files.  Please check your input parameters and try again.", "External noise calculation error");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) { /* ignored */ }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { /* ignored */ }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) { /* ignored */ }
        }

        return recFolder;
    }

    public static File getSituationFolder(File resultsFolder, int sitID, String dbPath, Double trainSpeed) {

        File sitFolder = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");

            int sitCounter = 1;
            while (rs.next()) {
                if (rs.getInt("ID") == sitID) {
                    String sitLabel = String.format("%04d", sitCounter) + "_" + rs.getString("LABEL");
                    boolean hasSpeedRange = rs.getString("SPEEDTYPE").contains("range");

                    if (hasSpeedRange) {

                        if (trainSpeed != null) {//For single train speed
                            sitLabel += " - " + String.format(java.util.Locale.UK, "%1$.0f", trainSpeed) + " kph";
                        } else { //For all train speeds
                            ArrayList<Double> trainSpeeds = new ArrayList<Double>();
                            String speedValueString = rs.getString("TRAINSPEEDS");
                            String[] speedValuesString = speedValueString.split(",", -1); // -1 to reach all substrings even if empty String at the end
                            for (int i = 0; i < speedValuesString.length; i++) {
                                trainSpeeds.add(Double.valueOf(speedValuesString[i]));
                            }
                            sitLabel += " - " + String.format(java.util.Locale.UK, "%1$.0f", trainSpeeds.get(0)) + " kph";

                        }
                    }

                    sitFolder = new File(resultsFolder, sitLabel);
                    if (!sitFolder.exists()) {
                        TNEprint("Situation folder not found");
                        sitFolder = null;
                    }

                    break;

                }

                sitCounter++;
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation encountered a problem while generating the input files.  Please check your input parameters and try again.", "External noise calculation error");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) { /* ignored */ }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { /* ignored */ }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) { /* ignored */ }
        }

        return sitFolder;
    }

    @FXML
    public TableView<libraryEntry> library_tbl;
    

    public class TNE_library {

        String dbPath;
        TableView libTableView;
        public ObservableList<libraryEntry> dataList;

        public TNE_library() {
            dbPath = TrainNoiseExpert.TNE_dBpath;
            libTableView = library_tbl;
            refresh();
        }

        public TNE_library(String dbPath) {
            this.dbPath = dbPath;
            libTableView = library_tbl;
            refresh();
        }

        public TNE_library(TableView libTableView) {
            dbPath = TrainNoiseExpert.TNE_dBpath;
            this.libTableView = libTableView;
            refresh();
        }

        public TNE_library(TableView libTableView, String dbPath) {
            this.dbPath = dbPath;
            this.libTableView = libTableView;
            refresh();
        }

        public void add(String libType) {
            addNew(libType, null);
        }

        Optional<String> newItemDialog(String defaultName) {

            TextInputDialog dialog;
            if (defaultName != null) {
                dialog = new TextInputDialog(defaultName + "_copy");
            } else {
                dialog = new TextInputDialog();
            }

                dialog.setTitle("Train Noise Expert - Input");
                dialog.setHeaderText("Create new library item...");
                dialog.setContentText("Enter name:");
            dialog.initOwner(TrainNoiseExpert.mainStage);

            // get the Ok button:
            Button btnOk = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
            // validate the entered name before the dialog closes
            btnOk.addEventFilter(ActionEvent.ACTION, event -> _lambda$newItemDialog$0(dialog, (ActionEvent) event));

            Optional<String> result = dialog.showAndWait();

            return result;
        }

        public libraryEntry addNew(String libType, libraryEntry copyFromEntry) {
            libraryEntry newLibraryEntry = null;
            Boolean allOK = false;
            String newLabel = null;
            Optional<String> label_input;
            if (copyFromEntry != null) {
                label_input = newItemDialog(copyFromEntry.getLibName());
            } else {
                label_input = newItemDialog(null);
            }
            if (label_input.isPresent()) {
                newLabel = label_input.get();
                if (containsSpecialCharacters(newLabel)) {
                    TNEalertClass.warning("Name must not contain special characters.", "Invalid data");
                } else {
                    allOK = true;
                }
            }

            if (allOK) {
                String libTable = null;
                switch (libType) {
                    case "Situation":
                        libTable = "SITUATIONS";
                        break;
                    case "Wheelset":
                        libTable = "WHEELSETDATA";
                        break;
                    case "Point source":
                        libTable = "POINTSOURCEDATA";
                        break;
                    case "Line source":
                        libTable = "LINESOURCEDATA";
                        break;
                    case "Area source":
                        libTable = "AREASOURCEDATA";
                        break;
                    case "Box source":
                        libTable = "BOXSOURCEDATA";
                        break;
                    case "Source grouping":
                        libTable = "GROUPINGS";
                        break;
                    case "Vehicle":
                        libTable = "VEHICLEDATA";
                        break;
                    case "Train":
                        libTable = "TRAINDATA";
                        break;
                    case "Track":
                        libTable = "TRACKDATA";
                        break;
                    case "Environment":
                        libTable = "ENVIRONMENTDATA";
                        break;
                    case "Barrier":
                        libTable = "BARRIERDATA";
                        break;
                    case "Receivers set":
                        libTable = "RECEIVERSETS";
                        break;
                    default:

                        break;
                }
                if (libTable != null) {
                    int newID = createModelObject(libTable, newLabel, copyFromEntry,true);
                    TNEprint(newLabel + "," + libType + "," + libTable + "," + newID);
                    newLibraryEntry = new libraryEntry(newLabel, libType, libTable, newID, 0, "Orphan", dbPath);
                    dataList.add(newLibraryEntry);
                    this.refresh(newLibraryEntry);
                }
            }
            return newLibraryEntry;
        }

        public void refresh() {
            refresh(null);
        }
    }

    
    
    
    private static void protectEdit(Node control) {
        if (TrainNoiseExpert.preventEdit) {
            control.setDisable(true);            
        }
    }
    
    
 private void _lambda$initialise3D$1(ObservableValue ov, Number oldtab, Number newtab) {
        refresh3Dlabels();
    }

    private void _lambda$initialise3D$0(ObservableValue ov, Number oldtab, Number newtab) {
        refresh3Dlabels();
    }

}
