/*
 * Drives the device-details pane of the running app through FxHarness and checks both what it
 * shows and what it writes to deviceinformationdata.xml under the OS home path. Two boards are
 * saved before the app starts, so the pane reads them from that list. The edit helper opens a
 * field with its edit icon and commits it by Enter or by a second click on the icon. The test then
 * reads the labels and the saved XML back.
 */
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
        // Both nodes are found by id, "#imgEdit" and "#txt" plus the field name, so "DeviceName"
        // gives #imgEditDeviceName and #txtDeviceName; callers must pass a name for which both ids
        // exist.
        Node icon = FxHarness.node("#imgEdit" + field);
        TextField txt = FxHarness.node("#txt" + field);
        FxHarness.run(() -> {
            FxHarness.click(icon);
            txt.setText(text);
            if (enter) {
                // An ActionEvent on the text field is what Enter on it would fire; the other
                // branch commits with the icon instead.
                txt.fireEvent(new ActionEvent());
            } else {
                FxHarness.click(icon);
            }
        });
    }


    @Test
    void detailsShowAndEditsAreSaved() throws Exception {
        FxHarness.home();
        // Boards are saved before startRhea so the app finds them when it starts; the fifth
        // argument is the unique id, 2 here and 3 for the second board.
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "Line ZRX", "/tmp/ttyCOM1", 2, "1");
        FxHarness.saveBoard("16 Channel Ethernet GPIO Module", "", "Hall IO", "127.0.0.1", 3, "1");
        FxHarness.startRhea();
        FxHarness.select("Line ZRX", null);

        assertEquals("Prodigy ZRX16", FxHarness.text("#deviceType"));
        assertEquals("Line ZRX", FxHarness.text("#deviceName"));
        assertEquals("/tmp/ttyCOM1", FxHarness.text("#hostInterface"));
        assertEquals("Sample Hardware Co.", FxHarness.text("#manufacturer"));
        // saveBoard is given only the PID 2506, so the 0x2A19 half of this label comes from what
        // the app knows of the board type.
        assertEquals("0x2A19 / 0x2506", FxHarness.text("#vidPid"));
        assertEquals("1", FxHarness.text("#lblSlaveID"));
        // 9600 is shown although saveBoard took no baud rate.
        assertEquals("9600", FxHarness.text("#lblBaudRate"));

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

        assertEquals("Line 2", FxHarness.text("#deviceName"));
        assertEquals("/tmp/ttyCOM2", FxHarness.text("#hostInterface"));
        assertEquals("19200", FxHarness.text("#lblBaudRate"));
        // The file is read after the label checks, so all three commits have already shown before
        // their saved form is checked.
        String xml = Files.readString(Paths.get(OSPath.basedOSTypeHomePath(), "deviceinformationdata.xml"));
        assertTrue(xml.contains("<frendlyName>Line 2</frendlyName>") && xml.contains("<port>/tmp/ttyCOM2</port>")
                && xml.contains("<baudRate>19200</baudRate>") , xml);

        // A board without a VID has no VID/PID row; its port is an IP address.
        FxHarness.select("Hall IO", null);
        Label vidPid = FxHarness.node("#vidPid");
        // It is the label's parent row that is hidden, not the label itself, so visibility is
        // checked there.
        assertEquals(false, FxHarness.call(() -> vidPid.getParent().isVisible()));
        assertEquals("IP Address", FxHarness.text("#lblport"));
    }
}
