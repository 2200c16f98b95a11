package TNE;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

@SuppressWarnings("Convert2Lambda")
public class FXMLDocumentController implements Initializable {

    public static boolean TNEproject_dirty = false;

    @FXML
    public TreeView<TNE_DataCellItem> TNE_TreeView;

    public static class libItemChoice {

        public String name;
        public int dbID;

        libItemChoice(String name, int dbID) {
            this.dbID = dbID;
            this.name = name;

        }

        @Override
        public String toString() {
            return name;
        }
    }

    public TreeItem<TNE_DataCellItem> activeTreeItem = null;
    public TNE_library currentLibrary;

 
    public void duplicateItem(TreeItem<TNE_DataCellItem> myTreeItem, boolean replaceReference) {
        // gets the type and all the required information
        // and then duplicates the model item
        String dataType = myTreeItem.getValue().dataType;
        TreeItem<TNE_DataCellItem> mySitItem = getSituationItem(myTreeItem);
        int sitID = mySitItem.getValue().dbID;
        String trainName;
        String trackName;
        Integer vhDataID;
        String vhName;
        Integer psDataID;
        String psName;
        Integer lsDataID;
        String lsName;
        Integer asDataID;
        String asName;
        Integer bsDataID;
        String bsName;
        libraryEntry newEntry;
        int newID;

        switch (dataType) {
            case "Situation":
                // duplicate situation
                currentLibrary.addNew("Situation", new libraryEntry(myTreeItem.getValue().name.get(), "", myTreeItem.getValue().dbID, TrainNoiseExpert.TNE_dBpath));
                break;
            case "Train":
                // duplicate train
                trainName = new TNE_Database.TNE_dbval("TRAINDATA", "LABEL", myTreeItem.getValue().dbID, "Text").valString;
                newEntry = currentLibrary.addNew("Train", new libraryEntry(trainName, "", myTreeItem.getValue().dbID, TrainNoiseExpert.TNE_dBpath));
                // if true replace situation reference with new item
                if (replaceReference) {
                    TNE_Database.commitFormData("SITUATIONS", "TRAINGROUP", sitID, "Integer", newEntry.libId.getValue().toString());
                }
                break;
            case "Track":
                // duplicate track
                trackName = new TNE_Database.TNE_dbval("TRACKDATA", "LABEL", myTreeItem.getValue().dbID, "Text").valString;
                newEntry = currentLibrary.addNew("Track", new libraryEntry(trackName, "", myTreeItem.getValue().dbID, TrainNoiseExpert.TNE_dBpath));
                // if true replace situation reference with new item
                if (replaceReference) {
                    TNE_Database.commitFormData("SITUATIONS", "TRACKGROUP", sitID, "Integer", newEntry.libId.getValue().toString());
                }
                break;
            case "Vehicle":
                if (replaceReference) {
                    vhDataID = new TNE_Database.TNE_dbval("VEHICLES", "VEHICLEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;

                    vhName = new TNE_Database.TNE_dbval("VEHICLEDATA", "LABEL", vhDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Vehicle", new libraryEntry(vhName, "", vhDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the vehicle's data reference with the new item
                    TNE_Database.commitFormData("VEHICLES", "VEHICLEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    // create a copy of the vehicle in the same train
                    // and then move it to sit after the original
                    newID = createModelObject("VEHICLES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                    moveVehicle(newID, myTreeItem.getValue().dbID);
                }
                break;
            case "Wheelset":
                if (replaceReference) {
                    vhDataID = new TNE_Database.TNE_dbval("WHEELSETS", "WHEELGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    vhName = new TNE_Database.TNE_dbval("WHEELSETDATA", "LABEL", vhDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Wheelset", new libraryEntry(vhName, "", vhDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the wheelset's data reference with the new item
                    TNE_Database.commitFormData("WHEELSETS", "WHEELGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("WHEELSETS", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;
            case "Point source":
                if (replaceReference) {
                    psDataID = new TNE_Database.TNE_dbval("POINTSOURCES", "POINTSOURCEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    psName = new TNE_Database.TNE_dbval("POINTSOURCEDATA", "LABEL", psDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Point source", new libraryEntry(psName, "", psDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the source's data reference with the new item
                    TNE_Database.commitFormData("POINTSOURCES", "POINTSOURCEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("POINTSOURCES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;
           case "Line source":
                if (replaceReference) {
                    lsDataID = new TNE_Database.TNE_dbval("LINESOURCES", "LINESOURCEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    lsName = new TNE_Database.TNE_dbval("LINESOURCEDATA", "LABEL", lsDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Line source", new libraryEntry(lsName, "", lsDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the source's data reference with the new item
                    TNE_Database.commitFormData("LINESOURCES", "LINESOURCEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("LINESOURCES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;                
           case "Area source":
                if (replaceReference) {
                    asDataID = new TNE_Database.TNE_dbval("AREASOURCES", "AREASOURCEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    asName = new TNE_Database.TNE_dbval("AREASOURCEDATA", "LABEL", asDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Area source", new libraryEntry(asName, "", asDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the source's data reference with the new item
                    TNE_Database.commitFormData("AREASOURCES", "AREASOURCEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("AREASOURCES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;
           case "Box source":
                if (replaceReference) {
                    bsDataID = new TNE_Database.TNE_dbval("BOXSOURCES", "BOXSOURCEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    bsName = new TNE_Database.TNE_dbval("BOXSOURCEDATA", "LABEL", bsDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Box source", new libraryEntry(bsName, "", bsDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the source's data reference with the new item
                    TNE_Database.commitFormData("BOXSOURCES", "BOXSOURCEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("BOXSOURCES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;    
           case "Receiver":
                newID = createModelObject("RECEIVERS", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);                
                break; 
            default:
                TNEprint("Unhandled duplication: " + dataType);
                break;
        }
        activeTreeItem = myTreeItem;
        refreshTreeView();
        currentLibrary.refresh();
        TNEproject_dirty(true);
    }

    // Deleting situations
    private void deleteSituation(TreeItem<TNE_DataCellItem> myTreeItem) {
        deleteItem("SITUATIONS", myTreeItem.getValue().dbID);

        // take the first sibling item and readjust tree
        activeTreeItem = myTreeItem.getParent().getChildren().get(0);

        initialiseTreeView();
        TNE_TreeView.getSelectionModel().selectFirst();
        activeTreeItem = TNE_TreeView.getTreeItem(0);
        TNE_TreeView.getSelectionModel().select(activeTreeItem);
        TNE_TreeView.requestFocus();
        // reset the library

        currentLibrary.refresh();

        // need to save the changed data
        TNEproject_dirty(true);
    }

    // toggle items on and off
    private void toggleItem(TreeItem<TNE_DataCellItem> myTreeItem, String dbTable) {
        boolean isEnabled = myTreeItem.getValue().enabled.getValue();
        TNE_Database.commitFormData(dbTable, "ENABLED", myTreeItem.getValue().dbID, "Boolean", isEnabled ? "False" : "True");

        enableTreeItems(myTreeItem.getValue().dataType, myTreeItem.getValue().dbID, isEnabled ? "False" : "True");
        TNE_PropertyTable.updatePropertyTable(TrainNoiseExpert.TNEcontroller, myTreeItem, "modeltree");

        // reset the context menu based on this item;
        addContextMenu(getTreeCell(myTreeItem, TNE_TreeView));
        TNEproject_dirty(true);
    }

    @SuppressWarnings("UnusedAssignment")
    public void deleteItem(String itemTable, int itemID) {
        Connection con = null;
        Statement stmt = null;

        try {
            final String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement();
            stmt.executeUpdate("DELETE FROM " + itemTable + " WHERE ID =" + itemID);
            TNEproject_dirty(true);

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
    }

    public static ObservableList<libItemChoice> getGroupChoices(String dbTable, String WHERECONDITION, String dbPath) {
        ObservableList<libItemChoice> libChoices = FXCollections.observableArrayList();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            final String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (WHERECONDITION == null) {
                rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE LABEL IS NOT NULL");
            } else {
                rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE " + WHERECONDITION);
            }

            while (rs.next()) {
                libChoices.add(new libItemChoice(rs.getString("LABEL"), rs.getInt("ID")));
            }

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
        return libChoices;
    }

    public static ObservableList<libItemChoice> getGroupChoices(String dbTable, String WHERECONDITION) {
        return getGroupChoices(dbTable, WHERECONDITION, TrainNoiseExpert.TNE_dBpath);
    }

    public static ObservableList<libItemChoice> getGroupChoices(String dbTable) {
        return getGroupChoices(dbTable, null, TrainNoiseExpert.TNE_dBpath);
    }

    
    public static Integer getdbValue_int(String dbTable, String dbColumn, String dbValue, String dbReturnCol) {
        return getdbValue_int(dbTable, dbColumn, dbValue, dbReturnCol, TrainNoiseExpert.TNE_dBpath);
    }

    @SuppressWarnings("UnusedAssignment")
    public static Integer getdbValue_int(String dbTable, String dbColumn, String dbValue, String dbReturnCol, String dbPath) {
        Integer outValue = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            final String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE " + dbColumn + "=" + intSQL(dbValue));
            rs.first();
            outValue = rs.getInt(dbReturnCol);

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
        return outValue;
    }

    
    public static double getdbValue_double(String dbTable, String dbColumn, String dbValue, String dbReturnCol) {
        return getdbValue_double(dbTable, dbColumn, dbValue, dbReturnCol, TrainNoiseExpert.TNE_dBpath);
    }

    @SuppressWarnings("UnusedAssignment")
    public static double getdbValue_double(String dbTable, String dbColumn, String dbValue, String dbReturnCol, String dbPath) {
        double outValue = 0;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            final String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE " + dbColumn + "=" + intSQL(dbValue));
            rs.first();

            outValue = rs.getDouble(dbReturnCol);

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
        return outValue;
    }

    
    public String getdbValue_string(String dbTable, String dbColumn, String dbValue, String dbReturnCol) {
        return getdbValue_string(dbTable, dbColumn, dbValue, dbReturnCol, TrainNoiseExpert.TNE_dBpath);
    }

    @SuppressWarnings("UnusedAssignment")
    public String getdbValue_string(String dbTable, String dbColumn, String dbValue, String dbReturnCol, String dbPath) {
        String outValue = "";
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            final String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE " + dbColumn + "=" + intSQL(dbValue));
            rs.first();
            outValue = rs.getString(dbReturnCol);

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
        return outValue;
    }

  
  
}
