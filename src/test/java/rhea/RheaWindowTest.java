package rhea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import basedonostypehomepath.OSPath;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.ExecutionException;

import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * The title bar moves the window, the circles maximize, restore and minimize it, the handle
 * resizes it, and the close circle saves its size; the next start restores it. Closing ends the
 * JavaFX toolkit, so the restore is checked in its own JVM by RheaWindowRestoreTest.
 */
public class RheaWindowTest {

    /**
     * Scene and screen coordinates are equal, so a drag moves the same whether the handler reads
     * one or the other. The primary button is down and no modifier key is held.
     */
    static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y) {
        return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null);
    }

    /**
     * Waits for the window's size: the X server's answer to the restore's resize can come after a
     * later resize, and the answer to that one then follows.
     */
    static void sized(double width, double height) throws Exception {
        FxHarness.waitFor(() -> FxHarness.call(() -> Rhea.stage.getWidth() == width && Rhea.stage.getHeight() == height), 5000);
    }

    @Test
    void windowControlsWorkAndCloseSavesTheSize() throws Exception {
        FxHarness.home();
        FxHarness.startRhea();
        Node titleBar = FxHarness.node("#circleCloseBtn").getParent();
        Node maximize = FxHarness.node("#circleMaxButton");
        Node minimize = FxHarness.node("#circleMinButton");
        Node resize = FxHarness.node("#resize");
        double x = FxHarness.call(() -> Rhea.stage.getX());
        double y = FxHarness.call(() -> Rhea.stage.getY());

        // Dragging the title bar moves the window with the pointer.
        FxHarness.run(() -> {
            titleBar.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 200, 10));
            titleBar.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 260, 40));
        });
        // The drag from (200, 10) to (260, 40) is a move of 60 right and 30 down.
        assertEquals(x + 60, FxHarness.call(() -> Rhea.stage.getX()), 1.0);
        assertEquals(y + 30, FxHarness.call(() -> Rhea.stage.getY()), 1.0);

        // Maximize, then restore to 1192 by 685.
        FxHarness.run(() -> FxHarness.click(maximize));
        assertEquals(true, FxHarness.call(() -> Rhea.stage.isMaximized()));
        FxHarness.run(() -> FxHarness.click(maximize));
        assertEquals(1192.0, FxHarness.call(() -> Rhea.stage.getWidth()), 1.0);
        assertEquals(685.0, FxHarness.call(() -> Rhea.stage.getHeight()), 1.0);

        // Dragging the resize handle sizes the window with the pointer.
        FxHarness.run(() -> {
            resize.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 1187, 680));
            // The handle moves by -292 and -85, so 1192 by 685 becomes 900 by 600.
            resize.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 895, 595));
        });
        sized(900, 600);
        // A later drag elsewhere, on the title bar, moves the window and leaves its size.
        FxHarness.run(() -> {
            titleBar.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 200, 10));
            titleBar.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 150, 20));
        });
        sized(900, 600);

        FxHarness.run(() -> FxHarness.click(minimize));
        assertEquals(true, FxHarness.call(() -> Rhea.stage.isIconified()));

        Node close = FxHarness.lookup(Rhea.stage.getScene().getRoot(), "#circleCloseBtn");
        // With no security manager, System.exit in the close handler would end this JVM and the
        // test run; this manager turns the exit into a SecurityException instead. checkPermission
        // allows everything, including the later reset to null.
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
            // The exception thrown on the FX thread comes back wrapped, so the loop takes the
            // innermost cause.
            ExecutionException e = assertThrows(ExecutionException.class, () -> FxHarness.run(() -> FxHarness.click(close)));
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            // The handler got as far as System.exit.
            assertEquals(SecurityException.class, cause.getClass());
        } finally {
            // Reset even when an assertion fails, so that later code can exit.
            System.setSecurityManager(null);
        }
        // The size the close handler saved before its exit is read back from the settings file.
        applicationModel saved = (applicationModel) JAXBContext.newInstance(applicationModel.class).createUnmarshaller()
                .unmarshal(new File(OSPath.basedOSTypeHomePath() + "ApplicationSettings.xml"));
        assertEquals(900.0, saved.getWidth(), 1.0);
        assertEquals(600.0, saved.getHeight(), 1.0);
    }
}
