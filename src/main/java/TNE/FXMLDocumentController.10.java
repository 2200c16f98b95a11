package TNE;
import javafx.fxml.Initializable;

public class FXMLDocumentController implements Initializable {
    
    public static boolean TNEproject_dirty = false;

    public int createModelObject(String dbTable, String objectName, libraryEntry copyFromEntry, boolean copyChildren) {
        // Insert database record; returns the generated ID, or 0 if nothing was inserted
        int newID = 0;
        
        String sql;
        java.sql.Connection conS = null;
        java.sql.Statement stmtS = null;
        java.sql.Connection conD = null;
        java.sql.Statement stmtD = null;
        java.sql.PreparedStatement pstmt = null;
        java.sql.ResultSet rsS = null;
        java.sql.ResultSet rsD = null;

        try {
            // The source connection may point at another database, such as the library
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            conD = java.sql.DriverManager.getConnection(url, "", "");
            // If copyFromEntry is null, or it lives in the project database, the source is the project itself
            if (copyFromEntry == null || copyFromEntry.dbPath.equals(TrainNoiseExpert.TNE_dBpath)) {
                conS = java.sql.DriverManager.getConnection(url, "", "");
            } else {
                conS = java.sql.DriverManager.getConnection("jdbc:derby:" + copyFromEntry.dbPath, "", "");
            }
            stmtD = conD.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_UPDATABLE);
            stmtS = conS.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
            if (copyFromEntry == null){
                if (isBlankOrNull(objectName)) {
                    stmtD.executeUpdate("INSERT INTO " + dbTable + " (LABEL) VALUES (NULL)", java.sql.Statement.RETURN_GENERATED_KEYS);
                } else {
                    stmtD.executeUpdate("INSERT INTO " + dbTable + " (LABEL) VALUES ('" + objectName.replace("'", "''") + "')", java.sql.Statement.RETURN_GENERATED_KEYS);
                }
                rsD = stmtD.getGeneratedKeys();
                if (rsD.next()) {
                    newID = rsD.getInt(1);
                }
            } else {
                // If we're copying, the source record is copied into a new record in the destination
                rsS = stmtS.executeQuery("SELECT * FROM " + dbTable + " WHERE ID=" + Integer.toString(copyFromEntry.libId));
                rsS.first();
                // For each table, we create a new record based on copying values from the selected source record.
                switch (dbTable) {
                    case "WHEELSETDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,DIAMETER,ROUGHFILE,WHEELTYPE,MODESFILE,NORMALLOAD,BOGIECAVLENGTH,BOGIECAVHEIGHT,BOGIEOPENRATIO,INCTFS,AXLEBOXTFFILE,BOGIETFFILE,SUSPENSIONFILE,SUSPENSIONTYPE,SUSPENSIONKV,SUSPENSIONKL,SUSPENSIONCV,SUSPENSIONCL) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setDouble(2, rsS.getDouble("DIAMETER"));
                        pstmt.setString(3, rsS.getString("ROUGHFILE"));
                        pstmt.setString(4, rsS.getString("WHEELTYPE"));
                        pstmt.setString(5, rsS.getString("MODESFILE"));
                        pstmt.setDouble(6, rsS.getDouble("NORMALLOAD"));
                        pstmt.setDouble(7, rsS.getDouble("BOGIECAVLENGTH"));
                        pstmt.setDouble(8, rsS.getDouble("BOGIECAVHEIGHT"));
                        pstmt.setDouble(9, rsS.getDouble("BOGIEOPENRATIO"));
                        pstmt.setBoolean(10, rsS.getBoolean("INCTFS"));
                        pstmt.setString(11, rsS.getString("AXLEBOXTFFILE"));
                        pstmt.setString(12, rsS.getString("BOGIETFFILE"));
                        pstmt.setString(13, rsS.getString("SUSPENSIONFILE"));
                        pstmt.setString(14, rsS.getString("SUSPENSIONTYPE"));
                        pstmt.setDouble(15, rsS.getDouble("SUSPENSIONKV"));
                        pstmt.setDouble(16, rsS.getDouble("SUSPENSIONKL"));
                        pstmt.setDouble(17, rsS.getDouble("SUSPENSIONCV"));
                        pstmt.setDouble(18, rsS.getDouble("SUSPENSIONCL"));
                        pstmt.executeUpdate();
                        break;
                    case "WHEELSETS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,WHEELGROUP,VEHICLEGROUP,DISTANCEFROMFRONT,GROUPING,ENABLED) VALUES "
                                + "(?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("WHEELGROUP"));
                        pstmt.setInt(3, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("DISTANCEFROMFRONT"));
                        pstmt.setInt(5, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(6, rsS.getBoolean("ENABLED"));
                        pstmt.executeUpdate();
                        break;
                    case "POINTSOURCEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,SWLMODE,SWLFILE,DIRMODE,DIRFILE,MONOPOLEDIPOLERATIO,DIPOLEAXISX,DIPOLEAXISZ,SWLSPEEDREF,SWLSPEEDCOEFF,SOURCETYPE,ELECPOWER,IGAIN,HALFDIR,NARROWFILE,USENARROWFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("SWLMODE"));
                        pstmt.setString(3, rsS.getString("SWLFILE"));
                        pstmt.setString(4, rsS.getString("DIRMODE"));
                        pstmt.setString(5, rsS.getString("DIRFILE"));
                        pstmt.setDouble(6, rsS.getDouble("MONOPOLEDIPOLERATIO"));
                        pstmt.setDouble(7, rsS.getDouble("DIPOLEAXISX"));
                        pstmt.setDouble(8, rsS.getDouble("DIPOLEAXISZ"));
                        pstmt.setDouble(9, rsS.getDouble("SWLSPEEDREF"));
                        pstmt.setDouble(10, rsS.getDouble("SWLSPEEDCOEFF"));
                        pstmt.setString(11, rsS.getString("SOURCETYPE"));
                        pstmt.setDouble(12, rsS.getDouble("ELECPOWER"));
                        pstmt.setString(13, rsS.getString("IGAIN"));
                        pstmt.setBoolean(14, rsS.getBoolean("HALFDIR"));
                        pstmt.setString(15, rsS.getString("NARROWFILE"));
                        pstmt.setBoolean(16, rsS.getBoolean("USENARROWFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "POINTSOURCES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,POINTSOURCEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED,GRAPHICSTYLE,GRAPHICOFFSETX,GRAPHICOFFSETY,GRAPHICOFFSETZ,MIRROR) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("POINTSOURCEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                        pstmt.setInt(7, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(8, rsS.getBoolean("ENABLED"));
                        pstmt.setString(9, rsS.getString("GRAPHICSTYLE"));
                        pstmt.setDouble(10, rsS.getDouble("GRAPHICOFFSETX"));
                        pstmt.setDouble(11, rsS.getDouble("GRAPHICOFFSETY"));
                        pstmt.setDouble(12, rsS.getDouble("GRAPHICOFFSETZ"));
                        pstmt.setBoolean(13, rsS.getBoolean("MIRROR"));
                        pstmt.executeUpdate();
                        break;
                    case "LINESOURCEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,SWLMODE,SWLFILE,SWLSPEEDREF,SWLSPEEDCOEFF,IGAIN,ISCOHERENT,NARROWFILE,USENARROWFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("SWLMODE"));
                        pstmt.setString(3, rsS.getString("SWLFILE"));
                        pstmt.setDouble(4, rsS.getDouble("SWLSPEEDREF"));
                        pstmt.setDouble(5, rsS.getDouble("SWLSPEEDCOEFF"));
                        pstmt.setString(6, rsS.getString("IGAIN"));
                        pstmt.setBoolean(7, rsS.getBoolean("ISCOHERENT"));
                        pstmt.setString(8, rsS.getString("NARROWFILE"));
                        pstmt.setBoolean(9, rsS.getBoolean("USENARROWFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "LINESOURCES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,LINESOURCEGROUP,XPOSITION,YPOSITION,ZPOSITION,XLENGTH,MAXSPACING,GROUPING,ENABLED) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("LINESOURCEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                        pstmt.setDouble(7, rsS.getDouble("XLENGTH"));
                        pstmt.setDouble(8, rsS.getDouble("MAXSPACING"));
                        pstmt.setInt(9, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(10, rsS.getBoolean("ENABLED"));
                        pstmt.executeUpdate();
                        break;
                    case "AREASOURCEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,SWLMODE,SWLFILE,XLENGTH,ZHEIGHT,SWLSPEEDREF,SWLSPEEDCOEFF,IGAIN,NARROWFILE,USENARROWFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("SWLMODE"));
                        pstmt.setString(3, rsS.getString("SWLFILE"));
                        pstmt.setDouble(4, rsS.getDouble("XLENGTH"));
                        pstmt.setDouble(5, rsS.getDouble("ZHEIGHT"));
                        pstmt.setDouble(6, rsS.getDouble("SWLSPEEDREF"));
                        pstmt.setDouble(7, rsS.getDouble("SWLSPEEDCOEFF"));
                        pstmt.setString(8, rsS.getString("IGAIN"));
                        pstmt.setString(9, rsS.getString("NARROWFILE"));
                        pstmt.setBoolean(10, rsS.getBoolean("USENARROWFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "AREASOURCES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,AREASOURCEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED,RADDIR) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("AREASOURCEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                        pstmt.setInt(7, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(8, rsS.getBoolean("ENABLED"));
                        pstmt.setString(9, rsS.getString("RADDIR"));
                        pstmt.executeUpdate();
                        break;
                    case "BOXSOURCEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,SWLMODE,SWLFILE,XLENGTH,YWIDTH,ZHEIGHT,SWLSPEEDREF,SWLSPEEDCOEFF,IGAIN,NARROWFILE,USENARROWFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("SWLMODE"));
                        pstmt.setString(3, rsS.getString("SWLFILE"));
                        pstmt.setDouble(4, rsS.getDouble("XLENGTH"));
                        pstmt.setDouble(5, rsS.getDouble("YWIDTH"));
                        pstmt.setDouble(6, rsS.getDouble("ZHEIGHT"));
                        pstmt.setDouble(7, rsS.getDouble("SWLSPEEDREF"));
                        pstmt.setDouble(8, rsS.getDouble("SWLSPEEDCOEFF"));
                        pstmt.setString(9, rsS.getString("IGAIN"));
                        pstmt.setString(10, rsS.getString("NARROWFILE"));
                        pstmt.setBoolean(11, rsS.getBoolean("USENARROWFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "BOXSOURCES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,BOXSOURCEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("BOXSOURCEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                        pstmt.setInt(7, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(8, rsS.getBoolean("ENABLED"));
                        pstmt.executeUpdate();
                        break;
                    case "GROUPINGS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,STATUS,MINSPEED,MAXSPEED) VALUES "
                                + "(?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("STATUS"));
                        pstmt.setDouble(3, rsS.getDouble("MINSPEED"));
                        pstmt.setDouble(4, rsS.getDouble("MAXSPEED"));
                        pstmt.executeUpdate();
                        break;
                    case "VEHICLEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VLENGTH,VROOFHEIGHT,VWIDTH,VFLOORHEIGHT,RECEIVERSEGMENTS) VALUES "
                                + "(?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setDouble(2, rsS.getDouble("VLENGTH"));
                        pstmt.setDouble(3, rsS.getDouble("VROOFHEIGHT"));
                        pstmt.setDouble(4, rsS.getDouble("VWIDTH"));
                        pstmt.setDouble(5, rsS.getDouble("VFLOORHEIGHT"));
                        pstmt.setString(6, rsS.getString("RECEIVERSEGMENTS"));
                        pstmt.executeUpdate();
                        break;
                    case "VEHICLES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,VPOSITION,TRAINGROUP,GRAPHICSTYLE,VREARGAP,FLIPVEHICLE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("VPOSITION"));
                        pstmt.setInt(4, rsS.getInt("TRAINGROUP"));
                        pstmt.setString(5, rsS.getString("GRAPHICSTYLE"));
                        pstmt.setDouble(6, rsS.getDouble("VREARGAP"));
                        pstmt.setBoolean(7, rsS.getBoolean("FLIPVEHICLE"));
                        pstmt.executeUpdate();
                        break;
                    case "TRAINDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL) VALUES "
                                + "(?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.executeUpdate();
                        break;
                    case "TRACKDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,ROUGHFILE,DECAYFILE,TRACKGUAGE,RAILMASS,RAILE,RAILRHO,RAILPOIS,RAILEIV,RAILEIL,RAILKAPPAV,RAILKAPPAL,RAILETAV,RAILETAL,RAILXDB,RAILHEIGHT,SLEEPERE,SLEEPERPOIS,SLEEPERRHO,SLEEPERMASS,SLEEPERKAPPA,SLEEPERETA,SLEEPERSPAC,SLEEPERLEN,SLEEPERHS,SLEEPERHC,SLEEPERXS,SLEEPERWTS,SLEEPERWBS,SLEEPERWTC,SLEEPERWBC,DECAYCALC,TRACKTYPE,BALLASTTYPE,BALLASTKV,BALLASTKL,BALLASTKM,BALLASTETAV,BALLASTETAL,BALLASTETAM,BALLASTFILE,BALLASTF0,BALLASTSTIFFTYPE,RAILPADKV,RAILPADKL,RAILPADETAV,RAILPADETAL,RAILRADFILE,CONTACTLATERALPOS,CONTACTVERTICALPOS,SLEEPERTYPE,RAILPADSTIFFTYPE,RAILPADDAMPTYPE,RAILTYPE,ABSFILE,ABSRATIO,SLEEPERRADMODEL,SLEEPERRADFILE,USP,USPKV,USPETAV,BALLASTCV,BALLASTCL,TRANSVERSERADIUS,SLEEPERBBLEN) "
                                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("ROUGHFILE"));
                        pstmt.setString(3, rsS.getString("DECAYFILE"));
                        pstmt.setDouble(4, rsS.getDouble("TRACKGUAGE"));
                        pstmt.setDouble(5, rsS.getDouble("RAILMASS"));
                        pstmt.setDouble(6, rsS.getDouble("RAILE"));
                        pstmt.setDouble(7, rsS.getDouble("RAILRHO"));
                        pstmt.setDouble(8, rsS.getDouble("RAILPOIS"));
                        pstmt.setDouble(9, rsS.getDouble("RAILEIV"));
                        pstmt.setDouble(10, rsS.getDouble("RAILEIL"));
                        pstmt.setDouble(11, rsS.getDouble("RAILKAPPAV"));
                        pstmt.setDouble(12, rsS.getDouble("RAILKAPPAL"));
                        pstmt.setDouble(13, rsS.getDouble("RAILETAV"));
                        pstmt.setDouble(14, rsS.getDouble("RAILETAL"));
                        pstmt.setDouble(15, rsS.getDouble("RAILXDB"));
                        pstmt.setDouble(16, rsS.getDouble("RAILHEIGHT"));
                        pstmt.setDouble(17, rsS.getDouble("SLEEPERE"));
                        pstmt.setDouble(18, rsS.getDouble("SLEEPERPOIS"));
                        pstmt.setDouble(19, rsS.getDouble("SLEEPERRHO"));
                        pstmt.setDouble(20, rsS.getDouble("SLEEPERMASS"));
                        pstmt.setDouble(21, rsS.getDouble("SLEEPERKAPPA"));
                        pstmt.setDouble(22, rsS.getDouble("SLEEPERETA"));
                        pstmt.setDouble(23, rsS.getDouble("SLEEPERSPAC"));
                        pstmt.setDouble(24, rsS.getDouble("SLEEPERLEN"));
                        pstmt.setDouble(25, rsS.getDouble("SLEEPERHS"));
                        pstmt.setDouble(26, rsS.getDouble("SLEEPERHC"));
                        pstmt.setDouble(27, rsS.getDouble("SLEEPERXS"));
                        pstmt.setDouble(28, rsS.getDouble("SLEEPERWTS"));
                        pstmt.setDouble(29, rsS.getDouble("SLEEPERWBS"));
                        pstmt.setDouble(30, rsS.getDouble("SLEEPERWTC"));
                        pstmt.setDouble(31, rsS.getDouble("SLEEPERWBC"));
                        pstmt.setString(32, rsS.getString("DECAYCALC"));
                        pstmt.setString(33, rsS.getString("TRACKTYPE"));
                        pstmt.setString(34, rsS.getString("BALLASTTYPE"));
                        pstmt.setDouble(35, rsS.getDouble("BALLASTKV"));
                        pstmt.setDouble(36, rsS.getDouble("BALLASTKL"));
                        pstmt.setDouble(37, rsS.getDouble("BALLASTKM"));
                        pstmt.setDouble(38, rsS.getDouble("BALLASTETAV"));
                        pstmt.setDouble(39, rsS.getDouble("BALLASTETAL"));
                        pstmt.setDouble(40, rsS.getDouble("BALLASTETAM"));
                        pstmt.setString(41, rsS.getString("BALLASTFILE"));
                        pstmt.setDouble(42, rsS.getDouble("BALLASTF0"));
                        pstmt.setString(43, rsS.getString("BALLASTSTIFFTYPE"));
                        pstmt.setDouble(44, rsS.getDouble("RAILPADKV"));
                        pstmt.setDouble(45, rsS.getDouble("RAILPADKL"));
                        pstmt.setDouble(46, rsS.getDouble("RAILPADETAV"));
                        pstmt.setDouble(47, rsS.getDouble("RAILPADETAL"));
                        pstmt.setString(48, rsS.getString("RAILRADFILE"));
                        pstmt.setDouble(49, rsS.getDouble("CONTACTLATERALPOS"));
                        pstmt.setDouble(50, rsS.getDouble("CONTACTVERTICALPOS"));
                        pstmt.setString(51, rsS.getString("SLEEPERTYPE"));
                        pstmt.setString(52, rsS.getString("RAILPADSTIFFTYPE"));
                        pstmt.setString(53, rsS.getString("RAILPADDAMPTYPE"));
                        pstmt.setString(54, rsS.getString("RAILTYPE"));
                        pstmt.setString(55, rsS.getString("ABSFILE"));
                        pstmt.setDouble(56, rsS.getDouble("ABSRATIO"));
                        pstmt.setString(57, rsS.getString("SLEEPERRADMODEL"));
                        pstmt.setString(58, rsS.getString("SLEEPERRADFILE"));
                        pstmt.setBoolean(59, rsS.getBoolean("USP"));
                        pstmt.setDouble(60, rsS.getDouble("USPKV"));
                        pstmt.setDouble(61, rsS.getDouble("USPETAV"));
                        pstmt.setDouble(62, rsS.getDouble("BALLASTCV"));
                        pstmt.setDouble(63, rsS.getDouble("BALLASTCL"));
                        pstmt.setDouble(64, rsS.getDouble("TRANSVERSERADIUS"));
                        pstmt.setDouble(65, rsS.getDouble("SLEEPERBBLEN"));
                        pstmt.executeUpdate();
                        break;
                    case "ENVIRONMENTDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,GROUNDHEIGHT,GROUNDABSMODEL,GROUNDPOROSITY,GROUNDTHICKNESS,GROUNDTORT,AIRDENSITY,AIRTEMP,SOUNDSPEED,GROUNDFLOWRES,OBJECTSFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setDouble(2, rsS.getDouble("GROUNDHEIGHT"));
                        pstmt.setString(3, rsS.getString("GROUNDABSMODEL"));
                        pstmt.setDouble(4, rsS.getDouble("GROUNDPOROSITY"));
                        pstmt.setDouble(5, rsS.getDouble("GROUNDTHICKNESS"));
                        pstmt.setDouble(6, rsS.getDouble("GROUNDTORT"));
                        pstmt.setDouble(7, rsS.getDouble("AIRDENSITY"));
                        pstmt.setDouble(8, rsS.getDouble("AIRTEMP"));
                        pstmt.setDouble(9, rsS.getDouble("SOUNDSPEED"));
                        pstmt.setDouble(10, rsS.getDouble("GROUNDFLOWRES"));
                        pstmt.setString(11, rsS.getString("OBJECTSFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "BARRIERDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,BARRIERTYPE) VALUES "
                                + "(?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("BARRIERTYPE"));
                        pstmt.executeUpdate();
                        break;
                    case "BARRIERS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,BARRIERGROUP,ENVIRONMENTGROUP,YPOSITION,ZHEIGHT,ENABLED) VALUES "
                                + "(?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("BARRIERGROUP"));
                        pstmt.setInt(3, rsS.getInt("ENVIRONMENTGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("ZHEIGHT"));
                        pstmt.setBoolean(6, rsS.getBoolean("ENABLED"));
                        pstmt.executeUpdate();
                        break;
                    case "RECEIVERSETS":
                        sql = "INSERT INTO " + dbTable + "(LABEL) VALUES "
                                + "(?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.executeUpdate();
                        break;
                    case "RECEIVERS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,XPOSITION,YPOSITION,ZPOSITION,TYPE,RECEIVERSGROUP) VALUES "
                                + "(?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setDouble(2, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(3, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(4, rsS.getDouble("ZPOSITION"));
                        pstmt.setString(5, rsS.getString("TYPE"));
                        pstmt.setInt(6, rsS.getInt("RECEIVERSGROUP"));
                        pstmt.executeUpdate();
                        break;
                    case "SITUATIONS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,DESCRIPTION,ENVIRONMENTGROUP,TRAINGROUP,TRACKGROUP,TIMEINCREMENT,PASSBYDURATION,TRAINSPEED,ROUGHTYPE,ROUGHFILE,INCLUDESCONTACT,CONTACTMODEL,RECEIVERSGROUP,AUTOTIME,ENABLED,INCLUDETRACKABS,INCLUDEDOPPLER,ROLLCALCSIDE,WHEELOFFSETL,SPEEDTYPE,TRAINSPEEDS,TRACKSUPPORTTYPE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?,?,?,?,?,?,?,?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("DESCRIPTION"));
                        pstmt.setInt(3, rsS.getInt("ENVIRONMENTGROUP"));
                        pstmt.setInt(4, rsS.getInt("TRAINGROUP"));
                        pstmt.setInt(5, rsS.getInt("TRACKGROUP"));
                        pstmt.setDouble(6, rsS.getDouble("TIMEINCREMENT"));
                        pstmt.setDouble(7, rsS.getDouble("PASSBYDURATION"));
                        pstmt.setDouble(8, rsS.getDouble("TRAINSPEED"));
                        pstmt.setString(9, rsS.getString("ROUGHTYPE"));
                        pstmt.setString(10, rsS.getString("ROUGHFILE"));
                        pstmt.setBoolean(11, rsS.getBoolean("INCLUDESCONTACT"));
                        pstmt.setString(12, rsS.getString("CONTACTMODEL"));
                        pstmt.setInt(13, rsS.getInt("RECEIVERSGROUP"));
                        pstmt.setBoolean(14, rsS.getBoolean("AUTOTIME"));
                        pstmt.setBoolean(15, rsS.getBoolean("ENABLED"));
                        pstmt.setBoolean(16, rsS.getBoolean("INCLUDETRACKABS"));
                        pstmt.setBoolean(17, rsS.getBoolean("INCLUDEDOPPLER"));
                        pstmt.setString(18, rsS.getString("ROLLCALCSIDE"));
                        pstmt.setDouble(19, rsS.getDouble("WHEELOFFSETL"));
                        pstmt.setString(20, rsS.getString("SPEEDTYPE"));
                        pstmt.setString(21, rsS.getString("TRAINSPEEDS"));
                        pstmt.setString(22, rsS.getString("TRACKSUPPORTTYPE"));
                        pstmt.executeUpdate();
                        break;
                }
                if (pstmt != null){
                    rsD = pstmt.getGeneratedKeys();
                    rsD.next();
                    newID = rsD.getInt(1);
                }
                if (copyChildren) {
                    // Here we do special processing for all the types of objects that have children
                    switch (dbTable) {
                        case "VEHICLEDATA":
                            // 1st level children
                            rsS = stmtS.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.libId));
                            while (rsS.next()){
                                sql = "INSERT INTO WHEELSETS(LABEL,WHEELGROUP,VEHICLEGROUP,DISTANCEFROMFRONT,GROUPING,ENABLED) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("WHEELGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("DISTANCEFROMFRONT"));
                                pstmt.setInt(5, rsS.getInt("GROUPING"));
                                pstmt.setBoolean(6, rsS.getBoolean("ENABLED"));
                                pstmt.executeUpdate();
                            }
                            rsS = stmtS.executeQuery("SELECT * FROM POINTSOURCES WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.libId));
                            while (rsS.next()){
                                sql = "INSERT INTO POINTSOURCES(LABEL,POINTSOURCEGROUP,VEHICLEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,GRAPHICSTYLE,GRAPHICOFFSETX,GRAPHICOFFSETZ,ENABLED,MIRROR,OBJECTSFILE) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?, ?, ?, ? ,?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("POINTSOURCEGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                                pstmt.setInt(7, rsS.getInt("GROUPING"));
                                pstmt.setString(8, rsS.getString("GRAPHICSTYLE"));
                                pstmt.setDouble(9, rsS.getDouble("GRAPHICOFFSETX"));
                                pstmt.setDouble(10, rsS.getDouble("GRAPHICOFFSETZ"));
                                pstmt.setBoolean(11, rsS.getBoolean("ENABLED"));
                                pstmt.setBoolean(12, rsS.getBoolean("MIRROR"));
                                pstmt.setString(13, rsS.getString("OBJECTSFILE"));
                                pstmt.executeUpdate();
                            }
                            rsS = stmtS.executeQuery("SELECT * FROM LINESOURCES WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.libId));
                            while (rsS.next()){
                                sql = "INSERT INTO LINESOURCES(LABEL,LINESOURCEGROUP,VEHICLEGROUP,XPOSITION,YPOSITION,ZPOSITION,XLENGTH,MAXSPACING,GROUPING,ENABLED) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("LINESOURCEGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                                pstmt.setDouble(7, rsS.getDouble("XLENGTH"));
                                pstmt.setDouble(8, rsS.getDouble("MAXSPACING"));
                                pstmt.setInt(9, rsS.getInt("GROUPING"));
                                pstmt.setBoolean(10, rsS.getBoolean("ENABLED"));
                                pstmt.executeUpdate();
                            }
                            rsS = stmtS.executeQuery("SELECT * FROM AREASOURCES WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.libId));
                            while (rsS.next()){
                                sql = "INSERT INTO AREASOURCES(LABEL,AREASOURCEGROUP,VEHICLEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("AREASOURCEGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                                pstmt.setInt(7, rsS.getInt("GROUPING"));
                                pstmt.setBoolean(8, rsS.getBoolean("ENABLED"));
                                pstmt.executeUpdate();
                            }
                            rsS = stmtS.executeQuery("SELECT * FROM BOXSOURCES WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.libId));
                            while (rsS.next()){
                                sql = "INSERT INTO BOXSOURCES(LABEL,BOXSOURCEGROUP,VEHICLEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("BOXSOURCEGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                                pstmt.setInt(7, rsS.getInt("GROUPING"));
                                pstmt.setInt(8, rsS.getInt("ENABLED"));
                                pstmt.executeUpdate();
                            }
                            break;
                        case "TRAINDATA":
                            rsS = stmtS.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + Integer.toString(copyFromEntry.libId));
                            while (rsS.next()){
                                sql = "INSERT INTO VEHICLES(LABEL,VEHICLEGROUP,VPOSITION,TRAINGROUP,GRAPHICSTYLE,VREARGAP) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                                pstmt.setInt(3, rsS.getInt("VPOSITION"));
                                pstmt.setInt(4, newID);
                                pstmt.setString(5, rsS.getString("GRAPHICSTYLE"));
                                pstmt.setDouble(6, rsS.getDouble("VREARGAP"));
                                pstmt.executeUpdate();
                            }
                            break;
                        case "ENVIRONMENTDATA":
                            rsS = stmtS.executeQuery("SELECT * FROM BARRIERS WHERE ENVIRONMENTGROUP=" + Integer.toString(copyFromEntry.libId));
                            while (rsS.next()){
                                sql = "INSERT INTO BARRIERS(LABEL,BARRIERGROUP,ENVIRONMENTGROUP,YPOSITION,ZHEIGHT,ENABLED) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("BARRIERGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("ZHEIGHT"));
                                pstmt.setBoolean(6, rsS.getBoolean("ENABLED"));
                                pstmt.executeUpdate();
                            }
                            break;
                        case "RECEIVERSETS":
                            rsS = stmtS.executeQuery("SELECT * FROM RECEIVERS WHERE RECEIVERSGROUP=" + Integer.toString(copyFromEntry.libId));
                            while (rsS.next()){
                                sql = "INSERT INTO RECEIVERS(LABEL,RECEIVERSGROUP,XPOSITION,YPOSITION,ZPOSITION,TYPE) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, newID);
                                pstmt.setDouble(3, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(4, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("ZPOSITION"));
                                pstmt.setString(6, rsS.getString("TYPE"));
                                pstmt.executeUpdate();
                            }
                            break;
                    }
                }
            }
            
            TNEproject_dirty(true);
        } catch (java.sql.SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            // release objects
            try {rsS.close();} catch (Exception e){}
            try {rsD.close();} catch (Exception e){}
            try {stmtS.close();} catch (Exception e){}
            try {stmtD.close();} catch (Exception e){}
            try {pstmt.close();} catch (Exception e){}
            try {conS.close();} catch (Exception e){}
            try {conD.close();} catch (Exception e){}
        }
        return  newID;
    }
}
