/*
 * Models an HTML form element that keeps two live collections of its descendants, one for ordinary
 * controls and one for image inputs, and turns the enctype attribute into multipart or plain-text
 * flags plus a random boundary. On submission, each named, enabled control and every image input
 * is serialized through FormInput.toPostData into one byte body. The window is then sent to a GET
 * URL built from that body, or a POST Request is sent to it. Script-driven submission sets
 * gomezSubmitted and fires onsubmit, and onJSEventCompleted calls submit once the event finishes.
 * Static helpers find the outermost form that owns a given node.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.http.Request;
import com.quavovel.parser.dom.w3c.AllArray;
import com.quavovel.parser.dom.w3c.W3cUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Random;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * This class encapsulates logic to perform a form submission. This
 * also Handles the addition of any GomezHTMLInputElementImpl or
 * GomezHTMLTextAreaElementImpl children to the submission. Actual support
 * for specific submisssions is handled by the appropriate implementations of
 * FormInput.toPostData
 */
public class GomezHTMLFormElementImpl extends GomezHTMLElementImpl implements HTMLFormElement {

	private static Logger logger = Logger.getLogger(GomezHTMLFormElementImpl.class);
	
	/** The content type for submissions for which none is specifically set */
	private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String PLAIN_TEXT_CONTENT_TYPE = "text/plain";
	private static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";
	/**
	 * Holds all Elements (except FORM) that are contained in the FORM tags between start & end
	 */
	private AllArray elements = null;
	/**
	 * Image inputs are kept apart from elements, so addInputs appends them after all other
	 * controls and without the name or disabled checks.
	 */
	private AllArray inputimages = null;
	/** Used to create the boundary string */
	protected static Random rng = new Random();
	/** Holds the character boundary string if this is a MultiPart POST */
	private String boundary = null;
	/** Is this a MultiPart FORM POST? */
	private boolean multipart = false;
	/** Is this a PlainText FORM POST? */
	private boolean plainText = false;
	
	/**
	 * Set only by closeForm; once set, getParentForm lets this form claim a node outside it only
	 * if one of its collections contains that node.
	 */
	private boolean explicitilyClosed = false;

	/**
	 * Makes the completed submit event trigger submit even when the event reports that its default
	 * action should not run.
	 */
	private boolean gomezSubmitted = false;

	public GomezHTMLFormElementImpl(Document doc, String tag) {
		super(doc, tag);
		// Both collections exist from construction, so getElements and gomez_inputimages are never
		// null afterwards.
		createElements();
		createInputImages();
	}
	@Override
	protected void childAdded(Node child) {
		super.childAdded(child);
		if (child instanceof GomezHTMLInputElementImpl) {
			GomezHTMLInputElementImpl inputChild = (GomezHTMLInputElementImpl) child;
			// Only an input that is already checked when added calls deselectAllRadios; unchecked
			// inputs are added without touching others.
			if (inputChild.getChecked()) {
				inputChild.deselectAllRadios();
			}
		}
	}
	/**
	 * Initializes the "elements" Field.
	 */
	private void createElements() {
		elements = new FormAllArray(getOwnerDocument(), this);
	}

	protected static boolean isValidFormElement(Node child) {
        // Node names are compared as exact uppercase strings, and the Element cast is reached only
        // for INPUT. Image inputs are excluded because inputimages collects them.
        return ("SELECT".equals(child.getNodeName())) || 
                ("TEXTAREA".equals(child.getNodeName())) ||
                ("BUTTON".equals(child.getNodeName())) ||
                ("INPUT".equals(child.getNodeName()) && 
                        !"image".equalsIgnoreCase(((Element)child).getAttribute("type")));
	}
	

	public AllArray getElements() {
		return elements;
	}
	
	private void createInputImages() {
		inputimages = new FormAllArray(getOwnerDocument(), this) {
			@Override
			protected boolean isValidNode(Node n) {
				// Non-Element nodes such as text are rejected before the cast.
				if (!(n instanceof Element)) {
					return false;
				}
				return ("INPUT".equals(n.getNodeName())) && ("image".equalsIgnoreCase(((Element)n).getAttribute("type")));
			}
		};
	}

	public AllArray gomez_inputimages() {
		return inputimages;
	}
	
	@NOJS
	public boolean isExplicitilyClosed() {
		return explicitilyClosed;
	}
	
	@NOJS
	public void closeForm() {
		explicitilyClosed = true;
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#getLength()
	 */
	public int getLength() {
		// Counts only the elements collection, so image inputs never add to the length.
		return getElements().getLength();
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#getName()
	 */
	public String getName() {
		return getAttribute("name");
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#setName(java.lang.String)
	 */
	public void setName(String name) {
		setAttribute("name", name);
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#getAcceptCharset()
	 */
	public String getAcceptCharset() {
		return getAttribute("acceptcharset");
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#setAcceptCharset(java.lang.String)
	 */
	public void setAcceptCharset(String acceptCharset) {
		setAttribute("acceptcharset", acceptCharset);
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#getAction()
	 */
	public String getAction() {
		return getAttribute("action");
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#setAction(java.lang.String)
	 */
	public void setAction(String action) {
		setAttribute("action", action);
	}
	
	public String getEncoding() {
		return getEnctype();
	}
	
	public void setEncoding(String enctype) {
		setEnctype(enctype);
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#getEnctype()
	 */
	public String getEnctype() {
		String enctype = getAttribute("enctype");
		// Only a null attribute falls back to the default; an empty string is returned unchanged.
		if (enctype != null) {
		    return enctype;
		}
		
		return DEFAULT_CONTENT_TYPE;
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#setEnctype(java.lang.String)
	 */
	public void setEnctype(String enctype) {
		setAttribute("enctype", enctype);
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#getMethod()
	 */
	public String getMethod() {
		if (!hasAttribute("method")) {
			// The getter writes a missing method as GET, so reading it adds the attribute; the
			// result is uppercased, so "post" becomes "POST".
			setMethod("GET");
		}
		return getAttribute("method").toUpperCase();
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#setMethod(java.lang.String)
	 */
	public void setMethod(String method) {
		setAttribute("method", method);
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#getTarget()
	 */
	public String getTarget() {
		return getAttribute("target");
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#setTarget(java.lang.String)
	 */
	public void setTarget(String target) {
		setAttribute("target", target);
	}
	
	@NOJS
	public boolean isMultiPart() {
		return multipart;
	}

	@NOJS
	public boolean isPlainText() {
		return plainText;
	}
	
	@Override
	public void setAttribute(String name, Object value, boolean fromParser)
	throws DOMException {
		// The name matches case-insensitively, and a null value leaves the flags untouched. Both
		// flags are cleared first, so switching from multipart to text/plain does not leave
		// multipart set. Any other value, such as "text/html", is stored as the default content
		// type. Each multipart assignment makes a fresh boundary.
		if (name.equalsIgnoreCase("enctype") && (value != null)) {
			multipart = false;
			plainText = false;
			if (MULTIPART_CONTENT_TYPE.equalsIgnoreCase((String) value)) {
				multipart = true;
				boundary = createMultiPartBoundary();
			} else if (PLAIN_TEXT_CONTENT_TYPE.equalsIgnoreCase((String) value)) {
				plainText = true;
			} else {
				value = DEFAULT_CONTENT_TYPE;
			}
		}
		super.setAttribute(name, value, fromParser);
	}

	@NOJS
	public String getBoundary() {
		return boundary;
	}

	/** Creates a boundary string. This string is on 1 line */
	private String createMultiPartBoundary() {
		StringBuilder boundBuilder = new StringBuilder();
		boundBuilder.append("---------------------------");
		// Appends 12 random lowercase hex digits: j from 0 to 9 gives '0' to '9' through 48 + j,
		// and 10 to 15 gives 'a' to 'f', so j = 11 appends 'b'.
		for (int i = 0; i < 12; i++) {
			int j = rng.nextInt(16);
			if (j < 10) {
				boundBuilder.append((char) (48 + j));
			} else {
				boundBuilder.append((char) ('a' + j - 10));
			}
		}
		return boundBuilder.toString();
	}

	/**
	 * Returns the the fully wrapped stanza
	 */
	@NOJS
	public byte[] getMultiPartStanza(byte[] name, byte[] value) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Builds the header, the name bytes, a blank line and the raw value; header text is
			// encoded with the platform default charset.
			baos.write("Content-Disposition: form-data; name=\"".getBytes());
			baos.write(name);
			baos.write("\"\r\n\r\n".getBytes());
			baos.write(value);
			// wrap it
			return wrapWithBoundary(baos.toByteArray());
		} catch (IOException ioe) {
			// The in-memory stream does not fail in practice, but write(byte[]) declares
			// IOException, so it is rethrown as an AssertionError carrying the original stack
			// trace.
			AssertionError ae = new AssertionError("Failed to create array from inputs");
			ae.setStackTrace(ioe.getStackTrace());
			throw ae;
		}
	}

	/**
	 * Returns the bytes of the input content wrapped with the appropriate boundary
	 */
	@NOJS
	public byte[] wrapWithBoundary(byte[] fullyQualifiedContent) {
		try {
			// The extra 50 bytes of capacity cover the delimiter and CRLFs. The output is "--",
			// the boundary, CRLF, the content, then CRLF; boundary is set only after enctype was
			// set to multipart.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(fullyQualifiedContent.length + 50);
			baos.write("--".getBytes());
			baos.write(boundary.getBytes());
			baos.write("\r\n".getBytes());
			baos.write(fullyQualifiedContent);
			baos.write("\r\n".getBytes());
			return baos.toByteArray();
		} catch (IOException ioe) {
			AssertionError ae = new AssertionError("Failed to create array from inputs");
			ae.setStackTrace(ioe.getStackTrace());
			throw ae;
		}
	}

	/**
	 * Creates a byte array of all inputs and ties them together.
	 * 
	 * @return bytes containing all inputs
	 */
	private byte[] addInputs() {
		// check inputs
		try {
			ByteArrayOutputStream appendage = new ByteArrayOutputStream();
			HTMLCollection elements = getElements();
			logger.debug("Iterating over " + getLength() + " elements");
			// Every item is cast to FormInput, so each member of elements must implement it.
			// Inputs with no name, an empty name, or disabled set add nothing.
			for (int i = 0; i < getLength(); i++) {
				FormInput inputEl = (FormInput) elements.item(i);
				logger.debug("Looking at input " + inputEl.getName());
				if (!inputEl.hasAttribute("name")
				        || inputEl.getAttribute("name").equals("")
				        || inputEl.getDisabled()) {
					continue; // skip unnamed or disabled inputs
				} else {
					appendage.write(inputEl.toPostData());
				}
			}
			// And with form-input type "image"
			HTMLCollection inputimages = gomez_inputimages();
			for (int i = 0; i < inputimages.getLength(); i++) {
				FormInput inputEl = (FormInput) inputimages.item(i);
				appendage.write(inputEl.toPostData());
			}
			// Terminate the stanza
			if (isMultiPart()) {
				// Writes the closing delimiter "--" + boundary + "--\r\n" after all parts.
				appendage.write("--".getBytes());
				appendage.write(boundary.getBytes());
				appendage.write("--\r\n".getBytes());
			}
			// Drop a trailing '&'
			byte[] rvalue = appendage.toByteArray();
			// A final '&' byte is removed, so "a=1&b=2&" becomes "a=1&b=2"; an empty body is
			// returned as is.
			if ((rvalue.length == 0) || (rvalue[rvalue.length - 1] != '&')) {
				return rvalue;
			} else {
				byte[] newrvalue = new byte[rvalue.length - 1];
				System.arraycopy(rvalue, 0, newrvalue, 0, newrvalue.length);	
				return newrvalue;
			}
		} catch (IOException ioe) {
			AssertionError ae = new AssertionError("Failed to create array from inputs");
			ae.setStackTrace(ioe.getStackTrace());
			throw ae;
		}
	}
	
	@NOJS
	public void onJSEventCompleted(JSEvent event) {
		if ("submit".equals(event.getType())) {
			// The flag is cleared before submit, so a later submit event without gomez_submit
			// again depends on the default-action check.
			if (gomezSubmitted || event.shouldExecuteDefaultAction()) {
				gomezSubmitted = false;
				submit();
			}
		}
	}
	
	public void gomez_submit() {
		gomezSubmitted = true;
		fireEvent("onsubmit");
	}
	/**
	 * @see org.w3c.dom.html.HTMLFormElement#submit()
	 */
	public void submit() {
		logger.debug("Submit called with target=" + getTarget() + ", method=" + getMethod() + ", action=" + getAction());
		if (this.hasAttribute("onsubmit")) {
			logger.warn("form.onsubmit handler detected: (" + this.getAttribute("onsubmit") + "). Use form.fireEvent('onsubmit') or the " + 
					"submit button click() to invoke the onsubmit handler.");
		}
		Window parentWin = getDocument().getParentWindow();

		// The target window starts as the document's own window and is replaced only when a
		// non-blank target is set.
		Window targetWin = parentWin;

		// The body is built before the action is checked, even when a javascript: action will
		// discard it.
		byte[] inputs = addInputs();

		URL submitURL = targetWin.getDocument().getBaseUrl();
		// Parse URL
		if (getAction() != null) {
			if (NetUtils.isJavascriptHref(getAction())) {
				// A javascript: action runs its script in the parent window and skips navigation
				// entirely.
				getParentWindow().execScript(NetUtils.stripJavascriptHref(getAction()), "javascript");
				return;
			}
			
			String action = getAction();
			// For GET with a non-empty body, the action's own query is dropped because the query
			// is rebuilt from the inputs. For example, action "/s?x=1" with body "q=a" ends as
			// ".../s?q=a".
			if (getMethod().equalsIgnoreCase("get") && inputs.length > 0) {
				action = NetUtils.removeQuery(getAction());
			}
			try {
				submitURL = NetUtils.calculateUrl(submitURL, action);
			} catch (Exception e) {
				// When resolution fails, submitURL stays as the document base URL.
				logger.error("Error calculating url for form: " + action + ", defaulting to base url");
			}
		}
		logger.info("Submitting Form to: " + submitURL);
		// Create the target window if needed
		if ((getTarget() != null) && !"".equals(getTarget().trim())) {
			// A named target is looked up or opened through parent.open with an empty URL.
			targetWin = parentWin.open("", getTarget());
		}
		
		// Depending on the method, create the entity for this transaction
		if (getMethod().equalsIgnoreCase("get")) {
			StringBuilder getString = new StringBuilder();
			getString.append(NetUtils.removeQuery(submitURL.toString()));
			// "?" is appended even for an empty body, so a form with no inputs navigates to a URL
			// ending in "?".
			getString.append("?");
			getString.append(new String(inputs));
			
			targetWin.navigate(getString.toString());
			return;
		}
		// If we're here: it's a POST
		Request request = new Request(submitURL, "POST", inputs);
		// Multipart adds the boundary parameter so the server can split the body; otherwise the
		// flags pick text/plain or the default.
		request.setContentType(isMultiPart() ? MULTIPART_CONTENT_TYPE + "; boundary=" + boundary :
					   isPlainText() ? PLAIN_TEXT_CONTENT_TYPE : DEFAULT_CONTENT_TYPE);
		targetWin.navigate(request);
		return;
	}

	/**
	 * @see org.w3c.dom.html.HTMLFormElement#reset()
	 */
	public void reset() {
		HTMLCollection elements = getElements();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			// Only nodes implementing FormInput are reset; others in the collection are skipped.
			if (node instanceof FormInput) {
				((FormInput) node).reset();
			}
		}
	}

    public static GomezHTMLFormElementImpl getTopmostForm(GomezHTMLFormElementImpl curr) {		
		// The do-while keeps the last non-null form while climbing enclosing forms, so it returns
		// the outermost one, or curr itself when nothing encloses it.
		GomezHTMLFormElementImpl form = curr;
		do {
			form = curr;
			curr = (GomezHTMLFormElementImpl) W3cUtils.getParent(curr, "form");
		} while (curr != null);
		
		return form;
	}
    
	/**
	 * @param node
	 * @return Only the TOP-LEVEL form containing the node.
	 */
	public static GomezHTMLFormElementImpl getParentForm(GomezHTMLElementImpl node) {
		// An enclosing form is used directly if there is one.
		GomezHTMLFormElementImpl form = (GomezHTMLFormElementImpl) W3cUtils.getParent(node, "form");
		
		if (form == null) {
			// If there is no parent form, fall back to the nearest form that precedes
			// the node in document order.
			AllArray all = node.getOwnerDocument().getAll();
			boolean found = false;
			// Scans the document backwards: the first hit marks the node itself, and later hits
			// are earlier FORMs, nearest first. If the node is not in the document list or no
			// earlier form qualifies, the result is null.
			for (int i = all.getLength() - 1; i >= 0; --i) {
				Node potential = all.item(i);
				if (!found && potential == node) {
					found = true;
				} else if (found && potential.getNodeName().equals("FORM")) {
					GomezHTMLFormElementImpl tmpForm = ((GomezHTMLFormElementImpl) potential);
					// An open form claims the node outright; a closed one only if its control or
					// image collection contains the node.
					if (!tmpForm.isExplicitilyClosed() || tmpForm.getElements().contains(node) || tmpForm.gomez_inputimages().contains(node)) {
					    form = tmpForm;
					    break;
					}
				}
			}
		}
		
		if (form != null) {
		    // The chosen form is lifted to its outermost enclosing form, as the javadoc's
		    // top-level rule requires.
		    form = getTopmostForm(form);
		}
		
		return form;
	}
}
