package modbus.devices;

import de.re.easymodbus.exceptions.ModbusException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Modbus TCP master over a plain socket. Each request is one MBAP header (transaction id,
 * protocol id 0, length, unit id) followed by the PDU; the reply is read whole by its MBAP length
 * and matched by transaction id and function code.
 *
 * A Modbus exception reply, or arguments outside the Modbus limits, set status to a readable
 * message and the read methods then return an array of the requested length filled with
 * false/0. A good reply sets status back to null. A reply that does not belong to the request is
 * a ModbusException; a lost or silent connection is an IOException.
 */
public class ModbusClient {

    /** Milliseconds allowed for the TCP connect. */
    private static final int CONNECT_TIMEOUT = 3000;

    /** Milliseconds allowed for a reply to arrive. */
    private static final int READ_TIMEOUT = 3000;

    /** Message of the last Modbus exception reply, or null after a good reply. */
    public String status;

    private final String ipAddress;
    private final int port;
    private byte unitIdentifier = 1;
    private int transactionIdentifier = 0;
    private volatile Socket socket;
    private DataInputStream in;
    private OutputStream out;

    public ModbusClient(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * Opens the connection. Every failure is an UnknownHostException (the address does not
     * resolve) or a SocketException (refused, unreachable or timed out), the two exceptions the
     * connect path of DeviceinfoController reports.
     */
    public synchronized void Connect() throws UnknownHostException, SocketException {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
        // getByName would take null or "" for the loopback address.
        if (ipAddress == null || ipAddress.trim().isEmpty()) {
            throw new UnknownHostException("No IP address given");
        }
        InetAddress address = InetAddress.getByName(ipAddress.trim());
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            s.setSoTimeout(READ_TIMEOUT);
            s.setTcpNoDelay(true);
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            socket = s;
        } catch (IOException ex) {
            try {
                s.close();
            } catch (IOException ex1) {
            }
            if (ex instanceof SocketException) {
                throw (SocketException) ex;
            }
            SocketException failure = new SocketException("Connection to " + ipAddress + ":" + port + " failed: " + ex.getMessage());
            failure.initCause(ex);
            throw failure;
        }
    }

    /**
     * Closes the connection. Not synchronized, so it also ends a request that is waiting for its
     * reply on another thread; that request then fails with a SocketException.
     */
    public void Disconnect() throws IOException {
        Socket s = socket;
        if (s != null) {
            s.close();
        }
    }

    /** Not synchronized, so the UI can ask while a polling thread waits for a reply. */
    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public synchronized void setUnitIdentifier(byte unitIdentifier) {
        this.unitIdentifier = unitIdentifier;
    }

    /** Function 0x01. */
    public synchronized boolean[] ReadCoils(int startingAddress, int quantity) throws ModbusException, IOException {
        return readBits(0x01, startingAddress, quantity);
    }

    /** Function 0x02. */
    public synchronized boolean[] ReadDiscreteInputs(int startingAddress, int quantity) throws ModbusException, IOException {
        return readBits(0x02, startingAddress, quantity);
    }

    /** Function 0x03. Values are unsigned, 0 to 65535. */
    public synchronized int[] ReadHoldingRegisters(int startingAddress, int quantity) throws ModbusException, IOException {
        return readRegisters(0x03, startingAddress, quantity);
    }

    /** Function 0x04. Values are unsigned, 0 to 65535. */
    public synchronized int[] ReadInputRegisters(int startingAddress, int quantity) throws ModbusException, IOException {
        return readRegisters(0x04, startingAddress, quantity);
    }

    /** Function 0x05. */
    public synchronized void WriteSingleCoil(int startingAddress, boolean value) throws ModbusException, IOException {
        if (!checkAddress(startingAddress, 1)) {
            return;
        }
        byte[] pdu = {0x05, hi(startingAddress), lo(startingAddress), (byte) (value ? 0xFF : 0x00), 0x00};
        byte[] reply = transact(pdu);
        if (reply != null) {
            checkEcho(pdu, reply);
        }
    }

    /** Function 0x06. The value is sent as 16 bits; -32768 to 65535 are accepted. */
    public synchronized void WriteSingleRegister(int startingAddress, int value) throws ModbusException, IOException {
        if (!checkAddress(startingAddress, 1) || !checkValue(value)) {
            return;
        }
        byte[] pdu = {0x06, hi(startingAddress), lo(startingAddress), hi(value), lo(value)};
        byte[] reply = transact(pdu);
        if (reply != null) {
            checkEcho(pdu, reply);
        }
    }

    /** Function 0x0F, one coil per array element from the starting address. */
    public synchronized void WriteMultipleCoils(int startingAddress, boolean[] values) throws ModbusException, IOException {
        int quantity = values == null ? 0 : values.length;
        if (!checkQuantity(quantity, 1968) || !checkAddress(startingAddress, quantity)) {
            return;
        }
        int byteCount = (quantity + 7) / 8;
        byte[] pdu = new byte[6 + byteCount];
        pdu[0] = 0x0F;
        pdu[1] = hi(startingAddress);
        pdu[2] = lo(startingAddress);
        pdu[3] = hi(quantity);
        pdu[4] = lo(quantity);
        pdu[5] = (byte) byteCount;
        for (int i = 0; i < quantity; i++) {
            if (values[i]) {
                pdu[6 + i / 8] |= (byte) (1 << (i % 8));
            }
        }
        byte[] reply = transact(pdu);
        if (reply != null) {
            checkEcho(pdu, reply);
        }
    }

    /** Function 0x10, one register per array element from the starting address. */
    public synchronized void WriteMultipleRegisters(int startingAddress, int[] values) throws ModbusException, IOException {
        int quantity = values == null ? 0 : values.length;
        if (!checkQuantity(quantity, 123) || !checkAddress(startingAddress, quantity)) {
            return;
        }
        for (int value : values) {
            if (!checkValue(value)) {
                return;
            }
        }
        byte[] pdu = new byte[6 + 2 * quantity];
        pdu[0] = 0x10;
        pdu[1] = hi(startingAddress);
        pdu[2] = lo(startingAddress);
        pdu[3] = hi(quantity);
        pdu[4] = lo(quantity);
        pdu[5] = (byte) (2 * quantity);
        for (int i = 0; i < quantity; i++) {
            pdu[6 + 2 * i] = hi(values[i]);
            pdu[7 + 2 * i] = lo(values[i]);
        }
        byte[] reply = transact(pdu);
        if (reply != null) {
            checkEcho(pdu, reply);
        }
    }

    private boolean[] readBits(int function, int startingAddress, int quantity) throws ModbusException, IOException {
        boolean[] values = new boolean[Math.max(quantity, 0)];
        if (!checkQuantity(quantity, 2000) || !checkAddress(startingAddress, quantity)) {
            return values;
        }
        byte[] reply = transact(new byte[]{(byte) function, hi(startingAddress), lo(startingAddress), hi(quantity), lo(quantity)});
        if (reply == null) {
            return values;
        }
        int byteCount = (quantity + 7) / 8;
        if (reply.length != 2 + byteCount || (reply[1] & 0xFF) != byteCount) {
            throw new ModbusException("Reply to function " + function + " has the wrong byte count");
        }
        for (int i = 0; i < quantity; i++) {
            values[i] = (reply[2 + i / 8] & (1 << (i % 8))) != 0;
        }
        return values;
    }

    private int[] readRegisters(int function, int startingAddress, int quantity) throws ModbusException, IOException {
        int[] values = new int[Math.max(quantity, 0)];
        if (!checkQuantity(quantity, 125) || !checkAddress(startingAddress, quantity)) {
            return values;
        }
        byte[] reply = transact(new byte[]{(byte) function, hi(startingAddress), lo(startingAddress), hi(quantity), lo(quantity)});
        if (reply == null) {
            return values;
        }
        int byteCount = 2 * quantity;
        if (reply.length != 2 + byteCount || (reply[1] & 0xFF) != byteCount) {
            throw new ModbusException("Reply to function " + function + " has the wrong byte count");
        }
        for (int i = 0; i < quantity; i++) {
            values[i] = ((reply[2 + 2 * i] & 0xFF) << 8) | (reply[3 + 2 * i] & 0xFF);
        }
        return values;
    }

    /**
     * Sends one request and returns the reply PDU (function code first). Returns null, with status
     * set, when the server answered with a Modbus exception.
     */
    private synchronized byte[] transact(byte[] pdu) throws ModbusException, IOException {
        if (!isConnected()) {
            throw new SocketException("Not connected to " + ipAddress + ":" + port);
        }
        // Bytes still waiting from an earlier request that timed out belong to no request.
        while (in.available() > 0) {
            in.skipBytes(in.available());
        }
        transactionIdentifier = (transactionIdentifier + 1) & 0xFFFF;
        int length = pdu.length + 1;
        byte[] frame = new byte[7 + pdu.length];
        frame[0] = hi(transactionIdentifier);
        frame[1] = lo(transactionIdentifier);
        frame[2] = 0;
        frame[3] = 0;
        frame[4] = hi(length);
        frame[5] = lo(length);
        frame[6] = unitIdentifier;
        System.arraycopy(pdu, 0, frame, 7, pdu.length);
        out.write(frame);
        out.flush();

        long deadline = System.currentTimeMillis() + READ_TIMEOUT;
        while (true) {
            byte[] header = new byte[7];
            try {
                in.readFully(header);
            } catch (SocketTimeoutException ex) {
                throw new SocketTimeoutException("No reply from " + ipAddress + ":" + port + " within " + READ_TIMEOUT + " ms");
            }
            int replyTransaction = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
            int protocol = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            int replyLength = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
            if (protocol != 0 || replyLength < 2 || replyLength > 254) {
                throw new ModbusException("Malformed Modbus TCP reply header");
            }
            byte[] reply = new byte[replyLength - 1];
            in.readFully(reply);
            if (replyTransaction != transactionIdentifier) {
                // A late reply to an earlier request: skip it and wait for ours.
                if (System.currentTimeMillis() > deadline) {
                    throw new SocketTimeoutException("No reply from " + ipAddress + ":" + port + " within " + READ_TIMEOUT + " ms");
                }
                continue;
            }
            int function = reply[0] & 0xFF;
            if (function == ((pdu[0] & 0xFF) | 0x80)) {
                if (reply.length < 2) {
                    throw new ModbusException("Malformed Modbus exception reply");
                }
                status = exceptionMessage(reply[1] & 0xFF);
                return null;
            }
            if (function != (pdu[0] & 0xFF)) {
                throw new ModbusException("Reply has function " + function + ", request had " + (pdu[0] & 0xFF));
            }
            status = null;
            return reply;
        }
    }

    /** Replies to functions 5, 6, 15 and 16 repeat the first five bytes of the request. */
    private static void checkEcho(byte[] pdu, byte[] reply) throws ModbusException {
        if (reply.length != 5) {
            throw new ModbusException("Reply to function " + (pdu[0] & 0xFF) + " has the wrong length");
        }
        for (int i = 0; i < 5; i++) {
            if (reply[i] != pdu[i]) {
                throw new ModbusException("Reply to function " + (pdu[0] & 0xFF) + " does not match the request");
            }
        }
    }

    private boolean checkQuantity(int quantity, int max) {
        if (quantity < 1 || quantity > max) {
            status = exceptionMessage(3) + ": quantity must be 1 to " + max + ".";
            return false;
        }
        return true;
    }

    private boolean checkAddress(int startingAddress, int quantity) {
        if (startingAddress < 0 || startingAddress + quantity > 0x10000) {
            status = exceptionMessage(2) + ": addresses must be 0 to 65535.";
            return false;
        }
        return true;
    }

    private boolean checkValue(int value) {
        if (value < -32768 || value > 65535) {
            status = exceptionMessage(3) + ": register values must be 0 to 65535.";
            return false;
        }
        return true;
    }

    /** Readable text for a Modbus exception code; ModbusRTUSB uses it too. */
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
            case 5:
                return "Acknowledge: the request takes long to process";
            case 6:
                return "Slave device busy";
            case 8:
                return "Memory parity error";
            case 10:
                return "Gateway path unavailable";
            case 11:
                return "Gateway target device failed to respond";
            default:
                return "Modbus exception code " + code;
        }
    }

    private static byte hi(int value) {
        return (byte) (value >> 8);
    }

    private static byte lo(int value) {
        return (byte) value;
    }
}
