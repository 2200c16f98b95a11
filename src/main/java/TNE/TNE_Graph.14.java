package TNE;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class TNE_Graph {
    static ToggleGroup contChartSitRadios = new ToggleGroup();
    static ToggleGroup contChartRecRadios = new ToggleGroup();
    static TNE_Axis ExtTimeXaxis = new TNE_Axis("X");
    public static String lastResultFolderName;
    static FavouriteReceivers FavRecs = new FavouriteReceivers();
    private static Menu chartContextMenu_trainimage;
    
    
    public static class TNE_CheckBoxTreeCell extends TreeCell<TNE_CheckBoxTreeItem> {
        String selectionHandle = null;

        public TNE_CheckBoxTreeCell() {
            getStyleClass().add("TNE_CheckBoxTreeCell");
        }
        
        public TNE_CheckBoxTreeCell(String selectionHandle) {
            getStyleClass().add("TNE_CheckBoxTreeCell");
            this.selectionHandle = selectionHandle;
        }

        public String getString() {
            return getItem() == null ? "" : getItem().toString();
        }

        @Override
        public void updateItem(TNE_CheckBoxTreeItem item, boolean empty) {
            super.updateItem(item, empty);
            styleProperty().unbind();
            if(!empty && (item != null)) {
                CheckBox myCheckBox = new CheckBox();
                myCheckBox.setSelected(item.getSelected());
                
                this.styleProperty().bind((ObservableValue) item.cellStyle);
                
                boolean hasAuralisation = false;
                File wavFile = null;
                if(item.recFolderName!=null){
                    wavFile=new File(TrainNoiseExpert.TNE_projectPath+"/Results/"+lastResultFolderName+"/ExtNoise/"+item.recFolderName[0]+"/Auralisation/"+item.recFolderName[1]+".wav");
                    hasAuralisation = wavFile.exists();
                    TreeView<TNE_CheckBoxTreeItem> myTreeView = super.getTreeView();
                    
                    final ContextMenu receiverContextMenu = new ContextMenu();
                    MenuItem receiverContextMenu_selectAll = new MenuItem("Select all");
                    receiverContextMenu_selectAll.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            setPlotSelection(myTreeView, selectionHandle+"_all");
                            myTreeView.refresh();
                        }
                    });
                    MenuItem receiverContextMenu_selectNone = new MenuItem("Select none");
                    receiverContextMenu_selectNone.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            setPlotSelection(myTreeView, selectionHandle+"_none");
                            myTreeView.refresh();
                        }
                    });
                    MenuItem receiverContextMenu_addFav = new MenuItem("Add to favourites", new FXMLDocumentController.menuIcon("\uf067"));
                    receiverContextMenu_addFav.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            FavRecs.add(item.label);
                        }
                    });
                    MenuItem receiverContextMenu_removeFav = new MenuItem("Remove from favourites", new FXMLDocumentController.menuIcon("\uf068"));
                    receiverContextMenu_removeFav.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            FavRecs.remove(item.label);
                        }
                    });
                    MenuItem receiverContextMenu_clearFav = new MenuItem("Clear favourites", new FXMLDocumentController.menuIcon("\uf00d"));
                    receiverContextMenu_clearFav.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            FavRecs.clear();
                        }
                    });
                    receiverContextMenu_clearFav.disableProperty().bind((ObservableValue) FavRecs.size.isEqualTo(0));
                    MenuItem receiverContextMenu_selectFav = new MenuItem("Select all favourites", new FXMLDocumentController.menuIcon("\uf004"));
                    receiverContextMenu_selectFav.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            FavRecs.select(myTreeView);
                        }
                    });
                    receiverContextMenu_selectFav.disableProperty().bind((ObservableValue) FavRecs.size.isEqualTo(0));

                    BooleanBinding bb_match = Bindings.createBooleanBinding(()
                            -> FavRecs.ReceiverList.contains(item.label),
                            FavRecs.ReceiverList);
                    BooleanBinding bb_nomatch = Bindings.createBooleanBinding(()
                            -> !FavRecs.ReceiverList.contains(item.label),
                            FavRecs.ReceiverList);
                    
                    receiverContextMenu_removeFav.disableProperty().bind((ObservableValue) bb_nomatch);
                    receiverContextMenu_addFav.disableProperty().bind((ObservableValue) bb_match);
                    receiverContextMenu.getItems().addAll(receiverContextMenu_selectAll,
                            receiverContextMenu_selectNone, new SeparatorMenuItem(),
                            receiverContextMenu_addFav,receiverContextMenu_removeFav,
                            receiverContextMenu_clearFav,receiverContextMenu_selectFav
                    );
                    

                    this.setOnMouseClicked(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent event) {
                            if (MouseButton.SECONDARY.equals(event.getButton())) {
                                receiverContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                                event.consume();
                            }
                        }
                    });
                }
                if(!hasAuralisation){
                    setText(getString());
                    setGraphic(myCheckBox);
                }
                else{
                    Label myFieldT = new Label();
                    myFieldT.setText(getString());
                    Button myFieldP = new Button("", new FXMLDocumentController.menuIcon("\uf04b",12));
                    Button myFieldS = new Button("", new FXMLDocumentController.menuIcon("\uf15b",12));
                    
                    myFieldP.setPadding(new Insets(0));
                    myFieldS.setPadding(new Insets(0));
                    myFieldP.setPrefWidth(22);
                    myFieldP.setMaxWidth(22);
                    myFieldP.setMinWidth(22);
                    myFieldS.setPrefWidth(22);
                    myFieldS.setMaxWidth(22);
                    myFieldS.setMinWidth(22);
                    myFieldP.setPrefHeight(18);
                    myFieldP.setMaxHeight(18);
                    myFieldP.setMinHeight(18);
                    myFieldS.setPrefHeight(18);
                    myFieldS.setMaxHeight(18);
                    myFieldS.setMinHeight(18);
                    myFieldT.setPrefWidth(85);
                    myFieldT.setMaxWidth(85);
                    myFieldT.setMinWidth(85);
                    HBox myFieldH = new HBox();
                    myFieldH.getChildren().addAll(myCheckBox,myFieldT,myFieldS,myFieldP);
                    myFieldH.setSpacing(2.0);
                    setGraphic(myFieldH);
                    
                    Tooltip myTooltipP = new Tooltip("Play auralisation");
                    myFieldP.setTooltip(myTooltipP);
                    Tooltip myTooltipS = new Tooltip("Go to auralisation file");
                    myFieldS.setTooltip(myTooltipS);
                    final File auralFile = wavFile;
                    
                    myFieldP.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent e) {
                            playWAV(auralFile);
                        }
                    });
                    myFieldS.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent e) {
                            try {
                                Runtime.getRuntime().exec("explorer.exe /select,"+auralFile.getPath());
                            } catch (IOException ei) {
                                FXMLDocumentController.TNEprint("Problem opening file", "red");
                            }
                        }
                    });
                }

                myCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
                        item.setSelected(newValue);
                    }
                });

            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }
    public static class TNE_RadioTreeCell extends TreeCell<TNE_RadioTreeItem> {
    public String getString() {
        return getItem() == null ? "" : getItem().toString();
    }

    @Override
    public void updateItem(TNE_RadioTreeItem item, boolean empty) {
        super.updateItem(item, empty);
        if(!empty && (item != null)) {
            setText(getString());
            RadioButton myRadioButton = new RadioButton();
            myRadioButton.setSelected(item.getSelected());
            if(item.radioButtonRecID==null){
                myRadioButton.setToggleGroup(contChartSitRadios);
            }
            else{
                myRadioButton.setToggleGroup(contChartRecRadios);
            }
            setGraphic(myRadioButton);
            myRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() {
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
                    if(newValue){
                        item.setSelected(true);
                        for(TreeItem<TNE_RadioTreeItem> eachItem : TNE_RadioTreeCell.this.getTreeView().getRoot().getChildren()){
                            if(item != eachItem.getValue()){
                                TNE_RadioTreeItem itemEach = eachItem.getValue();
                                itemEach.setSelected(false);
                            }
                        }
                        plotContributions(item.resultsFolder, item.resultMetric, item.radioButtonSitID, item.radioButtonRecID);
                    }
                }
            });
        } else {
            setGraphic(null);
            setText(null);
        }
    }

}
    public static class TNE_RadioTreeItem {
        String radioLabel;
        String radioButtonSitID;
        String radioButtonRecID;
        String resultMetric;
        File resultsFolder;
        boolean Selected = false;
        
        public TNE_RadioTreeItem(String radioLabel, String radioButtonSitID,String radioButtonRecID, String resultMetric, File resultsFolder) {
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
            return radioLabel;
        }
    }
    
    public static class TNE_CheckBoxTreeItem {
        public String[] cssList;
        public String label;
        public String checkID;
        SimpleStringProperty cellStyle = new SimpleStringProperty();
        public boolean Selected;
        private String selectionKey = "";
        public String[] recFolderName = null;

        public TNE_CheckBoxTreeItem() { }

        public TNE_CheckBoxTreeItem(String myString) {
            this.label = myString;
            this.checkID = myString;
            this.Selected = true;
        }
        
        public TNE_CheckBoxTreeItem(String myLabel, String myID, String[] cssList, String selectionKey) {
            this.label = myLabel;
            this.checkID = myID;
            this.Selected = true;
            this.cssList = cssList;
            this.selectionKey = selectionKey;
        }
        
        public TNE_CheckBoxTreeItem(String myLabel, String myID, String[] cssList, String[] recFolderName,  String selectionKey) {
            this.label = myLabel;
            this.checkID = myID;
            this.Selected = true;
            this.cssList = cssList;
            this.recFolderName = recFolderName;
            this.selectionKey = selectionKey;
        }
        
        public String[] getCssList() {
            return cssList;
        }
        public void setCssList(String[] myString) {
          this.cssList = myString;
        }
        public void setSelected(boolean myBoo) {
          this.Selected = myBoo;
        }
        public boolean getSelected() {
          return Selected;
        }
        public String getString() {
            return toString();
        }
        @Override
        public String toString() {
            return label;
        }
        
        public void setCheckSelection(String plotSelection){
            if(plotSelection==null){
                return;
            }
            if(plotSelection.equals(this.selectionKey+"_all")){
                this.setSelected(true);
            }
            else if (plotSelection.equals(this.selectionKey+"_none")){
                this.setSelected(false);
            }
            else if (plotSelection.equals("Favourites")){
                this.setSelected(FavRecs.match(this.label));
            }
        }
        
    }
    
    public static class inputData_plotDataPoint{
        private SimpleStringProperty xVal;
        private SimpleStringProperty yVal;
        private inputData_plotDataPoint(String xVal, String yVal) {
            this.xVal = new SimpleStringProperty(xVal);
            this.yVal = new SimpleStringProperty(yVal);
        }
        public String getXVal() {
            return xVal.get();
        }
        public String getYVal() {
            return yVal.get();
        }
        public void setXVal(String xVal) {
            this.xVal.set(xVal);
        }
        public void setYVal(String yVal) {
            this.yVal.set(yVal);
        }
    }
    public static class inputData_plotDataPoint2{
        private SimpleStringProperty xVal;
        private SimpleStringProperty y1Val;
        private SimpleStringProperty y2Val;
        private inputData_plotDataPoint2(String xVal, String y1Val, String y2Val) {
            this.xVal = new SimpleStringProperty(xVal);
            this.y1Val = new SimpleStringProperty(y1Val);
            this.y2Val = new SimpleStringProperty(y2Val);
        }
        public String getXVal() {
            return xVal.get();
        }
        public String getY1Val() {
            return y1Val.get();
        }
        public String getY2Val() {
            return y2Val.get();
        }
        public void setXVal(String xVal) {
            this.xVal.set(xVal);
        }
        public void setY1Val(String y1Val) {
            this.y1Val.set(y1Val);
        }
        public void setY2Val(String y2Val) {
            this.y2Val.set(y2Val);
        }
    }
    
    private static class FavouriteReceivers{
        public SimpleListProperty<String> ReceiverList ;
        public boolean use = false;
        public SimpleIntegerProperty size = new SimpleIntegerProperty();
        
        FavouriteReceivers(){
            ObservableList<String> observableList = FXCollections.observableArrayList(new ArrayList());
            ReceiverList = new SimpleListProperty(observableList);
        }
        public void add(String addString){
            ReceiverList.add(addString);
            size.set(ReceiverList.size());
            use = true;
        }
        public void remove(String removeString){
            ReceiverList.remove(removeString);
            size.set(ReceiverList.size());
            use = (ReceiverList.size()>0);
        }
        public void clear(){
            ReceiverList.clear();
            size.set(ReceiverList.size());
            use = false;
        }
        
        public void select(TreeView<TNE_CheckBoxTreeItem> myTreeView){
            setPlotSelection(myTreeView, "Favourites");
            myTreeView.refresh();
            use = true;
        }
        
        boolean match(String matchString){
            for(String eachString : ReceiverList){
                if(matchString.equals(eachString)){return true;}
            }
            return false;
        }
    }
    private static class TNE_trainImages{
        public ArrayList<trainImage> images;
        
        TNE_trainImages(){
            images = new ArrayList<>();
            TrainNoiseExpert.TNEcontroller.timeChart_trainPane.widthProperty().addListener((observable, oldValue, newValue) -> {
                refresh();
            });
        }
        
        trainImage activeImage = null;
        public void refresh(){
            if(activeImage==null){
                return;
            }
            double tempUpper = ExtTimeXaxis.axis.getUpperBound();
            double tempLower = ExtTimeXaxis.axis.getLowerBound();
            double axisLength_t = tempUpper -tempLower;

            // scale the image so the train length matches its duration on the time axis
            double trainImageWidth = TrainNoiseExpert.TNEcontroller.timeChart_trainPane.getWidth()*(activeImage.trainLength_t/(axisLength_t));
            activeImage.trainImageView.setFitWidth(trainImageWidth);
            activeImage.trainImageView.setTranslateX(TrainNoiseExpert.TNEcontroller.timeChart_trainPane.getWidth()*((activeImage.mid_time - tempLower)/(tempUpper-tempLower)) - trainImageWidth/2);
        }
        
        public void set(trainImage setImage){
            activeImage = setImage;
            TrainNoiseExpert.TNEcontroller.timeChart_trainPane.getChildren().clear();
            if(setImage==null){
                return;
            }
            TrainNoiseExpert.TNEcontroller.timeChart_trainPane.getChildren().add(activeImage.trainImageView);
            refresh();
        }
        public void add(String sitName, File imageFile, double trainSpeed, double mid_time){
            trainImage ti = new trainImage(sitName, imageFile, trainSpeed, mid_time);
            images.add(ti);
        }
        public void update(){
            if(activeImage!=null){
                //check if activeImage sitName matches any sitName in the items
                for(trainImage ti : images){
                    if(ti.sitName.equals(activeImage.sitName)){
                        return;
                    }
                }
                //If none of the itemNames match, set activeImage to the first item in the items.
                if(images.size()>0){
                    activeImage = images.get(0);
                }
                else{
                    activeImage = null;
                }
                
            }
            set(activeImage);
        }
        public void updateMenu(){
            chartContextMenu_trainimage.getItems().clear();
            ToggleGroup toggleGroup = new ToggleGroup();
            RadioMenuItem chartContextMenu_trainimage_none = new RadioMenuItem("None");
            chartContextMenu_trainimage_none.setSelected(true);
            chartContextMenu_trainimage_none.setToggleGroup(toggleGroup);
            chartContextMenu_trainimage_none.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    set(null);
                }
            });
            chartContextMenu_trainimage.getItems().addAll(chartContextMenu_trainimage_none,new SeparatorMenuItem());

            for(trainImage ei:images){
                RadioMenuItem item = new RadioMenuItem(ei.sitName);
                item.setToggleGroup(toggleGroup);
                item.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent e) {
                        set(ei);
                    }
                });
                chartContextMenu_trainimage.getItems().add(item);
                if(activeImage!=null){
                    if(ei.sitName.equals(activeImage.sitName)){
                        item.setSelected(true);
                    }
                }
                
            }
        }
        
        private class trainImage{
            String sitName;
            ImageView trainImageView;
            double trainLength_t;
            double mid_time;
            trainImage(String sitName, File imageFile, double trainSpeed, double mid_time){
                this.sitName = sitName;
                this.mid_time = mid_time;
                InputStream iS = null;
                try {
                    iS = new FileInputStream (imageFile);
                    Image image = new Image (iS);

                    trainImageView = new ImageView (image);

                    trainImageView.setPreserveRatio(true);
                    // crop the top of the image
                    double ycrop = 70;
                    Rectangle2D cropRect = new Rectangle2D(0,ycrop,image.getWidth(),image.getHeight()-ycrop);
                    trainImageView.setViewport(cropRect);
                    
                    double trainLength_px = image.getWidth()-20d;
                    double trainLength_m = trainLength_px/FXMLDocumentController.scaleFactor;
                    trainSpeed = trainSpeed/3.6; // kph to m/s
                    trainLength_t = trainLength_m/trainSpeed;
                } catch (IOException ex) {

                }finally {
                    try { 
                        if (iS != null) { 
                            iS.close(); 
                        } 
                    } catch (IOException e) {}
                }
                
                
            }
            
        }
        
    }
}
