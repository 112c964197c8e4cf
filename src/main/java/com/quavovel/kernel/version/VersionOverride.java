/*
 * Represents one override tree. It reuses the inherited getRoot to load a directory tree from its
 * own URL, verifies that tree, and records the UID of every non-directory node so that
 * UpdateHandler.isOverridden can skip those files. Each recorded file also has its download URL
 * pointed under this override's base URL. UpdateHandler.handleOverrides calls clear on every
 * override and then refresh, which rebuilds the recorded set.
 */
package com.quavovel.kernel.version;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Encapsulates a list of files which override the normal versioning process.  During a normal versioning, these files
 * will not be downloaded by the verify process (see QuavovelFile#verify(), UpdateHandler#isOverridden()).
 * @see UpdateHandler
 * @see UpdateHandler#isOverridden(QuavovelFile)
 * @see QuavovelFile#verify()
 *
 */
public class VersionOverride extends UpdateHandler {

    private static Logger logger = Logger.getLogger(VersionOverride.class.getName());

    protected QuavovelFile myRoot;
    protected HashSet<String> myNodes;
    protected String baseURL;

    public VersionOverride(String url) throws MalformedURLException {
        myRoot = null;
        myNodes = new HashSet<String>();
        myVersionFileURL = new URL(url);
        baseURL = url.substring(0, url.lastIndexOf("/"));
    }

    public boolean contains(QuavovelFile file) {
        return myNodes.contains(file.getUID());
    }

    /**
     * Walks the tree depth first, descending into subdirectories and recording only leaf entries.
     */
    protected void trackNodes(QuavovelDirectory dir) {
        Enumeration<QuavovelFile> children = dir.children();
        QuavovelFile child;
        String uid;
        while (children.hasMoreElements()) {
            child = children.nextElement();
            if (child instanceof QuavovelDirectory) {
                trackNodes((QuavovelDirectory) child);
            } else {
                uid = child.getUID();
                System.out.println("Adding override for " + uid);
                myNodes.add(uid);
                child.setDownloadURL(baseURL + child.getRelativePath(child.getFile().getAbsolutePath()));
            }
        }
    }

    public void clear() {
        myNodes.clear();
    }

    public void refresh() {
        logger.warn("Attaching to override url " + myVersionFileURL);
        myRoot = getRoot();
        logger.debug("Got root of override tree");
        // A null root happens only when getRoot was interrupted. The node set then stays as it
        // was, which is empty when handleOverrides has just cleared it.
        if (myRoot == null) {
            return;
        }
        logger.warn("Verifying override files");
        myRoot.verify();
        trackNodes((QuavovelDirectory) myRoot);
    }
}
