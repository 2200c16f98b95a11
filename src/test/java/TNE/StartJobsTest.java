package TNE;

import static org.junit.jupiter.api.Assertions.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start-up: the program opens its main window on a new project, in demo mode without a licence. */
public class StartJobsTest {

    @BeforeAll
    static void start() throws Exception {
        TNE_TestApp.start();
    }

    @Test
    void startsInDemoModeWithNewProject() throws Exception {
        assertTrue(TNE_TestApp.fx(() -> TrainNoiseExpert.mainStage.isShowing()));
        assertTrue(TrainNoiseExpert.mainStage.getTitle().endsWith("[DEMO]"), TrainNoiseExpert.mainStage.getTitle());
        assertTrue(TrainNoiseExpert.demoMode);
        assertEquals("New Project", TrainNoiseExpert.TNE_projectName);
        assertFalse(TrainNoiseExpert.TNEcontroller.isLicensedOption("Rolling"));
    }
}
