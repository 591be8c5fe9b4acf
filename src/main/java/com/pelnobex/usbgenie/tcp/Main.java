/*
 * Opens a telnet session to a relay board, answers its login prompts, then switches relay channels
 * 0 through 6 on by sending one text command per channel. Each login step pauses briefly, reads at
 * most 256 bytes, and writes a CR LF terminated reply only when the expected prompt text is in
 * what was read. The text read at each step is appended to a local string. The relay commands are
 * written after the login exchange, and no replies to them are read.
 */
package com.pelnobex.usbgenie.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.telnet.TelnetClient;

public class Main {

    /**
     * Entry point; the only argument used is an optional host name or address in the first
     * position.
     */
    public static void main(String[] arg) throws IOException, InterruptedException{


        TelnetClient tc = null;

        tc =  new TelnetClient();
        // Port 23 is the standard telnet port; the board's host is the first argument, and the
        // fixed address is used when no argument is given.
        tc.connect(arg.length > 0 ? arg[0] : "192.168.5.148", 23);

        // Prints true once connect has returned without throwing.
        System.out.println(tc.isConnected());

        OutputStream outstr = tc.getOutputStream();
        InputStream intstr = tc.getInputStream();

        // The pause gives the board's greeting time to arrive, because the single read below
        // returns only the bytes already available.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (tc != null)
        {
            byte[] data = new byte[256];

            // One read of at most 256 bytes; the prompt check below sees only what this call
            // returned.
            int bytes =  intstr.read(data, 0, data.length);
            String responseData = new String(data, 0, bytes);
            String result = responseData;

            // The match includes the trailing space, so a prompt sent without it gets no reply.
            if (responseData.contains("User Name: ")) {
                String user = "admin";
                // Each line ends with CR LF, the telnet line ending.
                data = new String(user+"\r\n").getBytes("UTF-8");
                outstr.write(data,0, data.length);
                outstr.flush();
            }


            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            data = new byte[256];

            // After the user name is sent, this read should hold the password prompt.
            bytes =  intstr.read(data, 0, data.length);
            responseData = new String(data, 0, bytes);
            result += responseData;

            if (responseData.contains("Password: ")) {
                String passwd = "admin";
                data = new String(passwd+"\r\n").getBytes("UTF-8");
                outstr.write(data,0, data.length);
                outstr.flush();
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            data = new byte[256];

            // Picks up whatever the board sends after the password, before any command is issued.
            bytes =  intstr.read(data, 0, data.length);
            responseData = new String(data, 0, bytes);
            result += responseData;
        }


            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }



        byte[] data = new byte[256];

        {
            // Commands for channels 0 to 6 are sent in order, and only the first one is followed
            // by a 10 ms pause.
            data = new String("relay on 0"+"\r\n").getBytes("UTF-8");
            outstr.write(data,0, data.length);
            outstr.flush();

            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
            }

            // The new 256-byte buffer is replaced at once, so only the encoded command bytes are
            // written.
            data = new byte[256];
            data = new String("relay on 1"+"\r\n").getBytes("UTF-8");
            outstr.write(data,0, data.length);
            outstr.flush();


            data = new byte[256];
            data = new String("relay on 2"+"\r\n").getBytes("UTF-8");
            outstr.write(data,0, data.length);
            outstr.flush();

            data = new byte[256];
            data = new String("relay on 3"+"\r\n").getBytes("UTF-8");
            outstr.write(data,0, data.length);
            outstr.flush();

            data = new byte[256];
            data = new String("relay on 4"+"\r\n").getBytes("UTF-8");
            outstr.write(data,0, data.length);
            outstr.flush();


            data = new byte[256];
            data = new String("relay on 5"+"\r\n").getBytes("UTF-8");
            outstr.write(data,0, data.length);
            outstr.flush();


            data = new byte[256];
            data = new String("relay on 6"+"\r\n").getBytes("UTF-8");
            outstr.write(data,0, data.length);
            outstr.flush();
        }

    }

}
