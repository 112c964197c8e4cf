/*
 * Carries an ordered list of UnifiedWork items and an order number for one response, and converts
 * them to and from a JDOM element named UnifiedWorkUnitResponse. The element has an orderNum
 * attribute and one UnifiedWork child per item. loadWork fills the list from the WorkFactory
 * singleton, using the user and machine info given to the two-argument constructor. main shows
 * that path: it builds sample info, loads work with last order -1 and prints the result.
 */
package com.quavovel.project.peerreview;

import com.quavovel.common.include.Response;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.Utils;
import com.quavovel.common.util.XMLUtils;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class UnifiedWorkUnitResponse extends Response {

    static Logger logger = Logger.getLogger(UnifiedWorkUnitResponse.class.getName());

    public static final String ROOT_TAG = "UnifiedWorkUnitResponse";

    public static final String WORK_ORDER_ID_TAG = "orderNum";

    private LinkedList<UnifiedWork> work = new LinkedList<UnifiedWork>();

    /**
     * @return Returns the work.
     */
    public LinkedList<UnifiedWork> getWork() {
        return work;
    }

    /**
     * @param w
     *            The work to set.
     */
    public void setWork(LinkedList<UnifiedWork> w) {
        this.work = w;
    }

    /**
     * @param w
     *            work to add
     */
    public void addWork(UnifiedWork w) {
        work.add(w);
    }

    /**
     * Both infos stay null unless the two-argument constructor is used, and loadWork passes them
     * to the factory as they are.
     */
    private UserInfo myUserInfo = null;

    private MachineInfo myMachineInfo = null;

    public UnifiedWorkUnitResponse() {
    }

    /**
     * Stays -1 until it is set or parsed, and populate also uses -1 as its fallback.
     */
    private long currentOrder = -1L;

    /**
     * @return Returns the currentOrder.
     */
    public long getCurrentOrder() {
        return currentOrder;
    }

    /**
     * @param order
     *            The currentOrder to set.
     */
    public void setCurrentOrder(long order) {
        this.currentOrder = order;
    }

    public UnifiedWorkUnitResponse(UserInfo ui, MachineInfo mi) {
        myUserInfo = ui;
        myMachineInfo = mi;
    }

    public boolean loadWork(long myLastOrder) {
        // The factory gets this response as well, and its result replaces the whole list. A null
        // result makes loadWork return false and leaves work null.
        work = WorkFactory.getInstance().getWork(myMachineInfo, myUserInfo, myLastOrder, this);
        return work != null;
    }

    public void populate(Element xml) throws XMLParseException {
        logger.info("Trying to get Work from Response");

        currentOrder = XMLUtils.extractLong(xml, WORK_ORDER_ID_TAG, -1L);

        // A new list is built so that entries from an earlier call are dropped. Only children
        // named UnifiedWork are read, in document order, and any other children are ignored.
        work = new LinkedList<UnifiedWork>();
        Iterator it = xml.getChildren(UnifiedWork.ROOT_TAG).iterator();

        while (it.hasNext()) {
            UnifiedWork w = new UnifiedWork();
            w.populate((Element) it.next());
            work.add(w);
        }
    }

    public Element toXML() {
        Element root = new Element(ROOT_TAG);
        // The order is written as a decimal string, so the default gives orderNum="-1".
        root.setAttribute(WORK_ORDER_ID_TAG, Long.toString(currentOrder));

        for (UnifiedWork w : work) {
            root.addContent(w.toXML());
        }
        return root;
    }

    @Override
    public String toString() {
        return Utils.toString(toXML());
    }

    public static void main(String[] args) {
        UserInfo ui = new UserInfo();
        MachineInfo mi = new MachineInfo();
        mi.put("avg_bandwidth", "500000");
        mi.put("network_alpha", "T1");
        ui.put("country", "Luxembourg");

        // The int -1 is widened to a long when it is passed to loadWork.
        int lastOrder = -1;

        UnifiedWorkUnitResponse resp = new UnifiedWorkUnitResponse(ui, mi);
        resp.loadWork(lastOrder);
        System.out.println(resp.toString());
    }
}
