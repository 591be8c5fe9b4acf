package rhea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import basedonostypehomepath.OSPath;

import java.io.File;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * A start with ApplicationSettings.xml, as the close circle writes it, restores that size.
 */
public class RheaWindowRestoreTest {

    @Test
    void startRestoresTheSavedSize() throws Exception {
        FxHarness.home();
        new File(OSPath.basedOSTypeHomePath()).mkdirs();
        applicationModel settings = new applicationModel();
        settings.setWidth(880);
        settings.setHeight(610);
        JAXBContext.newInstance(applicationModel.class).createMarshaller()
                .marshal(settings, new File(OSPath.basedOSTypeHomePath() + "ApplicationSettings.xml"));

        FxHarness.startRhea();

        assertEquals(880.0, FxHarness.call(() -> Rhea.stage.getWidth()), 1.0);
        assertEquals(610.0, FxHarness.call(() -> Rhea.stage.getHeight()), 1.0);
    }
}
