package TNE;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javafx.fxml.Initializable;
import javafx.scene.control.TreeItem;

public class FXMLDocumentController implements Initializable {

    public static boolean TNEproject_dirty = false;
    public TreeItem<TNE_DataCellItem> activeTreeItem = null;
    public TNE_library currentLibrary;

    // Renumbers the vehicles of the train 1..n, then swaps the vehicle with its neighbour in the given direction.
    private void shiftVehicle(TreeItem<TNE_DataCellItem> myTreeItem, String myDirection) {
        Connection con = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            pstmt = con.prepareStatement("UPDATE VEHICLES SET VPOSITION=? WHERE ID=?");
            int trainID = ((TNE_DataCellItem)myTreeItem.getParent().getValue()).dbID;
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE ID="+((TNE_DataCellItem)myTreeItem.getValue()).dbID);
            rs.first();
            int currentPos = rs.getInt("VPOSITION");
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION ASC");
            int vehCounter = 1;
            while (rs.next()) {
                pstmt.setInt(1, vehCounter);
                pstmt.setInt(2, rs.getInt("ID"));
                pstmt.executeUpdate();
                vehCounter++;
            }
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION ASC");
            if (myDirection.equalsIgnoreCase("DOWN")) {
                while (rs.next()) {
                    if (rs.getInt("ID")==((TNE_DataCellItem)myTreeItem.getValue()).dbID && rs.getInt("VPOSITION")==currentPos) {
                        pstmt.setInt(1, currentPos+1);
                        pstmt.setInt(2, rs.getInt("ID"));
                        pstmt.executeUpdate();
                    } else if (rs.getInt("VPOSITION")==currentPos+1 && rs.getInt("ID")!=((TNE_DataCellItem)myTreeItem.getValue()).dbID) {
                        pstmt.setInt(1, currentPos);
                        pstmt.setInt(2, rs.getInt("ID"));
                        pstmt.executeUpdate();
                    }
                }
                activeTreeItem = myTreeItem.nextSibling();
            } else {
                while (rs.next()) {
                    if (rs.getInt("ID")==((TNE_DataCellItem)myTreeItem.getValue()).dbID && rs.getInt("VPOSITION")==currentPos) {
                        pstmt.setInt(1, currentPos-1);
                        pstmt.setInt(2, rs.getInt("ID"));
                        pstmt.executeUpdate();
                    } else if (rs.getInt("VPOSITION")==currentPos-1 && rs.getInt("ID")!=((TNE_DataCellItem)myTreeItem.getValue()).dbID) {
                        pstmt.setInt(1, currentPos);
                        pstmt.setInt(2, rs.getInt("ID"));
                        pstmt.executeUpdate();
                    }
                }
                activeTreeItem = myTreeItem.previousSibling();
            }
            refreshTreeView();
            TNEproject_dirty(true);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            TNEprint("Closing database...");
            try {
                if (rs!=null) { rs.close(); }
            } catch (Exception rse) {
            }
            try {
                if (stmt!=null) { stmt.close(); }
            } catch (Exception stmte) {
            }
            try {
                if (pstmt!=null) { pstmt.close(); }
            } catch (Exception pstmte) {
            }
            try {
                if (con!=null) { con.close(); }
            } catch (Exception cone) {
            }
        }
    }

    private void moveVehicle(int vehID, int afterID) {
        Connection con = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            pstmt = con.prepareStatement("UPDATE VEHICLES SET VPOSITION=? WHERE ID=?");
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE ID="+vehID);
            rs.first();
            int trainID = rs.getInt("TRAINGROUP");
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE ID="+afterID);
            rs.first();
            int targetPos = rs.getInt("VPOSITION")+1;
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION ASC");
            while (rs.next()) {
                if (rs.getInt("ID")==vehID) {
                    pstmt.setInt(1, targetPos);
                    pstmt.setInt(2, vehID);
                    pstmt.executeUpdate();
                } else if (rs.getInt("VPOSITION")>=targetPos) {
                    pstmt.setInt(1, rs.getInt("VPOSITION")+1);
                    pstmt.setInt(2, rs.getInt("ID"));
                    pstmt.executeUpdate();
                }
            }
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION ASC");
            int vehCounter = 1;
            while (rs.next()) {
                pstmt.setInt(1, vehCounter);
                pstmt.setInt(2, rs.getInt("ID"));
                pstmt.executeUpdate();
                vehCounter++;
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            TNEprint("Closing database...");
            try {
                if (rs!=null) { rs.close(); }
            } catch (Exception rse) {
            }
            try {
                if (stmt!=null) { stmt.close(); }
            } catch (Exception stmte) {
            }
            try {
                if (pstmt!=null) { pstmt.close(); }
            } catch (Exception pstmte) {
            }
            try {
                if (con!=null) { con.close(); }
            } catch (Exception cone) {
            }
        }
    }

    private void deleteVehicle(TreeItem<TNE_DataCellItem> myTreeItem) {
        deleteItem("VEHICLES",((TNE_DataCellItem)myTreeItem.getValue()).dbID);
        activeTreeItem = myTreeItem.getParent();
        refreshTreeView();
        currentLibrary.refresh();
        TNEproject_dirty(true);
    }

    private void createVehicle(TreeItem<TNE_DataCellItem> myTreeItem) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM VEHICLEDATA ORDER BY LABEL ASC");
            rs.first();
            int vehdID = rs.getInt("ID");
            int trainID = ((TNE_DataCellItem)myTreeItem.getValue()).dbID;
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION DESC");
            int vPos;
            if (rs.next()) {
                rs.first();
                vPos = rs.getInt("VPOSITION")+1;
            } else {
                vPos = 1;
            }
            rs.close();
            stmt.close();
            stmt = con.createStatement();
            stmt.executeUpdate("INSERT INTO VEHICLES (LABEL,VEHICLEGROUP,TRAINGROUP,VPOSITION) VALUES ('New vehicle',"+vehdID+","+trainID+","+vPos+")");
            activeTreeItem = myTreeItem;
            refreshTreeView();
            currentLibrary.refresh();
            TNEproject_dirty(true);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                if (rs!=null) { rs.close(); }
            } catch (Exception rse) {
            }
            try {
                if (stmt!=null) { stmt.close(); }
            } catch (Exception stmte) {
            }
            try {
                if (con!=null) { con.close(); }
            } catch (Exception cone) {
            }
        }
    }

    private void createSituation() {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM TRACKDATA ORDER BY LABEL ASC");
            rs.first();
            int trackID = rs.getInt("ID");
            rs = stmt.executeQuery("SELECT * FROM ENVIRONMENTDATA ORDER BY LABEL ASC");
            rs.first();
            int envID = rs.getInt("ID");
            rs = stmt.executeQuery("SELECT * FROM TRAINDATA ORDER BY LABEL ASC");
            rs.first();
            int trainID = rs.getInt("ID");
            stmt = con.createStatement();
            stmt.executeUpdate("INSERT INTO SITUATIONS (LABEL,ENVIRONMENTGROUP,TRAINGROUP,TRACKGROUP) VALUES ('New situation',"+envID+","+trainID+","+trackID+")");
            refreshTreeView();
            currentLibrary.refresh();
            TNEproject_dirty(true);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                if (rs!=null) { rs.close(); }
            } catch (Exception rse) {
            }
            try {
                if (stmt!=null) { stmt.close(); }
            } catch (Exception stmte) {
            }
            try {
                if (con!=null) { con.close(); }
            } catch (Exception cone) {
            }
        }
    }

    public void duplicateItem(TreeItem<TNE_DataCellItem> myTreeItem) {
        duplicateItem(myTreeItem, false);
    }

}
