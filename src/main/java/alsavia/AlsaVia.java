/*
 * Starts a JavaFX desktop app that exports recordings through a queue window. main reads the
 * command-line options into the static fields of Variables, then calls launch, so start sees those
 * values. start loads the main window from main.fxml and fills its MainController with settings
 * from a properties file. It then creates an AlsaViaQueue window, places it beside the main window
 * and loads its saved data. A close handler saves the queue data and the settings, stops ffmpeg on
 * Windows, and ends the JVM.
 */
package alsavia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.LoadException;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.UIManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.JSONException;

public class AlsaVia extends Application {
    /**
     * Queue controller created in start; the close handler uses it to save queue data and to close
     * its stage.
     */
    AlsaViaQueue teq;
    String version = "0.07a";
    /**
     * Loaded once when the class loads; getRbTok reads tokens such as BUILD from it.
     */
    public static ResourceBundle rb = ResourceBundle.getBundle("alsavia/version");
    ArrayList myTablos = new ArrayList();
    Label lblProgress = new Label("");
    boolean processing = true;
    String currentProgress = "";
    private final Node rootIcon =
        new ImageView(new Image(getClass().getResourceAsStream("images/icon-Recordings.png")));
    final Menu helpMenu = new Menu("Help");    
    
    @Override
    public void start(Stage primaryStage) {
        System.out.printf("\nJava Version; %s \n",System.getProperty("java.version"));
        System.out.printf("Tablo Exporter Version %s build %s", this.version, this.getRbTok("BUILD"));
        System.out.println();
        // These macOS keys put the menu bar at the top of the screen and set the application name;
        // they come before any Swing call.
        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Tablo Exporter");
        System.setProperty("apple.awt.application.name", "Tablo Exporter");         
        UIManager.getInstalledLookAndFeels();

        try {
            // load builds the scene graph and the MainController named in the FXML; getController
            // returns null until load has run.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main.fxml"));
            Parent root;
            try {
                root = loader.load();
            } catch (LoadException ex) {
                // FXMLLoader wraps what MainController throws; a JSONException goes on as it is.
                if (ex.getCause() instanceof JSONException) {
                    throw (JSONException) ex.getCause();
                }
                throw ex;
            }
            // The properties file sits beside the jar: with dir/alsavia.jar on the class path
            // it becomes dir/alsavia.properties.
            final File f = new File(System.getProperty("java.class.path"));
            final File dir = f.getAbsoluteFile().getParentFile();
            final String filename = dir.toString() + File.separator + "alsavia.properties";
            Scene scene = new Scene(root, 750, 550);

            MainController controller = loader.getController();
            controller.setVersionText("Version "+this.version+" build "+this.getRbTok("BUILD"));

            Properties properties = new Properties();
            // A missing or unreadable file lands in the catch, so the controller gets defaults: a
            // null quality and format, and "No" for Plex naming. A file that lacks a key passes
            // null for that setting.
            try (FileInputStream in = new FileInputStream(filename)) {
                properties.load(in);
                controller.setffmpegDirText(properties.getProperty("ffmpegFolder"));
                controller.setOutDirText(properties.getProperty("outputFolder"));
                controller.setOutputFormat(properties.getProperty("outputFormat"));
                controller.setOutputQuality(properties.getProperty("outputQuality"));
                controller.setPlexNaming(properties.getProperty("plexNaming"));
                controller.setcbSortByDateAired(properties.getProperty("SortByDateAired"));
                System.out.println(properties.getProperty("ffmpegFolder"));
                System.out.println(properties.getProperty("outputFolder"));
                System.out.println(properties.getProperty("outputFormat"));
                System.out.println(properties.getProperty("outputQuality"));
                System.out.println(properties.getProperty("SortByDateAired"));
            } catch (IOException e) {
                controller.setOutputQuality(null);
                controller.setOutputFormat(null);
                controller.setPlexNaming("No");
            }

            // Variables.DEBUG was set by main before launch, so the title shows whether -debug was
            // given.
            if (Variables.DEBUG) {
                primaryStage.setTitle("Tablo Video Exporter - DEBUG");
            } else {
                primaryStage.setTitle("Tablo Video Exporter");
            }
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("images/128x128.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("images/16x16.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("images/24x24.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("images/256x256.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("images/32x32.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("images/48x48.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("images/64x64.png")));
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("images/96x96.png")));
            primaryStage.setScene(scene);
            this.teq = new AlsaViaQueue();
            // The queue is set up by hand with null arguments instead of through an FXMLLoader,
            // then given to the controller.
            this.teq.initialize(null, null);
            controller.setTEQ(teq);
            // The main window must be shown first, because its x and width are only real once it
            // is on screen; the queue window is placed against its right edge.
            primaryStage.show();
            teq.stage.setX(primaryStage.getX() + primaryStage.getWidth());
            teq.stage.setY(primaryStage.getY());
            try {
                // Loads the saved queue; a URISyntaxException is only logged and start goes on.
                teq.readJsonFromFile("");
            } catch (URISyntaxException ex) {
                Logger.getLogger(AlsaVia.class.getName()).log(Level.SEVERE, null, ex);
            }
            teq.stage.show();
            // If the queue window ended up left of the main window's right edge, the main window
            // moves left to sit beside it. Example: queue at x=700 and width 750 gives a main
            // window x of 700 − 750 = −50.
            if (teq.stage.getX() < primaryStage.getX() + primaryStage.getWidth()) {
                primaryStage.setX(teq.stage.getX() - primaryStage.getWidth());
            }
            primaryStage.toFront();
            // Order on close: save the queue data, stop a running ffmpeg.exe (Windows only), close
            // the queue window, save settings, then exit. An exception at any step is logged and
            // the steps after it are skipped.
            primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    try {
                        teq.writeDataToFile();
                        if (System.getProperty("os.name").contains("Windows")) {
                            if (teq.isProcessRunning("ffmpeg.exe")) {
                                teq.killProcess("ffmpeg.exe");
                            }
                        }
                        teq.stage.close();
                        Properties properties = new Properties();
                        String out = controller.getffmpegDirText();
                        // Properties is a Hashtable, which rejects null values, so a null setting
                        // is left out; on the next start that key reads back as null.
                        if(out!=null) {
                            properties.setProperty("ffmpegFolder", out);
                        }
                        out = controller.getOutDirText();
                        if(out!=null) {
                            properties.setProperty("outputFolder", out);
                        }
                        out = controller.getOutputFormat();
                        if(out!=null) {
                            properties.setProperty("outputFormat", out);
                        }
                        out = controller.getOutputQuality();
                        if(out!=null) {
                            properties.setProperty("outputQuality", out);
                        }
                        out = controller.getPlexNaming();
                        if(out!=null) {
                            properties.setProperty("plexNaming", out);
                        }
                        out = controller.getcbSortByDateAired();
                        if(out!=null) {
                            properties.setProperty("SortByDateAired", out);
                        }
                        // Rewrites the whole file with just the keys set above.
                        saveProperties(properties, filename);
                        // System.exit(0) ends the JVM, so no other window or thread keeps the
                        // process alive.
                        stop();
                        System.out.println("Stopped");
                        System.exit(0);
                    } catch (Exception ex) {
                        Logger.getLogger(AlsaVia.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            System.out.println("Error Getting https://api.tablotv.com/assocserver/getipinfo/");
            System.exit(2);
        } catch (JSONException ex) {
            System.out.println(ex.getMessage());
            System.out.println("Error Getting https://api.tablotv.com/assocserver/getipinfo/");
            System.exit(3);
        }

    }

    /**
     * Overwrites filename with properties and a header comment. A write failure is only logged, so
     * the caller never sees it.
     */
    public void saveProperties(Properties properties, String filename) {
        try (FileOutputStream out = new FileOutputStream(filename)) {
            properties.store(out, "Tablo Exporter properties file");
        } catch (IOException e) {
            Logger.getLogger(AlsaVia.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // -debug is a plain flag and -threads needs a value. Any parse or number error prints
        // usage and exits with code 10 before the UI starts.
        Options options = new Options();
        CommandLineParser parser = new DefaultParser();
        options.addOption("debug", false, "Debug the application");
        options.addOption("threads", true, "How many threads to utilize on export");
        try {
            CommandLine cmd = parser.parse(options, args);
            if (cmd.hasOption("debug")) {
                System.out.println("Debug Enabled!");
                Variables.DEBUG = true;
            }
            if (cmd.hasOption("threads")) {
                // The value must be an integer; a NumberFormatException is caught below too.
                Variables.THREADS = Integer.parseInt(cmd.getOptionValue("threads"));
                // With -threads 4 this prints "Max of 4"; with 2 or less it prints only the
                // number.
                System.out.println("Threads to utilize on export: " + (Variables.THREADS > 2 ? "Max of " + Variables.THREADS : Variables.THREADS));
            }
        } catch (ParseException | NumberFormatException ex) {
            System.out.println("");
            System.out.println("Invlaid Parameters supplied!");
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java -jar alsavia.jar", options);
            System.out.println("");
            System.exit(10);
        }
        // Runs after the statics are set so start can read them; launch returns only when the
        // application exits.
        launch(args);
    }
    
    /**
     * Returns the value for propToken from the version bundle, or "" when the key is missing, with
     * a note on stderr.
     */
    static public final String getRbTok(String propToken){
        String msg = "";
        try{
            msg = rb.getString(propToken); 
        }
        catch(MissingResourceException e){
            System.err.println("Token ".concat(propToken).concat(" not in Propertyfile!"));
        }
    return msg;
    }
}
