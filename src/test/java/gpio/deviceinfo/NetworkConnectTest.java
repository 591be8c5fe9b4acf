package gpio.deviceinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import basedonostypehomepath.OSPath;

import gpio.devicesdb.DeviceDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rhea.FxHarness;

import standin.BoardStandIn;

/**
 * Boards reached over the network: an Ethernet module over telnet (login, "id get", "id set",
 * "usr set", "pass set") and a Prodigy ZRX board over Modbus TCP (user id registers), which is
 * not removed while connected.
 */
public class NetworkConnectTest {

    BoardStandIn board;

    @BeforeEach
    void start() throws Exception {
        FxHarness.home();
        // Clears the static database reference so that each test, which starts the app again, does
        // not see one left by an earlier test.
        DeviceDB.deviceDB = null;
        FxHarness.saveBoard("16 Channel Ethernet GPIO Module", "", "Hall IO", "127.0.0.1", 1, "1");
        FxHarness.saveBoard("Prodigy ZRX16", "2506", "Line ZRX", "127.0.0.1", 2, "1");
        FxHarness.startRhea();
    }

    @AfterEach
    void stopBoard() {
        board.stop();
    }

    /** Clicks Connect/Disconnect and waits until the background connect has shown its outcome. */
    static void connect(String expected) throws Exception {
        Button connect = FxHarness.node("#connect");
        FxHarness.run(connect::fire);
        // The status is polled for up to 10 seconds, and a failed attempt against a port with
        // nothing listening must also show its message within that time.
        FxHarness.waitFor(() -> expected.equals(FxHarness.text("#connectionStatus")), 10000);
    }

    static String settings() throws Exception {
        // The file name is appended to the home path with no separator, so this relies on that
        // path ending in one.
        return Files.readString(Path.of(OSPath.basedOSTypeHomePath() + "deviceinformationdata.xml"));
    }

    @Test
    void telnetBoardLogsInAndTakesItsCredentials() throws Exception {
        FxHarness.select("Hall IO", null);
        // Nothing listens yet.
        connect("Connection failed. Please check IP address and credentials.");

        // The board starts with no serial port and user id 87654321, which the details pane then
        // reads after login.
        board = BoardStandIn.start("--serial", "none", "--user-id", "87654321");
        connect("Ethernet connection (127.0.0.1) opened successfully.");
        FxHarness.waitFor(() -> "87654321".equals(FxHarness.text("#userID")), 5000);

        // A typed id of other than 8 characters is refused: the board, label and settings keep the old one.
        DeviceDetailsTest.edit("UserID", "1234", true);
        assertEquals("User ID must be exactly 8 characters.", FxHarness.text("#connectionStatus"));
        assertEquals("87654321", FxHarness.text("#userID"));
        assertFalse(settings().contains("<userID>1234</userID>"));
        DeviceDetailsTest.edit("UserID", "11223344", true);
        DeviceDetailsTest.edit("UserName", "operator", true);
        // Both values are polled on the board, since the test cannot tell when the telnet writes
        // arrive.
        FxHarness.waitFor(() -> "11223344".equals(board.getUserId()) && "operator".equals(board.getUserName()), 5000);
        assertTrue(settings().contains("<userID>11223344</userID>"));

        Node icon = FxHarness.node("#imgEditPassword");
        // start rather than run, so the click that opens the password dialog does not hold the
        // test while that dialog is open.
        FxHarness.start(() -> FxHarness.click(icon));
        Parent dialog = FxHarness.window(".password-field").getScene().getRoot();
        // The three fields in lookup order are taken as current, new and confirm, which fits the
        // messages checked below.
        List<PasswordField> fields = FxHarness.call(() -> dialog.lookupAll(".password-field").stream()
                .map(n -> (PasswordField) n).collect(Collectors.toList()));
        Button save = FxHarness.call(() -> (Button) dialog.lookupAll(".button").stream()
                .filter(b -> "Save".equals(((Button) b).getText())).findFirst().get());
        // The information label is told apart from the other labels by having wrapping on.
        Label information = FxHarness.call(() -> (Label) dialog.lookupAll(".label").stream()
                .filter(l -> ((Label) l).isWrapText()).findFirst().get());
        // Save with every field empty gives the current-password message; the trailing space is
        // part of the text.
        FxHarness.run(save::fire);
        assertEquals("Please enter current password. ", FxHarness.call(information::getText));
        FxHarness.run(() -> {
            fields.get(0).setText("admin");
            fields.get(1).setText("secret");
            // "secret" against "secrets" fails the confirm check, so the dialog stays open for the
            // next try.
            fields.get(2).setText("secrets");
            save.fire();
        });
        assertEquals("New password and confirm new password must be the same. ", FxHarness.call(information::getText));
        // A matching pair leads to a success alert, so save is fired with start and the alert is
        // answered with OK, which returns its text.
        FxHarness.start(() -> {
            fields.get(2).setText("secret");
            save.fire();
        });
        assertEquals("Password updated successfully.", FxHarness.answer(ButtonType.OK));
        FxHarness.waitFor(() -> "secret".equals(board.getPassword()), 5000);

        // A second click on the open session closes it.
        connect("Ethernet connection (127.0.0.1) closed successfully.");
    }

    @Test
    void aBoardThatDoesNotAnswerItsIdLeavesTheWindowWorking() throws Exception {
        board = BoardStandIn.start("--serial", "none", "--telnet-port", "2323");
        CompletableFuture<Void> asked = new CompletableFuture<>();
        CountDownLatch release = new CountDownLatch(1);
        try (ServerSocket server = new ServerSocket()) {
            // Reuse is set before bind so that port 23, possibly still held from an earlier run,
            // can be bound again.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 23));
            // Logs in and takes "id get", then stays silent until the test ends the session.
            CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    OutputStream out = s.getOutputStream();
                    // One line is read after each prompt: the user name, the password, and then
                    // the first command sent after the > prompt.
                    for (String prompt : List.of("User Name: ", "Password: ", "\r\n>")) {
                        out.write(prompt.getBytes());
                        out.flush();
                        in.readLine();
                    }
                    asked.complete(null);
                    // Holding here keeps the socket open and silent; any failure before this point
                    // completes the future exceptionally, so get below throws instead of waiting.
                    release.await();
                } catch (Exception e) {
                    asked.completeExceptionally(e);
                }
            });
            FxHarness.select("Hall IO", null);
            Button connect = FxHarness.node("#connect");
            FxHarness.run(connect::fire);
            // Waits at most 10 seconds for login and the first command, so that the select below
            // happens while the board is silent.
            asked.get(10, TimeUnit.SECONDS);
            // While the board is silent, the window still takes a click on another board.
            FxHarness.select("Line ZRX", null);
            assertEquals("Line ZRX", FxHarness.text("#deviceName"));
            // Lets the server thread close its socket before the try block closes the server.
            release.countDown();
        }
    }

    @Test
    void modbusTcpBoardShowsAndWritesItsUserIdRegisters() throws Exception {
        board = BoardStandIn.start("--serial", "none", "--user-id", "87654321");
        // Another board's telnet session changes nothing here.
        FxHarness.select("Hall IO", null);
        // Hall IO is connected first, so its telnet session is open while Line ZRX connects over
        // Modbus TCP.
        connect("Ethernet connection (127.0.0.1) opened successfully.");
        FxHarness.select("Line ZRX", null);
        connect("Ethernet connection (127.0.0.1) opened successfully.");
        // Over Modbus the user id shows as two 16-bit registers: 87654321 is 1337 × 65536 + 32689,
        // so #userID shows 32689 and #userID8051 shows 1337.
        assertEquals(String.valueOf(87654321 & 0xFFFF), FxHarness.text("#userID"));
        assertEquals(String.valueOf(87654321 >>> 16), FxHarness.text("#userID8051"));

        Node icon = FxHarness.node("#imgEditUserID");
        TextField low = FxHarness.node("#txtUserID");
        TextField high = FxHarness.node("#txtUserID8051");
        FxHarness.run(() -> {
            FxHarness.click(icon);
            low.setText("4660");
            high.setText("22");
            // Enter on the low field commits both fields, which the asserts below find in
            // registers 8050 and 8051.
            low.fireEvent(new ActionEvent());
        });
        assertEquals(4660, board.getRegister(8050));
        assertEquals(22, board.getRegister(8051));
        assertEquals("4660", FxHarness.text("#userID"));
        // A board connected over Modbus TCP is not removed either.
        assertEquals("Still, the device connected.", RemoveDeviceTest.clickRemove(ButtonType.OK));

        // Closing the Modbus TCP link shows a different message from the Ethernet one checked
        // after it.
        connect("Connection closed successfully.");
        FxHarness.select("Hall IO", null);
        connect("Ethernet connection (127.0.0.1) closed successfully.");
    }
}
