/*
 * Tests the GPO and RELAY views against one board started by BoardStandIn on the serial path PORT,
 * shared by every test in the class. The start method saves seventeen boards under unique ids 1 to
 * 17 and starts the app once; stopBoard closes any serial ports still open and stops the board.
 * The helpers drive the add dialog, read the rows on show in list order, and poll a board's names
 * file, named by unique id, dot and PID, until it is whole. switchOn and switchOff toggle rows
 * while connected and check the board's output or relay through a State lookup.
 */
package gpo.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import basedonostypehomepath.OSPath;

import gnu.io.NRSerialPort;

import gpio.deviceinfo.DeviceinfoController;
import gpio.devicesdb.GpioModel;
import gpio.devicesdb.GpioName;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rhea.FxHarness;
import rhea.RheaController;

import standin.BoardStandIn;

/**
 * The GPO and RELAY views: their add icon saves the checked IO indexes, a row and the group name
 * are renamed with the edit icon, the remove icon removes the selected row or the checked rows,
 * and a row's toggle switches the board's output or relay over the serial port, telnet, Modbus RTU
 * or Modbus TCP.
 */
public class GpoRelayViewsTest {

    /**
     * The serial path the board listens on, also the port that most of the saved USB and RTU
     * boards use.
     */
    static final String PORT = "/tmp/ttyCOM21";
    /**
     * A second path, used only by Plain UR and by the extra board in the Prodigy test; unlike PORT
     * it has no COM in it.
     */
    static final String PLAIN = "/tmp/ttyUR21";
    static BoardStandIn board;

    @BeforeAll
    static void start() throws Exception {
        board = BoardStandIn.start("--serial", PORT);
        FxHarness.home();
        FxHarness.saveBoard("16 Channel USB GPIO Module", "0801", "Add GPIO", PORT, 1, "1");
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "Add ZRX", "127.0.0.1", 2, "1");
        FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "Name GPIO", PORT, 3, "1");
        FxHarness.saveBoard("8 Channel USB Relay Module", "0C02", "Name Relay", PORT, 4, "1");
        FxHarness.saveBoard("16 Channel Ethernet GPIO Module", "", "Drop GPIO", "127.0.0.1", 5, "1");
        FxHarness.saveBoard("8 Channel Ethernet Relay Module", "", "Drop Relay", "127.0.0.1", 6, "1");
        FxHarness.saveBoard("16 Channel USB GPIO Module", "0801", "USB GPIO", PORT, 7, "1");
        FxHarness.saveBoard("16 Channel USB Relay Module", "0C03", "USB Relay", PORT, 8, "1");
        FxHarness.saveBoard("16 Channel Ethernet GPIO Module", "", "Net GPIO", "127.0.0.1", 9, "1");
        FxHarness.saveBoard("16 Channel Ethernet Relay Module", "", "Net Relay", "127.0.0.1", 10, "1");
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "RTU ZRX", PORT, 11, "1");
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "TCP ZRX", "127.0.0.1", 12, "1");
        FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "Bad GPIO", PORT, 13, "1");
        // Overwrites the names file of Bad GPIO (unique id 13, PID 0800) with truncated XML, so
        // its view opens on an unreadable file.
        Files.writeString(Paths.get(OSPath.basedOSTypeHomePath(), "13.0800.xml"), "<gpioModel");
        FxHarness.saveBoard("16 Channel Ethernet GPIO Module", "", "Idle GPIO", "127.0.0.1", 14, "1");
        FxHarness.saveBoard("Prodigy UR08", "2001", "Mute UR", PORT, 15, "1");
        // Slave id 200, above 127, is what the Prodigy views test opens.
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "High ZRX", "127.0.0.1", 16, "200");
        FxHarness.saveBoard("Prodigy UR08", "2001", "Plain UR", PLAIN, 17, "1");
        FxHarness.startRhea();
    }

    @AfterAll
    static void stopBoard() {
        // A test that failed while connected leaves no lock file behind.
        DeviceinfoController.serialPortConnectionsList.values().forEach(NRSerialPort::disconnect);
        board.stop();
    }

    /** The saved names file, once whole: a focus change saves it again on the next pulse. */
    static String saved(int uniqueID, String pid) throws Exception {
        // A one-element array carries the last text read out of the waitFor lambda, which cannot
        // assign a local variable.
        String[] xml = new String[1];
        FxHarness.waitFor(() -> {
            xml[0] = Files.readString(Paths.get(OSPath.basedOSTypeHomePath(), uniqueID + "." + pid + ".xml"));
            // A file that does not yet end with the closing root tag is still being written, so it
            // is read again until it does or 5 seconds pass.
            return xml[0].trim().endsWith("</gpioModel>");
        }, 5000);
        return xml[0];
    }

    /** The shown rows, in list order, once the list has laid them out. */
    static List<HBox> rows(int count) throws Exception {
        // Cells are laid out after the items change, so the count is polled before the rows are
        // read.
        FxHarness.waitFor(() -> rows().size() == count, 5000);
        return rows();
    }

    static List<HBox> rows() throws Exception {
        ListView<GpioName> list = FxHarness.node(".list-view");
        // Cells without a graphic are empty and lookupAll order need not match list order, so the
        // kept cells are sorted by index; each graphic is the row's HBox.
        return FxHarness.call(() -> list.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
                .filter(c -> c.getGraphic() != null).sorted((a, b) -> a.getIndex() - b.getIndex())
                .map(c -> (HBox) c.getGraphic()).collect(Collectors.toList()));
    }

    static List<String> names(int count) throws Exception {
        List<HBox> rows = rows(count);
        // Child 0 of a row is its name label while the row is not being edited.
        return FxHarness.call(() -> rows.stream().map(r -> ((Label) r.getChildren().get(0)).getText()).collect(Collectors.toList()));
    }

    static Button button(Parent root, String text) throws Exception {
        return FxHarness.call(() -> (Button) root.lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).findFirst().get());
    }

    /** The add icon's dialog: checks the rows at these positions (all with -1) and presses ADD. */
    static List<String> add(int... positions) throws Exception {
        Node icon = FxHarness.node("#addDeviceChild");
        CompletableFuture<Void> closed = FxHarness.start(() -> FxHarness.click(icon));
        // The dialog is found by its table; the table and the first check box in it, used as
        // Select All, are then looked up inside it.
        Parent root = FxHarness.window(".table-view").getScene().getRoot();
        TableView<GpioName> table = FxHarness.lookup(root, ".table-view");
        // The offered IO indexes are read before any box is checked, and they are what add
        // returns.
        List<String> shown = FxHarness.call(() -> table.getItems().stream().map(GpioName::getIOIndex).collect(Collectors.toList()));
        CheckBox all = FxHarness.lookup(root, ".check-box");
        FxHarness.run(() -> {
            for (int p : positions) {
                if (p < 0) {
                    // A negative position fires the Select All box; any other position checks that
                    // item directly in the table's model.
                    all.fire();
                } else {
                    table.getItems().get(p).setSelected(true);
                }
            }
        });
        Button add = button(root, "ADD");
        FxHarness.run(add::fire);
        // Blocks until the started click returns, after ADD has been handled.
        closed.get();
        return shown;
    }


    /** A click on the row's ON/OFF toggle: it flips, then its click handler runs. */
    static void toggle(HBox row) throws Exception {
        // Child 3 of a row is its ON/OFF toggle, and on reads the same child.
        ToggleButton toggle = (ToggleButton) row.getChildren().get(3);
        FxHarness.run(() -> {
            toggle.fire();
            FxHarness.click(toggle);
        });
    }

    static boolean on(HBox row) throws Exception {
        return FxHarness.call(() -> ((ToggleButton) row.getChildren().get(3)).isSelected());
    }

    @Test
    void addIconSavesTheCheckedIndexes() throws Exception {
        FxHarness.select("Add GPIO", "GPO");
        // A 16-channel module offers 0 to 15; checking positions 2 and 12 saves GPO 2 and GPO 12.
        assertEquals(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"), add(2, 12));
        assertEquals(List.of("GPO 2", "GPO 12"), names(2));
        String xml = saved(1, "0801");
        assertTrue(xml.contains("<deviceSerial>2</deviceSerial>") && xml.contains("<name>GPO 12</name>"), xml);
        // Taken indexes are no longer offered; Select All checks the rest.
        assertEquals(14, add(-1).size());
        assertEquals(16, rows(16).size());

        // A Prodigy board's relays are offered from 0 and saved from serial 64.
        FxHarness.select("Add ZRX", "RELAY");
        assertEquals(16, add(1, 10).size());
        assertEquals(List.of("RELAY 1", "RELAY 10"), names(2));
        xml = saved(2, "2506");
        // Relay positions 1 and 10 are saved as serials 64 + 1 = 65 and 64 + 10 = 74.
        assertTrue(xml.contains("<deviceSerial>65</deviceSerial>") && xml.contains("<deviceSerial>74</deviceSerial>"), xml);
    }

    @Test
    void anUnreadableNamesFileCountsAsEmpty() throws Exception {
        FxHarness.select("Bad GPIO", "GPO");
        // The unreadable file is taken as holding no rows, so all 8 channels are offered.
        assertEquals(8, add(0).size());
        assertEquals(List.of("GPO 0"), names(1));
        editGroup("Gpo", "Yard");
        String xml = saved(13, "0800");
        assertTrue(xml.contains("<childInformation>Yard</childInformation>"), xml);
    }

    @Test
    void aNewOutputOrRelayMappingKeepsItsOnState() {
        GpioModel model = new GpioModel();
        model.addGpoNameSerialMapping("Pump", 3, "GPO 3", "", true);
        model.addRelayNameSerialMapping("Fan", 67, "RELAY 3", "", true);
        // Index 4 of the returned mapping holds the on state as the text "true".
        assertEquals("true", model.getGpoNameBySerial(3).get(4));
        // Relay serial 67 is 64 + 3, which matches the label RELAY 3.
        assertEquals("true", model.getRelayNameBySerial(67).get(4));
    }

    /** A row's edit icon, new text, then Enter or Escape. */
    static void editRow(HBox row, String text, KeyCode key) throws Exception {
        // Child 1 is the edit icon, and clicking it turns child 0 into a TextField.
        FxHarness.run(() -> FxHarness.click(row.getChildren().get(1)));
        TextField field = (TextField) row.getChildren().get(0);
        FxHarness.run(() -> {
            field.setText(text);
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
        });
    }

    /** The group name's edit icon, new text, then Enter. */
    static void editGroup(String feature, String text) throws Exception {
        Node icon = FxHarness.node("#imgEdit" + feature + "Name");
        TextField field = FxHarness.node("#txt" + feature + "Name");
        FxHarness.run(() -> {
            FxHarness.click(icon);
            field.setText(text);
            field.fireEvent(new ActionEvent());
        });
    }

    static String label(String id) throws Exception {
        Label label = FxHarness.node(id);
        return FxHarness.call(label::getText);
    }

    @Test
    void editIconRenamesRowsAndGroupAndEscapeRestores() throws Exception {
        // Each array holds the board, the view, the id stem of the group-name controls, the unique
        // id and PID of the names file, and the XML tag of a row name.
        for (String[] view : new String[][] {{"Name GPIO", "GPO", "Gpo", "3", "0800", "name"}, {"Name Relay", "RELAY", "Relay", "4", "0C02", "relayName"}}) {
            FxHarness.select(view[0], view[1]);
            add(0, 1);
            editRow(rows(2).get(1), "Pump", KeyCode.ENTER);
            // Once the field's focus is gone too, the edit icon opens the editor again.
            Thread.sleep(200);
            HBox row = rows(2).get(1);
            // The icon is clicked again on the renamed row and the field must come back; Escape
            // then closes it.
            FxHarness.run(() -> FxHarness.click(row.getChildren().get(1)));
            assertTrue(FxHarness.call(() -> row.getChildren().get(0) instanceof TextField));
            FxHarness.run(() -> row.getChildren().get(0).fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
            // Escape on the other row must leave its typed name unsaved.
            editRow(rows(2).get(0), "Discarded", KeyCode.ESCAPE);
            editGroup(view[2], "Cellar");
            String xml = saved(Integer.parseInt(view[3]), view[4]);
            assertTrue(xml.contains("<" + view[5] + ">Pump</" + view[5] + ">") && xml.contains("<childInformation>Cellar</childInformation>"), xml);
            assertFalse(xml.contains("Discarded"), xml);
            // Reopened, the view shows the saved names.
            FxHarness.select(view[0], null);
            // Selecting the board alone and then the view reopens that view, so the names shown
            // come from the saved file.
            FxHarness.select(view[0], view[1]);
            assertEquals(List.of(view[1] + " 0", "Pump"), names(2));
            // The group label id is the lowercased stem plus Name, such as #gpoName.
            assertEquals("Cellar", label("#" + view[2].toLowerCase() + "Name"));
        }
    }

    @Test
    void removeIconRemovesTheSelectedRowOrTheCheckedRows() throws Exception {
        for (String[] view : new String[][] {{"Drop GPIO", "GPO", "5"}, {"Drop Relay", "RELAY", "6"}}) {
            FxHarness.select(view[0], view[1]);
            add(0, 1, 2);
            ListView<GpioName> list = FxHarness.node(".list-view");
            // Selects the middle row, GPO 1 or RELAY 1, so the remove icon asks about that row
            // alone.
            FxHarness.run(() -> list.getSelectionModel().select(1));
            Node remove = FxHarness.node("#removeDeviceChild");
            FxHarness.start(() -> FxHarness.click(remove));
            assertEquals("Are you sure want to delete " + view[1] + " 1 ?", FxHarness.answer(ButtonType.YES));
            assertEquals(List.of(view[1] + " 0", view[1] + " 2"), names(2));

            // With no row selected: the remove dialog over all rows.
            Node removeAll = FxHarness.node("#removeDeviceChild");
            // With no row selected, the remove icon opens a dialog that has a checkable table of
            // the rows.
            CompletableFuture<Void> closed = FxHarness.start(() -> FxHarness.click(removeAll));
            Parent root = FxHarness.window(".table-view").getScene().getRoot();
            TableView<GpioName> table = FxHarness.lookup(root, ".table-view");
            Button removeButton = button(root, "REMOVE");
            FxHarness.start(removeButton::fire);
            // REMOVE with nothing checked gives a warning, and the dialog stays open.
            assertEquals("Please select which one you have to delete", FxHarness.answer(ButtonType.OK));
            // Item 1 of the remaining rows 0 and 2 is checked, so only row 0 is left.
            FxHarness.run(() -> table.getItems().get(1).setSelected(true));
            FxHarness.start(removeButton::fire);
            assertEquals("Are you sure to remove all selected objects?", FxHarness.answer(ButtonType.YES));
            closed.get();
            assertEquals(List.of(view[1] + " 0"), names(1));
            // Ethernet boards are saved with an empty PID, so for unique id 5 the names file is
            // 5..xml.
            String xml = saved(Integer.parseInt(view[2]), "");
            assertTrue(xml.contains("<deviceSerial>0</deviceSerial>") && !xml.contains("<deviceSerial>1</deviceSerial>")
                    && !xml.contains("<deviceSerial>2</deviceSerial>"), xml);
        }
    }

    interface State {
        /**
         * board::getOutput and board::getRelay fit this shape and are passed in as the channel
         * lookup.
         */
        boolean of(int channel);
    }

    /**
     * Adds the rows at two positions of the add dialog (channel offset + position), connects, and
     * switches them on with their toggles; checks the board and the saved state.
     */
    static List<HBox> switchOn(String name, String feature, State state, int offset, int first, int second) throws Exception {
        FxHarness.select(name, feature);
        // Rows are added before connecting; the view is then selected again so its rows are looked
        // up after the connect.
        add(first, second);
        FxHarness.connect(name, "Disconnect");
        FxHarness.select(name, feature);
        List<HBox> rows = rows(2);
        for (HBox row : rows) {
            toggle(row);
        }
        // Both channels are checked at offset plus position; a Prodigy relay view uses offset 64,
        // so positions 0 and 11 are coils 64 and 75.
        FxHarness.waitFor(() -> state.of(offset + first) && state.of(offset + second), 5000);
        return rows;
    }

    /** Switches the rows off, checks the board, and disconnects. */
    static void switchOff(String name, List<HBox> rows, State state, int offset, int first, int second) throws Exception {
        for (HBox row : rows) {
            toggle(row);
        }
        FxHarness.waitFor(() -> !state.of(offset + first) && !state.of(offset + second), 5000);
        FxHarness.connect(name, "Connect");
    }

    static int highs(int uniqueID, String pid) throws Exception {
        // Counts the on tags: splitting on the tag with limit -1 keeps trailing pieces, so a text
        // holding two of them gives 3 pieces and the count 2.
        return saved(uniqueID, pid).split("<high>true</high>", -1).length - 1;
    }

    @Test
    void aSwitchTheBoardDidNotTakeStaysOff() throws Exception {
        // An unconnected board's output, while another board has a telnet session: nothing is sent.
        FxHarness.select("Idle GPIO", "GPO");
        add(0);
        // Net GPIO is connected over telnet only so that a session on another board is open while
        // Idle GPIO is toggled.
        FxHarness.connect("Net GPIO", "Disconnect");
        FxHarness.select("Idle GPIO", "GPO");
        toggle(rows(1).get(0));
        // With its empty PID, Idle GPIO's names file is 14..xml.
        assertEquals(0, highs(14, ""));
        FxHarness.connect("Net GPIO", "Connect");

        // A relay or output whose Modbus RTU switch gets no reply goes back, unsaved: the board
        // (slave 1) does not answer slave 9.
        FxHarness.select("Mute UR", "RELAY");
        add(0);
        FxHarness.connect("Mute UR", "Disconnect");
        FxHarness.select("Mute UR", "RELAY");
        HBox row = rows(1).get(0);
        // The views now address slave 9 while the board answers slave 1, so the switch gets no
        // reply.
        slave("9");
        toggle(row);
        // Without a reply the toggle goes back to off and nothing is saved as on.
        assertFalse(on(row));
        assertEquals(0, highs(15, "2001"));
        slave("1");
        toggle(row);
        slave("9");
        // Switching off against slave 9 also fails, so the row stays on.
        toggle(row);
        assertTrue(on(row));
        slave("1");
        // With slave 1 again the relay is switched off before the output case.
        toggle(row);
        FxHarness.select("Mute UR", "GPO");
        add(0);
        FxHarness.select("Mute UR", "GPO");
        HBox output = rows(1).get(0);
        slave("9");
        toggle(output);
        assertFalse(on(output));
        slave("1");
        FxHarness.connect("Mute UR", "Connect");
    }

    /** Sets the selected board's slave id as the views read it. */
    static void slave(String id) throws Exception {
        // Changes the slave id on the selected tree item's device info, not on the board or in the
        // saved list.
        FxHarness.run(() -> RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().GetDeviceInfo().setSlaveID(id));
    }

    @Test
    void prodigyViewsOpenForSlaveIdsAbove127AndForAUrOnAPortWithoutCom() throws Exception {
        for (String feature : List.of("GPO", "RELAY")) {
            FxHarness.select("High ZRX", feature);
            // Finding the list view at all shows that each view opened for slave 200.
            assertTrue(FxHarness.node(".list-view") != null, feature);
        }
        // Relay states of a UR board on such a port come from the names file.
        BoardStandIn plain = BoardStandIn.start("--serial", PLAIN, "--telnet-port", "2321", "--modbus-port", "5021");
        try {
            FxHarness.select("Plain UR", "RELAY");
            add(0);
            FxHarness.connect("Plain UR", "Disconnect");
            FxHarness.select("Plain UR", "RELAY");
            // One row after reconnecting shows that the view opened with relay states for this
            // port.
            assertEquals(1, rows(1).size());
            FxHarness.connect("Plain UR", "Connect");
        } finally {
            plain.stop();
        }
    }

    @Test
    void toggleSwitchesTheBoardOverEachLink() throws Exception {
        // Serial text commands: "gpio set 3", "gpio set C", "relay on 2", "relay on D".
        switchOff("USB GPIO", switchOn("USB GPIO", "GPO", board::getOutput, 0, 3, 12), board::getOutput, 0, 3, 12);
        List<HBox> rows = switchOn("USB Relay", "RELAY", board::getRelay, 0, 2, 13);
        // Both relays are on, so the names file holds two on tags; after switching off it holds
        // none.
        assertEquals(2, highs(8, "0C03"));
        switchOff("USB Relay", rows, board::getRelay, 0, 2, 13);
        assertEquals(0, highs(8, "0C03"));

        // Telnet: the same commands.
        rows = switchOn("Net GPIO", "GPO", board::getOutput, 0, 4, 11);
        assertEquals(2, highs(9, ""));
        switchOff("Net GPIO", rows, board::getOutput, 0, 4, 11);
        switchOff("Net Relay", switchOn("Net Relay", "RELAY", board::getRelay, 0, 5, 10), board::getRelay, 0, 5, 10);

        // Prodigy boards: coil writes at the GPO channel, and at 64 + the relay index.
        switchOff("RTU ZRX", switchOn("RTU ZRX", "GPO", board::getRelay, 0, 1, 6), board::getRelay, 0, 1, 6);
        switchOff("RTU ZRX", switchOn("RTU ZRX", "RELAY", board::getRelay, 64, 0, 11), board::getRelay, 64, 0, 11);
        switchOff("TCP ZRX", switchOn("TCP ZRX", "GPO", board::getRelay, 0, 2, 7), board::getRelay, 0, 2, 7);
        rows = switchOn("TCP ZRX", "RELAY", board::getRelay, 64, 3, 12);
        // Reopened, the view shows the coils as the board has them.
        board.setRelay(67, false);
        FxHarness.select("TCP ZRX", "GPO");
        FxHarness.select("TCP ZRX", "RELAY");
        HBox row = rows(2).get(1);
        assertEquals(List.of(false, true), List.of(on(rows(2).get(0)), on(row)));
        toggle(row);
        // Toggling the second row switches coil 64 + 12 = 76 off, so both relays are off before
        // disconnecting.
        FxHarness.waitFor(() -> !board.getRelay(76), 5000);
        FxHarness.connect("TCP ZRX", "Connect");
    }
}
