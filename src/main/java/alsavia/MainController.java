/*
 * Fills the three choice boxes, binds each table column to a recording key, then fetches the
 * discovery JSON and, on a background thread, asks each listed Tablo for its airing paths and each
 * airing's details. Each airing becomes one flattened recording, added to the table through
 * Platform.runLater while a processing.fxml dialog shows progress; when the thread ends, the table
 * is sorted and the dialog closed. The getters and setters move the export settings in and out,
 * putting defaults in place of null. setTEQ links the queue back so its Start reads these
 * settings, and addToQueue hands it copies of the selected rows.
 */
package alsavia;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for main.fxml: finds the Tablos while it loads, lists their recordings and holds the
 * export settings. A recording is a JSONObject of tablo (its URL), path, show, episode (S01E02),
 * title, aired and duration (seconds).
 */
public class MainController implements Initializable {
    @FXML
    private Label lblVersion;
    @FXML
    private TextField txtFfmpegDir;
    @FXML
    private TextField txtOutDir;
    @FXML
    private ChoiceBox<String> cbOutputFormat;
    @FXML
    private ChoiceBox<String> cbOutputQuality;
    @FXML
    private ChoiceBox<String> cbPlexNaming;
    @FXML
    private CheckBox cbSortByDateAired;
    @FXML
    private TableView<JSONObject> tblRecordings;
    private AlsaViaQueue teq;

    /** Discovery errors go on to AlsaVia; FXMLLoader wraps them in a LoadException. */
    @Override
    @SuppressWarnings("unchecked")
    public void initialize(URL url, ResourceBundle rb) {
        cbOutputFormat.getItems().setAll("mp4", "mkv");
        cbOutputQuality.getItems().setAll("Original", "High", "Medium", "Low");
        cbPlexNaming.getItems().setAll("Yes", "No");
        // A column shows the recording's value under the column's id.
        tblRecordings.getColumns().forEach(column -> ((TableColumn<JSONObject, String>) column)
            .setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getString(column.getId()))));
        // Multiple selection lets one press of addToQueue queue several recordings at once.
        tblRecordings.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Ticking or unticking re-sorts the table at once, with the key chosen in sortRecordings.
        cbSortByDateAired.setOnAction(event -> sortRecordings());
        try {
            // The alsavia.ipinfo system property overrides the discovery URL; the test uses it to
            // point at a local server.
            String ipinfo = System.getProperty("alsavia.ipinfo", "https://api.tablotv.com/assocserver/getipinfo/");
            // This first request runs on the FX thread during loading, so an IOException here (no
            // server, or an error status that makes getInputStream throw) reaches the catch below.
            JSONArray cpes = new JSONObject(request("GET", ipinfo)).getJSONArray("cpes");
            FXMLLoader loader = new FXMLLoader(getClass().getResource("processing.fxml"));
            Stage stage = new Stage();
            stage.setTitle("Loading recordings");
            stage.setScene(new Scene(loader.load()));
            stage.show();
            // The controller exists only after load() has run; its progress bar, label and
            // closeProgress are driven from the loader thread below.
            ProcessingController processing = loader.getController();
            // The recordings of every Tablo load behind the progress dialog.
            new Thread(() -> {
                try {
                    for (Object cpe : cpes) {
                        // Each cpe's private_ip becomes a base URL on port 8885; the airing paths
                        // from the next request are appended to it as they are, so they must start
                        // with a slash.
                        String tablo = "http://" + ((JSONObject) cpe).getString("private_ip") + ":8885";
                        JSONArray paths = new JSONArray(request("GET", tablo + "/recordings/airings"));
                        for (int i = 0; i < paths.length(); i++) {
                            JSONObject recording = new JSONObject(request("GET", tablo + paths.getString(i)));
                            JSONObject details = recording.getJSONObject("airing_details");
                            JSONObject episode = recording.getJSONObject("episode");
                            // Keeps only the fields the table, sorting and export use; the episode
                            // is zero-padded to two digits, so season 1, number 2 gives "S01E02".
                            JSONObject found = new JSONObject().put("tablo", tablo).put("path", paths.getString(i))
                                .put("show", details.getString("show_title")).put("aired", details.getString("datetime"))
                                .put("duration", details.getInt("duration")).put("title", episode.getString("title"))
                                .put("episode", String.format("S%02dE%02d", episode.getInt("season_number"), episode.getInt("number")));
                            // The bar follows each Tablo in turn.
                            double done = (i + 1.0) / paths.length();
                            // found and done are fresh per iteration, so each queued lambda adds
                            // its own row and value; the second of four paths gives 0.5, shown as
                            // "50%".
                            Platform.runLater(() -> {
                                tblRecordings.getItems().add(found);
                                processing.progress.setProgress(done);
                                processing.lblPercentage.setText(Math.round(done * 100) + "%");
                            });
                        }
                    }
                } catch (IOException | JSONException ex) {
                    // An IO or JSON error ends the whole loop, skipping the remaining airings and
                    // Tablos, while the rows already added stay in the table.
                    Logger.getLogger(MainController.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Runs after the loop whether or not it was cut short, so the dialog closes and
                // the partial list is still sorted.
                Platform.runLater(() -> {
                    sortRecordings();
                    processing.closeProgress();
                });
            }).start();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** By airing time when "Sort by date aired" is ticked, else by show, season and episode. */
    private void sortRecordings() {
        // "aired" is compared as text, so the order is chronological only when the datetime
        // strings share one sortable format; equal keys fall back to the episode string, where
        // zero-padding keeps S01E02 ahead of S01E10.
        String first = cbSortByDateAired.isSelected() ? "aired" : "show";
        // Sorts the table's observable list in place, so the TableView shows the new order without
        // new items.
        FXCollections.sort(tblRecordings.getItems(),
            Comparator.comparing((JSONObject r) -> r.getString(first)).thenComparing(r -> r.getString("episode")));
    }

    /** Returns the answer's text to a request without a body. */
    static String request(String method, String url) throws IOException {
        // The answer body is decoded as UTF-8 whatever its content type; an error status makes
        // getInputStream throw IOException, which callers take as failure.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @FXML
    private void addToQueue() {
        for (JSONObject recording : tblRecordings.getSelectionModel().getSelectedItems()) {
            // A copy is queued, so the state key AlsaViaQueue writes stays off the table's
            // objects, and queuing one row twice gives two separate entries.
            teq.addToQueue(new JSONObject(recording.toMap()));
        }
    }

    /**
     * The link goes both ways; it must be set before Start is pressed, since AlsaViaQueue.start
     * reads every setting through main.
     */
    public void setTEQ(AlsaViaQueue teq) {
        this.teq = teq;
        teq.main = this;
    }

    public void setVersionText(String text) {
        lblVersion.setText(text);
    }

    /**
     * A null setting, such as one absent from saved settings, becomes an empty field; the setters
     * below fall back to mp4, Original and No in the same way.
     */
    public void setffmpegDirText(String text) {
        txtFfmpegDir.setText(text == null ? "" : text);
    }

    public String getffmpegDirText() {
        return txtFfmpegDir.getText();
    }

    public void setOutDirText(String text) {
        txtOutDir.setText(text == null ? "" : text);
    }

    public String getOutDirText() {
        return txtOutDir.getText();
    }

    public void setOutputFormat(String format) {
        cbOutputFormat.setValue(format == null ? "mp4" : format);
    }

    public String getOutputFormat() {
        return cbOutputFormat.getValue();
    }

    public void setOutputQuality(String quality) {
        // Original, or any value other than High, Medium or Low, makes AlsaViaQueue copy streams
        // with -c copy instead of re-encoding.
        cbOutputQuality.setValue(quality == null ? "Original" : quality);
    }

    public String getOutputQuality() {
        return cbOutputQuality.getValue();
    }

    public void setPlexNaming(String plexNaming) {
        cbPlexNaming.setValue(plexNaming == null ? "No" : plexNaming);
    }

    public String getPlexNaming() {
        return cbPlexNaming.getValue();
    }

    public void setcbSortByDateAired(String sort) {
        // Boolean.parseBoolean gives false for null or for anything but "true" in any case, and
        // the getter below returns "true" or "false", so a saved value round-trips.
        cbSortByDateAired.setSelected(Boolean.parseBoolean(sort));
    }

    public String getcbSortByDateAired() {
        return String.valueOf(cbSortByDateAired.isSelected());
    }
}
