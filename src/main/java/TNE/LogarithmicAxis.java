/*
 * A base-10 logarithmic ValueAxis for charts. It places values by the fraction of log10(value)
 * between log10 of the lower and upper bounds. Major ticks fall at 1 to 9 times each power of ten
 * inside the range. Minor marks subdivide whole decades. The range is passed around as a
 * two-element Number array, bounds first, and calculateTickValues reads it in that form. Both
 * bounds and all values must be positive, because log10 of zero is negative infinity and of a
 * negative number NaN.
 */
package TNE;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import javafx.geometry.Side;
import javafx.scene.chart.ValueAxis;

// base 10 logarithmic axis: major ticks at 1..9 x each decade, positions mapped on log10 of the bounds
public class LogarithmicAxis extends ValueAxis<Number> {

    public LogarithmicAxis(double lowerBound, double upperBound) {
        super(lowerBound, upperBound);
    }

    @Override
    protected Number[] getRange() {
        return new Number[]{getLowerBound(), getUpperBound()};
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        if (range != null) {
            setLowerBound(((Number[]) range)[0].doubleValue());
            setUpperBound(((Number[]) range)[1].doubleValue());
        }
    }

    @Override
    protected List<Number> calculateTickValues(double length, Object range) {
        List<Number> tickPositions = new ArrayList<>();
        if (range != null) {
            double lowerBound = ((Number[]) range)[0].doubleValue();
            double upperBound = ((Number[]) range)[1].doubleValue();
            // Example with range 20 to 500: i starts at floor(1.30) = 1, giving 20 to 90, then i =
            // 2 gives 100 to 500. i = 3 is not reached because log10(500) is about 2.70.
            for (double i = Math.floor(Math.log10(lowerBound)); i <= Math.log10(upperBound); i++) {
                for (int j = 1; j <= 9; j++) {
                    double value = j * Math.pow(10, i);
                    if (value >= lowerBound && value <= upperBound) tickPositions.add(value);
                }
            }
        }
        return tickPositions;
    }

    @Override
    protected List<Number> calculateMinorTickMarks() {
        Number[] range = getRange();
        List<Number> minorTickMarksPositions = new ArrayList<>();
        // Clamping to at least 1 keeps the step 1/count finite. With 1 the marks fall at 1 to 9 in
        // each decade, and with 5 at 1, 1.2, 1.4 up to 9.8.
        int minorTickMarkCount = Math.max(1, getMinorTickCount());
        // Minor marks cover the whole first and last decade and are not clipped to the bounds.
        for (double i = Math.floor(Math.log10(range[0].doubleValue())); i <= Math.log10(range[1].doubleValue()); i++) {
            for (double j = 1; j < 10; j += 1. / minorTickMarkCount) {
                minorTickMarksPositions.add(j * Math.pow(10, i));
            }
        }
        return minorTickMarksPositions;
    }

    @Override
    protected String getTickMarkLabel(Number value) {
        NumberFormat formatter = NumberFormat.getInstance();
        // At most six integer digits are shown. Grouping and decimal signs follow the default
        // locale of NumberFormat.getInstance().
        formatter.setMaximumIntegerDigits(6);
        formatter.setMinimumIntegerDigits(1);
        return formatter.format(value);
    }

    @Override
    public double getDisplayPosition(Number value) {
        double logLower = Math.log10(getLowerBound());
        // Example with bounds 10 to 1000: value 100 gives (2 - 1) / (3 - 1) = 0.5, the middle of
        // the axis.
        double fraction = (Math.log10(value.doubleValue()) - logLower) / (Math.log10(getUpperBound()) - logLower);
        // On a vertical axis the fraction is inverted so that the lower bound sits at the bottom,
        // since pixel y grows downwards.
        return isVertical() ? (1. - fraction) * getHeight() : fraction * getWidth();
    }

    @Override
    public Number getValueForDisplay(double displayPosition) {
        // This is the inverse of getDisplayPosition. The pixel fraction is turned back into a log
        // value and then raised to a power of ten.
        double fraction = isVertical() ? 1. - displayPosition / getHeight() : displayPosition / getWidth();
        double logLower = Math.log10(getLowerBound());
        return Math.pow(10, logLower + fraction * (Math.log10(getUpperBound()) - logLower));
    }

    private boolean isVertical() {
        Side side = getSide();
        // A side that is not yet set counts as horizontal.
        return side != null && side.isVertical();
    }
}
