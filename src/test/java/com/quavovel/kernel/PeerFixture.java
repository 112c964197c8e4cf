package com.quavovel.kernel;

import com.quavovel.common.Globals;
import com.quavovel.common.Parameters;
import com.quavovel.standin.QuavovelServerStandIn;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test fixture: an install folder with a state file for one user, the Quavovel server stand-in
 * (data copied from stubs/server-data) on 127.0.0.1:2001, the port Kernel.issueRequest uses with
 * -Dhttp.protocol=http, and on an ephemeral web port, and the Kernel set up from them as Kernel.run
 * does before its validation loop. The GUI records its calls and prints like TextPeerGUI.
 */
public class PeerFixture {
    public final File home, data, out;
    public final QuavovelServerStandIn server;
    /**
     * Synchronized, as the GUI proxy adds calls from whatever thread calls the GUI.
     */
    public final List<String> guiCalls = Collections.synchronizedList(new ArrayList<String>());

    public PeerFixture(String login, String password) throws Exception {
        this(login, password, "");
    }

    /** @param state more state file content, such as a ProxyInfo */
    public PeerFixture(String login, String password, String state) throws Exception {
        File root = Files.createTempDirectory("peer").toFile();
        home = new File(root, "home");
        data = new File(root, "data");
        out = new File(root, "out");
        new File(home, "jre/lib/ext").mkdirs();
        // A copy, so tests may change server data without touching stubs. Files.walk gives each
        // directory before its entries, so mkdirs runs before the copies into it.
        try (Stream<Path> files = Files.walk(new File("stubs/server-data").toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(new File("stubs/server-data").toPath().relativize(p));
                if (Files.isDirectory(p)) to.toFile().mkdirs(); else Files.copy(p, to);
            }
        }
        Files.write(new File(home, "peer.state").toPath(), ("<Message ClassName=\"com.quavovel.kernel.KernelState\">"
                + "<QuavovelPeerMetaData><UserInfo><login>" + login + "</login><pwd>" + password + "</pwd></UserInfo>"
                + "<MachineInfo><sysid>-1</sysid><machineName>testbox</machineName></MachineInfo>" + state
                + "</QuavovelPeerMetaData></Message>").getBytes());
        System.setProperty("standin.pauseMillis", "100");
        server = new QuavovelServerStandIn(data, out);
        // Port 0 lets the system pick the web port; 2001 is fixed.
        server.start(2001, 0);

        // The constructor is private; stored as myInstance so Kernel.getInstance returns this one.
        Constructor<Kernel> c = Kernel.class.getDeclaredConstructor();
        c.setAccessible(true);
        Kernel kernel = c.newInstance();
        set(null, "myInstance", kernel);
        KernelUtils.verifyFilesDirs(home.getPath(), "peer.state");
        KernelUtils.verifyOS();
        kernel.setStateFile(new StateFile(home.getPath(), "peer.state"));
        set(kernel, "myState", kernel.getStateFile().loadState());
        final TextPeerGUI text = new TextPeerGUI();
        set(kernel, "peerGui", Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { PeerGUI.class },
                (proxy, m, args) -> {
                    guiCalls.add(m.getName() + (args == null ? "" : " " + args[0]));
                    return m.invoke(text, args);
                }));
        Globals.setWebServer("http://localhost:" + server.getWebPort());
        // the ISP check asks port 80 of peer-server.example, which tests leave alone
        Parameters.getInstance().setParam("kernel.KernelUtils.IPResolverEnable", "false");
    }

    /**
     * k is null for the static field myInstance.
     */
    private static void set(Kernel k, String field, Object value) throws Exception {
        Field f = Kernel.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(k, value);
    }

    /**
     * Also clears myInstance so the next fixture does not find this Kernel.
     */
    public void stop() throws Exception {
        server.stop();
        set(null, "myInstance", null);
    }
}
