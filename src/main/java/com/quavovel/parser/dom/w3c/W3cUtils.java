/*
 * Static helpers over a tree of GomezNodeImpl nodes: searching ancestors and descendants by tag
 * name, turning a subtree back into HTML text, and loosely converting script values to int or
 * boolean. Serialization enters through toHtml, which recurses through toHtml0 for each child and
 * uses escapeHTML for text and appendChildHtml to squeeze spaces. A PRE element switches off
 * squeezing for itself and everything below it. The only shared state is CLOSE_TAGS, filled once
 * when the class loads and read by the serializer.
 */
package com.quavovel.parser.dom.w3c;

import com.quavovel.common.util.Utils;
import com.quavovel.parser.dom.w3c.html.NekoHtmlSaxParser;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class W3cUtils
{

    /**
     * Uppercase tag names that the serializer starts on a new line and, when empty, writes with an
     * explicit end tag instead of "/>". The lookup is case-sensitive, so only uppercase node names
     * match.
     */
    public static final HashSet<String> CLOSE_TAGS = new HashSet<String>();
    static {
        CLOSE_TAGS.add("BODY");
        CLOSE_TAGS.add("HTML");
        CLOSE_TAGS.add("HEAD");
        CLOSE_TAGS.add("TBODY");
        CLOSE_TAGS.add("THEAD");
        CLOSE_TAGS.add("TFOOT");
        CLOSE_TAGS.add("TD");
        CLOSE_TAGS.add("TR");
        CLOSE_TAGS.add("BUTTON");
        CLOSE_TAGS.add("CAPTION");
        CLOSE_TAGS.add("DIV");
        CLOSE_TAGS.add("IFRAME");
        CLOSE_TAGS.add("TEXTAREA");
        CLOSE_TAGS.add("TITLE");
        CLOSE_TAGS.add("LI");
        CLOSE_TAGS.add("UL");
        CLOSE_TAGS.add("OL");
        CLOSE_TAGS.add("OPTION");
        CLOSE_TAGS.add("H1");
        CLOSE_TAGS.add("H2");
        CLOSE_TAGS.add("H3");
        CLOSE_TAGS.add("H4");
        CLOSE_TAGS.add("H5");
        CLOSE_TAGS.add("H6");
    }
    /**
     * Checks ancestors only, never curr itself, and curr must not be null. At each level the stop
     * names are tested before the target, so a name in both lists ends the search with null. All
     * comparisons ignore case.
     */
    public static Node getParent(Node curr, String nameToLookFor, String ... namesToStopAt)
    {
        while (curr.getParentNode() != null)
        {
            curr = curr.getParentNode();
            for (String name : namesToStopAt)
            {
                if (curr.getNodeName().equalsIgnoreCase(name))
                    return null;
            }
            if (curr.getNodeName().equalsIgnoreCase(nameToLookFor))
                return curr;
        }
        return null;
    }

    /**
     * Writes "\r\n" for every bare "\n" and leaves existing "\r\n" pairs and lone "\r" alone. For
     * example, "a\nb\r\nc" becomes "a\r\nb\r\nc".
     */
    public static String expandNewlines(String str)
    {
        StringBuilder out = new StringBuilder();
        for (int i=0; i<str.length(); i++)
        {
            char c = str.charAt(i);
            if (c=='\n' && (i==0 || str.charAt(i-1) != '\r'))
                out.append('\r');
            out.append(c);
        }
        return out.toString();
    }
    
    /**
     * Only angle brackets are replaced; "&" and quotes pass through unchanged.
     */
    public static String escapeHTML(String str)
    {
        str = str.replace("<", "&lt;").replace(">", "&gt;");
        return str;
    }
    /**
     * A null root gives an empty list. Matching ignores case, and "*" matches every element. The
     * root itself is never included.
     */
    public static NodeList  getElementsByTagName(GomezNodeImpl root,String tname) 
    {
        tname = tname.toUpperCase();
        GomezNodeListImpl rvalue = new GomezNodeListImpl();

        if(root == null)
            return rvalue;

        getElementsByTagName0(rvalue,root,tname);
        return rvalue;

    }

    /**
     * Walks depth-first in document order, adding a matching element before descending into it, so
     * ancestors come before their descendants. Nodes that are not elements, such as text, are
     * neither added nor searched.
     */
    protected static void getElementsByTagName0(GomezNodeListImpl result,GomezNodeImpl root,String tagName) 
    {
        GomezNodeListImpl children = root.getChildNodes().copy();
        int len = children.getLength();

        for(int i=0; i<len; i++)
        {
            GomezNodeImpl n = (GomezNodeImpl)children.item(i);
            if( n.getNodeType()==Node.ELEMENT_NODE)
            {
                if(tagName.equals("*") || n.getNodeName().equalsIgnoreCase(tagName))
                    result.addNode(n);
                getElementsByTagName0(result,n,tagName);
            }
        }
    }

    @NOJS
    public static GomezNodeImpl getFirstElementByTagName(GomezNodeImpl root,String tagName)
    {
        tagName = tagName.toUpperCase();
        GomezNodeListImpl children = root.getChildNodes().copy();
        int len = children.getLength();

        for(int i=0; i<len; i++)
        {
            GomezNodeImpl n = (GomezNodeImpl)children.item(i);
            if( n.getNodeType()==Node.ELEMENT_NODE)
            {
                if(tagName.equals("*") || n.getNodeName().equals(tagName))
                {
                    return n;
                }
                else
                {
                    n = getFirstElementByTagName(n,tagName);
                    if(n != null)
                        return n;
                }
            }
        }
        return null;
    }



    /**
     * A null string counts as having no whitespace.
     */
    public static boolean hasWhitepace(String str)
    {
        if(str == null)
            return false;

        for(int i=0;i<str.length();i++)
        {
            if(Character.isWhitespace(str.charAt(i)))
                return true;
        }
        return false;
    }


    /**
     * Appends a child's html to html, of which all from kept on is squeezed later. A child that keeps
     * runs of spaces (a PRE) stays as it is: what stands before it is squeezed now, and the later
     * squeeze starts after it. Returns where the later squeeze starts.
     */
    public static int appendChildHtml(StringBuilder html, int kept, String childStr)
    {
        // The child is appended untouched when squeezing would not change it, so kept stays where
        // it was.
        if (childStr.equals(Utils.squeeze(childStr, " ")))
        {
            html.append(childStr);
            return kept;
        }
        // This branch squeezes html from kept onward now and then places the child after it.
        // Returning the new length moves kept past the child, so the caller's final squeeze never
        // touches the child's text.
        String head = Utils.squeeze(html.substring(kept), " ");
        html.setLength(kept);
        html.append(head).append(childStr);
        return html.length();
    }

    public static String toHtml(GomezNodeImpl node)
    {
        return toHtml(node,null);
    }
    
    public static String toHtml(GomezNodeImpl node,String stopOnChildNode)
    {
        // Starts in whitespace-preserving mode when the node has a PRE ancestor. A PRE node itself
        // is detected inside toHtml0.
        return toHtml0(node,0,"",stopOnChildNode, getParent(node, "PRE") != null);
    }
    
    protected static String toHtml0(GomezNodeImpl node,int depth,String spacer,String stopOnChildNode, boolean preserveWhitespace)
    {
        StringBuilder rvalue = new StringBuilder();
        // Offset in rvalue before which the text is final and must not be squeezed again; it moves
        // forward only when appendChildHtml protects a child.
        int kept = 0;
    
        String nodeName = node.getNodeName();
        
        if (nodeName.equalsIgnoreCase("PRE")) {
            // This only changes the local parameter, so siblings of a PRE keep their own mode
            // while its descendants inherit true.
            preserveWhitespace = true;
        }
        
        // Nodes such as comments produce an empty string, while "#document" falls through to the
        // element branch.
        if(nodeName.startsWith( "#") && !nodeName.equals("#document"))
        {
            if(nodeName.equals("#text"))
            {
                String data = node.getNodeValue();
                if (data != null && !preserveWhitespace) {
                    data = data.replace("\r", " ");
                    data = data.replace("\n", " ");
                    data = data.replace("\t", " ");
                    data = Utils.squeeze(data, " ");
                }
                
                rvalue.append(escapeHTML(data));
    
            }
        }
        else
        {
            // START A CLOSE TAG ON A NEW LINE, UNLESS IT IS THE FIRST CHILD OF ITS PARENT
            // AND NOT NESTED BELOW THE ROOT IN A DIFFERENT CLOSE TAG
            if(node.getParentNode() != null && CLOSE_TAGS.contains(nodeName)
                    && (node.getParentNode().getFirstChild() != node
                        || (!nodeName.equals(node.getParentNode().getNodeName()) && depth != 0
                            && CLOSE_TAGS.contains(node.getParentNode().getNodeName()))))
                rvalue.append("\r\n");
            
            rvalue.append('<');
            rvalue.append(nodeName);
    
            if (node instanceof GomezElementImpl)
            {
                Set<String> attrNames = ((GomezElementImpl)node).getAttributes().getNames();
                for (String name : attrNames)
                {
                    Node attr = node.getAttributes().getNamedItem(name);
                    // Values with whitespace, or empty values, are quoted: class="a b" stays
                    // quoted while id=x is written bare.
                    if (hasWhitepace(attr.getNodeValue()) || "".equals(attr.getNodeValue()))
                    {
                        rvalue.append(" " + attr.getNodeName() + "=\"" + attr.getNodeValue() + "\"");
                    }
                    else
                    {
                        rvalue.append(" " + attr.getNodeName() + "=" + attr.getNodeValue());
                    }
                }
            }
    
            NodeList childNodes = node.getChildNodes();
    
            // SYNC ON CHILDNODES IN CASE OF INNER DOC BEING BUILT ASYNC
            synchronized(childNodes)
            {
                int length = childNodes.getLength();
    
                // Chooses the empty form: close tags become "></DIV>", elements the parser forbids
                // content in get a bare ">", and anything else gets "/>".
                if(length == 0 && node.getTextContent() == null)
                {
                    // CHECK TO SEE IF AN UNCLOSED TAG THAT REQUIRES TERMINATING TAG
                    if(CLOSE_TAGS.contains(nodeName))
                        rvalue.append("></"+nodeName+">");
                    else if(NekoHtmlSaxParser.isChildNodesAndTextForbidden(node))
                        rvalue.append(">");
                    else
                        rvalue.append("/>");
                }
                else
                {
                    rvalue.append(">");
    
                    boolean addTab = false;
                    for (int i=0; i<length; i++)
                    {
                        GomezNodeImpl child = (GomezNodeImpl)childNodes.item(i);
                        
                        // With a null stopOnChildNode, equalsIgnoreCase returns false and every
                        // child is written.
                        if (child.getNodeName().equalsIgnoreCase(stopOnChildNode))
                            break;
    
                        String childStr = toHtml0(child,depth+1,spacer,stopOnChildNode,preserveWhitespace);
                        if (preserveWhitespace)
                            rvalue.append(childStr);
                        else
                            kept = appendChildHtml(rvalue, kept, childStr);
    
                        // When any child's output contains a line break, the end tag is indented
                        // by depth copies of spacer. From toHtml the spacer is "", so nothing is
                        // added.
                        if(childStr.indexOf('\n') != -1)
                            addTab = true;
                    }
    
                    if(addTab)
                    {
                        for(int i=0; i<depth; i++)
                            rvalue.append(spacer);
                    }
                    
                    rvalue.append("</");
                    rvalue.append(nodeName);
                    rvalue.append(">");
                }
            }
        }
        String s = rvalue.toString();
        if (!preserveWhitespace) {
            // Squeezes only the part after kept, leaving children that appendChildHtml protected
            // unchanged.
            s = s.substring(0, kept) + Utils.squeeze(s.substring(kept), " ");
        }
        return s;
    }

    /**
     * Numbers are truncated by intValue, so 3.9 becomes 3. Strings must parse exactly: "12" gives
     * 12, while " 12" and "1.5" give 0. Null and any other type also give 0.
     */
    public static int toInt(Object value) 
    {
        if (value == null) 
        {
            return 0;
        }
        if (value instanceof Number) 
        {
            return ((Number)value).intValue();
        }
        if (value instanceof String) 
        {
            try 
            {
                return Integer.parseInt((String)value);
            }
            catch (Exception e) 
            {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Any non-empty string is true, including "false" and "0". Numbers are truncated first, so 0.5
     * gives false. Any other non-null object is true.
     */
    public static boolean toBool(Object value)
    {
        if(value == null)
            return false;
    
        if(value instanceof Boolean)
        {
            return ((Boolean)value).booleanValue();
        }
    
        if(value instanceof String)
        {
            return !("".equals(value));
        }
    
        if(value instanceof Number)
        {
            return ((Number)value).intValue() != 0;
        }
    
        return true;
    }


}
