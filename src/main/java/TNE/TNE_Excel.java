package TNE;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import javafx.application.Platform;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TNE_Excel {

    static ArrayList<xlWorkbookEntry> TNE_xlWorkbooks;
    
    public static class xlCellEntry {
        private final String xlCellRef;
        private final String cellValue;
        private final int row;
        private final int col;
        private final String type;

        xlCellEntry(String xlCellRef, String cellValue) {
            this.xlCellRef = xlCellRef.toUpperCase();
            this.cellValue = cellValue;
            this.row = getRow(xlCellRef); //row is zero indexed
            this.col = getColumn(xlCellRef); //col is zero indexed
            this.type = "String";
        }
        
        xlCellEntry(String xlCellRef, String cellValue, String type) {
            this.xlCellRef = xlCellRef.toUpperCase();
            this.cellValue = cellValue;
            this.row = getRow(xlCellRef); //row is zero indexed
            this.col = getColumn(xlCellRef); //col is zero indexed
            this.type = type;
        }

        xlCellEntry(String xlCellRef, Double cellValue) {
            this.xlCellRef = xlCellRef.toUpperCase();
            this.cellValue = Double.toString(cellValue);
            this.row = getRow(xlCellRef); //row is zero indexed
            this.col = getColumn(xlCellRef); //col is zero indexed
            this.type = "Double";
        }
        
        xlCellEntry(String xlCellRef, Double cellValue, String formatCode) {
            this.xlCellRef = xlCellRef.toUpperCase();
            this.cellValue = String.format(Locale.UK, formatCode,cellValue);
            this.row = getRow(xlCellRef); //row is zero indexed
            this.col = getColumn(xlCellRef); //col is zero indexed
            this.type = "Double";
        }

        public String getCellRef(){
            return xlCellRef;
        }
        private int getRow(String xlCellRef){
            return Integer.parseInt(xlCellRef.replaceAll("[A-Za-z]","")) - 1;
        }
        public int getRow(){
            return row;
        }
        private int getColumn(String xlCellRef){
            int colIndex = 0;
            String colString = xlCellRef.replaceAll("[0-9]","");

            for (int i = 0; i < colString.length(); i++) {
                char ch = colString.charAt(i);
                int n = (int)ch - 65;
                colIndex = colIndex*26 + n + 1;
            }
            
            return colIndex - 1;
        }
        public int getColumn(){
            return col;
        }
        public String getCellValue(){
            return cellValue;
        }
        public String getType(){
            return type;
        }
        
        public xlCellEntry offset(int rowOffset, int colOffset){
            int targetRow = row + rowOffset; //zero indexed
            int targetCol = col + colOffset; //zero indexed
            
            String colChrs = "";
            if (targetCol>25){
                int chr1_int = (targetCol/26)-1;
                colChrs = Character.toString((char)(65 + chr1_int)); //convert 0 (indexed) to A
            }
            int chr2_int = targetCol%26;
            colChrs = colChrs + Character.toString((char)(65 + chr2_int)); //convert 0 (indexed) to A.
            
            String cellRef = colChrs + (targetRow+1);
            
            return new xlCellEntry(cellRef, this.cellValue, this.type);
        }
    }
    
    public static class xlWorksheetEntries{
        public ArrayList<xlCellEntry> entries = new ArrayList();
        private final String xlWorksheetName;

        xlWorksheetEntries(String xlWorksheetName) {
            this.xlWorksheetName = xlWorksheetName;
        }
        public String getWorksheetName(){
            return xlWorksheetName;
        }
        
        public void add(xlCellEntry cell){
            this.entries.add(cell);
        }

        public void add(String xlCellRef, String cellValue){
            this.entries.add(new xlCellEntry(xlCellRef,cellValue));
        }
        
        public void add(String xlCellRef, Double cellValue){
            this.entries.add(new xlCellEntry(xlCellRef,cellValue));
        }
        
        public void add(String xlCellRef, Double cellValue, String formatCode){
            this.entries.add(new xlCellEntry(xlCellRef,cellValue,formatCode));
        }
    
        public void addSpectrum(String specType, File dataFile, String resultType, int fieldIndex, String label, int offsetRow){
            // Wrapper of addSpectrum which retrieves the spectrum from file and calls
            // the below method.
            TNE_Spectrum spec;
            
            switch (specType) {
                case "Roughness":
                    spec = TNE_Spectrum.fromFile(dataFile,0,"rows",true);
                    break;
                default:
                    spec = TNE_Spectrum.getSpectrumFromCSV(dataFile, resultType, fieldIndex);
                    break;
            }
            addSpectrum(spec,label,offsetRow,specType);
        }

        public void addSpectrum(TNE_Spectrum spec, String label, int offsetRow){
            // Overload for previous function.
            addSpectrum(spec, label, offsetRow, "");
        }
        
        public void addSpectrum(TNE_Spectrum spec, String label, int offsetRow, String specType){
            // Function to help save spectrum information in excel output files. 
            // specType is one of {SPL, SWL, TDR, Roughness, Contact} or anything else for the generic layout
            // label is displayed in column A of the current row
            // offsetRow is number of lines to offset from top-left (A6) of 
            //  xlfile (e.g. 2 lines between each spectrum) at which to write spectrum
            // The addSpectrum method offsets from one fixed cell with coordinates
            //  relative to the worksheet
            // C6 is top-left cell of the spectrum values if specType is {SPL,SWL}
            // B6 is top-left cell of the spectrum values otherwise
            
            // Column A has the label
            this.entries.add(new xlCellEntry("A6",label).offset(offsetRow, 0));
            
            String freqData_intialCell;
            switch (specType) {
                case "SPL":
                case "SWL":
                    // Results:
                    //      Run     Total function  Charts/Results
                    //          A               B           C ...
                    // 1   timeReg  
                    // 2   freqReg  
                    // 3   octBnd  dB totals
                    // 4   
                    // 5    
                    // 6           Awt spec freq>>
                    //
                    double awt = spec.Awt();
                    this.entries.add(new xlCellEntry("B6",awt,"%1$.1f").offset(offsetRow, 0));
                    freqData_intialCell = "C6";
                    break;
                case "TDR":
                    // TDR Spec file stuff
                    freqData_intialCell = "B6";
                    spec = spec.toTO("TDR");
                    break;
                case "Roughness":
                    freqData_intialCell = "B6";
                    break;
                // This final default part is for dB, %, N and is generic.
                default:
                    freqData_intialCell = "B6";
                    break;
            }
        
            // Whether spectrum data is indexed by wavelength or frequency depends on spectrum type
            int valCount=0;
            double thisVal;
            // Values excluding NaN and -Infinity are written along the row starting at the freqData_initialCell
            switch (specType) {
                case "Roughness":
                case "Contact":
                    for(double eachWL:TNE_Calcs.stdWavelengths) {
                        thisVal = spec.findValue(eachWL);
                        if(!Double.isNaN(thisVal) && thisVal!=Double.NEGATIVE_INFINITY){
                            this.entries.add((new xlCellEntry(freqData_intialCell,thisVal,"%1$.1f")).offset(offsetRow, valCount));
                        }
                        valCount++;
                    }
                    break;
                default:
                    for(double eachfreq:TNE_Calcs.stdFreqs) {
                        thisVal = spec.findValue(eachfreq);
                        if(!Double.isNaN(thisVal) && thisVal!=Double.NEGATIVE_INFINITY){
                            this.entries.add((new xlCellEntry(freqData_intialCell,thisVal,"%1$.1f")).offset(offsetRow, valCount));
                        }
                        valCount++;
                    }
                break;
            }
        }
    }
    
    public static class xlWorkbookEntry {
        public ArrayList<xlWorksheetEntries> entries = new ArrayList();
        public final File xlFile;
        private final String xlWorkbookName;
        public final String wbType;
        public File resultsFolder = null; //declare as null for external specs

        xlWorkbookEntry(String xlWorkbookName, File xlFile, String wbType, File resultsFolder) {
            this.xlWorkbookName = xlWorkbookName;
            this.xlFile = xlFile;
            this.wbType = wbType;
            this.resultsFolder = resultsFolder;
        }
        public String getWorkbookName(){
            return xlWorkbookName;
        }

        public void add(String xlWorksheetName){
            entries.add(new xlWorksheetEntries(xlWorksheetName));
        }
        
        public void add(xlWorksheetEntries xlWorksheetEntry){
            this.entries.add(xlWorksheetEntry);
        }
    }

    public static void createExcel(ArrayList<xlWorkbookEntry> wbs){
        // Each workbook is copied from its template and the worksheets
        // are looked up by name.
        
        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Creating Excel output... ", true, 2));


        for(xlWorkbookEntry wb:wbs) {
            // This switch determines which type of excel output to gen
            // Different templates file locations
            
            String xlTemplateLoc;
            xlTemplateLoc = "lib/TNE_RollingSummary_Template.xlsx"; //default
            switch (wb.wbType) {
                case "Rolling":
                    //Copy Template source from resources to the output file
                   
                    try{
                        TrainNoiseExpert.app.ExportResource(
                            xlTemplateLoc, 
                            wb.xlFile.toString()
                        ); 
                    } 
                    catch(Exception err){
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" failed", false, 2));
                        FXMLDocumentController.TNEprint(err.getMessage(),"red");
                        return;
                    }
                    try{
                        //Load workbook
                        FileInputStream fis = new FileInputStream(wb.xlFile);
                        XSSFWorkbook workbook = new XSSFWorkbook(fis);
                        
                        //Templates for each type of file are loaded separately, lots of copy and pasted code here!
                        switch(wb.wbType){
                            case "Rolling":{
                                // Within each recorder block the Total is the first row.
                                xlWorksheetEntries ws_SPL = new TNE_Excel.xlWorksheetEntries("Results - SPL");
                                wb.add(ws_SPL);
                                // cycle through each of the recorder folders in the resultsDir
                                // of the format yyyy_*
                                // Define a simple filter for dirs starting with 4 digits
                                // and an underscore (yyyy_*)
                                FileFilter fileFilter = new FileFilter() {
                                    @Override
                                    public boolean accept(File f) {
                                        return f.isDirectory() && f.getName().matches("\\d{4}_.*");
                                    }
                                };
                                File[] recFolders = wb.resultsFolder.listFiles(fileFilter);
                                //For each recorder output add the 8 spectra
                                int recCount = 0;
                                for (File recFolder : recFolders) {
                                    String recName = recFolder.getName();
                                    File wheelSPLFile = new File(recFolder + "/roll_wheel.csv");
                                    File railSPLFile = new File(recFolder + "/roll_rail.csv");
                                    File sleepSPLFile = new File(recFolder + "/roll_sleep.csv");
                                    File totalSPLFile = new File(recFolder + "/roll_total.csv");
                                    // Each recorder occupies spreadFactor rows
                                    int spreadFactor = 8;
                                    ws_SPL.addSpectrum("SPL", totalSPLFile, wb.wbType, 1,recName+": Total", recCount*spreadFactor+0);
                                    ws_SPL.addSpectrum("SPL", wheelSPLFile, wb.wbType, 1,recName+": Wheel Total", recCount*spreadFactor+1);
                                    ws_SPL.addSpectrum("SPL", wheelSPLFile, wb.wbType, 2,recName+": Wheel Axial", recCount*spreadFactor+2);
                                    ws_SPL.addSpectrum("SPL", wheelSPLFile, wb.wbType, 3,recName+": Wheel Radial", recCount*spreadFactor+3);
                                    ws_SPL.addSpectrum("SPL", railSPLFile, wb.wbType, 1,recName+": Rail Total", recCount*spreadFactor+4);
                                    ws_SPL.addSpectrum("SPL", railSPLFile, wb.wbType, 23,recName+": Rail Vertical", recCount*spreadFactor+5);
                                    ws_SPL.addSpectrum("SPL", railSPLFile, wb.wbType, 45,recName+": Rail Lateral", recCount*spreadFactor+6);
                                    ws_SPL.addSpectrum("SPL", sleepSPLFile, wb.wbType, 1,recName+": Support", recCount*spreadFactor+7);
                                    recCount++;
                                }
                                xlWorksheetEntries ws_SWL = new TNE_Excel.xlWorksheetEntries("Results - SWL");
                                wb.add(ws_SWL);
                                File wheelSWLFile = new File(wb.resultsFolder + "/roll_wheel_SWL.csv");
                                File railSWLFile = new File(wb.resultsFolder + "/roll_rail_SWL.csv");
                                File sleepSWLFile = new File(wb.resultsFolder + "/roll_sleeper_SWL.csv");
                                File totalSWLFile = new File(wb.resultsFolder + "/roll_total_SWL.csv");
                                ws_SWL.addSpectrum("SWL", totalSWLFile, wb.wbType, 1,"Total", 0);
                                ws_SWL.addSpectrum("SWL", wheelSWLFile, wb.wbType, 1,"Wheel Total", 1);
                                ws_SWL.addSpectrum("SWL", wheelSWLFile, wb.wbType, 2,"Wheel Axial", 2);
                                ws_SWL.addSpectrum("SWL", wheelSWLFile, wb.wbType, 3,"Wheel Radial", 3);
                                ws_SWL.addSpectrum("SWL", railSWLFile, wb.wbType, 1,"Rail Total", 4);
                                ws_SWL.addSpectrum("SWL", railSWLFile, wb.wbType, 23,"Rail Vertical", 5);
                                ws_SWL.addSpectrum("SWL", railSWLFile, wb.wbType, 45,"Rail Lateral", 6);
                                ws_SWL.addSpectrum("SWL", sleepSWLFile, wb.wbType, 1,"Support", 7);
                                
                                xlWorksheetEntries ws_TDR = new TNE_Excel.xlWorksheetEntries("Results - TDR");
                                wb.add(ws_TDR);
                                File TDRcalcFile = new File(wb.resultsFolder + "/roll_TDRcalc.csv");
                                ws_TDR.addSpectrum("TDR", TDRcalcFile, wb.wbType, 1,"Calculated Vertical", 0);
                                ws_TDR.addSpectrum("TDR", TDRcalcFile, wb.wbType, 2,"Calculated Lateral", 1);
                                // Measured TDR (if exists)
                                File TDRmeasFile = new File(wb.resultsFolder + "/InputFiles/TDR.to");
                                if(TDRmeasFile.exists()){
                                    ws_TDR.addSpectrum(TNE_Spectrum.fromFile(TDRmeasFile, 0),"File Vertical",2);
                                    ws_TDR.addSpectrum(TNE_Spectrum.fromFile(TDRmeasFile, 1),"File Lateral",3);
                                }
                                // TSI TDR
                                ws_TDR.addSpectrum(TNE_Spectrum.getTSI("TDRV"),"TSI/ISO 3095 Vertical",4);
                                ws_TDR.addSpectrum(TNE_Spectrum.getTSI("TDRL"),"TSI/ISO 3095 Lateral",5);
                                 //For each worksheet in this workbook write each cell value
                                for (xlWorksheetEntries ws : wb.entries) {
                                    XSSFSheet sheet = workbook.getSheet(ws.getWorksheetName());
                                    for (TNE_Excel.xlCellEntry wc:ws.entries) {
                                        XSSFRow row = sheet.getRow(wc.getRow());
                                        XSSFCell cell = row.getCell(wc.getColumn(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                                        switch (wc.getType()) {
                                            case "Double":
                                                cell.setCellValue(Double.parseDouble(wc.getCellValue()));
                                                break;
                                            default:
                                                cell.setCellValue((String) wc.getCellValue());
                                        }
                                    }
                                }
                                //Close input stream
                                fis.close();
                                //Open output stream and write changes to workbook
                                FileOutputStream fos = new FileOutputStream(wb.xlFile);
                                workbook.write(fos);
                                fos.close();
                                
                            }       continue;
                            case "External":{   //External specs so no workbook creation should already exist.

                            } break;
                        }
                        return;
                    } 
                    catch(Exception err){
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" failed", false, 2));
                        FXMLDocumentController.TNEprint(err.getMessage(),"red");
                        err.printStackTrace();
                        return;
                    }
                case "External":
                    return;
                default:
                    return;
            }  
        }
        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" done", false, 2));
        
    }

}
