/*
 * Implements an HTML element for a scripted DOM: it adds the legacy scripting properties (all,
 * children, innerHTML, innerText, style, offsets, behaviors, events) on top of the generic
 * element. Markup is written out through W3cUtils.toHtml and read back in by handing strings to
 * the document builder's inject. Two cached collections and a lazily built Style are kept per
 * element; clones and changes of document membership drop the caches. Attribute writes drive the
 * rest: event attributes given as strings become JS functions, style rebuilds the Style, and class
 * or id trigger CSS rematching.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.Utils;
import com.quavovel.parser.css.Rule;
import com.quavovel.parser.css.Style;
import com.quavovel.parser.css.behaviors.Behavior;
import com.quavovel.parser.css.behaviors.BehaviorFactory;
import com.quavovel.parser.dom.DomException;
import com.quavovel.parser.dom.w3c.AllArray;
import com.quavovel.parser.dom.w3c.DomArrayList;
import com.quavovel.parser.dom.w3c.GomezElementImpl;
import com.quavovel.parser.dom.w3c.GomezNamedNodeMapImpl;
import com.quavovel.parser.dom.w3c.GomezNodeImpl;
import com.quavovel.parser.dom.w3c.GomezNodeListImpl;
import com.quavovel.parser.dom.w3c.GomezTextImpl;
import com.quavovel.parser.dom.w3c.W3cUtils;
import com.quavovel.parser.js.JSUtils;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLElement;

/**
 * The element stores its attributes in an HtmlAttributesList, so getAttribute can turn a stored
 * "null" string back into null for the attribute names that list chooses.
 */
public class GomezHTMLElementImpl extends GomezElementImpl implements HTMLElement
{

	/**
	 * Built on the first getAll call, and dropped again by cloneNode and setInDocument so it is
	 * rebuilt against the current tree.
	 */
	private AllArray all = null;
	/**
	 * Cleared in the same places as all, so a stale list is never kept after a clone or after the
	 * element enters or leaves the document.
	 */
	private AllArray children = null;  //this takes great effort sometimes, so we'll keep it around
	/**
	 * Stays null until getStyle is called or a style attribute is set; hasStyle tests it without
	 * creating one.
	 */
	private Style style = null;


	public GomezHTMLElementImpl(Document doc, String tag)
	{
	   super(doc, tag);
      // Replaces the map set up by the superclass; clearAttributes installs a fresh one of the
      // same type.
      attributes = new HtmlAttributesList(this);
	}
	
	
	public AllArray getAll()
	{
	   if(all == null)
	   {
	      all = new AllArray(getOwnerDocument(), this, true);
	   }
	   
	   return all;
	}
	
	@Override
   public Node cloneNode(boolean deep)
	{
      // The superclass copy would still reference collections rooted at the original element, so
      // the copy's caches are nulled and rebuilt on demand.
      GomezHTMLElementImpl copy = (GomezHTMLElementImpl)super.cloneNode(deep);
      copy.all = null; //clear the copy out
      copy.children = null; //clear the copy out
	   return copy;
	}
	
	
	public DomArrayList getChildren()
	{
      if(children == null)
         children = new GenericAllArray(getOwnerDocument(), this)
         {
            @Override
            protected boolean isValidNode(Node node)
            {
               // Accepts only direct children of owner, and skips text nodes; any other child node
               // type passes the filter.
               if(node.getParentNode() == null || node.getParentNode() != owner )
                  return false;
               
               if(node instanceof GomezTextImpl)
                  return false;
               
               return true;
            }
            
         };
	   
	   return children;
	}
	
	@Override
   public Object getAttribute(String name, int flag)
	{
		// Lower-casing first lets scripted names such as "parentNode" or "childNodes" hit the
		// lowercase keys below; the lowercased name is also what reaches the superclass.
		name = name.toLowerCase();
		
		if("document".equals(name))
			return getDocument();
      else if("runtimestyle".equals(name))
         return getRuntimeStyle();
      else if("filters".equals(name))
         return getFilters();
      else if("style".equals(name))
         return getStyle();
      else if("behaviorurns".equals(name))
      	return getBehaviorUrns();
      else if("all".equals(name))
         return getAll();
      else if("children".equals(name))
      {
         return getChildren();
      }
      else if("attributes".equals(name))
      	return getAttributes();
      else if("childnodes".equals(name))
      	return getChildNodes();
      else if("ownerdocument".equals(name))
      	return getOwnerDocument();
      else if("parentnode".equals(name))
      	return getParentNode();
		
      
      // Names not handled above fall through to the stored attributes. Example: if "title" holds
      // the string "null" and the attribute list says to use null for it, the caller gets null
      // instead.
      Object result = super.getAttribute(name, flag); 
      if( "null".equals(result) && ((HtmlAttributesList)attributes).useNullString(name))
      {
         result = null;
      }
      
		return result;
		
		
	}


	
	
	
	/**
	 * Flag 0 is the only flag used by the wrappers in this class.
	 */
	public Object getAttributeObject(String name)
	{
		return getAttribute(name, 0);
	}
	
	

   @Override
   public String getClassName()
   {
      return getAttribute("class");
   }



   @Override
   public String getDir()
   {
      return getAttribute("dir");
   }



   @Override
   public String getId()
   {
      return getAttribute("id");
   }



   @Override
   public String getLang()
   {
      return getAttribute("lang");
   }



   @Override
   public String getTitle()
   {
      return getAttribute("title");
   }



   @Override
   public void setClassName(String str)
   {
      setAttribute("class", str);   
   }



   @Override
   public void setDir(String str)
   {
      setAttribute("dir", str);
   }



   @Override
   public void setId(String str)
   {
      setAttribute("id", str);
   }



   @Override
   public void setLang(String str)
   {
      setAttribute("lang", str);
   
   }



   @Override
   public void setTitle(String str)
   {
      setAttribute("title", str);
   }
   
   public String getScroll()
   {
   	return getAttribute("scroll");
   }

	public void setScroll(String scroll)
   {
		setAttribute("scroll", scroll);
   }


	@Override
	public GomezHTMLDocumentImpl getOwnerDocument()
	{
		return (GomezHTMLDocumentImpl)super.getOwnerDocument();
	}

	 /**
	  * Serializes each child with W3cUtils.toHtml and stops before the first child whose node name
	  * equals stopOnNode exactly (case-sensitive here). appendChildHtml returns an updated offset,
	  * kept; only the text after that offset is passed through Utils.squeeze with a space, and PRE
	  * content or text inside a PRE is returned untouched.
	  */
	 public static String getInnerHTML(Node node, String stopOnNode)
	 {
	 	StringBuilder sb = new StringBuilder();
	 	int kept = 0;
	 	
	 	NodeList kids = node.getChildNodes();
	 	
	 	for(int i=0;i<kids.getLength();i++)
	 	{
	 		// Every child is cast to GomezNodeImpl, so the child list must hold only this
	 		// implementation's nodes.
	 		GomezNodeImpl n = (GomezNodeImpl)kids.item(i);
	 		
	 		if(stopOnNode != null && n.getNodeName().equals(stopOnNode))
	 		{
	 			break;
	 		}
	 		
	 		kept = W3cUtils.appendChildHtml(sb, kept, W3cUtils.toHtml((GomezNodeImpl)kids.item(i), stopOnNode));
	 	}
	 	
	 	String str = sb.toString();
	 	
	 	if(node.getNodeName().equalsIgnoreCase("PRE") ||
	 		W3cUtils.getParent(node, "PRE") != null)
	 	{
	 		; //do nothing, within PRE tags we leave content alone
	 	}
	 	else
	 		str = str.substring(0, kept) + Utils.squeeze(str.substring(kept), " ");
	 	
	 	return str;
	 	
	 }
    
   public String getInnerHTML()
	{
		return getInnerHTML(null);
	}
	
    protected String getInnerHTML(String stopOnNode)
    {
    	return getInnerHTML(this, stopOnNode);
    }
    
    
    /**
     * Handles the append case cheaply. If the current markup is "<p>a</p>" and the new value is
     * "<p>a</p><b>x</b>", only "<b>x</b>" is injected and the existing children stay as they are.
     * Otherwise every child is removed, walking backwards so the live list's indexes stay valid,
     * and the whole string is parsed in.
     */
    public void setInnerHTML(String html)
    {
       String current = getInnerHTML();
       if(!current.isEmpty() && html.startsWith(current))
       {
          html = html.substring(current.length());
       }
       else
       {
          NodeList kids = getChildNodes();
          int len = kids.getLength();
          
          //remove all child nodes, then inject the html
          for(int i=(len-1);i>=0;i--)
          {
             removeChild(kids.item(i));
          }
       }
       
       getDocument().getBuilder().inject(html, this);
       
       
    }
  

    /**
     * Tags listed in W3cUtils.CLOSE_TAGS get a leading CRLF added if the serialized form does not
     * already start with one.
     */
    public String getOuterHTML()
    {
    	String html = W3cUtils.toHtml(this);
    	
    	if(W3cUtils.CLOSE_TAGS.contains(getTagName()))
    	{
    		if(!html.startsWith("\r\n"))
    			html = "\r\n" + html;
    	}
    	
		return html;
    	
    	
    }
    
    /**
     * Does nothing for a detached element. The HTML is parsed into a detached div, the div takes
     * this element's place, and removeNode() on the div then unwraps it so its parsed children sit
     * where this element was.
     */
    public void setOuterHTML(String html)
    {
    	Node parent = getParentNode();
    	
    	if(parent == null)
    		return;
    	
    	//make us a dummy container to put the html into
    	GomezHTMLElementImpl tmp = getOwnerDocument().createElement("div");
    	
    	//now inject the HTML into the tmp div
    	getDocument().getBuilder().inject(html, tmp);
    	
    	//now pull the tmp out of the document
    	parent.replaceChild(tmp, this);
    	tmp.removeNode();
    	
    	
    }

 public String getInnerText()
 {
 	return getInnerText(this, null);
 }
   
 public static String getInnerText(Node node, String stopOnNode)
 {
 	// Whitespace is preserved from the start when W3cUtils.getParent finds a PRE for the node.
 	return getInnerText(node, stopOnNode, W3cUtils.getParent(node, "PRE") != null ? true : false);
 }
 
 /**
  * Walks children recursively: each HTML element child contributes a CRLF followed by its own
  * text, and text nodes contribute their data with CR, LF and tab turned into spaces and then
  * squeezed. A matching stopOnNode ends only the loop at the level where it is found. Once a PRE
  * is met, the true flag is passed down to every descendant.
  */
 public static String getInnerText(Node node, String stopOnNode, boolean preserveWhitespace)
 {
 	StringBuilder sb = new StringBuilder();
 	
 	NodeList kids = node.getChildNodes();
 	
 	if(node.getNodeName().equalsIgnoreCase("PRE"))
 		preserveWhitespace = true;
 	
 	
 	for(int i=0;i<kids.getLength();i++)
 	{
 		Node n = kids.item(i);
 		
 		if(n instanceof GomezHTMLElementImpl)
 		{
 			if(stopOnNode != null && n.getNodeName().equalsIgnoreCase(stopOnNode))
 				break;
 			
 			sb.append("\r\n"); //add a CR for the new node
 			sb.append(getInnerText(n, stopOnNode, preserveWhitespace));

 		}
 		else if(n instanceof Text)
 		{
 			String data = ((Text)n).getData();
 			if(data != null)
 			{
		 		if(!preserveWhitespace)
		 		{
		 			data = data.replace("\r", " ");
		 			data = data.replace("\n", " ");
		 			data = data.replace("\t", " ");
		 			data = Utils.squeeze(data, " ");
		 		}
		 		sb.append(data);
 			}
 		}
 	}
 	
 	String s = sb.toString();
 	
 	// A second squeeze runs on the joined string, because pieces that were squeezed separately can
 	// meet at their edges.
 	if(!preserveWhitespace)
 		s = Utils.squeeze(s, " ");	
 	
 	return s;
 }
 
 /**
  * The string becomes a single text node, so any markup in it is kept as literal text rather than
  * parsed.
  */
 public void setInnerText(String html)
 {
     NodeList kids = getChildNodes();
     int len = kids.getLength();
     
     //remove all child nodes, then add the text
     for(int i=(len-1);i>=0;i--)
     {
        removeChild(kids.item(i));
     }
     
     appendChild(getOwnerDocument().createTextNode(html));
 }
 
 public String getOuterText()
 {
 	return getInnerText();
 }

 public void setOuterText(String html)
 {
  	if(getParentNode() == null)
 	   return;
 	// The element is replaced by a plain text node; a detached element is left alone.
 	getParentNode().replaceChild(getOwnerDocument().createTextNode(html), this);
 }
 

public GomezHTMLDocumentImpl getDocument()
{
	return getOwnerDocument();
}

public List getFilters()
{
	return new ArrayList();
}

/**
 * A height from an existing style wins if Rule.parseNumber can read it; a style is never created
 * just to check. Otherwise the children are summed: a text node adds its character count, an HTML
 * element adds its own estimate, and other nodes add nothing. The int accumulator truncates each
 * sum. Example: the text "abc" plus an empty span gives 3 + 10 = 13.
 */
public float getOffsetHeight()
{
	if(hasStyle())
	{
		if(getStyle().getHeight() != null)
		{
			Float f = Rule.parseNumber(getStyle().getHeight());
			if(f != null)
				return f.floatValue();
		}
	}
	
	GomezNodeListImpl children = getChildNodes();
	
	if(children.getLength() > 0)
	{
		int height = 0;
		for(int i=0;i<children.getLength();i++)
		{
			GomezNodeImpl node = (GomezNodeImpl)getChildNodes().item(i);
			if(node instanceof GomezTextImpl)
			{
				height += ((GomezTextImpl)node).getLength();
			}
			else if(node instanceof GomezHTMLElementImpl)
			{
				GomezHTMLElementImpl el = (GomezHTMLElementImpl)node;
				height += el.getOffsetHeight();
			}
		}
		
		return height;
	}
	
	return 10; //we default to 10, which is not zero tho it is basically useless
}

/**
 * Only an existing style with a parsable left value changes the default of 10; getOffsetTop
 * follows the same rule with top.
 */
public float getOffsetLeft()
{
	if(hasStyle() && getStyle().getLeft()!= null)
	{
			Float f = Rule.parseNumber(getStyle().getLeft());
			if(f != null)
				return f.floatValue();
	}
	
	return 10; 
}

public GomezElementImpl getOffsetParent()
{
	return getParentElement();
}

public float getOffsetTop()
{
	if(hasStyle() && getStyle().getTop() != null)
	{
			Float f = Rule.parseNumber(getStyle().getTop());
			if(f != null)
				return f.floatValue();
			
	}
	
	return 10; 
}

/**
 * Same estimate as getOffsetHeight, using the style width and the same per-child sums.
 */
public float getOffsetWidth()
{
	if(hasStyle() &&  getStyle().getWidth() != null)
	{
		Float f = Rule.parseNumber(getStyle().getWidth());
		if(f != null)
			return f.floatValue();
	}
	
	GomezNodeListImpl children = getChildNodes();
	
	if(children.getLength() > 0)
	{
		int width = 0;
		for(int i=0;i<children.getLength();i++)
		{
			GomezNodeImpl node = (GomezNodeImpl)children.item(i);
			if(node instanceof GomezTextImpl)
			{
				width += ((GomezTextImpl)node).getLength();
			}
			else if(node instanceof GomezHTMLElementImpl)
			{
				GomezHTMLElementImpl el = (GomezHTMLElementImpl)node;
				width += el.getOffsetWidth();
			}
		}
		
		return width;
	}
	
	return 10; //we default to 10, which is not zero tho it is basically useless

}



/**
 * Returns null when the parent is missing or is not an HTML element, such as the document node.
 */
public GomezHTMLElementImpl getParentElement()
{
	Node parent = getParentNode();
	
	if(parent instanceof GomezHTMLElementImpl)
		return (GomezHTMLElementImpl)parent;
	return null;
}

/**
 * Starts with no CSS text and resolves against the owner document's base URL.
 */
public Style getStyle()
{
	
	//we lazily initialize the style incase it is never asked for and to not slow down parsing
	if(style == null)
		style = new Style(null, getOwnerDocument().getBaseUrl(), this);
      
	return style;
}

//this does not cause the style to be initialized
@NOJS()
public boolean hasStyle()
{
	return (style != null);
}

public Style getCurrentStyle()
{
	return getStyle();
}

@Override
public Style getRuntimeStyle()
{
   return getStyle();
}

/**
 * Non-string values are ignored; strings go through setAttribute, which rebuilds the Style and
 * reapplies CSS.
 */
public void setStyle(Object style)
{
	if(style instanceof String)
		setAttribute("style", (String)style);
}

public boolean getCanHaveHTML()
{
   return true;
}

public void setCanHaveHTML(boolean canHaveHTML)
{
   ;//do nothing
}

/**
 * The client metrics reuse the offset estimates.
 */
public float getClientHeight()
{
   return getOffsetHeight(); //fix this
}

public float getClientLeft()
{
   return getOffsetLeft(); //fix this
}

public float getClientTop()
{
   return getOffsetTop(); //fix this
}

public float getClientWidth()
{
   return getOffsetWidth(); //fix this
}

public boolean getDisabled()
{
   // Whatever value is stored is coerced to a boolean by W3cUtils.toBool.
   return W3cUtils.toBool(getAttributeObject("disabled"));
}

public boolean getIsDisabled()
{
   return getDisabled();
}

public void setDisabled(boolean disabled)
{
   setAttribute("disabled", disabled);
}

public void setDisabled(Object disabled)
{
   // Lets script pass any value; it is normalized with W3cUtils.toBool before being stored.
   setDisabled(W3cUtils.toBool(disabled));
}



public boolean getIsContentEditable()
{
   return false; // fix this
}

public boolean getIsMultiLine()
{
   return false; // fix this
}

public boolean getIsTextEdit()
{
	return false;
}

public boolean getOnOffBehavior()
{
   return false; //fix this
}

public Object getParentTextEdit()
{
   return null; //fix this
}

public String getReadyState()
{
   return "complete"; //fix this
}

public String getScopeName()
{
   return null; //fix this
}

public int getScrollHeight()
{
   return 10;
}

public int getScrollLeft()
{
   return 10;
}

public void setScrollLeft(int scrollLeft)
{
   //do nothing
}

public int getScrollTop()
{
   return 10;
}

public void setScrollTop(int scrollTop)
{
   //do nothing
}

public int getScrollWidth()
{
   return 10;
}

public int getSourceIndex()
{
   return 0;
}

public String getTagUrn()
{
   return null;
}

public void setTagUrn(String tagUrn)
{
   //do nothing
}

public String getUniqueID()
{
   return "123456"; //random, but always consistent for now
}

public String[] getBehaviorUrns()
{
   return null;
}

public Object getBoundingClientRect()
{
	return new TextRectangle();
}

public void addBehavior(String behavior)
{
   // Names that BehaviorFactory does not recognize yield null and are ignored; otherwise the
   // behavior's members are mixed into this element through JSUtils.extend.
   Behavior b = BehaviorFactory.create(behavior);
   
   if(b != null)
      JSUtils.extend(this, b);

}



public void applyElement(Element element)
{
	applyElement(element, "outside");
	
}

/**
 * Has no effect on a detached element. With "inside", all of this element's children move into the
 * given element, which then becomes this element's only child. Any other value of where makes the
 * given element take this element's place and then wrap it.
 */
public void applyElement(Element parent, String where)
{
	if(getParentNode() == null)
		return;
	
	
	if("inside".equals(where))
	{
		NodeList kids = getChildNodes();
		// Appending moves the node out of this element's live child list, so item(0) is always the
		// next one and the list empties.
		while(kids.getLength() > 0)
			parent.appendChild(kids.item(0));
			
		appendChild(parent);
	}
	else
	{
		replaceNode(parent);
		parent.appendChild(this);
	}
	
	
}

public void attachEvent(String eventName, Object script)
{
	getParentWindow().registerJSEventHandler(eventName, this, script, true);;
	
}

@NOJS()
public Window getParentWindow()
{
	return getOwnerDocument().getParentWindow();
}

public void clearAttributes()
{
	attributes = new HtmlAttributesList(this);
}

public void componentFromPoint(int x, int y)
{
	//not implementing for now
}

public void detachEvent(String eventName, Object script)
{
	getParentWindow().deregisterJSEventHandler(eventName, this, script);
	
}

public void dragDrop()
{
	//not implementing at this time
	
}

public boolean fireEvent(String eventName)
{
	return fireEvent(eventName, null);
}

/**
 * Only the event name and this element are passed to the window, and true is returned whatever
 * happens.
 */
public boolean fireEvent(String eventName, Object eventObject)
{
	getParentWindow().fireEvent(eventName, this);
	return true;
}

public String getAdjacentText(String where)
{
	//not implementing for now
	return null;
}

/**
 * Position names are matched ignoring case, and an unknown one throws
 * DomException.invalidArgument. beforeBegin and afterEnd need a parent that is not a
 * DocumentFragment; without one, newNode is returned without being inserted.
 */
public Element insertAdjacentElement(String where, Element newNode)
{
	if("beforeBegin".equalsIgnoreCase(where))
	{
		if(getParentNode() == null || getParentNode() instanceof DocumentFragment)
			return newNode;
		
		getParentNode().insertBefore(newNode, this);
	}
	else if("afterBegin".equalsIgnoreCase(where))
	{
		if(getChildNodes().getLength() > 0)
			insertBefore(newNode, getFirstChild());
		else
			appendChild(newNode);
	}
	else if("beforeEnd".equalsIgnoreCase(where))
	{
		appendChild(newNode);
	}
	else if("afterEnd".equalsIgnoreCase(where))
	{
		Node parent = getParentNode();
		if(parent == null || parent instanceof DocumentFragment)
			return newNode;
		// newNode first takes this element's slot, and this element is then put back in front of
		// it, leaving the order this, newNode.
		parent.replaceChild(newNode, this);
		parent.insertBefore(this, newNode);

	}
	else
	{
		throw DomException.invalidArgument();
	}

	return newNode;
}


/**
 * Parses into a detached div, places the div, then unwraps it with removeNode so only the parsed
 * children remain. If the div could not be placed, as with beforeBegin on a detached element,
 * nothing is inserted.
 */
public void insertAdjacentHTML(String where, String html)
	{
		//create ourselves a makeshift div and use the built in tag builder
		GomezHTMLElementImpl el = getOwnerDocument().createElement("div");
		el.setInnerHTML(html);
		insertAdjacentElement(where, el);
		el.removeNode();
	}


	public void mergeAttributes(GomezHTMLElementImpl from)
	{
		mergeAttributes(from, true);
	}

	public void mergeAttributes(GomezHTMLElementImpl from, boolean preserveCORE)
	{
		// The attribute map is replaced by the result of GomezNamedNodeMapImpl.merge on both maps.
		attributes = GomezNamedNodeMapImpl.merge(attributes, from.attributes, false);
	}

	public boolean removeBehavior(int id)
	{
		return true;
	}

	public Node removeNode()
	{
		return removeNode(false);
	}

	/**
	 * With true the whole subtree is detached. With false the children take this element's place
	 * in their original order.
	 */
	public Node removeNode(boolean removeChildren)
	{
		Node parent = getParentNode();

		if(parent == null)
			return this;

		if(removeChildren)
		{
			parent.removeChild(this);
		}
		else
		{
			//put all my children in my place so that they are still part of the document

			NodeList kids = getChildNodes();
			int num = kids.getLength();

			if(num == 1)
			{
				parent.replaceChild(getFirstChild(), this);
			}
			else if(num > 1)
			{
				// For children A, B and C: C replaces this element, then B is inserted before C
				// and A before B, giving A, B, C. The loop walks backwards because each move
				// shrinks the live list from its end.
				Node last = getLastChild();
				parent.replaceChild(last, this);
				Node next;
				Node current = last;
				for(int i=num-2;i>=0;i--)
				{
					next = kids.item(i);
					parent.insertBefore(next, current);
					current = next;
				}


			}
		}

		return this;
	}

	public String replaceAdjacentText(String where, String replaceText)
	{
		//not implementing for now
		return null;
	}

	public Node replaceNode(Node newNode)
	{
		// Returns whatever the parent's replaceChild returns for this element.
		return getParentNode().replaceChild(newNode, this);
	}

	public Node swapNode(Node newNode)
	{
		// Both nodes must be attached; otherwise nothing moves and this element is returned.
		if(getParentNode() == null || newNode.getParentNode() == null)
			return this;

		//create ourselves a little placeholder node
		GomezHTMLElementImpl tmp = getOwnerDocument().createElement("div");

		Node parent = getParentNode();
				
		// A placeholder div holds newNode's old slot, because once newNode moves into this
		// element's place its original position would be lost.
		Node newNodeParent = newNode.getParentNode();
		
		//put the placeholder where newNode is at
		newNodeParent.replaceChild(tmp, newNode);

		//swap newnode with us
		parent.replaceChild(newNode, this);
		
		//Now put ourselves where the helper is at
		newNodeParent.replaceChild(this, tmp);

		return this;

	}


	@NOJS()
	public void onJSEventCompleted(JSEvent event)
	{
	   //Do nothing, not needed for default implementation
	}


	public int getRecordNumber()
	{
		return -1;
	}
	
/////////// Focus and Blur ///////////

	public void focus()
	{
		//fire off the focus event
		fireEvent("onfocus");
	}

/////////// Listen to events looking for attributes that should be functions  ///////////

	@Override
   public void setAttribute(String name, Object value, boolean fromParser) throws DOMException
	{	 
	   
	   // For names that EventLookupTable lists as events of this tag, a string value is compiled
	   // into a JS function bound to the window and this element before it is stored.
	   if(EventLookupTable.isValidEventFor(getNodeName(), name))
	   {
	      if(value instanceof String)
	         value = JSUtils.createFunction((String)value, getParentWindow(), this);
	   }
	   

		super.setAttribute(name, value, fromParser);
	  
		// The superclass received the original case; only the checks below use the lowercased
		// name.
		name = name.toLowerCase();
		
		if("style".equals(name))
		{
			// The Style is rebuilt from value.toString(), so a style value must not be null.
			style = new Style(value.toString(), getOwnerDocument().getBaseUrl(), this);
			applyStyle();
		}
		else if(isInDocument() && ("class".equals(name) || "id".equals(name)))
		{
			// Changing class or id can change which CSS rules apply, but only elements already in
			// the document are rematched.
			getOwnerDocument().getCSSManager().rematch(this);
		}
	}

	

	@Override
   public void setInDocument(boolean value)
   {
		super.setInDocument(value);
		
		// Membership changes invalidate both cached collections.
		all = null;
		children = null;
		
		//when we are added or removed from the document, our style may change
		applyStyle();
   }

	/**
	 * Elements in the document are matched against the CSS rules; detached ones are unmatched so
	 * their rules no longer apply.
	 */
	protected void applyStyle()
	{
		if(isInDocument())
			getOwnerDocument().getCSSManager().match(this);
		else
			getOwnerDocument().getCSSManager().unmatch(this);
	}

} //end class GomezHTMLElementImpl
