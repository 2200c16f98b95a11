/*
 * These tests check the jobs that work on calculation results: plotting, tree and legend menus,
 * weighting, axis limits, exports, fitting a group to a measurement, and the review window. A
 * single `@BeforeAll` creates a new project with one point source, saves it under the temp folder,
 * then runs a rolling and an external calculation and keeps their result names in `roll` and
 * `ext`. Most tests replot `ext` first and then drive its charts on the FX thread through
 * `TNE_TestApp.fx`. All tests share the controller `c`, `TrainNoiseExpert.currentResults` and the
 * project files on disk, so a test that changes a selection or flag restores it afterwards. Only
 * the review-window test carries an `@Order`, and its `Integer.MAX_VALUE` makes it run last,
 * because it deletes the result folders the other tests read.
 */
package TNE;

import static org.junit.jupiter.api.Assertions.*;
import java.io.File;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.*;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.stage.Window;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Results jobs on results the stand-ins compute for a saved new project: graphs, review window, noise-map export, fit group. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ResultsJobsTest {
    /**
     * Static, so the whole class shares one temp folder; the project, its results and every
     * exported file live in it.
     */
    @TempDir static File tmp;
    static FXMLDocumentController c;
    /**
     * `proj` is the saved project folder. `results` is its `Results` folder, where each
     * calculation writes a subfolder named after its result.
     */
    static File proj, results;
    /**
     * These are the values `TrainNoiseExpert.currentResults` held after each calculation in setup,
     * and they double as the names of the result subfolders.
     */
    static String roll, ext;

    /** Runs a calculation task as its menu handler does once licensed, and waits until its result handlers have done. */
    static void run(Task<String> t, Callable<Boolean> done) throws Exception {
        // The task runs on its own thread, the way a menu handler would start it, so the FX thread
        // stays free for the result handlers.
        new Thread(t).start();
        // `get` waits up to 600 s; it rethrows the task's failure, or a timeout, as an exception
        // that fails the caller.
        t.get(600, TimeUnit.SECONDS);
        // When the task finishes, its handlers may not have run yet, so this polls `done` every
        // 200 ms, up to 150 times (about 30 s).
        for (int i = 0; i < 150 && !done.call(); i++) Thread.sleep(200);
        assertTrue(done.call());
    }

    /** In a background thread, works on the next dialog that shows. */
    static void onDialog(Consumer<DialogPane> work) {
        // The poller runs apart from the test thread, so tests call this before the action that
        // opens the dialog. It checks every 200 ms, up to 300 times (about 60 s).
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; i < 300; i++) {
                    Thread.sleep(200);
                    // `peek` hands every showing dialog pane to `work` on the FX thread. A count
                    // above zero stops the poller, so it acts on a single round of dialogs.
                    if (TNE_TestApp.fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                            .peek(w -> work.accept((DialogPane) w.getScene().getRoot())).count() > 0)) return;
                }
            } catch (Exception e) {
            }
        });
        // As a daemon, a poller that never finds a dialog cannot keep the JVM alive after the
        // tests end.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Fires one click straight at the node, so no hit-testing takes place and the node need not be
     * on screen.
     */
    static void click(Node n, MouseButton b) {
        // The button-down flag matches `b`, the click count is 1 and the event is not a popup
        // trigger. Context menus therefore appear only through the node's own click handler.
        Event.fireEvent(n, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, b, 1, false, false, false, false,
                b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, true, null));
    }

    /** Right-clicks the node and chooses the menu item at this path in the context menu that shows. */
    static void menu(Node n, String... path) {
        // Right-clicks the node and chooses the menu item at this path in the context menu that
        // shows. `reduce` keeps the last showing context menu in the window list, and `get` throws
        // if no menu opened.
        click(n, MouseButton.SECONDARY);
        ContextMenu cm = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).reduce((a, b) -> b).get();
        List<MenuItem> items = cm.getItems();
        MenuItem item = null;
        for (String p : path) {
            // Each step of the path must match a label exactly at the current level; a `Menu`
            // moves the search into its submenu. For example, ("Train image", "None") picks the
            // "None" item inside "Train image".
            item = items.stream().filter(i -> p.equals(i.getText())).findFirst().get();
            if (item instanceof Menu) items = ((Menu) item).getItems();
        }
        // The menu is hidden first, the way it closes on a real choice, before the item's action
        // runs.
        cm.hide();
        // `fire()` only sends the action event, so check and radio items get the selection change
        // a mouse click would make. Their handlers then read the new state.
        if (item instanceof CheckMenuItem) ((CheckMenuItem) item).setSelected(!((CheckMenuItem) item).isSelected());
        if (item instanceof RadioMenuItem) ((RadioMenuItem) item).setSelected(true);
        item.fire();
    }

    static <T> T find(String id) {
        // The cast is unchecked, so a wrong type fails where the caller assigns the result. An id
        // that is not found gives null.
        return (T) TrainNoiseExpert.mainStage.getScene().lookup("#" + id);
    }

    static List<String> names(XYChart<?, ?> chart) {
        return chart.getData().stream().map(s -> s.getName()).collect(Collectors.toList());
    }

    /**
     * Walks the tree breadth-first. The list grows while it is read by index, so every descendant
     * of the root is added once; the root itself is left out.
     */
    static List<TreeItem<TNE_Graph.TNE_CheckBoxTreeItem>> leaves(TreeView<TNE_Graph.TNE_CheckBoxTreeItem> tv) {
        List<TreeItem<TNE_Graph.TNE_CheckBoxTreeItem>> all = new ArrayList<>(tv.getRoot().getChildren());
        // For example, root → [A, B] with A → [a1] gives [A, B, a1], and the leaves returned are
        // [B, a1].
        for (int i = 0; i < all.size(); i++) all.addAll(all.get(i).getChildren());
        return all.stream().filter(TreeItem::isLeaf).collect(Collectors.toList());
    }

    static Node cell(Control list, String text) {
        // Only the root's direct children are expanded, so deeper items must already be expanded
        // to get a cell.
        if (list instanceof TreeView) ((TreeView<?>) list).getRoot().getChildren().forEach(i -> i.setExpanded(true));
        // CSS and layout make the virtual flow create cells for the visible rows now; without
        // them, `lookupAll` could find no cells.
        list.applyCss();
        list.layout();
        // Takes the first cell whose text is exactly `text`, and throws if no such cell was
        // created.
        return list.lookupAll(".cell").stream().filter(n -> text.equals(((Cell<?>) n).getText())).findFirst().get();
    }

    static void plotExt() throws Exception {
        TNE_TestApp.fx(() -> {
            // `currentResults` is set first, so later refreshes and menu actions work on the same
            // result as the plot.
            TrainNoiseExpert.currentResults = ext;
            TNE_Graph.plotResults(ext, false);
        });
    }

    @BeforeAll
    static void calculate() throws Exception {
        TNE_TestApp.start();
        c = TrainNoiseExpert.TNEcontroller;
        proj = new File(tmp, "proj");
        results = new File(proj, "Results");
        // Setup steps.
        TNE_TestApp.answer("No");
        TNE_TestApp.fx(() -> {
            c.newProject();
            // a point source on the coach, as its "Add point source" menu adds it
            try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath)) {
                // Inserts the row straight into the project's Derby database. Running it in the
                // same FX call puts it right after `newProject`.
                con.createStatement().executeUpdate("INSERT INTO POINTSOURCES (LABEL,POINTSOURCEGROUP,VEHICLEGROUP,GROUPING) VALUES ('New point source',1,1,1)");
            } catch (SQLException e) {
                // The block is a lambda that cannot throw checked exceptions, so the SQL failure
                // is wrapped to fail the setup.
                throw new RuntimeException(e);
            }
        });
        TNE_TestApp.saveAs(proj);
        // Cleared so the check below, which waits for a non-null value, sees only the rolling
        // calculation's own result.
        TrainNoiseExpert.currentResults = null;
        TNE_TestApp.answer("OK", "OK");
        // The task is built on the FX thread; the wait ends once a result handler has set
        // `currentResults`.
        run(TNE_TestApp.fx(() -> new TNE_Calc_Rolling.run_rollingNoise()), () -> TrainNoiseExpert.currentResults != null);
        roll = TrainNoiseExpert.currentResults;
        TNE_TestApp.answer("OK");
        // The external calculation has finished once `currentResults` no longer equals `roll`.
        run(TNE_TestApp.fx(() -> new TNE_Calc_External.run_externalNoise()), () -> !roll.equals(TrainNoiseExpert.currentResults));
        ext = TrainNoiseExpert.currentResults;
        // An empty round trip to the FX thread before the tests start.
        TNE_TestApp.fx(() -> null);
    }

    @Test
    void allSourcesChartsTreesAndPlotButton() throws Exception {
        plotExt();
        TNE_TestApp.fx(() -> {
            assertTrue(c.TabPane_ext.isVisible());
            List<String> freq = names(c.freqChart);
            assertFalse(freq.isEmpty());
            // The frequency and time charts must hold the same series names, in the same order.
            assertEquals(freq, names(c.timeChart));
            // The legend has one entry per plotted series.
            assertEquals(freq.size(), c.TNE_chartLegend_list.getItems().size());
            assertTrue(c.sourceData_treeView.getRoot().getChildren().get(0).getValue().label.startsWith("Situation 1"));
            List<TreeItem<TNE_Graph.TNE_CheckBoxTreeItem>> recs = leaves(c.receivers_treeView);
            assertEquals(2, recs.size());
            // Each series name ends in " : " plus its receiver's label, so this suffix marks the
            // second receiver's series.
            String rec2 = " : " + recs.get(1).getValue().label;
            assertTrue(freq.stream().noneMatch(s -> s.endsWith(rec2)), "only the first receiver by default");
            // Selecting the checkbox item alone does not replot; the plot button below does.
            recs.get(1).getValue().setSelected(true);
            ((Button) find("PlotBtn_ext")).fire();
            List<String> shown = names(c.freqChart);
            // With two receivers selected, every source series appears once per receiver, so the
            // count doubles.
            assertEquals(2 * freq.size(), shown.size());
            assertTrue(shown.containsAll(freq) && shown.stream().anyMatch(s -> s.endsWith(rec2)), shown.toString());
        });
    }

    @Test
    void treeSelectAllNoneAndFavouriteReceivers() throws Exception {
        plotExt();
        TNE_TestApp.fx(() -> {
            int all = c.freqChart.getData().size();
            // Right-clicks the tree itself. `refreshDemGraphs` is then called so the charts show
            // the new selection.
            menu(c.sourceData_treeView, "Select none");
            c.refreshDemGraphs();
            assertEquals(0, c.freqChart.getData().size());
            menu(c.sourceData_treeView, "Select all");
            c.refreshDemGraphs();
            // More series than the default shows that the default selection covers only part of
            // the tree.
            assertTrue(c.freqChart.getData().size() > all);
            String fav = leaves(c.receivers_treeView).get(1).getValue().label;
            // Right-clicks the receiver's own cell, so the favourite menu works on that receiver.
            menu(cell(c.receivers_treeView, fav), "Add to favourites");
            menu(cell(c.receivers_treeView, fav), "Select all favourites");
            c.refreshDemGraphs();
            // After "Select all favourites", only the favourite receiver's series are left.
            assertTrue(names(c.freqChart).stream().allMatch(s -> s.endsWith(" : " + fav)));
            TNE_Graph.plotResults(ext, false);
            // A fresh `plotResults` keeps the favourite selection instead of going back to the
            // default.
            assertTrue(names(c.freqChart).stream().allMatch(s -> s.endsWith(" : " + fav)), "favourites kept on a new plot");
            // Clears the favourites and reselects everything, so later tests again see series of
            // other receivers.
            menu(cell(c.receivers_treeView, fav), "Clear favourites");
            menu(cell(c.receivers_treeView, fav), "Select all");
            c.refreshDemGraphs();
            assertTrue(names(c.freqChart).stream().anyMatch(s -> !s.endsWith(" : " + fav)));
        });
    }

    @Test
    void contributionsBarsDrillDown() throws Exception {
        plotExt();
        TNE_TestApp.fx(() -> {
            // The top chart's first series is "Total", followed by one series per contribution
            // group.
            assertTrue(c.contChart_top.getData().size() > 1);
            assertEquals("Total", c.contChart_top.getData().get(0).getName());
            assertEquals(c.contChart_top.getData().size(), c.TNE_contChartLegend_list.getItems().size());
            // This is the number of bars in the bottom chart before any drill-down; the loop
            // compares against it.
            int total = c.contChart_bottom.getData().get(0).getData().size();
            for (XYChart.Series<String, Number> group : c.contChart_top.getData().subList(1, c.contChart_top.getData().size())) {
                // Groups whose name starts with "Rolling - " are skipped; only "Rolling" and the
                // other groups are clicked.
                if (group.getName().startsWith("Rolling - ")) continue;
                // A primary click on the group's first bar changes the bottom chart.
                click(group.getData().get(0).getNode(), MouseButton.PRIMARY);
                List<String> cats = c.contChart_bottom.getData().get(0).getData().stream().map(d -> d.getXValue()).collect(Collectors.toList());
                assertFalse(cats.isEmpty());
                // For the "Rolling" group, both checks expect true: a "[Rail]" category and more
                // bars than before. For every other group, both expect false.
                assertEquals(group.getName().equals("Rolling"), cats.stream().anyMatch(x -> x.contains("[Rail]")), cats.toString());
                assertEquals(group.getName().equals("Rolling"), cats.size() > total, cats.toString());
            }
        });
    }

    @Test
    void legendInspectorAndLegendMenu() throws Exception {
        plotExt();
        TNE_TestApp.fx(() -> {
            Label laeq = find("TNE_LAeqValue"), lamax = find("TNE_LAmaxValue"), lae = find("TNE_LAEValue");
            TNE_Graph.TNE_LegendListItem item = c.TNE_chartLegend_list.getItems().get(0);
            // Clicking the legend cell selects that entry; `series[0]` and `series[1]` are its
            // line in the frequency and time charts.
            click(cell(c.TNE_chartLegend_list, item.legName), MouseButton.PRIMARY);
            assertTrue(item.series[0].series.getNode().getStyleClass().contains("selectedSeries"));
            assertTrue(item.series[1].series.getNode().getStyleClass().contains("selectedSeries"));
            // The UK locale fixes the decimal point, so an LAeq of 62.34 must read "62.3 dB".
            assertEquals(String.format(Locale.UK, "%.1f dB", item.series[0].LAeq), laeq.getText());
            assertFalse(lamax.getText().startsWith("--") || lae.getText().startsWith("--"));
            // inspector: click a point, then arrow keys
            Node point = ((XYChart.Data<?, ?>) item.series[0].series.getData().get(0)).getNode().lookup(".chart-line-symbol");
            // Clicking a point's symbol opens the inspector; its text contains " Hz;", so it
            // describes a frequency point.
            click(point, MouseButton.PRIMARY);
            TextField insp = c.TNE_chartInspector_TextField;
            assertTrue(insp.isVisible() && insp.getText().contains(" Hz;"), insp.getText());
            String first = insp.getText();
            // The arrow key is fired at the point node and must move the inspector to a different
            // point.
            Event.fireEvent(point, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, false, false, false, false));
            assertNotEquals(first, insp.getText());
            Event.fireEvent(point, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            assertFalse(insp.isVisible());
            // A click on the chart background clears the selection, and the level labels go back
            // to "--".
            click(c.freqChart, MouseButton.PRIMARY);
            assertTrue(laeq.getText().startsWith("--"));
            // legend menu options replot
            int n = c.freqChart.getData().size();
            // Deselecting the first source leaf does not replot yet. The legend menu's replot
            // below shows one series fewer.
            leaves(c.sourceData_treeView).get(0).getValue().setSelected(false);
            // The first call turns the flag on and replots. The second call, three lines down,
            // turns it off again.
            menu(c.TNE_chartLegend_list, "Maintain colours");
            assertTrue(TNE_Graph.TNElegend_maintainColours);
            assertEquals(n - 1, c.freqChart.getData().size());
            menu(c.TNE_chartLegend_list, "Maintain colours");
            menu(c.TNE_chartLegend_list, "Show/hide line markers");
            // After the toggle, line markers are hidden through the `hiddenPoint` style class.
            assertFalse(c.freqChart.lookupAll(".hiddenPoint").isEmpty());
            // Reselects the leaf, so later tests that replot `ext` see the same series.
            leaves(c.sourceData_treeView).get(0).getValue().setSelected(true);
        });
    }

    @Test
    void weightingChoice() throws Exception {
        plotExt();
        ChoiceBox<String> box = TNE_TestApp.fx(() -> find("resultsWeightingBox"));
        Map<String, double[]> first = new HashMap<>();
        // Each value is set on the FX thread. The series and its LAeq are read right after, so the
        // box's change must replot straight away.
        for (String w : List.of("Linear", "A-weighted", "Linear spectrum; A-weighted totals")) {
            TNE_TestApp.fx(() -> {
                // Each weighting records the first band's level and the first legend series' LAeq.
                box.setValue(w);
                TNE_Graph.TNE_series s = c.TNE_chartLegend_list.getItems().get(0).series[0];
                first.put(w, new double[]{((Number) ((XYChart.Data<?, ?>) s.series.getData().get(0)).getYValue()).doubleValue(), s.LAeq});
            });
        }
        double[] lin = first.get("Linear"), a = first.get("A-weighted"), mixed = first.get("Linear spectrum; A-weighted totals");
        // The A-weighted lowest band must be more than 10 dB below the linear one.
        assertTrue(a[0] < lin[0] - 10, "A-weighting lowers the lowest band");
        // The mixed choice keeps the linear spectrum but takes the A-weighted totals, so its total
        // differs from the linear one.
        assertEquals(lin[0], mixed[0], 1e-9);
        assertEquals(a[1], mixed[1], 1e-9);
        assertNotEquals(lin[1], mixed[1]);
    }

    @Test
    void axisLimitsAndAutoRange() throws Exception {
        plotExt();
        ValueAxis<?> y = TNE_TestApp.fx(() -> (ValueAxis<?>) c.freqChart.getYAxis());
        // The handler must be waiting before the menu opens the limits dialog. It types 10 and 20
        // into the first two fields and presses Apply.
        onDialog(p -> {
            List<Node> f = new ArrayList<>(p.lookupAll(".text-field"));
            ((TextField) f.get(0)).setText("10");
            ((TextField) f.get(1)).setText("20");
            ((Button) p.lookupButton(ButtonType.APPLY)).fire();
        });
        TNE_TestApp.fx(() -> {
            // Fired on the FX thread; `refreshResults` then redraws, and the axis must keep the
            // new bounds.
            menu(y, "Define limits...");
            TNE_Graph.refreshResults();
            assertEquals(10, y.getLowerBound());
            assertEquals(20, y.getUpperBound());
            menu(y, "Auto range");
            // Auto range must lift the upper bound above 20, to a multiple of 10.
            assertTrue(y.getUpperBound() > 20 && y.getUpperBound() % 10 == 0, "" + y.getUpperBound());
        });
    }

    @Test
    void chartImageAndDataExportAndTrainImage() throws Exception {
        plotExt();
        File png = new File(tmp, "chart.png"), csv = new File(tmp, "time.csv");
        TNE_TestApp.fx(() -> {
            Clipboard cb = Clipboard.getSystemClipboard();
            menu(c.freqChart, "Copy data to clipboard");
            // The clipboard data is CSV text that starts with the frequency header.
            assertTrue(cb.getString().startsWith("Frequency (Hz),\"LAeq,Tp\""), cb.getString());
            menu(c.freqChart, "Copy as image");
            assertTrue(cb.hasImage());
            // The PNG and CSV exports write files on the FX thread; the checks on their contents
            // come after this block has returned.
            c.exportImage_save(c.freqChart, true, png, false);
            TNE_Graph.exportGraph(c.timeChart, csv);
            menu(c.timeChart, "Train image", "Situation 1");
            // The "Situation 1" item puts one train image on the time chart; "None" removes it.
            assertEquals(1, c.timeChart_trainPane.getChildren().size());
            menu(c.timeChart, "Train image", "None");
            assertTrue(c.timeChart_trainPane.getChildren().isEmpty());
        });
        // More than 1000 bytes shows the PNG holds a rendered image, not just an empty file.
        assertTrue(png.length() > 1000);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertTrue(lines.get(0).startsWith("Time (s),\"LAeq,Tp\",LAE,\"LA,max\",0.0,"), lines.get(0));
        // The time CSV has two lines for each plotted time series.
        assertEquals(2 * c.timeChart.getData().size(), lines.size());
    }

    /**
     * Plots the rolling result, checks its charts and the unit-roughness option, then replots
     * without one receiver's wheel file.
     */
    @Test
    void rollingTabs() throws Exception {
        TNE_TestApp.fx(() -> {
            TrainNoiseExpert.currentResults = roll;
            TNE_Graph.plotResults(roll, false);
            assertTrue(c.TabPane_roll.isVisible() && !c.TabPane_ext.isVisible());
            for (XYChart<?, ?> ch : List.of(c.rollingPressureChart, c.rollingPowerChart, c.TDRvChart, c.TDRlChart, c.mobmagChart, c.mobphaseChart))
                assertFalse(ch.getData().isEmpty(), ch.getId());
            // Every rolling pressure series name contains " : ISO ".
            assertTrue(names(c.rollingPressureChart).stream().allMatch(s -> s.contains(" : ISO ")));
            // Keeps the sixth point of the first power series to compare against after the
            // unit-roughness refresh.
            Object swl = c.rollingPowerChart.getData().get(0).getData().get(5).getYValue();
            // The flag is read during `refreshResults` and reset before the assertion, so later
            // plots use the normal roughness.
            TrainNoiseExpert.unitRoughnessSWL = true;
            TNE_Graph.refreshResults();
            TrainNoiseExpert.unitRoughnessSWL = false;
            assertNotEquals(swl, c.rollingPowerChart.getData().get(0).getData().get(5).getYValue(), "unit roughness SWL");
        });
        // a receiver's wheel result gone: the rest is still plotted
        File wheel, away;
        // `Path.endsWith` with a string compares the whole last name, so only a file named exactly
        // "roll_wheel.csv" matches.
        try (Stream<Path> files = Files.walk(new File(results, roll).toPath())) {
            wheel = files.filter(f -> f.endsWith("roll_wheel.csv")).findFirst().get().toFile();
        }
        // Moves the file aside. The `finally` below puts it back, so the review test can still
        // load `roll`.
        assertTrue(wheel.renameTo(away = new File(wheel.getPath() + ".away")));
        try {
            TNE_TestApp.fx(() -> TNE_Graph.plotResults(roll, false));
            assertTrue(TNE_TestApp.fx(() -> names(c.rollingPressureChart)).stream().anyMatch(s -> s.contains(" : Total : ")));
        } finally {
            away.renameTo(wheel);
        }
    }

    /**
     * Returns the IGAIN values in ID order, so list positions line up with rows from one call to
     * the next.
     */
    static List<String> igain(Statement st) throws SQLException {
        List<String> ig = new ArrayList<>();
        ResultSet rs = st.executeQuery("SELECT IGAIN FROM POINTSOURCEDATA ORDER BY ID");
        while (rs.next()) ig.add(rs.getString(1));
        return ig;
    }

    @Test
    void fitGroupToMeasurement() throws Exception {
        // Counts the result folders first; the fit must leave no folder of its own behind.
        int before = results.list().length;
        TNE_TestApp.answer("Yes");
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + TrainNoiseExpert.TNE_dBpath); Statement st = con.createStatement()) {
            List<String> ig = igain(st);
            // Uses the first enabled situation, with its train speed and receiver group.
            ResultSet rs = st.executeQuery("SELECT ID, TRAINSPEED, RECEIVERSGROUP FROM SITUATIONS WHERE ENABLED=TRUE ORDER BY ID");
            rs.next();
            int sit = rs.getInt(1), recGroup = rs.getInt(3);
            double speed = rs.getDouble(2);
            // The fit receiver is the first "Passby" receiver in that situation's receiver group.
            int rec = FXMLDocumentController.getGroupChoices("RECEIVERS", "RECEIVERSGROUP=" + recGroup + " AND TYPE='Passby'").get(0).dbID;
            List<String> sum;
            try (Stream<Path> w = Files.walk(new File(results, ext).toPath())) {
                // Reads the first `summary.csv` whose parent folder name starts with "0001_".
                sum = Files.readAllLines(w.filter(p -> p.endsWith("summary.csv") && p.getParent().getFileName().toString().startsWith("0001_")).findFirst().get());
            }
            // The group is the first grouping that has a "<name>,Train,Leq," line in that summary.
            // The fourth field of that line is its LAeq.
            FXMLDocumentController.libItemChoice group = FXMLDocumentController.getGroupChoices("GROUPINGS").stream()
                    .filter(g -> sum.stream().anyMatch(l -> l.startsWith(g.name + ",Train,Leq,"))).findFirst().get();
            double laeq = Double.parseDouble(sum.stream().filter(l -> l.startsWith(group.name + ",Train,Leq,")).findFirst().get().split(",")[3]);
            // Runs the fit to a target of 100.0. Since the task's result handlers write nothing
            // the wait sees, the wait is instead for any IGAIN value to change.
            run(TNE_TestApp.fx(() -> new TNE_Calc_External.run_externalNoise(new TNE_Calc_External.extResultsParams(
                    sit, group.dbID, group.name, rec, "Overall LAeq,Tp", null, 100.0, speed))), () -> !ig.equals(igain(st)));
            List<String> now = igain(st);
            List<Integer> changed = IntStream.range(0, ig.size()).filter(i -> !ig.get(i).equals(now.get(i))).boxed().collect(Collectors.toList());
            // Only one point-source row may get a new gain.
            assertEquals(1, changed.size(), now.toString());
            int i = changed.get(0);
            // The tenth field of the gain must rise by the gap to the target. For example, an LAeq
            // of 62.0 should go up by about 38.0 (within 0.05).
            assertEquals(100 - laeq, Double.parseDouble(now.get(i).split(",")[10]) - Double.parseDouble(ig.get(i).split(",")[10]), 0.05);
        }
        assertEquals(before, results.list().length, "the fit's result folder is deleted");
    }

    /** For each "Source height" row of a noise map export, how many of its fields hold a value. */
    static List<Long> filled(File export) throws Exception {
        // Counts the fields that hold a value in each "Source height" row of a noise-map export.
        // `split(",", -1)` keeps trailing empty fields, and only non-empty ones are counted, the
        // label included: "Source height,0.5,,3" counts 3.
        return Files.readAllLines(export.toPath()).stream().filter(l -> l.startsWith("Source height"))
                .map(l -> Arrays.stream(l.split(",", -1)).filter(v -> !v.isEmpty()).count()).collect(Collectors.toList());
    }

    @Test
    void exportForNoiseMapping() throws Exception {
        // Sets the export's source result to `ext`.
        TrainNoiseExpert.currentResults = ext;
        // Queued with `runLater` rather than run through `TNE_TestApp.fx`, so this thread goes
        // straight on to poll for the dialog.
        Platform.runLater(c::openExportNoiseMap);
        File rf = new File(results, ext);
        DialogPane pane = null;
        // Polls every 200 ms, up to 100 times, for a showing dialog pane. A null pane then fails
        // at the lookup below.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(200);
            pane = TNE_TestApp.fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
        }
        DialogPane p = pane;
        // The combo boxes come in lookup order: the first holds the situation choice, the second
        // the export type.
        List<ComboBox<?>> boxes = TNE_TestApp.fx(() -> p.lookupAll(".combo-box").stream().map(n -> (ComboBox<?>) n).collect(Collectors.toList()));
        assertEquals("Line transfer functions not found", c.lineXferLabel.getText());
        int sit = ((FXMLDocumentController.libItemChoice) boxes.get(0).getValue()).dbID;
        // Computes the line transfer functions into the result's "Current" database. The wait ends
        // when the label reports them available.
        run(TNE_TestApp.fx(() -> new TNE_Calc_External.run_externalNoise(
                new TNE_Calc_External.extResultsParams(sit, new File(rf, "Current").getPath(), new File(rf, "/lineXfer")))),
                () -> c.lineXferLabel.getText().equals("Line transfer functions available"));
        assertFalse(c.exportMapBtn.isDisabled());
        for (String type : List.of("HARMONOISE/IMAGINE", "Dutch RMR", "CNOSSOS-EU (Railway)", "CNOSSOS-EU (Industrial)", "TNPM")) {
            TNE_TestApp.fx(() -> {
                ((ComboBox<String>) boxes.get(1)).setValue(type);
                // The SPL file is deleted first, so the header check reads only this export type's
                // output.
                new File(rf, "Situation 1_NoiseMapExport_SPL.csv").delete();
                // Every enabled checkbox is selected and every disabled one cleared, so each type
                // asks for all the outputs it allows.
                p.lookupAll(".check-box").forEach(n -> ((CheckBox) n).setSelected(!n.isDisabled()));
                c.exportMapBtn.fire();
            });
            assertTrue(Files.readString(new File(rf, "Situation 1_NoiseMapExport_SPL.csv").toPath()).contains("Export map type:," + type), type);
            for (String f : List.of("SPL", "SWL", "Roughness", "RollingSWL")) {
                File out = new File(rf, "Situation 1_NoiseMapExport_" + f + ".csv");
                // SPL and SWL must always have content. Roughness and RollingSWL must have content
                // only for HARMONOISE and the CNOSSOS railway type. A file that is missing has
                // length 0.
                assertEquals(f.equals("SPL") || f.equals("SWL") || type.startsWith("HARMONOISE") || type.contains("Railway"), out.length() > 0, type + " " + f);
                // Each output is deleted, so the next type's check cannot pass on an old file.
                out.delete();
            }
        }
        // a railhead radius near the wheel's 0.46 m (near-circular contact), then unit roughness (no contact filter)
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + new File(rf, "Current").getPath())) {
            // Changes the track data in the result's own "Current" database, which the next export
            // reads.
            con.createStatement().executeUpdate("UPDATE TRACKDATA SET TRANSVERSERADIUS=0.5");
            TNE_TestApp.fx(() -> {
                ((ComboBox<String>) boxes.get(1)).setValue("HARMONOISE/IMAGINE");
                p.lookupAll(".check-box").forEach(n -> ((CheckBox) n).setSelected(!n.isDisabled()));
                c.exportMapBtn.fire();
            });
            // Field 2 is the first value on the "Contact ID:" line and the last field is the final
            // value.
            String[] contact = Files.readAllLines(new File(rf, "Situation 1_NoiseMapExport_Roughness.csv").toPath()).stream().filter(l -> l.startsWith("Contact ID:")).findFirst().get().split(",");
            assertTrue(Double.parseDouble(contact[2]) > -1 && Double.parseDouble(contact[contact.length - 1]) < -1, "the contact filter passes long wavelengths and damps short ones");
            // Every "Source height" row must have the same number of filled fields in SPL and in
            // SWL.
            assertEquals(filled(new File(rf, "Situation 1_NoiseMapExport_SPL.csv")), filled(new File(rf, "Situation 1_NoiseMapExport_SWL.csv")), "every band of the pressure has its power");
            // Only the roughness type changes. The export type and checkboxes from the last run
            // stay, so only the RollingSWL output is checked again.
            con.createStatement().executeUpdate("UPDATE SITUATIONS SET ROUGHTYPE='Unit'");
            new File(rf, "Situation 1_NoiseMapExport_RollingSWL.csv").delete();
            TNE_TestApp.fx(() -> c.exportMapBtn.fire());
            assertTrue(new File(rf, "Situation 1_NoiseMapExport_RollingSWL.csv").length() > 0);
        }
        TNE_TestApp.answer("Close");
        // Waits up to about 10 s for the "Current" folder to be removed.
        for (int i = 0; i < 50 && new File(rf, "Current").exists(); i++) Thread.sleep(200);
        assertFalse(new File(rf, "Current").exists());
    }

    /**
     * Runs last, since it deletes every result folder the other tests use.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void reviewResultsWindow() throws Exception {
        // Adds two folders: `err`, whose status file says ERROR, and `old`, a full copy of `roll`.
        File err = new File(results, "20000101_000000"), old = new File(results, "20000101_000001");
        err.mkdirs();
        Files.writeString(new File(err, "calcstatus.txt").toPath(), "ERROR");
        Path src = new File(results, roll).toPath();
        // `Files.walk` visits each folder before its contents. Copying a folder creates it empty,
        // so every target parent exists before its files are copied.
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.collect(Collectors.toList())) Files.copy(f, old.toPath().resolve(src.relativize(f)));
        }
        TNE_TestApp.fx(c::openResultsReview);
        // Holds the table of the review stage; the same table is used after the window is reopened
        // below.
        TableView<ReviewResultsWindowController.ResultEntry> table = TNE_TestApp.fx(() -> (TableView) TrainNoiseExpert.resultsReview_stage.getScene().lookup("#TNE_reviewResultsTable"));
        TNE_TestApp.fx(() -> {
            List<String> rows = table.getItems().stream().map(r -> r.getResultName() + "|" + r.getResultType() + "|" + r.getResultStatus()).collect(Collectors.toList());
            // The rows are expected newest first by folder name, and the folder without a known
            // result type shows as "Other".
            assertEquals(List.of(ext + "|External noise|OK", roll + "|Rolling noise|OK", old.getName() + "|Rolling noise|OK", err.getName() + "|Other|ERROR"), rows);
            // The date of the `err` row matches the date encoded in its folder name.
            assertTrue(table.getItems().get(3).getResultDate().startsWith("01 January 2000"));
        });
        // view/change description from the row menu
        onDialog(p -> {
            ((TextArea) p.getContent()).setText("changed");
            ((Button) p.lookupButton(ButtonType.OK)).fire();
        });
        TNE_TestApp.fx(() -> {
            table.applyCss();
            table.layout();
            // Layout creates the row cells. The row with index 0 (`ext`) supplies the context
            // menu.
            TableRow<?> row = (TableRow<?>) table.lookupAll(".table-row-cell").stream().filter(r -> ((TableRow<?>) r).getIndex() == 0).findFirst().get();
            // Fires "View/change...". The waiting handler puts "changed" in the text area and
            // presses OK.
            row.getContextMenu().getItems().stream().filter(i -> i.getText().startsWith("View/change")).findFirst().get().fire();
            assertEquals("changed", table.getItems().get(0).getResultDescription());
            // Removes the folder marked ERROR.
            TrainNoiseExpert.reviewResults_controller.deleteAllWithErrors();
            assertFalse(err.exists());
            // The older copy of the rolling result goes; `roll` and `ext` stay, so two rows
            // remain.
            TrainNoiseExpert.reviewResults_controller.deleteAllExceptLatest();
            assertFalse(old.exists());
            assertEquals(2, table.getItems().size());
            // load the rolling result
            table.getSelectionModel().select(1);
            TrainNoiseExpert.reviewResults_controller.loadResult();
            assertFalse(TrainNoiseExpert.resultsReview_stage.isShowing());
            assertEquals(roll, TrainNoiseExpert.currentResults);
            assertTrue(c.TabPane_roll.isVisible());
        });
        // load the external result with its model
        TNE_TestApp.answer("No");
        // This time the load-model checkbox is set, so the project at `proj` is loaded along with
        // the `ext` result.
        TNE_TestApp.fx(() -> {
            c.openResultsReview();
            ((CheckBox) TrainNoiseExpert.resultsReview_stage.getScene().lookup("#TNE_resultsReview_loadCheck")).setSelected(true);
            table.getSelectionModel().select(0);
            TrainNoiseExpert.reviewResults_controller.loadResult();
            assertEquals(ext, TrainNoiseExpert.currentResults);
            assertEquals(proj.getPath(), TrainNoiseExpert.TNE_projectPath);
            assertTrue(c.TabPane_ext.isVisible());
            c.openResultsReview();
            table.getSelectionModel().select(1);
            // Deletes the selected `roll` folder. `deleteAll` then empties the table down to its
            // "No results" row.
            TrainNoiseExpert.reviewResults_controller.deleteSelected();
            assertFalse(new File(results, roll).exists());
            TrainNoiseExpert.reviewResults_controller.deleteAll();
            assertEquals("No results", table.getItems().get(0).getResultName());
            TrainNoiseExpert.reviewResults_controller.closeWindow();
        });
        // Checked outside the FX call: `deleteAll` has also removed the `ext` folder.
        assertFalse(new File(results, ext).exists());
    }
}
