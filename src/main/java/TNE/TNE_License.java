/*
 * Works out which licence the application runs under and records it in the public lic_ fields. The
 * constructor calls fullCheck, which first retries the mode remembered from the previous run: a
 * USB key file, or a floating seat on the licence database. If that fails, it shows licDialog
 * repeatedly until the result is no longer "invalid", and a cancel leads to demo mode. Key-file
 * lines and typed codes are Base64 text decrypted with AES by decrypt, while every database call
 * runs on a one-thread executor behind a timeout. Steps report short status strings, static
 * preferences and the devMode and demoMode flags are updated along the way, and enableOptions
 * receives this object at the end.
 */
package TNE;

import static TNE.FXMLDocumentController.TNEalertClass;
import static TNE.FXMLDocumentController.TNEprint;
import static TNE.FXMLDocumentController.isBlankOrNull;
import static TNE.FXMLDocumentController.noNulls;
import static TNE.FXMLDocumentController.playSystemSound;
import static TNE.TrainNoiseExpert.OS;
import static TNE.TrainNoiseExpert.TNE_UUID;
import static TNE.TrainNoiseExpert.TNEcontroller;
import static TNE.TrainNoiseExpert.TNEpref_LicenseCode;
import static TNE.TrainNoiseExpert.TNEpref_LicenseMode;
import static TNE.TrainNoiseExpert.TNEprefs;
import static TNE.TrainNoiseExpert.app;
import static TNE.TrainNoiseExpert.demoMode;
import static TNE.TrainNoiseExpert.devMode;
import static TNE.TrainNoiseExpert.mainStage;
import static TNE.TrainNoiseExpert.splashStage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.security.Key;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One licence's details plus the checks that fill them; building an instance runs the whole check,
 * so it can block on dialogs and network calls.
 */
public class TNE_License {

    /**
     * Serial number; "0100" turns on devMode in checkLic_USB, and fullCheck writes "TEMP" for code
     * licences and "DEMO" for demo mode.
     */
    public String lic_sn;
    /**
     * Expiry text in dd/MM/yyyy for USB and code licences, or "n/a" in demo mode.
     */
    public String lic_validuntil;
    /**
     * Boxed so it can stay null when the support lookup is skipped or fails.
     */
    public Boolean lic_activesupport;
    public String lic_licensee;
    /**
     * Set by fullCheck to "USB", "Server", "Temp" or "Demo"; a later fullCheck reads the active
     * licence's value to pick which check to try first.
     */
    public String lic_mode;
    /**
     * Four module slots in fixed order (Rolling, External, Auralisation, Interior as filled by
     * fullCheck and checkLic_Server); an empty string means the slot is not granted.
     */
    public String[] lic_modules = new String[]{"","","",""};
    /**
     * Stamped at the start of every fullCheck, whether or not the check then succeeds.
     */
    public LocalDateTime lic_lastchecked;

    /**
     * Returns "OK" or "ERROR"; fields are filled as a side effect while the file is read, so they
     * may hold values even when the result is "ERROR".
     */
    private String checkLic_USB(){
        
        File licFile = null;
        
        //******************
        //Check that a USB key is present on the system
        if(OS.contains("WIN")){
            // The loop breaks on the first hit, so this count is only ever 0 or 1 and acts as a
            // found flag.
            int licExistCount = 0;
            //Loop through all roots looking for the licence file.
            File[] myRoots = File.listRoots();
            TNEprint("Looping through roots");
            for (File eachRoot: myRoots){
                // Roots are tried in listRoots order and the first one holding the file wins;
                // after a miss licFile still points at the last root's path, which is why the
                // count, not null, decides.
                licFile = new File(eachRoot,"Lic/TNE_LICENSE.txt");
                if(licFile.exists()){
                    licExistCount += 1;
                    break;
                }
            }
            if(licExistCount != 1){
                //No USB licensing files found.
                TNEprint("No USB licence files found");
                return "ERROR";
            }
        }else if(OS.contains("MAC")){
            //Mac OS X
            licFile = new File("/Volumes/TNE_KEY/Lic/TNE_LICENSE.txt");
            if(!licFile.exists()){
                return "ERROR";
            }
        }else{
            // Any other operating system is refused with an alert rather than a silent failure.
            TNEalertClass.error("Unsupported operating system","License error");
            return "ERROR";
        }
        
        if (licFile != null){
            //Found a USB licence file; check the drive it is on.
            try{
                FileStore fs = Files.getFileStore(licFile.toPath());
                // The file store's text form must contain TNE_KEY, so the same file on a
                // differently described drive is rejected.
                if(!fs.toString().matches("(.*)TNE_KEY(.*)")){
                    return "ERROR";
                }
                long mySpace = fs.getTotalSpace();
                // Capacity must equal this exact byte count; a drive that differs by even one byte
                // fails.
                if(mySpace != 14811136000L){
                    return "ERROR";
                }
                FileReader fr = new FileReader(licFile);
                BufferedReader br = new BufferedReader(fr);

                // The file's line order is fixed: serial, expiry, licensee, then the four modules;
                // a short file gives null lines, decrypt turns those into null, and a null expiry
                // later makes parse throw into the catch.
                lic_sn = decrypt(br.readLine());
                lic_validuntil = decrypt(br.readLine());
                lic_licensee = decrypt(br.readLine());
                lic_modules[0] = noNulls(decrypt(br.readLine()));
                lic_modules[1] = noNulls(decrypt(br.readLine()));
                lic_modules[2] = noNulls(decrypt(br.readLine()));
                lic_modules[3] = noNulls(decrypt(br.readLine()));
                TNEprint("  Licence number: " + lic_sn, "magenta");
                TNEprint("  Licence expiry: " + lic_validuntil,"magenta");
                TNEprint("  Licence licensee: " + lic_licensee,"magenta");
                TNEprint("  Licence module 1: " + lic_modules[0],"magenta");
                TNEprint("  Licence module 2: " + lic_modules[1],"magenta");
                TNEprint("  Licence module 3: " + lic_modules[2],"magenta");
                TNEprint("  Licence module 4: " + lic_modules[3],"magenta");

                br.close();
                
                TNEprint(lic_sn);
                TNEprint(lic_validuntil);
                for(String eachModule: lic_modules ){
                    TNEprint(eachModule);
                }
                //Validate
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                // Today is formatted and parsed back to strip the time, so both dates are
                // midnight; expiry 05/03/2024 checked on 05/03/2024 is not before today and still
                // passes.
                Date validuntil_date = formatter.parse(lic_validuntil);
                Date todayDate = formatter.parse(formatter.format(new Date()));
                boolean validSN = true;
                if (validuntil_date.before(todayDate)){
                    validSN = false;
                    TNEprint("License date is invalid","red");
                }
                // The local blacklist is checked even when the date has already failed.
                for(String s: blacklist){
                    if(s.equals(lic_sn)){
                        validSN = false;
                        break;
                    }
                }
                //Check blacklist
                Boolean isBL = this.isBlacklisted();
                if(isBL!=null && isBL){
                    validSN = false;
                }else if(isBL!=null && !isBL){
                    this.lic_activesupport = this.hasActiveSupport();
                }
                if (validSN){
                    // Dev mode is only reached after every other check has passed.
                    if(this.lic_sn.equals("0100")){
                        //Serial number 0100 enables developer mode.
                        devMode = true;
                        TNEprint("Dev Mode is active for s/n:" + this.lic_sn,"cyan");
                    }
                    return "OK";
                }else{
                    TNEprint("Serial number is invalid!","red");
                    return "ERROR";
                }
                
            }catch (Exception e){
                e.printStackTrace();
                return "ERROR";
            }
        }else{
            return "ERROR";
        }

    }
    
    /**
     * Reverses encrypt: Base64-decodes, then AES-decrypts with the same fixed key. A null input
     * returns null without an exception, and malformed input prints a stack trace and also returns
     * null.
     */
    public static String decrypt(String inString){
        String outString = null;
        try{
            String key = "KEY_PLACEHOLDER_";
            //Base64 decode and then decrypt the string
            Key aesKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            // The cipher is set up before the null test, so a null input still returns null
            // cleanly.
            if(inString!=null){
                // Bytes are turned back into text with the platform default charset, matching
                // getBytes in encrypt.
                outString = new String(cipher.doFinal(Base64.getDecoder().decode(inString)));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return outString;
    }
        
    /**
     * AES-encrypts with the fixed key and Base64-encodes the result; a null input throws inside
     * the try, so the method returns null.
     */
    public static String encrypt(String inString){
        String outString = null;
        try{
            String key = "KEY_PLACEHOLDER_";
            //Encrypt and then Base64 encode the string
            Key aesKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            byte[] encrypted = cipher.doFinal(inString.getBytes());
            outString = java.util.Base64.getEncoder().encodeToString(encrypted);
        }catch (Exception e){
            e.printStackTrace();
        }
        return outString;
    }
    
    /**
     * Serials that checkLic_USB refuses even if the file decrypts and has not expired.
     */
    private String[] blacklist = new String[]{"1111","0000","0107"};

    /**
     * Returns {status, date}: status is "USB", "server", "valid", "invalid" or "cancel", and date
     * is the expiry text for code licences (it can also be set on an expired plain code).
     */
    public String[] licDialog(){
        
        String codeValidity = "cancel";
        String codeDate = "";
        
        // The dialog opens with the last stored code already filled in.
        TextInputDialog dialog = new TextInputDialog(TNEpref_LicenseCode);
        dialog.setTitle("Train Noise Expert - Licence Validation");
        dialog.setHeaderText("Licence validation");
        dialog.setContentText("Please insert your USB licence key, or enter your licence code.\nA valid licence is required to run calculations in Train Noise Expert.");
        ButtonType cnclBtn = new ButtonType("Demo mode", ButtonData.CANCEL_CLOSE);
        // Index 1 is the default Cancel button; the replacement keeps CANCEL_CLOSE, so choosing
        // "Demo mode" gives an empty Optional.
        dialog.getDialogPane().getButtonTypes().set(1,cnclBtn);
        
        // The dialog is owned by the main window once it shows, otherwise by the splash window.
        if (mainStage.isShowing()){
            dialog.initOwner(mainStage);
        }else{
            dialog.initOwner(null);
            dialog.initOwner(splashStage);
        }
        //Assign the icon to the Stage for the Alert
        Stage alertStage = (Stage) dialog.getDialogPane().getScene().getWindow();
        alertStage.getIcons().add(new Image(app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));

        Optional<String> passcode_input = dialog.showAndWait();
        // The USB key is checked after the dialog closes, whichever button was used; if it passes,
        // any typed code is ignored and not stored.
        if (checkLic_USB().equals("OK")){
            codeValidity = "USB";
            TNEprint("USB ok");
        }else if (passcode_input.isPresent()){
            String passcodeString = passcode_input.get();
            if (!isBlankOrNull(passcodeString)){
                //Have licence string, but needs to be checked and validated.
                try{
                    passcodeString = TNE_License.decrypt(passcodeString);
                    //Validate
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    Date todayDate = formatter.parse(formatter.format(new Date()));
                    // Floating format: "Floating: " is 10 characters, the serial is the 4
                    // characters at 10 to 13, one separator follows, and the date starts at 15;
                    // "Floating: 1234 31/12/2030" gives licSN "1234" and licDate "31/12/2030".
                    if(passcodeString.startsWith("Floating: ")){
                        //If floating licence -
                        String licSN = passcodeString.substring(10,14);
                        String licDate = passcodeString.substring(15);
                        Date validuntil_date = formatter.parse(licDate);
                        
                        if (validuntil_date.before(todayDate)){
                            TNEalertClass.warning("License code has expired","License error");
                            codeValidity = "invalid";
                        }else{
                            //Check for floating seat
                            String serverCheck = this.checkLic_Server(licSN);
                            switch (serverCheck){
                                case "OK":
                                    codeValidity = "server";
                                    codeDate = licDate;
                                    break;
                                case "NONE":
                                    codeValidity = "invalid";
                                    TNEalertClass.warning("No floating licenses currently available for this license code.","License error");
                                    break;
                                case "TIMEOUT":
                                    codeValidity = "invalid";
                                    TNEalertClass.warning("Error checking for floating licenses (connection timeout).\nPlease check you have an Internet connection and that Train Noise Expert can communicate through your firewall.","License error");
                                    break;
                                default:
                                    codeValidity = "invalid";
                                    TNEalertClass.warning("Error checking for floating licenses.\nPlease check your license code, and that you have an Internet connection.","License error");
                                    break;
                            }
                        }
                    }else{
                        //If temporary or user-supplied licence -
                        codeDate = passcodeString;
                        Date validuntil_date = formatter.parse(passcodeString);
                        if (validuntil_date.before(todayDate)){
                            TNEalertClass.warning("License code has expired","License error");
                            codeValidity = "invalid";
                        }else{
                            codeValidity = "valid";
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    TNEalertClass.warning("A problem occurred validating the license code","License error");
                    codeValidity = "invalid";
                }
            }else{
                TNEalertClass.warning("License code is invalid","License error");
                codeValidity = "invalid";
            }
        }
        
        // The code typed into the dialog, still encrypted, is stored so decrypt can read it on the
        // next run; USB results store nothing here.
        if(codeValidity.equals("valid") || codeValidity.equals("server")){
            //User supplied licence code - store for next time.
            TNEpref_LicenseCode = passcode_input.get();
            TNEprefs.put("LicenseCode",TNEpref_LicenseCode);
        }
        
        return new String[]{codeValidity,codeDate};
    }
    
    /**
     * The normal entry point: tries the stored licence mode before asking the user.
     */
    public void fullCheck(){
        fullCheck(false);
    }
    /**
     * With forceDialog true, the stored-mode attempt is skipped and the dialog is shown straight
     * away.
     */
    public void fullCheck(boolean forceDialog){
        boolean allOK = false;
        lic_lastchecked = LocalDateTime.now();
        if(!forceDialog){
            try{
                String licMode;
                // An existing active licence's mode takes precedence over the saved preference; a
                // null mode makes the switch throw, which the catch turns into showing the dialog.
                if(TNEcontroller.active_TNE_License == null){
                    licMode = TNEpref_LicenseMode;
                }else{
                    licMode = TNEcontroller.active_TNE_License.lic_mode;
                }

                //Default check: make sure which way we are going to check
                switch (licMode) {
                case "Server":
                    //Currently using server licensing.
                    TNEprint("Default licence mode: Server");
                    // The stored code is assumed to be in the floating format, with the same
                    // offsets as licDialog; any mismatch throws and ends in the dialog.
                    if (!isBlankOrNull(TNEpref_LicenseCode)){
                        //If there is a stored licence code, try and use that.
                        String passcodeString = TNE_License.decrypt(TNEpref_LicenseCode);
                        //Validate
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                        Date todayDate = formatter.parse(formatter.format(new Date()));
                        String licSN = passcodeString.substring(10,14);
                        String licDate = passcodeString.substring(15);
                        Date validuntil_date = formatter.parse(licDate);
                        if (!validuntil_date.before(todayDate)){
                            // Unlike licDialog, no alert is shown here: "NONE", "TIMEOUT" or
                            // "ERROR" all just fall through to the dialog.
                            String serverCheck = checkLic_Server(licSN);
                            if(serverCheck.equals("OK")){
                                //No need to adjust preferences, as same as before.
                                this.lic_mode = "Server";
                                this.lic_validuntil = licDate;
                                TNEcontroller.TNElog("License applied from external server.");
                                allOK = true;
                            }
                        }
                    }
                    break;
                case "USB":
                    //Currently using USB licensing.
                    String usbString = checkLic_USB();
                    if(!usbString.equals("ERROR")){
                        this.lic_mode = "USB";
                        //No need to adjust preferences, as same as before.
                        TNEcontroller.TNElog("License applied from USB key.");
                        allOK = true;
                    }
                    break;
                default:
                    //This should never be reached.
                    break;
                }
            }catch (Exception e){
                //Do nothing.

            }
        }
        if (!allOK){
            String[] myValidation = licDialog();
            // Each "invalid" result has already shown its own warning; the loop only ends on a
            // USB, server, valid or cancel result.
            while (myValidation[0].equals("invalid")){
                myValidation = licDialog();
            }
            switch (myValidation[0]) {
                // A plain code grants all four modules; LicenseMode is not saved, so the next run
                // still tries the previously saved mode first.
                case "valid":
                    //Have a temporary licence or user-supplied licence.
                    this.lic_modules[0] = "Option: Rolling";
                    this.lic_modules[1] = "Option: External";
                    this.lic_modules[2] = "Option: Auralisation";
                    this.lic_modules[3] = "Option: Interior";
                    this.lic_licensee = "<Temporary licence>";
                    this.lic_sn = "TEMP";
                    this.lic_validuntil = myValidation[1];
                    this.lic_mode = "Temp";
                    this.lic_activesupport = true; //Temporary licences are treated as having active support.
                    TNEcontroller.TNElog("Temporary license code applied.");
                    break;
                // checkLic_USB inside licDialog has already filled serial, expiry, licensee and
                // modules, so only the mode is set and saved.
                case "USB":
                    //Have a USB key licence
                    this.lic_mode = "USB";
                    TNEpref_LicenseMode = this.lic_mode;
                    TNEprefs.put("LicenseMode", this.lic_mode);
                    TNEcontroller.TNElog("License applied from USB key.");
                    break;
                // checkLic_Server has already filled modules, licensee, serial and support; only
                // the mode and expiry are added here.
                case "server":
                    //Have a server licence
                    this.lic_mode = "Server";
                    this.lic_validuntil = myValidation[1];
                    TNEpref_LicenseMode = this.lic_mode;
                    TNEprefs.put("LicenseMode", this.lic_mode);
                    TNEcontroller.TNElog("License applied from external server.");
                    break;
                // Reached for "cancel"; all modules are cleared and demoMode is raised.
                default:
                    //Cancelled - go into demo mode.
                    demoMode = true;
                    this.lic_modules[0] = "";
                    this.lic_modules[1] = "";
                    this.lic_modules[2] = "";
                    this.lic_modules[3] = "";
                    this.lic_licensee = "<Demo mode>";
                    this.lic_sn = "DEMO";
                    this.lic_validuntil = "n/a";
                    this.lic_mode = "Demo";
                    this.lic_activesupport = false; //No active support in demo mode.
                    TNEcontroller.TNElog("Demo license active.  New calculations are disabled.");
                    break;
            }
        }
        // Runs on every path, including demo mode, so the controller always receives the final
        // field values.
        TNEcontroller.enableOptions(this);
    }

    /**
     * Because licDialog uses showAndWait, construction must happen on the JavaFX application
     * thread whenever the dialog may appear.
     */
    TNE_License(){
        fullCheck();
    }
    
    //Blacklist checking
    public Boolean isBlacklisted(){
        //This callable task will be run so that the application only pauses for a set number of seconds while attempting to communicate with the database.
        Callable<Boolean> isBlacklistedTask = new Callable<Boolean>() {
            // Runs on the worker thread and reads lic_sn at that time, so the serial must be set
            // before isBlacklisted is called.
            @Override
            public Boolean call() throws Exception {
                // Ends as true when a matching row has Active false, false when it is active or no
                // row exists, and null after an SQL error; with several rows, the last one read
                // decides.
                Boolean blacklisted = null;
                // Note: Class.forName() is no longer required
                Connection con = null;
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    TNEprint("Opening mySQL database to check blacklist...");
                    // The host comes from the TNE.dbHost system property, with a built-in default
                    // when it is unset.
                    String url = "jdbc:mysql://" + System.getProperty("TNE.dbHost", "licence-db.example:3306") + "/TNE?zeroDateTimeBehavior=convertToNull&useSSL=false";
                    con = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");
                    stmt = con.prepareStatement("SELECT * FROM Licences WHERE Licence=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    stmt.setString(1, lic_sn);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        //Licence exists
                        blacklisted = !rs.getBoolean("Active");
                    }
                    // A serial with no row in Licences counts as not blacklisted.
                    if(blacklisted == null){
                        blacklisted = false;
                    }
                } catch (SQLException err) {
                    System.out.println(err.getMessage());
                }finally{
                    TNEprint("Closing mySQL database...");
                    try{
                        if(rs!=null){
                            rs.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(stmt!=null){
                            stmt.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(con!=null){
                            con.close();
                        }
                    } catch(Exception e){
                    }
                }
                return blacklisted;
            }
        };
        // The caller waits at most 5 seconds; a timeout, task exception or interrupt returns null.
        Boolean blacklisted = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> blacklistFuture = executor.submit(isBlacklistedTask);
        try {
            blacklisted = blacklistFuture.get(5L, TimeUnit.SECONDS);
        } catch (TimeoutException toe) {
            TNEprint("Timeout happened","red");
        } catch (ExecutionException eee) {
            TNEprint("Execution exception happened","red");
        } catch (InterruptedException iee) {
            TNEprint("Interruption happened","red");
        } finally {
            // cancel(true) interrupts the worker if it is still running, and shutdown lets the
            // executor's thread end once the task is done.
            blacklistFuture.cancel(true); // interruption to the thread while generate gotta stop
            executor.shutdown();
        }
        return blacklisted;
    }
    
    //Check for active support
    public Boolean hasActiveSupport(){
        //This callable task will be run so that the application only pauses for a set number of seconds while attempting to communicate with the database.
        Callable<Boolean> hasActiveSupportTask = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Same shape as the blacklist query: true only when ActiveSupport equals 1, false
                // when it is not 1 or no row exists, and null after an SQL error.
                Boolean activesupport = null;
                // Note: Class.forName() is no longer required
                Connection con = null;
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    TNEprint("Opening mySQL database to check for active support...");
                    String url = "jdbc:mysql://" + System.getProperty("TNE.dbHost", "licence-db.example:3306") + "/TNE?zeroDateTimeBehavior=convertToNull&useSSL=false";
                    con = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");
                    stmt = con.prepareStatement("SELECT * FROM Licences WHERE Licence=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    stmt.setString(1, lic_sn);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        //Licence exists
                        activesupport = rs.getInt("ActiveSupport") == 1;
                    }
                    // A serial missing from Licences counts as having no active support.
                    if(activesupport == null){
                        activesupport = false;
                    }
                } catch (SQLException err) {
                    System.out.println(err.getMessage());
                }finally{
                    TNEprint("Closing mySQL database...");
                    try{
                        if(rs!=null){
                            rs.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(stmt!=null){
                            stmt.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(con!=null){
                            con.close();
                        }
                    } catch(Exception e){
                    }
                }
                return activesupport;
            }
        };
        // Like isBlacklisted, this returns null after 5 seconds without an answer or on any task
        // failure.
        Boolean activesupport = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> activesupportFuture = executor.submit(hasActiveSupportTask);
        try {
            activesupport = activesupportFuture.get(5L, TimeUnit.SECONDS);
        } catch (TimeoutException toe) {
            TNEprint("Timeout happened","red");
        } catch (ExecutionException eee) {
            TNEprint("Execution exception happened","red");
        } catch (InterruptedException iee) {
            TNEprint("Interruption happened","red");
        } finally {
            activesupportFuture.cancel(true); // interruption to the thread while generate gotta stop
            executor.shutdown();
        }
        return activesupport;
    }    

    /**
     * Uses the main window as owner once it is showing, otherwise opens the alert without an
     * owner.
     */
    public static String TNElicenseWarning(String myString, String myHeading){
        if(mainStage.isShowing()){
            return TNElicenseWarning(myString, myHeading,  mainStage);
        }else{
            return TNElicenseWarning(myString, myHeading, null);
        }
    }    
    
    /**
     * Returns "RETRY" when the Retry button is chosen and "ERROR" for OK.
     */
    public static String TNElicenseWarning(String myString, String myHeading, Stage alertOwner){
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Train Noise Expert - Warning");
        alert.setHeaderText(myHeading);
        alert.setContentText(myString);
        //Assign the top left app icon to the alert window
        alert.initOwner(alertOwner);
        Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
        alertStage.getIcons().add(new Image(app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        
        ButtonType retryButtonType = new ButtonType("Retry", ButtonData.APPLY);
        alert.getButtonTypes().setAll(retryButtonType, ButtonType.OK);
        playSystemSound("win.sound.exclamation");
        Optional<ButtonType> result = alert.showAndWait();
        // Comparing by identity works because retryButtonType is the same instance that was placed
        // on the alert.
        if (result.get() == retryButtonType){
            return "RETRY";
        }else{
            return "ERROR";
        }
    }
    
    /**
     * Returns {user name, encrypted text}; the text lists the hyphen-joined hex hardware address
     * of each interface that has one, one per line, in enumeration order. A SocketException gives
     * two empty strings.
     */
    public static String[] getUUID(){
        String UUIDstring = "";
        String username = "";
        String[] returnString = new String[]{"",""};
        
        try{
            // get username of the current user
            username = System.getProperty("user.name");
            
            // get the list of network interfaces
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // create a formatted String for each interface
            int ni_i = 0;
            while (networkInterfaces.hasMoreElements()) {
              NetworkInterface ni = networkInterfaces.nextElement();
              // get the hardware address byte array
              byte[] hardwareAddress = ni.getHardwareAddress();
              // check for null since some
              // interfaces (local) return null
              if (hardwareAddress != null) {
                // Counts only interfaces with an address, so the first listed address gets no
                // leading newline.
                ni_i += 1;
                // build a list of hex strings
                String[] hexadecimalFormat = new String[hardwareAddress.length];
                for (int i = 0; i < hardwareAddress.length; i++) {
                  // Formatting a byte with %02X prints it unsigned, so byte 0xAB becomes "AB", and
                  // 0x00, 0x1A, 0xAB join below into "00-1A-AB".
                  hexadecimalFormat[i] = String.format("%02X", hardwareAddress[i]);
                }
                 // create a hyphen delimited string
                String niString = String.join("-", hexadecimalFormat);
                UUIDstring = UUIDstring + (ni_i==1 ? "" : "\n") + niString;
              }
            }
            
            // overwrite UUID with an encrypted string.
            UUIDstring = encrypt(UUIDstring);
            
            //doesn't need any encryption
            TNEprint("Username: " + username);
            returnString[0] = username;
            returnString[1] = UUIDstring;
            return returnString;
            
        }catch(SocketException err){
            System.out.println(err.getMessage());
            return new String[]{"",""};
        }
        
    }
    
    /**
     * Claims or refreshes a floating seat for user TNE_UUID[0] under licCode and returns "OK",
     * "NONE", "ERROR" or "TIMEOUT"; on "OK" it also fills the modules, licensee, serial and
     * support fields.
     */
    public String checkLic_Server(String licCode){
        //This callable task will be run so that the application only pauses for a set number of seconds while attempting to communicate with the database.
        Callable<String> checkServerTask = new Callable<String>() {
            @Override
            public String call() throws Exception {
                String checkResult = null;
                // Note: Class.forName() is no longer required
                Connection con = null;
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    TNEprint("Opening mySQL database to check floating licenses...");
                    String url = "jdbc:mysql://" + System.getProperty("TNE.dbHost", "licence-db.example:3306") + "/TNE?zeroDateTimeBehavior=convertToNull&useSSL=false";
                    con = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");
                    TNEprint("Looking for user: " + TNE_UUID[0] + " with licCode: " + licCode);
                    //Check to see if they have a seat
                    stmt = con.prepareStatement("SELECT * FROM FloatingUsers WHERE Licence=? AND Username=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    stmt.setString(1, licCode);
                    stmt.setString(2, TNE_UUID[0]);
                    rs = stmt.executeQuery();
                    if (!rs.first()){
                        //No floating seats for this user
                        TNEprint("User not found, looking for alternative available seats");
                        stmt = con.prepareStatement("SELECT * FROM FloatingUsers WHERE Licence=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        stmt.setString(1, licCode);
                        rs = stmt.executeQuery();
                        // Assumed until a free seat is found in the loop below.
                        checkResult = "NONE";
                        while (rs.next()) {
                            //Check date (should be null if not floating)
                            TNEprint("closed lic found");
                            Timestamp floatDate = rs.getTimestamp("FloatDate");
                            // A seat is free when FloatDate is null or older than 24 hours; one
                            // stamped 30 hours ago is before the cutoff and can be taken over.
                            Instant instant = Instant.now().minus(24, ChronoUnit.HOURS);
                            Timestamp adayago = Timestamp.from(instant);
                            if (floatDate == null || floatDate.before(adayago)){
                                //This is a closed licence.
                                int seatID = rs.getInt("ID");
                                // Claiming takes two updates: stamping the current time and then
                                // writing this user's name into the same row.
                                stmt = con.prepareStatement("UPDATE FloatingUsers SET FloatDate= CURRENT_TIMESTAMP WHERE ID=?");
                                stmt.setInt(1, seatID);
                                stmt.executeUpdate();
                                stmt = con.prepareStatement("UPDATE FloatingUsers SET Username=? WHERE ID=?");
                                stmt.setString(1, TNE_UUID[0]);
                                stmt.setInt(2, seatID);
                                stmt.executeUpdate();
                                checkResult = "OK";
                                // Only the first free seat is claimed.
                                break;
                            }
                        }
                    }else{
                        //User already has a floating licence seat, but update time of last activity.
                        TNEprint("Updating user's seat");
                        // Refreshing the timestamp restarts this user's 24-hour hold.
                        int seatID = rs.getInt("ID");
                        stmt = con.prepareStatement("UPDATE FloatingUsers SET FloatDate= CURRENT_TIMESTAMP WHERE ID=?");
                        stmt.setInt(1, seatID);
                        stmt.executeUpdate();
                        checkResult = "OK";
                    }
                    if (checkResult.equals("OK")){
                        //Need to retrieve information about floating users data and update system.
                        stmt = con.prepareStatement("SELECT * FROM Licences WHERE Licence=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        stmt.setString(1, licCode);
                        rs = stmt.executeQuery();
                        // Only the first matching Licences row is used; the status becomes "ERROR"
                        // when none exists, even though a seat was already claimed.
                        if (rs.first()) {
                            //Should only be this once!!!
                            lic_modules[0] = (rs.getInt("OptRolling")==1 ? "Option: Rolling" : "");
                            lic_modules[1] = (rs.getInt("OptExternal")==1 ? "Option: External" : "");
                            lic_modules[2] = (rs.getInt("OptAuralisation")==1 ? "Option: Auralisation" : "");
                            lic_modules[3] = (rs.getInt("OptInterior")==1 ? "Option: Interior" : "");
                            lic_licensee = rs.getString("RegisteredName");
                            // The serial is only replaced after a seat has been secured.
                            lic_sn = licCode;
                            lic_activesupport = rs.getInt("ActiveSupport")==1;
                        }else{
                            //Couldn't find the corresponding Licence
                            checkResult = "ERROR";
                        }
                    }
                } catch (Exception err) {
                    checkResult = "ERROR";
                    System.out.println(err.getMessage());
                }finally{
                    // A guard so a null status is never returned, whatever happened above.
                    if(checkResult==null){
                        checkResult = "ERROR";
                    }
                    TNEprint("Closing mySQL database...");
                    try{
                        if(rs!=null){
                            rs.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(stmt!=null){
                            stmt.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(con!=null){
                            con.close();
                        }
                    } catch(Exception e){
                    }
                }
                return checkResult;
            }
        };
        String checkServerResult = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> checkServerFuture = executor.submit(checkServerTask);
        try {
            // Waits up to 10 seconds, twice the wait of the other lookups; only a timeout produces
            // the distinct "TIMEOUT" status that licDialog reports separately.
            checkServerResult = checkServerFuture.get(10L, TimeUnit.SECONDS);
        } catch (TimeoutException toe) {
            TNEprint("Timeout happened","red");
            checkServerResult = "TIMEOUT";
        } catch (ExecutionException eee) {
            TNEprint("Execution exception happened","red");
        } catch (InterruptedException iee) {
            TNEprint("Interruption happened","red");
        } finally {
            checkServerFuture.cancel(true);
            executor.shutdown();
            // Task exceptions and interrupts both end as "ERROR".
            if(checkServerResult==null){
                checkServerResult = "ERROR";
            }
        }
        return checkServerResult;
    }
    
    /**
     * Releases every seat held under this user name.
     */
    public void releaseFloat(){
        releaseFloat(true);
    }
    
    /**
     * true releases every seat for the user; false releases only the current lic_sn.
     */
    public void releaseFloat(boolean allLicenses){
        if(allLicenses){
            releaseFloat(null);
        }else{
            releaseFloat(lic_sn);
        }
    }
    
    /**
     * Sets FloatDate to NULL for the matching seats, so checkLic_Server can reassign them at once
     * instead of after 24 hours; the Username column is left as it is.
     */
    public void releaseFloat(String releaseSN){
        //This callable task will be run so that the application only pauses for a set number of seconds while attempting to communicate with the database.
        Callable<String> releaseTask = new Callable<String>() {
            @Override
            public String call() throws Exception {
                String releaseResult = null;
                // Note: Class.forName() is no longer required
                Connection con = null;
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    TNEprint("Opening mySQL database to release floating license...");
                    String url = "jdbc:mysql://" + System.getProperty("TNE.dbHost", "licence-db.example:3306") + "/TNE?zeroDateTimeBehavior=convertToNull&useSSL=false";
                    con = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");
                    //Check to see if they have a seat
                    if(releaseSN == null){
                        stmt = con.prepareStatement("SELECT * FROM FloatingUsers WHERE Username=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        stmt.setString(1, TNE_UUID[0]);
                    }else{
                        stmt = con.prepareStatement("SELECT * FROM FloatingUsers WHERE Username=? AND Licence=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        stmt.setString(1, TNE_UUID[0]);
                        stmt.setString(2, releaseSN);
                    }
                    rs = stmt.executeQuery();
                    // When the user holds no matching seat the status stays null, becomes "ERROR"
                    // below, and the warning is shown.
                    if (rs.first()){
                        //User has a seat registered.
                        if(releaseSN == null){
                            TNEprint("Resetting all user's floating licences");
                            stmt = con.prepareStatement("UPDATE FloatingUsers SET FloatDate= NULL WHERE Username=?");
                            stmt.setString(1, TNE_UUID[0]);
                            stmt.executeUpdate();
                        }else{
                            TNEprint("Resetting the specific floating licence");
                            stmt = con.prepareStatement("UPDATE FloatingUsers SET FloatDate= NULL WHERE Username=? AND Licence=?");
                            stmt.setString(1, TNE_UUID[0]);
                            stmt.setString(2, releaseSN);
                            stmt.executeUpdate();
                        }
                        releaseResult = "OK";
                    }                    
                } catch (Exception err) {
                    releaseResult = "ERROR";
                    System.out.println(err.getMessage());
                }finally{
                    if(releaseResult==null){
                        releaseResult = "ERROR";
                    }
                    TNEprint("Closing mySQL database...");
                    try{
                        if(rs!=null){
                            rs.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(stmt!=null){
                            stmt.close();
                        }
                    } catch(Exception e){
                    }
                    try{
                        if(con!=null){
                            con.close();
                        }
                    } catch(Exception e){
                    }
                }
                return releaseResult;
            }
        };
        String releaseResult = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> releaseFuture = executor.submit(releaseTask);
        try {
            // Waits up to 5 seconds; on timeout the status stays null and ends as "ERROR".
            releaseResult = releaseFuture.get(5L, TimeUnit.SECONDS);
        } catch (TimeoutException toe) {
            TNEprint("Timeout happened","red");
        } catch (ExecutionException eee) {
            TNEprint("Execution exception happened","red");
        } catch (InterruptedException iee) {
            TNEprint("Interruption happened","red");
        } finally {
            releaseFuture.cancel(true); // interruption to the thread while generate gotta stop
            executor.shutdown();
            if(releaseResult==null){
                releaseResult = "ERROR";
            }
        }
        // Only failures are reported to the user; a successful release shows nothing.
        if(releaseResult.equals("ERROR")){
            TNEalertClass.warning("There was a problem releasing the license from the license server.\nPlease check your internet connection.\nIf you need to release the licence for another user, please reopen and reclose Train Noise Expert.","Server error");
        }
    }

}
