package TNE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Locale;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

public class TNE_Graph {

    public static class TNE_LegendListItem {

        public String legName;
        public TNE_series[] series;

        public TNE_LegendListItem(String legName, TNE_series[] series) {
            this.legName = legName;
            this.series = series;
        }

        @Override
        public String toString() {
            return legName;
        }
    }

    public static class TNE_chartInspector {

        public TextField textField;

        TNE_chartInspector(TextField textField) {
            this.textField = textField;
        }

        public void setElements(double myX, String xunit, double myY, String yunit) {
            String Xnumstring = String.format(Locale.UK, "%1$.1f", myX);
            String Ynumstring = String.format(Locale.UK, "%1$.1f", myY);
            if ((myY > 0) && (myY < 0.1)) {
                Ynumstring = String.format(Locale.UK, "%1$.2e", myY);
            }
            textField.setText(("X=" + Xnumstring + " " + xunit + ";  Y=" + Ynumstring + " " + yunit));

            textField.setVisible(true);
        }

    }

    private static void createRollingSeries(String resultType, String fileloc, File sitFolder, Integer colorInt, ListView<TNE_LegendListItem> chartLegend, TNE_chartInspector chartInspector, String seriesName, String[] seriesClass, int fieldIndex) {

        Double myLAeq = null; // initial values in case of no useful parameters offered in the file
        Double myLAmax = null;
        Double myLAE = null;
        Double myStart = null;
        Double myEnd = null;

        XYChart.Series mySeries_1 = new XYChart.Series();
        XYChart.Series mySeries_2 = null;
        ArrayList<Double> myFreqs = new ArrayList<>();
        ArrayList<Double> myVals = new ArrayList<>();
        ArrayList<Double> myVals2 = new ArrayList<>();

        String FieldDelimiter = ",";
        File inFile = null;
        FileReader fr = null;
        BufferedReader br = null;
        FileReader fr_x = null;
        BufferedReader br_x = null;

        try {
            String tempBuff = null;

            if (fileloc != null) {

                inFile = new File(fileloc);
                fr = new FileReader(inFile.getPath());
                br = new BufferedReader(fr);
                tempBuff = br.readLine();
            }

            switch (resultType) {
                case "rolling":
                case "rollingpower":
                    // ideally the spectra would have their status (linear or log10) declared, and then adjusted as necessary to the represntation contected
                    // since this is a spectral form of data, a dB form will be necessary
                    while (tempBuff != null) {
                        String[] fields = tempBuff.split(FieldDelimiter, -1); //,-1 prevents trailing empty strings being ignored.

                        String myX = fields[0]; //freq
                        String myY = null;
                        Double myXnum = Double.parseDouble(myX);
                        Double myYnum = null;

                        switch (fieldIndex) {
                            case 23:
                                if ((fields.length >= 4) && !(fields[2].equals("NaN")) && !(fields[3].equals("NaN"))) {
                                    myYnum = TNE_Calcs.log10sum(new double[]{Double.parseDouble(fields[2]), Double.parseDouble(fields[3])});
                                }
                                break;
                            case 45:
                                if ((fields.length >= 6) && !(fields[4].equals("NaN")) && !(fields[5].equals("NaN"))) {
                                    myYnum = TNE_Calcs.log10sum(new double[]{Double.parseDouble(fields[4]), Double.parseDouble(fields[5])});
                                }
                                break;
                            default:
                                if (fields.length >= fieldIndex + 1) {
                                    myY = fields[fieldIndex];
                                    if (!myY.equals("NaN")) {
                                        myYnum = Double.parseDouble(myY);
                                    }
                                }
                                break;
                        }

                        if (myYnum != null) {
                            myFreqs.add(myXnum);
                            myVals.add(myYnum);
                        }
                        tempBuff = br.readLine();

                    }
                    TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals);
                    mySeries_2 = new XYChart.Series<>(mySpectrum.getSeriesData());
                    myLAeq = mySpectrum.getOverallVal();

                    break;
                case "TDRc":
                    while (tempBuff != null) {

                        String[] fields = tempBuff.split(FieldDelimiter, -1); //,-1 prevents trailing empty strings being ignored.
                        String myX = fields[0]; //freq
                        String myYv = fields[1];
                        String myYl = fields[2];

                        if (!myYv.equals("NaN") && !myYl.equals("NaN")) {

                            Double myXnum = Double.parseDouble(myX);
                            Double myYvnum = Double.parseDouble(myYv);
                            Double myYlnum = Double.parseDouble(myYl);

                            myFreqs.add(myXnum);
                            myVals.add(myYvnum);
                            myVals2.add(myYlnum);
                        }

                        tempBuff = br.readLine();

                    }

                    mySpectrum = new TNE_Spectrum(myFreqs, myVals);;
                    mySeries_1 = new XYChart.Series<>(mySpectrum.getSeriesData("lin"));
                    mySpectrum = new TNE_Spectrum(myFreqs, myVals2);
                    mySeries_2 = new XYChart.Series<>(mySpectrum.getSeriesData("lin"));

                    break;
                case "TDRf":

                    mySpectrum = TNE_Spectrum.fromFile(inFile, 0);
                    mySeries_1 = new XYChart.Series<>(mySpectrum.getSeriesData("lin"));
                    mySpectrum = TNE_Spectrum.fromFile(inFile, 1);
                    mySeries_2 = new XYChart.Series<>(mySpectrum.getSeriesData("lin"));
                    break;
                case "TDRTSI":
                    mySpectrum = TNE_Spectrum.getTSI("TDRV");
                    mySeries_1 = new XYChart.Series<>(mySpectrum.getSeriesData("lin"));
                    mySpectrum = TNE_Spectrum.getTSI("TDRL");
                    mySeries_2 = new XYChart.Series<>(mySpectrum.getSeriesData("lin"));
                    break;
                case "mobv":
                case "mobl":
                    TNE_Complex Ycomplex;
                    while (tempBuff != null) {

                        String[] fields = tempBuff.split(FieldDelimiter, -1); //,-1 prevents trailing empty strings being ignored.
                        String myX = fields[0]; //freq
                        String myY;
                        if (resultType.equals("mobl")) {
                            if (inFile.getName().equals("roll_cfrs.csv")) {
                                myY = fields[2];
                            } else {
                                myY = fields[3];
                            }
                        } else {
                            myY = fields[1];
                        }

                        if (!myY.equals("NaN")) {

                            Ycomplex = TNE_Complex.parseComplex(myY);

                            Double myXnum = Double.parseDouble(myX);

                            myFreqs.add(myXnum);
                            myVals.add(Ycomplex.mod());
                            myVals2.add(Ycomplex.getArg());
                        }

                        tempBuff = br.readLine();

                    }

                    mySpectrum = new TNE_Spectrum(myFreqs, myVals);;
                    mySeries_1 = new XYChart.Series<>(mySpectrum.getSeriesData("lin"));
                    mySpectrum = new TNE_Spectrum(myFreqs, myVals2);
                    mySeries_2 = new XYChart.Series<>(mySpectrum.getSeriesData("lin"));

                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
            }
        }

        if ((myLAeq != null) && (myStart != null)) { // calculate myLAE
            myLAE = myLAeq + 10 * Math.log10(myEnd - myStart);
        }

        initialiseSeries(resultType, mySeries_2, mySeries_1, myLAeq, myLAmax, myLAE, sitFolder, colorInt, chartLegend, chartInspector, seriesName, seriesClass);

    }

}
