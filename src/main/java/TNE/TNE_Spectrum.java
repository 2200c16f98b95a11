/*
 * Holds a frequency spectrum as parallel arrays of band frequencies, levels and per-band weighting
 * offsets, with arithmetic, band matching, resampling, weighting and text output over them.
 * Spectra come from constructors, built-in source tables, text files in several layouts, or a
 * Derby database row that can add speed and insertion-gain corrections. Bands of two spectra are
 * paired through TNE_Calcs.nearestBand_freq rather than exact equality, so slightly different
 * values for one band still line up. Methods named modify_ change this object in place, while
 * their plain-named twins copy the values first and return a new spectrum. Weighted results
 * overwrite the weightings array, and the copies made by subtractVal, addVals, logaddVals and
 * subtractVals share that array with the original.
 */
package TNE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TreeItem;

/**
 * The three public arrays are read with one shared index, so entry i of freqs, values and
 * weightings describes the same band.
 */
public class TNE_Spectrum {
    /**
     * interpolateSpectrum and the range lookups in conform and trim read this array by position,
     * and interpolation assumes ascending order.
     */
    public double[] freqs;
    public double[] values;
    /**
     * Additive per-band offsets: getSeriesData plots values[i]+weightings[i]. Several constructors
     * leave it null, and setWeightings overwrites it in place.
     */
    public double[] weightings;
    /**
     * Train speed used for the speed correction in getTNEspectrum; it stays 0 for spectra built
     * any other way, including copies.
     */
    public double corrSpeed = 0d;

    /**
     * Holds the TNE_Calcs.stdFreqs array itself rather than a copy; all values start at 0 and
     * weightings is null.
     */
    public TNE_Spectrum() {
        this.freqs = TNE_Calcs.stdFreqs;
        this.values = new double[this.freqs.length];
    }
    
    /**
     * Keeps the caller's frequency array by reference; values start at 0 and weightings is null.
     */
    public TNE_Spectrum(double[] freqs) {
        this.freqs = freqs;
        this.values = new double[this.freqs.length];
    }

    /**
     * Fills every band with one value, for example NaN in the _wide methods to mark bands as
     * missing; weightings stays null.
     */
    public TNE_Spectrum(double[] freqs, double value) {
        this.freqs = freqs;
        this.values = new double[this.freqs.length];
        for (int i=0; i < this.freqs.length; i++) {
            this.values[i] = value;
        }
    }
    /**
     * Deep copy of all three arrays, so changes to the copy never reach copySpec; corrSpeed is not
     * carried over and starts at 0.
     */
    public TNE_Spectrum(TNE_Spectrum copySpec) {
        this.freqs = copySpec.freqs.clone();
        this.values = copySpec.values.clone();
        this.weightings = copySpec.weightings == null ? null : copySpec.weightings.clone();
    }

    /**
     * Stores both arrays by reference and allocates zero weightings sized to freqs.
     */
    public TNE_Spectrum(double[] freqs, double[] values) {
        this.freqs = freqs;
        this.values = values;
        this.weightings = new double[freqs.length];
    }

    /**
     * Stores all three arrays by reference, so a weightings array shared with another spectrum
     * stays shared.
     */
    public TNE_Spectrum(double[] freqs, double[] values, double[] weightings) {
        this.freqs = freqs;
        this.values = values;
        this.weightings = weightings;
    }

    /**
     * Unboxes two parallel lists element by element; a null element throws NullPointerException
     * during unboxing.
     */
    public TNE_Spectrum(ArrayList<Double> freqs, ArrayList<Double> values) {
        this.freqs = new double[freqs.size()];
        for (int i=0; i < this.freqs.length; i++) {this.freqs[i] = freqs.get(i);}
        this.values = new double[values.size()];
        for (int i=0; i < this.values.length; i++) {this.values[i] = values.get(i);}
        this.weightings = new double[freqs.size()];
    }

    /**
     * Every band gets the same value and weightings are all zero.
     */
    public TNE_Spectrum(ArrayList<Double> freqs, Double value) {
        this.freqs = new double[freqs.size()];
        this.values = new double[freqs.size()];
        for (int i=0; i < this.freqs.length; i++) {
            this.freqs[i] = freqs.get(i);
            this.values[i] = value;
        }
        this.weightings = new double[freqs.size()];
    }

    /**
     * Parses each entry with Double.parseDouble, which throws NumberFormatException on a
     * non-numeric entry; the built-in source tables are read this way.
     */
    public TNE_Spectrum(String[] freqs, String[] values) {
        this.freqs = new double[freqs.length];
        for (int i=0; i < this.freqs.length; i++) {this.freqs[i] = Double.parseDouble(freqs[i]);}
        this.values = new double[values.length];
        for (int i=0; i < this.values.length; i++) {this.values[i] = Double.parseDouble(values[i]);}
        this.weightings = new double[freqs.length];
    }

    /**
     * Reads one value per standard band from a comma list. The limit -1 keeps trailing empty
     * fields, so the list needs at least stdFreqs.length fields, and any extra fields are ignored.
     */
    public TNE_Spectrum(String CSVstring) {
        this.freqs = TNE_Calcs.stdFreqs;
        this.values = new double[this.freqs.length];
        String[] CSVstrings = CSVstring.split(",",-1);
        for (int i=0; i < TNE_Calcs.stdFreqs.length; i++) {
            this.values[i] = FXMLDocumentController.TNE_string2double(CSVstrings[i]);
        }
        this.weightings = new double[this.freqs.length];
    }

    /**
     * Rebuilds a spectrum from chart points. The casts require X and Y to be Double objects, so a
     * point holding another Number type throws ClassCastException.
     */
    public TNE_Spectrum(XYChart.Series series) {
        ArrayList<Double> myfreqs = new ArrayList<>();
        ArrayList<Double> myValues = new ArrayList<>();
        ObservableList<XYChart.Data> seriesData = series.getData();
        for (int dataIndex = 0; dataIndex < seriesData.size(); dataIndex++) {
            XYChart.Data thisDataPoint = seriesData.get(dataIndex);
            myfreqs.add((Double)thisDataPoint.getXValue());
            myValues.add((Double)thisDataPoint.getYValue());
        }
        this.freqs = new double[myfreqs.size()];
        for (int i=0; i < this.freqs.length; i++) {this.freqs[i] = myfreqs.get(i);}
        this.values = new double[myValues.size()];
        for (int i=0; i < this.values.length; i++) {this.values[i] = myValues.get(i);}
        this.weightings = new double[myfreqs.size()];
    }

    /**
     * Shifts every band by the same amount, for example adding 3 turns 60 into 63; getTNEspectrum
     * applies its speed correction this way.
     */
    public void modify_addVal(double addVal) {
        for (int i=0; i < this.values.length; i++) {
            this.values[i] = this.values[i] + addVal;
        }
    }

    /**
     * Works on a deep copy, so this spectrum and all its arrays stay unchanged.
     */
    public TNE_Spectrum addVal(double addVal) {
        TNE_Spectrum returnSpec = new TNE_Spectrum(this);
        returnSpec.modify_addVal(addVal);
        return returnSpec;
    }

    public void modify_subtractVal(double subVal) {
        for (int i=0; i < this.values.length; i++) {
            this.values[i] = this.values[i] - subVal;
        }
    }

    /**
     * Only values are cloned; freqs and weightings are shared with this spectrum.
     */
    public TNE_Spectrum subtractVal(double subVal) {
        TNE_Spectrum returnSpec = new TNE_Spectrum(this.freqs, this.values.clone(), this.weightings);
    	returnSpec.modify_subtractVal(subVal);
    	return returnSpec;
    }

    /**
     * addVals is indexed by position in TNE_Calcs.stdFreqs, not by this spectrum's own order. For
     * each band here, the first standard band with the same nearest band supplies the offset.
     * Bands with no standard match stay unchanged, and addVals must be at least as long as the
     * highest matched standard index.
     */
    public void modify_addVals(double[] addVals) {
        for (int i=0; i < this.values.length; i++) {
            for (int j=0; j < TNE_Calcs.stdFreqs.length; j++) {
                if (TNE_Calcs.nearestBand_freq(TNE_Calcs.stdFreqs[j]) == TNE_Calcs.nearestBand_freq(this.freqs[i])) {
                    this.values[i] = this.values[i] + addVals[j];
                    break;
                }
            }
        }
    }

    /**
     * Values are cloned so this spectrum stays unchanged, but the result shares freqs and
     * weightings with it.
     */
    public TNE_Spectrum addVals(TNE_Spectrum addSpec) {
    	TNE_Spectrum returnSpec = new TNE_Spectrum(this.freqs, this.values.clone(), this.weightings);
    	returnSpec.modify_addVals(addSpec);
    	return returnSpec;
    }

    /**
     * For each band of addSpec, adds its value to the first band here with the same nearest band.
     * addSpec bands with no match are dropped, and two addSpec entries in one band are both added
     * to it.
     */
    public void modify_addVals(TNE_Spectrum addSpec) {
    	for (int i=0; i < addSpec.freqs.length; i++) {
    		for (int j=0; j < this.freqs.length; j++) {
    			if (TNE_Calcs.nearestBand_freq(this.freqs[j]) == TNE_Calcs.nearestBand_freq(addSpec.freqs[i])) {
    				this.values[j] = this.values[j] + addSpec.values[i];
    				break;
    			}
    		}
    	}
    }

    /**
     * Uses the same band pairing as modify_addVals, but each matched pair is combined with
     * TNE_Calcs.log10sum instead of plain addition.
     */
    public void modify_logaddVals(TNE_Spectrum addSpec) {
    	for (int i=0; i < addSpec.freqs.length; i++) {
    		for (int j=0; j < this.freqs.length; j++) {
    			if (TNE_Calcs.nearestBand_freq(this.freqs[j]) == TNE_Calcs.nearestBand_freq(addSpec.freqs[i])) {
                    this.values[j] = TNE_Calcs.log10sum(new double[] {this.values[j], addSpec.values[i]});
                    break;
    			}
    		}
    	}
    }

    public TNE_Spectrum logaddVals(TNE_Spectrum addSpec) {
    	TNE_Spectrum returnSpec = new TNE_Spectrum(this.freqs, this.values.clone(), this.weightings);
    	returnSpec.modify_logaddVals(addSpec);
    	return returnSpec;
    }

    // Special functions to add/log-add spectra with different frequencies to a wide spectrum
    // NaN and -Infinity values are treated as missing
    public TNE_Spectrum logaddVals_wide(TNE_Spectrum addSpec, double[] freqs) {
        // Each target band starts as NaN and is looked up in both spectra with findValue, which
        // gives NaN where a spectrum lacks the band. A band present in only one spectrum takes
        // that value, and a band present in neither stays NaN.
        TNE_Spectrum returnSpec = new TNE_Spectrum(freqs,Double.NaN);
        for (int i = 0; i < freqs.length; i++) {
            double val1 = this.findValue(freqs[i]);
            double val2 = addSpec.findValue(freqs[i]);
            boolean val1ok = !Double.isNaN(val1) && val1 != Double.NEGATIVE_INFINITY;
            boolean val2ok = !Double.isNaN(val2) && val2 != Double.NEGATIVE_INFINITY;
            if (val1ok && val2ok) {
                returnSpec.values[i] = TNE_Calcs.log10sum(new double[] {val1,val2});
            } else if (val1ok) {
                returnSpec.values[i] = val1;
            } else if (val2ok) {
                returnSpec.values[i] = val2;
            }
        }
        return returnSpec;
    }

    /**
     * Unlike logaddVals_wide, a band missing from either spectrum stays NaN rather than taking the
     * other value: 2 and NaN give NaN, while 2 and 3 give 5.
     */
    public TNE_Spectrum addVals_wide(TNE_Spectrum addSpec, double[] freqs) {
        TNE_Spectrum returnSpec = new TNE_Spectrum(freqs,Double.NaN);
        for (int i = 0; i < freqs.length; i++) {
            double val1 = this.findValue(freqs[i]);
            double val2 = addSpec.findValue(freqs[i]);
            boolean val1ok = !Double.isNaN(val1) && val1 != Double.NEGATIVE_INFINITY;
            boolean val2ok = !Double.isNaN(val2) && val2 != Double.NEGATIVE_INFINITY;
            if (val1ok && val2ok) {
                returnSpec.values[i] = val1+val2;
            }
        }
        return returnSpec;
    }

    /**
     * Offsets are read by stdFreqs position, as in modify_addVals(double[]); the result shares
     * freqs and weightings with this spectrum.
     */
    public TNE_Spectrum addVals(double[] addVals) {
        TNE_Spectrum returnSpec = new TNE_Spectrum(this.freqs, this.values.clone(), this.weightings);
    	returnSpec.modify_addVals(addVals);
    	return returnSpec;
    }

    /**
     * Mirror of modify_addVals(double[]): subVals is indexed by position in TNE_Calcs.stdFreqs,
     * and bands with no standard match stay unchanged.
     */
    public void modify_subtractVals(double[] subVals) {
        for (int i=0; i < this.values.length; i++) {
            for (int j=0; j < TNE_Calcs.stdFreqs.length; j++) {
                if (TNE_Calcs.nearestBand_freq(TNE_Calcs.stdFreqs[j]) == TNE_Calcs.nearestBand_freq(this.freqs[i])) {
                    this.values[i] = this.values[i] - subVals[j];
                    break;
                }
            }
        }
    }

    /**
     * Subtracts each subSpec band from the first matching band here; subSpec bands with no match
     * are ignored.
     */
    public void modify_subtractVals(TNE_Spectrum subSpec) {
    	for (int i=0; i < subSpec.freqs.length; i++) {
    		for (int j=0; j < this.freqs.length; j++) {
    			if (TNE_Calcs.nearestBand_freq(this.freqs[j]) == TNE_Calcs.nearestBand_freq(subSpec.freqs[i])) {
    				this.values[j] = this.values[j] - subSpec.values[i];
    				break;
    			}
    		}
    	}
    }

    public TNE_Spectrum subtractVals(TNE_Spectrum subSpec) {
    	TNE_Spectrum returnSpec = new TNE_Spectrum(this.freqs, this.values.clone(), this.weightings);
    	returnSpec.modify_subtractVals(subSpec);
    	return returnSpec;
    }

    public TNE_Spectrum subtractVals(double[] subVals) {
    	TNE_Spectrum returnSpec = new TNE_Spectrum(this.freqs, this.values.clone(), this.weightings);
    	returnSpec.modify_subtractVals(subVals);
    	return returnSpec;
    }

    /**
     * Cuts this spectrum to the band span between conformSpec's first and last frequencies. The
     * loop keeps the last match for each bound, and a bound with no match leaves the original
     * start or end. Example: bands 50 to 5000 here and conformSpec spanning 100 to 1000 keep 100
     * through 1000.
     */
    public void conform(TNE_Spectrum conformSpec) {
    	double minFreq = conformSpec.freqs[0];
    	double maxFreq = conformSpec.freqs[conformSpec.freqs.length-1];
    	int min_i = 0; int max_i = this.freqs.length-1;
    	for (int j=0; j < this.freqs.length; j++) {
    		if (TNE_Calcs.nearestBand_freq(this.freqs[j]) == TNE_Calcs.nearestBand_freq(minFreq)) {min_i = j;}
    		if (TNE_Calcs.nearestBand_freq(this.freqs[j]) == TNE_Calcs.nearestBand_freq(maxFreq)) {max_i = j;}
    	}
    	// If the matched start lies after the matched end, copyOfRange throws
    	// IllegalArgumentException; weightings must be non-null for the third copy.
    	this.freqs = Arrays.copyOfRange(this.freqs, min_i, max_i+1);
    	this.values = Arrays.copyOfRange(this.values, min_i, max_i+1);
    	this.weightings = Arrays.copyOfRange(this.weightings, min_i, max_i+1);
    }

    /**
     * Same cut as conform but with explicit bounds: trim(100, 1000) on bands 50 to 5000 keeps 100
     * to 1000, while a minFreq whose band is absent leaves the start at index 0.
     */
    public void trim(double minFreq, double maxFreq) {
    	int min_i = 0; int max_i = this.freqs.length-1;
    	for (int j=0; j < this.freqs.length; j++) {
    		if (TNE_Calcs.nearestBand_freq(this.freqs[j]) == TNE_Calcs.nearestBand_freq(minFreq)) {min_i = j;}
    		if (TNE_Calcs.nearestBand_freq(this.freqs[j]) == TNE_Calcs.nearestBand_freq(maxFreq)) {max_i = j;}
    	}
    	this.freqs = Arrays.copyOfRange(this.freqs, min_i, max_i+1);
    	this.values = Arrays.copyOfRange(this.values, min_i, max_i+1);
    	this.weightings = Arrays.copyOfRange(this.weightings, min_i, max_i+1);
    }

    public double log10sum() {return TNE_Calcs.log10sum(this.values);}

    /**
     * Overwrites this.weightings with A-weighting offsets before summing, so a later wtSum on this
     * object, or on a copy sharing the array, also uses A-weighting.
     */
    public double Awt() {
    	this.setWeightings("A");
    	return TNE_Calcs.log10weightedsum(this.weightings,this.values);
    }

    /**
     * Uses whatever weightings currently hold: zeros for spectra freshly built by the constructors
     * that allocate them, or the last offsets written by setWeightings.
     */
    public double wtSum() {
    	return TNE_Calcs.log10weightedsum(this.weightings,this.values);
    }

    /**
     * Writes one offset per frequency in place; weightings must exist and hold at least
     * freqs.length entries, or this throws.
     */
    private void setWeightings(String weightType) {
    	int i = 0;
        for (double freq : this.freqs) {
        	this.weightings[i] = TNE_Calcs.freqWeighting(weightType,freq);
            i++;
        }
    }

    /**
     * The global TrainNoiseExpert.resultsWeighting picks the weighting: "aweight" and
     * "linspec_atot" give A, and every other value gives Z. The choice is written into
     * this.weightings as a side effect.
     */
    public double getOverallVal() {
    	
    	switch(TrainNoiseExpert.resultsWeighting) {
    		case "aweight":
    		case "linspec_atot":
    			this.setWeightings("A");
    			break;
    		case "lin":
    		default:
    			this.setWeightings("Z");
    			break;
    	}
    	return TNE_Calcs.log10weightedsum(this.weightings,this.values);
    }

    public ObservableList<XYChart.Data> getSeriesData() {
    	return getSeriesData(TrainNoiseExpert.resultsWeighting);
    }
    
    /**
     * Only "aweight" applies A offsets to the plotted bands. Under "linspec_atot" the bands are
     * drawn with Z offsets, while getOverallVal still returns an A-weighted total.
     */
    public ObservableList<XYChart.Data> getSeriesData(String thisWeighting) {
        ObservableList<XYChart.Data> myList = FXCollections.observableArrayList();
        switch(thisWeighting) {
        	case "aweight":
        		this.setWeightings("A");
        		break;
        	case "linspec_atot":
        	case "lin":
        	default:
        		this.setWeightings("Z");
        		break;
        }
        for (int i = 0; i < this.values.length; i++) {
            // Offsets are added per band, so a value of 60 with an offset of -3 is plotted at 57.
            myList.add(new XYChart.Data(this.freqs[i],this.values[i]+this.weightings[i]));
        }
        return myList;
    }

    /**
     * Returns the value at the frequency numerically closest to freq, without band matching. Ties
     * go to the earlier index: freq 150 between bands 100 and 200 returns the value at 100. An
     * empty spectrum throws ArrayIndexOutOfBoundsException.
     */
    public double getValue(double freq) {
        Double diff = null;
        int closestI = 0;
        for (int i=0; i < this.freqs.length; i++) {
            Double thisDiff = Math.abs(freq - this.freqs[i]);
            if (diff == null || thisDiff < diff) {
                diff = thisDiff;
                closestI = i;
            }
        }
        return this.values[closestI];
    }

    /**
     * Unlike getValue, a value is returned only when a band maps to the same nearest band as freq,
     * using the first such band, and NaN otherwise. The _wide methods rely on that NaN to mark
     * missing bands.
     */
    public double findValue(double freq) {
        for (int i=0; i < this.freqs.length; i++) {
            if (TNE_Calcs.nearestBand_freq(this.freqs[i]) == TNE_Calcs.nearestBand_freq(freq)) {
                return this.values[i];
            }
        }
        return Double.NaN;
    }

    /**
     * The search starts from 1000, so an empty spectrum returns 1000, and so does a spectrum whose
     * values all exceed 1000.
     */
    public double getMin() {
        double minVal = 1000;
        for (int i = 0; i < this.values.length; i++) {
            if (this.values[i] < minVal) {minVal = this.values[i];};
        }
        return minVal;
    }

    /**
     * The search starts from -1000, so an empty spectrum returns -1000, and so does a spectrum
     * whose values are all below -1000.
     */
    public double getMax() {
        double maxVal = -1000;
        for (int i = 0; i < this.values.length; i++) {
            if (this.values[i] > maxVal) {maxVal = this.values[i];};
        }
        return maxVal;
    }

    /**
     * Each frequency prints as its matching standard frequency via Double.toString, for example
     * 1000.0 or 31.5, so slightly offset values still print as the standard band. Unmatched
     * frequencies print with one decimal, and Locale.UK keeps a decimal point whatever the system
     * locale.
     */
    public String freqString(String delim) {
        String outString = "";
        for (int i = 0; i < this.freqs.length; i++) {
            String thisFreq = null;
            for (int j = 0; j < TNE_Calcs.stdFreqs.length; j++) {
                if (TNE_Calcs.nearestBand_freq(TNE_Calcs.stdFreqs[j]) == TNE_Calcs.nearestBand_freq(this.freqs[i])) {
                    thisFreq = Double.toString(TNE_Calcs.stdFreqs[j]);
                    break;
                }
            }
            if (thisFreq == null) {thisFreq = String.format(Locale.UK,"%1$.1f", this.freqs[i]);}
            outString = outString + (i==0?"":delim) + thisFreq;
        }
        return outString;
    }

    /**
     * Writes two decimals per value, so 63.456 becomes 63.46; an empty spectrum gives the empty
     * string.
     */
    public String valString(String delim) {
        String outString = "";
        for (int i = 0; i < this.values.length; i++) {
            outString = outString + (i==0?"":delim) + String.format(Locale.UK,"%1$.2f", this.values[i]);
        }
        return outString;
    }
    
    /**
     * Regroups values onto the standard bands. Every input band that maps to a standard band's
     * nearest band contributes to it, combined as intType says. The output is cut to the span from
     * the first to the last standard band that received data, and bands inside that span with no
     * data stay 0. Any other intType returns this object itself, not a copy.
     */
    public TNE_Spectrum toTO(String intType) {
        double[] outFreqs = TNE_Calcs.stdFreqs;
        // Both arrays are indexed by position in TNE_Calcs.stdFreqs, so stdFreqs must not have
        // more than 31 entries.
        double[] outVals = new double[31];
        double[] countVals = new double[31];
        int starti = 0; int endi = 0;
        switch (intType) {
        	case "linavg": // Give linear average
        		for (int i_stdFreqs = 0; i_stdFreqs < TNE_Calcs.stdFreqs.length; i_stdFreqs++) {
			        int valCount = 0;
        			for (int i_inFreqs = 0; i_inFreqs < this.freqs.length; i_inFreqs++) {
					    if (TNE_Calcs.nearestBand_freq(this.freqs[i_inFreqs])==TNE_Calcs.nearestBand_freq(TNE_Calcs.stdFreqs[i_stdFreqs])) {
					        valCount++;
					        // countVals ends as the number of inputs in the band, because the
					        // running count is written on each match.
					        countVals[i_stdFreqs] = valCount;
					        outVals[i_stdFreqs] = outVals[i_stdFreqs] + this.values[i_inFreqs];
					    };
        			}
        		}
			    for (int i_stdFreqs = 0; i_stdFreqs < TNE_Calcs.stdFreqs.length; i_stdFreqs++) {
			        if (countVals[i_stdFreqs] > 0) {
			            // Arithmetic mean: inputs 60 and 70 in one band give 65.
			            outVals[i_stdFreqs] = outVals[i_stdFreqs]/countVals[i_stdFreqs];
        		        // starti begins at 0 and moves only while band starti has no data, so it
        		        // settles on the first populated band; endi ends on the last populated
        		        // one.
        		        if (countVals[starti] == 0) {starti=i_stdFreqs;}
        		        endi=i_stdFreqs;
			        }
			    }
                outVals = Arrays.copyOfRange(outVals,starti,endi+1);
                outFreqs = Arrays.copyOfRange(outFreqs,starti,endi+1);
			    return new TNE_Spectrum(outFreqs,outVals);
        	case "logavg":
        		for (int i_stdFreqs = 0; i_stdFreqs < TNE_Calcs.stdFreqs.length; i_stdFreqs++) {
			        int valCount = 0;
        			for (int i_inFreqs = 0; i_inFreqs < this.freqs.length; i_inFreqs++) {
					    if (TNE_Calcs.nearestBand_freq(this.freqs[i_inFreqs])==TNE_Calcs.nearestBand_freq(TNE_Calcs.stdFreqs[i_stdFreqs])) {
					        valCount++;
					        countVals[i_stdFreqs] = valCount;
					        // Each level is turned into energy 10^(v/10) before summing.
					        outVals[i_stdFreqs] = outVals[i_stdFreqs] + Math.pow(10d,this.values[i_inFreqs]/10d);
					    };
        			}
        		}
			    for (int i_stdFreqs = 0; i_stdFreqs < TNE_Calcs.stdFreqs.length; i_stdFreqs++) {
			        if (countVals[i_stdFreqs] > 0) {
			            // Energy mean converted back: 60 and 70 give 10*log10((10^6+10^7)/2),
			            // about 67.4.
			            outVals[i_stdFreqs] = 10d * Math.log10(outVals[i_stdFreqs]/countVals[i_stdFreqs]);
        		        if (countVals[starti] == 0) {starti=i_stdFreqs;}
        		        endi=i_stdFreqs;
			        }
			    }
                outVals = Arrays.copyOfRange(outVals,starti,endi+1);
                outFreqs = Arrays.copyOfRange(outFreqs,starti,endi+1);
			    return new TNE_Spectrum(outFreqs,outVals);
			case "TDR":
				for (int i_stdFreqs = 0; i_stdFreqs < TNE_Calcs.stdFreqs.length; i_stdFreqs++) {
			        int valCount = 0;
        			for (int i_inFreqs = 0; i_inFreqs < this.freqs.length; i_inFreqs++) {
					    if (TNE_Calcs.nearestBand_freq(this.freqs[i_inFreqs])==TNE_Calcs.nearestBand_freq(TNE_Calcs.stdFreqs[i_stdFreqs])) {
        					// Only positive values take part, which also keeps 1/value away from
        					// division by zero.
        					if (values[i_inFreqs] > 0) {
						        valCount++;
						        countVals[i_stdFreqs] = valCount;
						        outVals[i_stdFreqs] = outVals[i_stdFreqs] + 1/this.values[i_inFreqs];
        					}
					    };
        			}
        		}
                for (int i_stdFreqs = 0; i_stdFreqs < TNE_Calcs.stdFreqs.length; i_stdFreqs++) {
			        if (countVals[i_stdFreqs] > 0) {
			            // Harmonic mean of the positive inputs: 2 and 6 give 1/((0.5+0.1667)/2) =
			            // 3.
			            outVals[i_stdFreqs] = 1/(outVals[i_stdFreqs]/countVals[i_stdFreqs]);
        		        if (countVals[starti] == 0) {starti=i_stdFreqs;}
        		        endi=i_stdFreqs;
			        }
			    }
                outVals = Arrays.copyOfRange(outVals,starti,endi+1);
                outFreqs = Arrays.copyOfRange(outFreqs,starti,endi+1);
                return new TNE_Spectrum(outFreqs,outVals);
        }
        // Reached only when intType is not recognised.
        return this;
    }
    
    /**
     * Linear interpolation on this spectrum's frequency axis, scanned by position and taken as
     * ascending. For each output frequency the scan keeps the last input at or below it and stops
     * at the first input above it. Outside the input range the nearest end value is held. Example:
     * inputs 100 and 200 with values 50 and 60 give 55 at 150.
     */
    public TNE_Spectrum interpolateSpectrum(double[] outFreqs) {
        double[] outVals = new double[outFreqs.length];
        for (int i_outFreqs = 0; i_outFreqs < outFreqs.length; i_outFreqs++) {
        	int invalLower = 0, invalUpper = 0;
        	for (int i_inFreqs = 0; i_inFreqs < this.freqs.length; i_inFreqs++) {
        		if (this.freqs[i_inFreqs] <= outFreqs[i_outFreqs]) {
        			invalLower = i_inFreqs;
        		} else {
                	invalUpper = i_inFreqs;
        			break;
        		}
        	}
        	// Both indices stay 0 when the first input frequency already lies above the target, so
        	// the first value is held.
        	if (invalUpper == 0 && invalLower == 0) {
        		outVals[i_outFreqs] = this.values[0];
        	} else if (invalUpper == 0) {
        		outVals[i_outFreqs] = this.values[this.values.length-1];
        	} else if (this.freqs[invalLower]==outFreqs[i_outFreqs]) {
        		outVals[i_outFreqs] = this.values[invalLower];
        	} else {
        		outVals[i_outFreqs] = this.values[invalLower] + (this.values[invalUpper]-this.values[invalLower])/(this.freqs[invalUpper]-this.freqs[invalLower])*(outFreqs[i_outFreqs]-this.freqs[invalLower]);
        	}
        }
        return new TNE_Spectrum(outFreqs,outVals);
    }

    /**
     * Returns a fixed level table over 28 bands from 20 to 10000, chosen by the exact source-type
     * label; any unrecognised label falls back to the centrifugal 1750-5000kW table.
     */
    public static TNE_Spectrum compressorPointSource(String compSwitch) {
        String freqString = "20\t25\t31.5\t40\t50\t63\t80\t100\t125\t160\t200\t250\t315\t400\t500\t630\t800\t1000\t1250\t1600\t2000\t2500\t3150\t4000\t5000\t6300\t8000\t10000";
        String RecipComp1String = "69.2\t74.2\t74.2\t74.2\t78.2\t78.2\t78.2\t79.2\t79.2\t79.2\t80.2\t80.2\t80.2\t81.2\t81.2\t81.2\t79.2\t79.2\t79.2\t77.2\t77.2\t77.2\t73.2\t73.2\t73.2\t67.2\t67.2\t67.2";
        String RecipComp2String = "71.2\t76.2\t76.2\t76.2\t81.2\t81.2\t81.2\t82.2\t82.2\t82.2\t85.2\t85.2\t85.2\t86.2\t86.2\t86.2\t85.2\t85.2\t85.2\t82.2\t82.2\t82.2\t78.2\t78.2\t78.2\t73.2\t73.2\t73.2";
        String RotComp1String = "60.2\t65.2\t65.2\t65.2\t71.2\t71.2\t71.2\t75.2\t75.2\t75.2\t87.2\t87.2\t87.2\t84.2\t84.2\t84.2\t80.2\t80.2\t80.2\t75.2\t75.2\t75.2\t70.2\t70.2\t70.2\t68.2\t68.2\t68.2";

        String CentComp1String = "82.2\t87.2\t87.2\t87.2\t88.2\t88.2\t88.2\t89.2\t89.2\t89.2\t90.2\t90.2\t90.2\t86.2\t86.2\t86.2\t86.2\t86.2\t86.2\t82.2\t82.2\t82.2\t75.2\t75.2\t75.2\t70.2\t70.2\t70.2";
        String CentComp2String = "82.2\t87.2\t87.2\t87.2\t88.2\t88.2\t88.2\t89.2\t89.2\t89.2\t90.2\t90.2\t90.2\t88.2\t88.2\t88.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t88.2\t88.2\t88.2\t82.2\t82.2\t82.2";

        // The parsed frequency and value arrays pair up by index in the String[] constructor.
        String[] freqString_Array = freqString.split("\\t",-1);
        String[] valuesString;
        switch (compSwitch) {
        	case "Compressor: reciprocating, 35-175kW":
        		valuesString = RecipComp1String.split("\\t",-1);
        		break;
        	case "Compressor: reciprocating, 175-615kW":
        		valuesString = RecipComp2String.split("\\t",-1);
        		break;
        	case "Compressor: rotary screw, 350-1050kW":
        		valuesString = RotComp1String.split("\\t",-1);
        		break;
        	case "Compressor: centrifugal, <1750kW":
        		valuesString = CentComp1String.split("\\t",-1);
        		break;
        	case "Compressor: centrifugal, 1750-5000kW":
        	default:
        		valuesString = CentComp2String.split("\\t",-1);
        		break;
        };
        return new TNE_Spectrum(freqString_Array, valuesString);
    }

    /**
     * Picks a level table by exact label, parses it against the 28 frequencies and shifts every
     * band by a power-dependent correction; unrecognised labels use the 250-400V table.
     */
    public static TNE_Spectrum motorPointSource(String rpmSwitch, double motorPower) {
        String freqString = "20\t25\t31.5\t40\t50\t63\t80\t100\t125\t160\t200\t250\t315\t400\t500\t630\t800\t1000\t1250\t1600\t2000\t2500\t3150\t4000\t5000\t6300\t8000\t10000";
        String RPM_1800_3600 = "84.2\t89.2\t89.2\t89.2\t91.2\t91.2\t91.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t93.2\t90.2\t90.2\t90.2\t83.2\t83.2\t83.2";
        String RPM_1200 = "78.2\t83.2\t83.2\t83.2\t85.2\t85.2\t85.2\t87.2\t87.2\t87.2\t88.2\t88.2\t88.2\t88.2\t88.2\t88.2\t88.2\t88.2\t88.2\t93.2\t93.2\t93.2\t83.2\t83.2\t83.2\t76.2\t76.2\t76.2";
        String RPM_900 = "78.2\t83.2\t83.2\t83.2\t85.2\t85.2\t85.2\t87.2\t87.2\t87.2\t88.2\t88.2\t88.2\t88.2\t88.2\t88.2\t91.2\t91.2\t91.2\t91.2\t91.2\t91.2\t83.2\t83.2\t83.2\t76.2\t76.2\t76.2";
        String RPM_720 = "78.2\t83.2\t83.2\t83.2\t85.2\t85.2\t85.2\t87.2\t87.2\t87.2\t88.2\t88.2\t88.2\t88.2\t88.2\t88.2\t93.2\t93.2\t93.2\t87.2\t87.2\t87.2\t78.2\t78.2\t78.2\t70.2\t70.2\t70.2";
        String RPM_250_400v = "76.2\t81.2\t81.2\t81.2\t82.2\t82.2\t82.2\t83.2\t83.2\t83.2\t83.2\t83.2\t83.2\t83.2\t83.2\t83.2\t93.2\t93.2\t93.2\t83.2\t83.2\t83.2\t73.2\t73.2\t73.2\t63.2\t63.2\t63.2";

        String[] freqString_Array = freqString.split("\\t",-1);
        String[] valuesString;
        switch(rpmSwitch) {
        	case "Motor: 1800-3600rpm":
        		valuesString = RPM_1800_3600.split("\\t",-1);
        		break;
        	case "Motor: 1200rpm":
        		valuesString = RPM_1200.split("\\t",-1);
        		break;
        	case "Motor: 900rpm":
        		valuesString = RPM_900.split("\\t",-1);
        		break;
        	case "Motor: \u2264720rpm": // \u2264 = less than or equal to "<="
        		valuesString = RPM_720.split("\\t",-1);
        		break;
        	case "Motor: 250-400V":
        	default:
        		valuesString = RPM_250_400v.split("\\t",-1);
        }
        ArrayList<Double> myFreqs = new ArrayList<>();
        ArrayList<Double> myVals = new ArrayList<>();

        // Adjust motor spectrum level by +/-3 dB depending on the motor power
        double valueCorr = 0d;
        // motorPower above 4000 adds 3, below 750 subtracts 3, and 750 to 4000 inclusive leaves
        // the table as it is; for example 500 turns an entry of 84.2 into 81.2.
        if (motorPower > 4000) {
            valueCorr = 3d;
        } else if (motorPower < 750) {
            valueCorr = -3d;
        }

    	// Values are read by the frequency list's positions, so a value table shorter than that
    	// list throws ArrayIndexOutOfBoundsException.
    	for (int i=0; i < freqString_Array.length; i++) {
    		myFreqs.add(Double.parseDouble(freqString_Array[i]));
    		myVals.add(Double.parseDouble(valuesString[i]) + valueCorr);
    	}

    	return new TNE_Spectrum(myFreqs,myVals);
    }

    /**
     * Uses 31 bands from 20 to 20000: "White" selects its own table, and every other string,
     * including "Pink", selects the flat table.
     */
    public static TNE_Spectrum noisePointSource(String noiseType) {
    	String freqString = "20\t25\t31.5\t40\t50\t63\t80\t100\t125\t160\t200\t250\t315\t400\t500\t630\t800\t1000\t1250\t1600\t2000\t2500\t3150\t4000\t5000\t6300\t8000\t10000\t12500\t16000\t20000";
    	String whiteString = "0.0\t1.0\t2.0\t3.0\t4.0\t5.0\t6.0\t7.0\t8.0\t9.0\t10.0\t11.0\t12.0\t13.0\t14.0\t15.0\t16.0\t17.0\t18.0\t19.0\t20.0\t21.0\t22.0\t23.0\t24.0\t25.0\t26.0\t27.0\t28.0\t29.0\t30.0";
    	String pinkString = "20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0\t20.0";
    	
        String[] freqString_Array = freqString.split("\\t",-1);
        String[] valuesString;
        switch (noiseType) {
        	case "White":
        		valuesString = whiteString.split("\\t",-1);
        		break;
        	default:
        	case "Pink":
        		valuesString = pinkString.split("\\t",-1);
        		break;
        };
    	
    	return new TNE_Spectrum(freqString_Array, valuesString);
    }
    
    /**
     * Selects a fixed table case-insensitively, and any name other than ROUGHNESS or TDRV returns
     * the TDRL table. ROUGHNESS has its own 22-entry axis, while TDRV and TDRL share 14 bands from
     * 250 to 5000.
     */
    public static TNE_Spectrum getTSI(String specType) {
        switch (specType.toUpperCase()) {
        	case "ROUGHNESS":
        		String invWLString = "2.51\t3.16\t3.98\t5.01\t6.31\t7.94\t10.00\t12.59\t15.85\t19.96\t25.13\t31.65\t39.84\t50.00\t63.29\t79.37\t100.00\t126.58\t158.73\t200.00\t250.00\t312.50";
        		String roughString = "17.1\t15.0\t13.0\t11.0\t9.0\t7.0\t4.9\t2.9\t0.9\t-1.1\t-3.2\t-5.0\t-5.6\t-6.2\t-6.8\t-7.4\t-8.0\t-8.6\t-9.2\t-9.8\t-10.4\t-11.0";
                String[] freqString_Array = invWLString.split("\\t",-1);
                String[] valuesString = roughString.split("\\t",-1);
                return new TNE_Spectrum(freqString_Array, valuesString);
        	case "TDRV":
        		String freqString = "250\t315\t400\t500\t630\t800\t1000\t1250\t1600\t2000\t2500\t3150\t4000\t5000";
        		String TDRvString = "2\t2\t6\t6\t6\t2.19\t0.8\t0.8\t0.8\t0.8\t0.8\t0.8\t0.8\t0.8";
                // freqString_Array and valuesString were declared in the ROUGHNESS case; a switch
                // block is one scope in Java, so later cases assign them without redeclaring.
                freqString_Array = freqString.split("\\t",-1);
                valuesString = TDRvString.split("\\t",-1);
                return new TNE_Spectrum(freqString_Array, valuesString);
        	default:
        	case "TDRL":
        		freqString = "250\t315\t400\t500\t630\t800\t1000\t1250\t1600\t2000\t2500\t3150\t4000\t5000";
        		String TDRlString = "2.04\t1.38\t0.94\t0.64\t0.43\t0.29\t0.2\t0.2\t0.32\t0.5\t0.5\t0.5\t0.5\t0.5";
                freqString_Array = freqString.split("\\t",-1);
                valuesString = TDRlString.split("\\t",-1);
                return new TNE_Spectrum(freqString_Array, valuesString);
        }
    }

    // Get TNE spectrum from specified database table and row.
    // Set includeSpeed = true to apply the speed correction coeff*log10(vtrain/vref)
    // Set includeIG = true to include component insertion gain
    public static TNE_Spectrum getTNEspectrum(int dataID, String dbTable, boolean includeSpeed, boolean includeIG) {
        // Passes boxFace 0, which only the BOXSOURCEDATA branch reads.
        return getTNEspectrum(dataID, dbTable, includeSpeed, includeIG, 0);
    }
    /**
     * Reads one row by ID from the named table of the embedded Derby database at
     * TrainNoiseExpert.TNE_dBpath and builds a base spectrum from the table and source type. It
     * can then add a speed correction and per-band insertion gains. The result is null when no
     * base spectrum could be built, for example a missing file or an unmatched source type. Only
     * SQLException is caught; other exceptions reach the caller after the finally block has closed
     * the resources.
     */
    public static TNE_Spectrum getTNEspectrum(int dataID, String dbTable, boolean includeSpeed, boolean includeIG, int boxFace) {
    	Connection con = null;
    	Statement stmt = null;
    	ResultSet rs = null;
        TNE_Spectrum returnSpec = null;
        try {
            // Connect to the embedded database
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            // A scrollable result set is needed because rs.first() throws on a forward-only one.
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM "+dbTable+" WHERE ID=" + dataID);
            // If no row has this ID, first() returns false and the next column read throws
            // SQLException, which is caught below and gives a null result.
            rs.first();
            switch (dbTable) {
                case "POINTSOURCEDATA":
                	String sourceType = rs.getString("SOURCETYPE");
                	// Only "From file" must match exactly; the other types match by substring, and
                	// the motor and compressor builders receive the full label to pick their
                	// table.
                	if (sourceType.equals("From file")) {
                		File inFile = new File(new FXMLDocumentController.defFilePath(rs.getString("SWLFILE")).longPath);
                		if (inFile.exists()) {returnSpec = TNE_Spectrum.fromFile(inFile);}
                	} else if (sourceType.contains("Motor:")) {
                		returnSpec = TNE_Spectrum.motorPointSource(sourceType,rs.getDouble("ELECPOWER"));
                	} else if (sourceType.contains("Compressor:")) {
                		returnSpec = TNE_Spectrum.compressorPointSource(sourceType);
                	} else if (sourceType.contains("Pink noise")) {
                		returnSpec = TNE_Spectrum.noisePointSource("Pink");
                	} else if (sourceType.contains("White noise")) {
                		returnSpec = TNE_Spectrum.noisePointSource("White");
                	};
                	break;
                case "LINESOURCEDATA":
                	// inFile is declared in this case and reused by the next two cases, which
                	// share the switch block's scope.
                	File inFile = new File(new FXMLDocumentController.defFilePath(rs.getString("SWLFILE")).longPath);
                	if (inFile.exists()) {returnSpec = TNE_Spectrum.fromFile(inFile);}
        			break;
                case "AREASOURCEDATA":
                	inFile = new File(new FXMLDocumentController.defFilePath(rs.getString("SWLFILE")).longPath);
                	if (inFile.exists()) {returnSpec = TNE_Spectrum.fromFile(inFile);}
        			break;
                case "BOXSOURCEDATA":
                	inFile = new File(new FXMLDocumentController.defFilePath(rs.getString("SWLFILE")).longPath);
                	// For box sources the face number selects the data line within the file.
                	if (inFile.exists()) {returnSpec = TNE_Spectrum.fromFile(inFile,boxFace);}
        			break;
            };
            // A null SWLMODE counts as Constant, which skips the speed correction.
            String SWLMODE = rs.getString("SWLMODE")==null?"Constant":rs.getString("SWLMODE");
            if (includeSpeed && (returnSpec != null && !SWLMODE.equals("Constant"))) {
                double refSpeed = rs.getDouble("SWLSPEEDREF");    // Get source noise speed dependence variables
                double coeff = rs.getDouble("SWLSPEEDCOEFF");
                TreeItem<FXMLDocumentController.TNE_DataCellItem> mySitItem = TrainNoiseExpert.TNEcontroller.getSituationItem();
				// Reads the current situation's speed settings from the database; a speed type
				// containing "range" switches to the TRAINSPEEDS list.
				boolean hasSpeedRange = (new TNE_Database.TNE_dbval("SITUATIONS","SPEEDTYPE",mySitItem.getValue().dbID,"String")).valString.contains("range");
                double mySpeed;
                if (hasSpeedRange) {
                	ArrayList<Double> trainSpeeds = new ArrayList<>();
                	String speedValueString = (new TNE_Database.TNE_dbval("SITUATIONS","TRAINSPEEDS",mySitItem.getValue().dbID,"String")).valString;
					String[] speedValuesString = speedValueString.split(",",-1);
					for (int i=0; i < speedValuesString.length; i++) {
						trainSpeeds.add(Double.valueOf(speedValuesString[i]));
					};
                	// The last listed speed is used; Double.valueOf throws NumberFormatException
                	// on a non-numeric entry, and that is not caught here.
                	mySpeed = trainSpeeds.get(speedValuesString.length-1);
                } else {
                	mySpeed = (new TNE_Database.TNE_dbval("SITUATIONS","TRAINSPEED",mySitItem.getValue().dbID,"Decimal")).valDouble;
                }
                returnSpec.corrSpeed = mySpeed;
                // Correction is coeff*log10(speed/ref): coeff 30, speed 160 and reference 80 give
                // 30*log10(2), about 9.03, added to every band. A speed of 0 gives -Infinity.
                double speedCorrection = coeff * Math.log10(mySpeed/refSpeed);
                returnSpec.modify_addVal(speedCorrection);
            };
            if (includeIG && (returnSpec != null)) {
                String CSV_IGString = rs.getString("IGAIN");    // Get IGs
                // IGAIN holds comma-separated gains applied by stdFreqs position through
                // modify_addVals(double[]); a null IGAIN throws NullPointerException, which is not
                // caught here.
                String[] CSV_IGStrings = CSV_IGString.split(",",-1);
                double[] IG = new double[CSV_IGStrings.length];
                for (int i=0; i < CSV_IGStrings.length; i++) {
                    IG[i] = Double.parseDouble(CSV_IGStrings[i]);
                }
                returnSpec.modify_addVals(IG);
            }
        } catch (SQLException err) {
            FXMLDocumentController.TNEprint(err.getMessage());
        } finally {
            // Release database resources
            try {
                // Each resource is closed in its own try so one failed close does not skip the
                // rest; the order is result set, statement, connection.
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
            }

            try {
                if (con != null) {
                    con.close();
                }
            }
            catch (Exception e) {
            }
        };

        return returnSpec;
    }

    /**
     * Returns the base spectrum only, with no speed correction and no insertion gains.
     */
    public static TNE_Spectrum getTNEspectrum(int dataID, String dbTable) {
        return getTNEspectrum(dataID, dbTable, false, false);
    }

    /**
     * Builds one spectrum per box face 0 to 5, opening a separate database connection for each; an
     * entry is null where that read gives no spectrum.
     */
    public static TNE_Spectrum[] getTNEspectra(int dataID, String dbTable, boolean includeSpeed, boolean includeIG) {
    	TNE_Spectrum[] getTNEspectra = new TNE_Spectrum[6];
    	for (int i=0; i<6; i++) {
    		getTNEspectra[i] = getTNEspectrum(dataID, dbTable, includeSpeed, includeIG, i);
    	};
    	return getTNEspectra;
    }
    
    /**
     * Reads the first data set or row (index 0) in row layout, without roughness inversion.
     */
    public static TNE_Spectrum fromFile(File inFile) {
        return fromFile(inFile,0,"rows",false);
    }

    public static TNE_Spectrum fromFile(File inFile, int targetLine) {
        return fromFile(inFile,targetLine,"rows",false);
    }
    
    /**
     * Parses a spectrum from a text file whose layout depends on the extension from getFileExt.
     * "to" files hold header-separated data sets, "csv" files hold rows or columns, and other
     * files start with a type keyword. targetLine picks the data set, row or column that supplies
     * the values. The frequency and value lists must end the same length, or an error alert is
     * shown and null returned. Any exception is printed and also gives null.
     */
    public static TNE_Spectrum fromFile(File inFile, int targetLine, String rows_or_cols, boolean isRough) {
        ArrayList<Double> xData = new ArrayList<>();
        ArrayList<Double> yData = new ArrayList<>();
        Double xmin = null;
        Double xmax = null;
        
        FileReader fr = null;
        BufferedReader br = null;
        try {
            if (!inFile.exists()) {FXMLDocumentController.TNEprint("File not found: " + inFile.getPath()); return null;}
            fr = new FileReader(inFile.getPath());
            br = new BufferedReader(fr);
            String tempBuff = br.readLine();
            int lineID = 0, lineCount_text = 0, lineCount_data = 0;
            int dataSet_count = 0; int colStart = 1;
            while (tempBuff != null) {
            	switch (FXMLDocumentController.getFileExt(inFile)) {
	            	case "to":
	                    // A line counts as text if anything remains after removing whitespace,
	                    // digits, Inf, e, E, minus signs, points and commas; for example "1.0e3
	                    // -Inf" leaves nothing and counts as data.
	                    String thisLine = tempBuff.replaceAll("(\\s|\\d|Inf|e|E|-|\\.|,)","");
		                if (!thisLine.isEmpty()) {
		                	// A text line starts a new data set only when it is the first of a run
		                	// of text lines and not the file's first line. The break below leaves
		                	// the switch, so the counter updates at the end of the case are
		                	// skipped.
		                	if (lineID!=0) {
			                	lineCount_text = lineCount_text + 1;
		                	}
		                	if (lineCount_text == 1) {dataSet_count = dataSet_count + 1;}
		                	lineCount_data = 0;
		                	break;
		                } else if (lineCount_data == 0 && dataSet_count == (targetLine+1)) {
	                		String[] myFreqData = tempBuff.trim().split("\\s+");
	                		int myFl = Integer.parseInt(myFreqData[0]);
	                		int myFu = Integer.parseInt(myFreqData[1]);
	                		int myFb = Integer.parseInt(myFreqData[2]);
	                		for (int myFreq=myFl; myFreq < (myFu + 1); myFreq += myFb) {
	                			Double thisVal = Math.pow(10,(double)myFreq/10);
	                			if (isRough) {thisVal = 1/thisVal;};
			                	xData.add(thisVal);
			                	if (xmin==null || xmin > thisVal) {xmin = thisVal;}
			                	if (xmax==null || xmax < thisVal) {xmax = thisVal;}
	                		}
		                } else if (dataSet_count == (targetLine+1)) {
	                		String[] myYData = tempBuff.trim().split("\\s+");
	                		for (String eachYData : myYData){
	                			if (!FXMLDocumentController.isBlankOrNull(eachYData)) {
						            yData.add(FXMLDocumentController.TNE_string2double(eachYData));
	                			}
	                		}
		                }
		                lineCount_data = lineCount_data + 1;
		                lineCount_text = 0;
		            	break;
	            	case "csv":
	                	// Row layout: the first line holds frequencies from column colStart on,
	                	// and the (targetLine+1)th purely numeric line after it holds the values;
	                	// non-numeric lines are skipped without being counted.
	                	if (rows_or_cols.equals("rows")) {
			                if (lineID==0) {
			                	String[] myFreqData = tempBuff.trim().split(",");
				                for (int i=colStart; i < myFreqData.length; i++) {
		                			Double thisVal = FXMLDocumentController.TNE_string2double(myFreqData[i]);
				                	xData.add(thisVal);
				                	if (xmin==null || xmin > thisVal) {xmin = thisVal;}
				                	if (xmax==null || xmax < thisVal) {xmax = thisVal;}
				                }
			                } else {
			                	thisLine = tempBuff.replaceAll("(\\s|\\d|Inf|e|E|-|\\.|,)","");
				                if (thisLine.isEmpty()) {
				                	lineCount_data = lineCount_data + 1;
				                	if (lineCount_data == (targetLine+1)) {
						                String[] myYData = tempBuff.trim().split(",");
				                		for (int i=colStart; i < myYData.length; i++){
								            yData.add(FXMLDocumentController.TNE_string2double(myYData[i]));
				                		}
				                	}
				                };
			                }
	                	} else {
		                	// Column layout: each line gives a frequency in column 0 and a value
		                	// in column targetLine, so targetLine must be at least 1 for any value
		                	// to be read.
		                	String[] myRowData = tempBuff.trim().split(",");
			                for (int i=0; i < myRowData.length; i++) {
			                	if (i == 0) {
		                			Double thisVal = FXMLDocumentController.TNE_string2double(myRowData[i]);
				                	xData.add(thisVal);
				                	if (xmin==null || xmin > thisVal) {xmin = thisVal;}
				                	if (xmax==null || xmax < thisVal) {xmax = thisVal;}
			                	} else if (i == targetLine) {
						            yData.add(FXMLDocumentController.TNE_string2double(myRowData[i]));
						            break;
			                	}
			                }
	                	};
		            	break;
	            	default:
		                // The first token names the file type; box files skip one extra column so
		                // data starts at column 2, and an unknown keyword throws to the catch
		                // block, giving null.
		                if (lineID==0) {
		                	String[] myFreqData = tempBuff.trim().split("\\s+");
		                	String inputFileType = myFreqData[0].toLowerCase();
		                	switch (inputFileType) {
		            			case "points":
		            			case "lines":
		            			case "areas":
		            			case "mndp":
		            				break;
		                		case "boxs":
		                			colStart = 2;
		            				break;
		                		default:
				                	throw(new Exception());
		                	}
			                for (int i=colStart; i < myFreqData.length; i++) {
		                		Double thisVal = FXMLDocumentController.TNE_string2double(myFreqData[i]);
				                xData.add(thisVal);
				                if (xmin==null || xmin > thisVal) {xmin = thisVal;}
				                if (xmax==null || xmax < thisVal) {xmax = thisVal;}
			                }
		                } else {
		                	thisLine = tempBuff.replaceAll("(\\s|\\d|Inf|e|E|-|\\.|,)","");
			                // Uses the same data-line selection as the CSV row layout, but splits
			                // on whitespace.
			                if (thisLine.isEmpty()) {
			                	lineCount_data = lineCount_data + 1;
			                	if (lineCount_data == (targetLine+1)) {
					                String[] myYData = tempBuff.trim().split("\\s+");
			                		for (int i=colStart; i < myYData.length; i++){
							            yData.add(FXMLDocumentController.TNE_string2double(myYData[i]));
			                		}
			                	}
			                };
		                };
		            	break;
            	};
                tempBuff = br.readLine();
                lineID = lineID + 1;
            };
            br.close();
            fr.close();
            // A mismatch means the file's frequency and value counts disagree, for example because
            // a data row is short.
            if (yData.size() != xData.size()) {
                FXMLDocumentController.TNEprint("xdata: " + xData.size());
                FXMLDocumentController.TNEprint("ydata: " + yData.size());
                FXMLDocumentController.TNEalertClass.error("Inconsistent data found","Error processing file");
                return null;
            } else {
            	return new TNE_Spectrum(xData,yData);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a spectrum from a comma-separated results file for the "rolling" and "rollingpower"
     * types, taking column 0 as x; any other resultType returns null. fieldIndex picks the y
     * column, except that 23 and 45 combine columns 2 and 3 or 4 and 5 with TNE_Calcs.log10sum.
     * Rows with too few fields or a "NaN" in a used column are skipped.
     */
    public static TNE_Spectrum getSpectrumFromCSV(File csvFile, String resultType, int fieldIndex) {
        String FieldDelimiter = ",";
        FileReader fr = null;
        BufferedReader br = null;
        ArrayList<Double> myFreqs = new ArrayList<>();
        ArrayList<Double> myVals = new ArrayList<>();
        TNE_Spectrum csvSpectrum = null;
        try {
            fr = new FileReader(csvFile.getPath());
            br = new BufferedReader(fr);
            String tempBuff = br.readLine();
            switch (resultType.toLowerCase()) {
                case "rolling":
                case "rollingpower":
                    while (tempBuff != null) {
                        String[] fields = tempBuff.split(FieldDelimiter, -1);
                        String myX = fields[0];
                        // Every line, a header included, must start with a number; otherwise
                        // Double.valueOf throws and the result is null, because the spectrum is
                        // only created after the whole file has been read.
                        Double myXnum = Double.valueOf(myX);
                        Double myYnum = null;
                        switch (fieldIndex) {
                            case 23:
                                if (fields.length < 4 || fields[2].equals("NaN") || fields[3].equals("NaN")) {break;}
                                double[] sum23 = {Double.parseDouble(fields[2]), Double.parseDouble(fields[3])};
                                myYnum = TNE_Calcs.log10sum(sum23);
                                break;
                            case 45:
                                if (fields.length < 6 || fields[4].equals("NaN") || fields[5].equals("NaN")) {break;}
                                double[] sum45 = {Double.parseDouble(fields[4]), Double.parseDouble(fields[5])};
                                myYnum = TNE_Calcs.log10sum(sum45);
                                break;
                            default:
                                // For a plain column, rows too short to hold fieldIndex are
                                // skipped rather than failing.
                                if (fields.length < (fieldIndex+1)) {break;}
                                String myY = fields[fieldIndex];
                                if (!myY.equals("NaN")) {myYnum = Double.valueOf(myY);}
                        };
                        if (myYnum != null) {
                            myFreqs.add(myXnum);
                            myVals.add(myYnum);
                        };
                        tempBuff = br.readLine();
                    };
                    csvSpectrum = new TNE_Spectrum(myFreqs, myVals);
                    break;
            };
        }
        catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            }
            catch (Exception e) {
            }
        }
        return csvSpectrum;
    }

}
