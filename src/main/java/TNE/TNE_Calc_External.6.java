package TNE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

public class TNE_Calc_External {

    private static class sourceHeightContributions {
        ArrayList<sourceHeightContribution> contributions;
        extResultsParams mapRes;
        File resultsCSV;
        File XferCSV;
        ArrayList<Double> sitFreqs;
        ArrayList<Double> sitXferFreqs;
        Double trainSpeed;
        String recName;
        double recY;
        double recZ;
        
        sourceHeightContributions(File resultsCSV, File XferCSV, extResultsParams mapRes) {
            this.resultsCSV = resultsCSV;
            this.XferCSV = XferCSV;
            this.mapRes = mapRes;
            contributions = new ArrayList<>();
            
            File sitFolder = resultsCSV.getParentFile().getParentFile().getParentFile();
            File sitXferFolder = XferCSV.getParentFile().getParentFile().getParentFile();
            
            sitFreqs = TNE_Calcs.freqsFromFile(new File(sitFolder, "freq.csv"));
            sitXferFreqs = TNE_Calcs.freqsFromFile(new File(sitXferFolder, "freq.csv"));
            
            switch (mapRes.mapType) {
                case "HARMONOISE/IMAGINE":
                    contributions.add(new sourceHeightContribution(0.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(0.5, sitFreqs));
                    contributions.add(new sourceHeightContribution(2.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(3.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(4.0, sitFreqs));
                    break;
                case "Dutch RMR":
                case "TNPM":
                    contributions.add(new sourceHeightContribution(0.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(0.5, sitFreqs));
                    contributions.add(new sourceHeightContribution(2.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(4.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(5.0, sitFreqs));
                    break;
                case "CNOSSOS-EU (Railway)":
                case "CNOSSOS-EU (Industrial)":
                    contributions.add(new sourceHeightContribution(0.5, sitFreqs));
                    contributions.add(new sourceHeightContribution(4.0, sitFreqs));
                    break;
            }
        }
        
        public void addSource(String sourceName, double sourceHeight, ArrayList<String> allGroups) {
            addSource(sourceName, sourceHeight, "interpolate", allGroups);
        }
        
        public void addSource(String sourceName, double sourceHeight, String heightType, ArrayList<String> allGroups) {
            FXMLDocumentController.TNEprint("  Adding source: " + sourceName, "green");
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(resultsCSV.getPath());
                br = new BufferedReader(fr);
                String tempBuff;
                tempBuff = br.readLine();
                while (tempBuff != null) {
                    String[] fields = tempBuff.split(",",-1);
                    String contItem = fields[2];
                    String contMetric = fields[3];
                    if (contItem.equals(sourceName) && contMetric.equals("Leq")) {
                        String contCategory = fields[0];
                        String contVeh = fields[1];
                        String contValue = fields[4];
                        ArrayList<Double> myFreqs = new ArrayList<>();
                        ArrayList<Double> myVals = new ArrayList<>();
                        for (int i= 5; i < fields.length; i++) {
                            String myY = fields[i];
                            if (!myY.equals("-Inf")) {
                                Double myXnum = sitFreqs.get((i-5));
                                Double myYnum = Double.parseDouble(myY);
                                myFreqs.add(myXnum);
                                myVals.add(myYnum);
                            }
                        }
                        TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals);
                        
                        if (heightType.equals("interpolate")) {
                            int[] targetCont = contIndex2(sourceHeight);
                            double lowerHeight = contributions.get(targetCont[0]).sourceHeight;
                            double upperHeight = contributions.get(targetCont[1]).sourceHeight;
                            if (sourceHeight == lowerHeight) {
                                contributions.get(targetCont[0]).addCont(contCategory, mySpectrum);
                            } else if (sourceHeight == upperHeight) {
                                contributions.get(targetCont[1]).addCont(contCategory, mySpectrum);
                            } else {
                                if (lowerHeight == upperHeight) {
                                    contributions.get(targetCont[0]).addCont(contCategory, mySpectrum);
                                } else {
                                    // split the energy between the two neighbouring heights in proportion to distance
                                    double upperCorr = 10.0 * Math.log10((sourceHeight - lowerHeight) / (upperHeight - lowerHeight));
                                    double lowerCorr = 10.0 *  Math.log10(1- (sourceHeight - lowerHeight) / (upperHeight - lowerHeight));
                                    TNE_Spectrum upperSpec = mySpectrum.addVal(upperCorr);
                                    TNE_Spectrum lowerSpec = mySpectrum.addVal(lowerCorr);
                                    contributions.get(targetCont[0]).addCont(contCategory, lowerSpec);
                                    contributions.get(targetCont[1]).addCont(contCategory, upperSpec);
                                }
                            }
                        } else {
                            int targetCont = contIndex(sourceHeight);
                            contributions.get(targetCont).addCont(contCategory, mySpectrum);
                        }
                        if (!allGroups.contains(contCategory)) {allGroups.add(contCategory);}
                        break;
                    }
                    tempBuff = br.readLine();
                }
                br.close();
                fr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        public void applyTFs() {
            for (sourceHeightContribution cont : contributions) {
                String TFstring = TFlabel(mapRes.mapType, cont.sourceHeight);
                FileReader fr = null;
                BufferedReader br = null;
                try {
                    fr = new FileReader(XferCSV.getPath());
                    br = new BufferedReader(fr);
                    String tempBuff;
                    tempBuff = br.readLine();
                    while (tempBuff != null) {
                        String[] fields = tempBuff.split(",",-1);
                        String contItem = fields[2];
                        String contMetric = fields[3];
                        if (contItem.contains(TFstring) && contMetric.equals("Leq")) {
                            String contCategory = fields[0];
                            String contVeh = fields[1];
                            String contValue = fields[4];
                            ArrayList<Double> myFreqs = new ArrayList<>();
                            ArrayList<Double> myVals = new ArrayList<>();
                            for (int i= 5; i < fields.length; i++) {
                                String myY = fields[i];
                                if (!myY.equals("-Inf")) {
                                    Double myXnum = sitXferFreqs.get((i-5));
                                    Double myYnum = Double.parseDouble(myY);
                                    myFreqs.add(myXnum);
                                    myVals.add(myYnum);
                                }
                            }
                            TNE_Spectrum TFSpectrum = new TNE_Spectrum(myFreqs, myVals);
                            cont.applyTF(TFSpectrum);
                            break;
                        }
                        tempBuff = br.readLine();
                    }
                    br.close();
                    fr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        public static void exportData(ArrayList<sourceHeightContributions> allConts, rollingTerms rollTerms, File rollFolder, extResultsParams mapRes) {
            PrintWriter fw = null;
            try {
                File myFile = new File(mapRes.resultFolder, "/" + mapRes.sitName + "_NoiseMapExport_SPL.csv");
                while (myFile.exists()) {myFile.delete();}
                if (!myFile.exists()) {myFile.createNewFile();}
                fw = new PrintWriter(myFile.getPath());
                TrainNoiseExpert.TNEcontroller.TNElog("Exporting SPL values to: " + myFile.getName() + "...");
                
                fw.println("Model name:," + mapRes.sitName);
                fw.println("Export map type:," + mapRes.mapType);
                fw.println("Data type:,Passby SPL (dB" + (mapRes.mapType.contains("TNPM")?"(A)":"") + " re 2x10-5 Pa)");
                fw.println("Octave bands:," + (mapRes.mapType.contains("TNPM")?"n/a":"'1/3"));
                fw.println("Train length (m):," + mapRes.trainLength);
                for (sourceHeightContributions contributions : allConts) {
                    fw.println("");
                    fw.println("Train speed (kph):," + String.format(Locale.UK,"%1$.1f",contributions.trainSpeed));
                    String recName = contributions.trainSpeed.doubleValue() > 0 ? mapRes.rec1Name : mapRes.rec2Name;
                    String recY = "";
                    String recZ = "";
                    switch (recName) {
                        case "Average":
                        case "LpUnit":
                        case "LpUnit_upper":
                            break;
                        default:
                            recY = String.format(Locale.UK,"%1$.1f",contributions.recY);
                            recZ = String.format(Locale.UK,"%1$.1f",contributions.recZ);
                            break;
                    }
                    fw.println("Receiver ID:," + recName);
                    fw.println("Receiver distance (m):," + recY);
                    fw.println("Receiver height (m):," + recZ);
                    if (mapRes.mapType.contains("TNPM")) {
                        String outString = "Source type:,";
                        for (String eachGroup : mapRes.allGroups) {outString = outString + "," + eachGroup;}
                        fw.println(outString);
                    } else {
                        fw.println("Frequencies (Hz):,,A,20,25,31.5,40,50,63,80,100,125,160,200,250,315,400,500,630,800,1000,1250,1600,2000,2500,3150,4000,5000,6300,8000,10000,12500,16000,20000");
                    }
                    for (sourceHeightContribution cont : contributions.contributions) {
                        String s = "Source height (m):," + cont.sourceHeight;
                        if (mapRes.mapType.contains("TNPM")) {
                            for (String eachGroup : mapRes.allGroups) {
                                sourceHeightContribution.sourceGroupContribution groupCont = cont.getGroupCont(eachGroup);
                                double Awt = groupCont.LpSpec.Awt();
                                if (Double.isNaN(Awt) || Awt == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",Awt);
                                }
                            }
                        } else {
                            double Awt = cont.getGroupCont("Total").LpSpec.Awt();
                            if (Double.isNaN(Awt) || Awt == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",Awt);
                            }
                            for (double eachFreq : TNE_Calcs.stdFreqs) {
                                double thisVal = cont.getGroupCont("Total").LpSpec.findValue(eachFreq);
                                if (Double.isNaN(thisVal) || thisVal == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",thisVal);
                                }
                            }
                        }
                        fw.println(s);
                    }
                }
                fw.close();
                TrainNoiseExpert.TNEcontroller.TNElog(" done", false);
                
                myFile = new File(mapRes.resultFolder, "/" + mapRes.sitName + "_NoiseMapExport_SWL.csv");
                while (myFile.exists()) {myFile.delete();}
                if (!myFile.exists()) {myFile.createNewFile();}
                fw = new PrintWriter(myFile.getPath());
                TrainNoiseExpert.TNEcontroller.TNElog("Exporting SWL values to: " + myFile.getName() + "...");
                
                fw.println("Model name:," + mapRes.sitName);
                fw.println("Export map type:," + mapRes.mapType);
                fw.println("Data type:,Line source SWL/" + (mapRes.mapType.contains("RMR")?"km":"m") + " (dB" + (mapRes.mapType.contains("TNPM")?"(A)":"") + " re 1x10-12 W)");
                fw.println("Octave bands:," + (mapRes.mapType.contains("TNPM")?"n/a":"'1/3"));
                fw.println("Train length (m):," + mapRes.trainLength);
                for (sourceHeightContributions contributions : allConts) {
                    fw.println("");
                    fw.println("Train speed (kph):," + String.format(Locale.UK,"%1$.1f",contributions.trainSpeed));
                    fw.println("Receiver ID:," + (contributions.trainSpeed.doubleValue() > 0 ? mapRes.rec1Name : mapRes.rec2Name));
                    
                    if (mapRes.mapType.contains("TNPM")) {
                        String outString = "Source type:,";
                        for (String eachGroup : mapRes.allGroups) {outString = outString + "," + eachGroup;}
                        fw.println(outString);
                    } else {
                        fw.println("Frequencies (Hz):,,A,20,25,31.5,40,50,63,80,100,125,160,200,250,315,400,500,630,800,1000,1250,1600,2000,2500,3150,4000,5000,6300,8000,10000,12500,16000,20000");
                    }
                    for (sourceHeightContribution cont : contributions.contributions) {
                        String s = "Source height (m):," + cont.sourceHeight;
                        if (mapRes.mapType.contains("TNPM")) {
                            for (String eachGroup : mapRes.allGroups) {
                                sourceHeightContribution.sourceGroupContribution groupCont = cont.getGroupCont(eachGroup);
                                double Awt = groupCont.LwSpec.Awt();
                                if (Double.isNaN(Awt) || Awt == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",Awt);
                                }
                            }
                        } else {
                            double Awt = cont.getGroupCont("Total").LwSpec.Awt();
                            // RMR sound power is per kilometre rather than per metre
                            if (mapRes.mapType.contains("RMR")) {
                                Awt = Awt + 30.0;
                            }
                            if (Double.isNaN(Awt) || Awt == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",Awt);
                            }
                            for (double eachFreq : TNE_Calcs.stdFreqs) {
                                double thisVal = cont.getGroupCont("Total").LwSpec.findValue(eachFreq);
                                // RMR sound power is per kilometre rather than per metre
                                if (mapRes.mapType.contains("RMR")) {
                                    thisVal = thisVal + 30.0;
                                }
                                if (Double.isNaN(thisVal) || thisVal == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",thisVal);
                                }
                            }
                        }
                        fw.println(s);
                    }
                }
                fw.close();
                
                if (mapRes.exportRollingTerms && rollTerms.track != null && !rollTerms.wheels.isEmpty()) {

                    myFile = new File(mapRes.resultFolder, "/" + mapRes.sitName + "_NoiseMapExport_Roughness.csv");
                    while (myFile.exists()) {myFile.delete();}
                    if (!myFile.exists()) {myFile.createNewFile();}
                    fw = new PrintWriter(myFile.getPath());
                    TrainNoiseExpert.TNEcontroller.TNElog("Exporting roughness terms to: " + myFile.getName() + "...");

                    fw.println("Model name:," + mapRes.sitName);
                    fw.println("Export map type:," + mapRes.mapType);
                    fw.println("Data type:,Roughness (dB re 1x10-6 m)");
                    fw.println("Octave bands:,'1/3");
                    fw.println("");
                    
                    fw.println("Wavelength (m):,,2,1.6,1.25,1,0.8,0.63,0.5,0.4,0.315,0.25,0.2,0.16,0.125,0.1,0.08,0.063,0.05,0.04,0.0315,0.025,0.02,0.016,0.0125,0.01,0.008,0.0063,0.005,0.004,0.00315,0.0025,0.002,0.0016,0.00125,0.001,0.0008");
                    
                    String s = "Rail ID:," + rollTerms.track.trackName + ": " + rollTerms.track.roughLabel;
                    for (double eachWL : TNE_Calcs.stdWavelengths) {
                        double railVal = rollTerms.track.railRSpec.findValue(eachWL);
                        if (Double.isNaN(railVal) || railVal == Double.NEGATIVE_INFINITY) {
                            s = s  + ",";
                        } else {
                            s = s + "," + String.format(Locale.UK,"%1$.1f",railVal);
                        }
                    }
                    fw.println(s);
                                        
                    for (rollingTerms.wheelTerm eachWheel : rollTerms.wheels) {
                        fw.println("");
                        s = "Wheel ID:," + eachWheel.wheelName;
                        for (double eachWL : TNE_Calcs.stdWavelengths) {
                            if (eachWheel.wheelRSpec == null) {
                                s = s  + ",";
                            } else {
                                double wheelVal = eachWheel.wheelRSpec.findValue(eachWL);
                                if (Double.isNaN(wheelVal) || wheelVal == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",wheelVal);
                                }
                            }
                        }
                        fw.println(s);
                        
                        s = "Contact ID:," + eachWheel.wheelName;
                        for (double eachWL : TNE_Calcs.stdWavelengths) {
                            double contVal = eachWheel.contactRSpec.findValue(eachWL);
                            if (Double.isNaN(contVal) || contVal == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",contVal);
                            }
                        }
                        fw.println(s);
                        
                        s = "Total effective:," + rollTerms.track.trackName + " & " + eachWheel.wheelName;
                        for (double eachWL : TNE_Calcs.stdWavelengths) {
                            double railVal = rollTerms.track.railRSpec.findValue(eachWL);
                            double contVal = eachWheel.contactRSpec.findValue(eachWL);
                            double totalVal;
                            if (eachWheel.wheelRSpec == null) {
                                totalVal = railVal + contVal;
                            } else {
                                double wheelVal = eachWheel.wheelRSpec.findValue(eachWL);
                                totalVal = TNE_Calcs.log10sum(new double[]{railVal,wheelVal}) + contVal;
                            }
                            if (Double.isNaN(totalVal) || totalVal == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",totalVal);
                            }
                        }
                        fw.println(s);
                    }
                    fw.close();
                    
                    myFile = new File(mapRes.resultFolder, "/" + mapRes.sitName + "_NoiseMapExport_RollingSWL.csv");
                    while (myFile.exists()) {myFile.delete();}
                    if (!myFile.exists()) {myFile.createNewFile();}
                    fw = new PrintWriter(myFile.getPath());
                    TrainNoiseExpert.TNEcontroller.TNElog("Exporting rolling transfer function terms to: " + myFile.getName() + "...");
                    
                    fw.println("Model name:," + mapRes.sitName);
                    fw.println("Export map type:," + mapRes.mapType);
                    fw.println("Data type:,Rolling sound power per unit roughness (dB re 1x10-6 W/m)");
                    fw.println("Octave bands:,'1/3");
                    fw.println("");
                    fw.println("Frequencies (Hz):,,A,20,25,31.5,40,50,63,80,100,125,160,200,250,315,400,500,630,800,1000,1250,1600,2000,2500,3150,4000,5000,6300,8000,10000,12500,16000,20000");
                    s = "Track ID:," + rollTerms.track.trackName;
                    for (double eachFreq : TNE_Calcs.stdFreqs) {
                        double railVal = rollTerms.track.railTFSpec.findValue(eachFreq);
                        if (Double.isNaN(railVal) || railVal == Double.NEGATIVE_INFINITY) {
                            s = s  + ",";
                        } else {
                            s = s + "," + String.format(Locale.UK,"%1$.1f",railVal - 120.0);
                        }
                    }
                    fw.println(s);
                    fw.println("");
                    for (rollingTerms.wheelTerm eachWheel : rollTerms.wheels) {
                        s = "Wheel ID:," + eachWheel.wheelName;
                        for (double eachWL : TNE_Calcs.stdFreqs) {
                            double wheelVal = eachWheel.wheelTFSpec.findValue(eachWL);
                            if (Double.isNaN(wheelVal) || wheelVal == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",wheelVal - 120.0);
                            }
                        }
                        fw.println(s);
                    }
                    fw.close();
                }
                TrainNoiseExpert.TNEcontroller.TNElog(" done", false);
            } catch (Exception err) {
                FXMLDocumentController.TNEprint(err.getMessage());
                if (fw != null) {
                    fw.close();
                }
            }
        }
    }
    

}
