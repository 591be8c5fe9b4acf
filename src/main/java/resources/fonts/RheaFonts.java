/*
 * Registers the bundled Noto Sans UI Regular font with JavaFX at size 14; a failure to read it is
 * only printed.
 */
package resources.fonts;

import java.io.IOException;
import java.io.InputStream;

import javafx.scene.text.Font;

public class RheaFonts {

    public RheaFonts() {

    }

    public void LoadFonts(){

    	try (InputStream in = getClass().getResourceAsStream("/fonts/NotoSansUI-Regular.ttf")) {
    	    Font.loadFont(in, 14.0);
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}

    }

}
