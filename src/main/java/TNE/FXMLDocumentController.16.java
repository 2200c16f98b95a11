package TNE;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class FXMLDocumentController implements Initializable {

//<editor-fold defaultstate="collapsed" desc="initialise variables">
    @FXML
    public TreeView<TNE_DataCellItem> TNE_TreeView;
    public static boolean TNEproject_dirty = false;
    
    //currently selected tree item
    public TreeItem<TNE_DataCellItem> activeTreeItem = null;
    @FXML
    public TextArea runLog;
    @FXML
    private Label TNE_LAeqLabel;
    @FXML
    private Label TNE_LAmaxLabel;
    @FXML
    private Label TNE_LAeqValue;
    @FXML
    private Label TNE_LAmaxValue;
    @FXML
    private MenuItem openResultsReview_menubtn;
    @FXML
    private MenuItem TNEmenu_gotoFolder;

//</editor-fold>
    
    //CLASS TREE ITEM OPERATIONS
    public void renameTreeItems(String itemType, int myID, String myLabel) {
        for (TreeItem<TNE_DataCellItem> sitItem : TNE_TreeView.getRoot().getChildren()) {
            if (itemType.equals("Receiver")) {
                TreeItem<TNE_DataCellItem> recsItem = sitItem.getChildren().get(3);
                for (TreeItem<TNE_DataCellItem> recTypesItem : recsItem.getChildren()) {
                    for (TreeItem<TNE_DataCellItem> recItem : recTypesItem.getChildren()) {
                        if (recItem.getValue().dbID == myID) {
                            recItem.getValue().name.set(myLabel);
                        }
                    }
                }
            } else if (itemType.equals("Barrier")) {
                TreeItem<TNE_DataCellItem> envItem = sitItem.getChildren().get(2);
                for (TreeItem<TNE_DataCellItem> barItem : envItem.getChildren()) {
                    if (barItem.getValue().dbID == myID) {
                        barItem.getValue().name.set(myLabel);
                    }
                }
            } else {
                TreeItem<TNE_DataCellItem> trainItem = sitItem.getChildren().get(0);
                for (TreeItem<TNE_DataCellItem> vehItem : trainItem.getChildren()) {
                    if (itemType.equals("Vehicle")) {
                        if (vehItem.getValue().dbID == myID) {
                            vehItem.getValue().name.set(myLabel);
                        }
                    } else {
                        TreeItem<TNE_DataCellItem> sourcesItem = vehItem.getChildren().get(0);
                        switch (itemType) {
                            case "Wheelset":
                                sourcesItem = vehItem.getChildren().get(0);
                                break;
                            case "Point source":
                                sourcesItem = vehItem.getChildren().get(1);
                                break;
                            case "Line source":
                                sourcesItem = vehItem.getChildren().get(2);
                                break;
                            case "Area source":
                                sourcesItem = vehItem.getChildren().get(3);
                                break;
                            case "Box source":
                                sourcesItem = vehItem.getChildren().get(4);
                                break;
                        }
                        for (TreeItem<TNE_DataCellItem> sourceItem : sourcesItem.getChildren()) {
                            if (sourceItem.getValue().dbID == myID) {
                                sourceItem.getValue().name.set(myLabel);
                            }
                        }
                    }
                }
            }
        }
        TNE_TreeView.refresh();
    }
    
    public void enableTreeItems(String itemType, int myID, String myValue) {
        for (TreeItem<TNE_DataCellItem> sitItem : TNE_TreeView.getRoot().getChildren()) {
            if (itemType.equals("Barrier")) {
                TreeItem<TNE_DataCellItem> environmentItem = sitItem.getChildren().get(2);
                for (TreeItem<TNE_DataCellItem> barrierItem : environmentItem.getChildren()) {
                    if (barrierItem.getValue().dbID == myID) {
                        barrierItem.getValue().enabled.set(myValue.equalsIgnoreCase("true"));
                    }
                }
            } else if (itemType.equals("Situation")) {
                if (sitItem.getValue().dbID == myID) {
                    sitItem.getValue().enabled.set(myValue.equalsIgnoreCase("true"));
                }
            } else {
                TreeItem<TNE_DataCellItem> trainItem = sitItem.getChildren().get(0);
                for (TreeItem<TNE_DataCellItem> vehItem : trainItem.getChildren()) {
                    TreeItem<TNE_DataCellItem> sourcesItem = vehItem.getChildren().get(0);
                    switch (itemType) {
                        case "Wheelset":
                            sourcesItem = vehItem.getChildren().get(0);
                            break;
                        case "Point source":
                            sourcesItem = vehItem.getChildren().get(1);
                            break;
                        case "Line source":
                            sourcesItem = vehItem.getChildren().get(2);
                            break;
                        case "Area source":
                            sourcesItem = vehItem.getChildren().get(3);
                            break;
                        case "Box source":
                            sourcesItem = vehItem.getChildren().get(4);
                            break;
                    }
                    for (TreeItem<TNE_DataCellItem> sourceItem : sourcesItem.getChildren()) {
                        if (sourceItem.getValue().dbID == myID) {
                            sourceItem.getValue().enabled.set(myValue.equalsIgnoreCase("true"));
                        }
                    }
                }
            }
        }
        TNE_TreeView.refresh();
    }
    
    private boolean isFirst(TreeItem myTreeItem) {
        boolean isFirst;
        if (myTreeItem.previousSibling() == null) {
            isFirst = true;
        } else {
            isFirst = false;
        }
        return isFirst;
    }
    
    public boolean isLast(TreeItem myTreeItem) {
        boolean isLast;
        if (myTreeItem.nextSibling() == null) {
            isLast = true;
        } else {
            isLast = false;
        }
        return isLast;
    }
    
    private boolean isOnlyChild(TreeItem myTreeItem) {
        boolean isOnlyChild;
        if (myTreeItem.getParent().getChildren().size() == 1) {
            isOnlyChild = true;
        } else {
            isOnlyChild = false;
        }
        return isOnlyChild;
    }
    
    public boolean isInParent(TreeItem myTreeItem, TreeItem myParentItem) {
        boolean myB = false;
        for (int i = 0; i < myParentItem.getChildren().size(); i++) {
            if (myParentItem.getChildren().get(i).toString().equals(myTreeItem.toString())) {
                myB = true;
                break;
            }
        }
        return myB;
    }
    
    public TreeItem getInParent(TreeItem myTreeItem, TreeItem myParentItem) {
        TreeItem myReturnItem = null;
        for (int i = 0; i < myParentItem.getChildren().size(); i++) {
            if (myParentItem.getChildren().get(i).toString().equals(myTreeItem.toString())) {
                myReturnItem = (TreeItem)myParentItem.getChildren().get(i);
                break;
            }
        }
        return myReturnItem;
    }
    
    public TreeItem<TNE_DataCellItem> getSituationItem_byID(int ID) {
        for (TreeItem<TNE_DataCellItem> loopItem : TNE_TreeView.getRoot().getChildren()) {
            if (loopItem.getValue().dbID == ID) {
                return loopItem;
            }
        }
        return null;
    }
    
    private static int treeItemIndex(TreeItem myTreeItem) {
        int treeItemIndex = 0;
        ObservableList<TreeItem> siblings = myTreeItem.getParent().getChildren();
        for (TreeItem sibling : siblings) {
            if (myTreeItem == sibling) {
                break;
            } else {
                treeItemIndex++;
            }
        }
        return treeItemIndex;
    }
    
    private TreeCell getTreeCell(TreeItem myTreeItem, TreeView myTreeView) {
        Set<Node> treeCells = myTreeView.lookupAll(".tree-cell");
        List<Node> cells = new ArrayList<>(treeCells);
        TreeCell returnCell = null;
        for (Node eachCell : cells) {
            if (((TreeCell) eachCell).getTreeItem() == myTreeItem) {
                returnCell = ((TreeCell) eachCell);
                break;
            }
        }
        return returnCell;
    }
    
	public void refreshTreeCellContextMenus() {
	//after TNE_TreeView refresh the rows are recreated - need to add menu to new TreeCells
	Set<Node> treeCells = TNE_TreeView.lookupAll(".tree-cell");
	List<Node> cells = new ArrayList<>(treeCells);
	for (Node eachCell : cells) {
	    if (((TreeCell) eachCell).getTreeItem() != null) {
		addContextMenu((TreeCell) eachCell);
	    }
	}
    }
    
    public TreeItem<TNE_DataCellItem> getSituationItem() {
        return getSituationItem(activeTreeItem);
    }

    public TreeItem<TNE_DataCellItem> getSituationItem(TreeItem myTreeItem) {
        TreeItem loopItem = myTreeItem;
        while (loopItem.getParent() != TNE_TreeView.getRoot()) {
            loopItem = loopItem.getParent();
        }
        return loopItem;
    }
    
    private TreeItem<TNE_DataCellItem> getTNE_ModelTreeItem(String TreeItem_type) {
        return getTNE_ModelTreeItem(activeTreeItem, TreeItem_type);
    }

    private TreeItem<TNE_DataCellItem> getTNE_ModelTreeItem(TreeItem myTreeItem, String TreeItem_type) {
        TreeItem returnItem = null;
        TreeItem situationItem = getSituationItem(myTreeItem);
        switch (TreeItem_type) {
            case "situation":
                returnItem = situationItem;
                break;
            case "train":
                returnItem = (TreeItem) situationItem.getChildren().get(0);
                break;
            case "track":
                returnItem = (TreeItem) situationItem.getChildren().get(1);
                break;
            case "environment":
                returnItem = (TreeItem) situationItem.getChildren().get(2);
                break;
            case "ground":
                returnItem = (TreeItem) situationItem.getChildren().get(2);
                break;
            case "air":
                returnItem = (TreeItem) situationItem.getChildren().get(2);
                break;
            case "receivers":
                returnItem = (TreeItem) situationItem.getChildren().get(3);
                break;
            default:
        }
        return returnItem;
    }
    
    public void setLAeqValue(Double myDouble, String resultsType) {
        String numString = "--.-";
        if (myDouble != null) {
            numString = String.format(Locale.UK, "%1$.1f", myDouble);
        }
        if (resultsType.equals("extnoise")) {
            TNE_LAeqValue.setText(numString + " dB");
        } else if (resultsType.equals("rolling")) {
            TNE_LAeqRollingValue.setText(numString + " dB");            
        } else {
            TNE_LAeqRollingPowerValue.setText(numString + " dB");            
        }
    }

    public void setLAmaxValue(Double myDouble, String resultsType) {
        String numString = "--.-";
        if (myDouble != null) {
            numString = String.format(Locale.UK, "%1$.1f", myDouble);
        }
        if (resultsType.equals("extnoise")) {
            TNE_LAmaxValue.setText(numString + " dB");
        }
    }

    public void setLAEValue(Double myDouble, String resultsType) {
        String numString = "--.-";
        if (myDouble != null) {
            numString = String.format(Locale.UK, "%1$.1f", myDouble);
        }
        if (resultsType.equals("extnoise")) {
            TNE_LAEValue.setText(numString + " dB");
        }
    }

    public void setLAeqLabel(String myString) {
        setLAeqLabel(myString, "extnoise");
        setLAeqLabel(myString, "rolling");
    }

    public void setLAeqLabel(String myString, String resultsType) {
        if (resultsType.equals("extnoise")) {
            TNE_LAeqLabel.setText(myString.substring(1));
        } else if (resultsType.equals("rolling")) {
            TNE_LAeqRollingLabel.setText(myString.substring(1));            
        } else {
            TNE_LAeqRollingPowerLabel.setText(myString.substring(1));            
        }
    }
    
    public void setLAmaxLabel(String myString) {
        setLAmaxLabel(myString, "extnoise");
    }
    
    public void setLAmaxLabel(String myString, String resultsType) {
        if (resultsType.equals("extnoise")) {
            TNE_LAmaxLabel.setText(myString.substring(1));
        }
    }
    
    public void setLAELabel(String myString) {
        setLAELabel(myString, "extnoise");
    }
    
    public void setLAELabel(String myString, String resultsType) {
        if (resultsType.equals("extnoise")) {
            TNE_LAELabel.setText(myString.substring(1));
            
        }
    }

    @FXML
    private Label TNE_LAeqRollingLabel;
    @FXML
    private Label TNE_LAeqRollingValue;
    @FXML
    public Label TNE_LAeqRollingPowerLabel;
    @FXML
    public Label TNE_LAeqRollingPowerValue;
    @FXML
    private Label TNE_LAELabel;
    @FXML
    private Label TNE_LAEValue;
    
    //log output
    public void TNElog(String myString) {
        TNElog(myString, true, 1);
    }
    
    public void TNElog(String myString, boolean newLine) {
        TNElog(myString, newLine, 1);
    }
    
    public void TNElog(String myString, boolean newLine, int indent) {
        String indentString = "";
        for (int i = 1;i < indent;i++) {
            indentString = indentString + "   ";
        }
        final String finalIndentString = indentString;
        runLog.appendText((newLine ? "\n" + indentString + "> " : "") + myString);
    }
    
    public static void TNEprint(Object myString) {
        System.out.println(myString);
    }
    
    public static void TNEprint(Object myString, String myColor) {
        final String ANSI_RED = "\u001B[31m";
        final String ANSI_GREEN = "\u001B[32m";
        final String ANSI_YELLOW = "\u001B[33m";
        final String ANSI_BLUE = "\u001B[34m";
        final String ANSI_MAGENTA = "\u001B[35m";
        final String ANSI_CYAN = "\u001B[36m";
        final String ANSI_RESET = "\u001B[0m";
        myColor = myColor.toLowerCase();
        switch (myColor) {
            case "red":
                System.out.println(ANSI_RED + myString + ANSI_RESET);
                break;
            case "green":
                System.out.println(ANSI_GREEN + myString + ANSI_RESET);
                break;
            case "yellow":
                System.out.println(ANSI_YELLOW + myString + ANSI_RESET);
                break;
            case "blue":
                System.out.println(ANSI_BLUE + myString + ANSI_RESET);
                break;
            case "magenta":
                System.out.println(ANSI_MAGENTA + myString + ANSI_RESET);
                break;
            case "cyan":
                System.out.println(ANSI_CYAN + myString + ANSI_RESET);
                break;
            default:
                System.out.println(myString);
                break;
        }
    }
    
    //format input
    public static boolean isBlankOrNull(String str) {
        return (str == null || "".equals(str.trim()));
    }
    
    public static String noBlanks(String str) {
        if (isBlankOrNull(str)) {
            return null;
        } else {
            return str;
        }
    }
    
    public static String noNulls(String str) {
        if (isBlankOrNull(str)) {
            return "";
        } else {
            return str;
        }
    }
    
    public static String strSQL(String str) {
        if (isBlankOrNull(str)) {
            return "null";
        } else {
            str = str.replaceAll("'", "''");
            return "'" + str + "'";
        }
    }
    
    public static String decSQL(String str) {
        if (isBlankOrNull(str)) {
            return "null";
        } else {
            return str;
        }
    }
    
    public static String intSQL(String str) {
        if (isBlankOrNull(str)) {
            return "null";
        } else {
            return str;
        }
    }
    
    public static String booSQL(String str) {
        if (isBlankOrNull(str)) {
            return "FALSE";
        } else {
            return str.toUpperCase();
        }
    }
    
    public static String randomID(int IDlength) {
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(IDlength);
        for (int i = 0; i < IDlength; i++) {
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        }
        return sb.toString();
    }
    
    //numeric (double) test - returns true if a real number
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d\\d?)?"); 
    }
    
    public static boolean containsSpecialCharacters(String str) {
        Pattern p = Pattern.compile("[^a-z0-9\\(\\) _-]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);
        return m.find();
    }

    public static String superscript(String str) {
        str = str.replaceAll("0", "⁰");
        str = str.replaceAll("1", "¹");
        str = str.replaceAll("2", "²");
        str = str.replaceAll("3", "³");
        str = str.replaceAll("4", "⁴");
        str = str.replaceAll("5", "⁵");
        str = str.replaceAll("6", "⁶");
        str = str.replaceAll("7", "⁷");
        str = str.replaceAll("8", "⁸");
        str = str.replaceAll("9", "⁹");
        str = str.replaceAll("-", "⁻");
        return str;
    }

    public static String subscript(String str) {
        str = str.replaceAll("0", "₀");
        str = str.replaceAll("1", "₁");
        str = str.replaceAll("2", "₂");
        str = str.replaceAll("3", "₃");
        str = str.replaceAll("4", "₄");
        str = str.replaceAll("5", "₅");
        str = str.replaceAll("6", "₆");
        str = str.replaceAll("7", "₇");
        str = str.replaceAll("8", "₈");
        str = str.replaceAll("9", "₉");
        return str;
    }
    
    //for file extension output
    public static String getFileExt(File inFile) {
        return inFile.getPath().replaceAll(".*\\.", "").toLowerCase();
    }
    
    public void backupProject(File inFolder) {
        try {
            //zip entire database folder
            File myZipFile = new File(inFolder, "modelarchive.tnem");
            myZipFile.delete();
            ZipFile zipFile = new ZipFile(myZipFile);
            File inputFolder = new File(TrainNoiseExpert.TNE_dBpath);            
            ZipParameters parameters = new ZipParameters(); // set compression method to store compression
            parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
            zipFile.addFolder(inputFolder, parameters);   
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @FXML
    public void saveProject() {
        TNElog("Saving model: " + TrainNoiseExpert.TNE_projectPath + "... ");
        try {
            //zip entire database folder
            File myZipFile = new File(TrainNoiseExpert.TNE_projectPath + "/model.tnem");
            myZipFile.delete();
            ZipFile zipFile = new ZipFile(myZipFile);
            File inputFolder = new File(TrainNoiseExpert.TNE_dBpath);
            ZipParameters parameters = new ZipParameters(); // set compression method to store compression
            parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
            zipFile.addFolder(inputFolder, parameters);   
            TNEproject_dirty(false);
            enableOptions();
            if (!TrainNoiseExpert.readOnly) {
                File templateShortcut = new File(TrainNoiseExpert.TNE_projectPath + "/Train Noise Expert - template data.lnk");
                if (!templateShortcut.exists()) {
                    try {
                        TrainNoiseExpert.app.ExportResource("lib/Train Noise Expert - template data.lnk", 
                                TrainNoiseExpert.TNE_projectPath + "/Train Noise Expert - template data.lnk");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            openResultsReview_menubtn.setDisable(false);
            TNEmenu_gotoFolder.setDisable(false);
            TNElog(" done", false);
        } catch (Exception e) {
            e.printStackTrace();
            TNElog(" ERROR", false);
        }
    }

    @FXML
    public void gotoProjectFolder() {
        try {
            Desktop.getDesktop().open(new File(TrainNoiseExpert.TNE_projectPath));
        } catch (IOException ex) {
            TNEprint("Problem opening project folder", "red");
        }
    }
    
}
