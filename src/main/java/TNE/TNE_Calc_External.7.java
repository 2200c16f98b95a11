package TNE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;
import javafx.scene.control.ButtonType;

public class TNE_Calc_External {
    
    // global variables for calculation control
    static File externalResultsFolder;

    private static class sourceHeightContributions {
        // contributions per source height for an external modelling run
        ArrayList<sourceHeightContribution> contributions;
        extResultsParams mapRes;
        ArrayList<Double> sitFreqs;
        
        private int contIndex(double sourceHeight) {
            // returns the contributions array index corresponding to which source height band
            if (mapRes.mapType.contains("CNOSSOS")) {
                if (sourceHeight < 2.25) return 0;
                return 1;
            } else if (mapRes.mapType.contains("RMR") || mapRes.mapType.contains("TNPM")) {
                if (sourceHeight < 0.25) return 0;
                if (sourceHeight < 1.25) return 1;
                if (sourceHeight < 3.0) return 2;
                if (sourceHeight < 4.5) return 3;
                return 4;
            } else {
                if (sourceHeight < 0.25) return 0;
                if (sourceHeight < 1.25) return 1;
                if (sourceHeight < 2.5) return 2;
                if (sourceHeight < 3.5) return 3;
                return 4;
            }
        }
        
        private int[] contIndex2(double sourceHeight) {
            // returns the contributions array indices of the nearest heights
            if (mapRes.mapType.contains("CNOSSOS")) {
                if (sourceHeight <= 0.5) return new int[]{0, 0};
                if (sourceHeight >= 4.0) return new int[]{1, 1};
                return new int[]{0, 1};
            } else if (mapRes.mapType.contains("RMR") || mapRes.mapType.contains("TNPM")) {
                if (sourceHeight < 0.5) return new int[]{0, 1};
                if (sourceHeight < 2.0) return new int[]{1, 2};
                if (sourceHeight < 4.0) return new int[]{2, 3};
                if (sourceHeight < 5.0) return new int[]{3, 4};
                return new int[]{4, 4};
            } else {
                if (sourceHeight < 0.5) return new int[]{0, 1};
                if (sourceHeight < 2.0) return new int[]{1, 2};
                if (sourceHeight < 3.0) return new int[]{2, 3};
                if (sourceHeight < 4.0) return new int[]{3, 4};
                return new int[]{4, 4};
            }
        }
        
        private class sourceHeightContribution {
            double sourceHeight;
            ArrayList<Double> sitFreqs;
            ArrayList<sourceGroupContribution> contributions;
            
            sourceHeightContribution(double sourceHeight, ArrayList<Double> sitFreqs) {
                contributions =  new ArrayList();
                this.sourceHeight = sourceHeight;
                this.sitFreqs = sitFreqs;
            }

            public void addCont(String groupName, TNE_Spectrum addSpec) {
                sourceGroupContribution totalGroup = getGroupCont("Total");
                sourceGroupContribution sourceGroup = getGroupCont(groupName);
                // add source contribution to total contribution for this source group
                totalGroup.LpSpec.modify_logaddVals(addSpec);
                // add contribution to this source contribution for this source group
                sourceGroup.LpSpec.modify_logaddVals(addSpec);
            }
            
            sourceGroupContribution getGroupCont(String groupName) {
                // automatically creates a groupCont if required
                
                // look for an existing groupName
                for (sourceGroupContribution eachGroup: contributions) {
                    if (eachGroup.groupName.equals(groupName)) {
                        // found existing, return to calling function
                        return eachGroup;
                    }
                }
                // add new one if required
                sourceGroupContribution newGroup = new sourceGroupContribution(groupName, sitFreqs);
                contributions.add(newGroup);
                return newGroup;
            }
            
            public void applyTF(TNE_Spectrum TFSpectrum) {
                for (sourceGroupContribution eachCont: contributions) {
                    eachCont.LwSpec = new TNE_Spectrum(eachCont.LpSpec);
                    eachCont.LwSpec.conform(TFSpectrum);
                    eachCont.LwSpec.modify_subtractVals(TFSpectrum);
                    // add 100 for conversion of pressure to power
                    eachCont.LwSpec.modify_addVal(100.0);
                }
            }

            private class sourceGroupContribution {
                // body of group contribution
                String groupName;
                TNE_Spectrum LpSpec;
                TNE_Spectrum LwSpec;
                ArrayList<sourceHeightContribution> contributions;
                
                sourceGroupContribution(String groupName, ArrayList<Double> sitFreqs) {
                    contributions = new ArrayList();
                    this.groupName = groupName;
                    LpSpec = new TNE_Spectrum(sitFreqs, Double.valueOf(Double.NEGATIVE_INFINITY));
                    LwSpec = new TNE_Spectrum(sitFreqs, Double.valueOf(Double.NEGATIVE_INFINITY));
                }
            }
        }
    }
    
    private static class rollingTerms {
        ArrayList<wheelTerm> wheels = new ArrayList<>();
        trackTerm track = null;
        
        public static class wheelTerm {
            // body of a wheel contribution
            String trackName;
            String wheelName;
            TNE_Spectrum wheelRSpec;
            TNE_Spectrum contactRSpec;
            TNE_Spectrum wheelTFSpec;
            TNE_Spectrum railTFSpec;
            TNE_Spectrum sleeperTFSpec;

            wheelTerm(TNE_Spectrum wheelRSpec, TNE_Spectrum contactRSpec, String wheelName, TNE_Spectrum wheelTFSpec, TNE_Spectrum railTFSpec, TNE_Spectrum sleeperTFSpec, String trackName) {
                this.wheelRSpec = wheelRSpec;
                this.contactRSpec = contactRSpec;
                this.wheelName = wheelName;
                this.wheelTFSpec = wheelTFSpec;
                this.railTFSpec = railTFSpec;
                this.sleeperTFSpec = sleeperTFSpec;
                this.trackName = trackName;
            }
        }

        public static class trackTerm {
            // body of a track contribution
            String trackName;
            String roughLabel;
            TNE_Spectrum railRSpec;
            TNE_Spectrum railTFSpec;
            TNE_Spectrum sleeperTFSpec;
            
            trackTerm(TNE_Spectrum railRSpec, String trackName, String roughLabel, TNE_Spectrum railTFSpec, TNE_Spectrum sleeperTFSpec) {
                this.railRSpec = railRSpec;
                this.trackName = trackName;
                this.roughLabel = roughLabel;
                this.railTFSpec = railTFSpec;
                this.sleeperTFSpec = sleeperTFSpec;
            }
        }

        public void setTrack(TNE_Spectrum railRSpec, String trackName, String roughLabel, TNE_Spectrum railTFSpec, TNE_Spectrum sleeperTFSpec) {
            track = new trackTerm(railRSpec, trackName, roughLabel, railTFSpec, sleeperTFSpec);
        }

        public void addWheel(TNE_Spectrum wheelRSpec, TNE_Spectrum contactRSpec, String wheelName, TNE_Spectrum wheelTFSpec, TNE_Spectrum railTFSpec, TNE_Spectrum sleeperTFSpec, String trackName) {
            wheels.add(new wheelTerm(wheelRSpec, contactRSpec, wheelName, wheelTFSpec, railTFSpec, sleeperTFSpec, trackName));
        }
    
    }

    private static void fitGroupResults(extResultsParams fitRes) {
        // operations to modify IGAINs to match measured results
        
        // locate the situation and receiver folders of the external results
        File extFolder = new File(externalResultsFolder.getPath() + "/ExtNoise");
        File[] sitFolders = extFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() && f.getName().matches("\\d{4}_.*");
            }
        });
        File sitFolder = sitFolders[0];
        
        File[] recFolders = new File(sitFolder, "Contributions").listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() && f.getName().matches("\\d{4}_.*");
            }
        });
        File recFolder = recFolders[0];
        
        // read the group's Leq spectrum from the summary file
        ArrayList<Double> currentFreqs = TNE_Calcs.freqsFromFile(new File(sitFolder, "freq.csv"));
        File resultsFile = new File(recFolder, "summary.csv");
        FileReader fr = null;
        BufferedReader br = null;
        TNE_Spectrum mySpectrum = null;
        double myOverall = 0.0;
        try {
            fr = new FileReader(resultsFile.getPath());
            br = new BufferedReader(fr);
            // strings for parsing input data
            String tempBuff = br.readLine();
            ArrayList<extResultsParams> contsList = new ArrayList<>();
            while (tempBuff != null) {
                String[] fields = tempBuff.split(",", -1);
                String contCategory = fields[0];
                String contItem = fields[1];
                String contMetric = fields[2];
                String contA = fields[3];
                if (contItem.equals("Train")) {
                    if (contCategory.equals(fitRes.groupName)) {
                        if (contMetric.equals("Leq")) {
                            myOverall = Double.valueOf(contA);
                            ArrayList<Double> myFreqs = new ArrayList();
                            ArrayList<Double> myVals = new ArrayList();
                            for (int i = 4; i < fields.length; i++) {
                                String myY = fields[i];
                                if (!myY.equals("-Inf")) {
                                    // parse to double
                                    Double myXnum = currentFreqs.get(i - 4);
                                    Double myYnum = Double.parseDouble(myY);
                                    // add finite values and frequencies to spectrum
                                    myFreqs.add(myXnum);
                                    myVals.add(myYnum);
                                }
                            }
                            mySpectrum = new TNE_Spectrum(myFreqs, myVals);
                            break;
                        }
                    }
                }
                tempBuff = br.readLine();
            }
            br.close();
            fr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
                
        fitRes.corrSpec = new TNE_Spectrum();
        for (int i=0; i<TNE_Calcs.stdFreqs.length; i++) {
            for (int j=0; j<mySpectrum.freqs.length; j++) {
                if (TNE_Calcs.nearestBand_freq(TNE_Calcs.stdFreqs[i]) == TNE_Calcs.nearestBand_freq(mySpectrum.freqs[j])) {
                    if (fitRes.fitType.equals("Overall LAeq,Tp")) {
                        fitRes.corrSpec.values[i] = fitRes.targetOverall - myOverall;
                    } else {
                        fitRes.corrSpec.values[i] = fitRes.targetSpec.values[i] - mySpectrum.values[j];
                    }
                    break;
                }
            }
        }
        
        // delete the folder
        try {
            ReviewResultsWindowController.deleteDir(externalResultsFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // request confirmation
        ButtonType result = FXMLDocumentController.TNEalertClass.confirm(
                "Current predicted LAeqTp = " + String.format(Locale.UK, "%1$.1f", myOverall)
                        + "dB \n\nApply corrections to obtain target value?"
                        + "\n\nWARNING - This will modify the insertion gain values of all sources in the '" + fitRes.groupName + "' group."
                        + "\nIf these sources are present in other situations or groups then these will also be affected.\n\nContinue?",
                        "Modifying insertion gain values"
        );

        // update the insertion gains if requested
        Boolean updateIGAINS = (result == ButtonType.YES);
        if (updateIGAINS) {
            // update the insertion gains in each source table
            boolean outofbounds = false;
            outofbounds = updateIGAIN(fitRes, "POINTSOURCES") ? true: outofbounds;
            outofbounds = updateIGAIN(fitRes, "LINESOURCES") ? true: outofbounds;
            outofbounds = updateIGAIN(fitRes, "AREASOURCES") ? true: outofbounds;
            outofbounds = updateIGAIN(fitRes, "BOXSOURCES") ? true: outofbounds;
            if (outofbounds) {
                FXMLDocumentController.TNEalertClass.error(
                        "The insertion gain value(s) required to meet the specified sound pressure level for one or more sources is outside the range of allowed values (-999 to 999 dB)."
                        + "  "
                        + "Please check your sound power and/or speed dependency settings and try again."
                        + "  \n\n"
                        + "Caution: some of the modifications to the insertion gains may have been successful, therefore to avoid unexpected results, we recommend reverting to the last save of your project before trying again.",
                        "Fit group: out of bounds"
                );
            }
            TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
            TrainNoiseExpert.TNEcontroller.TNElog("Fit group to measurement: Complete");
        } else {
            TrainNoiseExpert.TNEcontroller.TNElog("Fit group to measurement: Cancelled");
        }
    }

    private static boolean updateIGAIN(extResultsParams fitRes, String dbTable) {
        String dbDataTable = dbTable.substring(0, dbTable.length() - 1) + "DATA";
        String dataGroup = dbTable.substring(0, dbTable.length() - 1) + "GROUP";
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean outofbounds = false;
        try {
            String url = "jdbc:derby:" + fitRes.modelPath;
            con = DriverManager.getConnection(url, "", "");
            // WARNING: match case with database field names (or database will use upper case)
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // select suitable rows
            rs = stmt.executeQuery(
                    "SELECT * FROM " + dbDataTable + " WHERE " + dbDataTable + ".ID IN ("
                    + "SELECT " + dbDataTable + ".ID"
                    + " FROM " + dbDataTable
                    + " INNER JOIN"
                    + " (" + dbTable
                    + " INNER JOIN"
                    + " (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP)"
                    + " ON " + dbTable + ".VEHICLEGROUP=VEHICLES.VEHICLEGROUP)"
                    + " ON " + dbTable + "." + dataGroup + "=" + dbDataTable + ".ID"
                    + " WHERE"
                    + " SITUATIONS.ID=" + fitRes.sitID
                    + " AND " + dbTable + ".GROUPING=" + fitRes.groupID
                    + "" + " )"
            );
            while (rs.next()) {
                // input the modified insertion gain
                String oldIGAINtxt = rs.getString("IGAIN");
                TNE_Spectrum oldIGAIN = new TNE_Spectrum(oldIGAINtxt);
                
                // check for out of bounds values
                for (int i = 0; i < fitRes.corrSpec.values.length; i++) {
                    if ((fitRes.corrSpec.values[i] < -999.9) || (fitRes.corrSpec.values[i] > 999.9)) {
                        outofbounds = true;
                        break;
                    }
                }
                
                // add them to get the new IGAIN
                TNE_Spectrum newIGAIN = oldIGAIN.addVals(fitRes.corrSpec.values);
                String IGAINcsv = newIGAIN.valString(",");
                // commit the change in the database (whole string at once)
                if (!outofbounds) {TNE_Database.commitFormData(dbDataTable, "IGAIN", rs.getInt("ID"), "String", IGAINcsv);}
            }
        } catch (SQLException err) {
            FXMLDocumentController.TNEprint(err.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                // ignore close errors
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                // ignore close errors
            }

            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                // ignore close errors
            }
        }
        return outofbounds;
    }

    private static String TFlabel(String mapType, double Zpos) {
        String returnString = null;
        switch (mapType) {
            case "Dutch RMR":
            case "TNPM":
                if (Zpos == 0.0) {
                    returnString = "Track_0m";
                } else if (Zpos == 0.5) {
                    returnString = "Track_05m";
                } else if (Zpos == 2) {
                    returnString = "Track_2m";
                } else if (Zpos == 3) {
                    returnString = "Track_3m";
                } else if (Zpos == 4) {
                    returnString = "Track_4m";
                } else if (Zpos == 5) {
                    returnString = "Track_5m";
                }
                break;
            case "HARMONOISE/IMAGINE":
                if (Zpos == 0.0) {
                    returnString = "Track_0m";
                } else if (Zpos == 0.5) {
                    returnString = "Track_05m";
                } else if (Zpos == 2.0) {
                    returnString = "Track_2m";
                } else if (Zpos == 3.0) {
                    returnString = "Track_3m";
                } else if (Zpos == 4.0) {
                    returnString = "Track_4m";
                }
                break;
            case "CNOSSOS-EU (Railway)":
            case "CNOSSOS-EU (Industrial)":
                if (Zpos == 0.5) {
                    returnString = "Track_05m";
                } else if (Zpos == 4.0) {
                    returnString = "Track_4m";
                }
                break;
            default:
                break;
        }
        return returnString;
    }
        
}
