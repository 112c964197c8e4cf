package com.quavovel.http.conf;

import java.util.LinkedHashMap;

import org.jdom.Element;

/**
 * One <Configuration> block of a Transaction or PageRequest: keys (URIs such as
 * http://www.gomez.com/settings/hard_deadline, or header names in the
 * http://www.gomez.com/headers namespace) mapped to values, in document order.
 *
 * <pre>
 * &lt;Configuration namespace="..."&gt;
 *   &lt;Param name="http://www.gomez.com/settings/hard_deadline" value="60"/&gt;
 * &lt;/Configuration&gt;
 * </pre>
 */
public class Configuration extends LinkedHashMap<String, String>
{
    private static final long serialVersionUID = 1L;

    public static final String ROOT_TAG = "Configuration";
    public static final String NAMESPACE = "namespace";
    public static final String PARAM = "Param";
    public static final String NAME = "name";
    public static final String VALUE = "value";

    private String nameSpace;

    public void populate(Element xml)
    {
        nameSpace = xml.getAttributeValue(NAMESPACE);
        for (Object o : xml.getChildren(PARAM)) {
            Element param = (Element) o;
            String name = param.getAttributeValue(NAME);
            if (name != null) {
                String value = param.getAttributeValue(VALUE);
                add(name, value != null ? value : "");
            }
        }
    }

    public void add(String name, String value)
    {
        put(name, value);
    }

    public String getNameSpace()
    {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace)
    {
        this.nameSpace = nameSpace;
    }
}
