/*
 * Builds a row of progress bars and a countdown label, each returned as a panel for the caller to
 * place, and drives both from a Swing timer set to one second. setNextUpdate empties every bar,
 * gives each a share of the total seconds, selects the first bar and starts the timer. Each tick
 * then lowers the countdown and advances the current bar, moving to the next bar when it fills,
 * and stops the timer once the countdown would go below zero. The timer is started only from
 * setNextUpdate, so no tick runs before a current bar is chosen.
 */
package com.quavovel.lmpeergui;

import com.quavovel.kernel.GUIUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

public class ProgressBarPanel {

	static Logger logger = Logger.getLogger(ProgressBarPanel.class.getName());

	private static final Color background = Color.black;
	private static final Color fillColor = GUIUtils.trimOrange;
	private static final Color borderColor = GUIUtils.trimOrange;

	private Dimension panel_size;

	private String nextUpdateMessage = "Next Update In: ";

	private JLabel nextUpdateLabel = null;
	private JLabel nextUpdateNumber = null;

	private JPanel progressPanel = null;
	private JPanel nextUpdatePanel = null;

	private JProgressBar progressBar = null;
	private JProgressBar[] pbList = null;

	/**
	 * Ticks once per delay milliseconds, and each tick queues incrementBarValues on the event
	 * thread.
	 */
	private Timer second_timer;
	private int delay;
	/**
	 * Zero means no tick has run since the last reset; after that it holds the scheduled time of
	 * the latest tick.
	 */
	private long start_time;

	/**
	 * Index into pbList of the bar being filled; progressBar always points at pbList[bar_num]
	 * after a reset.
	 */
	private int bar_num;
	private int bar_prog = 0;
	private int overall_prog = 0;

	private int num_bars = 1;
	private int time_standard = 1;
	private int bar_time = 60;

	private boolean block_fill = false;

	public ProgressBarPanel(String message, int numPanels, int time, Dimension panelSize, boolean blockFill) {
		nextUpdateMessage = message;
		num_bars = numPanels;
		time_standard = time;
		// Here time is taken as minutes, so 1 minute over 3 bars gives each bar a maximum of 20,
		// while setNextUpdate later treats its argument as seconds.
		bar_time = time_standard * 60 / num_bars;
		panel_size = panelSize;
		block_fill = blockFill;
		initialize();
	}

	public ProgressBarPanel() {
		initialize();
	}

	private void initialize() {
		pbList = new JProgressBar[num_bars];

		createProgressBar();
		createNextUpdate();

		second_timer = new Timer(1000, new secondListener());
	}

	private void createProgressBar() {
		progressPanel = new JPanel();
		progressPanel.setBackground(background);
		progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));

		JPanel progressGridPanel = new JPanel(new GridLayout(1, num_bars));
		GUIUtils.setPermanentSize(progressGridPanel, panel_size);

		JPanel[] progressSubPanel = new JPanel[num_bars];
		for (int x = 0; x < num_bars; x++) {
			progressSubPanel[x] = new JPanel(new GridLayout(1, 1));
			progressSubPanel[x].setBorder(new LineBorder(borderColor, 2));
			progressSubPanel[x].setBackground(background);
			GUIUtils.setPermanentSize(progressSubPanel[x], panel_size);
		}

		for (int x = 0; x < num_bars; x++) {
			pbList[x] = new JProgressBar(0, bar_time);
			pbList[x].setBackground(background);
			pbList[x].setForeground(fillColor);
			pbList[x].setBorder(null);
			progressSubPanel[x].add(pbList[x]);
			progressGridPanel.add(progressSubPanel[x]);
		}

		progressPanel.add(progressGridPanel);
	}

	private void createNextUpdate() {
		nextUpdateLabel = new JLabel(nextUpdateMessage);
		nextUpdateLabel.setFont(new Font("sansserif", Font.PLAIN, 12));
		nextUpdateNumber = new JLabel(minutesSeconds(0));
		nextUpdateNumber.setFont(new Font("sansserif", Font.BOLD, 12));

		nextUpdatePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		nextUpdatePanel.add(nextUpdateLabel);
		nextUpdateLabel.setForeground(Color.white);
		nextUpdatePanel.add(nextUpdateNumber);
		nextUpdateNumber.setForeground(fillColor);
		nextUpdatePanel.setBackground(background);
	}

	public JPanel getProgressBar() {
		return progressPanel;
	}

	public JPanel getUpdateCounter() {
		return nextUpdatePanel;
	}

	class secondListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					incrementBarValues();
				}
			});
		}
	}

	/**
	 * Runs once per tick and counts one second toward both the whole countdown and the current
	 * bar.
	 */
	private synchronized void incrementBarValues() {
		if (start_time == 0) {
			start_time = com.quavovel.common.modules.timer.Timer.currentTimeMillis();
		} else {
			// Moves forward by a fixed second rather than reading the clock, so the gap to the
			// real time measures how far the ticks have drifted.
			start_time += 1000L;
		}

		overall_prog++;
		bar_prog++;

		int total_value = overall_prog;
		int curr_value = bar_prog;
		int maximum = time_standard;
		// After setNextUpdate(90), the first tick shows 1:29 and tick 90 shows 0:00; tick 91 gives
		// -1 and stops the timer.
		int todo_value = maximum - total_value;

		if (todo_value >= 0) {
			nextUpdateNumber.setText(minutesSeconds(todo_value));
		} else {
			second_timer.stop();
		}

		// Without block fill the bar grows every second; with it the bar stays empty until its
		// last second and then fills at once.
		if (block_fill == false) {
			progressBar.setValue(bar_prog);
		}

		if (bar_prog == progressBar.getMaximum()) {
			if (block_fill == true) {
				progressBar.setValue(bar_prog);
			}
			// The last bar is never left, so its count keeps rising past its maximum and this
			// equality cannot match again.
			if (bar_num < pbList.length - 1) {
				bar_num++;
				progressBar = pbList[bar_num];
				bar_prog = 0;
			}
		}

		// Shorten the next tick by the accumulated drift of the timer
		delay = 1000 - ((new Long(com.quavovel.common.modules.timer.Timer.currentTimeMillis() - start_time)).intValue() + delay) / (overall_prog + 1);
		// If the result is zero or less, the delay falls back to a full second.
		second_timer.setDelay(delay > 0 ? delay : 1000);

	}

	public synchronized void setNextUpdate(Object max) {
		// Any object whose text is an integer is accepted; text that does not parse as one makes
		// parseInt throw, and a negative count is clamped to zero.
		if (Integer.parseInt(max.toString()) < 0) {
			max = "0";
		}

		final String max_string = max.toString();
		final int max_seconds = Integer.parseInt(max_string);

		logger.debug("Resetting Progress Bar to " + max_seconds + " seconds");

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				logger.debug("Resetting Progress Bar to " + max_seconds + " seconds (within run)");
				time_standard = max_seconds;
				// Integer division drops the remainder: 100 seconds over 3 bars gives 33 each, and
				// the countdown still runs the full 100.
				bar_time = time_standard / num_bars;
				for (int x = 0; x < num_bars; x++) {
					pbList[x].setValue(0);
					pbList[x].setMaximum(bar_time);
				}

				start_time = 0;
				overall_prog = 0;
				bar_prog = 0;
				bar_num = 0;
				progressBar = pbList[bar_num];

				if (!second_timer.isRunning()) {
					second_timer.start();
				}
			}
		});
	}

	private String minutesSeconds(int total_seconds) {
		int num_minutes = total_seconds / 60;
		int num_seconds = total_seconds % 60;

		// Pads seconds to two digits, so 125 becomes "2:05".
		return Integer.toString(num_minutes) + ":" + (num_seconds < 10 ? "0" : "") + Integer.toString(num_seconds);
	}

}
