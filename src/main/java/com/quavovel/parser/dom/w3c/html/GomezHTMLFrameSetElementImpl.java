/*
 * Frameset element holding rows and cols attributes and a loaded flag. testLoaded fires onload
 * once all direct frame and frameset children report loaded. It then calls the enclosing
 * frameset's testLoaded, so completion travels up through nested framesets.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFrameSetElement;

public class GomezHTMLFrameSetElementImpl extends GomezHTMLElementImpl
		implements HTMLFrameSetElement {
	
	/**
	 * Atomic so that when several callers run testLoaded at once, only the one that wins getAndSet
	 * fires onload.
	 */
	private AtomicBoolean loaded = new AtomicBoolean(false);
	
	private static Logger logger = Logger.getLogger(GomezHTMLFrameSetElementImpl.class);

	public GomezHTMLFrameSetElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	public String getCols() {
		return getAttribute("cols");
	}

	public String getRows() {
		return getAttribute("rows");
	}

	public void setCols(String cols) {
		setAttribute("cols", cols);
	}

	public void setRows(String rows) {
		setAttribute("rows", rows);
	}
	
	@NOJS
	public void testLoaded() {
		logger.debug("Testing if frameset is loaded. Loaded: " + loaded.get());
		if (loaded.get()) {
			return;
		}
		
		// Only direct children are checked. An unloaded frame or nested frameset ends the test,
		// and a frameset with no such children passes at once.
		NodeList kids = getChildNodes();
		int length = kids.getLength();
		for (int i = 0; i < length; i++) {
			Node n = kids.item(i);
			if ((n instanceof GomezHTMLFrameElementImpl && !((GomezHTMLFrameElementImpl) n).isLoaded()) ||
					(n instanceof GomezHTMLFrameSetElementImpl) && !((GomezHTMLFrameSetElementImpl) n).isLoaded()) {
				return;
			}
		}
		
		try {
		    Thread.sleep(2000);
		} catch (InterruptedException ie) {}
		
		// If the child count changed during the two-second pause, children were added or removed,
		// so this call gives up without firing.
		if (length != kids.getLength()) {
			return;
		}
		
			
		if (!loaded.getAndSet(true)) {
			logger.debug("Firing onload for frameset");
			fireEvent("onload");
			// If we have a parent frameset, test that we're done loading.
			GomezHTMLFrameSetElementImpl parent = (GomezHTMLFrameSetElementImpl) W3cUtils.getParent(this, "FRAMESET");
			if (parent != null) {
				parent.testLoaded();
			}
		}
	}
	
	@NOJS
	public boolean isLoaded() {
		return loaded.get();
	}

}
