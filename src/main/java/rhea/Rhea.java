/*
 * Starts the JavaFX application. It loads the font, builds the window's SplitPane from the FXML
 * layout, and restores the window size from an XML settings file in the OS home path when one can
 * be read. It then shows an undecorated, transparent stage and asks the FXML controller to build
 * the device list. The controller exists only after the FXML load, and the window size it saves on
 * close is what this class reads back on the next launch.
 */
package rhea;

import basedonostypehomepath.OSPath;

import java.io.File;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import resources.fonts.RheaFonts;

public class Rhea extends Application {

    public SplitPane root;
    RheaController controller;
    public static Boolean resizebottom = false;
    public static double dx;
    public static double dy;
    public static double xOffset;
    public static double yOffset;
    /**
     * Holds the primary stage once start has run; it is null before that.
     */
    public static Stage stage;

    @Override
    public void start(Stage stage) throws Exception {

        this.stage = stage;
        RheaFonts fonts= new RheaFonts();
        fonts.LoadFonts();
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource("RheaFXML.fxml"));
        // The FXML root element must be a SplitPane or this cast throws ClassCastException.
        root = (SplitPane) loader.load();
        Scene scene = new Scene(root);
        // Ends up as either the parsed file or a default model, so it is never null when its size
        // is read below.
        applicationModel settings = null;
        File settingsFile = new File(OSPath.basedOSTypeHomePath() + "ApplicationSettings.xml");
        if (settingsFile.exists()) {
            try {
                JAXBContext context = JAXBContext.newInstance(applicationModel.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                settings = (applicationModel) unmarshaller.unmarshal(settingsFile);
            } catch (Exception e) {
                // An unreadable file falls back to default settings as well.
                e.printStackTrace();
                settings = new applicationModel();
            }
        } else {
            settings = new applicationModel();
        }
        
         // Size is applied only when both dimensions were stored; a default model leaves the stage
         // at its layout size.
         if(settings.getHeight() != null && settings.getWidth() != null){
         stage.setHeight(settings.getHeight());
         stage.setWidth(settings.getWidth());
         }

        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/gpio/aicons/pelnobex_logo_icon.png")));
        stage.setTitle("Rhea");
        stage.setScene(scene);
        stage.initStyle(StageStyle.UNDECORATED);
        // The later initStyle call sets the style that takes effect; together with the transparent
        // scene fill, the OS draws no window frame.
        stage.initStyle(StageStyle.TRANSPARENT);
        scene.setFill(Color.TRANSPARENT);
        stage.setResizable(true);
        stage.show();
        // The controller is available only after loader.load(), and the tree is built after show
        // so that FXML-injected nodes are in a showing scene.
        controller = loader.getController();
        controller.createConnectedDevices();

    }

    public static void main(String[] args) {

        launch(args);

    }

}
