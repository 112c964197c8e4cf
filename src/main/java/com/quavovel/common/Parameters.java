/*
 * Keeps one process-wide table of named string parameters, which populate fills from an XML
 * element and toXML writes back through the State interface. setParam is the only path that writes
 * the table: it first notifies registered ParameterChangedListener objects, then pushes the value
 * into every field bound under that key through the reflective getParam overload, and only then
 * stores it. The boolean and double overloads only convert the stored string or supply a default.
 * Listener registration and notification are synchronized on the instance, and the table itself is
 * a Hashtable.
 */
package com.quavovel.common;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.State;
import com.quavovel.common.util.Utils;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class Parameters implements State {
    static Logger logger = Logger.getLogger(Parameters.class.getName());

    /**
     * Created when the class loads, so getInstance hands back this object.
     */
    private static Parameters myInstance = new Parameters();

    private boolean initialized = false;

    private Vector<ParameterChangedListener> myListeners = new Vector<ParameterChangedListener>();

    private Parameters() { }

    public static Parameters getInstance() {
        if (myInstance == null) {
            myInstance = new Parameters();
        }
        return myInstance;
    }

    public static final String ROOT_TAG = "Parameters";

    private Hashtable<String, String> myParameters = new Hashtable<String, String>();

    /**
     * Maps a parameter name to the owner/field pairs that setParam writes on each change; entries
     * are only ever added, so bound owners stay referenced.
     */
    private Hashtable<String, List<ObjectField>> myReferences = new Hashtable<String, List<ObjectField>>();

    @Override
    public void populate(Element xml) throws XMLParseException {

        // Set before any parsing, so a null element or an exception partway through still marks
        // the instance as initialized.
        initialized = true;

        if (xml != null) {
            Iterator it = xml.getChildren().iterator();
            while (it.hasNext()) {
                Element elem = (Element) it.next();
                if (elem == null) continue;
                String name = elem.getName();
                // For debugging
                if (name.equals("DebugInfo")) {
                    Element debugName = elem.getChild("value");
                    System.out.println("debugValue:" + debugName.getValue());
                    this.setParam(name, debugName.getValue());
                }
                else {
                    // Other elements use their element name as the key and their raw text,
                    // untrimmed, as the value; when a name repeats, the later element wins and
                    // each one fires its own event.
                    String value = elem.getText();
                    if (name != null && value != null) setParam(name, value);
                }
            }
        }
        logger.debug("After populating, params look like:\n" + myParameters);
    }
   public boolean isUninitialized() {
        return initialized == false;
    }
   public String getParam(String name) {
        return myParameters.get(name);
    }
    
    public String getParam(String name, String defaultValue) {
        String rvalue = getParam(name);
        return rvalue != null ? rvalue : defaultValue;
    }
    
    /**
     * Returns the default as text, so getParam("x", 2.5) with x unset returns "2.5".
     */
    public String getParam(String name, double defaultValue) {
        String rvalue = getParam(name);
        return rvalue != null ? rvalue : Double.toString(defaultValue);
    }
    
    public boolean getParam(String name, boolean defaultValue) {
        String rvalue = getParam(name);
        return rvalue != null ? Boolean.valueOf(rvalue).booleanValue() : defaultValue;
    }
    
    /**
     * The field receives the stored value, or the default if none is stored, and the binding is
     * recorded only if that first write succeeds. The field must accept a String value. Each call
     * adds another binding, so binding one field twice makes every change write it twice.
     */
    public void getParam(String name, String defaultValue, Object destination, Field field) {
        ObjectField objfield = new ObjectField(destination, field);
        String rvalue = getParam(name);
        rvalue = rvalue != null ? rvalue : defaultValue;
        try {
            field.set(destination, rvalue);
        }
        catch (Exception t) {
            logger.error("Unable to get parameter by reference", t);
            return;
        }
        List<ObjectField> l = myReferences.get(name);
        if (l == null) {
            l = new LinkedList<ObjectField>();
            myReferences.put(name, l);
        }
        l.add(objfield);
    }
    
    public String setParam(String key, String value) {
        // Listeners run before the table is updated, so a listener that calls getParam(key) still
        // reads the old value.
        ParameterChangedEvent event = new ParameterChangedEvent(key, value, this);
        sendEvent(event);
        List<ObjectField> l = myReferences.get(key);
        if (l != null) {
            Iterator<ObjectField> it = l.iterator();
            while (it.hasNext()) {
                ObjectField objfield = it.next();
                try {
                    logger.debug("Setting field to " + value);
                    objfield.getField().set(objfield.getOwner(), value);
                }
                catch (Exception t) {
                    t.printStackTrace();
                    logger.error("Failed to set field by reference", t);
                }
            }
        }
        // Returns the previous value for the key, or null if the key is new.
        return myParameters.put(key, value);
    }
    
    private synchronized void sendEvent(ParameterChangedEvent ev) {
        Iterator<ParameterChangedListener> it = myListeners.iterator();
        while (it.hasNext()) {
            ParameterChangedListener l = it.next();
            l.parameterChanged(ev);
        }
    }
    
    public synchronized void addListener(ParameterChangedListener l) {
        myListeners.add(l);
        System.out.println("There are now " + myListeners.size() + " listeners");
    }
    
    @Override
    public Element toXML() {
        return Utils.mapToXml(myParameters, ROOT_TAG);
    }

    /**
     * Pairs a target object with the reflective field that setParam writes for a bound parameter.
     */
    class ObjectField {
        private Object myOwner; private Field myField;
        public ObjectField(Object owner, Field field) {
            myOwner = owner; myField = field;
        }
        public Object getOwner() { return myOwner; }
        public Field getField() { return myField; }
    }
}
