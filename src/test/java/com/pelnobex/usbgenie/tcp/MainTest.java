package com.pelnobex.usbgenie.tcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.BoardStandIn;

class MainTest {

    @Test
    void logsInAndSwitchesRelaysZeroToSixOn() throws Exception {
        BoardStandIn board = BoardStandIn.start("--serial", "none");
        try {
            Main.main(new String[] {"127.0.0.1"});
            // Main returns once the last command is written; give the board a moment to run it.
            long end = System.currentTimeMillis() + 2000;
            // Relay 6 being on ends the wait early; after 2000 ms the asserts run anyway and name
            // the relay that failed.
            while (!board.getRelay(6) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            for (int ch = 0; ch <= 6; ch++) {
                assertTrue(board.getRelay(ch), "relay " + ch);
            }
            assertFalse(board.getRelay(7), "relay 7");
        } finally {
            board.stop();
        }
    }
}
