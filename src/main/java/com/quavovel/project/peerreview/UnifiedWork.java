/*
 * Pairs one job-info record with one HTTP transaction and converts the pair to and from a JDOM
 * element named UnifiedWork. toXML writes the job info and then the transaction as children.
 * populate reads those children back into the same object, and toString prints the element that
 * toXML builds.
 */
package com.quavovel.project.peerreview;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Utils;
import com.quavovel.http.Transaction;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * One unit of work for PeerReview.
 */

public class UnifiedWork {

    static Logger logger = Logger.getLogger(UnifiedWork.class.getName());

    public static final String ROOT_TAG = "UnifiedWork";

    private Transaction transaction = new Transaction();

    private UnifiedJobInfo jobInfo = new UnifiedJobInfo();

    /**
     * @return Returns the transaction.
     */
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * @param t
     *            The transaction to set.
     */
    public void setTransaction(Transaction t) {
        this.transaction = t;
    }

    /**
     * @return Returns the jobInfo.
     */
    public UnifiedJobInfo getJobInfo() {
        return jobInfo;
    }

    /**
     * @param jinf
     *            The jobInfo to set.
     */
    public void setJobInfo(UnifiedJobInfo jinf) {
        this.jobInfo = jinf;
    }

    public Element toXML() {
        Element root = new Element(ROOT_TAG);
        // The job info child is added before the transaction child, so it comes first in the
        // serialized output.
        root.addContent(jobInfo.toXML());
        root.addContent(transaction.toXML());
        return root;
    }

    public void populate(Element xml) throws XMLParseException {
        // When no UnifiedJobInfo child exists, the current jobInfo is kept. When one does exist, a
        // fresh instance is filled, so no fields from the old one carry over.
        if (xml.getChild("UnifiedJobInfo") != null) {
            jobInfo = new UnifiedJobInfo();
            jobInfo.populate(xml.getChild("UnifiedJobInfo"));
        }

        // The existing transaction object is refilled in place, not replaced, and the Transaction
        // lookup runs even when that child is absent.
        transaction.populate(xml.getChild("Transaction"));
    }

    @Override
    public String toString() {
        return Utils.toString(toXML());
    }

}
