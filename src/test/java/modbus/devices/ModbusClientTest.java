package modbus.devices;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

import org.junit.jupiter.api.Test;

class ModbusClientTest {

    @Test
    void connectingWhereNothingListensIsASocketException() throws IOException {
        int port;
        // A port that was free a moment ago and now has no listener.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Closing the probe at the end of the try leaves the port with no listener.
            port = probe.getLocalPort();
        }
        ModbusClient client = new ModbusClient("127.0.0.1", port);

        // DeviceinfoController.etherNetConnection reports "Connection failed" for a
        // SocketException (or an UnknownHostException).
        assertThrows(SocketException.class, client::Connect);
        assertFalse(client.isConnected());
        // A client whose Connect failed throws IOException on a read as well.
        assertThrows(IOException.class, () -> client.ReadHoldingRegisters(8100, 1));
    }
}
