/*
 * Parses transaction XML into a Transaction and checks how its configuration layers resolve. Once
 * a page is made current in the TransactionState, a page-level Configuration overrides the
 * transaction-level one. A Configuration with a namespace attribute fills headers rather than
 * settings. The second test writes the transaction back with toXML and parses it again, to show
 * that every layer comes back with the same values.
 */
package com.quavovel.http.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.http.PageRequest;
import com.quavovel.http.Transaction;
import com.quavovel.http.manager.TransactionExecutor;
import com.quavovel.http.manager.TransactionState;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ConfigurationManagerTest
{
    /**
     * Prefixes for Param names: a setting or capability is stored under prefix plus key, so every
     * lookup below builds the same concatenation.
     */
    private static final String S = "http://www.gomez.com/settings/";
    private static final String C = "http://www.gomez.com/capabilities/";

    /**
     * hard_deadline is 60 on the transaction and 30 on the only page, so each assertion can tell
     * which level answered. no_gzip has an empty value, so its mere presence has to count as the
     * capability.
     */
    private static final String TXN =
        "<Transaction name='t'>"
        + "<Configuration><Param name='" + S + "hard_deadline' value='60'/><Param name='" + S + "max_retries' value='5'/>"
        + "<Param name='" + C + "no_gzip' value=''/></Configuration>"
        + "<Configuration namespace='http://www.gomez.com/headers'><Param name='X-Txn' value='1'/></Configuration>"
        + "<PageRequest url='http://www.example.com/'>"
        + "<Configuration><Param name='" + S + "hard_deadline' value='30'/></Configuration>"
        + "</PageRequest></Transaction>";

    /**
     * Reads the XML into a JDOM tree, then fills a new Transaction from the root element; both
     * tests start from this.
     */
    private static Transaction parse(String xml) throws Exception
    {
        Element el = new SAXBuilder().build(new StringReader(xml)).getRootElement();
        Transaction txn = new Transaction();
        txn.populate(el);
        return txn;
    }

    @Test
    public void pageSettingsWinOverTransaction() throws Exception
    {
        Transaction txn = parse(TXN);
        TransactionState ts = new TransactionExecutor(txn).getTransactionState();
        PageRequest page = txn.getRequests().get(0);
        // The lookups below expect page values, so the page is made current first.
        ts.setCurrentRequest(page);

        // The page's 30 overrides the transaction's 60, while max_retries exists only on the
        // transaction and so falls through to 5.
        assertEquals(30, ts.getIntSetting(S + "hard_deadline"));
        assertEquals(5, ts.getIntSetting(S + "max_retries"));
        assertTrue(ts.hasCapability(C + "no_gzip"));
        // A capability that no Configuration names reads as false.
        assertFalse(ts.hasCapability(C + "no_heuristic_caching"));
        assertEquals(30, ts.getConfigurationManager().getSettings().getIntSetting(S + "hard_deadline", 0));
        // Each level keeps its own value, 60 and 30, even though lookups through the state give
        // 30.
        assertEquals(60, txn.getHardDeadlineIncrement());
        assertEquals(30, page.getHardDeadlineIncrement());
        // header configurations carry headers, not settings
        assertNull(txn.getSettings().getSetting("X-Txn"));
        // The X-Txn param from the namespaced Configuration is read back as a header value.
        assertEquals("1", txn.getHeaders().getFirstValue("X-Txn"));
        ts.cleanup();
    }

    @Test
    public void convertToXMLWritesWhatPopulateReads() throws Exception
    {
        Transaction txn = parse(TXN);
        // Set through the setter, not the XML, so the round trip shows toXML writes it out as the
        // soft_deadline setting "99".
        txn.setSoftDeadline(99);
        Transaction again = parse(new org.jdom.output.XMLOutputter().outputString(txn.toXML()));

        assertEquals("99", again.getSettings().getSetting(S + "soft_deadline"));
        assertEquals(5, again.getSettings().getIntSetting(S + "max_retries", 0));
        assertTrue(again.getCapabilities().hasCapability(C + "no_gzip"));
        assertEquals("1", again.getHeaders().getFirstValue("X-Txn"));
        assertEquals("30", again.getRequests().get(0).getSettings().getSetting(S + "hard_deadline"));
        // The one-argument getIntSetting gives -1 for a missing key, whereas the two-argument form
        // returns the given default.
        assertEquals(-1, again.getSettings().getIntSetting(S + "missing"));
    }
}
