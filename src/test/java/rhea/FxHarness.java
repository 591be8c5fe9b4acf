package rhea;

import basedonostypehomepath.OSPath;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceListNode;
import gpio.deviceinfo.DeviceNameModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.bind.JAXBContext;

/**
 * Test helper: points user.home at a temporary folder, starts the JavaFX toolkit once per JVM
 * (surefire forks a JVM per test class) and runs the real program on the JavaFX thread.
 */
public class FxHarness {

    /**
     * Only startToolkit reads or sets this, under its lock.
     */
    private static boolean started;

    /** A fresh user.home for this JVM; the program's settings folder lies under it. */
    public static Path home() throws Exception {
        Path home = Files.createTempDirectory("rhea-home");
        System.setProperty("user.home", home.toString());
        return home;
    }

    /**
     * Adds a board to deviceinformationdata.xml as the add dialog saves it: the pid is stored as
     * the serial, user name and password are admin.
     */
    public static void saveBoard(String type, String pid, String friendlyName, String port, int uniqueID, String slaveID) throws Exception {
        File file = new File(OSPath.basedOSTypeHomePath() + "deviceinformationdata.xml");
        // This creates the settings folder for the first board in a fresh home.
        file.getParentFile().mkdirs();
        JAXBContext context = JAXBContext.newInstance(DeviceNameModel.class);
        // An existing file is read and added to, so each call adds one board to the ones saved
        // before.
        DeviceNameModel model = file.exists() ? (DeviceNameModel) context.createUnmarshaller().unmarshal(file) : new DeviceNameModel();
        model.addDeviceNameSerialMapping(type, pid, friendlyName, port, "", uniqueID, "admin", "admin", slaveID, "9600");
        context.createMarshaller().marshal(model, file);
    }

    /** The board a name mapping file belongs to: its unique id and pid. */
    public static DeviceInfo info(int uniqueID, String pid) {
        DeviceInfo info = new DeviceInfo("");
        info.setUniqueID(uniqueID);
        info.setPid(pid);
        return info;
    }

    public static synchronized void startToolkit() throws Exception {
        if (!started) {
            CountDownLatch latch = new CountDownLatch(1);
            // Platform.startup may run only once per JVM; the started flag keeps later calls away
            // from it.
            Platform.startup(latch::countDown);
            // If the toolkit isn't up after 10 seconds, the method goes on anyway.
            latch.await(10, TimeUnit.SECONDS);
            // This keeps the toolkit running when the last window closes, so later tests in the
            // JVM can open new ones.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /** Starts the real program as its launcher does and returns it once the window shows. */
    public static Rhea startRhea() throws Exception {
        startToolkit();
        return call(() -> {
            Rhea rhea = new Rhea();
            rhea.start(new Stage());
            return rhea;
        });
    }

    /** Runs on the JavaFX thread and waits for the result; a nested dialog loop keeps it waiting. */
    public static <T> T call(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                // Errors reach the caller through the future; get wraps them in an
                // ExecutionException.
                result.completeExceptionally(t);
            }
        });
        // A task that opens a modal dialog makes this time out after 30 seconds; use start for
        // those.
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable task) throws Exception {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** Starts a task on the JavaFX thread without waiting: for actions that open a modal dialog. */
    public static CompletableFuture<Void> start(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                task.run();
                // This completes only when the task returns, after any dialog it opened has
                // closed.
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    /** Waits until the condition holds; one that throws does not hold yet. */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            // The deadline is checked only after a failed check, so even 0 ms tests the condition
            // once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(50);
        }
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            // Only Exceptions count as "not yet"; an AssertionError in the condition propagates.
            return false;
        }
    }

    /** The text of a label or button of the main window, read on the JavaFX thread. */
    public static String text(String selector) throws Exception {
        Labeled labeled = node(selector);
        return call(labeled::getText);
    }

    /** Selects the board and presses its Connect/Disconnect button; waits until it reads then. */
    public static void connect(String friendlyName, String then) throws Exception {
        select(friendlyName, null);
        Button connect = node("#connect");
        run(connect::fire);
        waitFor(() -> then.equals(call(connect::getText)), 10000);
    }

    /** The showing window, other than the main one, whose scene holds a node with this id. */
    public static Window window(String selector) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Window found = call(() -> {
                for (Window w : Window.getWindows()) {
                    // The main stage is skipped even when it holds a matching node.
                    if (w.isShowing() && w != Rhea.stage && w.getScene() != null && w.getScene().getRoot().lookup(selector) != null) {
                        return w;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window with " + selector);
    }

    /** Waits for an Alert or other dialog and returns its pane. */
    public static DialogPane dialog() throws Exception {
        Window w = window(".dialog-pane");
        return call(() -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane"));
    }

    /** Presses a button of the showing dialog and returns the dialog's text. */
    public static String answer(ButtonType type) throws Exception {
        DialogPane pane = dialog();
        return call(() -> {
            // The text is read first, since firing the button closes the dialog.
            String text = pane.getContentText();
            ((Button) pane.lookupButton(type)).fire();
            return text;
        });
    }

    /** Selects a board in the tree, or one of its features, as a click on it does. */
    public static void select(String friendlyName, String feature) throws Exception {
        run(() -> {
            for (TreeItem<DeviceListNode> device : RheaController.treeViewDevices.getRoot().getChildren()) {
                // Every board with this name is selected in turn, so the last one stays selected.
                if (device.getValue().GetDeviceInfo().getFrendlyName().get().equals(friendlyName)) {
                    TreeItem<DeviceListNode> item = device;
                    for (TreeItem<DeviceListNode> child : device.getChildren()) {
                        // A null feature matches no child, so the board itself is selected.
                        if (child.getValue().GetFeatureName().equals(feature)) {
                            item = child;
                        }
                    }
                    RheaController.treeViewDevices.getSelectionModel().select(item);
                }
            }
        });
    }

    /** A node of the main window, the shown device or feature view included. */
    public static <T extends Node> T node(String selector) throws Exception {
        // This is null when no node matches.
        return lookup(Rhea.stage.getScene().getRoot(), selector);
    }

    /** A primary-button click on the node, as its onMouseClicked handler receives it. */
    public static void click(Node node) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    public static <T extends Node> T lookup(Node root, String selector) throws Exception {
        return call(() -> {
            @SuppressWarnings("unchecked")
            T node = (T) root.lookup(selector);
            return node;
        });
    }
}
