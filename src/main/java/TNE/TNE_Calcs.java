/*
 * Static acoustics helpers for a train noise model: decibel sums, A/B/C/D weighting curves,
 * snapping frequencies to preferred band centres, passby timing read from a Derby database,
 * elapsed-time text, number lists read from text files, contact filter attenuation and a Hertz
 * contact semi-axis. No mutable state is kept; the two constant arrays are the only shared data.
 * nearestBand_freq rounds to a band index and passes it to midBand_freq, which snaps the exact
 * centre to a preferred value; freqWindow uses that result to cut a run out of stdFreqs. The array
 * forms of contactFilter call the scalar form, whose DPRS branch uses interpolate_log, while
 * conpat2_int uses interpolate_lin.
 */
package TNE;

/**
 * Holds only static members and constants, so it is used without instances.
 */
public class TNE_Calcs {
    
    // standard frequency and wavelength constants
    public final static double[] stdFreqs = {20.0,25.0,31.5,40.0,50.0,63.0,80.0,100.0,125.0,160.0,200.0,250.0,315.0,400.0,500.0,630.0,800.0,1000.0,1250.0,1600.0,2000.0,2500.0,3150.0,4000.0,5000.0,6300.0,8000.0,10000.0,12500.0,16000.0,20000.0};
    /**
     * Thirty-five wavelengths from 2.0 m down to 0.0008 m, so this array does not line up
     * index-for-index with the 31 third-octave centres in stdFreqs (20 Hz to 20 kHz).
     */
    public final static double[] stdWavelengths = {2.0,1.6,1.25,1.0,0.8,0.63,0.5,0.4,0.315,0.25,0.2,0.16,0.125,0.1,0.08,0.063,0.05,0.04,0.0315,0.025,0.02,0.016,0.0125,0.01,0.008,0.0063,0.005,0.004,0.00315,0.0025,0.002,0.0016,0.00125,0.001,0.0008};
    
    // logarithmic summation
    public static double log10sum(double[] d) {
        // Converts each level to relative power 10^(L/10), adds the powers and converts back; for
        // {60, 60} the powers total 2e6, giving about 63.01 dB.
        double mySum = 0;
        for(double myVal : d) {
            mySum += Math.pow(10,(myVal/10));
        }
        // A zero power total, as from an empty array, is reported as NaN rather than the -Infinity
        // that log10 would give.
        mySum = (mySum==0)?Double.NaN:10*Math.log10(mySum);
        return mySum;
    }
    
    public static double log10weightedsum(double[] weights,double[] vals) {
        // Same power sum as log10sum, but each level is first shifted by the weight at the same
        // index; weights must be at least as long as vals, and surplus weights are ignored. For
        // vals {80, 80} with weights {0, -10} the powers are 1e8 and 1e7, giving about 80.41 dB.
        double mySum = 0;
        int i = 0;
        for(double myVal : vals) {
            mySum += Math.pow(10,((myVal + weights[i])/10));
            i++;
        }
        mySum = (mySum==0)?Double.NaN:10*Math.log10(mySum);
        return mySum;
    }
    
    // frequency weighting function
    // returns the weighting adjustment for a given frequency in Hz
    // at present only A-, B-, C- and D-weightings are implemented
    public static double freqWeighting(String weightType, double freq) {
        // returns the weighting in dB, weightType can be A, B, C or D
        double wt;
        double R;
        double h;
        
        // The type is upper-cased, so lower-case letters are accepted; an unrecognised letter
        // yields 0 dB and a null type throws NullPointerException from toUpperCase.
        switch (weightType.toUpperCase()) {
            case "A":
                // A-weighting ratio with an f^4 numerator and corner terms at 20.6, 107.7, 739 and
                // 12200 Hz; the 2 dB added next lifts the ratio, about 0.794 at 1000 Hz, to
                // roughly 0 dB there. At 0 Hz the ratio is 0 and the result is -Infinity.
                R = Math.pow(12200,2)*Math.pow(freq,4)/((Math.pow(freq,2)+Math.pow(20.6,2))*Math.sqrt(Math.pow(freq,2)+Math.pow(107.7,2))*Math.sqrt(Math.pow(freq,2)+Math.pow(739.0,2))*(Math.pow(freq,2)+Math.pow(12200,2)));
                wt = 2 + 20*Math.log10(R);
                break;
            case "B":
                // B-weighting uses a cubic numerator and a single square-rooted term at 158.5 Hz,
                // normalised by 0.17 dB.
                R = Math.pow(12200,2)*Math.pow(freq,3)/((Math.pow(freq,2)+Math.pow(20.6,2))*Math.sqrt(Math.pow(freq,2)+Math.pow(158.5,2))*(Math.pow(freq,2)+Math.pow(12200,2)));
                wt = 0.17 + 20*Math.log10(R);
                break;
            case "C":
                // C-weighting keeps only the 20.6 Hz and 12200 Hz terms over a squared frequency,
                // normalised by 0.06 dB.
                R = Math.pow(12200,2)*Math.pow(freq,2)/((Math.pow(freq,2)+Math.pow(20.6,2))*(Math.pow(freq,2)+Math.pow(12200,2)));
                wt = 0.06 + 20*Math.log10(R);
                break;
            case "D":
                // D-weighting is built from a rational shaping term h and, unlike the other
                // curves, has no constant offset added to its result.
                h = ((Math.pow(1037918.48-Math.pow(freq,2),2)+1080768.16*Math.pow(freq,2))/(Math.pow(9837328-Math.pow(freq,2),2) + 11723776*Math.pow(freq,2)));
                R = (freq/6.8966888496476e-05) * Math.sqrt(h/((Math.pow(freq,2)+79919.29)*(Math.pow(freq,2)+1.3456E06)));
                wt = 20*Math.log10(R);
                break;
            default:
                wt = 0;
                break;
        }
        return wt;
    }
    
    // calculate the nearest acoustic frequencies
    public static double nearestBand_freq(double x) {
        // defaults to third-octave bands
        return nearestBand_freq(x,3);
    }
    /**
     * Rounds x to the nearest band index on an N-per-octave base-ten scale anchored at 1000 Hz,
     * then returns that band's preferred centre from midBand_freq.
     */
    public static double nearestBand_freq(double x, int N) {
        double fr = 1000;
        double G = Math.pow(10,0.3); // geometric mean frequency ratio
        
        double dec; // decade/octave cycle
        // For odd N the centres sit at whole steps of G^(1/N) from 1000 Hz, so the index is the
        // rounded step count: x = 1200 Hz, N = 3 gives 3*log10(1.2)/0.3 = 0.79, rounded to 1,
        // which midBand_freq turns into 1250 Hz. A negative odd N gives N%2 == -1 and takes the
        // even branch.
        if (N%2 == 1) {
            dec=Math.round(N*Math.log10(x/fr)/Math.log10(G));
        } else {
            // For even N the centres are offset half a step from 1000 Hz, so the step count is
            // doubled, shifted by one and halved before rounding.
            dec=Math.round((N*2*Math.log10(x/fr)/Math.log10(G) - 1)/2);
        }
        
        return midBand_freq((int)dec, N);
    }
    
    // calculate acoustic frequency
    public static double midBand_freq(int x, int N) {
        double fr = 1000;
        double G = Math.pow(10,0.3); // geometric mean frequency ratio
        
        double fm;
        
        // Exact centre: for x = 1, N = 3 this is 1000*10^(0.3/3) = 1258.9 Hz.
        if (N%2 == 1) {
            fm = fr * Math.pow(G,(x/(double)N));
        } else {
            // Even N uses half-step positions: x = 0, N = 2 gives 1000*10^(0.3/4), about 1188.5
            // Hz.
            fm = fr * Math.pow(G,(2*x+1)/(double)(2*N));
        }
        // Preferred mantissas, one for each of the 80 equal logarithmic steps per decade held in
        // exact_array.
        double[] pref_array = {1.0,1.03,1.06,1.09,1.12,1.15,1.18,1.22,1.25,1.28,1.32,1.36,1.4,1.45,1.5,1.55,1.6,1.65,1.7,1.75,1.8,1.85,1.9,1.95,2.0,2.06,2.12,2.18,2.24,2.30,2.36,2.43,2.5,2.58,2.65,2.72,2.8,2.9,3.0,3.07,3.15,3.25,3.35,3.45,3.55,3.65,3.75,3.87,4.0,4.12,4.25,4.37,4.5,4.62,4.75,4.87,5.0,5.15,5.3,5.45,5.6,5.8,6.0,6.15,6.3,6.5,6.7,6.9,7.1,7.3,7.5,7.75,8.0,8.25,8.5,8.75,9.0,9.25,9.5,9.75};
        double[] exact_array = new double[80];
        // arange(79) yields 0..78, so exact_array[79] stays 0; the search below never reads it
        // because it runs at most 79 times. Each filled entry is G^(d/24) = 10^(d/80).
        double[] tmprange = arange(79);
        for(double d : tmprange) {
            exact_array[(int)d]=(fr*Math.pow(G,d/24))/1000;
        }
        // Splits fm into a power of ten and a mantissa in [1, 10): 1258.9 becomes norder 3 and
        // fpref 1.2589.
        double norder = Math.floor(Math.log10(fm));
        double fpref = fm/Math.pow(10,norder);
        
        // find the nearest base value
        int target_index = 0;

        // begin iterating over the exact values
        for(double d : tmprange) {
            // Advances while the step lies more than half a step (0.00625 of the 0.0125-decade
            // spacing) below the mantissa, so the loop stops at the nearest step: log10(1.2589) =
            // 0.1 stops at d = 8, giving 1.25 and so 1250 Hz.
            if(Math.log10(exact_array[target_index])<Math.log10(fpref)-0.00625) {
                target_index++;
            } else {
                break;
            }
        }
        // Rebuilds the frequency from the preferred mantissa and the original power of ten.
        fm = pref_array[target_index] * Math.pow(10,norder);
        
        return fm;
    }
    
    /**
     * Builds values from startnum up to but excluding endnum by repeated addition, so a step that
     * is not exactly representable accumulates rounding error; interval must be positive when
     * startnum < endnum or the loop never ends.
     */
    public static double[] arange(double startnum, double endnum, double interval) {
        // create an ArrayList to contain each number
        java.util.ArrayList<Double> tempRange = new java.util.ArrayList<>();
        // add elements
        for(double nextnum = startnum; nextnum < endnum; nextnum=nextnum+interval) {
            tempRange.add(nextnum);
        }
        // convert to a double list for return
        double[] tmp = new double[tempRange.size()];
        int idx = 0;
        for(Double d : tempRange) {
            tmp[idx] = d.doubleValue();
            idx++;
        }
        return tmp;
    }
    /**
     * Returns 0, 1, ..., endnum-1; arange(79) gives 79 values.
     */
    public static double[] arange(int endnum) {
        return arange(0,(double)endnum,1.0);
    }
    
    /**
     * Returns the run of stdFreqs from the third-octave band nearest startFreq through the band
     * nearest endFreq, inclusive; freqWindow(100, 1000) gives the 11 values from 100 Hz to 1000
     * Hz.
     */
    public static java.util.ArrayList<Double> freqWindow(double startFreq, double endFreq) {
        // we want to return an array of frequencies that lie in between the two specified endpoints
        // identify endpoint positions
        int startIndex = 0;
        int endIndex = stdFreqs.length-1;
        for(int i=0;i<stdFreqs.length;i++) {
            // Matching uses exact double equality against the snapped band; when nothing matches,
            // the start stays at index 0 (20 Hz) and the end at the last index (20 kHz).
            if (stdFreqs[i] == nearestBand_freq(startFreq,3)) {
                startIndex = i;
            }
            // The loop stops at the end band, so if endFreq's band comes before startFreq's, the
            // start is never found and the window begins at 20 Hz; when both snap to the same
            // band, that single entry is returned.
            if (stdFreqs[i] == nearestBand_freq(endFreq,3)) {
                endIndex = i;
                break;
            }
        }
        // extract those values
        double[] trimmedArray = java.util.Arrays.copyOfRange(stdFreqs, startIndex, endIndex+1);
        java.util.ArrayList<Double> outArray = new java.util.ArrayList<>();
        for(double d : trimmedArray) {
            outArray.add(d);
        }
        
        return outArray;
    }
    
    /**
     * Reads the situation's train group and speed, sums vehicle lengths and rear gaps, and returns
     * the passby duration in whole seconds and a time step in seconds, both sized from the stored
     * calculation settings.
     */
    public static double[] passbyDuration(int sitID, Double trainSpeed) {
        // initialise database connection variables
        java.sql.Connection con = null;
        java.sql.Statement stmts = null;
        // Three statements are needed because the situation and vehicle result sets must stay open
        // while the vehicle-data query runs inside the loop, and re-executing a JDBC statement
        // closes its previous result set.
        java.sql.Statement stmtv = null;
        java.sql.Statement stmtvd = null;
        java.sql.ResultSet rss = null;
        java.sql.ResultSet rsv = null;
        java.sql.ResultSet rsvd = null;

        double trainLength = 0;
        double trainDuration;
        double passbyDuration = 0;

        // Returned unchanged if the database work fails before a step is chosen; the duration is
        // then 0 if it was not reached either.
        double actualStep = 0.125; // initialise to a default range
        try {
            // set up the connection
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = java.sql.DriverManager.getConnection(url,"","");
            // Allow the query set to be navigated.
            stmts = con.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            stmtv = con.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            stmtvd = con.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            
            // get the trainGroup ID
            rss = stmts.executeQuery("SELECT * FROM SITUATIONS WHERE ID="+sitID);
            // If no situation has this ID, first() returns false and getInt throws SQLException,
            // which is caught below.
            rss.first();
            int this_TRAINGROUP = rss.getInt("TRAINGROUP");
            
            // get the total length of the vehicle group
            rsv = stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+this_TRAINGROUP+" ORDER BY VPOSITION ASC");
            while(rsv.next()) {
                int this_VEHICLEGROUP = rsv.getInt("VEHICLEGROUP");
                // Re-executing stmtvd closes the previous vehicle-data result set, so only the
                // last one is left for the finally block.
                rsvd = stmtvd.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID="+this_VEHICLEGROUP);
                // A vehicle group with no VEHICLEDATA row makes getDouble throw SQLException,
                // which abandons the whole calculation.
                rsvd.next();
                double vehLength = rsvd.getDouble("VLENGTH");
                double rearGap = rsv.getDouble("VREARGAP");

                trainLength+=vehLength+rearGap;
            }
            // divide through to find the train duration (speed converted from km/h to m/s)
            if (trainSpeed==null) {
                trainSpeed = rss.getDouble("TRAINSPEED");
            }
            // 72 km/h is 20 m/s, so a 200 m train takes 10 s to pass; a speed of zero makes this
            // Infinity.
            trainDuration = trainLength / (trainSpeed/3.6);

            // calculate the passby duration
            rss = stmts.executeQuery("SELECT * FROM CALCSETTINGS ORDER BY ID ASC");
            rss.first();
            // Twice the train duration plus twice the buffer, rounded up: a 10 s train with a 5 s
            // buffer gives 30 s.
            passbyDuration = 2*trainDuration + 2*rss.getDouble("AUTOTIMEBUFFER");
            passbyDuration=Math.ceil(passbyDuration);

            double targetNumSteps;
            // Unknown resolution names fall through to the Medium count of 200 steps.
            switch(rss.getString("AUTOTIMERESOLUTION")) {
                case "Coarse":
                    targetNumSteps=100;
                    break;
                case "Fine":
                    targetNumSteps=400;
                    break;
                case "Medium":
                default:
                    targetNumSteps=200;
                    break;
            }
            // 30 s over 200 steps gives 0.15 s, which the ladder below turns into 0.125 s.
            double targetStep = passbyDuration/targetNumSteps;

            // round it to a simple time intervals
            if (targetStep>0.75) {
                actualStep=1.0; // 1 second
            } else if (targetStep>0.375) {
                actualStep=0.5; // 0.5 second
            } else if (targetStep>0.1875) {
                actualStep=0.25; // 0.25 second
            } else if (targetStep>0.1125) {
                actualStep=0.125; // 0.125 second
            } else if (targetStep>0.075) {
                actualStep=0.1; // 0.1 second
            } else if (targetStep>0.0375) {
                actualStep=0.05; // 0.05 second
            } else if (targetStep>0.0175) {
                actualStep=0.025; // 0.025 second
            } else if (targetStep>0.0075) {
                actualStep=0.01; // 0.01 second
            } else {
                actualStep=0.005; // 0.005 second
            }


        }
        catch(java.sql.SQLException err) {
            // Errors are only printed; the method still returns whatever duration and step were
            // reached.
            FXMLDocumentController.TNEprint(err.getMessage());
        }
        finally {
            // close SQL connections
            try { if (rsv!=null) rsv.close(); } catch (Exception e) {};
            try { if (rss!=null) rss.close(); } catch (Exception e) {};
            try { if (rsvd!=null) rsvd.close(); } catch (Exception e) {};
            try { if (stmts!=null) stmts.close(); } catch (Exception e) {};
            try { if (stmtv!=null) stmtv.close(); } catch (Exception e) {};
            try { if (stmtvd!=null) stmtvd.close(); } catch (Exception e) {};
            try { if (con!=null) con.close(); } catch (Exception e) {};

        }
        
        double[] myResult = new double[2];
        myResult[0] = (double)passbyDuration;
        myResult[1] = actualStep;
        return myResult;
    }
    
    /**
     * Formats end minus start as hours, minutes and seconds, leaving out hours and minutes when
     * they are not positive; 3725000 ms gives "1h 2min 5s".
     */
    public static String timeDiff(java.util.Date startDate, java.util.Date endDate) {
        String tmpString = "";
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        // floorDiv and floorMod keep the remainders non-negative even when endDate precedes
        // startDate.
        double numHours = Math.floorDiv(different , 3600000);
        
        different = Math.floorMod(different, 3600000);

        double numMins = Math.floorDiv(different , 60000);

        different = Math.floorMod(different, 60000);
        // different / 1000 is long division, so the seconds are truncated before Math.round sees
        // them: a 5999 ms remainder shows as 5s.
        double numSecs = Math.round(different / 1000);

        tmpString += (numHours>0)?(int)numHours+"h ":"";
        tmpString += (numMins>0)?(int)numMins+"min ":"";
        tmpString += (int)numSecs+"s";
        
        
        
        return tmpString;
    }
    
    /**
     * Parses only the first line of the file, as comma-separated numbers.
     */
    public static java.util.ArrayList<Double> freqsFromFile(java.io.File freqFile) {
        java.util.ArrayList<Double> outFreqs = new java.util.ArrayList<>();
        
        java.io.FileReader fr = null;
        java.io.BufferedReader br = null;
        String FieldDelimiter = ",";
        try {
            fr = new java.io.FileReader(freqFile.getPath());
            br = new java.io.BufferedReader(fr);
            
            String freqBuff;
            
            freqBuff = br.readLine();
            // A limit of -1 keeps trailing empty fields, so a trailing comma makes parseDouble("")
            // throw; parseDouble does trim spaces around each field.
            String[] freqFields = freqBuff.split(FieldDelimiter,-1);
            
            for(int i=0;i<freqFields.length;i++) {
                outFreqs.add(Double.parseDouble(freqFields[i]));
            }
            br.close();
            fr.close();
        }
        catch(Exception e) {
            // Any read or parse error, including the null line from an empty file, is printed, and
            // the numbers parsed before it are returned.
            e.printStackTrace();
        }
        
        return outFreqs;
    }
    
    /**
     * Reads one number per line until end of file.
     */
    public static java.util.ArrayList<Double> timesFromFile(java.io.File timeFile) {
        java.util.ArrayList<Double> outTimes = new java.util.ArrayList<>();
        
        java.io.FileReader fr = null;
        java.io.BufferedReader br = null;
        try {
            fr = new java.io.FileReader(timeFile.getPath());
            br = new java.io.BufferedReader(fr);
            
            String timeBuff;
            
            timeBuff = br.readLine();
            while(timeBuff!=null) {
                // A blank or non-numeric line throws NumberFormatException and ends the read; the
                // times parsed before it are still returned.
                outTimes.add(Double.parseDouble(timeBuff));
                timeBuff = br.readLine();
            }
            
            br.close();
            fr.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return outTimes;
    }
    
    // CONTACT FILTER FUNCTION
    /**
     * <p>This function returns the contact filter Spectrum for the given frequencies, contact dimension and speed, as well as a type of contact</p>
     * <p>Current contact filter types include: <i>Remington</i> and <i> DPRS</i></p>
     * @param a Contact dimension (m)
     * @param f Frequency array (Hz)
     * @param v Train speed (km/h)
     * @param contactType Contact filter type (String)
     * @return contact filter levels (dB) for each frequency
     */
    public static TNE_Spectrum contactFilter(double a, double[] f, double v,String contactType) {
        // Speed is converted from km/h to m/s so that lambda = v/f comes out in metres: 72 km/h at
        // 1000 Hz gives 0.02 m.
        v = v/3.6;
        // The values start at zero, which is what an unrecognised contact type returns; type names
        // are matched case-sensitively.
        TNE_Spectrum returnSpec = new TNE_Spectrum(f,new double[f.length]);
        // wavelength is calculated as the velocity divided through by frequency
        double lambda;
        switch(contactType) {
            case "Remington":
            case "DPRS":
                for(int i=0;i<f.length;i++) {
                    lambda = v/f[i];
                    returnSpec.values[i] = contactFilter(a, lambda, contactType);
                }
                break;
            default:
                break;
        }
        return returnSpec;
    }
    /**
     * Same as the frequency form, but takes wavelengths directly, so the spectrum is indexed by
     * wavelength.
     */
    public static TNE_Spectrum contactFilter(double a, double[] lambda,String contactType) {
        TNE_Spectrum returnSpec = new TNE_Spectrum(lambda,new double[lambda.length]);
        switch(contactType) {
            case "Remington":
            case "DPRS":
                for(int i=0;i<lambda.length;i++) {
                    returnSpec.values[i] = contactFilter(a, lambda[i], contactType);
                }
                break;
            default:
                break;
        }
        return returnSpec;
    }
    /**
     * Returns the attenuation in dB for one wavelength; an unrecognised type gives 0.
     */
    public static double contactFilter(double a, double lambda, String contactType) {
        // H2 holds the contact filter attenuation in dB
        double H2;
        
        switch(contactType) {
            // Remington uses the power ratio 1/(1 + 2*pi^4*(a/lambda)^3); when a equals lambda
            // this is 1/195.8, about -22.9 dB, and when a is much smaller than lambda it tends to
            // 0 dB.
            case "Remington":
                // calculate the attenuation ...contact filter
                H2 = 1/(1+(2*Math.pow(Math.PI,4)*Math.pow(a/lambda,3)));
                // convert back to dB
                H2 = 10*Math.log10(H2);
                break;
            // DPRS looks up ka = 2*pi*a/lambda with interpolate_log in base 20, so neighbours are
            // blended as amplitudes: a = 0.005 m and lambda = 0.02 m give ka = 1.571, between 1.29
            // (-4.4 dB) and 1.62 (-6.7 dB), for about -6.3 dB. At or above ka 204, the last value,
            // -26.1 dB, is returned.
            case "DPRS":
                // DPRS contact filter table
                double[] ka = {0.00162,0.00204,0.00257,0.00323,0.00407,0.00512,0.00645,0.00812,0.0102,0.0129,0.0162,0.0204,0.0257,0.0323,0.0407,0.0512,0.0645,0.0812,0.102,0.129,0.162,0.204,0.257,0.323,0.407,0.512,0.645,0.812,1.02,1.29,1.62,2.04,2.57,3.23,4.07,5.12,6.45,8.12,10.2,12.9,16.2,20.4,25.7,32.3,40.7,51.2,64.5,81.2,102,129,162,204};
                // Both tables have 52 entries; ka rises by about a factor of 1.26 per entry.
                double[] DPRS = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,-0.1,-0.2,-0.4,-0.8,-1.4,-2.5,-4.4,-6.7,-10.2,-14.6,-17.7,-17.6,-19.3,-21.8,-22.3,-23.5,-24.5,-24.5,-26.1,-26.1,-26.1,-26.1,-26.1,-26.1,-26.1,-26.1,-26.1,-26.1,-26.1};
                // calculate ka
                double this_ka = (a*2*Math.PI)/lambda;
                // interpolate along logarithmic abscissa scale
                H2 = interpolate_log(ka, DPRS, this_ka, 20);
                break;
            default:
                H2 = 0;
                break;
        }
        
        return H2;
    }
    
    // hertz contact patch width
    public static double conpat2_int(double e, double pois, double P0, double Rw, double Rwt, double Rrt) {
        // inverse radii of curvature
        double Estar = e/(1 - Math.pow(pois,2));
        // Computes a Hertz contact ellipse semi-axis mu*(3*Re*P0/(2*Estar))^(1/3), with Estar =
        // e/(1-pois^2), Re = 2/(sum of curvatures) and mu taken from the tables by the angle
        // theta. Rw must be non-zero; a zero Rwt or Rrt is treated as zero curvature.
        double iRw = 1/Rw;
        double iRwt;
        if(Rwt!=0) {
            iRwt = 1/Rwt;
        } else {
            iRwt = 0;
        }
        double iRrt;
        if(Rrt!=0) {
            iRrt = 1/Rrt;
        } else {
            iRrt = 0;
        }
        
        // sum and difference of curvatures
        double ApB = iRw + iRwt + iRrt;
        // The wheel curvature enters with a minus sign, so AmB/ApB weighs it against the
        // transverse curvatures.
        double AmB = -iRw + iRwt + iRrt;
        double Re = 2/ApB;
        // calculate the angle, theta, representing the ellipse elongation from the sum and difference of curvatures
        double theta = Math.acos(AmB/ApB)*180/Math.PI;
        // theta = acos(AmB/ApB) in degrees; for Rw = 0.46 m, Rwt = 0 and Rrt = 0.3 m, ApB = 5.507,
        // AmB = 1.159 and theta is about 77.85. A negative AmB gives theta above 90, which is
        // folded and flagged by swap.
        boolean swap = false;
        if (theta>90) {
            theta = 180-theta; // make sure that theta is always < 90
            swap=true; // trigger the ApB and AmB be swapped to match new angle
        }
        
        // tabulated cos(theta) values and the corresponding ellipse coefficients
        double[] ftab = {0.0,0.1075,0.3204,0.4795,0.5916,0.6716,0.7332,0.7948,0.83495,0.87366,0.90999,0.93657,0.95738,0.9729,0.983797,0.990902,0.995112,0.9973,0.9981847,0.9989156,0.9994785,0.9998527,1.0};
        // ftab rises from 0 to 1, so the ttab angles built below fall from 90 to 0 degrees.
        double[] atab = {1.0,1.076,1.2623,1.4556,1.644,1.8258,2.011,2.265,2.494,2.8,3.233,3.738,4.395,5.267,6.448,8.062,10.222,12.789,14.839,17.974,23.55,37.38,999999999};
        double[] btab = {1.0,0.9318,0.8114,0.7278,0.6687,0.6245,0.5881,0.548,0.5186,0.4863,0.4499,0.4166,0.383,0.349,0.315,0.2814,0.2497,0.2232,0.2072,0.18822,0.16442,0.1305,0.0};
        double[] dtab = {1.0,0.9974,0.9761,0.9429,0.9077,0.8733,0.8394,0.7961,0.7602,0.7169,0.6636,0.6112,0.5551,0.496,0.4352,0.3745,0.3176,0.2705,0.2427,0.2106,0.17167,0.11995,0.0};
        double[] ttab = new double[ftab.length];
        
        // convert from cos(theta) to theta
        for(int i=0; i<ttab.length;i++) {
            ttab[i] = Math.acos(ftab[i])*180/Math.PI;
        }
        
        // we can get values of alpha, delta and dprime by linear interpolation
        double mu;
        double alpha;
        double[] values = new double[3];
        // interpolate_lin walks this descending ttab down to the first angle at or below theta and
        // blends it with the entry before it; 77.85 lies between 83.83 and 71.31.
        values[0] = interpolate_lin(ttab, atab, theta);
        values[1] = interpolate_lin(ttab, btab, theta);
        values[2] = interpolate_lin(ttab, dtab, theta);
        
        // When theta was folded, the btab value is used as mu in place of the atab value.
        if(swap) {
            alpha=values[0]; // SWAPPED
            mu=values[1];
        } else {
            mu=values[0];
            alpha=values[1]; // STANDARD
        }
        
        // semi-major axis dimensions
        double a = mu*Math.pow(((3*Re*P0)/(2*Estar)),(1/3.0));
        return a;
    }
    
    // CUSTOM INTERPOLATIONS
    public static double interpolate_log(double[] x, double[] y, double targetx) {
        // Base 10 treats the y values as power levels.
        return interpolate_log(x, y, targetx,10);
    }
    /**
     * Interpolates linearly in x, but on 10^(y/logBase) rather than on y, then converts back;
     * halfway between -10 and -20 dB in base 10, the powers 0.1 and 0.01 average to 0.055, about
     * -12.6 dB.
     */
    public static double interpolate_log(double[] x, double[] y, double targetx, double logBase) {
        // identify valid indices from incrementing array x
        int invalLower=0;
        // Index 0 doubles as the not-found marker for both bounds in the break tests below.
        int invalUpper=0;
        for(int i_x=0;i_x<x.length;i_x++) {
            if (x[i_x] <= targetx) {
                invalLower=i_x;
                if (invalUpper>0) {
                    break;
                }
            } else {
                invalUpper=i_x;
                if (invalLower>0) {
                    break;
                }
            }
        }
        
        double returnVal;
        // Exact matches at either bound return their y unchanged, skipping the power conversion.
        if ((invalUpper==0)&&(invalLower==0)) {
            // use the leftmost value
            returnVal=y[0];
        } else if (invalUpper==0) {
            // out of range
            returnVal = y[y.length-1];
        } else if (x[invalLower]==targetx) {
            // direct match
            returnVal = y[invalLower];
        } else if (x[invalUpper]==targetx) {
            // direct match
            returnVal = y[invalUpper];
        } else {
            // In base 20, -4.4 dB becomes 0.603 and -6.7 dB becomes 0.462 before blending.
            double lowerVal = Math.pow(10,y[invalLower]/logBase);
            double upperVal = Math.pow(10,y[invalUpper]/logBase);

            returnVal = lowerVal + (upperVal-lowerVal)/(x[invalUpper]-x[invalLower])*(targetx-x[invalLower]);
            returnVal = logBase*Math.log10(returnVal);
            
        }

        return returnVal;
    }
    
    /**
     * Plain linear interpolation; bounds are tracked with flags, so index 0 can count as found,
     * and an exact match stops the search at once. For a descending x with targetx inside its
     * range, the bounds come out as adjacent entries, as conpat2_int relies on.
     */
    public static double interpolate_lin(double[] x, double[] y, double targetx) {
        // identify valid indices from incrementing array x 
        int invalLower=0;
        int invalUpper=0;
        boolean foundLower=false;
        boolean foundUpper=false;
        for(int i_x=0;i_x<x.length;i_x++) {
            if (x[i_x] <= targetx) {
                invalLower=i_x;
                foundLower=true;
                if (foundUpper || x[i_x]==targetx) {
                    break;
                }
            } else {
                invalUpper=i_x;
                foundUpper=true;
                if (foundLower) {
                    break;
                }
            }
        }
        
        double returnVal;
        // For an ascending x with targetx above every entry, no upper bound is found and the last
        // y is returned.
        if ((invalUpper==0)&&(invalLower==0)) {
            // use the leftmost value
            returnVal=y[0];
        } else if (!foundUpper && x[invalLower]!=targetx) {
            // out of range
            returnVal = y[y.length-1];
        } else if (x[invalLower]==targetx) {
            // direct match
            returnVal = y[invalLower];
        } else if (x[invalUpper]==targetx) {
            // direct match
            returnVal = y[invalUpper];
        } else {
            double lowerVal = y[invalLower];
            double upperVal = y[invalUpper];

            // For theta 77.85 between 83.83 (1.076) and 71.31 (1.2623): 1.076 +
            // 0.1863*(77.85-83.83)/(71.31-83.83) = 1.165.
            returnVal = lowerVal + (upperVal-lowerVal)/(x[invalUpper]-x[invalLower])*(targetx-x[invalLower]);
        }
        return returnVal;
    }
    
}
