/*
 * Records a peer's completed measurement job and credits its work. A caller either builds the
 * request from objects or fills it from XML with populate(). It then calls processRequest(), which
 * borrows pooled database connections. The request updates the bandwidth URL cache and writes
 * machine and population consumption records. It then validates and saves the measurement through
 * UnifiedPutStatsDB and, for the last piece of work, credits the job queue and the user's work
 * time. The same fields are written back out by toXML(), which makes the request round-trip as
 * XML.
 */
package com.quavovel.project.peerreview;

import com.quavovel.common.dbpool.DBConnectionPool;
import com.quavovel.common.include.Request;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.modules.bandwidth.BandwidthURLCache;
import com.quavovel.common.modules.timer.Timer;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.Utils;
import com.quavovel.http.data.CapturedDns;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.data.RequestData;
import com.quavovel.server.QuavovelProperties;
import com.quavovel.server.http.UnifiedPutStatsDB;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class UnifiedPutStatsRequest extends Request {
  static final String ROOT_TAG = "UnifiedPutStatsRequest";
  static Logger logger = Logger.getLogger(UnifiedPutStatsRequest.class.getName());
  static Logger capLogger = Logger.getLogger(UnifiedPutStatsRequest.class.getName() + ".worktimecap");

  protected UserInfo userInfo = null;

  protected MachineInfo machineInfo = null;

  protected PutStatisticsRequest putStatisticsRequest = null;

  protected UnifiedJobInfo jobInfo = null;

  protected CapturedDns capturedDns;

  /**
   * Defaults to true, so a request that never sets it, or whose XML has no isLastWork attribute,
   * is treated as the last piece of work and triggers crediting.
   */
  protected boolean isLastWork = true;

  public UnifiedPutStatsRequest(UserInfo userInfo, UnifiedJobInfo jobInfo, PutStatisticsRequest stats) {
    this.userInfo = userInfo;
    this.jobInfo = jobInfo;
    this.putStatisticsRequest = stats;
  }


  /**
   * Same as the three-argument constructor but also sets machineInfo, which markConsumption,
   * IsSuspectMeasurement and creditJobIn all read; the other constructors leave it null.
   */
  public UnifiedPutStatsRequest(UserInfo userInfo, MachineInfo machineInfo, UnifiedJobInfo jobInfo, PutStatisticsRequest stats) {
    this(userInfo, jobInfo, stats);
    this.machineInfo = machineInfo;
  }

  /**
   * Creates empty user, job and statistics objects for populate() to replace; machineInfo and
   * capturedDns stay null until populate finds their elements.
   */
  public UnifiedPutStatsRequest() {
    this.userInfo = new UserInfo();
    this.jobInfo = new UnifiedJobInfo();
    this.putStatisticsRequest = new PutStatisticsRequest();
  }

  public boolean isLastWork() {
    return isLastWork;
  }

  public void setIsLastWork(boolean isLastWork) {
    this.isLastWork = isLastWork;
  }

  public boolean hasResponse() {
    return false;
  }

  /**
   * process the incoming request
   *
   * @return boolean - true if the request was processed successfully, false otherwise.
   */
  public boolean processRequest() {
    Connection conn = null;
    Connection utaConn = null;

    // A SQLException or NullPointerException here, including one from the inner processRequest,
    // turns into a false result rather than propagating.
    try {
      // Just get a connection from the pool
      conn = DBConnectionPool.getPoolInstance().obtainConnection();
      // The job queue connection comes from the pool named by WorkFactory.normalGetWorkDB, falling
      // back to "JBQ"; the finally block must return it to that same named pool.
      utaConn = DBConnectionPool.getPoolInstance(QuavovelProperties.getInstance().getProperty(
          "WorkFactory.normalGetWorkDB", "JBQ")).obtainConnection();
      // Returning here still runs the finally block, so a job queue connection that was obtained
      // goes back to its pool.
      if (conn == null) {
        logger.error("could not obtain a database connection");
        return false;
      }
      conn.setAutoCommit(true);
      // go ahead and process the request
      boolean result = processRequest(conn, utaConn);
      // and return to the caller its success or failure
      return result;
    } catch (SQLException e) {
      return false;
    } catch (NullPointerException npe) {
      return false;
    } finally {
      if (utaConn != null) {
        DBConnectionPool.getPoolInstance(
            QuavovelProperties.getInstance().getProperty("WorkFactory.normalGetWorkDB", "JBQ")).putConnection(utaConn);
      }
      // Make sure the connection is returned to the pool
      if (conn != null) {
        DBConnectionPool.getPoolInstance().putConnection(conn);
      }
    }
  }

  /**
   * process the incoming request
   *
   * @param conn    The database connection
   * @param utaConn The job queue database connection
   * @return boolean - true if the request was processed successfully, false otherwise.
   */
  public boolean processRequest(Connection conn, Connection utaConn) {
    logger.debug("UnifiedPutStatsRequest::processRequest(conn,utaConn) Begin...");

    boolean result = true;

    // Invalid URLs are dropped from the shared bandwidth cache and used ones recorded before
    // validation, so this happens even for requests that later fail.
    BandwidthURLCache.getInstance().removeURLs(jobInfo.getInvalidURLs());
    BandwidthURLCache.getInstance().recordUsage(jobInfo.getUsedURLs());

    // Consumption is written before validation and uses its own connections for the inserts; it
    // only logs failures and never affects the returned result.
    markConsumption(conn);

    // first attempt to insert the data for this put_stats request.
    UnifiedPutStatsDB putter = new UnifiedPutStatsDB(this);
    // If validation fails, nothing else is done.
    if (!putter.validate()) {
      logger.debug("Failed validation, ... processRequest(conn,utaConn) finished!");
      return false;
    }

    // The outcome of save() only steers which crediting path runs; when isLastWork is false
    // nothing is credited and the method returns true whether or not the save succeeded.
    boolean saved = putter.save();
    if (isLastWork) {
      // Only the last piece of work credits the work time.
      String userLogin = getUserLogin();
      // Work time here is in seconds, clamped by getWorkTime, while markConsumption uses the
      // millisecond variant.
      long totalWorkTime = getWorkTime();


      // if the job has no pod id and the insertion of measurement data was
      // successful...then credit the job and update the user's worktime information.
      if (saved && getJobInfo().getPodID() < 1) {
        result = creditJobIn(utaConn, totalWorkTime);
        if (!result) {
          logger.debug("Exception trying to submit creditJobIn!");
        }
        if (result) {
          // The user is credited only after the job queue credit succeeds, so a failed job credit
          // leaves the user's work time untouched.
          result = creditUserWorkTime(conn, userLogin, totalWorkTime);
        }
        if (!result) {
          logger.debug("Exception trying to submit creditUserWorkTime(" + userLogin + ")!");
        }

      } else {
        // We were not saved, or the job has a pod id
        logger.debug("Unable to save putstats!");
        // On this path the result depends only on the user credit, so an unsaved measurement can
        // still return true.
        result = creditUserWorkTime(conn, userLogin, totalWorkTime);
        if (!result) {
          logger.debug("Exception trying to submit creditUserWorkTime(" + userLogin + ")!");
        }
      }
    }
    logger.debug("UnifiedPutStatsRequest::processRequest(conn) ...finished inserting!!!");
    return result;
  }

  /**
   * Mark consumption of the job.
   *
   * @param pConn DB Connection
   */
  private void markConsumption(Connection pConn) {
    long totalWorkTime = getWorkTime_ms();
    // Timeslice text is the job start time in GMT with millisecond precision, for example 2 hours
    // past midnight becomes "yyyy/MM/dd 02:00:00.000" for that date.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    String cTestTime = sdf.format(getJobInfo().getStartTime());
    Connection conn = null;
    Connection pconn = null;
    CallableStatement stmt = null;
    try {
      // Just get a connection from the pool
      conn = DBConnectionPool.getPoolInstance("UDM").obtainConnection();
      pconn = DBConnectionPool.getPoolInstance("PAM_repl").obtainConnection();
      if (conn == null) {
        logger.error("could not obtain a database connection");
        return;
      }
      conn.setAutoCommit(true);
      // The sysid from machineInfo is the starting LMA id; the lookup below replaces it with the
      // first column of the first row when get_current_machine_info returns one.
      long lma_id = Long.parseLong(machineInfo.get("sysid"));
      // This lookup runs on the caller's connection pConn, not on the pooled conn.
      stmt = pConn.prepareCall("exec get_current_machine_info @machineId = ?");
      stmt.setLong(1, lma_id);
      // Each stored procedure call has its own catch, so a failure in one step is logged and the
      // next call still runs.
      try {
        ResultSet res = stmt.executeQuery();
        if (res.next()) {
          lma_id = res.getLong(1);
        }
        res.close();
        res = null;
        stmt.close();
        stmt = null;
      } catch (SQLException sqle) {
        logger.error("Exception trying to find current LMA!", sqle);
      }
      // Actually credit the work as DONE
      stmt = pconn.prepareCall(
          "exec ins_glm_machine_track @lma_id = ?, @onlineCount = 0, @processingTime = ?, " +
              "@txnCount = 1, @pageCount = ?, @usys_id = ?, @timeslice = ?, @timeoutCount = ?"
      );
      stmt.setLong(1, lma_id);
      stmt.setLong(2, totalWorkTime);
      // Page count is floored at 1: a request reporting 0 pages tested is recorded as 1 page.
      stmt.setInt(3, putStatisticsRequest.getTotalPagesTested() > 0 ? putStatisticsRequest.getTotalPagesTested() : 1);
      stmt.setLong(4, Long.parseLong(machineInfo.get("sysid")));
      stmt.setString(5, cTestTime);
      // The suspect flag from IsSuspectMeasurement is passed as the timeoutCount parameter, 1 for
      // suspect and 0 otherwise.
      stmt.setInt(6, IsSuspectMeasurement(this) ? 1 : 0);
      try {
        stmt.executeUpdate();
        stmt.close();
        stmt = null;
      } catch (SQLException sqle) {
        logger.error("Exception trying to credit work!", sqle);
      }
      //PopulationId, monitor id, pages, processing time, timestamp
      stmt = pconn.prepareCall("exec ins_univ_pop_consumption @population_id = ?, @mbgmonitor_id = ?, @pageCount = ?, @processingTime = ?, @timeslice = ?");
      // The population consumption row uses the same page count floor, millisecond work time and
      // timeslice as the machine track row above.
      stmt.setLong(1, jobInfo.getPopID());
      stmt.setLong(2, jobInfo.getMonitorID());
      stmt.setInt(3, putStatisticsRequest.getTotalPagesTested() > 0 ? putStatisticsRequest.getTotalPagesTested() : 1);
      stmt.setLong(4, totalWorkTime);
      stmt.setString(5, cTestTime);
      try {
        stmt.executeUpdate();
        stmt.close();
        stmt = null;
      } catch (SQLException sqle) {
        logger.error("Exception trying to credit work!", sqle);
      }
    } catch (SQLException e) {
      logger.error("Exception trying to credit work!", e);
    } catch (NullPointerException npe) {
      logger.error("Exception trying to credit work!", npe);
    } finally {
      // A statement left open by a failed step is closed here, and both pooled connections go back
      // to the pools they came from.
      if (stmt != null) try {
        stmt.close();
      } catch (Exception e) {
      }
      stmt = null;
      // Make sure that we return the connection all the way back to the pool.
      if (conn != null) DBConnectionPool.getPoolInstance("UDM").putConnection(conn);
      if (pconn != null) DBConnectionPool.getPoolInstance("PAM_repl").putConnection(pconn);

    }
  }

  /**
   * Determine if a measurement is suspect
   *
   * @param putStats putstats request for which to determine if suspect
   * @return true if the measurement is suspect
   */
  protected static boolean IsSuspectMeasurement(UnifiedPutStatsRequest putStats) {
    // A machine flagged privatePEER = "true" short-circuits every later check and is never
    // suspect.
    if (putStats.machineInfo.get("privatePEER") != null && putStats.machineInfo.get("privatePEER").equals("true")) {
      // Private peers are never suspect
      // Exit and report as not suspect
      return false;
    }
    // Explicitly handle known unusual cases
    if (
        putStats.putStatisticsRequest.getTotalPagesTested() == 1
            && putStats.putStatisticsRequest.getTotalObjErrors() == 1
            && (
            putStats.putStatisticsRequest.getPageSummaries().get(0).getObjectSummaryAt(0).getResponseCode() == 31000
                || putStats.putStatisticsRequest.getPageSummaries().get(0).getObjectSummaryAt(0).getResponseCode() == 12000
                || putStats.putStatisticsRequest.getPageSummaries().get(0).getObjectSummaryAt(0).getResponseCode() == 11005
                || putStats.putStatisticsRequest.getPageSummaries().get(0).getObjectSummaryAt(0).getResponseCode() == 12013
        )
        ) {
      // If we fail in general, we flag
      return true;
    }
    // The per-object scan for response code 398 runs only when the request reports at least one
    // object error, and it stops at the first match.
    if (putStats.putStatisticsRequest.getTotalObjErrors() > 0) {

      // Flag the measurement if any object reported response code 398
      for (PageSummary ps : putStats.putStatisticsRequest.getPageSummaries()) {
        Iterator<RequestData> objects;
        RequestData objS;
        objects = ps.getObjects();
        while (objects.hasNext()) {
          objS = objects.next();
          if (objS.getResponseCode() == 398) {
            return true;
          }
        }
      }
    }

    // Reached only when no earlier rule matched: a machine with no isp_ip entry is suspect, so a
    // non-private peer must report isp_ip to pass.
    if (putStats.machineInfo.get("isp_ip") == null) {
      return true;
    }
    return false;
  }

  protected String getUserLogin() {
    return userInfo.get("login");
  }

  /**
   * Gets the total work time, clamped to the configured cap.
   *
   * @return The number of milliseconds that can be claimed by this request.
   */
  protected long getWorkTime_ms() {
    getUserLogin();
    long totalWorkTime = jobInfo.getWorkTime_ms();
    long workTimeCap =
        Long.parseLong(QuavovelProperties.getInstance().getProperty(UnifiedPutStatsRequest.WORK_TIME_CAP_PARM, UnifiedPutStatsRequest.DEFAULT_WORK_TIME_CAP)) * 1000;
    if (totalWorkTime > workTimeCap) {
      totalWorkTime = workTimeCap;
    }
    if (totalWorkTime < 0) {
      totalWorkTime = Long.parseLong(QuavovelProperties.getInstance().getProperty(UnifiedPutStatsRequest.MINIMUM_WORK_TIME_PARM, UnifiedPutStatsRequest.DEFAULT_MINIMUM_WORK_TIME)) * 1000;
    }
    return totalWorkTime;
  }

  /**
   * Gets the total work time, clamped to the configured cap.
   *
   * @return The number of seconds that can be claimed by this request.
   */
  protected long getWorkTime() {
    getUserLogin();
    long totalWorkTime = jobInfo.getWorkTime();
    long workTimeCap = Long.parseLong(QuavovelProperties.getInstance().getProperty(UnifiedPutStatsRequest.WORK_TIME_CAP_PARM, UnifiedPutStatsRequest.DEFAULT_WORK_TIME_CAP));
    if (totalWorkTime > workTimeCap) {
      totalWorkTime = workTimeCap;
    }
    if (totalWorkTime < 0) {
      totalWorkTime = Long.parseLong(QuavovelProperties.getInstance().getProperty(UnifiedPutStatsRequest.MINIMUM_WORK_TIME_PARM, UnifiedPutStatsRequest.DEFAULT_MINIMUM_WORK_TIME));
    }
    return totalWorkTime;
  }

  /**
   * Property names and defaults, in seconds, read by both work-time getters; a non-numeric
   * configured value makes Long.parseLong throw.
   */
  public static final String WORK_TIME_CAP_PARM = "pRWorkTimeCap";
  public static final String DEFAULT_WORK_TIME_CAP = "3600";
  public static final String MINIMUM_WORK_TIME_PARM = "pRMinimumWorkTime";
  public static final String DEFAULT_MINIMUM_WORK_TIME = "120";

  /**
   * Convenience overload that credits the clamped second work time from getWorkTime.
   */
  protected boolean creditJobIn(Connection conn) {
    return creditJobIn(conn, getWorkTime());
  }

  protected boolean creditJobIn(Connection conn, long totalWorkTime) {
    boolean result = true;
    long jobID = jobInfo.getJobID();
    // Stays -1 when sysid is missing or not a number; the error is logged and the credit call
    // still runs with -1.
    long machineID = -1;
    try {
      machineID = Long.parseLong(machineInfo.get("sysid"));
    } catch (Exception e) {
      logger.error("Unable to parse [" + machineInfo.get("sysid") + "]", e);
    }

    CallableStatement page_stmt = null;
    PreparedStatement pst_stmt = null;

    try {
      // Update the work time of this job, and credit work as done by the machine.
      if (isLastWork) {
        long startTime = Timer.currentTimeMillis();
        page_stmt = conn.prepareCall("exec UTA_CREDIT_JOB_IN @jobid = ?, @num_seconds = ?, @machineId = ?, @pageCount = ?");
        // Page count sent is 0 when there are no statistics, unlike markConsumption which floors
        // it at 1.
        long numPages = 0;
        if (putStatisticsRequest != null) {
          numPages = putStatisticsRequest.getTotalPagesTested();
        }
        page_stmt.setLong(1, jobID);
        page_stmt.setLong(2, totalWorkTime);
        page_stmt.setLong(3, machineID);
        page_stmt.setLong(4, numPages);
        logger.warn("Executing CREDIT_JOB_IN(" + jobID + ", " + totalWorkTime + ")...");
        page_stmt.executeUpdate();
        logger.warn("...finished CREDIT_JOB_IN(" + jobID + ", " + totalWorkTime + ", " + machineID + ", " + numPages + ") latency: " + (Timer.currentTimeMillis() - startTime) + "ms");
        page_stmt.close();

        // After crediting, the job queue entry is read back; no row means the job ID is unknown
        // and the method reports false.
        page_stmt = conn.prepareCall("exec jobqueue_pop_r @jbq_id = ?");
        page_stmt.setLong(1, jobID);
        ResultSet res = page_stmt.executeQuery();
        if (!res.next()) {
          // debug aid...
          logger.error("Exception from usr[" + getUserLogin() + "] sys_id[" + machineInfo.get("sysid") + "] No such jobqueue entry, attempted bad data insert?");
          result = false;
        }
        res.close();
        res = null;
        page_stmt.close();
      }
    } catch (SQLException e) {
      logger.error(this.getClass().getName() + " SQLException: " + e.getMessage(), e);
      result = false;
    } finally {
      // Statements are closed again here because an exception can leave one open; close errors are
      // ignored.
      if (page_stmt != null) {
        try {
          page_stmt.close();
        } catch (SQLException ex) {
        }
      }
      if (pst_stmt != null) {
        try {
          pst_stmt.close();
        } catch (SQLException ex) {
        }
      }
    }
    return result;
  }

  /**
   * Convenience overload that credits the request's own login with the clamped second work time.
   */
  protected boolean creditUserWorkTime(Connection conn) {
    return creditUserWorkTime(conn, getUserLogin(), getWorkTime());
  }

  /**
   * Makes one CREDIT_USER_WORK_TIME call with the given login and seconds; any SQLException is
   * logged without its stack trace and yields false.
   */
  protected boolean creditUserWorkTime(Connection conn, String userLogin, long totalWorkTime) {
    boolean result = true;
    CallableStatement page_stmt = null;

    try {
      // updating user's work time
      {
        long startTime = Timer.currentTimeMillis();
        page_stmt = conn.prepareCall("exec CREDIT_USER_WORK_TIME @update_logname = ?, @num_seconds = ?");
        page_stmt.setString(1, userLogin);
        page_stmt.setLong(2, totalWorkTime);
        logger.warn("Executing CREDIT_USER_WORK_TIME(" + userLogin + ", " + totalWorkTime + ")...");
        page_stmt.executeUpdate();
        logger.warn("...finished CREDIT_USER_WORK_TIME(" + userLogin + ", " + totalWorkTime + ") latency: " + (Timer.currentTimeMillis() - startTime) + "ms");
        page_stmt.close();
      }

    } catch (SQLException e) {
      logger.error(this.getClass().getName() + " SQLException: " + e.getMessage());
      result = false;
    } finally {
      if (page_stmt != null) {
        try {
          page_stmt.close();
        } catch (SQLException ex) {
        }
      }
    }
    return result;
  }

  public void populate(Element xml) throws XMLParseException {
    // The attribute overrides isLastWork only when present; any value other than "true" in any
    // case sets it to false.
    String value = xml.getAttributeValue("isLastWork");
    if (value != null) {
      isLastWork = value.equalsIgnoreCase("true");
    }

    userInfo = new UserInfo();
    // UserInfo and PutStatisticsRequest are always recreated and populated from their child
    // element even when that element is absent.
    userInfo.populate(xml.getChild("UserInfo"));

    // When MachineInfo or CapturedDNS is absent, the existing field is kept, so a reused request
    // can keep values from an earlier populate.
    Element minfo = xml.getChild("MachineInfo");
    if (minfo != null) {
      machineInfo = new MachineInfo();
      machineInfo.populate(minfo);
    }

    // The job info is always replaced by a fresh object and left empty when UnifiedJobInfo is
    // missing.
    jobInfo = new UnifiedJobInfo();
    Element jinfo = xml.getChild("UnifiedJobInfo");
    if (jinfo != null) {
      jobInfo.populate(jinfo);
    }

    putStatisticsRequest = new PutStatisticsRequest();
    putStatisticsRequest.populate(xml.getChild("PutStatisticsRequest"));

    Element dns = xml.getChild("CapturedDNS");
    if (dns != null) {
      capturedDns = new CapturedDns();
      capturedDns.populate(dns);
    }


  }

  public String getRootTag() {
    return ROOT_TAG;
  }

  @Override
  public Element toXML() {
    Element root = new Element(getRootTag());

    // Always written explicitly, so populate on the result restores the same value rather than
    // relying on the true default.
    root.setAttribute("isLastWork", isLastWork ? "true" : "false");

    root.addContent(userInfo.toXML());
    root.addContent(jobInfo.toXML());
    if (machineInfo != null) {
      root.addContent(machineInfo.toXML());
    }
    // The statistics element is cloned so the added child is detached, since JDOM refuses content
    // that already has a parent.
    root.addContent((Element) putStatisticsRequest.toXML().clone());
    if (capturedDns != null) {
      root.addContent(capturedDns.toXML());
    }
    return root;
  }

  @Override
  public String toString() {
    // Serializes the full XML form, so its cost grows with the number of page summaries.
    return Utils.toString(toXML());
  }

  public UserInfo getUserInfo() {
    return userInfo;
  }

  public MachineInfo getMachineInfo() {
    return machineInfo;
  }

  public UnifiedJobInfo getJobInfo() {
    return jobInfo;
  }

  public PutStatisticsRequest getPutStatisticsRequest() {
    return putStatisticsRequest;
  }

  public CapturedDns getCapturedDns() {
    return capturedDns;
  }

  public void setCapturedDns(CapturedDns capturedDns) {
    this.capturedDns = capturedDns;
  }
}
