package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.Utils;
import com.quavovel.parser.dom.w3c.DomArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.NOJS;

public class FrameList implements DomArrayList, Iterable<Window> {

    private List<Window> frames = new ArrayList<Window>();

    public int getLength() {
        return frames.size();
    }

    public Window item(int index) {
        return (index >= 0 && index < frames.size()) ? frames.get(index) : null;
    }

    public Window item(String id) {
        return namedItem(id);
    }


    /**
     * http://www.w3.org/TR/DOM-Level-2-HTML/html.html#HTMLCollection
     * <p/>
     * Get the item in the collection whose name or id matches name. A name
     * made only of digits is treated as an index.
     *
     * @param name
     *            The name or id to match on. A leading "name:" prefix is
     *            stripped before matching.
     * @returns The matching item or null if none.
     */
    public Window namedItem(String name) {
        if (Utils.matchesDigit(name)) {
            return item(Integer.parseInt(name));
        }
        if (name.startsWith("name:")) {
            name = name.substring(5);
        }


      for (Window w : frames)
          if (name.equals(w.getFrameElement().getName()) || name.equals(w.getFrameElement().getId()))
              return w;


      return null;
    }

    @NOJS
    public Iterator<Window> iterator() {
        return frames.iterator();
    }

    @NOJS
    public boolean add(Window window) {
        return frames.add(window);
    }

    @NOJS
    public boolean contains(Object o) {
        return frames.contains(o);
    }

    @NOJS
    public boolean remove(Object o) {
      return frames.remove(o);
    }

    @NOJS
    public void clear() {
        frames.clear();
    }

    @Override @NOJS
    public FrameList clone() {
        FrameList rv = new FrameList();
        rv.frames = new ArrayList<Window>(frames);
        return rv;
    }

}
