/*
 * Carries a client's debug report, made up of machine details, a stack trace string and a list of
 * log-entry strings, to a server and stores it there. A sender builds it from a message or a
 * Throwable and serialises it with toXML. A receiver builds an empty instance, fills it through
 * populate, then calls processRequest. processRequest first inserts one error row through a stored
 * procedure that returns its id as an output parameter, then inserts each log entry through a
 * second procedure under that id. hasResponse returns false, so callers get no reply beyond the
 * boolean outcome.
 */
package com.quavovel.common.util;

import com.quavovel.common.dbpool.DBConnectionPool;
import com.quavovel.common.include.Request;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.MachineInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * A request to submit a debug log request
 */
public class SubmitDebugRequest extends Request {
    static Logger logger = Logger.getLogger(SubmitDebugRequest.class.getName());

    public static final String ROOT_TAG = "SubmitDebugRequest";
    public static final String LOG_ENTRY = "LogEntry";
    public static final String STACK_TRACE = "StackTrace";

    private MachineInfo machineinfo;
    private List<String> debugList;
    private String stacktrace;

    public boolean hasResponse() {
        return false;
    }

    /**
     * The message is stored in the stack-trace field, so it travels and is stored just like a real
     * trace, with an empty entry list.
     */
    public SubmitDebugRequest(MachineInfo machineinfo, String debugMessage) {
        this.machineinfo = machineinfo;
        this.stacktrace = debugMessage;
        debugList = new LinkedList<String>();
    }//end constructor

    // Used to send exception to server
    public SubmitDebugRequest(MachineInfo machineinfo,
                              List<String> debugList, Throwable throwable) {
        this.machineinfo = machineinfo;
        this.debugList = debugList;

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full trace, including causes, is rendered into the StringWriter; the flush before
        // toString makes sure buffered text has reached it.
        throwable.printStackTrace(pw);
        pw.flush();
        pw.close();
        stacktrace = sw.toString();
    }

    /**
     * Leaves every field null; populate must run before toXML, processRequest or toString.
     */
    public SubmitDebugRequest() {
    }

    //from XML
    @Override
    public void populate(Element xml) throws XMLParseException {
        if (xml == null) {
            throw new XMLParseException("XML Doc does not contain " +
                    "SubmitDebugRequest element");
        }//endif

        // Machine details come from the child element named "MachineInfo", which matches the
        // element toXML adds first.
        machineinfo = new MachineInfo(xml.getChild("MachineInfo"));

        debugList = new LinkedList<String>();
        // Log entries are collected in document order, so the stored order matches the order in
        // which they were serialised.
        for (Iterator it = xml.getChildren(LOG_ENTRY).iterator();
                it.hasNext();) {
            Element elem = (Element) it.next();
            String entry = elem.getText();
            debugList.add(entry);
        }//endfor

        // Holds null when the element has no StackTrace attribute.
        stacktrace = xml.getAttributeValue(STACK_TRACE);
    }

    //output to XML
    @Override
    public Element toXML() {
        Element request = new Element(ROOT_TAG);

        //dump machine info first in the tree
        request.addContent(machineinfo.toXML());

        // The stack trace travels as an attribute of the root element rather than as child text,
        // matching populate.
        request.setAttribute(STACK_TRACE, stacktrace);

        for (String trace : debugList) {
            Element elem = new Element(LOG_ENTRY);
            elem.setText(trace);
            request.addContent(elem);
        }//endfor

        return request;
    }

    /**
     * Stores the debug information in the database
     *
     * @return boolean true for success
     */
    public boolean processRequest() {
        //obtain a database connection
        Connection conn = null;
        try {
            // A failure to get a connection is swallowed here and handled by the null check below,
            // which logs and returns false.
            conn = DBConnectionPool.getPoolInstance().obtainConnection();
        } catch (SQLException e) {
            ;
        }//endtry

        if (conn == null) {
            logger.error("SubmitDebugRequest could not obtain a DB" +
                    " Connection");
            return false;
        }//endif

        //Use a CallableStatement to return the output argument
        //id from dbo.INSERT_SQLERROR
        boolean returncode = false;
        CallableStatement ins_se = null;
        CallableStatement ins_st = null;
        try {
            ins_se = conn.prepareCall("{call dbo.INSERT_SQLERROR(?,?,?)}");
            ins_st = conn.prepareCall("{call dbo.INSERT_SQLTRACE(?,?)}");

            //bind parms for the SQLERROR insertion
            ins_se.registerOutParameter(1, Types.INTEGER);
            // Output parameter 1 receives the new error row id; the sysid value must be numeric or
            // parseInt throws NumberFormatException, which this method does not catch, though the
            // finally block still releases resources.
            ins_se.setInt(2, Integer.
                    parseInt(machineinfo.get("sysid")));
            if (stacktrace != null) {
                // The trace is cut to its first 512 characters, so a 600-character trace stores
                // characters 0 through 511.
                if (stacktrace.length() > 512) {
                    ins_se.setString(3, stacktrace.substring(0, 512));
                } else {
                    ins_se.setString(3, stacktrace);
                }//endif
            }//endif

            //execut the update
            ins_se.executeUpdate();
            // The id read back after execution links every trace row below to this error row.
            int sqle_id = ins_se.getInt(1);
            for (String trace : debugList) {
                ins_st.setInt(1, sqle_id);
                // Each log entry is cut to 255 characters before insertion, and the same statement
                // is reused with new bindings on each pass.
                if (trace.length() > 255) {
                    ins_st.setString(2, trace.substring(0, 255));
                } else {
                    ins_st.setString(2, trace);
                }
                ins_st.executeUpdate();
            }//endfor           

            // all inserts succeeded
            returncode = true;
        } catch (SQLException sqle) {
            logger.fatal("SQLTRACE SQLException = " +
                    sqle.getMessage());
            returncode = false;
        } finally {
            // Each statement is closed in its own try, so a failure closing one does not stop the
            // other from closing or the connection from going back to the pool.
            if (ins_se != null) {
                try {
                    ins_se.close();
                } catch (SQLException e1) {
                    ;
                }//endif
            }//endif
            if (ins_st != null) {
                try {
                    ins_st.close();
                } catch (SQLException e1) {
                    ;
                }//endif
            }//endif
            // Every path that got past the null check returns the connection to the pool here,
            // whether the inserts succeeded or failed.
            DBConnectionPool.getPoolInstance().putConnection(conn);
        }//endtry

        return returncode;
    }

    //for debugging
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SysId: " + machineinfo.get("sysid") + "\n");
        sb.append("StackTrace: " + stacktrace);
        sb.append("DebugList: \n");
        for (String trace : debugList) {
            sb.append(trace + "\n");
        }//endfor

        return sb.toString();
    }
}//end class
