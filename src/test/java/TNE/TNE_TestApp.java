package TNE;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: starts the program once per test JVM as the start command does (the user has agreed to the EULA
 * before), answers the licence dialog with "Demo mode", and runs code on the FX thread.
 */
public class TNE_TestApp {

    /**
     * All test classes share one program per JVM; start() is synchronized so only one of them
     * starts it.
     */
    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Marks the EULA as accepted and turns off the version check and resume, so start shows no
        // prompts other than the licence dialog.
        TrainNoiseExpert.TNEpref_EULA = TrainNoiseExpert.EULAVersion;
        TrainNoiseExpert.TNEpref_CheckVersionAtStart = false;
        TrainNoiseExpert.TNEpref_ResumeAtStart = false;
        try {
            // Throws IllegalStateException when the FX toolkit is already running, which is then
            // ignored.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        // Without this, closing the last window would stop the FX thread for the remaining tests.
        Platform.setImplicitExit(false);
        // Registered before the start, so the licence dialog is answered while start waits on it.
        answer("Demo mode", "OK");
        Platform.runLater(() -> {
            try {
                new TrainNoiseExpert().start(new Stage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        long end = System.currentTimeMillis() + 120000;
        // Up to 120 s until the controller exists and holds a licence; polled every 200 ms.
        while (TrainNoiseExpert.TNEcontroller == null || TrainNoiseExpert.TNEcontroller.active_TNE_License == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("program did not start");
            }
            Thread.sleep(200);
        }
        // Waits until events queued during start have run.
        fx(() -> null);
        started = true;
    }

    /** Starts the program if needed and opens a new, unchanged project in it; returns the controller. */
    public static FXMLDocumentController newProject() throws Exception {
        start();
        FXMLDocumentController c = TrainNoiseExpert.TNEcontroller;
        fx(() -> {
            c.TNEproject_dirty(false);
            c.newProject();
        });
        return c;
    }

    /** Saves the project into this folder as saveProjectAs does after its name prompt and its native folder chooser. */
    public static File saveAs(File folder) throws Exception {
        // The Results subfolder is created before the save.
        new File(folder, "Results").mkdirs();
        fx(() -> {
            TrainNoiseExpert.TNE_projectPath = folder.getPath();
            TrainNoiseExpert.TNE_projectName = folder.getName();
            TrainNoiseExpert.TNEcontroller.saveProject();
            // Cleared after saving, as the save itself does not clear it.
            FXMLDocumentController.TNEproject_isNew = false;
        });
        return folder;
    }

    /** Runs the call on the FX thread and returns its result (dialogs it opens are answered by answer()). */
    public static <T> T fx(Callable<T> call) throws Exception {
        // Failures on the FX thread are carried back, so assertions inside the call fail the test;
        // the wait ends after 300 s.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(300, TimeUnit.SECONDS);
    }

    public static void fx(Runnable run) throws Exception {
        fx(() -> {
            run.run();
            return null;
        });
    }

    /**
     * Each answer() call raises this, and older answering threads stop once it no longer matches
     * their own number.
     */
    private static volatile int answering = 0;

    /** In a background thread, presses the buttons with these texts, in order, in the dialogs that show (until the next call). */
    public static void answer(String... buttons) {
        int mine = ++answering;
        Thread t = new Thread(() -> {
            for (String text : buttons) {
                long end = System.currentTimeMillis() + 180000;
                boolean pressed = false;
                // Each button is tried every 200 ms for up to 180 s; if it never shows, the next
                // text is tried.
                while (!pressed && System.currentTimeMillis() < end && mine == answering) {
                    try {
                        Thread.sleep(200);
                        // Works while a dialog waits in showAndWait, because its nested event loop
                        // still runs runLater calls.
                        pressed = fx(() -> press(text));
                    } catch (Exception e) {
                        // Any failure, such as the FX call timing out, ends this answering thread.
                        return;
                    }
                }
            }
        });
        // A daemon thread, so a waiting answerer never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static boolean press(String text) {
        // Copied first, because firing a button can close a window and change the live list.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                    if (n instanceof Button && text.equals(((Button) n).getText())) {
                        ((Button) n).fire();
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
