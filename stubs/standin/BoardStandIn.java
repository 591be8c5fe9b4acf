/*
 * Stand-in for the IO boards this program talks to: the USB GPIO/relay modules (text commands on
 * a serial port), the Ethernet and Wifi modules (telnet on port 23) and the Modbus boards (Modbus
 * RTU on the serial port, Modbus TCP on port 502). It is not a rebuilt board, only enough of one
 * for the program's own code to run against it on this machine, on 127.0.0.1 only.
 *
 * One board state is shared by all three transports:
 * - outputs: the output level per channel ("gpio set/clear N", coil writes), read by "gpio read N"
 *   and as Modbus discrete inputs (an output that is set reads 1);
 * - relays: the relay state per channel ("relay on/off N", coil writes), read as Modbus coils;
 * - adc: the ADC value per channel (--adc N=V), read by "adc read N" and as input registers;
 * - holding registers: 8050 holds the low 16 bits of the user id, 8051 the high 16 bits
 *   (12345678 = 0x00BC614E gives 8050 = 24910, 8051 = 188); 8100 holds the slave id.
 * The program switches both GPO and relay rows of a Modbus board with single coil writes at the
 * row's channel and reads GPI rows as discrete inputs, so here a coil write sets the relay and the
 * output of that channel together: coils read the relay table, discrete inputs the output table.
 *
 * The serial side is a pseudo-terminal made by socat (Debian package "socat"), linked at the
 * --serial path and bridged to a loopback socket of this class. On it, bytes that begin with the
 * slave id (or any byte that is not text) and make a complete RTU frame with a valid CRC for a
 * known function are Modbus RTU; everything else is text, one command per CR or LF.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BoardStandIn {

    /** Size of the coil, discrete input and input register tables: every board's channels fit. */
    static final int CHANNELS = 100;
    /** Size of the holding register table, so that 8050, 8051 and 8100 fit. */
    static final int REGISTERS = 10000;
    static final int USER_ID_LOW = 8050, USER_ID_HIGH = 8051, SLAVE_ID = 8100;

    private final boolean[] outputs = new boolean[CHANNELS];
    private final boolean[] relays = new boolean[CHANNELS];
    private final int[] adc = new int[CHANNELS];
    private final int[] holding = new int[REGISTERS];
    private String userName = "admin";
    private String password = "admin";

    private String serialPath = "/tmp/ttyCOM1";
    private String host = "127.0.0.1";
    private int telnetPort = 23;
    private int modbusPort = 502;

    private final Set<Socket> sockets = new HashSet<>();
    private ServerSocket telnetServer, modbusServer;
    private Process socat;
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        BoardStandIn board = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(board::stop));
        System.out.println("Board stand-in: serial " + board.serialPath + ", telnet " + board.host + ":" + board.telnetPort
                + ", Modbus TCP " + board.host + ":" + board.modbusPort + ", user id " + board.getUserId() + ", slave id " + board.getSlaveId());
        Thread.currentThread().join();
    }

    /** Starts all transports on daemon threads and returns once the link exists and both sockets listen. */
    public static BoardStandIn start(String... args) throws Exception {
        BoardStandIn board = new BoardStandIn();
        board.setUserId(12345678);
        board.holding[SLAVE_ID] = 1;
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + option);
            }
            String value = args[++i];
            switch (option) {
                case "--serial": board.serialPath = value; break;
                case "--host": board.host = value; break;
                case "--telnet-port": board.telnetPort = Integer.parseInt(value); break;
                case "--modbus-port": board.modbusPort = Integer.parseInt(value); break;
                case "--user": board.userName = value; break;
                case "--password": board.password = value; break;
                case "--user-id":
                    if (!value.matches("[0-9]{1,8}")) {
                        throw new IllegalArgumentException("--user-id takes up to 8 digits: " + value);
                    }
                    board.setUserId(Integer.parseInt(value));
                    break;
                case "--slave-id":
                    int id = Integer.parseInt(value);
                    if (id < 1 || id > 247) {
                        throw new IllegalArgumentException("--slave-id takes 1 to 247: " + value);
                    }
                    board.holding[SLAVE_ID] = id;
                    break;
                case "--adc":
                    String[] pair = value.split("=");
                    board.adc[Integer.parseInt(pair[0].trim())] = Integer.parseInt(pair[1].trim()) & 0xFFFF;
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + option);
            }
        }
        // Runs the reply code once, so the first real reply is not slowed by class loading: the
        // program reads 10 ms after it writes.
        board.command("id get");
        board.command("adc read 0");
        board.modbus(new byte[] {3, 0, 0, 0, 1});
        if (!InetAddress.getByName(board.host).isLoopbackAddress()) {
            throw new IllegalArgumentException("--host must be a loopback address: " + board.host);
        }
        try {
            board.telnetServer = board.listen(board.telnetPort);
            board.modbusServer = board.listen(board.modbusPort);
            board.acceptLoop(board.telnetServer, true);
            board.acceptLoop(board.modbusServer, false);
            if (!board.serialPath.equals("none")) {
                board.startSerial();
            }
        } catch (Exception e) {
            board.stop();
            throw e;
        }
        return board;
    }

    /** Closes the sockets, stops socat and removes the serial link. */
    public void stop() {
        running = false;
        Socket[] open;
        synchronized (sockets) {
            open = sockets.toArray(new Socket[0]);
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
        try {
            if (telnetServer != null) {
                telnetServer.close();
            }
            if (modbusServer != null) {
                modbusServer.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        if (socat != null) {
            socat.destroy();
            try {
                socat.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                Path link = Paths.get(serialPath);
                if (Files.isSymbolicLink(link)) {
                    Files.delete(link);
                }
            } catch (IOException e) {
                // the link stays
            }
        }
    }

    public synchronized boolean getOutput(int ch) { return outputs[ch]; }
    public synchronized void setOutput(int ch, boolean on) { outputs[ch] = on; }
    public synchronized boolean getRelay(int ch) { return relays[ch]; }
    public synchronized void setRelay(int ch, boolean on) { relays[ch] = on; }
    public synchronized int getAdc(int ch) { return adc[ch]; }
    public synchronized void setAdc(int ch, int value) { adc[ch] = value & 0xFFFF; }
    public synchronized String getUserName() { return userName; }
    public synchronized String getPassword() { return password; }
    public synchronized int getSlaveId() { return holding[SLAVE_ID]; }
    public synchronized int getRegister(int address) { return holding[address]; }

    public synchronized String getUserId() {
        return String.format("%08d", ((long) holding[USER_ID_HIGH] << 16) | holding[USER_ID_LOW]);
    }

    private synchronized void setUserId(int id) {
        holding[USER_ID_LOW] = id & 0xFFFF;
        holding[USER_ID_HIGH] = id >>> 16;
    }

    // ---- text commands, shared by the serial side and telnet ----

    /** Runs one text command: the value for a read, "" for a set, null for a command it does not know. */
    synchronized String command(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String verb = w.length >= 2 ? w[0] + " " + w[1] : line.trim();
        if (verb.equals("id get") && w.length == 2) {
            return getUserId();
        }
        if (verb.equals("id set") && w.length == 3 && w[2].matches("[0-9]{1,8}")) {
            setUserId(Integer.parseInt(w[2]));
            return "";
        }
        if (verb.equals("usr set") && w.length == 3) {
            userName = w[2];
            return "";
        }
        if (verb.equals("pass set") && w.length == 3) {
            password = w[2];
            return "";
        }
        int ch = w.length == 3 ? channel(w[2]) : -1;
        if (ch < 0) {
            return null;
        }
        switch (verb) {
            case "gpio set": outputs[ch] = true; return "";
            case "gpio clear": outputs[ch] = false; return "";
            case "gpio read": return outputs[ch] ? "1" : "0";
            case "relay on": relays[ch] = true; return "";
            case "relay off": relays[ch] = false; return "";
            case "adc read": return String.valueOf(adc[ch]);
            default: return null;
        }
    }

    /** Channel as the program sends it: "0".."9", a letter (char) (55 + N) for 10 and up, or "05", "12". */
    static int channel(String s) {
        int ch = -1;
        if (s.length() == 1) {
            char c = s.charAt(0);
            ch = c >= '0' && c <= '9' ? c - '0' : c - 55;
        } else if (s.matches("[0-9]{2,3}")) {
            ch = Integer.parseInt(s);
        }
        return ch >= 0 && ch < CHANNELS ? ch : -1;
    }

    // ---- Modbus, shared by RTU and TCP ----

    /** Answers one request PDU (function code and data) with a reply PDU, exception replies included. */
    synchronized byte[] modbus(byte[] p) {
        int fc = p[0] & 0xFF;
        if (fc < 1 || fc > 6 && fc != 0x0F && fc != 0x10) {
            return exception(fc, 1);
        }
        if (p.length < 5) {
            return exception(fc, 3);
        }
        int a = u16(p, 1), q = u16(p, 3);
        switch (fc) {
            case 1:
            case 2: {
                if (q < 1 || q > 2000) {
                    return exception(fc, 3);
                }
                if (a + q > CHANNELS) {
                    return exception(fc, 2);
                }
                boolean[] table = fc == 1 ? relays : outputs;
                byte[] r = new byte[2 + (q + 7) / 8];
                r[0] = (byte) fc;
                r[1] = (byte) (r.length - 2);
                for (int i = 0; i < q; i++) {
                    if (table[a + i]) {
                        r[2 + i / 8] |= 1 << (i % 8);
                    }
                }
                return r;
            }
            case 3:
            case 4: {
                int[] table = fc == 3 ? holding : adc;
                if (q < 1 || q > 125) {
                    return exception(fc, 3);
                }
                if (a + q > table.length) {
                    return exception(fc, 2);
                }
                byte[] r = new byte[2 + 2 * q];
                r[0] = (byte) fc;
                r[1] = (byte) (2 * q);
                for (int i = 0; i < q; i++) {
                    r[2 + 2 * i] = (byte) (table[a + i] >> 8);
                    r[3 + 2 * i] = (byte) table[a + i];
                }
                return r;
            }
            case 5:
                if (q != 0xFF00 && q != 0) {
                    return exception(fc, 3);
                }
                if (a >= CHANNELS) {
                    return exception(fc, 2);
                }
                relays[a] = outputs[a] = q != 0;
                return Arrays.copyOf(p, 5);
            case 6:
                if (a >= REGISTERS) {
                    return exception(fc, 2);
                }
                if (a == SLAVE_ID && (q < 1 || q > 247)) {
                    return exception(fc, 3);
                }
                holding[a] = q;
                return Arrays.copyOf(p, 5);
            case 0x0F: {
                int n = (q + 7) / 8;
                if (q < 1 || q > 1968 || p.length < 6 + n || (p[5] & 0xFF) != n) {
                    return exception(fc, 3);
                }
                if (a + q > CHANNELS) {
                    return exception(fc, 2);
                }
                for (int i = 0; i < q; i++) {
                    relays[a + i] = outputs[a + i] = (p[6 + i / 8] >> (i % 8) & 1) != 0;
                }
                return Arrays.copyOf(p, 5);
            }
            default: {
                if (q < 1 || q > 123 || p.length < 6 + 2 * q || (p[5] & 0xFF) != 2 * q) {
                    return exception(fc, 3);
                }
                if (a + q > REGISTERS) {
                    return exception(fc, 2);
                }
                if (a <= SLAVE_ID && SLAVE_ID < a + q) {
                    int id = u16(p, 6 + 2 * (SLAVE_ID - a));
                    if (id < 1 || id > 247) {
                        return exception(fc, 3);
                    }
                }
                for (int i = 0; i < q; i++) {
                    holding[a + i] = u16(p, 6 + 2 * i);
                }
                return Arrays.copyOf(p, 5);
            }
        }
    }

    static byte[] exception(int fc, int code) {
        return new byte[] {(byte) (fc | 0x80), (byte) code};
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }

    /** CRC-16 of Modbus RTU: polynomial 0xA001, start 0xFFFF; sent low byte first. */
    static int crc(byte[] b, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    static boolean crcOk(byte[] b, int n) {
        int c = crc(b, n - 2);
        return (b[n - 2] & 0xFF) == (c & 0xFF) && (b[n - 1] & 0xFF) == c >>> 8;
    }

    // ---- serial side: socat pty <-> loopback socket ----

    private void startSerial() throws IOException, InterruptedException {
        Path link = Paths.get(serialPath);
        if (Files.isSymbolicLink(link)) {
            Files.delete(link);
        }
        // A lock that RXTX left for an earlier link of this name would fail the first open.
        Files.deleteIfExists(Paths.get("/var/lock/LCK.." + link.getFileName()));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            server.setSoTimeout(10000);
            try {
                socat = new ProcessBuilder("socat", "PTY,link=" + serialPath + ",raw,echo=0",
                        "TCP:" + host + ":" + server.getLocalPort()).inheritIO().start();
            } catch (IOException e) {
                throw new IOException("cannot run socat (Debian package socat): " + e.getMessage(), e);
            }
            Socket s = server.accept();
            track(s);
            daemon(() -> serial(s));
        }
        for (int i = 0; i < 100 && !Files.exists(link); i++) {
            Thread.sleep(50);
        }
        if (!Files.exists(link)) {
            throw new IOException("socat made no link at " + serialPath);
        }
    }

    private void serial(Socket s) {
        byte[] buf = new byte[4096];
        int len = 0;
        try {
            s.setSoTimeout(100);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (running) {
                boolean idle = false;
                try {
                    int n = in.read(buf, len, buf.length - len);
                    if (n < 0) {
                        break;
                    }
                    len += n;
                } catch (SocketTimeoutException e) {
                    idle = true;
                }
                int used;
                while (len > 0 && (used = serialInput(buf, len, idle, out)) > 0) {
                    System.arraycopy(buf, used, buf, 0, len - used);
                    len -= used;
                }
                if (len == buf.length) {
                    len = 0;
                }
            }
        } catch (IOException e) {
            // link closed
        } finally {
            closeQuietly(s);
        }
    }

    /**
     * Handles what starts at buf[0]: an RTU frame, a stray byte or a text line. Returns the number
     * of bytes used, or 0 to wait for more. idle means no byte came for 100 ms.
     */
    private int serialInput(byte[] buf, int len, boolean idle, OutputStream out) throws IOException {
        int b0 = buf[0] & 0xFF;
        boolean text = b0 >= 0x20 && b0 < 0x7F || b0 == '\r' || b0 == '\n';
        // Frames are told apart by their first byte and a valid CRC, not by the silence of 3.5
        // characters that ends a Modbus RTU frame.
        if (b0 == getSlaveId() || !text) {
            int n = rtuLength(buf, len, text);
            if (n > 0) {
                // a frame for another slave id gets no reply
                if (b0 == getSlaveId()) {
                    byte[] reply = modbus(Arrays.copyOfRange(buf, 1, n - 2));
                    byte[] frame = new byte[reply.length + 3];
                    frame[0] = (byte) b0;
                    System.arraycopy(reply, 0, frame, 1, reply.length);
                    int c = crc(frame, frame.length - 2);
                    frame[frame.length - 2] = (byte) c;
                    frame[frame.length - 1] = (byte) (c >>> 8);
                    out.write(frame);
                    out.flush();
                }
                return n;
            }
            if (n < 0 && !idle) {
                return 0;
            }
            if (!text) {
                return 1;
            }
        }
        for (int i = 0; i < len; i++) {
            if (buf[i] == '\r' || buf[i] == '\n') {
                StringBuilder line = new StringBuilder();
                for (int k = 0; k < i; k++) {
                    if (buf[k] >= 0x20 && buf[k] < 0x7F) {
                        line.append((char) buf[k]);
                    }
                }
                // An empty line (the second CR of "id get\r\r", the LF of CR LF) gets no reply, so
                // no stray prompt is left in front of the next answer.
                if (line.toString().trim().length() > 0) {
                    String value = command(line.toString());
                    String reply = line + (value == null ? "\n\rERROR" : value.isEmpty() ? "" : "\n\r" + value) + "\n\r>";
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Length of the RTU frame at the start of buf: above 0 for a complete frame with a valid CRC,
     * 0 for no frame, below 0 while more bytes could complete one.
     */
    static int rtuLength(byte[] buf, int len, boolean text) {
        if (len < 2) {
            return -1;
        }
        int fc = buf[1] & 0xFF;
        int n;
        if (fc >= 1 && fc <= 6) {
            n = 8;
        } else if (fc == 0x0F || fc == 0x10) {
            if (len < 7) {
                return -1;
            }
            n = 9 + (buf[6] & 0xFF);
        } else {
            // unknown function: the shortest run that ends in a valid CRC, answered "illegal function"
            for (n = 4; n <= len; n++) {
                if (crcOk(buf, n)) {
                    return n;
                }
            }
            return text ? 0 : -1;
        }
        if (len < n) {
            return -1;
        }
        return crcOk(buf, n) ? n : 0;
    }

    // ---- telnet ----

    private void telnet(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        send(out, "User Name: ");
        String user = readLine(in);
        if (user == null) {
            return;
        }
        send(out, "Password: ");
        String pass = readLine(in);
        if (pass == null || !user.trim().equals(getUserName()) || !pass.trim().equals(getPassword())) {
            send(out, "\r\nLogin incorrect\r\n");
            return;
        }
        send(out, "\r\n>");
        String line;
        while ((line = readLine(in)) != null) {
            String value = command(line);
            // No echo: a read answers its value first, a set only the prompt.
            send(out, value == null ? "ERROR\r\n>" : value.isEmpty() ? ">" : value + "\r\n>");
        }
    }

    /** Reads one non-empty line ending in CR or LF, leaving out telnet negotiation (IAC ...). */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 255) {
                int cmd = in.read();
                if (cmd >= 251 && cmd <= 254) {
                    in.read();
                } else if (cmd == 250) {
                    int prev = 0;
                    while ((b = in.read()) >= 0 && !(prev == 255 && b == 240)) {
                        prev = b;
                    }
                }
            } else if (b == '\r' || b == '\n') {
                if (line.length() > 0) {
                    return line.toString();
                }
            } else if (b >= 0x20 && b < 0x7F) {
                line.append((char) b);
            }
        }
        return null;
    }

    // ---- Modbus TCP ----

    private void modbusTcp(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        while (true) {
            int transaction = in.readUnsignedShort();
            int protocol = in.readUnsignedShort();
            int length = in.readUnsignedShort();
            if (protocol != 0 || length < 2 || length > 254) {
                return;
            }
            int unit = in.readUnsignedByte();
            byte[] request = new byte[length - 1];
            in.readFully(request);
            // The unit id is not checked: a Modbus TCP server answers whatever unit it is sent.
            byte[] reply = modbus(request);
            byte[] frame = new byte[7 + reply.length];
            frame[0] = (byte) (transaction >> 8);
            frame[1] = (byte) transaction;
            frame[4] = (byte) ((reply.length + 1) >> 8);
            frame[5] = (byte) (reply.length + 1);
            frame[6] = (byte) unit;
            System.arraycopy(reply, 0, frame, 7, reply.length);
            out.write(frame);
            out.flush();
        }
    }

    // ---- sockets and threads ----

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        return server;
    }

    private void acceptLoop(ServerSocket server, boolean telnet) {
        daemon(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    track(s);
                    daemon(() -> {
                        try {
                            if (telnet) {
                                telnet(s);
                            } else {
                                modbusTcp(s);
                            }
                        } catch (IOException e) {
                            // client gone
                        } finally {
                            closeQuietly(s);
                        }
                    });
                } catch (IOException e) {
                    return; // server closed by stop()
                }
            }
        });
    }

    private void track(Socket s) {
        synchronized (sockets) {
            sockets.add(s);
        }
    }

    private void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (sockets) {
            sockets.remove(s);
        }
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "board-stand-in");
        t.setDaemon(true);
        t.start();
    }
}
