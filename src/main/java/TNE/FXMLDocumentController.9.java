package TNE;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javafx.fxml.Initializable;

/**
 * Main control class for TNE's primary GUI window
 */
public class FXMLDocumentController implements Initializable {
	public static boolean TNEproject_dirty = false;

	/*
	MENU-Section
	*/

	
	// purge entries of dependent tables that no longer belong to an entry of the given library table
	public void purgeLib(String itemType) {
		// only these library tables have dependent tables to purge
		switch (itemType) {
			case "TRAINDATA":
			case "VEHICLEDATA":
			case "RECEIVERSETS":
				break;
			default:
				return;
		}
		Connection con = null;
		Statement stmt = null;
		try{
			String url = "jdbc:derby:"+TrainNoiseExpert.TNE_dBpath;
			con = DriverManager.getConnection(url, "", "");
			stmt = con.createStatement();
			
			switch (itemType) {
				// VEHICLE library (purge WHEELSETS, POINTSOURCES, LINESOURCES, AREASOURCES and BOXSOURCES)
				case "VEHICLEDATA":
					stmt.executeUpdate("DELETE FROM WHEELSETS WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
					stmt.executeUpdate("DELETE FROM POINTSOURCES WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
					stmt.executeUpdate("DELETE FROM LINESOURCES WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");		
					stmt.executeUpdate("DELETE FROM AREASOURCES WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
					stmt.executeUpdate("DELETE FROM BOXSOURCES WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
					break;
					
				// TRAIN library (purge VEHICLES)
				case "TRAINDATA":
					stmt.executeUpdate("DELETE FROM VEHICLES WHERE TRAINGROUP NOT IN (SELECT ID FROM TRAINDATA)");
					break;
					
				// RECEIVERSETS library (purge RECEIVERS)
				case "RECEIVERSETS":
					stmt.executeUpdate("DELETE FROM RECEIVERS WHERE RECEIVERSGROUP NOT IN (SELECT ID FROM RECEIVERSETS)");
					break;
			}
			TNEproject_dirty(true);
		} catch (SQLException err) {
			TNEprint(err.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
			}catch(Exception e){}
			try {
				if (con != null) con.close();
			}catch(Exception e){}
		}
	} // end public void purgeLib()
	

	// purge unused data from library tables
	public void purgeUnusedData() {
		Connection con = null;
		Statement stmt = null;
		try{
			String url = "jdbc:derby:"+TrainNoiseExpert.TNE_dBpath;
			con = DriverManager.getConnection(url, "", "");
			stmt = con.createStatement();
			
			// delete all items from TRAINDATA that are not in use in SITUATIONS and that do not have LABEL set
			// delete all items from VEHICLES that do not match a TRAINGROUP entry
			stmt.executeUpdate("DELETE FROM TRAINDATA WHERE ID NOT IN (SELECT TRAINGROUP FROM SITUATIONS) AND LABEL IS NULL");
			stmt.executeUpdate("DELETE FROM VEHICLES WHERE TRAINGROUP NOT IN (SELECT ID FROM TRAINDATA)");
				
			// delete all items from VEHICLEDATA that are not in use in VEHICLES and that do not have LABEL set
			// delete all items from WHEELSETS that do not match a VEHICLEGROUP entry
			stmt.executeUpdate("DELETE FROM VEHICLEDATA WHERE ID NOT IN (SELECT VEHICLEGROUP FROM VEHICLES) AND LABEL IS NULL");
			stmt.executeUpdate("DELETE FROM WHEELSETS WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
			
			// delete all items from WHEELSETDATA that are not in use in WHEELSETS and that do not have LABEL set
			stmt.executeUpdate("DELETE FROM WHEELSETDATA WHERE ID NOT IN (SELECT WHEELGROUP FROM WHEELSETS) AND LABEL IS NULL");
			TNEproject_dirty(true);
		} catch (SQLException err) {
			TNEprint(err.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
			}catch(Exception e){}
			try {
				if (con != null) con.close();
			}catch(Exception e){}
		}
	} // end public void purgeUnusedData()

    /*
	COPY, EDIT, DELETE entries from libraries
	*/
	
	// create a new name from an existing name (used in copy operations to create new 'name suggestions')
	@SuppressWarnings("empty-statement")
	public static String incrementObjectName(libraryEntry copyFromEntry) {
        // Get Connection and Statement
        Integer outValue = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String newName = copyFromEntry.getLibName();
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.prepareStatement("SELECT * FROM "+copyFromEntry.getLibTable()+" WHERE LABEL=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int loopInt = 0;
			stmt.setString(1, newName);
			rs = stmt.executeQuery();
			while (rs.next()) {
				loopInt++; newName = copyFromEntry.getLibName() + "_" + loopInt;
				stmt.setString(1, newName);
				rs = stmt.executeQuery();
			}
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                if (rs != null)
					rs.close();
            } catch (Exception e) {
            }
            try {
                if (stmt != null)
					stmt.close();
            } catch (Exception e) {
            }
            try {
                if (con != null)
					con.close();
            } catch (Exception e) {
            }
		}
		return newName;
	}
	

	/**
	 * Add entries to a library table.
	 *
	 * @param dbTable	Library table where a new entry should be created
	 * @return			LabelId of the created entry (ID of created library item)
	 */
	private int createModelObject(String dbTable) {
		return createModelObject(dbTable,null,null,true);
	}

} // end of FXMLDocumentController class
