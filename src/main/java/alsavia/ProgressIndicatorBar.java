package alsavia;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

/**
 * A bar to indicate progress information to the user.
 * The bar contains a representation of the percentage completed of a 
 * task and a text label also showing this as a number and percentage.
 **/
class ProgressIndicatorBar extends StackPane {
    /** A readonly reference to the total work done in this ProgressIndicatorBar*/
    private final ReadOnlyDoubleProperty workDone;
    
    /** The total work to be done in this ProgressIndicatorBar */
    private final double totalWork;
    
    /** The JavaFX ProgressBar control */
    private final ProgressBar bar = new ProgressBar();
    
    /** The JavaFX Text control */
    private final Text text = new Text();
    
    /** 
     * Creates a new instance of ProgressIndicatorBar, for the 
     * given ObservableValue representing the work done, the given 
     * totalWork, and the given label format string.
     */
    ProgressIndicatorBar(ReadOnlyDoubleProperty workDone, double totalWork, String labelFormatSpecifier) {
        // labelFormatSpecifier is assigned before syncProgress runs below, because syncProgress
        // reads it.
        this.workDone = workDone;
        this.totalWork = totalWork;
        this.labelFormatSpecifier = labelFormatSpecifier;
        DropShadow ds = new DropShadow();
        ds.setOffsetY(3.0f);
        ds.setColor(Color.color(0.4f, 0.4f, 0.4f));
        text.setEffect(ds);
        // This runs once now, so the view matches the current value; the listener only reacts to
        // later changes.
        syncProgress();        

        workDone.addListener(new ChangeListener<Number> () {
            @Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                syncProgress();
            }
        });
        
        // This lets the StackPane stretch the bar across its full width instead of keeping its
        // preferred width.
        bar.setMaxWidth(Double.MAX_VALUE);
        getChildren().setAll(bar,text);
    }
    
    /** A format specifier for the bars label*/
    private final String labelFormatSpecifier;
    
    /** The default label padding for the bars label. */
    private static final int DEFAULT_LABEL_PADDING = 4;
    
    /** Synchronize the ProgressIndicatorBars view with the workDone*/
    private void syncProgress() {
        // A totalWork of zero would divide by zero, so the bar turns indeterminate (-1) with an
        // empty label.
        if (workDone == null || totalWork == 0) {
            text.setText("");
            bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        } else {
            // The format must take one double: "%.0f" with 41.2 rounds up to 42.0 and shows "42%";
            // "%d" would throw.
            text.setText(String.format(labelFormatSpecifier, Math.ceil(workDone.get())) + "%");
            // The ratio drives the bar, e.g. 25 of 100 gives 0.25.
            bar.setProgress(workDone.get() / totalWork);
        }
        // The bar is kept at least as big as the text plus 4 px on each side, e.g. 40-wide text
        // gives a 48 minimum width.
        bar.setMinHeight(text.getBoundsInLocal().getHeight());
        bar.setMinWidth(text.getBoundsInLocal().getWidth() + DEFAULT_LABEL_PADDING * 2);
    }
 }
