package com.quavovel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.Globals;
import com.quavovel.common.include.IDirective;
import com.quavovel.common.util.AgentEnum;
import com.quavovel.common.util.TransportableInputStream;
import com.quavovel.common.util.Utils;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.KernelState;
import com.quavovel.project.peerreview.PeerReviewParser;
import com.quavovel.project.peerreview.UnifiedTestHttpRequestDirective;
import com.quavovel.project.peerreview.UnifiedWorkUnitResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.junit.Test;

/**
 * A work unit with browser_id 2 runs on FFAgent, which starts the gozilla.exe stand-in
 * (stubs/bin), sends it the transaction, parses its PutStatisticsRequest and stops it.
 */
public class FFAgentTest {

	@Test
	public void workUnitRunsOnGozilla() throws Exception {
		File home = Files.createTempDirectory("ffhome").toFile();
		File oldHome = Globals.getHomeDirectory();
		Globals.setHomeDirectory(home);
		File image = new File(home, "agents/gozilla/image/gozilla.zip");
		image.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(image))) {
			for (String dir : new String[] { "", "storage/", "storage/FF35/", "storage/FF35/agt_0_template/" })
				zip.putNextEntry(new ZipEntry("gozilla/" + dir));
			zip.putNextEntry(new ZipEntry("gozilla/gozilla.exe"));
			zip.write(Files.readAllBytes(new File("stubs/bin/gozilla.exe").toPath()));
			zip.putNextEntry(new ZipEntry("gozilla/storage/FF35/agt_0_template/prefs.js"));
			zip.write("user_pref(\"browser.startup.page\", 0);\n".getBytes());
		}
		// the peer's state, as Kernel.main sets it up
		Constructor<Kernel> c = Kernel.class.getDeclaredConstructor();
		c.setAccessible(true);
		Kernel kernel = c.newInstance();
		KernelState state = new KernelState();
		state.populate(XMLUtils.buildXMLDocument("<QuavovelPeerMetaData><UserInfo/><MachineInfo><sysid>5</sysid>"
				+ "</MachineInfo></QuavovelPeerMetaData>").getRootElement());
		set(kernel, "myState", state);
		set(null, "myInstance", kernel);

		TestSite site = new TestSite();
		try {
			FFAgent agent = (FFAgent) AgentFactory.getAgent(AgentEnum.FF);
			assertTrue(agent.refreshImage());
			UnifiedWorkUnitResponse work = (UnifiedWorkUnitResponse) new TransportableInputStream(
					new ByteArrayInputStream(site.text("ff-workunit.xml").getBytes("UTF-8"))).readTransportable();
			PeerReviewParser parser = new PeerReviewParser();
			parser.parse(work);
			IDirective dir = parser.getDirectives().get(0);
			dir.execute();
			Element stats = ((UnifiedTestHttpRequestDirective) dir).getOutputRequest().toXML().getChild("PutStatisticsRequest");
			String xml = Utils.toString(stats);
			assertEquals(xml, "2", stats.getAttributeValue("browserType"));
			assertEquals(xml, "1", stats.getAttributeValue("numPagesSuccess"));
			assertEquals(xml, "4", stats.getAttributeValue("numObjectsSuccess"));
		} finally {
			site.stop();
			set(null, "myInstance", null);
			Utils.deleteTree(home);
			home.delete();
			Globals.setHomeDirectory(oldHome);
		}
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field f = Kernel.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
