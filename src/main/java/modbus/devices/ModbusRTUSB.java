package modbus.devices;

import gpio.deviceinfo.DeviceinfoController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Modbus RTU master on a serial port that DeviceinfoController has already opened. The last
 * argument of every call is the key of that port: the request goes out on
 * DeviceinfoController.outsList.get(key) and the reply is read from
 * DeviceinfoController.insList.get(key). This class opens no port of its own.
 *
 * A frame is slave address, function, data and CRC-16 (polynomial 0xA001, start 0xFFFF, low byte
 * first). A Modbus exception reply, or arguments outside the Modbus limits, set status to a
 * readable message and the read methods then return an array of the requested length filled with
 * false/0. A good reply sets status back to null. No reply in time, a bad CRC or a reply that
 * does not belong to the request is an IOException.
 */
public class ModbusRTUSB {

    /** Milliseconds allowed for the whole reply to arrive after the request is sent. */
    private static final int RESPONSE_TIMEOUT = 1500;

    /** Slave address put in each request. */
    public byte unitIdentifier = 1;

    /** Message of the last Modbus exception reply, or null after a good reply. */
    public String status;

    /** Function 0x01. */
    public boolean[] ReadCoils(int startingAddress, int quantity, String key) throws IOException {
        return readBits(0x01, startingAddress, quantity, key);
    }

    /** Function 0x02. */
    public boolean[] ReadDiscreteInputs(int startingAddress, int quantity, String key) throws IOException {
        return readBits(0x02, startingAddress, quantity, key);
    }

    /** Function 0x03. Values are unsigned, 0 to 65535. */
    public int[] ReadHoldingRegisters(int startingAddress, int quantity, String key) throws IOException {
        return readRegisters(0x03, startingAddress, quantity, key);
    }

    /** Function 0x04. Values are unsigned, 0 to 65535. */
    public int[] ReadInputRegisters(int startingAddress, int quantity, String key) throws IOException {
        return readRegisters(0x04, startingAddress, quantity, key);
    }

    /** Function 0x05. */
    public void WriteSingleCoil(int startingAddress, boolean value, String key) throws IOException {
        if (!checkAddress(startingAddress, 1)) {
            return;
        }
        byte[] pdu = {0x05, hi(startingAddress), lo(startingAddress), (byte) (value ? 0xFF : 0x00), 0x00};
        byte[] reply = transact(pdu, key);
        if (reply != null) {
            checkEcho(pdu, reply);
        }
    }

    /** Function 0x06. The value is sent as 16 bits; -32768 to 65535 are accepted. */
    public void WriteSingleRegister(int startingAddress, int value, String key) throws IOException {
        if (!checkAddress(startingAddress, 1) || !checkValue(value)) {
            return;
        }
        byte[] pdu = {0x06, hi(startingAddress), lo(startingAddress), hi(value), lo(value)};
        byte[] reply = transact(pdu, key);
        if (reply != null) {
            checkEcho(pdu, reply);
        }
    }

    /** Function 0x0F, one coil per array element from the starting address. */
    public void WriteMultipleCoils(int startingAddress, boolean[] values, String key) throws IOException {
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
        byte[] reply = transact(pdu, key);
        if (reply != null) {
            checkEcho(pdu, reply);
        }
    }

    /** Function 0x10, one register per array element from the starting address. */
    public void WriteMultipleRegisters(int startingAddress, int[] values, String key) throws IOException {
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
        byte[] reply = transact(pdu, key);
        if (reply != null) {
            checkEcho(pdu, reply);
        }
    }

    /** Switches the relay at that coil address on or off (function 0x05). */
    public void relayONANDOFF(int startingAddress, boolean on, String key) throws IOException {
        WriteSingleCoil(startingAddress, on, key);
    }

    private boolean[] readBits(int function, int startingAddress, int quantity, String key) throws IOException {
        boolean[] values = new boolean[Math.max(quantity, 0)];
        if (!checkQuantity(quantity, 2000) || !checkAddress(startingAddress, quantity)) {
            return values;
        }
        byte[] reply = transact(new byte[]{(byte) function, hi(startingAddress), lo(startingAddress), hi(quantity), lo(quantity)}, key);
        if (reply == null) {
            return values;
        }
        if ((reply[1] & 0xFF) != (quantity + 7) / 8) {
            throw new IOException("Reply to function " + function + " has the wrong byte count");
        }
        for (int i = 0; i < quantity; i++) {
            values[i] = (reply[2 + i / 8] & (1 << (i % 8))) != 0;
        }
        return values;
    }

    private int[] readRegisters(int function, int startingAddress, int quantity, String key) throws IOException {
        int[] values = new int[Math.max(quantity, 0)];
        if (!checkQuantity(quantity, 125) || !checkAddress(startingAddress, quantity)) {
            return values;
        }
        byte[] reply = transact(new byte[]{(byte) function, hi(startingAddress), lo(startingAddress), hi(quantity), lo(quantity)}, key);
        if (reply == null) {
            return values;
        }
        if ((reply[1] & 0xFF) != 2 * quantity) {
            throw new IOException("Reply to function " + function + " has the wrong byte count");
        }
        for (int i = 0; i < quantity; i++) {
            values[i] = ((reply[2 + 2 * i] & 0xFF) << 8) | (reply[3 + 2 * i] & 0xFF);
        }
        return values;
    }

    /**
     * Sends one request on the port of key and returns the reply without slave address and CRC
     * (function code first). Returns null, with status set, when the slave answered with a Modbus
     * exception, and also after a write to the broadcast address 0, which gets no reply.
     */
    private byte[] transact(byte[] pdu, String key) throws IOException {
        DataOutputStream out = DeviceinfoController.outsList.get(key);
        DataInputStream in = DeviceinfoController.insList.get(key);
        if (out == null || in == null) {
            throw new IOException("No open serial connection for " + key);
        }
        int unit = unitIdentifier & 0xFF;
        int function = pdu[0] & 0xFF;
        byte[] frame = new byte[pdu.length + 3];
        frame[0] = (byte) unit;
        System.arraycopy(pdu, 0, frame, 1, pdu.length);
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);

        // One request at a time per port: the polling threads and the UI share these streams.
        synchronized (out) {
            // Bytes already waiting (a late reply, text from an earlier command) belong to no
            // request.
            byte[] skip = new byte[256];
            while (in.available() > 0) {
                if (in.read(skip, 0, Math.min(skip.length, in.available())) <= 0) {
                    break;
                }
            }
            if (unit == 0 && function <= 0x04) {
                status = "Slave address 0 is the broadcast address, which no slave answers";
                return null;
            }
            out.write(frame, 0, frame.length);
            out.flush();
            if (unit == 0) {
                // A broadcast write gets no reply.
                status = null;
                return null;
            }

            // The longest reply: address, function, byte count 255, data, CRC.
            byte[] reply = new byte[260];
            int count = 0;
            // 2 until the function code is known, then the length of the whole frame.
            int needed = 2;
            long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT;
            while (count < needed) {
                if (System.currentTimeMillis() > deadline) {
                    status = "No reply from slave " + unit + " within " + RESPONSE_TIMEOUT + " ms";
                    throw new IOException(status + (count > 0 ? " (" + count + " bytes of a reply received)" : ""));
                }
                int available = in.available();
                int read = 0;
                if (available > 0) {
                    read = in.read(reply, count, Math.min(available, needed - count));
                }
                if (read <= 0) {
                    // Nothing there yet; the serial stream gives 0, -1 or nothing until it is.
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while waiting for the reply", ex);
                    }
                    continue;
                }
                count += read;
                // Drop leading bytes until the frame starts with this slave and this function.
                int start = 0;
                while (start < count && !(reply[start] == (byte) unit
                        && (start + 1 >= count || (reply[start + 1] & 0x7F) == function))) {
                    start++;
                }
                if (start > 0) {
                    System.arraycopy(reply, start, reply, 0, count - start);
                    count -= start;
                }
                if (count >= 2) {
                    if ((reply[1] & 0x80) != 0) {
                        // address, function | 0x80, exception code, CRC
                        needed = 5;
                    } else if (function <= 0x04) {
                        // address, function, byte count, data, CRC
                        needed = count >= 3 ? 5 + (reply[2] & 0xFF) : 3;
                    } else {
                        // address, function, address, value or quantity, CRC
                        needed = 8;
                    }
                }
            }

            int crcReceived = (reply[needed - 2] & 0xFF) | ((reply[needed - 1] & 0xFF) << 8);
            if (crc16(reply, needed - 2) != crcReceived) {
                status = "CRC error in the reply from slave " + unit;
                throw new IOException(status);
            }
            if ((reply[1] & 0x80) != 0) {
                status = ModbusClient.exceptionMessage(reply[2] & 0xFF);
                return null;
            }
            status = null;
            byte[] result = new byte[needed - 3];
            System.arraycopy(reply, 1, result, 0, result.length);
            return result;
        }
    }

    /** CRC-16 of Modbus RTU over the first length bytes: polynomial 0xA001, start 0xFFFF. */
    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    /** Replies to functions 5, 6, 15 and 16 repeat the first five bytes of the request. */
    private void checkEcho(byte[] pdu, byte[] reply) throws IOException {
        for (int i = 0; i < 5; i++) {
            if (reply[i] != pdu[i]) {
                throw new IOException("Reply to function " + (pdu[0] & 0xFF) + " does not match the request");
            }
        }
    }

    private boolean checkQuantity(int quantity, int max) {
        if (quantity < 1 || quantity > max) {
            status = ModbusClient.exceptionMessage(3) + ": quantity must be 1 to " + max + ".";
            return false;
        }
        return true;
    }

    private boolean checkAddress(int startingAddress, int quantity) {
        if (startingAddress < 0 || startingAddress + quantity > 0x10000) {
            status = ModbusClient.exceptionMessage(2) + ": addresses must be 0 to 65535.";
            return false;
        }
        return true;
    }

    private boolean checkValue(int value) {
        if (value < -32768 || value > 65535) {
            status = ModbusClient.exceptionMessage(3) + ": register values must be 0 to 65535.";
            return false;
        }
        return true;
    }

    private static byte hi(int value) {
        return (byte) (value >> 8);
    }

    private static byte lo(int value) {
        return (byte) value;
    }
}
