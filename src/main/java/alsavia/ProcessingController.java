package alsavia;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

/**
 * Controller for the progress dialog; progress and lblPercentage are injected by FXMLLoader from
 * the matching FXML.
 */
public class ProcessingController implements Initializable {
    @FXML
    public ProgressBar progress;
    @FXML
    public Label lblPercentage;
    


    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
    /** Return the stage for the progress dialog, so it can 
     * be closed by the caller.
    */
    public Stage getProcessingStage() {
        // The progress bar must already be in a scene, or getScene() yields null.
        return (Stage)progress.getScene().getWindow();
      }
    
    /** Close the active progress dialog */
    public void closeProgress() {
        Stage stage = (Stage)progress.getScene().getWindow();
        if(stage != null) { 
            stage.close();
        }
    }

}
