/*
 * Starts the Kernel's GUI on a temporary home: the Kernel is made and given its state file and
 * state by reflection, and its private startGUI runs on a thread of its own. Tests drive Swing
 * components reached by reflection, on the event thread, and check results by reloading state.xml
 * with a new StateFile. The tests share the static kernel, home and open windows: a saves a
 * machine name, which lets startGUI finish; b passes a serialized HeartBeatResponse through
 * HeartBeatDirective; c saves preferences; d answers a login request.
 */
package com.quavovel.lmpeergui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavovel.common.state.EarningsInfo;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.TransportableInputStream;
import com.quavovel.common.util.TransportableOutputStream;
import com.quavovel.common.util.Utils;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.KernelState;
import com.quavovel.kernel.KernelUtils;
import com.quavovel.kernel.StateFile;
import com.quavovel.project.heartbeat.HeartBeatDirective;
import com.quavovel.project.heartbeat.HeartBeatResponse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The peer's window, started as Kernel.startGUI starts it on a first run (a login, no machine name yet),
 * under the display of the test environment (Xvfb); skipped when headless. The tests run in name order:
 * the first one answers the preferences dialog that holds the start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LMPeerGUITest {

	/**
	 * Compared with equals, so the asterisk is part of the exact title.
	 */
	private static final String ERROR_TITLE = "Nimbus PEER Information Required*";

	private static File home;
	private static Kernel kernel;
	private static Thread guiThread;

	@BeforeClass
	public static void startGUI() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		home = Files.createTempDirectory("peergui").toFile();
		new File(home, "jre/lib/ext").mkdirs();
		KernelUtils.verifyFilesDirs(home.getPath(), "state.xml");
		KernelUtils.verifyOS();
		Constructor<Kernel> c = Kernel.class.getDeclaredConstructor();
		c.setAccessible(true);
		kernel = c.newInstance();
		set(null, "myInstance", kernel);
		kernel.setStateFile(new StateFile(home.getPath(), "state.xml"));
		KernelState state = new KernelState();
		state.populate(new Element(KernelState.ROOT_TAG));
		state.getUserInfo().put("login", "alice");
		// A sysid is set here; test d expects it to read "-1" after a different login is saved.
		state.getMachineInfo().put("sysid", "42");
		set(kernel, "myState", state);
		final Method start = Kernel.class.getDeclaredMethod("startGUI");
		start.setAccessible(true);
		// startGUI does not return while the preferences dialog waits for a machine name, so it
		// cannot run on the test thread.
		guiThread = new Thread("Kernel") {
			public void run() {
				try {
					start.invoke(kernel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		guiThread.start();
	}

	@AfterClass
	public static void closeGUI() throws Exception {
		for (Window w : Window.getWindows())
			w.dispose();
		set(null, "myInstance", null);
		// home is null when the headless assumption stopped startGUI before the folder was made.
		if (home != null) {
			Utils.deleteTree(home);
			home.delete();
		}
	}

	@Test
	public void a_machineNameRuleRefusesABadNameAndSavesAGoodOne() throws Exception {
		PreferencesDialog prefs = null;
		// Waits up to 100 rounds of 100 ms for the dialog to appear.
		for (int i = 0; i < 100 && prefs == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof PreferencesDialog && w.isShowing())
					prefs = (PreferencesDialog) w;
		assertTrue("preferences dialog shown", prefs != null);
		for (String bad : new String[] { "my box", "my\tbox", "a<b", "a>b", "a/b" }) {
			String error = save(prefs, bad);
			// The expected text lists the name without its word characters: "my box" gives " ",
			// "a<b" gives "<", "a/b" gives "/".
			assertTrue(error, error.contains("It cannot contain \"" + bad.replaceAll("\\w", "") + "\" as part of the name."));
		}
		assertTrue(save(prefs, "").contains("-You must create a name for your machine."));
		// null means the dialog closed with no error shown, so the name was accepted.
		assertNull(save(prefs, "mybox"));
		// After a good name startGUI goes on and returns, so its thread can end.
		guiThread.join(10000);
		assertTrue(kernel.getGUI() instanceof LMPeerGUI);
		assertEquals("mybox", savedMachineInfo().get("machineName"));
	}

	@Test
	public void b_windowShowsTheEarningsOfAHeartBeatResponse() throws Exception {
		HeartBeatResponse sent = new HeartBeatResponse(new UserInfo(), new MachineInfo());
		EarningsInfo ei = sent.getEarningsInfo();
		ei.put("USR_PAYMENT_STATE", "Active");
		ei.put("USR_DAILY_AVAIL_SECONDS", "600");
		ei.put("USR_MONTHLY_AVAIL_SECONDS", "1200");
		ei.put("USR_DAILY_TOTAL_DOLLARS", "1.25");
		ei.put("USR_MONTHLY_TOTAL_DOLLARS", "10");
		ei.put("RANK_AVAIL_SECONDS", "7");
		ei.put("MESSAGE_AREA_TEXT", "Thanks for peering");
		// A round trip through the Transportable streams, so the directive gets a deserialized
		// copy.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new TransportableOutputStream(bytes).writeTransportable(sent);
		Object received = new TransportableInputStream(new ByteArrayInputStream(bytes.toByteArray())).readTransportable();

		new HeartBeatDirective((HeartBeatResponse) received).execute();

		LMPeerGUI gui = (LMPeerGUI) kernel.getGUI();
		// An empty task on the event thread lets GUI updates already queued finish before the
		// labels are read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Thanks for peering", gui.getAccountBalancePanel().getMessageArea().getText());
		// 600 + 1200 seconds is 1800 seconds, shown as 30.
		assertEquals("30", gui.getAccountBalancePanel().getTotalTime().getText());
		List<String> shown = labels(gui);
		// 1.25 + 10 dollars is shown as $11.25, and the rank as 7.
		assertTrue(shown.toString(), shown.contains("$11.25") && shown.contains("7"));
	}

	@Test
	public void c_saveWritesUsageThresholdAndShowGuiToTheStateFile() throws Exception {
		LMPeerGUI gui = (LMPeerGUI) kernel.getGUI();
		PreferencesDialog prefs = (PreferencesDialog) gui.getPreferencesDialog();
		// All clicks run in order on the event thread; menu 1, item 0 is clicked before the
		// dialog's fields change.
		SwingUtilities.invokeAndWait(() -> {
			((JMenuItem) gui.getJMenuBar().getMenu(1).getItem(0)).doClick();
			((JSlider) get(prefs, "pauseSlider")).setValue(3);
			((JCheckBox) get(prefs, "showGUICheckBox")).doClick();
			((JButton) get(prefs, "saveButton")).doClick();
		});
		MachineInfo saved = savedMachineInfo();
		assertEquals("3", saved.get("usage_threshold"));
		assertEquals("false", saved.get("show_gui"));
		// A successful save closes the dialog.
		assertTrue(!prefs.isShowing());
	}

	@Test
	public void d_loginRequestAfterAWrongLoginIsAnsweredInTheDialog() throws Exception {
		PreferencesDialog prefs = (PreferencesDialog) kernel.getGUI().getPreferencesDialog();
		// requestLoginInformation waits for an answer, so it runs off the test thread.
		Thread ask = new Thread(prefs::requestLoginInformation);
		ask.start();
		String error = null;
		for (int i = 0; i < 100 && error == null; i++, Thread.sleep(100))
			error = errorShown();
		// The first thing shown is an error about the username.
		assertTrue(error, error.contains("Your username is not valid."));
		// Waits for the dialog to show after the error box has been closed.
		for (int i = 0; i < 100 && !prefs.isShowing(); i++)
			Thread.sleep(100);
		assertNull(save(prefs, "userNameField", "bob"));
		ask.join(10000);
		assertTrue(!ask.isAlive());
		assertEquals("bob", kernel.getUserInfo().get("login"));
		// Once the login changes, the saved sysid reads as "-1" again.
		assertEquals("-1", savedMachineInfo().get("sysid"));
	}

	private static String save(PreferencesDialog prefs, String name) throws Exception {
		return save(prefs, "machineNameField", name);
	}

	/** Types into a field of the dialog and presses Save; returns the text of the dialog's error message, or null. */
	private static String save(PreferencesDialog prefs, String field, String text) throws Exception {
		// invokeLater leaves the test thread free to find and close an error dialog that Save may
		// open.
		SwingUtilities.invokeLater(() -> {
			((JTextField) get(prefs, field)).setText(text);
			((JButton) get(prefs, "saveButton")).doClick();
		});
		// Checks for an error first, then for the dialog closing, for up to about 10 seconds.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			String error = errorShown();
			if (error != null)
				return error;
			if (!prefs.isShowing())
				return null;
		}
		fail("Save gave no answer");
		return null;
	}

	/** The text of the dialog's error message if it is shown (then closes it), else null. */
	private static String errorShown() throws Exception {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && ERROR_TITLE.equals(((JDialog) w).getTitle())) {
				String text = String.join("\n", labels(w));
				// Disposed on the event thread and waited for, so the next check cannot find the
				// same dialog.
				SwingUtilities.invokeAndWait(() -> w.dispose());
				return text;
			}
		return null;
	}

	private static MachineInfo savedMachineInfo() {
		return new StateFile(home.getPath(), "state.xml").loadState().getMachineInfo();
	}

	/**
	 * Collects label texts depth-first in component order, skipping null texts.
	 */
	private static List<String> labels(Component c) {
		List<String> texts = new ArrayList<String>();
		if (c instanceof JLabel && ((JLabel) c).getText() != null)
			texts.add(((JLabel) c).getText());
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				texts.addAll(labels(child));
		return texts;
	}

	private static Object get(Object o, String name) {
		try {
			// getDeclaredField finds only fields declared on the object's own class, not inherited
			// ones.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// Wrapped unchecked so get can be used inside lambdas.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets a Kernel field by reflection; k is null for static fields.
	 */
	private static void set(Kernel k, String name, Object value) throws Exception {
		Field f = Kernel.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(k, value);
	}
}
