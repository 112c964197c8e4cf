package com.quavovel.project.heartbeat;

import com.quavovel.common.include.Response;
import com.quavovel.common.state.EarningsInfo;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.PeerGUI;
import com.quavovel.project.Project;

import org.apache.log4j.Logger;

public class HeartBeatProject implements Project 
{
	
	static Logger logger = Logger.getLogger(HeartBeatProject.class.getName());
	
	// 15 minutes
	static final long REQUEST_INTERVAL = 1000 * 60 * 15;
	
	protected boolean run = true;
	protected UserInfo ui; 
	protected MachineInfo mi;	
	private String token = "";

	public void init()
	{
		logger.warn("Initializing Heartbeat project.");
		ui = new UserInfo();
		ui.put("login", Kernel.getInstance().getUserInfo().get("login"));
		mi = new MachineInfo(); 
		mi.put("sysid", Kernel.getInstance().getMachineInfo().get("sysid"));
		mi.put("isp_ip", Kernel.getInstance().getMachineInfo().get("isp_ip"));
		mi.put("country_alpha", Kernel.getInstance().getMachineInfo().get("country_alpha"));
		
			try {
			logger.warn("Sending initEarningsInfo request.");
			Response res = Kernel.getInstance().issueRequest(new InitEarningsInfoRequest(ui));
					
			if(res instanceof InitEarningsInfoResponse)
			{
				InitEarningsInfoResponse iciresponse = (InitEarningsInfoResponse)res;
				EarningsInfo ei = iciresponse.getEarningsInfo();
				PeerGUI gui = Kernel.getInstance().getGUI();
				gui.updateEarningsInfo(ei);	   
				String text = ei.get("MESSAGE_AREA_TEXT");
				if(text != null){
					gui.setMessage(text);
				}
			}else{
				logger.warn("didn't recognize InitEarningsInfoResponse");
			}
			} catch (InterruptedException ie) {
				// If our request is interrupted, let it go
				logger.fatal(getClass().getName() + " constructor caught: " + ie.getMessage());
			}
	}
	
	
	public void run() throws InterruptedException
	{
		Long objLong = new Long(REQUEST_INTERVAL/1000);
		logger.warn("Setting next update for " + objLong.intValue()/60 + " minutes from now");
		Kernel.getInstance().getGUI().setNextHeartbeatUpdate(objLong);
		Kernel.getInstance().getGUI().repaint();
		
		Thread.sleep(REQUEST_INTERVAL);
		
		mi = Kernel.getInstance().getMachineInfo();
		// adding token to MachineInfo for authorizing of 
		// message arrived 		
		mi.put("token", token);

		logger.info("Before sending HeartBeat Request for machine:usys_name="+mi.get("machineName")+";usys_id="+mi.get("sysid"));
		Response in = Kernel.getInstance().issueRequest(new HeartBeatRequest(ui,mi));
				
		if(in instanceof HeartBeatResponse)
		{
			new HeartBeatDirective((HeartBeatResponse)in).execute();
			// saving token in memory for authorizing of next message arrived
			MachineInfo m = ((HeartBeatResponse)in).machineinfo;
			token = m.get("token");
			mi.remove("token");
			// Everytime we get the response with the new usys_id from the server 
			// we save it in the state 
			if (!m.get("sysid").equals(mi.get("sysid")))
			{  
				mi.put("sysid", m.get("sysid"));
				// Save the state.
				Kernel.getInstance().saveState();
			}
			logger.info("Got HeartBeat Response for machine:usys_name="+m.get("machineName")+";usys_id="+m.get("sysid"));
		} else {
			// If the response is not a HeartbeatResponse then there has been an error
			// a we take the Token out of memory. 
			logger.warn("Got error heartbeat respose from server, now clean memory token.");
			token = "";
		}
			
	}

	
	/** @see com.quavovel.project.Project#stop()
	 */
	public void stop()
	{
		run = false;
	}		
}
