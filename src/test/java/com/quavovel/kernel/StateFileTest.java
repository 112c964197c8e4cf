/*
 * Tests StateFile: saving writes the main file and three backups, a broken main file is loaded
 * from a backup, a missing file is a BootException, and MachineInfo with no sysid reads as "-1".
 * kernelWith must run before saveState because it installs the state in the Kernel singleton.
 */
package com.quavovel.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StateFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A Kernel holding state, as Kernel.run leaves it after loading the state file. */
	private static Kernel kernelWith(KernelState state) throws Exception {
		// Kernel's no-argument constructor is not public, so it is opened and called by
		// reflection.
		Constructor<Kernel> c = Kernel.class.getDeclaredConstructor();
		c.setAccessible(true);
		Kernel kernel = c.newInstance();
		Field f = Kernel.class.getDeclaredField("myState");
		f.setAccessible(true);
		f.set(kernel, state);
		f = Kernel.class.getDeclaredField("myInstance");
		f.setAccessible(true);
		// myInstance is static, so the target object is null.
		f.set(null, kernel);
		return kernel;
	}

	@Test
	public void stateIsSavedWithBackupsAndLoadedFromABackupWhenTheFileIsSpoilt() throws Exception {
		KernelState state = new KernelState();
		// The state is populated from an empty root element before any value is put into it.
		state.populate(new Element(KernelState.ROOT_TAG));
		state.getUserInfo().put("login", "joe");
		state.getMachineInfo().put("sysid", "42");
		state.getMachineInfo().getAgentInfo().setUserPrefer("FF", true);
		kernelWith(state);

		StateFile sf = new StateFile(tmp.getRoot().getPath(), "peer.state");
		sf.saveState();
		// The main file and each of .backup1 to .backup3 must exist and be non-empty; a missing
		// file has length 0.
		for (String ext : new String[] { "", ".backup1", ".backup2", ".backup3" })
			assertTrue(new File(tmp.getRoot(), "peer.state" + ext).length() > 0);

		// Unparseable content in the main file leaves only the backups to supply the values
		// checked below.
		com.quavovel.common.util.Utils.writeFile(new File(tmp.getRoot(), "peer.state"), "<not a state");
		KernelState loaded = sf.loadState();
		assertEquals("joe", loaded.getUserInfo().get("login"));
		assertEquals("42", loaded.getMachineInfo().get("sysid"));
		assertTrue(loaded.getMachineInfo().getAgentInfo().getUserPrefer("FF"));
	}

	@Test(expected = BootException.class)
	public void noReadableStateFileIsABootError() {
		// The temporary folder is new and empty, so no file of this name or its backups exists.
		new StateFile(tmp.getRoot().getPath(), "missing.state").loadState();
	}

	@Test
	public void machineInfoWithoutSysidIsANewMachine() throws Exception {
		KernelState state = new KernelState();
		// The MachineInfo element has a machineName but no sysid child.
		state.populate(new Element(KernelState.ROOT_TAG).addContent(new Element("MachineInfo")
				.addContent(new Element("machineName").setText("x"))));
		assertEquals("-1", state.getMachineInfo().get("sysid"));
	}
}
