package TNE;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class TNE_Calc_External {

    private static String writeSWLtxt(String sourceLabel, String sourceType, TNE_Spectrum sourceSpec, File sourceFolder) throws IOException, TrainNoiseExpert.TNEexception {

        File newFile = new File(sourceFolder, sourceLabel + "_SWL.txt");
        newFile.createNewFile();
        PrintWriter fw = new PrintWriter(newFile);
        fw.println(sourceType + "\t" + sourceSpec.freqString("\t"));
        fw.println("0\t" + sourceSpec.valString("\t"));
        fw.close();
        return new FXMLDocumentController.defFilePath(newFile.getAbsolutePath()).getandcheckLongpath();
    }

    private static String writeSWLtxt(String sourceLabel, String sourceType, TNE_Spectrum[] sourceSpec, File sourceFolder) throws IOException, TrainNoiseExpert.TNEexception {

        File newFile = new File(sourceFolder, sourceLabel + "_SWL.txt");
        newFile.createNewFile();
        PrintWriter fw = new PrintWriter(newFile);
        fw.println(sourceType + "\t" + "Face\t" + sourceSpec[0].freqString("\t"));
        for (int i = 0; i < sourceSpec.length; i++) {
            fw.println("0" + "\t" + (i + 1) + "\t" + sourceSpec[i].valString("\t"));
        }
        fw.close();
        return new FXMLDocumentController.defFilePath(newFile.getAbsolutePath()).getandcheckLongpath();
    }

    public static class extResultsParams {

        public String resType;//line, fit or map
        public int sitID;
        public String sitName;
        public int groupID;
        public String groupName = "";
        public ArrayList<String> allGroups = new ArrayList<>();
        public int rec1ID;
        public int rec2ID;
        public String rec1Name = "";
        public String rec2Name = "";
        public String fitType;
        public TNE_Spectrum targetSpec;
        public double targetOverall;
        public TNE_Spectrum corrSpec = new TNE_Spectrum();
        public String mapType = "";
        public String modelPath = TrainNoiseExpert.TNE_dBpath;
        public File resultFolder;
        public double trainLength;
        public boolean exportRollingTerms = false;
        public boolean includeRollingNoise = true;
        public Double trainSpeed = null;

        //constructor for a fit
        extResultsParams(int sitID, int groupID, String groupName, int recID, String fitType, TNE_Spectrum targetSpec, double targetOverall, Double trainSpeed) {
            this.resType = "fit";
            this.sitID = sitID;
            this.groupID = groupID;
            this.groupName = groupName;
            this.rec1ID = recID;
            this.fitType = fitType;
            this.targetSpec = targetSpec;
            this.targetOverall = targetOverall;
            this.trainSpeed = trainSpeed;

        }

        //constructor for a map
        extResultsParams(int sitID, String sitName, int recID, String recName, int rec2ID, String rec2Name, String modelPath, File resultFolder, String mapType, boolean exportRollingTerms, boolean includeRollingNoise) {
            this.resType = "map";
            this.sitID = sitID;
            this.sitName = sitName;
            this.rec1ID = recID;
            this.rec1Name = recName;
            this.rec2ID = rec2ID;
            this.rec2Name = rec2Name;
            this.modelPath = modelPath;
            this.resultFolder = resultFolder;
            this.mapType = mapType;
            this.exportRollingTerms = exportRollingTerms;
            this.includeRollingNoise = includeRollingNoise;
        }

        //constructor for a line
        extResultsParams(int sitID, String modelPath, File resultFolder) {
            this.resType = "line";
            this.sitID = sitID;
            this.modelPath = modelPath;
            this.resultFolder = resultFolder;
        }

        //constructor with only the result type set
        extResultsParams(String resType) {
            this.resType = resType;
        }
    }

}
