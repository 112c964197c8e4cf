/*
 * Shows a five-line status window that is built and made visible in the constructor, with the user
 * label filled from the kernel's login. Each setter logs its text at info level and posts the
 * label change to the Swing event thread, so the setters can be called from any thread. Timeouts
 * are ignored, the earnings and server message calls do nothing, and no preferences dialog is
 * offered.
 */
package com.quavovel.privatepeergui;

import com.quavovel.common.state.EarningsInfo;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.PeerGUI;
import com.quavovel.kernel.PreferencesDialogBase;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The status window of a private PEER (-DRunAs=privatepeer): it shows the
 * user, the status, the last message and the next updates. A private PEER
 * has no earnings and is configured by its installer, so it has no
 * preferences dialog.
 */
public class PrivatePeerGUI implements PeerGUI {
    static Logger logger = Logger.getLogger(PrivatePeerGUI.class.getName());

    private JFrame frame = new JFrame("Quavovel Private PEER");
    private JLabel user = new JLabel(" ");
    private JLabel status = new JLabel("Initializing");
    private JLabel message = new JLabel(" ");
    private JLabel nextJob = new JLabel(" ");
    private JLabel nextHeartbeat = new JLabel(" ");

    public PrivatePeerGUI() {
        // Five rows in one column, filled top to bottom in the order the labels are added.
        frame.getContentPane().setLayout(new GridLayout(5, 1));
        frame.getContentPane().add(user);
        frame.getContentPane().add(status);
        frame.getContentPane().add(message);
        frame.getContentPane().add(nextJob);
        frame.getContentPane().add(nextHeartbeat);
        // Closing only hides the frame; setVisible(true) shows it again.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.setSize(420, 160);
        // Needs the kernel and its user info ready before the window is built.
        setUserName(Kernel.getInstance().getUserInfo().get("login"));
        frame.setVisible(true);
    }

    private void setText(final JLabel label, final String text) {
        logger.info(text);
        // The text is final so the Runnable can capture it; the label changes later on the event
        // thread, not at return.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                label.setText(text);
            }
        });
    }

    public void setUserName(String userName) {
        setText(user, "User: " + userName);
    }

    public void setStatusProcessing() {
        setText(status, "Processing work");
    }

    public void setStatusSending() {
        setText(status, "Sending request");
    }

    public void setStatusReceiving() {
        setText(status, "Receiving data");
    }

    public void setStatusWaiting() {
        setText(status, "Waiting for next request");
    }

    public void setMessage(String text) {
        setText(message, text);
    }

    public void setMessageWithTimeout(String text) {
        setMessage(text);
    }

    public void setMessageWithTimeout(String text, int timeout) {
        // The timeout is ignored; the message stays until the next setMessage.
        setMessage(text);
    }

    public void setServerMessage() {
    }

    public void createAboutWindow() {
        JOptionPane.showMessageDialog(frame, "Quavovel Private PEER", "About", JOptionPane.INFORMATION_MESSAGE);
    }

    public void setNextHeartbeatUpdate(Object nextHeartbeatUpdate) {
        // The value is joined as it is, for example 30 gives "Next heartbeat in 30 seconds".
        setText(nextHeartbeat, "Next heartbeat in " + nextHeartbeatUpdate + " seconds");
    }

    public void setNextJobUpdate(Object nextJobUpdate) {
        setText(nextJob, "Next work request in " + nextJobUpdate + " seconds");
    }

    public void updateEarningsInfo(EarningsInfo earningsInfo) {
    }

    public void toFront() {
        frame.toFront();
    }

    public void setVisible(boolean visible) {
        frame.setVisible(visible);
    }

    public void repaint() {
        frame.repaint();
    }

    public PreferencesDialogBase getPreferencesDialog() {
        return null;
    }
}
