package TNE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;

public class TNE_Graph {

  static boolean finishedPlotting = false;
  static String currentContCategory = null;
  static String currentContItem = null;

  static TNE_Axis ContSummaryYaxis = new TNE_Axis("Y");
  static TNE_Axis ContDetailedYaxis = new TNE_Axis("Y");

  public static class TNE_contLegendListItem {

    public String legName;
    public Color seriesColor;

    public TNE_contLegendListItem(String legName, Color seriesColor) {
      this.legName = legName;
      this.seriesColor = seriesColor;
    }

    @Override
    public String toString() {
      return legName;
    }
  }

  public static class TNE_RadioTreeItem {

    String radioLabel;
    String radioButtonSitID;
    String radioButtonRecID;
    String resultMetric;
    File resultsFolder;
    boolean Selected = false;

    public TNE_RadioTreeItem(String radioLabel, String radioButtonSitID, String radioButtonRecID, String resultMetric, File resultsFolder) {
      this.radioLabel = radioLabel;
      this.radioButtonSitID = radioButtonSitID;
      this.radioButtonRecID = radioButtonRecID;
      this.resultMetric = resultMetric;
      this.resultsFolder = resultsFolder;
    }

    public boolean getSelected() {
      return Selected;
    }

    public void setSelected(boolean Selected) {
      this.Selected = Selected;
    }

    public String getString() {
      return toString();
    }

    @Override
    public String toString() {
      return this.radioLabel;
    }
  }

  private static boolean skipCheckItem(TreeItem<TNE_CheckBoxTreeItem> myCheck) {
    boolean skip = false;
    while (myCheck != null) {
      if (myCheck.getParent() == null) {
        break;
      }
      if (myCheck.getValue().getSelected() == false) {
        skip = true;
        break;
      }
      myCheck = myCheck.getParent();
    }
    return skip;
  }

  private static TreeItem<TNE_CheckBoxTreeItem> get_or_create_treeItem(TreeItem<TNE_CheckBoxTreeItem> childItem, TreeItem<TNE_CheckBoxTreeItem> parentItem, boolean defaultSkip) {
    if (!isInParent(childItem, parentItem)) {
      parentItem.getChildren().add(childItem);
      childItem.getValue().setSelected(!defaultSkip);
    } else {
      childItem = getInParent(childItem, parentItem);
    }
    return childItem;
  }

  public static void plotContributions(File resultsFolder, String resultMetric, String replotSit, String replotRec) {

    finishedPlotting = false;
    if (replotRec == null) {//reset current category if not replotting
      currentContCategory = "Total";
      currentContItem = "Train";
    }

    FXMLDocumentController.TNEprint("Plotting contributions...");

    if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")) {
      TrainNoiseExpert.TNEcontroller.TNE_contChart_ylabel.setText("Sound pressure level, L" + FXMLDocumentController.subscript("Aeq,Tp") + " (dBA re 2 x 10" + FXMLDocumentController.superscript("-5") + " Pa)");
    } else {
      TrainNoiseExpert.TNEcontroller.TNE_contChart_ylabel.setText("Sound pressure level, L" + FXMLDocumentController.subscript("eq,Tp") + " (dB re 2 x 10" + FXMLDocumentController.superscript("-5") + " Pa)");
    }

    if (replotSit == null) {
      initialiseContCharts();
    } else {
      initialiseContChart_Top();
      initialiseContChart_Bottom();
      initialiseContLegend();
      if (replotRec == null) {
        initialiseContChartReceivers();
      }
    }

    //plot the results
    File contSitFolder = null;
    File contRecFolder = null;
    //first set the situations
    File[] sitFolders = resultsFolder.listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.isDirectory() && f.getName().matches("\\d{4}_.*");
      }
    });
    int sitCount = 0;
    for (File sitFolder : sitFolders) {
      sitCount++;
      //get the name of the situation
      String thisSitFullName = sitFolder.getName();
      String thisSitName = sitFolder.getName().substring(5);
      thisSitName = thisSitName.replace("kph", "km/h");

      TreeItem<TNE_RadioTreeItem> rt1 = new TreeItem<>(new TNE_RadioTreeItem(thisSitName, thisSitFullName, null, resultMetric, resultsFolder));

      if (replotSit != null) {
        if (thisSitFullName.equals(replotSit)) {
          contSitFolder = sitFolder;
          break;
        }
      } else {
        //and add this item to the radio button tree view
        TrainNoiseExpert.TNEcontroller.contSourceData_treeView.getRoot().getChildren().add(rt1);

        //always set the first situation folder to be selected
        if (sitCount == 1) {
          contSitFolder = sitFolder;
          ((TNE_RadioTreeItem) rt1.getValue()).setSelected(true);
        }
      }
    }

    //now set the receivers
    File[] recFolders = new File(contSitFolder, "Contributions").listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.isDirectory() && (f.getName().matches("\\d{4}_.*") || f.getName().equals("Average") || f.getName().contains("LpUnit"));
      }
    });
    int recCount = 0;
    for (File recFolder : recFolders) {
      recCount++;
      //get the name of the receiver
      String thisRecFullName = recFolder.getName();
      String thisRecName = null;
      switch (recFolder.getName()) {
        case "Average":
          thisRecName = "Average";
          break;
        case "LpUnit":
          thisRecName = "LpUnit";
          break;
        case "LpUnit_upper":
          thisRecName = "LpUnit_upper";
          break;
        default:
          thisRecName = recFolder.getName().substring(5);
          break;
      }

      TreeItem<TNE_RadioTreeItem> rt1 = new TreeItem<>(new TNE_RadioTreeItem(thisRecName, contSitFolder.getName(), thisRecFullName, resultMetric, resultsFolder));

      if (replotRec != null) {
        //and get the receiver if replotting
        if (thisRecFullName.equals(replotRec)) {
          contRecFolder = recFolder;
        }
      } else {
        //and add this item to the radio button tree view
        TrainNoiseExpert.TNEcontroller.contReceivers_treeView.getRoot().getChildren().add(rt1);

        if ((recCount == 1 && !(new File(contSitFolder, "Contributions/LpUnit")).exists()) || (thisRecName.equals("LpUnit"))) {//select "LpUnit" if it exists, otherwise the first receiver
          contRecFolder = recFolder;
          ((TNE_RadioTreeItem) rt1.getValue()).setSelected(true);
        }
      }
    }

    //and finally plot the results from the chosen situation/source/receiver
    File contSummaryFile = new File(contRecFolder, "summary.csv");
    File contDetailedFile = new File(contRecFolder, "detailed.csv");

    if (contSummaryFile.exists()) {
      //extract the contribution data
      FileReader fr = null;
      BufferedReader br = null;
      try {
        fr = new FileReader(contSummaryFile.getPath());
        br = new BufferedReader(fr);
        String tempBuff = br.readLine();

        XYChart.Series contSeries = new XYChart.Series();
        //"Category", "Item Name", "Item Metric", "Item Value"
        int seriesColorIndex = 0;
        ArrayList<String> myItems = new ArrayList<>();
        while (tempBuff != null) {
          String[] fields = tempBuff.split(",", -1);
          String contCategory = fields[0];
          String contItem = fields[1];
          String contMetric = fields[2];
          String contValue;
          if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")) {
            contValue = fields[3];
          } else {
            //manually calculate the overall value
            ArrayList<Double> sitFreqs = TNE_Calcs.freqsFromFile(new File(contSitFolder, "freq.csv"));
            ArrayList<Double> myFreqs = new ArrayList<>();
            ArrayList<Double> myVals = new ArrayList<>();
            for (int i = 4; i < fields.length; i++) {
              String myY = fields[i];
              if (!myY.equals("-Inf")) {
                Double myXnum = sitFreqs.get(i - 4);
                Double myYnum = Double.parseDouble(myY);
                myFreqs.add(myXnum);
                myVals.add(myYnum);
              }
            }
            if (myVals.isEmpty()) {
              contValue = "-Inf";
            } else {
              TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals);
              contValue = Double.toString(mySpectrum.log10sum());
            }
          }

          //then check for duplicates and disambiguate
          if (!contItem.equals("Train")) {
            int myi = isInArray(myItems, contItem);
            if (myi == 0) {
              myItems.add(contItem);
              myi = myItems.size();
            }
            contItem = myi + ". " + contItem.substring(9);//remove "Vehicle: "
          }
          contSeries.setName(contCategory);

          //filter the results
          if (contMetric.equals(resultMetric) && !contValue.contains("-Inf")) {
            //then plot
            XYChart.Data myPoint = TNE_barDataPoint(contItem, Double.parseDouble(contValue), TNE_Color(seriesColorIndex, 19, 1, "bar"), contCategory, fields[1], resultMetric, contDetailedFile, "upper", (currentContCategory.equals(contCategory) && currentContItem.equals(fields[1])));
            contSeries.getData().add(myPoint);
          }
          //get the next line and add the series at the end of each category
          tempBuff = br.readLine();
          if (tempBuff == null) {
            TrainNoiseExpert.TNEcontroller.contChart_top.getData().add(contSeries);
            TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getItems().add(new TNE_contLegendListItem(contCategory, TNE_Color(seriesColorIndex, 19, 1, "bar")));
          } else {
            String[] fields2 = tempBuff.split(",", -1);
            if (!fields2[0].equals(contCategory)) {
              //plot a new series
              TrainNoiseExpert.TNEcontroller.contChart_top.getData().add(contSeries);
              TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getItems().add(new TNE_contLegendListItem(contCategory, TNE_Color(seriesColorIndex, 19, 1, "bar")));
              contSeries = new XYChart.Series();
              seriesColorIndex++;
            }
          }
          ContSummaryYaxis.dataBounds.update(contSeries);
        }//end while more lines
        br.close();
        fr.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    //now plot the detailed contributions for the indicated category
    plotDetailedContributions(currentContCategory, currentContItem, resultMetric, contDetailedFile);
    finishedPlotting = true;

  }

  public static void plotDetailedContributions(String contCatIn, String contItemIn, String resultMetric, File contDetailedFileIn) {

    initialiseContChart_Bottom();

    if (contCatIn == null) {
      contCatIn = "Total";
    }
    if (contItemIn == null) {
      contItemIn = "Train";
    }

    if (contDetailedFileIn.exists()) {
      //extract the contribution data
      FileReader fr = null;
      BufferedReader br = null;
      try {
        fr = new FileReader(contDetailedFileIn.getPath());
        br = new BufferedReader(fr);
        String tempBuff = br.readLine();
        int contCount = 0;
        XYChart.Series contSeries = new XYChart.Series();

        while (tempBuff != null) {
          String[] fields = tempBuff.split(",", -1);
          String contCategory = fields[0];
          String contVeh = fields[1];
          String contItem = fields[2];
          String contMetric = fields[3];
          String contValue;
          if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")) {
            contValue = fields[4];
          } else {
            //manually calculate the overall value
            File recFolder = contDetailedFileIn.getParentFile();
            File contFolder = recFolder.getParentFile();
            File contSitFolder = contFolder.getParentFile();
            ArrayList<Double> sitFreqs = TNE_Calcs.freqsFromFile(new File(contSitFolder, "freq.csv"));
            ArrayList<Double> myFreqs = new ArrayList<>();
            ArrayList<Double> myVals = new ArrayList<>();
            for (int i = 5; i < fields.length; i++) {
              String myY = fields[i];
              if (!myY.equals("-Inf")) {
                Double myXnum = sitFreqs.get(i - 5);
                Double myYnum = Double.parseDouble(myY);
                myFreqs.add(myXnum);
                myVals.add(myYnum);
              }
            }
            if (myVals.isEmpty()) {
              contValue = "-Inf";
            } else {
              TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals);
              contValue = Double.toString(mySpectrum.log10sum());
            }

          }

          //skip rail, wheel, sleeper and support items unless the "Rolling" category is shown
          boolean okToPlot = false;
          if (contCatIn.equals("Rolling") || (!contItem.contains("[Rail")
                  && !contItem.contains("[Wheel")
                  && !contItem.contains("[Sleeper")
                  && !contItem.contains("[Support"))) {
            okToPlot = true;
          }
          if (okToPlot) {
            Color catColor = TNE_Color(0);
            for (TNE_contLegendListItem myLegendItem : TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getItems()) {
              if (myLegendItem.legName.equals(contCategory)) {
                catColor = myLegendItem.seriesColor;
                break;
              }
            }

            if ((contCatIn.equals("Total") || contCatIn.equals(contCategory)) && (contItemIn.equals("Train") || contItemIn.equals(contVeh))) {//only plot items from the specified category and vehicle
              if (!contItem.contains("[Wheel_axial]") && !contItem.contains("[Wheel_radial]") && !contItem.contains("[Rail_vertical]") && !contItem.contains("[Rail_lateral]")) {//skip the rail_vert, rail_lat, wheel_axial and wheel_radial sub-items
                //filter the results
                if (contMetric.equals(resultMetric) && !contValue.contains("-Inf")) {
                  contCount++;
                  if (contCategory.equals("Rolling")) {
                    contItem = contItem.substring(5);
                  } else {
                    contItem = contItem.substring(14);
                  }
                  if (!contCatIn.equals("Rolling")) {//remove the " [Total]" suffix
                    contItem = contItem.replace(" [Total]", "");
                  }
                  contItem = contCount + ". " + contItem;

                  //then plot
                  contSeries.getData()
                          .add(TNE_barDataPoint(contItem, Double.parseDouble(contValue), catColor, contCategory, fields[2], resultMetric, null, "lower", false));
                }
              }
            }
          }
          //get the next line
          tempBuff = br.readLine();
          ContDetailedYaxis.dataBounds.update(contSeries);
        }
        //once all the data is read, add the series to the graph
        TrainNoiseExpert.TNEcontroller.contChart_bottom.getData().add(contSeries);

        //then format the subchart
        //then manually limit the width of the bars
        //first calculate the number of items to be plotted
        int seriesSize = contSeries.getData().size();
        //next select the relevant presets
        double minGapSize = 2;//used for many items - correlates with bar width minimum
        double maxGapSize = 50;//used for few items - correlates with bar width maximum
        int minGapLimit = 30;
        int maxGapLimit = 4;
        TrainNoiseExpert.TNEcontroller.contChart_bottom.setBarGap(0);//always zero
        if (seriesSize > minGapLimit) {
          TrainNoiseExpert.TNEcontroller.contChart_bottom.setCategoryGap(minGapSize);
        } else if (seriesSize < maxGapLimit) {
          TrainNoiseExpert.TNEcontroller.contChart_bottom.setCategoryGap(maxGapSize);
        } else {
          TrainNoiseExpert.TNEcontroller.contChart_bottom.setCategoryGap(maxGapSize - (((double) seriesSize - maxGapLimit) * (maxGapSize - minGapSize) / ((double) (minGapLimit) - maxGapLimit)));
        }
        currentContCategory = contCatIn;
        currentContItem = contItemIn;

        br.close();
        fr.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

  }
}
