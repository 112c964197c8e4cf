package com.quavovel.parser.css;

import org.apache.log4j.Logger;

/**
 * Class to hold selector information, optimized for the RuleMatcher
 */
public class Selector {
	protected static final Logger logger = Logger
			.getLogger(Selector.class.getName());

	/**
	 * How many match criteria are there (class, type, id, etc)? Matching a rule
	 * will use this to decide when a rule has matched, when the count has been
	 * reduced to zero then the match is complete
	 */
	private Integer primitiveCount = RuleMatcher.ZERO;

	/** The rule this selector is for */
	private Rule parentRule;

	/**
	 * If this selector is the ancestor part of a descendant selector it points
	 * to the child selector
	 */
	private Selector childSelector;

	/**
	 * If this selector was contained in another selector it is the parent
	 * pointer
	 */
	private Selector parentSelector;

	private String classMatch;
	private String typeMatch;
	private String idMatch;

	public Selector(String selectorText, Rule rule) {
		this.parentRule = rule;
		parseSelectorPrimitives(selectorText);
	}

	public Integer getPrimitiveCount() {
		return primitiveCount;
	}

	public Rule getRule() {
		return parentRule;
	}

	public String getClassMatch() {
		return classMatch;
	}

	public String getTypeMatch() {
		return typeMatch;
	}

	public String getIdMatch() {
		return idMatch;
	}

	public Selector getChild() {
		return childSelector;
	}

	public Selector getParent() {
		return parentSelector;
	}

	
	public void setChild(Selector child) {
		this.childSelector = child;
	}

	private void parseSelectorPrimitives(String selectorText) {
		selectorText = selectorText.trim();

		if (CSSManager.DEBUG)
			logger.info("Parsing selector " + selectorText);

		// Check for descendent selector (parent child relationship)
		int idx = -1;
		if ((idx = selectorText.lastIndexOf(" ")) != -1) {
			String parentString = selectorText.substring(0, idx);

			// The current text now contains only the child
			selectorText = selectorText.substring(idx + 1).trim();

			if (CSSManager.DEBUG)
				logger.info("Recursing into parent tree " + parentString);

			parentSelector = new Selector(parentString, parentRule);
			parentSelector.setChild(this);
			if (CSSManager.DEBUG)
				logger.info("Done with parent, parsing " + selectorText);
		}

		// Check for class names
		idx = 0;
		if ((idx = selectorText.indexOf(".")) != -1) {
			if (idx != 0) // Marks a tag
				setTypeMatch(selectorText.substring(0, idx));
			classMatch = selectorText.substring(idx + 1);
			primitiveCount = RuleMatcher.incrementCount(primitiveCount);
		}
		// Check for id
		else if ((idx = selectorText.indexOf("#")) != -1) {
			if (idx != 0) // Marks a tag
				setTypeMatch(selectorText.substring(0, idx));
			idMatch = selectorText.substring(idx + 1);
			primitiveCount = RuleMatcher.incrementCount(primitiveCount);
		} else {
			setTypeMatch(selectorText);
		}

		if (CSSManager.DEBUG)
			logger.info("Parsed selector:\n" + this);
	}

	private void setTypeMatch(String rawType) {
		// Conform to our mapping
		rawType = rawType.toUpperCase();

		if (rawType.equals("*")) // Wildcard
			return;

		if (rawType.equals("A:LINK"))
			rawType = "A";

		typeMatch = rawType;

		primitiveCount = RuleMatcher.incrementCount(primitiveCount);
	}

	@Override
	public String toString() {
		return toString0("");
	}

	/**
	 * Returns a distinct String that can be used to determine if two selectors
	 * are exactly the same
	 */
	public String hashString() {
		StringBuilder rvalue = new StringBuilder();
		rvalue.append("S3L0");

		if (idMatch != null) {
			rvalue.append(":idMatch:");
			rvalue.append(idMatch);
		}

		if (classMatch != null) {
			rvalue.append(":classMatch:");
			rvalue.append(classMatch);
		}

		if (typeMatch != null) {
			rvalue.append(":typeMatch:");
			rvalue.append(typeMatch);
		}

		if (parentSelector != null) {
			rvalue.append(":parent(");
			rvalue.append(parentSelector.hashString());
			rvalue.append(")");
		}

		return rvalue.toString();
	}

	protected String toString0(String prefix) {
		StringBuilder rvalue = new StringBuilder();

		rvalue.append(prefix);
		rvalue.append("type==" + typeMatch + ", class=" + classMatch + ", id=="
				+ idMatch + ", count==" + primitiveCount);

		if (childSelector != null) {
			rvalue.append("\n");
			rvalue.append(childSelector.toString0(prefix + "\t"));
		}

		return rvalue.toString();
	}
}
