/*
 * Holds one content-capture result (test id, result string, index, error flag and match flag) and
 * converts it to and from a JDOM element that carries each value as an attribute. A
 * default-constructed instance is filled by populate from parsed XML, while toXML builds the
 * element used for reports. Instances change only through populate.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.XMLUtils;

import org.jdom.Element;

public class CaptureData implements ITransportable {

    public static final String ROOT_TAG = "ContentCapture";

    public static final String TEST_ID = "testId";
    public static final String INDEX = "resultIndex";
    public static final String RESULT_STRING = "resultString";
    public static final String TEST_STATUS = "testStatus";
    public static final String MATCH_STATUS = "matchStatus";

    /**
     * Id and index stay zero until the full constructor or populate sets them.
     */
    private int myTestId = 0;
    private String myResultString;
    private int myIdx = 0;
    private boolean myIsError;
    private boolean myMatchStatus;

    /**
     * Constructor for the population route through the XML/SAX parse
     */
    public CaptureData() {
    }

    /**
     * Constructor for the use by the runtime.
     * @param id
     * @param resString
     * @param idx
     * @param testStatus
     * @param matchStatus
     */
    public CaptureData(int id, String resString, int idx, boolean testStatus, boolean matchStatus) {
        myTestId = id;
        myResultString = resString;
        myIdx = idx;
        // The testStatus argument is stored as the error flag, so true means the test errored, and
        // getTestStatus returns that same flag.
        myIsError = testStatus;
        myMatchStatus = matchStatus;
    }

    public int getID() {
        return myTestId;
    }

    public String getResultString() {
        return myResultString;
    }

    public int getIndex() {
        return myIdx;
    }

    public boolean getTestStatus() {
        return myIsError;
    }

    public boolean getMatchStatus() {
        return myMatchStatus;
    }

    /**
     * Method for the SAX parser
     * @param xml
     * @throws XMLParseException
     */
    public void populate(Element xml) throws XMLParseException {
        myTestId = XMLUtils.extractInt(xml, TEST_ID, 0);
        myResultString = XMLUtils.extractString(xml, RESULT_STRING, null);
        myIdx = XMLUtils.extractInt(xml, INDEX, 0);
        // Missing status attributes default to true, and a missing result string leaves the field
        // null.
        myIsError = XMLUtils.extractBoolean(xml, TEST_STATUS, true);
        myMatchStatus = XMLUtils.extractBoolean(xml, MATCH_STATUS, true);
    }

    /**
     * For report generation use
     * @return
     */
    public Element toXML() {
        Element rvalue = new Element(ROOT_TAG);
        rvalue.setAttribute(TEST_ID, Integer.toString(myTestId));
        // The result string attribute is left out when null, so the element has no such attribute
        // at all.
        if (myResultString != null) {
            rvalue.setAttribute(RESULT_STRING, myResultString);
        }
        rvalue.setAttribute(INDEX, Integer.toString(myIdx));
        // The two flags use opposite encodings: an error writes "1" here, while a true match
        // writes "0" on the next line, so error true and match true give testStatus="1" and
        // matchStatus="0".
        rvalue.setAttribute(TEST_STATUS, !myIsError ? "0":"1");
        rvalue.setAttribute(MATCH_STATUS, myMatchStatus ? "0":"1");
        return rvalue;
    }
}
