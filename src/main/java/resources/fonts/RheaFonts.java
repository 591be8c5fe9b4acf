package resources.fonts;

import javafx.scene.text.Font;

public class RheaFonts {

    public RheaFonts() {

    }

    public void LoadFonts(){

    	// Registers the font with JavaFX so stylesheets can refer to it by family name.
    	Font.loadFont(getClass().getResourceAsStream("/fonts/NotoSansUI-Regular.ttf"), 14.0);

    }

}
