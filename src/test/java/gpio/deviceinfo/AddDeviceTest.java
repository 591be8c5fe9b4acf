/*
 * Drives the add-device dialog by setting combo box values and firing buttons, then checks the
 * tree's friendly names and the saved deviceinformationdata.xml. The click that opens the modal
 * dialog goes through FxHarness.start, so the test can go on while the dialog is open.
 * dialogClosed.get then waits until ADD has closed it.
 */
package gpio.deviceinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import basedonostypehomepath.OSPath;

import gpio.devicesdb.DeviceDB;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rhea.FxHarness;
import rhea.RheaController;

/**
 * The add icon's dialog saves a board and the tree shows it at once; ADD without an interface or
 * a device type warns and adds nothing.
 */
public class AddDeviceTest {

    @BeforeEach
    void newDeviceDB() {
        // Both starts share this JVM; the device database is read anew as at a real start.
        DeviceDB.deviceDB = null;
    }

    /**
     * Friendly names of the tree's top items; with no boards, the single item reads No Device
     * Found.
     */
    static List<String> tree() throws Exception {
        return FxHarness.call(() -> RheaController.treeViewDevices.getRoot().getChildren().stream()
                .map(item -> item.getValue().GetDeviceInfo().getFrendlyName().get()).collect(Collectors.toList()));
    }

    /**
     * Only visible labels count, so a label hidden for the current choice counts as absent.
     */
    static boolean shows(Parent root, String label) throws Exception {
        return FxHarness.call(() -> root.lookupAll(".label").stream().anyMatch(l -> l.isVisible() && label.equals(((Label) l).getText())));
    }

    /**
     * An unreadable board list starts as no boards, and the next add saves in its place. A UR
     * model picked after a ZRX over TCP takes a port name and a baud rate again.
     */
    @Test
    void unreadableListStartsEmptyAndAUrAfterTcpIsSerial() throws Exception {
        FxHarness.home();
        // The same path the application saves its board list to.
        Path saved = Paths.get(OSPath.basedOSTypeHomePath(), "deviceinformationdata.xml");
        Files.createDirectories(saved.getParent());
        // A cut-off XML element, so reading the board list fails.
        Files.writeString(saved, "<deviceNameModel");
        FxHarness.startRhea();
        assertEquals(List.of("No Device Found"), tree());

        Node addIcon = FxHarness.node("#addDevice");
        CompletableFuture<Void> dialogClosed = FxHarness.start(() -> FxHarness.click(addIcon));
        // Waits for the dialog window, found by its combo box.
        Parent root = FxHarness.window(".combo-box").getScene().getRoot();
        // Box 0 is the interface and box 1 the device type; the list is taken before the RTU/TCP
        // box exists.
        List<ComboBox<String>> boxes = FxHarness.call(() -> root.lookupAll(".combo-box").stream().map(b -> (ComboBox<String>) b).collect(Collectors.toList()));
        FxHarness.run(() -> {
            boxes.get(0).setValue("Prodigy ZRX/ZGX/UR");
            boxes.get(1).setValue("Prodigy ZRX16");
        });
        // The RTU/TCP selector is new: its skin, which fires its action on a pick, comes with the
        // CSS pass that a user's click always follows.
        FxHarness.run(() -> {
            root.applyCss();
            root.lookupAll(".combo-box").stream().map(b -> (ComboBox<String>) b)
                    .filter(b -> !boxes.contains(b)).findFirst().get().setValue("TCP");
        });
        // TCP replaces the serial fields with an IP address.
        assertTrue(shows(root, "IP Address") && !shows(root, "Baud Rate"));
        // Changing the model to a UR must bring back the port and baud fields, even though TCP was
        // picked.
        FxHarness.run(() -> boxes.get(1).setValue("Prodigy UR08"));
        assertTrue(shows(root, "Port Name") && shows(root, "Baud Rate"));

        // Looked up after the switch back to serial, so field 0 is the port name and field 1 the
        // friendly name.
        List<TextField> fields = FxHarness.call(() -> root.lookupAll(".text-field").stream().map(f -> (TextField) f).collect(Collectors.toList()));
        FxHarness.run(() -> {
            fields.get(0).setText("/tmp/ttyCOM1");
            fields.get(1).setText("Line UR");
            ((Button) root.lookupAll(".button").stream().filter(b -> "ADD".equals(((Button) b).getText())).findFirst().get()).fire();
        });
        dialogClosed.get();
        assertEquals(List.of("Line UR"), tree());
        // The file now holds the new board in place of the unreadable text.
        assertTrue(Files.readString(saved).contains("<port>/tmp/ttyCOM1</port>"));
    }

    @Test
    void addIconSavesTheBoardAndRefusesAnEmptyInterfaceOrType() throws Exception {
        FxHarness.home();
        FxHarness.startRhea();
        Node addIcon = FxHarness.node("#addDevice");
        CompletableFuture<Void> dialogClosed = FxHarness.start(() -> FxHarness.click(addIcon));
        Window dialog = FxHarness.window(".combo-box");
        Parent root = dialog.getScene().getRoot();
        List<Node> boxes = FxHarness.call(() -> root.lookupAll(".combo-box").stream().collect(Collectors.toList()));
        List<Node> fields = FxHarness.call(() -> root.lookupAll(".text-field").stream().collect(Collectors.toList()));
        Button add = FxHarness.call(() -> (Button) root.lookupAll(".button").stream()
                .filter(b -> "ADD".equals(((Button) b).getText())).findFirst().get());

        // Fired through start because the warning is modal; answer closes it with OK and returns
        // its text.
        FxHarness.start(add::fire);
        assertEquals("Please select interface.", FxHarness.answer(ButtonType.OK));
        FxHarness.run(() -> ((ComboBox<String>) boxes.get(0)).setValue("USB"));
        FxHarness.start(add::fire);
        assertEquals("Please select device type.", FxHarness.answer(ButtonType.OK));
        Path saved = Paths.get(OSPath.basedOSTypeHomePath(), "deviceinformationdata.xml");
        // Neither refused ADD wrote the board file.
        assertFalse(Files.exists(saved));

        // All fields are set and ADD fired in one FX task, so the save sees them together.
        FxHarness.run(() -> {
            ((ComboBox<String>) boxes.get(1)).setValue("16 Channel USB GPIO Module");
            ((TextField) fields.get(0)).setText("/tmp/ttyCOM1");
            ((TextField) fields.get(1)).setText("Bench GPIO");
            add.fire();
        });
        dialogClosed.get();

        String xml = Files.readString(saved);
        assertTrue(xml.contains("<frendlyName>Bench GPIO</frendlyName>"), xml);
        assertTrue(xml.contains("<deviceName>16 Channel USB GPIO Module</deviceName>"), xml);
        assertTrue(xml.contains("<port>/tmp/ttyCOM1</port>"), xml);
        // The new board shows in the tree without a restart.
        assertEquals(List.of("Bench GPIO"), FxHarness.call(() -> RheaController.treeViewDevices.getRoot().getChildren().stream()
                .map(item -> item.getValue().GetDeviceInfo().getFrendlyName().get()).collect(Collectors.toList())));
    }
}
