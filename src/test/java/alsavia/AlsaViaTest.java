/*
 * Starts the program once for all tests. TabloStub runs in its own JVM, settings go into a temp
 * directory made to look like the jar's folder, and discovery is pointed at the local server. A
 * SecurityManager turns System.exit calls from AlsaVia into SecurityException and records their
 * status. AlsaVia.main runs on its own thread; tests then find windows by title and drive the UI
 * by posting work to the FX thread with fx, polling with waitFor. All tests share the one main and
 * queue window, so a test that changes a setting or the queue leaves that change for the tests
 * after it.
 */
package alsavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs AlsaVia against the Tablo stand-in; its exits throw, their status left in exitStatus. */
class AlsaViaTest {
    /**
     * TabloStub listens on this host and port and answers this path with a single cpe whose
     * private_ip is 127.0.0.1.
     */
    static final String IPINFO = "http://127.0.0.1:8885/assocserver/getipinfo/";
    static Path dir;
    static Stage main;
    static Stage queue;
    /**
     * volatile because it is written on whichever thread calls exit and read on the test thread;
     * it holds only the latest status.
     */
    static volatile Integer exitStatus;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("alsavia");
        // Uses the source-file launcher with a relative path, so the working directory must be the
        // project root that holds stubs/.
        Process stub = new ProcessBuilder("java", "stubs/TabloStub.java").start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // Blocks until the stub prints its ready line, which comes after its media is made and its
        // server is started.
        stub.getInputStream().read();
        Files.writeString(dir.resolve("alsavia.properties"), "outputFolder=" + dir + "\nffmpegFolder=/usr/bin\n"
            + "outputFormat=mkv\nplexNaming=Yes\nSortByDateAired=true\n");
        // AlsaViaQueue puts alsavia-queue.json beside this class path, so pointing it at
        // dir/alsavia.jar makes the saved queue land in dir.
        System.setProperty("java.class.path", dir.resolve("alsavia.jar").toString());
        System.setProperty("alsavia.ipinfo", IPINFO);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Only exits with AlsaVia, or a nested or lambda class of it (the name before the
                // first $), on the stack are blocked; other exits go ahead.
                if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().split("\\$")[0].equals("alsavia.AlsaVia")))) {
                    exitStatus = status;
                    throw new SecurityException();
                }
            }
        });
        // Keeps the FX toolkit running when windows close, so the close test does not end the
        // platform for later tests.
        Platform.setImplicitExit(false);
        new Thread(() -> AlsaVia.main(new String[] {"-debug", "-threads", "3"})).start();
        // waitFor retries for up to about 60 seconds: 600 tries, 100 ms apart, the first one with
        // no delay.
        main = waitFor(() -> stage("Tablo Video Exporter"));
        queue = waitFor(() -> stage("Export Queue"));
    }

    static Stage stage(String title) {
        // startsWith is used because debug mode adds " - DEBUG" to the main title, as
        // commandLineOptions checks.
        return (Stage) Window.getWindows().stream()
            .filter(w -> ((Stage) w).getTitle().startsWith(title)).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Window window, String selector) {
        return (T) window.getScene().lookup(selector);
    }

    /**
     * get blocks until the FX thread has run the work and rethrows its exception wrapped in an
     * ExecutionException; calling this on the FX thread would wait forever.
     */
    static <T> T fx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get();
    }

    static void fx(Runnable work) throws Exception {
        fx(() -> {
            work.run();
            return null;
        });
    }

    static <T> T waitFor(Callable<T> check) throws Exception {
        for (int i = 0; i < 600; i++, Thread.sleep(100)) {
            try {
                T value = fx(check);
                if (value != null) {
                    return value;
                }
            } catch (IllegalStateException ex) {
                // The toolkit is not up yet
            }
        }
        throw new AssertionError("timed out");
    }

    @Test
    void commandLineOptions() {
        assertEquals("Tablo Video Exporter - DEBUG", main.getTitle());
        assertEquals(3, Variables.THREADS);
        // The SecurityException escapes main, and the test expects status 10 to have been
        // recorded.
        assertThrows(SecurityException.class, () -> AlsaVia.main(new String[] {"-threads", "abc"}));
        assertEquals(10, exitStatus);
    }

    @Test
    void startShowsWindowsAndRestoresSettings() throws Exception {
        assertEquals(8, main.getIcons().size());
        assertEquals("Version 0.07a build " + AlsaVia.getRbTok("BUILD"), fx(() -> ((Labeled) node(main, "#lblVersion")).getText()));
        assertEquals(main.getX() + main.getWidth(), queue.getX());
        assertEquals(dir.toString(), fx(() -> ((TextField) node(main, "#txtOutDir")).getText()));
    }

    @Test
    void closeSavesQueueAndSettingsThenExits0() throws Exception {
        Path settings = dir.resolve("alsavia.properties");
        // Only outputFormat is written, so the close must save the other settings with their null
        // defaults, Original and No.
        Files.writeString(settings, "outputFormat=mkv\n");
        Stage closing = fx(() -> {
            Stage stage = new Stage();
            new AlsaVia().start(stage);
            return stage;
        });
        fx(() -> closing.fireEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertEquals(0, exitStatus);
        assertTrue(Files.readAllLines(settings).containsAll(List.of("outputFormat=mkv", "outputQuality=Original", "plexNaming=No")));
        assertTrue(Files.exists(dir.resolve("alsavia-queue.json")));
    }

    static List<String> titles() {
        List<String> titles = ((TableView<JSONObject>) node(main, "#tblRecordings")).getItems().stream().map(r -> r.getString("title")).toList();
        // Gives null until all three recordings have loaded, which waitFor takes as not yet.
        return titles.size() == 3 ? titles : null;
    }

    @Test
    void recordingsListedInTheOrderAsked() throws Exception {
        // The first order is checked with the check box as restored at start; firing it gives the
        // second order, and the last fire undoes the toggle so later tests see the first order.
        assertEquals(List.of("The Moon", "Tulips", "The Stars"), waitFor(AlsaViaTest::titles));
        assertNull(fx(() -> stage("Loading")));
        ButtonBase sortByDateAired = node(main, "#cbSortByDateAired");
        assertEquals(List.of("Tulips", "The Stars", "The Moon"), fx(() -> {
            sortByDateAired.fire();
            return titles();
        }));
        fx(sortByDateAired::fire);
    }

    @Test
    void discoveryFailuresExit() throws Exception {
        // Nothing listens on port 1, and the second URL answers with a playlist rather than JSON;
        // each case is expected to exit with its own status, 2 or 3.
        for (String ipinfo : List.of("http://127.0.0.1:1/", "http://127.0.0.1:8885/stream/101.m3u8")) {
            System.setProperty("alsavia.ipinfo", ipinfo);
            // The failure reaches the test as the ExecutionException from fx.
            assertThrows(Exception.class, () -> fx(() -> new AlsaVia().start(new Stage())));
            assertEquals(ipinfo.contains(":1/") ? 2 : 3, exitStatus);
        }
        System.setProperty("alsavia.ipinfo", IPINFO);
    }

    static List<String> rows(Window window) {
        // Gives each queue row as its label text plus its bar's progress, such as "Night Sky - The
        // Moon 1.0".
        return ((Pane) ((ScrollPane) node(window, ".scroll-pane")).getContent()).getChildren().stream().map(row -> ((Labeled)
            row.lookup(".label")).getText() + " " + ((ProgressBar) row.lookup(".progress-bar")).getProgress()).toList();
    }

    /** Queues these recordings, presses Start and gives their rows once done. */
    static List<String> export(String... titles) throws Exception {
        waitFor(AlsaViaTest::titles);
        // New rows are appended, so the count before this batch, the total minus titles.length,
        // marks where the batch starts.
        int queued = fx(() -> {
            TableView<JSONObject> table = node(main, "#tblRecordings");
            table.getSelectionModel().clearSelection();
            table.getItems().stream().filter(r -> List.of(titles).contains(r.getString("title"))).forEach(table.getSelectionModel()::select);
            ((ButtonBase) node(main, ".button")).fire();
            ((ButtonBase) node(queue, ".button")).fire();
            return rows(queue).size() - titles.length;
        });
        return waitFor(() -> {
            List<String> rows = rows(queue).subList(queued, queued + titles.length);
            // Done once each row shows full progress or the Failed suffix.
            return rows.stream().allMatch(row -> row.endsWith(" 1.0") || row.contains("Failed")) ? rows : null;
        });
    }

    static double seconds(String file) throws Exception {
        // ffprobe prints the container duration in seconds alone, which parses as a double.
        return Double.parseDouble(new String(new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
            "-of", "csv=p=0", dir.resolve(file).toString()).start().getInputStream().readAllBytes()));
    }

    @Test
    void exportsQueuedRecordings() throws Exception {
        // Rows follow table order, not argument order, because selection walks the table's items;
        // row labels leave out the episode, while the files, with Plex naming on, include it.
        assertEquals(List.of("Night Sky - The Moon 1.0", "Garden Time - Tulips 1.0"), export("Tulips", "The Moon"));
        // The 0.5-second tolerance allows for segment boundaries; the lengths match the durations
        // the stub's recordings give.
        assertEquals(4, seconds("Garden Time - S02E07 - Tulips.mkv"), 0.5);
        assertEquals(6, seconds("Night Sky - S01E02 - The Moon.mkv"), 0.5);
        fx(() -> {
            ((ChoiceBox<String>) node(main, "#cbOutputFormat")).setValue("mp4");
            ((ChoiceBox<String>) node(main, "#cbOutputQuality")).setValue("Medium");
            ((ChoiceBox<String>) node(main, "#cbPlexNaming")).setValue("No");
        });
        // Medium re-encodes with CRF 23 into mp4, and with Plex naming off the file name has no
        // episode part.
        assertEquals(List.of("Night Sky - The Stars 1.0"), export("The Stars"));
        assertTrue(Files.exists(dir.resolve("Night Sky - The Stars.mp4")));
        // A folder with no ffmpeg in it makes the process fail to start, so the row reads Failed
        // with its bar still at 0.0.
        fx(() -> ((TextField) node(main, "#txtFfmpegDir")).setText(dir.toString()));
        assertEquals(List.of("Garden Time - Tulips - Failed 0.0"), export("Tulips"));
    }

    @Test
    void savedQueueComesBack() throws Exception {
        Path file = dir.resolve("saved-queue.json");
        // org.json accepts single-quoted strings; on load the Finished entry gets a full bar and
        // the Exporting one is reset to Pending.
        Files.writeString(file, "[{'show': 'Night Sky', 'title': 'The Moon', 'state': 'Finished'},"
            + " {'show': 'Night Sky', 'title': 'The Moon', 'state': 'Exporting'}]");
        AlsaViaQueue saved = new AlsaViaQueue();
        assertEquals(List.of("Night Sky - The Moon 1.0", "Night Sky - The Moon 0.0"), fx(() -> {
            saved.initialize(null, null);
            saved.readJsonFromFile(file.toString());
            saved.writeDataToFile();
            return rows(saved.stage);
        }));
        // writeDataToFile writes back to the file that readJsonFromFile was given.
        assertTrue(Files.readString(file).matches("(?s).*Finished.*Pending.*"));
    }
}
