package adc.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import gpio.devicesdb.GpioModel;
import gpio.devicesdb.GpioName;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rhea.FxHarness;

import standin.BoardStandIn;

/**
 * The ADC view: its rows show each channel's value as the board has it and follow a change ("adc
 * read N" on the serial port and over telnet, input registers over Modbus RTU and Modbus TCP), and
 * its icons add, rename and remove channels through the ADC's own cells and dialog branches.
 */
public class AdcViewTest {

    static final String SERIAL = "/tmp/ttyCOM31";
    static BoardStandIn board;

    @BeforeAll
    static void startRhea() throws Exception {
        // ADC channel 1 reads 1234 and channel 3 reads 40 at the start.
        board = BoardStandIn.start("--serial", SERIAL, "--adc", "1=1234", "--adc", "3=40");
        FxHarness.home();
        FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "USB GPIO", SERIAL, 1, "1");
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "ZRX RTU", SERIAL, 2, "1");
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "ZRX TCP", "127.0.0.1", 3, "1");
        FxHarness.saveBoard("16 Channel Ethernet GPIO Module", "", "Ethernet GPIO", "127.0.0.1", 4, "1");
        FxHarness.saveBoard("8 Channel USB GPIO Module", "0800", "Spare", SERIAL, 5, "1");
        // Boards 1 to 4 get channels 1 and 3 named; Spare, id 5, starts with no channels for the
        // icon test.
        for (int uniqueID = 1; uniqueID <= 4; uniqueID++) {
            GpioModel model = new GpioModel();
            model.addAdcNameSerialMapping("Supply", 1, "ADC 1", "ADC");
            model.addAdcNameSerialMapping("Sensor", 3, "ADC 3", "ADC");
            model.saveNameMappings(model, FxHarness.info(uniqueID, uniqueID == 4 ? "" : uniqueID == 1 ? "0800" : "2506"));
        }
        FxHarness.startRhea();
    }

    @AfterAll
    static void stopBoard() {
        board.stop();
    }

    /** The shown rows, in list order; on the FX thread. */
    static List<HBox> rows() {
        // lookupAll returns cells in no set order, and cells without an item have no graphic, so
        // both are handled here.
        return AdcConfigurationViewController.adclistView.lookupAll(".list-cell").stream()
                .map(n -> (ListCell<?>) n).filter(c -> c.getGraphic() != null)
                .sorted((a, b) -> a.getIndex() - b.getIndex())
                .map(c -> (HBox) c.getGraphic()).collect(Collectors.toList());
    }

    /** The text of one column of the rows: 0 the name, 3 the value. */
    static List<String> shown(int column) throws Exception {
        return FxHarness.call(() -> rows().stream().map(r -> ((Label) r.getChildren().get(column)).getText()).collect(Collectors.toList()));
    }

    @Test
    void valuesFollowTheBoardOnEveryLink() throws Exception {
        for (String name : List.of("USB GPIO", "ZRX RTU", "ZRX TCP", "Ethernet GPIO")) {
            FxHarness.connect(name, "Disconnect");
            FxHarness.select(name, "ADC");
            // Channel 3 is read from the board because each pass adds 7: 40, 47, 54, 61.
            FxHarness.waitFor(() -> List.of("1234", board.getAdc(3) + "").equals(shown(3)), 5000);
            int changed = board.getAdc(3) + 7;
            board.setAdc(3, changed);
            FxHarness.waitFor(() -> List.of("1234", changed + "").equals(shown(3)), 5000);
            FxHarness.connect(name, "Connect");
        }
    }

    /** Clicks one of the header's icons (3 add, 4 remove) as the FX thread gets the click, without waiting on its dialog. */
    static CompletableFuture<Void> icon(int index) throws Exception {
        Node edit = FxHarness.node("#imgEditAdcName");
        // Started, not run, because the dialog blocks the click until it closes.
        return FxHarness.start(() -> FxHarness.click(edit.getParent().getChildrenUnmodifiable().get(index)));
    }

    @Test
    void iconsAddRenameAndRemoveChannels() throws Exception {
        FxHarness.select("Spare", "ADC");
        CompletableFuture<Void> closed = icon(3);
        Parent dialog = FxHarness.window(".table-view").getScene().getRoot();
        TableView<GpioName> table = FxHarness.lookup(dialog, ".table-view");
        // The add dialog lists channel indexes 0 to 5; picking items 1 and 4 adds ADC 1 and ADC 4.
        assertEquals(List.of("0", "1", "2", "3", "4", "5"), FxHarness.call(() -> table.getItems().stream().map(GpioName::getIOIndex).collect(Collectors.toList())));
        FxHarness.run(() -> {
            table.getItems().get(1).setSelected(true);
            table.getItems().get(4).setSelected(true);
            ((Button) dialog.lookup(".button")).fire();
        });
        closed.get();
        FxHarness.waitFor(() -> List.of("ADC 1", "ADC 4").equals(shown(0)), 5000);

        // The row's edit icon, a new name, Enter.
        HBox row = FxHarness.call(() -> rows().get(1));
        // Child 1 is the row's edit icon; clicking it makes child 0 a text field.
        FxHarness.run(() -> FxHarness.click(row.getChildren().get(1)));
        FxHarness.run(() -> {
            TextField field = (TextField) row.getChildren().get(0);
            field.setText("Battery");
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        // The second row is ADC 4, so the new name is saved under serial 4.
        assertEquals("Battery", new GpioModel().loadNameMappings(FxHarness.info(5, "0800")).getAdcNameBySerial(4).get(0));

        // The selected row, after YES.
        FxHarness.run(() -> AdcConfigurationViewController.adclistView.getSelectionModel().select(0));
        // The future is not awaited; answer closes the confirmation and returns its text.
        icon(4);
        assertEquals("Are you sure want to delete ADC 1 ?", FxHarness.answer(ButtonType.YES));
        FxHarness.waitFor(() -> List.of("Battery").equals(shown(0)), 5000);
        // Deleting the row also drops its saved name.
        assertNull(new GpioModel().loadNameMappings(FxHarness.info(5, "0800")).getAdcNameBySerial(1));
    }
}
