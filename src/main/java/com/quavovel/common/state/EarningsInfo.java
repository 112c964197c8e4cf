package com.quavovel.common.state;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * EarningsInfo holds the user's time and earnings as the server reads them from its users,
 * payment_properties and overall_stats tables (the keys are the column names), and MESSAGE_AREA_TEXT.
 */
public class EarningsInfo extends HashMap<String, String> implements State {

	static Logger logger = Logger.getLogger(EarningsInfo.class.getName());

	public static final String ROOT_TAG = "EarningsInfo";

	/** Columns read from the users table. */
	public static final String USERS_COLUMNS[] = {
		"USR_DAILY_AVAIL_SECONDS",
		"USR_MONTHLY_AVAIL_SECONDS",
		"USR_OVERALL_AVAIL_SECONDS",
		"USR_DAILY_WORK_SECONDS",
		"USR_MONTHLY_WORK_SECONDS",
		"USR_OVERALL_WORK_SECONDS",
		"USR_DAILY_TOTAL_DOLLARS",
		"USR_MONTHLY_TOTAL_DOLLARS",
		"USR_OVERALL_TOTAL_DOLLARS",
		"USR_DAILY_REFERRAL_DOLLARS",
		"USR_MONTHLY_REFERRAL_DOLLARS",
		"USR_OVERALL_REFERRAL_DOLLARS",
		"USR_PAYMENT_STATE" };

	/** Columns read from the payment_properties table. */
	public static final String PAYMENT_PROPERTIES_COLUMNS[] = {
		"PPR_END_OF_CYCLE" };

	/** Columns read from the overall_stats table. */
	public static final String OVERALL_STATS_COLUMNS[] = {
		"RANK_AVAIL_SECONDS" };

	public EarningsInfo() {}

	public EarningsInfo(Element in)
	{
		try {
			populate(in);
		} catch (XMLParseException e) {
			logger.error("Error parsing earnings info: " + e.getMessage());
		}
	}

	public void populate(Element xml)
	throws XMLParseException
	{
		if (xml == null) return;
		Iterator it = xml.getChildren().iterator();
		while (it.hasNext())
		{
			Element elem = (Element)it.next();
			put(elem.getName(), elem.getText().trim());
		}
	}

	public String get(String key)
	{
		return super.get(key);
	}

	public Element toXML()
	{
		return Utils.mapToXml(this, ROOT_TAG);
	}

	public String getRootTag()
	{
		return ROOT_TAG;
	}
}
