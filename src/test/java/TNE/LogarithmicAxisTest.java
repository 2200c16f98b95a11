/*
 * Checks LogarithmicAxis on its own, without a scene. The tests cover the mapping between values
 * and pixel positions for horizontal and vertical sides, and the tick values generated across
 * decades.
 */
package TNE;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import javafx.application.Platform;
import javafx.geometry.Side;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogarithmicAxisTest {

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException once the toolkit is already running, for
        // example when another test class started it. That exception is ignored.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) { }
    }

    @Test
    void displayPositionOnLogScale() {
        // The range 10 to 10000 covers three decades, so 300 px gives 100 px per decade. The value
        // 100 lies one decade in, at 100 px, and 200 px maps to 10^(1+2) = 1000.
        LogarithmicAxis axis = new LogarithmicAxis(10., 10000.);
        axis.setSide(Side.BOTTOM);
        axis.resize(300., 30.);
        assertEquals(0., axis.getDisplayPosition(10.), 1e-9);
        assertEquals(100., axis.getDisplayPosition(100.), 1e-9);
        assertEquals(300., axis.getDisplayPosition(10000.), 1e-9);
        assertEquals(1000., axis.getValueForDisplay(200.).doubleValue(), 1e-9);
        axis.setSide(Side.LEFT);
        axis.resize(30., 300.);
        // On the left side positions count down from the top, so 10 sits at 300 px and 1000, two
        // decades up, sits at 100 px.
        assertEquals(300., axis.getDisplayPosition(10.), 1e-9);
        assertEquals(100., axis.getDisplayPosition(1000.), 1e-9);
        // A position of 200 px is 100 px above the bottom, which is one decade: 10^2 = 100.
        assertEquals(100., axis.getValueForDisplay(200.).doubleValue(), 1e-9);
    }

    @Test
    void tickValuesOverDecades() {
        LogarithmicAxis axis = new LogarithmicAxis(50., 1000.);
        List<Number> ticks = axis.calculateTickValues(300., axis.getRange());
        // The 15 ticks fit this pattern: 50 to 90 in steps of 10 (5 ticks), 100 to 900 in steps of
        // 100 (9 ticks), then 1000. Index 5 is therefore 100.
        assertEquals(15, ticks.size());
        assertEquals(50., ticks.get(0).doubleValue(), 1e-9);
        assertEquals(100., ticks.get(5).doubleValue(), 1e-9);
        assertEquals(1000., ticks.get(14).doubleValue(), 1e-9);
    }
}
