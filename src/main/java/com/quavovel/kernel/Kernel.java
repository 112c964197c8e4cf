package com.quavovel.kernel;

import com.quavovel.agent.AgentFactory;
import com.quavovel.agent.FFAgent;
import com.quavovel.agent.NativeBrowserAgent;
import com.quavovel.common.Globals;
import com.quavovel.common.GomezProperties;
import com.quavovel.common.Parameters;
import com.quavovel.common.include.Request;
import com.quavovel.common.include.Response;
import com.quavovel.common.modules.nativenet.ICMPSocketDaemon;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.AgentEnum;
import com.quavovel.common.util.BufferedAppender;
import com.quavovel.common.util.EmptyOutputStream;
import com.quavovel.common.util.ServerConnection;
import com.quavovel.common.util.SubmitDebugRequest;
import com.quavovel.http.manager.WebServiceConnection;
import com.quavovel.http.proxy.ProxyManager;
import com.quavovel.kernel.version.UpdateHandler;
import com.quavovel.lmpeergui.LMPeerGUI;
import com.quavovel.privatepeergui.PrivatePeerGUI;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Element;

/**
 * The Kernel: Controller class for the client. Initializes and updates user
 * stats, and version control.
 */

public class Kernel {

    static Logger logger = Logger.getLogger(Kernel.class.getName());

    // Current local instance - started in MAIN()
    private static Kernel myInstance = null;

    // hooks to GUI
    private PeerGUI peerGui = null;

    // Update handler instance
    private UpdateHandler updateHandler;

    // The buffer that logs debug messages going to the GUI
    private BufferedAppender logBuffer = new BufferedAppender();

    //Project Thread Handler instance
    private ProjectThreadHandler projectThreadHandler;

    // //// Version related state
    private static final boolean BETABUILD = false;

    public static boolean NO_VERSIONING = false;

    // /////////////////////////
    // KERNEL State
    // /////////////////////////
    private KernelState myState;

    private StateFile stateFile;

    // hack kernel into multiple versions
    public static boolean realizedGUI = true;

    public static boolean debug = false;

    public static Kernel getInstance() {
	return myInstance;
    }

    private Kernel() {
    }

    public PeerGUI getGUI() {
	return peerGui;
    }

    public BufferedAppender getLogBuffer() {
	return logBuffer;
    }

    public void displayMessageWithTimeout (String message) {
	if (peerGui != null)
	    peerGui.setMessageWithTimeout(message);
	else
	    logger.debug("Should have gone to display: " + message);
    }

    public void displayMessage (String message) {
	if (peerGui != null)
	    peerGui.setMessage(message);
	else
	    logger.debug("Should have gone to display: " + message);
    }

    public KernelState getKernelState () {
	return myState;
    }

    public Element toXML () {
	return myState.toXML();
    }

    public void saveState () {
	if (stateFile == null) {
	    logger.warn("!!!!state file is null during saveState attempt!!!!");
	} else {
	    stateFile.saveState();
	}
    }

    //---------------------------------------------------------------------------------------------------//

    private void startGUI () {

	if (isPrivatePeer()) {
	    // attempt to load private peer first
	    try {
		peerGui = new PrivatePeerGUI();

	    } catch (Throwable t2) {
		logger.info("Failed to load private peer gui", t2);
		peerGui = new TextPeerGUI();
	    }
	} else {

	    try {
		peerGui = new LMPeerGUI();
	    } catch (Throwable t) {
		logger.info("Failed to load last mile gui", t);
		try {
		    peerGui = new PrivatePeerGUI();
		} catch (Throwable t2) {
		    logger.info("Failed to load private peer gui", t2);
		    peerGui = new TextPeerGUI();
		}
	    }
	}
    }

    protected void checkVersions () throws InterruptedException {
	if (NO_VERSIONING) {
	    logger.debug("User disabled versioning");

	    if (projectThreadHandler.getProjectThreads().isEmpty()) {
		logger.debug("starting default threads");

		ProjectThread t1 = new ProjectThread(
			"com.quavovel.project.peerreview.PeerReviewProject");
		ProjectThread t2 = new ProjectThread(
			"com.quavovel.project.heartbeat.HeartBeatProject");

		projectThreadHandler
			.addNewThread(
				"com.quavovel.project.peerreview.PeerReviewProject",
				t1);
		projectThreadHandler
			.addNewThread(
				"com.quavovel.project.heartbeat.HeartBeatProject",
				t2);

		projectThreadHandler.refresh();
	    }

	    return;
	}

	// kernel related
    updateHandler.refresh();    	
    
	// thread related
    projectThreadHandler.refresh();
    
	// get rid of old JAR files:
	KernelUtils.cleanVersioningDetritus(Globals.getHomeDirectory());
    }

    // //////////////////////////////
    // Major first call
    // //////////////////////////////
	@SuppressWarnings("unchecked")
    public void run (String path, String file) {

	Thread.currentThread().setName("Kernel");

	// attach (HACK) buffering so all log data will be in GUI
	Logger.getRootLogger().addAppender(logBuffer);

	logger.debug("Called run() on kernel");

	// Our server connections should not be cached by the JVM
	System.setProperty("sun.net.inetaddr.ttl", "0");

	// Let the kernel know we have initialized and are now existing in
	// the peer side of our world.
	Globals.setInPeer(true);

	//JAR Utilities concern
	KernelUtils.setupSystem(path, file);

	// spin up the socket listener - whoa, its alive, we're net enabled!
	Thread socketListener = new Thread(new SocketListener(
		Globals.getSocket()));
	socketListener.setName("SocketListener");
	socketListener.start();

	logger.debug("About to create a KernelState");
    //Kernel state: UserInfo, MachineInfo and Tree Structure for PEER Project Info
	myState = stateFile.loadState();

	// set proxy information from XML if we have any yet
	if (myState.getProxyInfo() != null) {
	    logger.info("Found proxy settings, initializing ProxyManager");
	    ProxyManager.getInstance().setProxyInfo(myState.getProxyInfo());
	}

	// start updater new feature
	updateHandler = UpdateHandler.getInstance();
    
	// test thread manager new feature
	projectThreadHandler = ProjectThreadHandler.getInstance();

	Thread.currentThread().setName(
		"Kernel-" + getUserInfo().get("login") + "-"
			+ getMachineInfo().get("sysid"));

	// setup usage threshold value
	logger.debug("Initializing usage threshold value for peer");
	KernelUtils.setupThresholdValue();

	//-------------------------------------------------//
	//First running protocol, done once-----------------//
	//-------------------------------------------------//
    //Start GUI and display message first, then go through validate protocols.
	logger.debug("Starting GUI");
	startGUI();
	logger
		.debug("%%%%%%%%%% Finished starting GUI -- we BETTER be in a good state!");
	displayMessage("Quavovel PEER initializing.  Please wait . . .");

	// Ask the server whether it's time to update ourselves.
	// Will stop us moving forward until effectuated.
	if (!NO_VERSIONING) {
	    if (!KernelUtils.isAuthenticated()) {
		logger
			.debug("This appears to be the first run, check versions before we get beat");

		// new update handler feature check
		// here we don't care about updating PeerReview and Heartbeat
		// project, so we don't use checkVersion().
        updateHandler.refresh();
	    }
	}
	// DEBUG
	logger.info("New Kernel");
	// /////////////////////////////
	// Validation Loop
	// /////////////////////////////

	while (!KernelUtils.isAuthenticated()) {
	    // if we are not authenticated, we'll need to sendUserInfo to try
	    // again, but if we know the password DB busy and we need to wait.
	    Globals.setNeedToUpdateUser(false);
	    if (KernelUtils.sendUserInfoToServer()) {
		// goto the GUI and make them do something
		if (!KernelUtils.isAuthenticated()) {
		    peerGui.getPreferencesDialog().requestLoginInformation();
		}
	    } else {
		long pauseTime = 60 * 1000l;

		logger.info("Waiting " + pauseTime
			+ "ms before trying login again");
		// sleep before trying again
		try {
		    Thread.sleep(pauseTime);
		} catch (InterruptedException ie) {
		}
	    }
	}
	
	//initialize Gozilla API to avoid interval behaviors.
	new Thread("Restart-NBA thread"){
	    public void run() {
	    	try {
		    	NativeBrowserAgent nba = (NativeBrowserAgent)AgentFactory.getAgent(AgentEnum.FF);
		        logger.info("Try to refresh Gozilla runtime since it is first runing in Kernel.");
		        if (nba.isPreferEnabled()) {
		        	nba.refreshImage();
		        }else {
		        	logger.info("FF-NBA integration is not been enabled yet.");
		        }
	    	}catch (Exception e) {
	    		logger.error(e.getMessage(), e);
	    	}
	    };
	}.start();

	// JVM level shutdown hook: stop the FF agent before shutting down.
	Runtime.getRuntime().addShutdownHook(
		new Thread("NBA ShutdownHook Thread") {
		    public void run() {
			Globals.setKernelShutdown(true);
			logger
				.info("PEER Kernel will be terminated, stop FF agent process...");

			try {
			    FFAgent ffAgent = (FFAgent) AgentFactory
				    .getAgent(AgentEnum.FF);
			    ffAgent.stopAgent();
			    logger.debug("stop FF NBA process done.");
			} catch (InterruptedException e) {
			    logger.error(e.getMessage(), e);
			}

		    }
		});
	// /////////////////////////////////
	// Main update loop
	// /////////////////////////////////
	
	try {
	    while (true) {
		try {
		    logger.info("Saving Kernel state");
		    saveState();

		    // start version checking thread
		    logger.info("Checking for updates");
		    Thread t = new Thread(new VersionRunner(),
			    "PEER Version Thread");
		    t.start();
		    // join for max 15 mins.
		    t.join(15 * 60 * 1000);
		    if (t.isAlive()) {
			logger
				.error("Version thread was still running, interrupting.");
			t.interrupt();
		    }

		    logger.info("calling sendUserInfo2Server to verify ISP");
		    KernelUtils.sendUserInfoToServer();

		    // sleep for the configured versioning interval
		    long interval = 1 * 30 * 60 * 1000;
		    try {
			String time = Parameters.getInstance().getParam(
				"kernel.Kernel.VersioningInterval", "180000");
			interval = Long.parseLong(time);
			// default to 30 minutes...
			if (interval <= 0)
			    interval = 1 * 30 * 60 * 1000;
			logger.debug("Got versioning interval " + interval);
		    } catch (Throwable tro) {
			logger.error("Caught throwable getting "
				+ "versioning param", tro);
		    }
		    Thread.sleep(interval);
		} catch (InterruptedException ie) {
		    // Runner missed its load.
		} catch (Throwable t) {
		    // catch exceptions that attempt to bubble up.
		    logger.fatal("Kernel caught unexpected throwable: "
			    + t.getMessage());
		    if (t instanceof Error) {
			// What to do about it --> restart Kernel.
			KernelUtils.restartKernelByJVMError((Error) t);
		    }
		}
	    }
	} catch (Throwable t) {
	    logger.fatal("Kernel caught Throwable: " + t.getMessage());
	    try {
		issueRequest(new SubmitDebugRequest(getMachineInfo(),
			getLogBuffer().getDebugBuffer(), t));
	    } catch (InterruptedException ie) {
	    }
	    // still should die?? yes, warned the server, and still can't fix
	    // it.
	    throw new RuntimeException(t.getMessage());
	}
    }

    // ////////////////////////////////
    // Submission methods
    // ////////////////////////////////

    // high level submit requests directly to server
    public Response issueRequest (Request req) throws InterruptedException {

	final int port;
	if ("http".equalsIgnoreCase(System.getProperty("http.protocol")))
	    port = 2001;
	else
	    port = 443;

	return issueRequest(req.hasResponse() ? "glm-ssl-s.quavovel.example"
		: "glm-ssl-a.quavovel.example", port, req);
    }

    // low level submit requests (lowest level socket submission)
    @SuppressWarnings("unchecked")
	public Response issueRequest (String serverName, int port, Request req)
	    throws InterruptedException {
	Response res = null;
	while (true) {
	    try {
		try {
		    // Because of potential blocking, we now always create a
		    // new ServerConnection. Leaving the issueRequest method
		    // non-synchronized is potentially dangerous though.
		    ServerConnection serverConnection = new ServerConnection(
			    serverName, port);
		    WebServiceConnection webServiceConnection = new WebServiceConnection();
		    // test for updateuser
		    if (Globals.getNeedToUpdateUser()
			    && req
				    .getClass()
				    .getName()
				    .equals(
					    "com.quavovel.project.peerreview.UnifiedWorkUnitRequest")) {
			Globals.setNeedToUpdateUser(false);
			logger.info("Updating user info.");
			if (!KernelUtils.sendUserInfoToServer()) {
			    Globals.setNeedToUpdateUser(true);
			    return null;
			}
		    }

		    // determine if we should use a proxy
		    boolean useProxy = false;
		    final String serverUrl = "https://" + serverName + ":"
			    + port;
		    if (ProxyManager.getInstance().getProxyForUrl(serverUrl) != null) {
			useProxy = true;
		    }

		    // send in a manner based on result
		    if (useProxy) {
			logger
				.debug("Using a proxy, sending Request over a WebServiceConnection");
			if (peerGui != null) {
			    peerGui.setStatusSending();
			}
			res = (Response) webServiceConnection.sendTransportable(
				serverUrl, req, 300);
		    } else {
			logger
				.debug("Not using a proxy, sending Request over a legacy ServerConnection");
			if (peerGui != null) {
			    peerGui.setStatusSending();
			}
			serverConnection.issueRequest(req);
			// note that we are waiting for awhile (GUI)
			if (peerGui != null) {
			    peerGui.setStatusReceiving();
			}
			res = serverConnection.getResponse();
		    }

		    if (res != null) {
			return res;
		    }
		    // Without a response, have client wait and try again
		} catch (NullPointerException npe) {
		    logger.fatal("Error communicating with server.", npe);
		    getInstance().displayMessageWithTimeout(
			    "Error communicating with server.");
		    logger.error("caught an exception", npe);
		} catch (IOException ie) {
		    logger.fatal("Error communicating with server.  Retrying.",
			    ie);
		    getInstance().displayMessageWithTimeout(
			    "Error communicating with server.  Retrying.");
		}
	    } finally {
		if (peerGui != null)
		    peerGui.setStatusWaiting();
	    }

	    // ////////////////////////////////////////////////////////////////////////////
	    // Pause for some specified amount of time before doing client
	    // connection checks and retries.
	    // //////////////////////////////////////////////////////////////////////////
		//apparently, it didn't get connection with server to receive a response, return null.
	    if (req.getClass().getName().equals(
		    "com.quavovel.project.heartbeat.HeartBeatRequest")) {
		logger
			.warn("Heartbeat thread has given up sending request, cased by error communicating with server.");
		return null;
	    }

	    // try again in 5 to 15 minutes.
	    logger
		    .warn("Pausing for 5 or 15 minutes before retrying server connection.");
	    Thread
		    .sleep(((int) ((Math.random() * 10.0) + 5.0)) * 60 * 1000);
	}
    }

    public UserInfo getUserInfo () {
	logger.debug("Client requested access to user info: "
		+ myState.toString());
	return myState.getUserInfo();
    }

    public MachineInfo getMachineInfo () {
	logger.debug("Client requested machineinfo: " + myState.toString());
	return myState.getMachineInfo();
    }

    public void updateInfo () {
	myState.updateInfo();
	saveState();
    }

    public StateFile getStateFile () {
	return stateFile;
    }

    public void setStateFile (StateFile stateFile) {
	this.stateFile = stateFile;
    }

    public void shutdown () {
	logger.fatal("The Kernel is shutting down!!!!!!!!");
	saveState();

	//Stop project threads.
	try {
	    ProjectThreadHandler.getInstance().stopProjectThreads();
	} catch (InterruptedException e) {
	    
	}
	
	//stop icmpdaemon window service.
	try {
	    if (Globals.getOS().equals("Windows")) {
		if (!ICMPSocketDaemon.isNull()) {
		    logger
		    	.debug("Attempting to shutdown icmpdaemon");
		    ICMPSocketDaemon.getInstance().shutdown();
		}
	    }
	} catch (Throwable t) {
	    logger
	    	.debug("Error closing icmpdaemon", t);
	}
    }

    // /////////////////////////////
    // Utility Classes and methods
    // /////////////////////////////

    // Simple Class to allow Versions to be checked
    class VersionRunner implements Runnable {
	public void run () {
	    try {
		logger.debug("version runner thread started");
		checkVersions();
		logger.debug("Version runner thread stopped");
	    } catch (InterruptedException ie) {
	    }
	}
    }

    // Simple Class to allow a Debug Message
    class DebugRunner implements Runnable {
	public void run () {
	    try {
		logger.debug("debug message being sent");
		Kernel.this.issueRequest(new SubmitDebugRequest(getMachineInfo(),
			Kernel.this.getLogBuffer().getDebugBuffer(),
			new InterruptedException("Version check timed out")));
		logger.debug("debug message sent");
	    } catch (InterruptedException ie) {
	    }
	}
    }

    // /////////////////////////////
    // Main Loader method
    // /////////////////////////////

    public static void main (String[] args) {
		//discard console output in production.
		if (GomezProperties.includes("gomez.environment", "production")) {
		    System.out.flush();
		    System.setOut(new PrintStream(new EmptyOutputStream()));
		    System.setErr(new PrintStream(new EmptyOutputStream()));
		}
		
		String loggerprops = System.getProperty("log4j.configuration");
		
		if (loggerprops != null) {
		    DOMConfigurator.configure(loggerprops);
		}
	
		String versionString = System.getProperty("disable_versioning");
	
		NO_VERSIONING = (new Boolean(versionString)).booleanValue();
		
		//new: shutdown current running peer,
		//makes installer to overwrite peer files under Windows box.
		if (args.length == 1 && args[0].equals("shutdown")) {
		    KernelUtils.sendShutdown();
		    System.exit(0);
		}
	
		if ((args.length != 2) && (args.length != 3)) {
		    System.err
			    .println("Usage: com.quavovel.kernel.Kernel <installdir> <statefile>");
		    System.err.println("Usage: com.quavovel.kernel.Kernel shutdown");
		    return;
		} else if (args.length == 3) {
		    realizedGUI = !(args[2].equals("console"));
		    debug = args[2].equals("hacked");
		}
	
		try {
	
		    myInstance = new Kernel();
	
		    myInstance.run(args[0], args[1]);
	
		    logger
			    .fatal("Finished execution of kernel!  This should never happen");
		} catch (Throwable t) {
	
		    getInstance().displayMessageWithTimeout("Restarting PEER");
		    logger.fatal("Died booting for unknown reason: " + t.getMessage());
		    logger.error("caught an exception", t);
	
		    // clear the state file when booting failed
		    if (t instanceof BootException) {
			File file = new File(args[0], args[1]);
			if (file.exists()) {
			    logger.debug("Trying to delete " + file);
			    boolean success = file.delete();
			    if (success) {
				logger.debug("State cleared.");
			    } else {
				logger.debug("Failed to delete state, trying rename");
			    }
			}
		    }
	
		    logger.fatal("Killing client.");
		    System.exit(1);
		}
    }

    public boolean isPrivatePeer () {
	try {
	    // pp jars wont have this class
	    String runAs = System.getProperty("RunAs");
	    if (runAs != null && runAs.equals("privatepeer")) {
		return true;
	    }
	    Class.forName("com.quavovel.lmpeergui.LMPeerGUI");
	    return false;
	} catch (Throwable e) {
	    return true;
	}
    }
}
