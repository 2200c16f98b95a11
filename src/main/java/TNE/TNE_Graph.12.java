package TNE;
import java.io.File;
import java.net.URI;
import java.net.URL;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.chart.ValueAxis;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Callback;

public class TNE_Graph
{
    // Classes
        // Time and frequency value pair
        public static class TNE_timefreqValue
        {
            int t;
            int f;

            TNE_timefreqValue(int t, int f)
            {
                this.t = t;
                this.f = f;
            }
        } 
        
        // Chart Legend
        public static class TNE_LegendListItem
        {
            public String legName;
            public TNE_series[] series;

            public TNE_LegendListItem(String legName, TNE_series[] series)
            {
                this.legName = legName;
                this.series = series;
            }
            
            @Override
            public String toString()
            {
                return this.legName;
            }
        }
        static boolean TNElegend_maintainColours = false;
        static boolean[] TNElegend_text_TDR = {true, true, true, true}; 
        static boolean[] TNElegend_text_mob = {true, true, true, true}; 
        static boolean[] TNElegend_text_rolling = {true, true, true, true};
        static boolean[] TNElegend_text_rollingpower = {true, true, true, true};
        static boolean[] TNElegend_text_extnoise = {true, true, true, true};
        
        private static void initialiseLegend(final ListView<TNE_LegendListItem> myLegend, String cat1, String cat2, String cat3, String cat4, final String resultType)
        {
            myLegend.getItems().clear();
            
            final ContextMenu legendContextMenu = new ContextMenu();
            final CheckMenuItem legendContextMenu_maintainColours = new CheckMenuItem("Maintain colours");
            legendContextMenu_maintainColours.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    TNElegend_maintainColours = legendContextMenu_maintainColours.isSelected();
                    TNE_Graph.refreshResults();
                }
            }); 
            MenuItem legendContextMenu_showhidePoints = new MenuItem("Show/hide line markers");
            legendContextMenu_showhidePoints.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    showhideDatapoints(myLegend, resultType);
                }
            });
            Menu legendContextMenu_textOptions = new Menu("Text display");
            final CheckMenuItem legendContextMenu_disp1 = new CheckMenuItem(cat1);
            final CheckMenuItem legendContextMenu_disp2 = new CheckMenuItem(cat2);
            final CheckMenuItem legendContextMenu_disp3 = new CheckMenuItem(cat3);
            final CheckMenuItem legendContextMenu_disp4 = new CheckMenuItem(cat4);            
            switch (resultType)
            {
                case "TDR":
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_TDR[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_TDR[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });                    
                    legendContextMenu_disp1.setSelected(TNElegend_text_TDR[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_TDR[1]);
                    break;
                case "rollingpower":
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rollingpower[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rollingpower[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });                    
                    legendContextMenu_disp3.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rollingpower[2] = legendContextMenu_disp3.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });                    
                    legendContextMenu_disp1.setSelected(TNElegend_text_rollingpower[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_rollingpower[1]);
                    legendContextMenu_disp3.setSelected(TNElegend_text_rollingpower[2]);
                    break;                
                case "rolling":
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rolling[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rolling[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp3.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rolling[2] = legendContextMenu_disp3.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp4.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rolling[3] = legendContextMenu_disp4.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp1.setSelected(TNElegend_text_rolling[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_rolling[1]);
                    legendContextMenu_disp3.setSelected(TNElegend_text_rolling[2]);
                    legendContextMenu_disp4.setSelected(TNElegend_text_rolling[3]);
                    break;
                case "mob":
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_mob[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_mob[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp3.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_mob[2] = legendContextMenu_disp3.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp4.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_mob[3] = legendContextMenu_disp4.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp1.setSelected(TNElegend_text_mob[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_mob[1]);
                    legendContextMenu_disp3.setSelected(TNElegend_text_mob[2]);
                    legendContextMenu_disp4.setSelected(TNElegend_text_mob[3]);
                    break;                    
                default: // extnoise
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_extnoise[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_extnoise[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp3.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_extnoise[2] = legendContextMenu_disp3.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp4.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_extnoise[3] = legendContextMenu_disp4.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp1.setSelected(TNElegend_text_extnoise[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_extnoise[1]);
                    legendContextMenu_disp3.setSelected(TNElegend_text_extnoise[2]);
                    legendContextMenu_disp4.setSelected(TNElegend_text_extnoise[3]);
                    break;
            }
            legendContextMenu_maintainColours.setSelected(TNElegend_maintainColours);
            
            if (cat1 != null)
                legendContextMenu_textOptions.getItems().add(legendContextMenu_disp1);
            if (cat2 != null)
                legendContextMenu_textOptions.getItems().add(legendContextMenu_disp2);
            if (cat3 != null)
                legendContextMenu_textOptions.getItems().add(legendContextMenu_disp3);
            if (cat4 != null)
                legendContextMenu_textOptions.getItems().add(legendContextMenu_disp4);
          
            legendContextMenu.getItems().addAll(legendContextMenu_maintainColours, legendContextMenu_showhidePoints, legendContextMenu_textOptions);

            myLegend.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event)
                {
                    if (MouseButton.SECONDARY.equals(event.getButton()))
                        legendContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                }
            });
            
            myLegend.setCellFactory(new Callback<ListView<TNE_LegendListItem>, ListCell<TNE_LegendListItem>>()
            {   @Override public ListCell<TNE_LegendListItem> call(ListView<TNE_LegendListItem> listView){return new TNE_LegendListCell();} });
            myLegend.getStyleClass().add("TNE_chartLegend_list");
        }
    
    // Functions
        // Scale y-axis to a sensible maximum (nearest 10, with minor offset so peak doesn't touch axis)
        public static void scaleYaxis(final ValueAxis<Number> myAxis, TNE_seriesBounds myBounds)
        {
            scaleYaxis(myAxis, 70.0, myBounds.maxVal_Y.doubleValue());
        }
        
        public static void scaleYaxis(final ValueAxis<Number> myAxis, double viewRange, double dataMax)
        {
            //Create a new Double
            Double nearestNumber = 10.0;

            //Turn off auto ranging
            myAxis.setAutoRanging(false);
            
            //Set max and min
            Double roundedMax = nearestNumber*Math.round((dataMax+7.0d)/nearestNumber);
            myAxis.setUpperBound(roundedMax);
            myAxis.setLowerBound(roundedMax-viewRange);
        }
    
        // Function to play WAV file through computer speakers
        public static void playWAV(File wavFile)
        {
            String fileURL = null;
            
            URI myURI = null;
            URL myURL = null;
            
            try
            {
                myURI = wavFile.toURI();
                myURL = myURI.toURL();
                fileURL = myURL.toString();                  
            }
            catch (Exception e1) {}

            if (TrainNoiseExpert.TNEcontroller.TNE_mediaplayer != null)
                TrainNoiseExpert.TNEcontroller.TNE_mediaplayer.stop();    
            Media media = new Media(fileURL);
            TrainNoiseExpert.TNEcontroller.TNE_mediaplayer = new MediaPlayer(media);
            TrainNoiseExpert.TNEcontroller.TNE_mediaplayer.setAutoPlay(true);
            TrainNoiseExpert.TNEcontroller.TNE_mediaplayer.setOnEndOfMedia(new Runnable() {
                        @Override public void run(){ TrainNoiseExpert.TNEcontroller.TNE_mediaplayer.dispose(); };
                    });
        }
        
    // Source Treeview
        public static void initialiseSourceTreeView(final TreeView<TNE_CheckBoxTreeItem> myTreeView, final AnchorPane myAnchorPane, String rootName, final String selectionHandle)
        {  
            myAnchorPane.getChildren().add(myTreeView);
            AnchorPane.setTopAnchor(myTreeView,0.0);
            AnchorPane.setRightAnchor(myTreeView,0.0);
            AnchorPane.setBottomAnchor(myTreeView,0.0);
            AnchorPane.setLeftAnchor(myTreeView,0.0);
            
            myTreeView.setRoot(new TreeItem(rootName));
            myTreeView.setShowRoot(false);

            myTreeView.setCellFactory(new Callback<TreeView<TNE_CheckBoxTreeItem>, TreeCell<TNE_CheckBoxTreeItem>>() {
                @Override
                public TreeCell<TNE_CheckBoxTreeItem> call(TreeView<TNE_CheckBoxTreeItem> treeView)
                {
                    return new TNE_CheckBoxTreeCell(selectionHandle);
                }
            });
            
            ContextMenu sourceContextMenu = new ContextMenu();
               
            MenuItem sourceContextMenu_selectAll = new MenuItem("Select all");
            sourceContextMenu_selectAll.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    TNE_Graph.setPlotSelection(myTreeView, selectionHandle+"_all");
                    FavRecs.use = false;
                    myTreeView.refresh();
                }
            }); 
            MenuItem sourceContextMenu_selectNone = new MenuItem("Select none");
            sourceContextMenu_selectNone.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    TNE_Graph.setPlotSelection(myTreeView, selectionHandle+"_none");
                    FavRecs.use = false;
                    myTreeView.refresh();
                }
            });
          
            sourceContextMenu.getItems().addAll(sourceContextMenu_selectAll, sourceContextMenu_selectNone);

            myTreeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event)
                {
                    if (MouseButton.SECONDARY.equals(event.getButton()))
                        sourceContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                }
            });
        }
    
        static FavouriteReceivers FavRecs = new FavouriteReceivers();

    // Other
        // Function to display any number to the desired number of significant digits
        public static String signifDigits(double x, int n)
        {    
            int order = 1 + (int) Math.floor(Math.log10(x));
            int dp = n - order;
            if (dp < 0)
                dp = 0;
            return String.format("%." + dp + "f", x);
        }  

        // Close plot editing window if user hits <Return> or <Escape>
        private static void closeOnEnterOrEscape(final Dialog plotDialog, final ButtonType closeBtn, KeyEvent event)
        {
            if ((event.getCode() == KeyCode.ENTER) || (event.getCode() == KeyCode.ESCAPE))
                plotDialog.setResult(closeBtn);
        }
}
