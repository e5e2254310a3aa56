package alsavia;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Export Queue window: a row for each recording of MainController, its title and a
 * ProgressIndicatorBar. Start exports the Pending rows through ffmpeg, at most Variables.THREADS
 * at once; a recording's state is then Exporting, Finished or Failed.
 */
public class AlsaViaQueue implements Initializable {
    public Stage stage;
    /** Whose settings an export uses; set by its setTEQ. */
    MainController main;
    private final VBox rows = new VBox(4);
    private final List<Row> queue = new ArrayList<>();
    /**
     * The pool size is read once here, so Variables.THREADS must be set before this queue is made.
     */
    private final ExecutorService exporter = Executors.newFixedThreadPool(Variables.THREADS);
    private Path queueFile;

    /** One queued recording and its work done, 0 to 100. */
    private static class Row {
        JSONObject recording;
        ReadOnlyDoubleWrapper done = new ReadOnlyDoubleWrapper();
        Label title;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Button start = new Button("Start");
        start.setOnAction(event -> start());
        stage = new Stage();
        stage.setTitle("Export Queue");
        stage.setScene(new Scene(new BorderPane(new ScrollPane(rows), null, null, start, null), 450, 550));
    }

    /** Adds a row for the recording; one that has not finished waits for Start. */
    public void addToQueue(JSONObject recording) {
        Row row = new Row();
        row.recording = recording;
        row.title = new Label(name(recording, false));
        // Any other saved state, such as Exporting or Failed, comes back as Pending and is
        // exported again on Start.
        if ("Finished".equals(recording.optString("state"))) {
            row.done.set(100);
        } else {
            recording.put("state", "Pending");
        }
        queue.add(row);
        rows.getChildren().add(new HBox(8, row.title, new ProgressIndicatorBar(row.done.getReadOnlyProperty(), 100, "%.0f")));
    }

    /** Exports every pending row with the main window's settings. */
    private void start() {
        String ffmpeg = Path.of(main.getffmpegDirText(), "ffmpeg").toString();
        // Only High, Medium and Low re-encode, at CRF 18, 23 and 28; Original or any other value
        // gives null, and the streams are copied.
        String crf = Map.of("High", "18", "Medium", "23", "Low", "28").get(main.getOutputQuality());
        List<String> codec = crf == null ? List.of("-c", "copy")
            : List.of("-c:v", "libx264", "-crf", crf, "-c:a", "aac");
        for (Row row : queue) {
            if (row.recording.getString("state").equals("Pending")) {
                String out = Path.of(main.getOutDirText(),
                    name(row.recording, "Yes".equals(main.getPlexNaming())) + "." + main.getOutputFormat()).toString();
                // Marked before it is submitted, so pressing Start again does not export the row
                // twice.
                row.recording.put("state", "Exporting");
                exporter.submit(() -> export(row, ffmpeg, codec, out));
            }
        }
    }

    /** "Show - S01E02 - Episode" with Plex naming, else "Show - Episode". */
    private static String name(JSONObject recording, boolean plex) {
        return recording.getString("show") + (plex ? " - " + recording.getString("episode") : "")
            + " - " + recording.getString("title");
    }

    /** Has ffmpeg write the recording's playlist from its Tablo to out. */
    private void export(Row row, String ffmpeg, List<String> codec, String out) {
        JSONObject recording = row.recording;
        try {
            String playlist = new JSONObject(MainController.request("POST",
                recording.getString("tablo") + recording.getString("path") + "/watch")).getString("playlist_url");
            List<String> command = new ArrayList<>(List.of(ffmpeg, "-y", "-progress", "pipe:1", "-i", playlist));
            command.addAll(codec);
            command.add(out);
            // Progress comes on standard output through -progress pipe:1; standard error is
            // dropped so a full pipe cannot stall ffmpeg.
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // out_time_us is the time written so far, in microseconds.
            process.inputReader().lines().filter(line -> line.matches("out_time_us=\\d+")).forEach(line -> {
                // Percent of the duration in seconds: 3,000,000 µs of a 6-second recording is 3e6
                // / 1e4 / 6 = 50. Capped at 100.
                double done = Math.min(100, Long.parseLong(line.substring(12)) / 1e4 / recording.getInt("duration"));
                // The bar is bound to this property, so it changes only on the JavaFX thread.
                Platform.runLater(() -> row.done.set(done));
            });
            // Reached once ffmpeg closes its output; a non-zero exit marks the row Failed.
            if (process.waitFor() != 0) {
                throw new IOException(ffmpeg + " failed on " + out);
            }
            recording.put("state", "Finished");
            Platform.runLater(() -> row.done.set(100));
        } catch (Exception ex) {
            // Any failure, from the Tablo request to ffmpeg, leaves the bar where it stopped and
            // appends Failed to the title.
            Logger.getLogger(AlsaViaQueue.class.getName()).log(Level.SEVERE, null, ex);
            recording.put("state", "Failed");
            Platform.runLater(() -> row.title.setText(row.title.getText() + " - Failed"));
        }
    }

    /** Reads name, or alsavia-queue.json beside the jar when name is empty, if it exists. */
    public void readJsonFromFile(String name) throws URISyntaxException {
        // Beside the jar, as alsavia.properties: with dir/alsavia.jar on the class path.
        queueFile = name.isEmpty() ? Path.of(System.getProperty("java.class.path")).toAbsolutePath()
            .resolveSibling("alsavia-queue.json") : Path.of(name);
        // A file that cannot be read or parsed is logged and adds no rows.
        try {
            for (Object saved : new JSONArray(Files.readString(queueFile))) {
                addToQueue((JSONObject) saved);
            }
        } catch (NoSuchFileException ex) {
            // Nothing queued yet.
        } catch (IOException | JSONException ex) {
            Logger.getLogger(AlsaViaQueue.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void writeDataToFile() throws IOException {
        // Saves every row, finished and failed included; queueFile is set only by
        // readJsonFromFile, which must run first.
        Files.writeString(queueFile, new JSONArray(queue.stream().map(row -> row.recording).toList()).toString(2));
    }

    /** Tells whether a Windows process of this file name runs. */
    public boolean isProcessRunning(String name) throws IOException {
        Process tasklist = new ProcessBuilder("tasklist", "/FI", "IMAGENAME eq " + name).start();
        // True when the tasklist output holds the name anywhere.
        return new String(tasklist.getInputStream().readAllBytes()).contains(name);
    }

    /** Ends the Windows processes of this file name. */
    public void killProcess(String name) throws IOException {
        new ProcessBuilder("taskkill", "/F", "/IM", name).start();
    }
}
