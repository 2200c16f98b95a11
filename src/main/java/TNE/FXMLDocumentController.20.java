package TNE;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;

public class FXMLDocumentController implements Initializable {
    /**
     * The table containing all the data in the library.
     */
    @FXML
    public TableView<libraryEntry> library_tbl;
    
    /**
     * A class to retrieve data from our Derby database and load it into our TNE program.
     */
    public class TNE_library {
        /**
         * The PATH of the database we are going to access.
         */
        String dbPath;
        /**
         * The table view to display the newly loaded data.
         */
        TableView libTableView;
        /**
         * ObservableList of library items.
         */
        public ObservableList<libraryEntry> dataList;
        
        /**
         * Refreshes the library shown in libTableView.
         * @param selectEntry The entry to select after the refresh procedure.
         */
        private void refresh(libraryEntry selectEntry) {
            libraryEntry selectNewEntry;
            selectNewEntry = null;
            Connection con;
            con = null;
            Statement stmt1 = null;
            Statement stmt2 = null;
            ResultSet rs1 = null;
            ResultSet rs2 = null;
            dataList = FXCollections.observableArrayList();
            try{
                String url = "jdbc:derby:" + dbPath;
                con = DriverManager.getConnection(url , "", "");
                stmt1 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                stmt2 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                if (libTableView != library_tbl) { // Situations are only listed when not filling the main library table.
                     // Situations.
                    rs1=stmt1.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");
                    while (rs1.next()) {
                        String sitLabel = rs1.getString("LABEL");
                        int sitID = rs1.getInt("ID");
                        String sitStatus = "";
                        int sitCount = 1;
                        libraryEntry newLibEntry = new libraryEntry(sitLabel, "Situation", "SITUATIONS", sitID, sitCount, sitStatus, dbPath);
                        if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                        dataList.add(newLibEntry);
                    }                
                }
                // Train data.
                rs1=stmt1.executeQuery("SELECT * FROM TRAINDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String trainLabel=rs1.getString("LABEL");
                    int trainID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM SITUATIONS WHERE TRAINGROUP=" + trainID);
                    String trainStatus = rs2.next() ? "" : "Orphan";
                    int trainCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM TRAINDATA INNER JOIN SITUATIONS ON TRAINDATA.ID=SITUATIONS.TRAINGROUP WHERE TRAINDATA.ID=" + trainID);
                    while (rs2.next()) { trainCount++; }
                    libraryEntry newLibEntry = new libraryEntry(trainLabel, "Train", "TRAINDATA", trainID, trainCount, trainStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Vehicle data.
                rs1=stmt1.executeQuery("SELECT * FROM VEHICLEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String vehLabel=rs1.getString("LABEL");
                    int vehID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM VEHICLES WHERE VEHICLEGROUP=" + vehID);
                    String vehStatus = rs2.next() ? "" : "Orphan";
                    int vehCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM VEHICLEDATA INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON VEHICLEDATA.ID=VEHICLES.VEHICLEGROUP WHERE VEHICLEDATA.ID=" + vehID);
                    while (rs2.next()) { vehCount++; }
                    libraryEntry newLibEntry = new libraryEntry(vehLabel, "Vehicle", "VEHICLEDATA", vehID, vehCount, vehStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Wheelset data.
                rs1=stmt1.executeQuery("SELECT * FROM WHEELSETDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String wsLabel=rs1.getString("LABEL");
                    int wsID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM WHEELSETS WHERE WHEELGROUP=" + wsID);
                    String wsStatus = rs2.next() ? "" : "Orphan";
                    int wsCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM WHEELSETDATA INNER JOIN (WHEELSETS INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON WHEELSETS.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON WHEELSETS.WHEELGROUP=WHEELSETDATA.ID WHERE WHEELSETDATA.ID=" + wsID);
                    while (rs2.next()) { wsCount++; }
                    libraryEntry newLibEntry = new libraryEntry(wsLabel, "Wheelset", "WHEELSETDATA", wsID, wsCount, wsStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                } 
                // Pointsource Data.
                rs1=stmt1.executeQuery("SELECT * FROM POINTSOURCEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String psLabel=rs1.getString("LABEL");
                    int psID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM POINTSOURCES WHERE POINTSOURCEGROUP=" + psID);
                    String psStatus = rs2.next() ? "" : "Orphan";
                    int psCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM POINTSOURCEDATA INNER JOIN (POINTSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON POINTSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON POINTSOURCES.POINTSOURCEGROUP=POINTSOURCEDATA.ID WHERE POINTSOURCEDATA.ID=" + psID);
                    while (rs2.next()) { psCount++; }
                    libraryEntry newLibEntry = new libraryEntry(psLabel, "Point source", "POINTSOURCEDATA", psID, psCount, psStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Linesource Data.
                rs1=stmt1.executeQuery("SELECT * FROM LINESOURCEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String lsLabel=rs1.getString("LABEL");
                    int lsID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM LINESOURCES WHERE LINESOURCEGROUP=" + lsID);
                    String lsStatus = rs2.next() ? "" : "Orphan";
                    int lsCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM LINESOURCEDATA INNER JOIN (LINESOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON LINESOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON LINESOURCES.LINESOURCEGROUP=LINESOURCEDATA.ID WHERE LINESOURCEDATA.ID=" + lsID);
                    while (rs2.next()) { lsCount++; }
                    libraryEntry newLibEntry = new libraryEntry(lsLabel, "Line source", "LINESOURCEDATA", lsID, lsCount, lsStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Areasource Data.
                rs1=stmt1.executeQuery("SELECT * FROM AREASOURCEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String asLabel=rs1.getString("LABEL");
                    int asID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM AREASOURCES WHERE AREASOURCEGROUP=" + asID);
                    String asStatus = rs2.next() ? "" : "Orphan";
                    int asCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM AREASOURCEDATA INNER JOIN (AREASOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON AREASOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON AREASOURCES.AREASOURCEGROUP=AREASOURCEDATA.ID WHERE AREASOURCEDATA.ID=" + asID);
                    while (rs2.next()) { asCount++; }
                    libraryEntry newLibEntry = new libraryEntry(asLabel, "Area source", "AREASOURCEDATA", asID, asCount, asStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Boxsource Data.
                rs1=stmt1.executeQuery("SELECT * FROM BOXSOURCEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String asLabel=rs1.getString("LABEL");
                    int asID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM BOXSOURCES WHERE BOXSOURCEGROUP=" + asID);
                    String asStatus = rs2.next() ? "" : "Orphan";
                    int asCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM BOXSOURCEDATA INNER JOIN (BOXSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON BOXSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON BOXSOURCES.BOXSOURCEGROUP=BOXSOURCEDATA.ID WHERE BOXSOURCEDATA.ID=" + asID);
                    while (rs2.next()) { asCount++; }
                    libraryEntry newLibEntry = new libraryEntry(asLabel, "Box source", "BOXSOURCEDATA", asID, asCount, asStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }                              
                // Track data.
                rs1=stmt1.executeQuery("SELECT * FROM TRACKDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String trackLabel=rs1.getString("LABEL");
                    int trackID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM SITUATIONS WHERE TRACKGROUP=" + trackID);
                    String trackStatus = rs2.next() ? "" : "Orphan";
                    int trackCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM TRACKDATA INNER JOIN SITUATIONS ON TRACKDATA.ID=SITUATIONS.TRACKGROUP WHERE TRACKDATA.ID=" + trackID);
                    while (rs2.next()) { trackCount++; }
                    libraryEntry newLibEntry = new libraryEntry(trackLabel, "Track", "TRACKDATA", trackID, trackCount, trackStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);                
                }
                // Environment data.
                rs1=stmt1.executeQuery("SELECT * FROM ENVIRONMENTDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String envLabel=rs1.getString("LABEL");
                    int envID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM SITUATIONS WHERE ENVIRONMENTGROUP=" + envID);
                    String envStatus = rs2.next() ? "" : "Orphan";
                    int envCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM ENVIRONMENTDATA INNER JOIN SITUATIONS ON ENVIRONMENTDATA.ID=SITUATIONS.ENVIRONMENTGROUP WHERE ENVIRONMENTDATA.ID=" + envID);
                    while (rs2.next()) { envCount++; }
                    libraryEntry newLibEntry = new libraryEntry(envLabel, "Environment", "ENVIRONMENTDATA", envID, envCount, envStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Barrier data.
                rs1=stmt1.executeQuery("SELECT * FROM BARRIERDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String barLabel=rs1.getString("LABEL");
                    int barID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM BARRIERS WHERE BARRIERGROUP=" + barID);
                    String barStatus = rs2.next() ? "" : "Orphan";
                    int barCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM BARRIERDATA INNER JOIN (BARRIERS INNER JOIN SITUATIONS ON BARRIERS.ENVIRONMENTGROUP=SITUATIONS.ENVIRONMENTGROUP) ON BARRIERDATA.ID=BARRIERS.BARRIERGROUP WHERE BARRIERDATA.ID=" + barID);
                    while (rs2.next()) { barCount++; }
                    libraryEntry newLibEntry = new libraryEntry(barLabel, "Barrier", "BARRIERDATA", barID, barCount, barStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Receiver sets.
                rs1=stmt1.executeQuery("SELECT * FROM RECEIVERSETS ORDER BY LABEL");
                while (rs1.next()) {
                    String recsetLabel=rs1.getString("LABEL");
                    int recsetID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM SITUATIONS WHERE RECEIVERSGROUP=" + recsetID);
                    String recsetStatus=rs2.next() ? "" : "Orphan";
                    int recsetCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM RECEIVERSETS INNER JOIN SITUATIONS ON RECEIVERSETS.ID=SITUATIONS.RECEIVERSGROUP WHERE RECEIVERSETS.ID=" + recsetID);
                    while (rs2.next()) { recsetCount++; }
                    libraryEntry newLibEntry = new libraryEntry(recsetLabel, "Receivers set", "RECEIVERSETS", recsetID, recsetCount, recsetStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Source groupings.
                rs1=stmt1.executeQuery("SELECT * FROM GROUPINGS ORDER BY LABEL");
                while (rs1.next()) {
                    String grpLabel=rs1.getString("LABEL");
                    int grpID=rs1.getInt("ID");
                    int grpCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM POINTSOURCES WHERE GROUPING=" + grpID);
                    String grpStatus=rs2.next() ? "" : "Orphan";
                    rs2=stmt2.executeQuery("SELECT * FROM GROUPINGS INNER JOIN (POINTSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON POINTSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON POINTSOURCES.GROUPING=GROUPINGS.ID WHERE GROUPINGS.ID=" + grpID);
                    while (rs2.next()) { grpCount++; }
                    rs2=stmt2.executeQuery("SELECT * FROM LINESOURCES WHERE GROUPING=" + grpID);
                    grpStatus=rs2.next() ? "" : grpStatus;
                    rs2=stmt2.executeQuery("SELECT * FROM GROUPINGS INNER JOIN (LINESOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON LINESOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON LINESOURCES.GROUPING=GROUPINGS.ID WHERE GROUPINGS.ID=" + grpID);
                    while (rs2.next()) { grpCount++; }
                    rs2=stmt2.executeQuery("SELECT * FROM AREASOURCES WHERE GROUPING=" + grpID);
                    grpStatus=rs2.next() ? "" : grpStatus;
                    rs2=stmt2.executeQuery("SELECT * FROM GROUPINGS INNER JOIN (AREASOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON AREASOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON AREASOURCES.GROUPING=GROUPINGS.ID WHERE GROUPINGS.ID=" + grpID);
                    while (rs2.next()) { grpCount++; }
                    rs2=stmt2.executeQuery("SELECT * FROM BOXSOURCES WHERE GROUPING=" + grpID);
                    grpStatus=rs2.next() ? "" : grpStatus;
                    rs2=stmt2.executeQuery("SELECT * FROM GROUPINGS INNER JOIN (BOXSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON BOXSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON BOXSOURCES.GROUPING=GROUPINGS.ID WHERE GROUPINGS.ID=" + grpID);
                    while (rs2.next()) { grpCount++; }
                    libraryEntry newLibEntry = new libraryEntry(grpLabel, "Source grouping", "GROUPINGS", grpID, grpCount, grpStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
            } catch (SQLException err) {
               TNEprint(err.getMessage());
               return;
            } finally {
               try { if (rs1 != null) rs1.close(); }
                   catch (Exception e) {};
               try { if (rs2 != null) rs2.close(); }
                   catch (Exception e) {};               
               try { if (stmt1 != null) stmt1.close(); }
                   catch (Exception e) {};
               try { if (stmt2 != null) stmt2.close(); }
                   catch (Exception e) {};
               try { if (con != null) con.close(); }
                   catch (Exception e) {};
               libTableView.getItems().clear();
               libTableView.setItems(dataList);
               if(selectNewEntry != null) {libTableView.getSelectionModel().select(selectNewEntry);} // Reselect the previously selected entry if it is still present.
            }
        }
        
        /**
         * Renames an entry in the library table.
         * @param libType The type of the entry.
         * @param libID The ID of the entry.
         * @param name The new name.
         */
        public void rename(String libType, int libID, String name) {
            for (libraryEntry x : dataList) {
                if(x.getLibId()==libID && x.getLibType().equals(libType)) {
                    x.setLibName(name);
                }
            }
            libTableView.refresh();
        }
        
        /**
         * Compares two library entries.
         * @param le1 libEntry 1.
         * @param le2 libEntry 2.
         * @return True if both libEntries come from the same source.
         */
        private boolean compareLibEntries(libraryEntry le1, libraryEntry le2) {
            boolean areSame = false;
            if (le1!=null && le2!=null) {
                if (le1.getLibType().equals(le2.getLibType()) && le1.getLibTable().equals(le2.getLibTable()) && le1.getLibName().equals(le2.getLibName()) && le1.getLibId()==le2.getLibId()) {
                    areSame=true;
                }
            }
            return areSame; 
        }
    
        private static void validateNewItemName(final TextInputDialog dialog, final ActionEvent event) {
            if(dialog.getEditor().getText().length() == 0 || dialog.getEditor().getText().length() > 50) { // Validate name length (1-50).
                TNEalertClass.warning("Name must be between 1-50 characters.", "Invalid data");
                event.consume();
            } else if (containsSpecialCharacters(dialog.getEditor().getText())) { // Validate against forbidden characters.
                TNEalertClass.warning("Name must not contain special characters.", "Invalid data");
                event.consume();
            }
        }
    }
}
