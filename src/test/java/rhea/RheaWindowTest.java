package rhea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import basedonostypehomepath.OSPath;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.ExecutionException;

import javafx.scene.Node;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * The close circle saves the window size; the next start restores it. Closing ends the JavaFX
 * toolkit, so the restore is checked in its own JVM by RheaWindowRestoreTest.
 */
public class RheaWindowTest {

    @Test
    void closeCircleSavesTheWindowSize() throws Exception {
        FxHarness.home();
        FxHarness.startRhea();
        FxHarness.run(() -> {
            Rhea.stage.setWidth(900);
            Rhea.stage.setHeight(600);
        });
        Node close = FxHarness.lookup(Rhea.stage.getScene().getRoot(), "#circleCloseBtn");
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            ExecutionException e = assertThrows(ExecutionException.class, () -> FxHarness.run(() -> FxHarness.click(close)));
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            // The handler got as far as System.exit.
            assertEquals(SecurityException.class, cause.getClass());
        } finally {
            System.setSecurityManager(null);
        }
        applicationModel saved = (applicationModel) JAXBContext.newInstance(applicationModel.class).createUnmarshaller()
                .unmarshal(new File(OSPath.basedOSTypeHomePath() + "ApplicationSettings.xml"));
        assertEquals(900.0, saved.getWidth(), 1.0);
        assertEquals(600.0, saved.getHeight(), 1.0);
    }
}
