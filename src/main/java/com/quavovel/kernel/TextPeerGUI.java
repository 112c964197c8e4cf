package com.quavovel.kernel;

import com.quavovel.common.state.EarningsInfo;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;

/**
 * This class displays information to the stdout for the user to see. This
 * class only prints information related to the balance panel.
 */
public class TextPeerGUI implements PeerGUI {
    static Logger logger = Logger.getLogger(TextPeerGUI.class.getName());
    static final boolean TAB_MINIMIZE = false;
    static final boolean TAB_RESTORE = true;

    public TextPeerGUI() {
    }

    /**
     * Show the name of the currently logged in user.
     */
    public void setUserName(String name) {
        System.out.println("Logging in for " + name);
    }

    /**
     * Set peer to the processing state.
     */
    public void setStatusProcessing() {
        System.out.println("Work received... Processing...");
    }

    /**
     * Set peer to the sending state.
     */
    public void setStatusSending() {
        System.out.println("Sending request...");
    }

    /**
     * Set peer to the receiving (from server) state.
     */
    public void setStatusReceiving() {
        System.out.println("Receiving data...");
    }

    /**
     * Set peer to the waiting state.
     */
    public void setStatusWaiting() {
        System.out.println("Waiting for next request.");
    }

    /**
     * Display a text message to the user. Should be called by the project,
     * usually to notify the user about completed events.
     */
    public void setMessage(String text) {
        System.out.println("Peer Community message: " + text);
    }

    /**
     * Display a text message with an infinite timeout.
     */
    public void setMessageWithTimeout(String message) {
        setMessage(message);
    }

    /**
     * Display a text message with a timeout. The timeout is ignored in text
     * mode.
     */
    public void setMessageWithTimeout(String message, int timeout) {
        setMessage(message);
    }

    /**
     * Display a network message. No operation in text mode.
     */
    public void setServerMessage() {
    }

    /**
     * Create an about window We have no need for a popup about window in text
     * mode
     */
    public void createAboutWindow() {
    }

    /**
     * Shows the next heartbeat update time, counted in seconds.
     */
    public void setNextHeartbeatUpdate(Object text) {
        System.out.println("next update in " + text.toString() + " seconds");
    }

    /**
     * Shows the next piece of work update, counted in seconds.
     */
    public void setNextJobUpdate(Object text) {
        System.out.println("next update in " + text.toString() + " seconds");
    }

    /**
     * Update earnings information
     */
    public void updateEarningsInfo(EarningsInfo ei) {
        try {
            String payment_state = ei.get("USR_PAYMENT_STATE");
            if (payment_state == null)
                payment_state = "Inactive";

            String payment_rank = ei.get("RANK_AVAIL_SECONDS");
            if (payment_rank == null)
                payment_rank = "???";

            long today_online = Long.parseLong(ei.get("USR_DAILY_AVAIL_SECONDS") != null ? ei
                    .get("USR_DAILY_AVAIL_SECONDS") : "0") / 60;
            long today_processing = Long.parseLong(ei.get("USR_DAILY_WORK_SECONDS") != null ? ei
                    .get("USR_DAILY_WORK_SECONDS") : "0") / 60;
            double today_earnings = Double.parseDouble(ei.get("USR_DAILY_TOTAL_DOLLARS") != null ? ei
                    .get("USR_DAILY_TOTAL_DOLLARS") : "0.0");
            double today_referrals = Double.parseDouble(ei.get("USR_DAILY_REFERRAL_DOLLARS") != null ? ei
                    .get("USR_DAILY_REFERRAL_DOLLARS") : "0.0");
            long month_online = Long.parseLong(ei.get("USR_MONTHLY_AVAIL_SECONDS") != null ? ei
                    .get("USR_MONTHLY_AVAIL_SECONDS") : "0") / 60;
            long month_processing = Long.parseLong(ei.get("USR_MONTHLY_WORK_SECONDS") != null ? ei
                    .get("USR_MONTHLY_WORK_SECONDS") : "0") / 60;
            double month_earnings = Double.parseDouble(ei.get("USR_MONTHLY_TOTAL_DOLLARS") != null ? ei
                    .get("USR_MONTHLY_TOTAL_DOLLARS") : "0.0");
            double month_referrals = Double.parseDouble(ei.get("USR_MONTHLY_REFERRAL_DOLLARS") != null ? ei
                    .get("USR_MONTHLY_REFERRAL_DOLLARS") : "0.0");
            long life_online = Long.parseLong(ei.get("USR_OVERALL_AVAIL_SECONDS") != null ? ei
                    .get("USR_OVERALL_AVAIL_SECONDS") : "0") / 60;
            long life_processing = Long.parseLong(ei.get("USR_OVERALL_WORK_SECONDS") != null ? ei
                    .get("USR_OVERALL_WORK_SECONDS") : "0") / 60;
            double life_earnings = Double.parseDouble(ei.get("USR_OVERALL_TOTAL_DOLLARS") != null ? ei
                    .get("USR_OVERALL_TOTAL_DOLLARS") : "0.0");
            double life_referrals = Double.parseDouble(ei.get("USR_OVERALL_REFERRAL_DOLLARS") != null ? ei
                    .get("USR_OVERALL_REFERRAL_DOLLARS") : "0.0");

            double payment = today_earnings + month_earnings;

            DecimalFormat df = new DecimalFormat("##.00");

            String end_of_cycle = ei.get("PPR_END_OF_CYCLE");
            if (end_of_cycle == null)
                end_of_cycle = "???";

            System.out.println("");
            System.out.println("");
            System.out.println("Current Payment State  : " + payment_state);
            System.out.println("Current Online Rank    : " + payment_rank);
            System.out.println("Total Online Time (min): " + (life_online + month_online + today_online));
            System.out.println("Current "
                    + (ei.get("USR_PAYMENT_STATE") != null && ei.get("USR_PAYMENT_STATE").equals("Active") ? ""
                            : "Potential") + " Earnings (US$): $" + df.format(payment));
            System.out.println("");

            System.out.println("Online Time (min)     : [Today] " + today_online
                    + ((today_online > 99999L) ? "\t" : "\t\t") + "[Monthly] " + (month_online + today_online)
                    + ((month_online > 99999L) ? "\t" : "\t\t") + "[Lifetime] "
                    + (life_online + month_online + today_online));
            System.out.println("Processing Time (min) : [Today] " + today_processing
                    + ((today_processing > 99999L) ? "\t" : "\t\t") + "[Monthly] "
                    + (month_processing + today_processing)
                    + ((month_processing > 99999L) ? "\t" : "\t\t") + "[Lifetime] "
                    + (life_processing + month_processing + today_processing));

            System.out.println("Earnings (US$)        : [Today] $" + df.format(today_earnings)
                    + ((today_earnings > 9.99) ? "\t" : "\t\t") + "[Monthly] $"
                    + df.format((month_earnings + today_earnings))
                    + ((month_earnings + today_earnings > 9.99) ? "\t" : "\t\t") + "[Lifetime] $"
                    + df.format((life_earnings + month_earnings + today_earnings)));

            System.out.println("Referrals (US$)       : [Today] $" + df.format(today_referrals)
                    + ((today_referrals > 9.99) ? "\t" : "\t\t") + "[Monthly] $"
                    + df.format((month_referrals + today_referrals))
                    + ((month_referrals + today_referrals > 9.99) ? "\t" : "\t\t") + "[Lifetime] $"
                    + df.format((life_referrals + month_referrals + today_referrals)));

            System.out.println("");
            System.out.println("Earnings Closing Date: " + end_of_cycle);
            System.out.println("");
            System.out.println("");

        } catch (NumberFormatException nfe) {
            logger.error("Error in number parsing for balance panel " + nfe.getMessage());
        }
    }

    /**
     * Tries to bring PEER to the front; no operation in text mode.
     */
    public void toFront() {
    }

    /**
     * There is no GUI to hide/show in text mode.
     */
    public void setVisible(boolean b) {
    }

    /**
     * No operation in text mode.
     */
    public void repaint() {
    }

    /**
     * Get the preferences dialog - not used by text mode.
     */
    public PreferencesDialogBase getPreferencesDialog() {
        return null;
    }

}
