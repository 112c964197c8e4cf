/*
 * Keeps HTTP headers twice: a list in send order and a map from lower-cased name to the same
 * Header objects, so lookups by name ignore case and repeated names are kept. Each add and remove
 * method updates both collections together. Headers can be loaded from a Configuration, a reader
 * of raw header lines or a single legacy string.
 */
package com.quavovel.http.headers;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.common.util.Utils;
import com.quavovel.http.conf.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * encapsulates an ordered list of headers, also allows memory efficient finds of individual
 * headers
 */
public class Headers implements Cloneable {

  protected static final Logger logger = Logger.getLogger(Headers.class.getName());

  public static final String HEADER_NAMESPACE = "http://www.gomez.com/headers";

  public static final boolean DEBUG = false;

  private HashMap<String, List<Header>> headerMap = new HashMap();
  private LinkedList<Header> orderedHeaders = new LinkedList<Header>();

  public Object clone() throws CloneNotSupportedException {
    // HashMap.clone is shallow, so the clone gets its own map and list, but each name's list of
    // headers is shared with the original.
    Headers obj = (Headers) super.clone();
    obj.headerMap = (HashMap<String, List<Header>>) this.headerMap.clone();
    obj.orderedHeaders = (LinkedList<Header>) this.orderedHeaders.clone();
    return obj;
  }

  public void parse(Configuration conf) {
    for (Map.Entry<String, String> entry : conf.entrySet()) {
      add(entry.getKey(), entry.getValue());
    }
  }

  public void parse(BufferedReader br) throws IOException {
    String header = null;
    String lastHeader = null;
    // Reading stops at the first blank line or at the end of input, so any body after the header
    // block is left in the reader.
    while ((header = br.readLine()) != null && !header.trim().equals("")) {
      if (lastHeader != null) {
        // long header with space in front
        if (header.startsWith(" ") || header.startsWith("\t")) {
          // A line starting with a space or tab continues the previous header: "X-A: 1" then "  2"
          // becomes "X-A: 1 2".
          lastHeader = lastHeader + " " + header.trim();
        } else {
          // new header starts at beginning of line
          add(new Header(lastHeader));
          lastHeader = header;
        }
      } else {
        lastHeader = header;
      }
    }
    if (lastHeader != null) {
      add(new Header(lastHeader));
    }
  }

  public Configuration toConfiguration() {
    Configuration rvalue = new Configuration();
    // preserve namespace
    rvalue.setNameSpace(Headers.HEADER_NAMESPACE);
    for (Header h : orderedHeaders) {
      List<Header> headerList = this.headerMap.get(h.getName().toLowerCase());
      for (Header header : headerList) {
        // de-canonicalized, since the Configuration will write it out in the XML anyway
        rvalue.add(header.getName(), header.getValue());
      }
    }
    return rvalue;
  }

  public static boolean isHeaderNamespace(Configuration conf) {
    return Utils.safeEquals(conf.getNameSpace(), Headers.HEADER_NAMESPACE);
  }

  public void parse(String headerBlob) {
    // if the given blob is null, skip it.
    if (headerBlob == null) {
      return;
    }

    int eof = -1;
    int start = 0;

    // The separator is the four literal characters backslash, r, backslash, n rather than a real
    // CRLF, hence the skip of 4. "A: 1\\r\\nB: 2" gives "A: 1", then the remainder "B: 2" is added
    // after the loop.
    while ((eof = headerBlob.indexOf("\\r\\n", start)) != -1) {
      // parse the header string
      String header = headerBlob.substring(start, eof);
      start = eof + 4;
      addLegacyHeader(header);
    }
    if (start < headerBlob.length()) {
      addLegacyHeader(headerBlob.substring(start));
    }
  }

  public void addLegacyHeader(String header) {

    // stupid legacy callisto header . We do not want these. Silently swallow them.
    if (header.indexOf("QUAVOVEL_") != -1) {
      return;
    }

    add(new Header(header));
  }

  @GomezPublicApi
  public void add(String header, String value) {
    Header h = new Header(header, value);
    add(h);
  }

  public void add(Header header) {
    add(header, false);
  }

  public void addFirst(Header header) {
    add(header, true);
  }

  public void add(Header header, boolean prepend) {

    if (prepend) {
      orderedHeaders.addFirst(header);
    } else {
      orderedHeaders.add(header);
    }

    // The map key is always lower-cased. The per-name list is appended to even when prepending, so
    // getFirstHeader returns the earliest one added, not the one first in send order.
    List<Header> headerList = headerMap.get(header.getName().toLowerCase());
    if (headerList == null) {
      headerList = new LinkedList<Header>();
      headerMap.put(header.getName().toLowerCase(), headerList);
    }

    headerList.add(header);
  }

  public void conditionalAdd(Header header) {
    // Skips the header if any header with that name is already present, in any case.
    if (!contains(header.getName())) {
      add(header);
    }
  }

  public void conditionalAddAll(Headers headers) {
    for (Header header : headers.getOrderedHeaders()) {
      conditionalAdd(header);
    }
  }

  /**
   * Add the given header list without checking for collision
   */
  public void addAll(Headers headers) {
    merge(headers, false);
  }

  public void merge(Headers headers, boolean replace) {
    for (Header h : headers.getOrderedHeaders()) {
      if (replace) {
        String name = h.getName();
        // With replace, every existing header of that name goes first, so if the incoming set has
        // two headers of one name, only the later one survives.
        remove(name);
      }
      add(h);
    }
  }

  @GomezPublicApi
  public List<Header> remove(String name) {
    // Returns null when no header of that name exists.
    List<Header> removedHeaders = headerMap.remove(name.toLowerCase());
    if (removedHeaders != null) {
      for (Header h : removedHeaders) {
        orderedHeaders.remove(h);
      }
    }
    return removedHeaders;
  }

  /**
   * Removes the uri line of the headers
   */
  public void removeUriLine() {
    // Throws NoSuchElementException on an empty set. A first header with a null value is taken to
    // be the request line.
    Header first = orderedHeaders.getFirst();
    if (first.getValue() != null) {
      return;
    }
    orderedHeaders.removeFirst();
    headerMap.remove(first.getName().toLowerCase());
  }

  public void clear() {
    orderedHeaders.clear();
    headerMap.clear();
  }

  @GomezPublicApi
  public List<Header> replace(String header, String value) {
    // The new header is appended at the end of the send order, not at the old position. Returns
    // the removed headers, or null.
    List<Header> list = remove(header);
    add(header, value);
    return list;
  }



  @GomezPublicApi
  public List<String> getAllValues(String name) {
    name = name.toLowerCase();
    LinkedList<String> rvalue = new LinkedList<String>();
    List<Header> values = headerMap.get(name);
    if (values != null) {
      for (Header h : values) {
        rvalue.add(h.getValue());
      }
    }
    // Returns an empty list, never null, for an absent name.
    return rvalue;
  }

  @GomezPublicApi
  public Header getFirstHeader(String name) {
    Header rvalue = null;
    List<Header> l = headerMap.get(name.toLowerCase());
    if (l != null && l.size() > 0) {
      rvalue = l.get(0);
    }
    return rvalue;
  }

  @GomezPublicApi
  public String getFirstValue(String name) {
    Header header = getFirstHeader(name);
    return header != null ? header.getValue() : null;
  }

  @GomezPublicApi
  public List<Header> getOrderedHeaders() {
    // This is the internal list; changing it directly does not update the name map.
    return orderedHeaders;
  }

  public boolean contains(String header) {
    return headerMap.containsKey(header.toLowerCase());
  }

  public String toString() {
    return orderedHeaders.toString();
  }
}
