/*
 * Accepts connections on the kernel's server socket and turns a one-character code sent over each
 * into a kernel or GUI action. The run loop blocks on accept, gives each connection a new thread
 * running the inner handler, and waits again, so one slow client doesn't stall others. The handler
 * reads one character, matches it against the command constants and calls the kernel singleton.
 */
package com.quavovel.kernel;

import com.quavovel.common.Parameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Listens to the kernel port and reacts on messages received through it
 */
public class SocketListener implements Runnable {

    static Logger logger = Logger.getLogger(SocketListener.class.getName());

    private ServerSocket sock = null;

    // Shuts down the kernel and exits
    public final static int SHUTDOWN = 1;
    // Show the GUI
    public final static int SHOW_GUI = 2;
    // Hide the GUI
    public final static int HIDE_GUI = 3;
    // Show the about box
    public final static int SHOW_ABOUT = 4;

    public SocketListener(ServerSocket sock) {
        logger.warn("Initializing kernel socket listener");

        this.sock = sock;
    }

    public void run() {

        Socket conn = null;

        // Never returns: an accept failure is only logged and the loop tries again.
        while (true) {
            logger.warn("Waiting for a connection to kernel socket.");

            try {
                conn = sock.accept();

                Thread t = new Thread(new SocketHandler(conn));
                t.start();

                logger.warn("Received a kernel socket connection");

            } catch (IOException ioe) {
                logger.warn("Error accepting socket connections:" + ioe.getMessage());
            }
        }
    }

    public class SocketHandler implements Runnable {

        private Socket connection = null;

        public SocketHandler(Socket s) {
            connection = s;
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // read returns one decoded character as an int, so a client sends the code as the
                // character with that value, e.g. byte 2 for SHOW_GUI; -1 at end of stream or any
                // value outside 1 to 4 matches no branch and is ignored.
                int input = in.read();
                logger.warn("Got input from socket: " + input);

                if (input == SHUTDOWN) {
                    Kernel.getInstance().shutdown();
                    // Ends the whole JVM with status 0 once the kernel has shut down.
                    System.exit(0);
                } else if (input == SHOW_GUI) {
                    if (Kernel.getInstance().getGUI() != null) {

                        // Boolean.valueOf is true only for "true" in any case, so a configured
                        // value such as "yes" disables showing; an unset parameter allows it.
                        Boolean canShowGUI = Boolean.valueOf(Parameters.getInstance().getParam(
                                "kernel.ServerSocket.AllowShowGUI", "true"));

                        if (canShowGUI.booleanValue()) {

                            Kernel.getInstance().getGUI().setVisible(true);
                            // Brings the window forward even if it was already visible.
                            Kernel.getInstance().getGUI().toFront();
                        } else {
                            logger.error("GUI showing disabled");
                            logger.debug("Parameter set to "
                                    + Parameters.getInstance().getParam("kernel.ServerSocket.AllowShowGUI", "true"));
                        }
                    }
                } else if (input == HIDE_GUI) {
                    if (Kernel.getInstance().getGUI() != null) {
                        Kernel.getInstance().getGUI().setVisible(false);
                    }
                } else if (input == SHOW_ABOUT) {
                    if (Kernel.getInstance().getGUI() != null) {
                        Kernel.getInstance().getGUI().createAboutWindow();
                    }
                }
            } catch (IOException ioe) {
                logger.fatal("I/O Error reading from the socket.");
            }

        }

    }

}
