package TNE;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;

public class FXMLDocumentController implements Initializable {

    public static boolean TNEproject_dirty = false;
    public TreeItem<TNE_DataCellItem> activeTreeItem = null;
    @FXML
    public TableView<libraryEntry> library_tbl;
    public TNE_library currentLibrary;

    private void clearReceivers(TreeItem<TNE_DataCellItem> parentTreeItem) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            TreeItem<TNE_DataCellItem> mySitItem = getSituationItem(parentTreeItem);
            int sitID = mySitItem.getValue().dbID;
            rs = stmt.executeQuery("SELECT * FROM SITUATIONS WHERE ID=" + sitID);
            rs.first();
            int recGroup = rs.getInt("RECEIVERSGROUP");
            String recType = parentTreeItem.getValue().name.get().equals("Pass-by") ? "Passby" : "Standstill";
            stmt.executeUpdate("DELETE FROM RECEIVERS WHERE RECEIVERSGROUP =" + recGroup + " AND TYPE = '" + recType + "'");
            activeTreeItem = parentTreeItem;
            refreshTreeView();
            TNEproject_dirty(true);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
        }
    }

    private void createISOReceivers(TreeItem<TNE_DataCellItem> parentTreeItem) {
        if (parentTreeItem.getValue().name.get().equals("Pass-by")) {
            createReceiver("ISO near lower", 0.0, 7.5, 1.2, "Passby", parentTreeItem);
            createReceiver("ISO upper", 0.0, 7.5, 3.5, "Passby", parentTreeItem);
            createReceiver("ISO far", 0.0, 25.0, 3.5, "Passby", parentTreeItem);
        } else if (parentTreeItem.getValue().name.get().equals("Standstill")) {
            //Manage include 2x receiver heights:
            ButtonType result = TNEalertClass.confirm("The default receiver heights will be 1.2m above the top of the rail.  Include additional receivers at 3.5m height?", "Creating new ISO 3095 standstill receivers", TrainNoiseExpert.mainStage, Alert.AlertType.CONFIRMATION);
            Boolean includeUppers = result == ButtonType.YES;
            //Create receivers
            Connection con = null;
            Statement stmtv = null, stmtvd = null;
            ResultSet rsv = null, rsvd = null;
            TreeItem<TNE_DataCellItem> trainItem = getTNE_ModelTreeItem(activeTreeItem, "train");
            int trainID = trainItem.getValue().dbID;
            try {
                String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
                con = DriverManager.getConnection(url, "", "");
                stmtv = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmtvd = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                double x30 = 7.5 * Math.cos(Math.toRadians(30.0));
                double y30 = 7.5 * Math.sin(Math.toRadians(30.0));
                double[] recHeights = {1.2, 3.5};
                String[] recHeightLabel = {"l", "u"};
                for (int rhi = 0; rhi < (includeUppers ? 2 : 1); rhi++) {
                    double cumLength = 0;
                    int vcount = 0;
                    rsv = stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + trainID + " ORDER BY VPOSITION ASC");
                    //Each vehicle
                    while (rsv.next()) {
                        rsvd = stmtvd.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID=" + rsv.getInt("VEHICLEGROUP"));
                        rsvd.first();
                        double vlength = rsvd.getDouble("VLENGTH");
                        vcount++;
                        int numSegments = (int) Math.round(vlength / 4);
                        String RECEIVERSEGMENTS = rsvd.getString("RECEIVERSEGMENTS");
                        if (!RECEIVERSEGMENTS.equals("Auto")) {
                            numSegments = Integer.parseInt(RECEIVERSEGMENTS);
                        }
                        double segLength = vlength / numSegments;
                        //Standstill ISO fronts
                        if (vcount == 1) {
                            createReceiver("ISO_Front_l" + recHeightLabel[rhi], -x30, y30, recHeights[rhi], "Standstill", parentTreeItem);
                            createReceiver("ISO_Front_r" + recHeightLabel[rhi], -x30, -y30, recHeights[rhi], "Standstill", parentTreeItem);
                        }
                        //Each segment
                        for (int i = 0; i < numSegments; i++) {
                            createReceiver("ISO_V" + vcount + "_" + (i + 1) + "l" + recHeightLabel[rhi], cumLength + segLength * (i + 1) - segLength / 2.0, 7.5, recHeights[rhi], "Standstill", parentTreeItem);
                            createReceiver("ISO_V" + vcount + "_" + (i + 1) + "r" + recHeightLabel[rhi], cumLength + segLength * (i + 1) - segLength / 2.0, -7.5, recHeights[rhi], "Standstill", parentTreeItem);
                        }
                        cumLength += vlength;
                    }
                    //Rears behind the last vehicle
                    createReceiver("ISO_Rear_l" + recHeightLabel[rhi], cumLength + x30, y30, recHeights[rhi], "Standstill", parentTreeItem);
                    createReceiver("ISO_Rear_r" + recHeightLabel[rhi], cumLength + x30, -y30, recHeights[rhi], "Standstill", parentTreeItem);
                }
            } catch (SQLException err) {
                TNEprint(err.getMessage());
            } finally {
                try {
                    rsv.close();
                } catch (Exception e) {
                }
                try {
                    rsvd.close();
                } catch (Exception e) {
                }
                try {
                    stmtv.close();
                } catch (Exception e) {
                }
                try {
                    stmtvd.close();
                } catch (Exception e) {
                }
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        activeTreeItem = parentTreeItem;
        refreshTreeView();
        TNEproject_dirty(true);
    }

    private void createReceiver(String recLabel, double distAlongTrack, double distFromTrack, double heightAboveRail, String recType, TreeItem parentTreeItem) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            TreeItem<TNE_DataCellItem> mySitItem = getSituationItem(parentTreeItem);
            int sitID = mySitItem.getValue().dbID;
            rs = stmt.executeQuery("SELECT * FROM SITUATIONS WHERE ID=" + sitID);
            rs.first();
            int recGroup = rs.getInt("RECEIVERSGROUP");
            stmt = con.createStatement();
            stmt.executeUpdate("INSERT INTO RECEIVERS (LABEL,XPOSITION,YPOSITION,ZPOSITION,TYPE,RECEIVERSGROUP) VALUES ('" + recLabel + "'," + String.format(Locale.UK, "%1$.2f", distAlongTrack) + "," + String.format(Locale.UK, "%1$.2f", distFromTrack) + "," + String.format(Locale.UK, "%1$.2f", heightAboveRail) + ",'" + recType + "'," + recGroup + ")", Statement.RETURN_GENERATED_KEYS);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
        }
    }

    private void createBarrier(TreeItem<TNE_DataCellItem> myTreeItem) {

        String dbDataTable;
        String dbTable;
        String dbGroup;

        dbDataTable = "BARRIERDATA";
        dbTable = "BARRIERS";
        dbGroup = "BARRIERGROUP";

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM " + dbDataTable + " ORDER BY LABEL ASC");
            if (rs.next()) {
                rs.first();
                int bID = rs.getInt("ID");
                int envID = myTreeItem.getValue().dbID;
                rs.close();
                stmt.close();
                stmt = con.createStatement();
                stmt.executeUpdate("INSERT INTO " + dbTable + " (LABEL," + dbGroup + ",ENVIRONMENTGROUP) VALUES ('New barrier'," + bID + "," + envID + ")");
                activeTreeItem = myTreeItem;
                refreshTreeView();
                currentLibrary.refresh();
                TNEproject_dirty(true);
            } else {
                TNEalertClass.warning("Please create a library entry for barrier data before adding a barrier to the model.", "No barrier data in library");
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
        }

    }

    final void deleteLibData(libraryEntry myLibItem) {
        deleteItem(myLibItem.getLibTable(), myLibItem.getLibId());
        purgeLib(myLibItem.getLibTable());
        currentLibrary.refresh();
        library_tbl.getSelectionModel().selectFirst();
        TNEproject_dirty(true);

    }

    private void deleteSource(TreeItem<TNE_DataCellItem> myTreeItem, String sourceType) {
        String dbTable = null;

        switch (sourceType) {
            case "wheelset":
                dbTable = "WHEELSETS";
                break;
            case "point source":
                dbTable = "POINTSOURCES";
                break;
            case "line source":
                dbTable = "LINESOURCES";
                break;
            case "area source":
                dbTable = "AREASOURCES";
                break;
            case "box source":
                dbTable = "BOXSOURCES";
                break;
        }

        if (sourceType != null) {
            deleteItem(dbTable, myTreeItem.getValue().dbID);
            activeTreeItem = myTreeItem.getParent();
            refreshTreeView();
            currentLibrary.refresh();
            TNEproject_dirty(true);
        }

    }

    private void createSource(TreeItem<TNE_DataCellItem> myTreeItem, String sourceType) {
        String dbDataTable;
        String dbTable;
        String dbGroup;

        switch (sourceType) {
            case "wheelset":
                dbDataTable = "WHEELSETDATA";
                dbTable = "WHEELSETS";
                dbGroup = "WHEELGROUP";
                break;
            case "point source":
                dbDataTable = "POINTSOURCEDATA";
                dbTable = "POINTSOURCES";
                dbGroup = "POINTSOURCEGROUP";
                break;
            case "line source":
                dbDataTable = "LINESOURCEDATA";
                dbTable = "LINESOURCES";
                dbGroup = "LINESOURCEGROUP";
                break;
            case "area source":
                dbDataTable = "AREASOURCEDATA";
                dbTable = "AREASOURCES";
                dbGroup = "AREASOURCEGROUP";
                break;
            case "box source":
                dbDataTable = "BOXSOURCEDATA";
                dbTable = "BOXSOURCES";
                dbGroup = "BOXSOURCEGROUP";
                break;
            default:
                dbDataTable = "POINTSOURCEDATA";
                dbTable = "POINTSOURCES";
                dbGroup = "POINTSOURCEGROUP";
                sourceType = "point source";
        }

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM GROUPINGS ORDER BY LABEL ASC");
            rs.first();
            int grpID = rs.getInt("ID");
            rs.close();
            rs = stmt.executeQuery("SELECT * FROM " + dbDataTable + " ORDER BY LABEL ASC");
            if (rs.next()) {
                rs.first();
                int sID = rs.getInt("ID");
                int vehID = myTreeItem.getParent().getValue().dbID;
                rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE ID=" + vehID);
                rs.first();
                int vehGroup = rs.getInt("VEHICLEGROUP");
                rs.close();
                stmt.close();
                stmt = con.createStatement();
                stmt.executeUpdate("INSERT INTO " + dbTable + " (LABEL," + dbGroup + ",VEHICLEGROUP,GROUPING) VALUES ('New " + sourceType + "'," + sID + "," + vehGroup + "," + grpID + ")");
                activeTreeItem = myTreeItem;
                refreshTreeView();
                currentLibrary.refresh();
                TNEproject_dirty(true);
            } else {
                TNEalertClass.warning("Please create a library entry for " + sourceType + " data before adding a " + sourceType + " to the model.", "No " + sourceType + " data in library");
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
        }

    }

}
