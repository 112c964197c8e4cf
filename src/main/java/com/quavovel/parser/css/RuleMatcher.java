package com.quavovel.parser.css;

import com.quavovel.common.util.ChainedStore;
import com.quavovel.parser.dom.w3c.GomezElementImpl;
import com.quavovel.parser.dom.w3c.GomezNodeImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CSS rule matching engine.  Handles maintaining and instantiating
 * composite rules based on a set of elements
 */
public class RuleMatcher {
	protected static final Logger logger = Logger.getLogger(RuleMatcher.class
			.getName());

	public static final Integer THREE = 3;
	public static final Integer TWO = 2;
	public static final Integer ONE = 1;
	public static final Integer ZERO = 0;
	private static final Integer[] INTEGER_CACHE = { ZERO, ONE, TWO, THREE };

	private HashSet<Rule> rules = new LinkedHashSet<Rule>();

	private HashMap<Selector, Integer> potentials = new HashMap<Selector, Integer>();

	/** Container for merging multiple css rules at once into an aggregate */
	private Rule ruleToApply = new Rule();

	/** Template for every selector that has been seen */
	private HashMap<String, Selector> seenSelectors = new HashMap<String, Selector>();

	/** Classes to selectors that have the given class */
	private ChainedStore<String, Selector> classToRules = new ChainedStore<String, Selector>();

	/** Ids to selectors that have the given id */
	private ChainedStore<String, Selector> idToRules = new ChainedStore<String, Selector>();

	/** Tags to selectors that have the given type */
	private ChainedStore<String, Selector> typeToRules = new ChainedStore<String, Selector>();

	/**
	 * When a rule has more than one primitive we need to find all the pieces
	 * that make up the rule. This store points elements to all the selectors
	 * that the element matches
	 */
	private ChainedStore<GomezElementImpl, Selector> elementsToMatchedAncestors = new ChainedStore<GomezElementImpl, Selector>();

	/**
	 * Adds a rule to the matcher
	 * 
	 * @param rule
	 */
	public void addRule(Rule rule) {
		Selector selector = rule.createSelector();

		if (CSSManager.DEBUG)
			logger.trace("Adding rule:\n" + rule);

		rules.add(rule);

		if (CSSManager.DEBUG)
			logger.trace("selector==" + selector.hashString());

		// When the css is added we need to check if there is already a rule
		// with the exact same selector, if so we need to merge the two rules
		if (seenSelectors.containsKey(selector.hashString())) {
			if (CSSManager.DEBUG)
				logger
						.trace("Rule with this selector already exists, merging");
			Selector oldSelector = seenSelectors.get(selector.hashString());
			oldSelector.getRule().merge(rule);
		} else {
			addSelector(selector);
			seenSelectors.put(selector.hashString(), selector);
		}
	}

	/**
	 * Adds a single selector to the matcher, will recurse up the selector tree
	 * for nested selectors
	 * 
	 * @param selector
	 */
	protected void addSelector(Selector selector) {
		if (selector.getClassMatch() != null) {
			classToRules.addToChain(selector.getClassMatch(), selector);
		}
		if (selector.getTypeMatch() != null) {
			typeToRules.addToChain(selector.getTypeMatch(), selector);
		}
		if (selector.getIdMatch() != null) {
			idToRules.addToChain(selector.getIdMatch(), selector);
		}

		// Parent selectors are indexed too, so ancestor elements can be recorded in
		// elementsToMatchedAncestors.
		if (selector.getParent() != null) {
			addSelector(selector.getParent());
		}
	}

	/**
	 * Counts are always handed out from INTEGER_CACHE, so a result of zero is the ZERO instance
	 * itself and can be tested with ==. Counts must stay within 1..3 on entry, since a count of 0
	 * indexes -1. For example, a count of 3 falls to 2 at the tag stage, 1 at the class stage and
	 * 0 at the id stage, and the selector then matches.
	 */
	public final static Integer decrementCount(Integer count) {
		int intValue = count.intValue();
		assert (intValue >= 0);
		assert (intValue < INTEGER_CACHE.length);
		return INTEGER_CACHE[intValue - 1];
	}

	public final static Integer incrementCount(Integer count) {
		int intValue = count.intValue();
		assert (intValue >= 0);
		assert (intValue < INTEGER_CACHE.length + 1);
		return INTEGER_CACHE[intValue + 1];
	}

	private boolean checkAncestorMatch(Selector sel, GomezElementImpl el) {
		Selector parentSel = sel.getParent();
		GomezNodeImpl parent = el.getParentNode();

		if (CSSManager.DEBUG)
			logger.trace("Checking match of ancestor selector\n" + parentSel);
	
		// The walk stops at the first non-element parent, such as the document node.
		while (parent != null && parent instanceof GomezElementImpl) {
			GomezElementImpl parentEl = (GomezElementImpl)parent;
			if(CSSManager.VERBOSE_DEBUG)
				logger.trace("Looking for match in parent element " + parent);
	
			// Only the nearest ancestor that carries the parent selector is followed. The rest of
			// the chain is checked from that ancestor upward.
			if (elementsToMatchedAncestors.containsSpecificObject(parentEl, parentSel)) {
				if (CSSManager.DEBUG)
					logger.trace("Found ancestor match");
				if (parentSel.getParent() != null)
					return checkAncestorMatch(parentSel, parentEl);
				else
					return true;
	
			}
			parent = parent.getParentNode();
		}
		return false;
	}

	/**
	 * Tell the rule matcher to discard all ancestor match information
	 * @param el
	 */
	public void unmatch(GomezHTMLElementImpl el) {
		// Descendants matched after this call no longer see this element as a matched ancestor.
		elementsToMatchedAncestors.removeChain(el);
	}
	
	/**
	 * This method does the real work called by match, it will decrement the
	 * count for a given selector and apply the rule if the decremented count is
	 * zero
	 * 
	 * @return the Rule if it was matched, otherwise null
	 */
	private Rule checkSelectorCount(Selector selector, Integer count, GomezElementImpl el,
			HashMap<Selector, Integer> potentials) {

		// Figure out the selector count
		if (count == null)
			count = selector.getPrimitiveCount();

		// Decrement and test for zero
		Integer selectorPrimitivesRemaining = decrementCount(count);

		if (CSSManager.VERBOSE_DEBUG)
			logger.trace("Decremented selector count to "
					+ selectorPrimitivesRemaining + " for " + selector);

		// If count is zero it means we have a rule match
		if (selectorPrimitivesRemaining == ZERO) {

			// If the selector has a child we mark the element as a matched ancestor
			if (selector.getChild() == null) {
				if(selector.getParent() != null) {
					if(checkAncestorMatch(selector,el) == false)
						return null;
				}
				
				if (CSSManager.DEBUG)
					logger.trace("Applying rule "+selector.getRule()+" to "+el);
				return selector.getRule();
			} else {
				if (CSSManager.DEBUG)
					logger.trace("Element " + el + " matches ancestor:\n"+selector);

				// This element becomes an ancestor candidate for the child selector. It only helps
				// descendants that are matched after it.
				elementsToMatchedAncestors.addToChain(el, selector);
			}
		} else {
			// A partial count is kept so the next stage for this same element continues from it.
			// It is cleared once the element is done.
			potentials.put(selector, selectorPrimitivesRemaining);
		}

		return null;
	}
	
	/**
	 * Matches the given element with the rules this instance knows about, if
	 * any match is found it will be applied to the element.
	 */
	public void match(GomezHTMLElementImpl el) {
		// ruleToApply and potentials are per-instance scratch state shared by every call, so the
		// whole match runs under one lock.
		synchronized (ruleToApply) {
			if (CSSManager.DEBUG)
				logger.trace("### Looking for match for " + el + " ###");

			// First match tag types
			String elementTag = el.getTagName();

			HashSet<Selector> typeSelectors = typeToRules.getChain(elementTag);

			// If we found matched rules with this tag add them to potentials
			if (typeSelectors != null) {
				@SuppressWarnings("unchecked")
				HashSet<Selector> typeSelectorsCopy = (HashSet<Selector>) typeSelectors.clone();
				for (Selector selector : typeSelectorsCopy) {
					// The tag stage runs first, so it always starts from the full primitive count.
					// The class and id stages below then continue from whatever count is stored in
					// potentials.
					Rule matchedRule = checkSelectorCount(selector,selector.getPrimitiveCount(), el, potentials);
					if (matchedRule != null) {
						matchedRule.setMatchingElement(el);
						ruleToApply.merge(matchedRule);
					}

				}
			}

			// Match class types
			String elClassStr = el.getClassName();
			if (elClassStr != null && (!elClassStr.equals(""))) {
				List<Selector> classSelectors = new LinkedList<Selector>();
				if (CSSManager.DEBUG)
					logger.trace(el + " has class " + elClassStr);
				
				StringTokenizer st = new StringTokenizer(elClassStr);
				while (st.hasMoreTokens()) {
					String classToTest = st.nextToken();
					
					if (CSSManager.DEBUG)
						logger.trace("Looking for match for class \""+classToTest+"\"");
					
							HashSet<Selector> classLst = classToRules.getChain(classToTest);
					 
					if (CSSManager.DEBUG)
						logger.trace("Found matches "+classLst);

					if (classLst != null)
						classSelectors.addAll(classLst);
				}

				for (Selector selector : classSelectors) {
					Rule matchedRule = checkSelectorCount(selector,potentials.get(selector), el, potentials);
					if (matchedRule != null) {
						matchedRule.setMatchingElement(el);
						ruleToApply.merge(matchedRule);
					}
				}
			}

			// Match ids
			String elId = el.getId();
			if (elId != null && (!elId.equals(""))) {
				HashSet<Selector> idSelectors = idToRules.getChain(elId);
				if (idSelectors != null) {
					for (Selector selector : idSelectors) {
						Rule matchedRule = checkSelectorCount(selector,potentials.get(selector), el, potentials);
						if (matchedRule != null) {
							matchedRule.setMatchingElement(el);
							ruleToApply.merge(matchedRule);
						}
					}
				}
			}

			// Match style attributes
			if (el.hasStyle() && el.getStyle().getRule() != null
					&& (!el.getStyle().getRule().isEmpty())) {
				// Inline style is merged after all selector rules for the element.
				ruleToApply.merge(el.getStyle().getRule());
			}

			ruleToApply.apply(el);
			// The aggregate and counts are reset so nothing carries over to the next element.
			ruleToApply.clean();
			potentials.clear();
		}
	}

	/**
	 * Recurses the given node matching rules to the given element and all child
	 * elements
	 * 
	 * @param n
	 */
	public void matchAll(Node n) {
		if (n instanceof GomezHTMLElementImpl) {
			GomezHTMLElementImpl el = (GomezHTMLElementImpl) n;
			// Pre-order traversal matches each element before its children, so ancestor matches
			// are recorded before the descendants look for them.
			match(el);
		}

		NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			matchAll(children.item(i));
		}
	}

	public HashSet<Rule> getRules() {
		return rules;
	}

	@Override
	public String toString() {
		StringBuilder rvalue = new StringBuilder();

		rvalue.append("Classes:\n");
		for (String cl : classToRules.getKeys()) {
			rvalue.append(cl);
			rvalue.append("\n");
		}

		rvalue.append("\nTags:\n");
		for (String cl : typeToRules.getKeys()) {
			rvalue.append(cl);
			rvalue.append("\n");
		}

		rvalue.append("\nIds:\n");
		for (String cl : idToRules.getKeys()) {
			rvalue.append(cl);
			rvalue.append("\n");
		}

		return rvalue.toString();
	}
}
