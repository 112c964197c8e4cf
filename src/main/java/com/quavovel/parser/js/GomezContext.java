/*
 * Rhino context that halts running scripts once the instruction budget, the wall-clock deadline, a
 * document or window stop, or a thread interrupt says so. processTopCall must run at the start of
 * each top-level call: it resets the counter and loads the deadline and budget from the window's
 * transaction state. processObserveInstructionCount then checks these limits in a fixed order. The
 * window comes from setWindow, or from the top call scope when none was set.
 */
package com.quavovel.parser.js;

import com.quavovel.common.GomezProperties;
import com.quavovel.parser.dom.w3c.GomezDocumentImpl;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.wrap.WindowWrapper;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

public class GomezContext extends Context {

	/**
	 * Set through setWindow; when non-null, getWindow returns it without looking at the top call
	 * scope.
	 */
	private Window activeWindow = null;

	// absolute wall-clock time (millis) after which script execution is halted
	private long timeoutTime;

	/**
	 * The document whose stopping halts script execution.
	 */
	private GomezDocumentImpl activeDocument = null;

	/**
	 * When set, all halting checks are skipped.
	 */
	private static boolean no_deadline = GomezProperties.includes(
			"gomez.no_deadline", "true");

	/**
	 * The total number of instructions executed since the last top call.
	 */
	private int totalInstructionCount = 0;

	/**
	 * maximum number of instructions allowed for a given document load
	 * before aborting.
	 */
	private int maxInstructionCount;

	private static final int DEFAULT_MAX_INSTRUCTION_COUNT = 500000;

	public GomezContext() {
		// Default deadline of 720000 ms (twelve minutes) from construction, replaced on every
		// processTopCall.
		timeoutTime = (System.currentTimeMillis() + 720000);
	}

	public int getTotalInstructionCount() {
		return totalInstructionCount;
	}

	public Window getWindow() {

		if (activeWindow != null) {
			return activeWindow;
		}

		Scriptable topCallScope = ScriptRuntime.hasTopCall(this) ? ScriptRuntime.getTopCallScope(this) : null;
		if (topCallScope == null) {
			return null;
		}

		// Only a WindowWrapper scope yields a window; any other top call scope gives null.
		if (topCallScope instanceof WindowWrapper) {
			return ((WindowWrapper) topCallScope).getWindow();
		}

		return null;
	}

	public void setWindow(Window w) {
		activeWindow = w;
	}

	public void processTopCall() {
		// Counted per top call, so the budget applies to each call separately rather than to the
		// whole document.
		totalInstructionCount = 0;
		Window activeWindow = getWindow();
		if (activeWindow != null) {
			timeoutTime = activeWindow.getTransactionState()
					.getAbsoluteHardDeadline();
			if (timeoutTime == -1) timeoutTime = Long.MAX_VALUE; // -1: the transaction has no deadline
			maxInstructionCount = activeWindow
					.getTransactionState()
					.getIntSetting(
							"http://www.gomez.com/settings/max_js_instructions",
							DEFAULT_MAX_INSTRUCTION_COUNT);
			// Only set when a window is found; the else branch keeps whatever document was stored
			// before.
			activeDocument = activeWindow.getDocument();
		} else {
			timeoutTime = (System.currentTimeMillis() + 720000);
			// Until processTopCall runs, maxInstructionCount is zero, so the first observed
			// instruction would already exceed it.
			maxInstructionCount = DEFAULT_MAX_INSTRUCTION_COUNT;
		}
	}

	public void processObserveInstructionCount() throws WrappedException {
		//return immediately if no_deadline property set
		if (no_deadline) {
			return;
		}

		//standard exception, returned to a catch in JavascriptExecutor
		if (activeDocument != null && activeDocument.isStopped()) {
			// Checked before the counter is incremented, so a stopped document halts the script
			// without using up the budget.
			throw new WrappedException(new RuntimeException(
					"Rhino halted due to document stopping: "
							+ activeDocument.hashCode()));
		}

		Window activeWindow = JSUtils.getActiveWindow();
		// Pre-increment: with the default limit of 500000, the 500001st observation throws.
		if (++totalInstructionCount > maxInstructionCount) {
			throw new WrappedException(new RuntimeException(
					"Rhino halted due to max instruction count exceeded."));
		} else if (activeWindow != null && activeWindow.isStopped()) {
			throw new WrappedException(new RuntimeException(
					"Rhino halted by window stopping: "
							+ activeWindow.getLocation()));
		} else if (Thread.interrupted()) {
			// Thread.interrupted also clears the thread's interrupt flag.
			throw new WrappedException(new InterruptedException(
					"Rhino halted by thread interrupt: "
							+ (activeWindow != null ? activeWindow.getLocation() : null)));
		} else if (System.currentTimeMillis() > timeoutTime) {
			throw new WrappedException(new RuntimeException(
					"Rhino halted by deadline exceeded: "
							+ (activeWindow != null ? activeWindow.getLocation() : null)));
		}
	}
}
