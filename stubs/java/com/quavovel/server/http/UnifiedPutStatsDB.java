// Stand-in for the Quavovel server's own com.quavovel.server.http.UnifiedPutStatsDB: instead of storing the
// statistics in the server's database, writes each valid UnifiedPutStatsRequest as XML into
// <UnifiedPutStatsDB.dir> (default "stats").
package com.quavovel.server.http;

import com.quavovel.common.util.Utils;
import com.quavovel.project.peerreview.UnifiedPutStatsRequest;
import com.quavovel.server.QuavovelProperties;

import java.io.File;

public class UnifiedPutStatsDB {
	private final UnifiedPutStatsRequest request;

	public UnifiedPutStatsDB(UnifiedPutStatsRequest request) {
		this.request = request;
	}

	public boolean validate() {
		return request.getJobInfo() != null && request.getPutStatisticsRequest() != null;
	}

	public boolean save() {
		File dir = new File(QuavovelProperties.getInstance().getProperty("UnifiedPutStatsDB.dir", "stats"));
		dir.mkdirs();
		File file = new File(dir, "stats-" + System.currentTimeMillis() + "-" + System.nanoTime() + ".xml");
		Utils.writeFile(file, Utils.toString(request.toXML()));
		return file.exists();
	}
}
