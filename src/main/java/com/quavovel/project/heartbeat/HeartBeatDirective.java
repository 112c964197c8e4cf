/*
 * Captures a heartbeat response's earnings info at construction and, on execute, pushes it to the
 * kernel's GUI and shows its MESSAGE_AREA_TEXT entry if present.
 */
package com.quavovel.project.heartbeat;

import com.quavovel.common.include.IDirective;
import com.quavovel.common.state.EarningsInfo;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.PeerGUI;

public class HeartBeatDirective implements IDirective 
{	
	protected EarningsInfo earningsinfoUpdate;

	public HeartBeatDirective(HeartBeatResponse response)
	{
		earningsinfoUpdate = response.getEarningsInfo();
	}
	
	public void execute() 
	{
		PeerGUI gui = Kernel.getInstance().getGUI();

		// Without a GUI the update is dropped, not kept for later.
		if(gui != null)
		{			
			gui.updateEarningsInfo(earningsinfoUpdate);
			String text = earningsinfoUpdate.get("MESSAGE_AREA_TEXT");
			if(text != null){
				gui.setMessage(text);
			}
		}
	}	
}
