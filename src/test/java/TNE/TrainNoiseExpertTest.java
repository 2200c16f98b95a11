/*
 * Checks the static file and text helpers of TrainNoiseExpert on temporary files: reading whole
 * files or single lines, log differences, the calculation status file, and recursive folder
 * deletion.
 */
package TNE;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrainNoiseExpertTest {

    @TempDir
    Path tmp;

    @Test
    void readTxtFileLines() throws Exception {
        File f = tmp.resolve("t.txt").toFile();
        // Mixed CRLF and LF endings; both count as line breaks for numbered reads.
        Files.write(f.toPath(), "first\r\nsecond\nthird\n".getBytes());
        assertEquals("first", TrainNoiseExpert.readTxtFile(f, 1));
        assertEquals("third", TrainNoiseExpert.readTxtFile(f, 3));
        assertEquals("", TrainNoiseExpert.readTxtFile(f, 4));
        assertEquals("firstsecondthird", TrainNoiseExpert.readTxtFile(f, 0));
        assertEquals("first\r\nsecond\nthird\n", TrainNoiseExpert.readTxtFile(f));
        File missing = tmp.resolve("none.txt").toFile();
        // A missing file gives "" in every form rather than an exception.
        assertEquals("", TrainNoiseExpert.readTxtFile(missing));
        assertEquals("", TrainNoiseExpert.readTxtFile(missing, 0));
        assertEquals("", TrainNoiseExpert.readTxtFile(missing, 2));
    }

    @Test
    void singleLineFileIsStandstill() throws Exception {
        File f = tmp.resolve("time.csv").toFile();
        Files.write(f.toPath(), "0\n".getBytes());
        assertEquals(TrainNoiseExpert.readTxtFile(f, 1), TrainNoiseExpert.readTxtFile(f, 0));
    }

    @Test
    void diffTxt() {
        // diffTxt gives what the new text adds after the old one when the old text is its prefix,
        // "" when both are equal, and the whole new text otherwise.
        assertEquals("<Log0002>42%", TrainNoiseExpert.diffTxt("<Log0001>Running<Log0002>42%", "<Log0001>Running"));
        assertEquals("", TrainNoiseExpert.diffTxt("same", "same"));
        assertEquals("new log", TrainNoiseExpert.diffTxt("new log", "old log"));
        assertEquals("all", TrainNoiseExpert.diffTxt("all", ""));
    }

    @Test
    void statusRoundTrip() {
        File folder = tmp.toFile();
        assertEquals("", TrainNoiseExpert.readStatus(folder));
        TrainNoiseExpert.writeStatus(folder, "Calculation started");
        assertTrue(new File(folder, "calcstatus.txt").isFile());
        TrainNoiseExpert.writeStatus(folder, "OK");
        assertEquals("OK", TrainNoiseExpert.readStatus(folder));
    }

    @Test
    void deleteFolder() throws Exception {
        Path root = tmp.resolve("Current");
        Files.createDirectories(root.resolve("seg0/sub"));
        Files.write(root.resolve("seg0/sub/a.dat"), new byte[]{1});
        Files.write(root.resolve("b.dat"), new byte[]{2});
        TrainNoiseExpert.deleteFolder(root);
        assertFalse(Files.exists(root));
        // A second call on the already deleted folder must complete without throwing.
        TrainNoiseExpert.deleteFolder(root);
    }
}
