package rhea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import basedonostypehomepath.OSPath;

import gpio.deviceinfo.DeviceListNode;
import gpio.devicesdb.DeviceDB;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The program starts and its device tree lists the saved boards with their features.
 */
public class RheaTest {

    @BeforeEach
    void newDeviceDB() {
        // Both starts share this JVM; the device database is read anew as at a real start.
        DeviceDB.deviceDB = null;
    }

    /** The names the tree's cells show, once it has laid them out. */
    static List<String> shownNames(int count) throws Exception {
        // The cells are laid out after start, so they are polled for up to 10 seconds.
        FxHarness.waitFor(() -> names().size() == count, 10000);
        return names();
    }

    static List<String> names() throws Exception {
        // Cells with no text (rows without a device) are left out, so only shown names count.
        return FxHarness.call(() -> Rhea.stage.getScene().getRoot().lookupAll(".tree-cell").stream()
                .map(n -> ((TreeCell<?>) n).getText()).filter(t -> t != null && !t.isEmpty()).collect(Collectors.toList()));
    }

    @Test
    void emptySettingsShowNoDeviceFound() throws Exception {
        FxHarness.home();
        FxHarness.startRhea();
        // With no saved boards the tree shows a single placeholder row.
        assertEquals(List.of("No Device Found"), shownNames(1));
        // DeviceDB made the settings folder.
        assertEquals(true, new File(OSPath.basedOSTypeHomePath()).isDirectory());
    }

    @Test
    void savedBoardsAreListedWithTheirFeatures() throws Exception {
        FxHarness.home();
        FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "Bench GPIO", "/tmp/ttyCOM1", 1, "1");
        // The unique ids differ, 1 and 2, for the two boards.
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "Line ZRX", "127.0.0.1", 2, "1");

        FxHarness.startRhea();

        assertEquals(List.of("Bench GPIO", "Line ZRX"), shownNames(2));
        List<List<String>> features = FxHarness.call(() -> RheaController.treeViewDevices.getRoot().getChildren().stream()
                .map(device -> device.getChildren().stream().map(TreeItem::getValue).map(DeviceListNode::GetFeatureName)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList()));
        // Devices keep the order they were saved in; only the Prodigy ZRX16 adds RELAY and MODBUS.
        assertEquals(List.of(List.of("GPO", "GPI", "ADC"), List.of("GPO", "GPI", "ADC", "RELAY", "MODBUS")), features);
    }
}
