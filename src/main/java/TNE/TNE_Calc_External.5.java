package TNE;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TNE_Calc_External {
    
static Boolean errorOccurred;

/**
 * Exports the map results: reads the situation, track, vehicle and source tables,
 * builds the rolling and source contributions for each train speed, and writes the export data.
 */
public static void exportMapResults(extResultsParams mapRes) throws Exception {
    
  Connection con = null;
  Statement stmt = null;
  Statement stmts = null;
  Statement stmtv = null;
  Statement stmtw = null;
  ResultSet rss = null;
  ResultSet rsv = null;
  ResultSet rsw = null;
  ResultSet rs  = null;
  
  String currentComponent = "";
  String currentInputFile = "";
  File rollFolder = null;

  try {
      
    String url = "jdbc:derby:" + mapRes.modelPath;  

    con = DriverManager.getConnection(url, "", "");
    stmts = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    stmtv = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    stmtw = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);     
    stmt  = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    rss   = stmts.executeQuery( "SELECT * FROM SITUATIONS WHERE ID =" + mapRes.sitID);
    rss.first();

    int TRAINGROUP = rss.getInt("TRAINGROUP");
    int TRACKGROUP = rss.getInt("TRACKGROUP");
    
    rs = stmt.executeQuery( "SELECT * FROM TRACKDATA WHERE ID=" + TRACKGROUP );
    rs.first();
    Double TRANSVERSERADIUS = rs.getDouble("TRANSVERSERADIUS");
    String trackLabel = rs.getString("LABEL");
    
    FXMLDocumentController.TNEprint("  >Looping through vehicles to get the train length...");            
    rsv = stmtv.executeQuery( "SELECT * FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP + " ORDER BY VPOSITION ASC" );
    double trainLength = 0;  
    while (rsv.next()) {  		
            rs = stmt.executeQuery( "SELECT * FROM VEHICLEDATA WHERE ID=" + rsv.getInt("VEHICLEGROUP") );
            rs.first();                    
            if (rsv.next()) {                        
                trainLength += rs.getDouble("VLENGTH") + rsv.getDouble("VREARGAP");
                rsv.previous();
            }
            else {
                trainLength += rs.getDouble("VLENGTH");
                rsv.previous();
            }
    }
    mapRes.trainLength = trainLength;
    
    
    
    boolean hasSpeedRange = rss.getString("SPEEDTYPE").contains("range");
    
    ArrayList<Double> trainSpeeds = new ArrayList<>();
    if (hasSpeedRange) {
        String speedValueString = rss.getString("TRAINSPEEDS");
        String[] speedValuesString = speedValueString.split(",", -1);
        for (int i = 0; i < speedValuesString.length; i++) {
            trainSpeeds.add(Double.valueOf(speedValuesString[i]));
        }
    }
    else {
        trainSpeeds.add(rss.getDouble("TRAINSPEED"));
    }

    ArrayList<sourceHeightContributions> allConts = new ArrayList<>();

    mapRes.allGroups.add("Total");
    mapRes.allGroups.add("Rolling");
    
    //We need to figure out whether any of the vehicles have rolling noise - if so, we're going to export a set of rolling stats too    
    rollingTerms rollTerms = new rollingTerms();
    boolean includesRolling = false;

    rsv = stmtv.executeQuery( "SELECT * FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP + " ORDER BY VPOSITION ASC");
    int vehCounter = 0;
    while (rsv.next()) {                    
        vehCounter++;
        rsw = stmtw.executeQuery( "SELECT * FROM WHEELSETS WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC" );
        while (rsw.next()) {
            if (rsw.getBoolean("ENABLED")) {
                for (Double trainSpeed : trainSpeeds) {
                    if (trainSpeed >= 10) {
                        //Have rolling noise calculations so check the rolling files and locate the rolling results folder

                        int WHEELGROUP = rsw.getInt("WHEELGROUP");
                        rs = stmt.executeQuery( "SELECT * FROM WHEELSETDATA WHERE ID=" + WHEELGROUP );
                        rs.first();
                        File sitFolder = TrainNoiseExpert.TNEcontroller.getSituationFolder(new File(mapRes.resultFolder,"/ExtNoise"), mapRes.sitID, mapRes.modelPath, trainSpeed);
                        String vehLabel_ext = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + String.format("%04d", rsv.getInt("ID")) + "_" + rsv.getString("LABEL");
                        File vehFolder = new File (sitFolder, vehLabel_ext);
                        File wsFile_ext = new File (vehFolder, "TNEext_Wheelsets.txt");

                        String firstLine = TrainNoiseExpert.readTxtFile(wsFile_ext, 1);

                        String[] fields = firstLine.split(",", -1);
                        for (String thisPart : fields) {
                            if (thisPart.contains("roll_wheel_SWL.txt")) {
                                File wsFile = new File(thisPart);
                                rollFolder = wsFile.getParentFile().getParentFile().getParentFile();

                                // Check it exists!
                                if (!rollFolder.exists()) {
                                    //If not, try going to the TNE_ProjectPath\Results folder instead (datestamp might have changed if it was rerun)
                                    File resultsPath = new File(TrainNoiseExpert.TNE_projectPath, "Results");
                                    Pattern pattern = Pattern.compile("[0-9]{8}_[0-9]{6}");
                                    Matcher m = pattern.matcher(rollFolder.getPath());
                                    m.find();
                                    String datecode = rollFolder.getPath().substring(m.start(), m.end() );
                                    String[] splitPath = pattern.split(rollFolder.getPath());
                                    rollFolder = new File(resultsPath.getPath() + "\\" + datecode + splitPath[1]);
                                    FXMLDocumentController.TNEprint(rollFolder.getPath(), "magenta");
                                    if (!rollFolder.exists()) throw new TrainNoiseExpert.TNEexception("MISSINGROLLING");                                            
                                }                                        
                                break;
                            }                                
                        }

                        includesRolling = true;
                        break;

                    }
                }

            }
        }
        if (includesRolling) {
            break;
        }
    }

    if (includesRolling && mapRes.exportRollingTerms) {
        //If there are rolling contributions to export then get the rolling info before exporting
        //All of the results will be taken from the Results/<rolling results> subfolders
        //All we still need to do to initialise the rollingTerms parameter is provide the wheelset/track TF spectrum files and matching roughness files
        FXMLDocumentController.TNEprint("  Exporting rolling terms", "orange");

        File sitFolder = null;
        rss = stmts.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");
        int sitCounter = 0;
        while (rss.next() ) {
            sitCounter++;
            if (rss.getInt("ID") == mapRes.sitID) {
                String sitLabel = String.format("%04d", sitCounter) + "_" + rss.getString("LABEL");
                if (hasSpeedRange) {
                    sitLabel += " - " + String.format(Locale.UK, "%1$.0f", trainSpeeds.get(trainSpeeds.size() - 1)) + " kph";
                }
                sitFolder = new File(rollFolder, sitLabel);
                break;
            }
        }

        rss = stmts.executeQuery( "SELECT * FROM SITUATIONS WHERE ID =" + mapRes.sitID);
        rss.first();    

        String ROUGHTYPE = rss.getString("ROUGHTYPE");
        String CONTACTMODEL = rss.getString("CONTACTMODEL");

        //The contact filter is only calculated when the roughness doesn't already include it and isn't unit roughness
        Boolean calcContact = !(ROUGHTYPE.contains("inc contact filter") || ROUGHTYPE.contains("Unit"));    
        
        TNE_Spectrum railRSpec;
        String roughLabel;
        if (ROUGHTYPE.contains("ombined")) {            
            currentInputFile = currentComponent + " (Combined roughness file)"; 

            String ROUGHFILE = new FXMLDocumentController.defFilePath(rss.getString("ROUGHFILE")).getandcheckLongpath();
            railRSpec = TNE_Spectrum.fromFile(new File(ROUGHFILE), 0, "rows", true);
            roughLabel = "Combined roughness";
        }
        else if (ROUGHTYPE.contains("Sep")) {
            currentInputFile = currentComponent + " (Rail roughness file)"; 

            rs = stmt.executeQuery( "SELECT * FROM TRACKDATA WHERE ID=" + TRACKGROUP );
            rs.first();

            String ROUGHFILE = new FXMLDocumentController.defFilePath(rs.getString("ROUGHFILE")).getandcheckLongpath();
            
            railRSpec = TNE_Spectrum.fromFile(new File(ROUGHFILE), 0, "rows", true);
            roughLabel = "Rail roughness";
        }
        else if (ROUGHTYPE.contains("TSI")) {
            currentInputFile = currentComponent + " (TSI roughness file)"; 

            String ROUGHFILE = new FXMLDocumentController.defFilePath(">>Roughness_files/Track/TSI+.TO").getandcheckLongpath();
            railRSpec = TNE_Spectrum.fromFile(new File(ROUGHFILE), 0, "rows", true);
            roughLabel = "TSI roughness";
        }
        else {
            railRSpec = new TNE_Spectrum((double[])TNE_Calcs.stdWavelengths.clone(), new double[TNE_Calcs.stdWavelengths.length]);
            roughLabel = "Unit roughness";
        }

        //Now process the enabled wheelsets of this train

        rsw = stmtw.executeQuery( "SELECT * FROM WHEELSETDATA WHERE ID IN (SELECT WHEELGROUP FROM WHEELSETS WHERE (ENABLED=TRUE AND VEHICLEGROUP IN (SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP + "))) ORDER BY ID ASC");
        int wsCounter = 1;
        while (rsw.next()) {                            
            String wsLabel = String.format("%04d", rsw.getInt("ID")) + "_" + rsw.getString("LABEL");                
            File wsFolder = new File(sitFolder, wsLabel);

            String wheelLabel = rsw.getString("LABEL");

            TNE_Spectrum wheelRSpec = null;
            TNE_Spectrum contactRSpec = null;
            if (calcContact) {
                //calculate and apply contact filter
                double e = 210000 * 1e6;
                double pois = 0.3;
                double Rwt = 0;
                currentInputFile = currentComponent + " (Wheel modes file)"; 
                String MODESFILE = new FXMLDocumentController.defFilePath(rsw.getString("MODESFILE")).getandcheckLongpath();
                String modeString = TrainNoiseExpert.readTxtFile(new File(MODESFILE), 4);
                double Rw = Double.parseDouble(modeString.substring(modeString.lastIndexOf("=")+1));                                    
                double P0 = rsw.getDouble("NORMALLOAD");
                double Rrt = TRANSVERSERADIUS;

                double a = TNE_Calcs.conpat2_int(e, pois, P0, Rw, Rwt, Rrt);                    
                contactRSpec = TNE_Calcs.contactFilter (a, TNE_Calcs.stdWavelengths, CONTACTMODEL);
            }

            if (ROUGHTYPE.contains("Sep")) {
                currentInputFile = currentComponent + " (Wheel roughness file)"; 

                String ROUGHFILE_WHEEL = new FXMLDocumentController.defFilePath(rsw.getString("ROUGHFILE")).getandcheckLongpath();
                wheelRSpec = TNE_Spectrum.fromFile(new File(ROUGHFILE_WHEEL), 0, "rows", true);
            }

            //There's the wheel roughness and the contact-filtered wheel roughness setup.  Now just need to load up the TF data and the labels and add 'em
            TNE_Spectrum wheelTFSpec = TNE_Spectrum.fromFile(new File(wsFolder, "roll_wheel_SWL_1.csv"), 1, "cols", false);
            TNE_Spectrum railTFSpec = TNE_Spectrum.fromFile(new File(wsFolder, "roll_rail_SWL_1.csv"), 1, "cols", false);
            TNE_Spectrum sleeperTFSpec = TNE_Spectrum.fromFile(new File(wsFolder, "roll_sleeper_SWL_1.csv"), 1, "cols", false);

            rollTerms.addWheel(wheelRSpec, contactRSpec, wheelLabel, wheelTFSpec, railTFSpec, sleeperTFSpec, trackLabel);

            if (wsCounter == 1) {
                //This only needs to be done once, rather than for every wheelset
                FXMLDocumentController.TNEprint("  Setting track terms", "magenta");          
                FXMLDocumentController.TNEprint("  is railTFSpec null? " + (railTFSpec == null ? "true" : "false"), "magenta");
                rollTerms.setTrack(railRSpec, trackLabel, roughLabel, railTFSpec, sleeperTFSpec);
            }                
            wsCounter++;
        }
    }

    
    

    
    
  
  
    for (Double trainSpeed : trainSpeeds) {
        FXMLDocumentController.TNEprint("trainSpeed=" + trainSpeed);
        String calcType = trainSpeed > 0? "Passby" : "Standstill";
        int recID = calcType.equals("Passby") ? mapRes.rec1ID : mapRes.rec2ID;
        String recName = calcType.equals("Passby")? mapRes.rec1Name : mapRes.rec2Name;

        double recY = 0.0;
        double recZ = 0.0;
        switch (recName) {
            case "Average":
            case "LpUnit":
            case "LpUnit_upper":
                break;
            default:
                //Need to get the real receiver stats
                rs = stmt.executeQuery( "SELECT * FROM RECEIVERS WHERE ID=" + recID );
                rs.first();
                recY = rs.getDouble("YPOSITION");
                recZ = rs.getDouble("ZPOSITION");
                break;
        }


        File recFolder = TrainNoiseExpert.TNEcontroller.getReceiverFolder(new File(mapRes.resultFolder,"/ExtNoise"), mapRes.sitID, recID, recName, mapRes.modelPath, trainSpeed);

        File recTFFolder = TrainNoiseExpert.TNEcontroller.getReceiverFolder(new File(mapRes.resultFolder,"/lineXfer"), mapRes.sitID, recID, recName, mapRes.modelPath, trainSpeed);


        //Load the detailed results file into a new (csv)sourceHeightContributions
        //From this, we need to pull the 1/3 octave contribution for each source
        File resultsCSV = new File(recFolder, "detailed.csv");

        File XferCSV = new File(recTFFolder, "detailed.csv");

        sourceHeightContributions conts = new sourceHeightContributions (resultsCSV, XferCSV, mapRes);
        conts.recName = recName;
        conts.recY = recY;
        conts.recZ = recZ;
        conts.trainSpeed = trainSpeed;


        //Now we need to go through all the sources/wheels and add an entry in the "conts" object for each of them

        rsv = stmtv.executeQuery( "SELECT * FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP + " ORDER BY VPOSITION ASC" );
        while (rsv.next()) {

            //There are different types of source allocation for the rolling and point/line sources, so I'm going to do them separately

            //FIRST UP: WHEELSET SOURCES (OR ROLLING)
            //Retrieve the enabled wheelsets and add sources to conts according to the map type
            if (mapRes.includeRollingNoise && trainSpeed >= 10) {
                //Note that rsv is the vehicle recordset, rsw is now the wheelset records
                rsw = stmtw.executeQuery( "SELECT * FROM WHEELSETS WHERE (ENABLED=TRUE AND VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + ") ORDER BY ID ASC" );
                while (rsw.next()) {
                    String wsLabel = String.format("%04d", rsw.getInt("ID")) + "_" + rsw.getString("LABEL");
                    switch (mapRes.mapType) {
                        case "HARMONOISE/IMAGINE":
                        case "Dutch RMR":
                            conts.addSource(wsLabel + " [Rail]", 0.0, mapRes.allGroups);
                            conts.addSource(wsLabel + " [Sleeper]", 0.0, mapRes.allGroups);
                            conts.addSource(wsLabel + " [Wheel]", 0.5, mapRes.allGroups);
                            break;
                        case "TNPM":
                            conts.addSource(wsLabel + " [Total]", 0.0, mapRes.allGroups);
                            break;
                        case "CNOSSOS-EU (Railway)":
                        case "CNOSSOS-EU (Industrial)":
                            conts.addSource(wsLabel + " [Total]", 0.5, mapRes.allGroups);
                            break;
                    }                        
                }
            }


            //Add sources (sourceHeight) to the conts object here
            //Also have to lookup info about whether the source is mirrored, and if so, need to add another one for the right-hand-side
            rsw = stmtw.executeQuery( "SELECT * FROM POINTSOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
pointSourceLoop:
            while (rsw.next()) {
                if (rsw.getBoolean("ENABLED")) {                            
                    FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));

                    Boolean doThisGroup = grp.isActive(trainSpeed);
                    if (!doThisGroup) continue pointSourceLoop;

                    int mirrorCount = rsw.getBoolean("MIRROR")? 2 : 1;                          
                    for (int iMirror = 0; iMirror < mirrorCount; iMirror++) {     
                        String mirrorSuffix = "";
                        if (mirrorCount > 1) {
                            mirrorSuffix = iMirror == 1? "_R" : "_L";
                        }

                        //Each source entry needs to be unique within conts
                        String psLabel = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + 
                                String.format("%04d", rsw.getInt("ID")) + "_" + 
                                String.format("%04d", rsw.getInt("POINTSOURCEGROUP")) + "_" + 
                                rsw.getString("LABEL") + mirrorSuffix;
                        //Get the height of the source from its record
                        double sourceHeight = rsw.getDouble("ZPOSITION");                            
                        //Add the source to the conts object along with its height
                        conts.addSource (psLabel, sourceHeight, mapRes.allGroups);
                    }                        
                }
            }

            rsw = stmtw.executeQuery( "SELECT * FROM LINESOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
lineSourceLoop:
            while (rsw.next()) {
                if (rsw.getBoolean("ENABLED")) {                            
                    FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));

                    Boolean doThisGroup = grp.isActive(trainSpeed);
                    if (!doThisGroup) continue lineSourceLoop;

                    String lsLabel = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + 
                            String.format("%04d", rsw.getInt("ID")) + "_" + 
                            String.format("%04d", rsw.getInt("LINESOURCEGROUP")) + "_" + 
                            rsw.getString("LABEL");
                    //Get the height of the source from its record
                    double sourceHeight = rsw.getDouble("ZPOSITION");
                    //Add the source to the conts object along with its height
                    conts.addSource (lsLabel, sourceHeight, mapRes.allGroups);
                }
            }

            //Area sources
            rsw = stmtw.executeQuery( "SELECT * FROM AREASOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
areaSourceLoop:
            while (rsw.next()) {
                if (rsw.getBoolean("ENABLED")) {                            
                    FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));

                    Boolean doThisGroup = grp.isActive(trainSpeed);
                    if (!doThisGroup) continue areaSourceLoop;

                    String asLabel = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + 
                            String.format("%04d", rsw.getInt("ID")) + "_" + 
                            String.format("%04d", rsw.getInt("AREASOURCEGROUP")) + "_" + 
                            rsw.getString("LABEL");
                    //Get the height of the source from its record
                    double sourceHeight = rsw.getDouble("ZPOSITION");
                    //Add the source to the conts object along with its height
                    conts.addSource (asLabel, sourceHeight, mapRes.allGroups);
                }
            }
            
            //Box sources
            rsw = stmtw.executeQuery( "SELECT * FROM BOXSOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
boxSourceLoop:
            while (rsw.next()) {
                if (rsw.getBoolean("ENABLED")) {                            
                    FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));

                    Boolean doThisGroup = grp.isActive(trainSpeed);
                    if (!doThisGroup) continue boxSourceLoop;

                    String bsLabel = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + 
                            String.format("%04d", rsw.getInt("ID")) + "_" + 
                            String.format("%04d", rsw.getInt("BOXSOURCEGROUP")) + "_" + 
                            rsw.getString("LABEL");
                    //Get the height of the source from its record
                    double sourceHeight = rsw.getDouble("ZPOSITION");
                    //Add the source to the conts object along with its height
                    conts.addSource (bsLabel, sourceHeight, mapRes.allGroups);
                }
            }
            
        }
      

        FXMLDocumentController.TNEprint("Applying transfer functions...");

        conts.applyTFs();

        allConts.add(conts);
        
    }
    
    FXMLDocumentController.TNEprint("Exporting data...");

    sourceHeightContributions.exportData(allConts, rollTerms, rollFolder, mapRes);
    return;
      
  } catch (SQLException err) {
      FXMLDocumentController.TNEprint(err.getMessage());
      throw err;
  } catch (TrainNoiseExpert.TNEexception err) {
      FXMLDocumentController.TNEprint(err.getMessage());
      errorOccurred = true;
      switch (err.getMessage().replaceAll(" .*", "")) {
        case "INPUTPATHLENGTH":
          String inputFileString = err.getMessage().replaceAll("INPUTPATHLENGTH ","");
          TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Input path length too long for ["+ currentInputFile +"].\nPlease try moving the file closer to the root of your drive (e.g. C:/myproject).\n\nFile: " + inputFileString,"Error preparing input data");
          break;
        case "OUTPUTPATHLENGTH":
          TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Results path length too long!\nPlease try moving your project closer to the root of your drive (e.g. C:/myproject).","Error preparing input data");
          break;
        case "MISSINGFILE":
          String missingFileString = err.getMessage().replaceAll("MISSINGFILE ","");
          TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Missing input file for ["+ currentInputFile +"].\nPlease check your input parameters and try again.\n\nFile: " + missingFileString,"Noise mapping export error");
          break;
        default:
          TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The calculation encountered a problem while generating the input files.  Please check your input parameters and try again.","Noise mapping export error");
      }
      throw err;
  } catch (Exception err) {
      throw err;
  } finally {
    
    try { if (rs   != null ) rs.close();   } catch (Exception e) {};
    try { if (rss  != null ) rss.close();  } catch (Exception e) {};
    try { if (rsv  != null ) rsv.close();  } catch (Exception e) {};
    try { if (rsw  != null ) rsw.close();  } catch (Exception e) {};
    try { if (stmt != null ) stmt.close();  } catch (Exception e) {};
    try { if (stmts!= null ) stmts.close(); } catch (Exception e) {};
    try { if (stmtv!= null ) stmtv.close(); } catch (Exception e) {};
    try { if (stmtw!= null ) stmtw.close(); } catch (Exception e) {};
    try { if (con  != null ) con.close();  } catch (Exception e) {};
    
  }
}    



	
	
	
    
}
