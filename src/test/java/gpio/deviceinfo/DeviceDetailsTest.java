package gpio.deviceinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import basedonostypehomepath.OSPath;

import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

import rhea.FxHarness;

/**
 * Selecting a board shows its details; the friendly name, port and baud rate are edited with the
 * edit icon and Enter (or the icon again), saved, and Escape cancels.
 */
public class DeviceDetailsTest {

    /** Edit icon, new text, then Enter or the icon again. */
    static void edit(String field, String text, boolean enter) throws Exception {
        Node icon = FxHarness.node("#imgEdit" + field);
        TextField txt = FxHarness.node("#txt" + field);
        FxHarness.run(() -> {
            FxHarness.click(icon);
            txt.setText(text);
            if (enter) {
                txt.fireEvent(new ActionEvent());
            } else {
                FxHarness.click(icon);
            }
        });
    }

    static String label(String id) throws Exception {
        Label label = FxHarness.node("#" + id);
        return FxHarness.call(label::getText);
    }

    @Test
    void detailsShowAndEditsAreSaved() throws Exception {
        FxHarness.home();
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "Line ZRX", "/tmp/ttyCOM1", 2, "1");
        FxHarness.saveBoard("16 Channel Ethernet GPIO Module", "", "Hall IO", "127.0.0.1", 3, "1");
        FxHarness.startRhea();
        FxHarness.select("Line ZRX", null);

        assertEquals("Prodigy ZRX16", label("deviceType"));
        assertEquals("Line ZRX", label("deviceName"));
        assertEquals("/tmp/ttyCOM1", label("hostInterface"));
        assertEquals("Sample Hardware Co.", label("manufacturer"));
        assertEquals("0x2A19 / 0x2506", label("vidPid"));
        assertEquals("1", label("lblSlaveID"));
        assertEquals("9600", label("lblBaudRate"));

        edit("DeviceName", "Line 2", true);
        edit("PortName", "/tmp/ttyCOM2", false);
        edit("BaudRate", "19200", true);
        // Escape leaves the saved name.
        Node icon = FxHarness.node("#imgEditDeviceName");
        TextField txt = FxHarness.node("#txtDeviceName");
        FxHarness.run(() -> {
            FxHarness.click(icon);
            txt.setText("Discarded");
            txt.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
        });

        assertEquals("Line 2", label("deviceName"));
        assertEquals("/tmp/ttyCOM2", label("hostInterface"));
        assertEquals("19200", label("lblBaudRate"));
        String xml = Files.readString(Paths.get(OSPath.basedOSTypeHomePath(), "deviceinformationdata.xml"));
        assertTrue(xml.contains("<frendlyName>Line 2</frendlyName>") && xml.contains("<port>/tmp/ttyCOM2</port>")
                && xml.contains("<baudRate>19200</baudRate>") , xml);

        // A board without a VID has no VID/PID row; its port is an IP address.
        FxHarness.select("Hall IO", null);
        Label vidPid = FxHarness.node("#vidPid");
        assertEquals(false, FxHarness.call(() -> vidPid.getParent().isVisible()));
        assertEquals("IP Address", label("lblport"));
    }
}
