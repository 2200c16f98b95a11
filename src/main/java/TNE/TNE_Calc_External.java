package TNE;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

public class TNE_Calc_External {
    
    static File externalResultsFolder;
    static Boolean errorOccurred;
    static String lastAttemptedResults;
    static int maxPathLength;
    static String runDescription;
    static Date calcStart;
        
    public static File findRollFolder(File extFolder) {
        File rollFolder = null;
        File resultsPath = new File(TrainNoiseExpert.TNE_projectPath,"Results");
        File[] indResFolders = resultsPath.listFiles();
        for(File indResFolder:indResFolders) {
            File possRollFolder = new File(indResFolder, "Rolling");
            if (possRollFolder.exists()) {
                if (rollFolder==null) {
                    rollFolder = possRollFolder;
                } else {
                    if (possRollFolder.getParentFile().getName().compareTo(rollFolder.getParentFile().getName())>0) {
                        rollFolder = possRollFolder;
                    }
                }
            }
        }
        return rollFolder;
    }
    
    public static ArrayList<File> createExternalNoiseInputFiles(File extFolder, extResultsParams extParams) {
        //Identify rolling fields
        Boolean includesRolling = false;
        if (extParams.resType.equals("ext") || (extParams.resType.equals("map") && extParams.exportRollingTerms==true)) {
            
            Connection con = null;  
            Statement sitStmt = null;
            Statement vehStmt = null;
            Statement wheelStmt = null;
            ResultSet sitRs = null;
            ResultSet vehRs = null;
            ResultSet wheelRs = null;
            
            try {
                String url = "jdbc:derby:" + extParams.modelPath;
                con = DriverManager.getConnection(url, "", "");
                sitStmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                vehStmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                wheelStmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                sitRs = sitStmt.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");
            
                while (sitRs.next()) { //for each situation
                    if (sitRs.getBoolean(("ENABLED")) == true) {
                        boolean hasSpeedRange = sitRs.getString(("SPEEDTYPE")).contains("range");
                                        
                        ArrayList<Double> trainSpeeds = new ArrayList<Double>();
                        if (hasSpeedRange) {
                            String speedValueString = sitRs.getString(("TRAINSPEEDS"));
                            String[] speedValuesString = speedValueString.split(",",-1);
                            for (int i=0; i<speedValuesString.length; i++) trainSpeeds.add(Double.valueOf(speedValuesString[i]));
                        } else trainSpeeds.add(sitRs.getDouble(("TRAINSPEED")));
                                        
                        //If there is more than one speed value or the single speed is nonzero:
                        //look for enabled wheelsets in the vehicles of this train group.
                        int trainGroup = sitRs.getInt(("TRAINGROUP"));
                        if((trainSpeeds.get(0) != 0) | (trainSpeeds.size() > 1)) {
                            vehRs = vehStmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + trainGroup + 
                                                            " ORDER BY VPOSITION ASC");

                            while (vehRs.next()) {
                                wheelRs = wheelStmt.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP=" +
                                                                    vehRs.getInt(("VEHICLEGROUP")) +
                                                                    " ORDER BY ID ASC");
                                while (wheelRs.next()) {
                                    //an enabled wheelset means rolling noise is included
                                    if (wheelRs.getBoolean("ENABLED")) {
                                        includesRolling = true;
                                    }                                    
                                    if (includesRolling) break;
                                }
                                if (includesRolling) break;
                            }
                        }
                        if (includesRolling) break;
                    }
                }
            } catch (SQLException ex) {
                FXMLDocumentController.TNEprint(ex.getMessage());
                errorOccurred = true;
            } finally { 
                try {if(sitRs!=null) sitRs.close();} catch(Exception e) { }
                try {if(vehRs!=null) vehRs.close();} catch(Exception e) { }
                try {if(wheelRs!=null) wheelRs.close();} catch(Exception e) { }
                try {if(sitStmt!=null) sitStmt.close();} catch(Exception e) { }
                try {if(con!=null) con.close();} catch(Exception e) { }
            }
        } else {
            return createExternalNoiseInputFiles(extFolder, null, extParams);
        }
        
        File myRollFolder = null;
        if (includesRolling) {
            myRollFolder = findRollFolder(extFolder);
                        
            //Read status file to confirm if the previous calculation has finished correctly
            String myStatus = "";
            if (myRollFolder!=null) {
                File statusFile = new File(myRollFolder.getParentFile(), "calcstatus.txt");
                FXMLDocumentController.TNEprint("Reading status file: " + statusFile.getPath());
                if (statusFile.exists()) {
                    myStatus = TrainNoiseExpert.readTxtFile(statusFile, 0);
                    FXMLDocumentController.TNEprint(myStatus);
                    if (myStatus.contains("error")) {
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The last rolling noise "
                                + "calculation generated errors, please successfully run a rolling noise calculation "
                                + "first.",
                                "Rolling noise results not found");
                        errorOccurred = true;
                    } else if (myStatus.contains("aborted")) {
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The last rolling noise "
                                + "calculation was aborted by the user, please successfully run a rolling noise "
                                + "calculation first.",
                                "Rolling noise results not found");
                        errorOccurred = true;
                    } 
                } else {
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Unknown calculation status for the"
                            + " last rolling noise calculation. Please successfully run a rolling noise calculation "
                            + "first.",
                            "Rolling noise results not found");
                    errorOccurred = true;
                }
            } else {
                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Rolling noise calculation results "
                        + "were not found. Please successfully run a rolling noise calculation first.",
                        "Rolling noise results not found");
                errorOccurred = true;
            }
        }
        if (errorOccurred) return null;
        
        return createExternalNoiseInputFiles(extFolder, myRollFolder, extParams);
    }
}
