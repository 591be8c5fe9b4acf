package modbus.devices;

import de.re.easymodbus.exceptions.ModbusException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Modbus TCP master over a plain socket. Each request is an MBAP header (transaction id, protocol
 * id 0, length, unit id) and the PDU; the reply is read whole by its MBAP length and matched with
 * the request. A Modbus exception reply sets status to a readable message, and reads then give
 * zeros; a good reply sets status back to null.
 */
public class ModbusClient {

    /**
     * Set to an exception's text by an exception reply and back to null by a good reply; a timeout
     * or a mismatched reply throws and leaves it unchanged.
     */
    public String status;
    private final String ipAddress;
    private final int port;
    private byte unitIdentifier = 1;
    /**
     * Starts at 0, so the first request carries 1.
     */
    private int transactionIdentifier;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    public ModbusClient(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * A host that does not resolve is an UnknownHostException, a refused connection a
     * SocketException: the two failures the connect path reports.
     */
    public void Connect() throws UnknownHostException, IOException {
        socket = new Socket(ipAddress, port);
        // A reply that stalls for 3 s makes readFully throw a SocketTimeoutException, so a silent
        // server cannot hold the lock for good.
        socket.setSoTimeout(3000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public void Disconnect() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void setUnitIdentifier(byte unitIdentifier) {
        this.unitIdentifier = unitIdentifier;
    }

    public boolean[] ReadCoils(int startingAddress, int quantity) throws ModbusException, IOException {
        return bits(transact(request(0x01, startingAddress, quantity)), quantity);
    }

    public boolean[] ReadDiscreteInputs(int startingAddress, int quantity) throws ModbusException, IOException {
        return bits(transact(request(0x02, startingAddress, quantity)), quantity);
    }

    public int[] ReadHoldingRegisters(int startingAddress, int quantity) throws ModbusException, IOException {
        return registers(transact(request(0x03, startingAddress, quantity)), quantity);
    }

    public int[] ReadInputRegisters(int startingAddress, int quantity) throws ModbusException, IOException {
        return registers(transact(request(0x04, startingAddress, quantity)), quantity);
    }

    public void WriteSingleCoil(int startingAddress, boolean value) throws ModbusException, IOException {
        // Modbus encodes "on" for a single coil as 0xFF00 and "off" as 0x0000.
        transact(request(0x05, startingAddress, value ? 0xFF00 : 0x0000));
    }

    public void WriteSingleRegister(int startingAddress, int value) throws ModbusException, IOException {
        transact(request(0x06, startingAddress, value));
    }

    public void WriteMultipleCoils(int startingAddress, boolean[] values) throws ModbusException, IOException {
        transact(coilsRequest(startingAddress, values));
    }

    public void WriteMultipleRegisters(int startingAddress, int[] values) throws ModbusException, IOException {
        transact(registersRequest(startingAddress, values));
    }

    /**
     * Sends one request and returns the reply PDU, or null with status set when the server
     * answered with a Modbus exception. Polling threads and the views share one client, so one
     * request runs at a time.
     */
    private synchronized byte[] transact(byte[] pdu) throws ModbusException, IOException {
        if (!isConnected()) {
            throw new SocketException("Not connected to " + ipAddress + ":" + port);
        }
        // The id is a 16-bit field, so 65535 wraps to 0.
        transactionIdentifier = (transactionIdentifier + 1) & 0xFFFF;
        ByteBuffer frame = ByteBuffer.allocate(7 + pdu.length);
        // The MBAP length counts the unit id and the PDU, hence +1: a 5-byte read PDU gives length
        // 6 and a 12-byte frame.
        frame.putShort((short) transactionIdentifier).putShort((short) 0).putShort((short) (pdu.length + 1)).put(unitIdentifier).put(pdu);
        out.write(frame.array());
        out.flush();

        ByteBuffer header = ByteBuffer.allocate(7);
        in.readFully(header.array());
        // The length includes the unit id already read in the header, so the reply holds the PDU
        // alone.
        byte[] reply = new byte[(header.getShort(4) & 0xFFFF) - 1];
        in.readFully(reply);
        // Two bytes at least, because both the exception branch and the readers index reply[1].
        if ((header.getShort(0) & 0xFFFF) != transactionIdentifier || reply.length < 2) {
            throw new ModbusException("The reply does not answer the request");
        }
        // An exception reply echoes the function with its high bit set, so 0x03 becomes 0x83.
        if (reply[0] == (byte) (pdu[0] | 0x80)) {
            status = exceptionMessage(reply[1]);
            return null;
        }
        if (reply[0] != pdu[0]) {
            throw new ModbusException("The reply has function " + reply[0] + ", the request " + pdu[0]);
        }
        status = null;
        return reply;
    }

    /** A PDU of a function code and two 16-bit fields: address and quantity, or address and value. */
    static byte[] request(int function, int address, int value) {
        // Only the low 16 bits of each value are sent; 0xFF00 keeps its bit pattern through the
        // short cast.
        return ByteBuffer.allocate(5).put((byte) function).putShort((short) address).putShort((short) value).array();
    }

    /** Function 0x0F: one bit per coil, the first coil in the lowest bit. */
    static byte[] coilsRequest(int startingAddress, boolean[] values) {
        // Rounded up to whole bytes: 10 coils take 2 bytes, with the first 2 coils in the second
        // byte.
        byte[] data = new byte[(values.length + 7) / 8];
        for (int i = 0; i < values.length; i++) {
            if (values[i]) {
                data[i / 8] |= (byte) (1 << (i % 8));
            }
        }
        // The 6 covers the 5-byte function, address and quantity prefix and 1 byte-count byte.
        return ByteBuffer.allocate(6 + data.length).put(request(0x0F, startingAddress, values.length)).put((byte) data.length).put(data).array();
    }

    /** Function 0x10: two bytes per register, high byte first. */
    static byte[] registersRequest(int startingAddress, int[] values) {
        // Two registers give a byte count of 4 and a 10-byte PDU.
        ByteBuffer pdu = ByteBuffer.allocate(6 + 2 * values.length).put(request(0x10, startingAddress, values.length)).put((byte) (2 * values.length));
        for (int value : values) {
            pdu.putShort((short) value);
        }
        return pdu.array();
    }

    /** Coils or inputs of a read reply (function, byte count, data); all false for no reply. */
    static boolean[] bits(byte[] reply, int quantity) {
        boolean[] values = new boolean[quantity];
        for (int i = 0; reply != null && i < quantity; i++) {
            // reply[0] is the function and reply[1] the byte count, so data starts at 2: coil 9 is
            // bit 1 of reply[3].
            values[i] = (reply[2 + i / 8] & (1 << (i % 8))) != 0;
        }
        return values;
    }

    /** Registers of a read reply, 0 to 65535 each; all 0 for no reply. */
    static int[] registers(byte[] reply, int quantity) {
        int[] values = new int[quantity];
        for (int i = 0; reply != null && i < quantity; i++) {
            // Masking with 0xFF stops sign extension: bytes 0x12 and 0x34 give 4660, and 0xFF 0xFF
            // gives 65535, not -1.
            values[i] = ((reply[2 + 2 * i] & 0xFF) << 8) | (reply[3 + 2 * i] & 0xFF);
        }
        return values;
    }

    /**
     * Codes without a text here, such as 5, give their number.
     */
    static String exceptionMessage(int code) {
        switch (code) {
            case 1:
                return "Illegal function";
            case 2:
                return "Illegal data address";
            case 3:
                return "Illegal data value";
            case 4:
                return "Slave device failure";
            case 6:
                return "Slave device busy";
            default:
                return "Modbus exception code " + code;
        }
    }
}
