/*
 * Drives the running application against BoardStandIn boards and reads the GPI list's level
 * buttons. Four saved boards reach one shared board, each over its own link, and a fifth on its
 * own serial path reaches a second board that one test stops. The board's outputs 1 and 2 are what
 * GPI rows 1 and 2 show. Boards are saved and their inputs named before the application starts.
 */
package gpi.configuration;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gpio.deviceinfo.DeviceinfoController;

import gpio.devicesdb.GpioModel;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ListCell;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rhea.FxHarness;

import standin.BoardStandIn;

/**
 * The GPI view's rows show each input's level as the board has it, and follow a change, over
 * every link the poller reads: text commands on the serial port, Modbus RTU, Modbus TCP and telnet.
 * Selecting the board stops the poller; opening the view again starts a new one.
 */
public class GpiViewTest {

    static final String SERIAL = "/tmp/ttyCOM31";
    /**
     * Serial path of the board that the disconnect test stops; no other saved board uses it.
     */
    static final String GONE = "/tmp/ttyCOM33";
    static BoardStandIn board;

    @BeforeAll
    static void startRhea() throws Exception {
        board = BoardStandIn.start("--serial", SERIAL);
        FxHarness.home();
        FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "USB GPIO", SERIAL, 1, "1");
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "ZRX RTU", SERIAL, 2, "1");
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "ZRX TCP", "127.0.0.1", 3, "1");
        FxHarness.saveBoard("16 Channel Ethernet GPIO Module", "", "Ethernet GPIO", "127.0.0.1", 4, "1");
        inputs(1, "0800");
        inputs(2, "2506");
        inputs(3, "2506");
        FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "Gone GPIO", GONE, 5, "1");
        inputs(4, "");
        // The board on GONE gets the same two names, so its view also shows two rows.
        inputs(5, "0800");
        FxHarness.startRhea();
    }

    @AfterAll
    static void stopBoard() {
        board.stop();
    }

    /** Names inputs 1 and 2 of a board in its mapping file, as the add dialog saves them. */
    static void inputs(int uniqueID, String pid) {
        GpioModel model = new GpioModel();
        model.addGpiNameSerialMapping("Input 1", 1, "GPI 1", "GPI");
        model.addGpiNameSerialMapping("Input 2", 2, "GPI 2", "GPI");
        model.saveNameMappings(model, FxHarness.info(uniqueID, pid));
    }


    /** The level each GPI row's button shows, in row order. */
    static List<String> shown() throws Exception {
        // Cells without a graphic are empty and are dropped; sorting by index puts the rows in
        // list order, since lookupAll returns a set; child 3 of each row is the level button.
        return FxHarness.call(() -> GpiConfigurationViewController.gpilistView.lookupAll(".list-cell").stream()
                .map(n -> (ListCell<?>) n).filter(c -> c.getGraphic() != null)
                .sorted((a, b) -> a.getIndex() - b.getIndex())
                .map(c -> ((ToggleButton) ((HBox) c.getGraphic()).getChildren().get(3)).getText())
                .collect(Collectors.toList()));
    }

    static List<String> board() {
        return List.of(board.getOutput(1) ? "HIGH" : "LOW", board.getOutput(2) ? "HIGH" : "LOW");
    }

    @Test
    void inputsFollowTheBoardOnEveryLink() throws Exception {
        for (String name : List.of("USB GPIO", "ZRX RTU", "ZRX TCP", "Ethernet GPIO")) {
            // Each pass starts at HIGH, LOW, the reverse of where the last pass ended, so the
            // first wait needs a fresh read over the new link.
            board.setOutput(1, true);
            board.setOutput(2, false);
            FxHarness.connect(name, "Disconnect");
            FxHarness.select(name, "GPI");
            FxHarness.waitFor(() -> shown().equals(List.of("HIGH", "LOW")), 5000);
            board.setOutput(1, false);
            board.setOutput(2, true);
            FxHarness.waitFor(() -> shown().equals(List.of("LOW", "HIGH")), 5000);
            FxHarness.connect(name, "Connect");
        }
    }

    @Test
    void aSerialPortThatGoesAwayEndsThePollingAndTheConnection() throws Exception {
        // Its own serial path and its own telnet and Modbus ports keep it apart from the shared
        // board, which must keep running for the other tests.
        BoardStandIn gone = BoardStandIn.start("--serial", GONE, "--telnet-port", "2333", "--modbus-port", "5033");
        gone.setOutput(1, true);
        FxHarness.connect("Gone GPIO", "Disconnect");
        FxHarness.select("Gone GPIO", "GPI");
        FxHarness.waitFor(() -> shown().equals(List.of("HIGH", "LOW")), 5000);
        // Taken before the stop, so the wait watches this thread and not whatever configThread
        // holds later.
        Thread poller = GpiConfigurationViewController.configThread;
        gone.stop();
        FxHarness.waitFor(() -> !poller.isAlive(), 5000);
        assertTrue(DeviceinfoController.serialPortConnectionsList.isEmpty());
    }

    @Test
    void selectingTheBoardStopsThePollerAndTheViewStartsANewOne() throws Exception {
        FxHarness.connect("USB GPIO", "Disconnect");
        FxHarness.select("USB GPIO", "GPI");
        Thread first = GpiConfigurationViewController.configThread;
        // Selecting the board with no view must end the running poller.
        FxHarness.select("USB GPIO", null);
        FxHarness.waitFor(() -> !first.isAlive(), 5000);
        FxHarness.select("USB GPIO", "GPI");
        assertNotSame(first, GpiConfigurationViewController.configThread);
        // Flips output 2 from wherever earlier tests left it, so only a read by the new poller can
        // make the labels match.
        board.setOutput(2, !board.getOutput(2));
        FxHarness.waitFor(() -> shown().equals(board()), 5000);
        FxHarness.connect("USB GPIO", "Connect");
    }
}
