/*
 * Tests the remove icon of the details pane against a board started by BoardStandIn, which the
 * finally block stops however the test ends. The clickRemove helper clicks the icon without
 * waiting on it, answers the alert that follows and returns that alert's text. The cases are a
 * connected board, a confirmed removal that also deletes the board's IO names file, an unreadable
 * board list, and a board whose telnet link has dropped.
 */
package gpio.deviceinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import basedonostypehomepath.OSPath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

import rhea.FxHarness;
import rhea.RheaController;

import standin.BoardStandIn;

/**
 * The remove icon refuses a connected board and removes a disconnected one, with its IO names
 * file, after the confirmation.
 */
public class RemoveDeviceTest {

    /**
     * The click is started rather than run because it opens an alert; answer presses the given
     * button on that alert.
     */
    static String clickRemove(ButtonType answer) throws Exception {
        Node remove = FxHarness.node("#removeDevice");
        FxHarness.start(() -> FxHarness.click(remove));
        return FxHarness.answer(answer);
    }

    @Test
    void removeIsRefusedWhileConnectedAndConfirmedOtherwise() throws Exception {
        BoardStandIn board = BoardStandIn.start();
        try {
            FxHarness.home();
            FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "Bench GPIO", "/tmp/ttyCOM1", 1, "1");
            FxHarness.saveBoard("16 Channel Ethernet GPIO Module", "", "Hall IO", "127.0.0.1", 2, "1");
            // The names file is named by unique id, dot and PID, so 1 and 0800 give 1.0800.xml.
            File names = new File(OSPath.basedOSTypeHomePath() + "1.0800.xml");
            assertTrue(names.createNewFile());
            FxHarness.startRhea();
            FxHarness.select("Bench GPIO", null);
            Button connect = FxHarness.node("#connect");
            FxHarness.run(connect::fire);

            // A connected board gets a notice answered with OK; the next click on connect
            // disconnects it before the confirmed removal.
            assertEquals("Still, the device connected.", clickRemove(ButtonType.OK));
            FxHarness.run(connect::fire);
            assertEquals("Are you sure want to delete Bench GPIO ?", clickRemove(ButtonType.YES));

            // Both the file deletion and the saved list are polled, because the removal completes
            // after the alert has been answered.
            FxHarness.waitFor(() -> !names.exists(), 5000);
            // The tree is rebuilt once the list is saved.
            FxHarness.waitFor(() -> List.of("Hall IO").equals(AddDeviceTest.tree()), 5000);
            String xml = Files.readString(Paths.get(OSPath.basedOSTypeHomePath(), "deviceinformationdata.xml"));
            assertFalse(xml.contains("Bench GPIO"), xml);

            // An unreadable board list is left as it is.
            Path list = Paths.get(OSPath.basedOSTypeHomePath(), "deviceinformationdata.xml");
            String readable = Files.readString(list);
            // A truncated list cannot be read; the confirmation still appears, but the file keeps
            // its broken text.
            Files.writeString(list, "<deviceNameModel");
            FxHarness.select("Hall IO", null);
            assertEquals("Are you sure want to delete Hall IO ?", clickRemove(ButtonType.YES));
            assertEquals("<deviceNameModel", FxHarness.call(() -> Files.readString(list)));
            // The readable list is written back so that the last case starts from a valid file.
            Files.writeString(list, readable);

            // A board whose telnet link has dropped, its entry still listed, is removed too.
            FxHarness.connect("Hall IO", "Disconnect");
            FxHarness.call(() -> {
                // The connection stored under the selected board's name is closed directly, so its
                // entry stays in connectionsList while the link itself is gone.
                DeviceinfoController.connectionsList.get(RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString()).disconnect();
                return null;
            });
            assertEquals("Are you sure want to delete Hall IO ?", clickRemove(ButtonType.YES));
            FxHarness.waitFor(() -> !Files.readString(Paths.get(OSPath.basedOSTypeHomePath(), "deviceinformationdata.xml")).contains("Hall IO"), 5000);
        } finally {
            board.stop();
        }
    }
}
