package modbus.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import basedonostypehomepath.OSPath;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rhea.FxHarness;

import standin.BoardStandIn;

/**
 * The MODBUS view of a Prodigy board on the stand-in's serial port (Modbus RTU, ModbusRTUSB) and
 * of one at 127.0.0.1 (Modbus TCP, ModbusClient): every function code, the board's errors, the
 * header name.
 */
public class ModbusViewTest {

    /**
     * The round-trip test gives the first name base 0 and each later one base 10, so Net ZRX uses
     * coils 11 to 15 and registers 110 to 113.
     */
    static final String[] BOARDS = {"Serial ZRX", "Net ZRX"};
    static BoardStandIn board;

    @BeforeAll
    static void connectBoards() throws Exception {
        // This serial port is the one saved for Serial ZRX below.
        board = BoardStandIn.start("--serial", "/tmp/ttyCOM41");
        // This must run before saveBoard, which writes into the settings folder under the new
        // user.home.
        FxHarness.home();
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "Serial ZRX", "/tmp/ttyCOM41", 1, "1");
        // Unique id 2 and pid 2506 name this board's names file, 2.2506.xml, which saved() reads.
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "Net ZRX", "127.0.0.1", 2, "1");
        FxHarness.startRhea();
        for (String name : BOARDS) {
            // This waits until the button reads Disconnect, that is, until the board is connected.
            FxHarness.connect(name, "Disconnect");
        }
    }

    @AfterAll
    static void disconnectBoards() throws Exception {
        for (String name : BOARDS) {
            FxHarness.connect(name, "Connect");
        }
        board.stop();
    }

    /** Picks the function, types start and count, fills the value fields and presses Read/Write. */
    static String[] run(String function, int start, int count, String... values) throws Exception {
        ComboBox<String> functions = FxHarness.node("#functioncodeDropdown");
        TextField startTxt = FxHarness.node("#startingAddresstxt");
        TextField countTxt = FxHarness.node("#noofRegisterstxt");
        Button readWrite = FxHarness.node("#readWritebtn");
        FxHarness.run(() -> {
            startTxt.setText(start + "");
            functions.setValue(function);
            // This is checked after the function is chosen, since choosing it may disable the
            // count field.
            if (!countTxt.isDisabled()) {
                countTxt.setText(count + "");
            }
            for (int i = 0; i < values.length; i++) {
                // Values fill the first fields in order; more values than fields throws
                // ArrayIndexOutOfBoundsException.
                ModbusConfigurationViewController.registerTextField[i].setText(values[i]);
            }
            readWrite.fire();
        });
        // Fields are read in a second call, after Read/Write has run; every field's text is
        // returned, not only the ones given.
        return FxHarness.call(() -> Arrays.stream(ModbusConfigurationViewController.registerTextField).map(TextField::getText).toArray(String[]::new));
    }

    static String status() throws Exception {
        return FxHarness.text("#readWriteStatus");
    }

    @Test
    void everyFunctionRoundTripsOverRtuAndTcp() throws Exception {
        int base = 0;
        for (String name : BOARDS) {
            FxHarness.select(name, "MODBUS");
            // Writes, each function at two or more addresses, the later ones over the earlier.
            run("Write Multiple Coils (0x0f)", base + 1, 3, "1", "1", "0");
            run("Write Single Coil (0x05)", base + 2, 1, "0");
            run("Write Single Coil (0x05)", base + 4, 1, "1");
            run("Write Multiple Registers (0x10)", base + 100, 3, "7", "12", "300");
            run("Write Single Register (0x06)", base + 101, 1, "65535");
            run("Write Single Register (0x06)", base + 103, 1, "513");
            // Coils 1 to 3 get 1, 1, 0; then coil 2 gets 0 and coil 4 gets 1, giving true, false,
            // false, true.
            assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(board.getRelay(base + 1), board.getRelay(base + 2), board.getRelay(base + 3), board.getRelay(base + 4)));
            // Registers 100 to 102 get 7, 12, 300; 101 becomes 65535 and 103 becomes 513.
            assertEquals(Arrays.asList(7, 65535, 300, 513), Arrays.asList(board.getRegister(base + 100), board.getRegister(base + 101), board.getRegister(base + 102), board.getRegister(base + 103)));

            // Reads show what was written, the stand-in's output levels and ADC values.
            assertArrayEquals(new String[]{"1", "0", "0", "1"}, run("Read Coils (0x01)", base + 1, 4));
            // 65535 must come back unchanged, so no sign is lost on the way.
            assertArrayEquals(new String[]{"7", "65535", "300", "513"}, run("Read Holding Registers (0x03)", base + 100, 4));
            board.setOutput(base + 5, true);
            // Inputs 1 to 4 read back the coils written above; input 5 is the output set just
            // before.
            assertArrayEquals(new String[]{"1", "0", "0", "1", "1"}, run("Read Discrete Inputs (0x02)", base + 1, 5));
            board.setAdc(base + 1, 1234 + base);
            board.setAdc(base + 2, 4321 + base);
            // The offset keeps the boards' readings apart: 1234 and 4321 on Serial ZRX, 1244 and
            // 4331 on Net ZRX.
            assertArrayEquals(new String[]{(1234 + base) + "", (4321 + base) + ""}, run("Read Input Registers (0x04)", base + 1, 2));
            assertEquals("", status());
            base = 10;
        }
    }

    @Test
    void refusedRequestsAndTooLargeValuesShowInRed() throws Exception {
        for (String name : BOARDS) {
            FxHarness.select(name, "MODBUS");
            Label status = FxHarness.node("#readWriteStatus");
            // The stand-in has 100 coils; a good call clears the line.
            run("Read Coils (0x01)", 98, 5);
            // 98 plus 5 coils reaches coil 102, past the last one.
            assertEquals("Illegal data address", status());
            assertEquals(Color.web("#f30058"), status.getTextFill());
            // 95 to 99 lie within the 100 coils.
            run("Read Coils (0x01)", 95, 5);
            assertEquals("", status());
        }

        // A register value over 65535 is refused when the field loses focus (a value field that
        // gains it clears the status line, so the start address field takes it).
        run("Write Multiple Registers (0x10)", 200, 2);
        // A count of 2 makes two value fields.
        TextField first = ModbusConfigurationViewController.registerTextField[0];
        TextField startTxt = FxHarness.node("#startingAddresstxt");
        // The new fields join the scene when the scroll pane is laid out.
        FxHarness.waitFor(() -> first.getScene() != null, 5000);
        FxHarness.run(() -> {
            first.requestFocus();
            first.selectAll();
            first.replaceSelection("70000");
            startTxt.requestFocus();
        });
        assertEquals("Value is greater than 65535.", status());
        // The refused value is replaced with 0.
        assertEquals("0", FxHarness.call(first::getText));
    }

    @Test
    void headerNameIsSaved() throws Exception {
        FxHarness.select("Net ZRX", "MODBUS");
        Node icon = FxHarness.node("#imgEditGpoName");
        TextField txt = FxHarness.node("#txtModbusName");
        FxHarness.run(() -> {
            FxHarness.click(icon);
            txt.setText("Line bus");
            txt.fireEvent(new ActionEvent());
        });
        assertEquals("Line bus", FxHarness.text("#gpoName"));
        // Saved as the group record (serial 100) of the board's names file; the focus the hidden
        // field loses saves it once more.
        FxHarness.waitFor(() -> saved().contains("<childInformation>Line bus</childInformation>"), 5000);

        // A new view opens the editor with the saved name.
        FxHarness.select("Net ZRX", null);
        // Selecting only the board just before makes this selection build a new view.
        FxHarness.select("Net ZRX", "MODBUS");
        TextField again = FxHarness.node("#txtModbusName");
        Node editAgain = FxHarness.node("#imgEditGpoName");
        FxHarness.run(() -> FxHarness.click(editAgain));
        assertEquals("Line bus", FxHarness.call(again::getText));
    }

    static String saved() throws Exception {
        // 2 is Net ZRX's unique id and 2506 its pid.
        return Files.readString(Paths.get(OSPath.basedOSTypeHomePath(), "2.2506.xml"));
    }
}
