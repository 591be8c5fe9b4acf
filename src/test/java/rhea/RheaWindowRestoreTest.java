/*
 * Writes ApplicationSettings.xml into a new temporary home before the program starts, then reads
 * the main stage's width and height on the JavaFX thread. Each test calls FxHarness.home first, so
 * its settings folder and file are its own.
 */
package rhea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import basedonostypehomepath.OSPath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * A start with ApplicationSettings.xml, as the close circle writes it, restores that size; an
 * unreadable one is passed over.
 */
public class RheaWindowRestoreTest {

    @Test
    void startRestoresTheSavedSize() throws Exception {
        FxHarness.home();
        // Makes the settings folder under the fresh home so the file can be written before the
        // program starts.
        new File(OSPath.basedOSTypeHomePath()).mkdirs();
        applicationModel settings = new applicationModel();
        settings.setWidth(880);
        settings.setHeight(610);
        JAXBContext.newInstance(applicationModel.class).createMarshaller()
                .marshal(settings, new File(OSPath.basedOSTypeHomePath() + "ApplicationSettings.xml"));

        FxHarness.startRhea();

        // A one-pixel tolerance allows for rounding of the restored size.
        assertEquals(880.0, FxHarness.call(() -> Rhea.stage.getWidth()), 1.0);
        assertEquals(610.0, FxHarness.call(() -> Rhea.stage.getHeight()), 1.0);
    }

    @Test
    void unreadableSettingsStartAtTheDefaultSize() throws Exception {
        FxHarness.home();
        new File(OSPath.basedOSTypeHomePath()).mkdirs();
        // A start tag cut short, which cannot be parsed as XML.
        Files.writeString(Paths.get(OSPath.basedOSTypeHomePath(), "ApplicationSettings.xml"), "<applicationModel");

        FxHarness.startRhea();

        // 1192 by 685 is the size expected when no saved settings are read.
        assertEquals(1192.0, FxHarness.call(() -> Rhea.stage.getWidth()), 1.0);
        assertEquals(685.0, FxHarness.call(() -> Rhea.stage.getHeight()), 1.0);
    }
}
