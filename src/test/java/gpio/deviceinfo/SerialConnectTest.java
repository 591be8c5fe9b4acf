package gpio.deviceinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import rhea.FxHarness;
import rhea.Rhea;

import standin.BoardStandIn;

/**
 * Connect and disconnect boards on the stand-in's serial port: "id get" for a USB module, the
 * slave id and user id registers over Modbus RTU for a Prodigy board.
 */
public class SerialConnectTest {

    static BoardStandIn board;

    @AfterAll
    static void stopBoard() {
        board.stop();
    }

    static void connect() throws Exception {
        Button connect = FxHarness.node("#connect");
        FxHarness.run(connect::fire);
    }

    /** The tree shows a connected board with the connection-status icon. */
    static boolean shownConnected(String friendlyName) throws Exception {
        // Cells are matched by their text; a connected one shows an image whose URL ends in
        // connectionstatus.png.
        return FxHarness.call(() -> Rhea.stage.getScene().getRoot().lookupAll(".tree-cell").stream()
                .map(n -> (TreeCell<?>) n).filter(c -> friendlyName.equals(c.getText()))
                .anyMatch(c -> ((ImageView) c.getGraphic()).getImage().getUrl().endsWith("connectionstatus.png")));
    }

    @Test
    void serialBoardsConnectAndDisconnect() throws Exception {
        // Slave id 3 matches the "3" saved for Relay UR below.
        board = BoardStandIn.start("--user-id", "87654321", "--slave-id", "3");
        FxHarness.home();
        FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "Bench GPIO", "/tmp/ttyCOM1", 1, "1");
        FxHarness.saveBoard("Prodigy UR08", "2001", "Relay UR", "/tmp/ttyCOM1", 2, "3");
        // Nothing listens on /tmp/ttyCOM9, so this board's connect fails.
        FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "Unplugged", "/tmp/ttyCOM9", 3, "1");
        FxHarness.startRhea();

        FxHarness.select("Bench GPIO", null);
        connect();
        assertEquals("Serial port (/tmp/ttyCOM1) opened successfully.", FxHarness.text("#connectionStatus"));
        assertEquals("87654321", FxHarness.text("#userID"));
        assertEquals("Disconnect", FxHarness.text("#connect"));
        // The tree icon changes later than the status text, hence the wait.
        FxHarness.waitFor(() -> shownConnected("Bench GPIO"), 5000);
        // A user id typed and left for another control is sent and saved.
        Node icon = FxHarness.node("#imgEditUserID");
        TextField txt = FxHarness.node("#txtUserID");
        Button connect = FxHarness.node("#connect");
        FxHarness.run(() -> {
            FxHarness.click(icon);
            txt.setText("11223344");
        });
        // Moving focus to the Connect button commits the typed id; no Enter is sent.
        FxHarness.run(connect::requestFocus);
        FxHarness.waitFor(() -> "11223344".equals(board.getUserId()) && NetworkConnectTest.settings().contains("<userID>11223344</userID>"), 5000);
        connect();
        assertEquals("Serial port (/tmp/ttyCOM1) closed successfully.", FxHarness.text("#connectionStatus"));
        FxHarness.waitFor(() -> !shownConnected("Bench GPIO"), 5000);

        // A Prodigy board: slave id (8100) and user id (8050 low, 8051 high) over Modbus RTU.
        FxHarness.select("Relay UR", null);
        connect();
        assertEquals("3", FxHarness.text("#lblSlaveID"));
        // The id written above, read back as registers: 11223344 & 0xFFFF = 16688, 11223344 >>> 16
        // = 171.
        assertEquals(String.valueOf(11223344 & 0xFFFF), FxHarness.text("#userID"));
        assertEquals(String.valueOf(11223344 >>> 16), FxHarness.text("#userID8051"));
        // Writing the slave id while connected, above 127 and back.
        DeviceDetailsTest.edit("SlaveID", "200", true);
        assertEquals(200, board.getSlaveId());
        DeviceDetailsTest.edit("SlaveID", "7", true);
        assertEquals(7, board.getSlaveId());
        assertEquals("7", FxHarness.text("#lblSlaveID"));

        // A port that fails to open, while another board is connected, asks that board nothing.
        FxHarness.select("Unplugged", null);
        connect();
        assertEquals("Unable to open /tmp/ttyCOM9.", FxHarness.text("#connectionStatus"));
        // The user id stays empty: nothing was read from the connected Relay UR for the failed
        // board.
        assertEquals("", FxHarness.text("#userID"));
        FxHarness.select("Relay UR", null);
        // Disconnects Relay UR so the port is free again.
        connect();
    }
}
