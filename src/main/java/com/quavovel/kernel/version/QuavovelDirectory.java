/*
 * Models a directory node in the versioned file tree, built either from a patch XML element or by
 * scanning a real folder on disk. populate maps each child element to a file type. verify creates
 * the folder if it is absent and then verifies each child in list order. toXML writes the node
 * back out with its children nested inside. The children live in myChildren, which also backs the
 * Swing TreeNode methods, so indices from getChildAt and getIndex refer to the same list.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.include.XMLParseException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A representation of the file system
 */

public class QuavovelDirectory extends QuavovelFile {
	/**
	 * log4j reference
	 */
	static Logger logger = Logger.getLogger(QuavovelDirectory.class.getName());
	/**
	 * Equals this class's simple name, so a directory element written by toXML is rebuilt by the
	 * reflective branch of populate.
	 */
	private static String ROOT_TAG = "QuavovelDirectory";

	/**
	 * The children of this directory
	 */
	protected Vector<QuavovelFile> myChildren = new Vector<QuavovelFile>();

	public QuavovelDirectory() {
	}

	public QuavovelDirectory(QuavovelDirectory parent) {
		super(parent);
	}

	/**
	 * super.populate must run first because it sets myFile, and each child built with this as its
	 * parent resolves its own path against this directory's getFile().
	 */
	public void populate(Element xml) throws XMLParseException {
		super.populate(xml);
		QuavovelFile child = null;
		Iterator it = xml.getChildren().listIterator();
		while (it.hasNext()) {
			child = null;
			Element el = (Element) it.next();
			//the else statment is intended for any *non-default QuavovelFile* classes, ProjectRecordFile, for instance
			if(el.getName().equals(QuavovelExecutableFile.ROOT_TAG)) {
				child = new QuavovelExecutableFile(this);
			}else{
				//COMPATIBLE: Support any *non-default QuavovelFile* types
				String clazzName = null;
				try {
					// Any other tag is taken as a class name in the package of the runtime class,
					// for example a QuavovelKernelFile element loads QuavovelKernelFile from that
					// package; the class needs a public constructor taking a QuavovelDirectory.
					clazzName = this.getClass().getPackage().getName()  + "." + el.getName();
					logger.trace("Try to load handler class whose class name is '" + clazzName + "'");
					Class clazz = Class.forName(clazzName);
					Constructor<QuavovelFile> constructor = clazz.getConstructor(new Class[]{QuavovelDirectory.class});
					child = constructor.newInstance(new Object[]{this});
				} catch (Exception e) {
					logger.warn("'" + clazzName + "' cannot be loaded by PEER, ignore its versioning. Detailed reason is " + e.getMessage());
					// An unknown tag or a missing constructor skips only that child, and the
					// remaining elements are still read.
					continue;
				}
			}
			child.populate(el);
			myChildren.add(child);			
		}
	}

	public void verify() {
		logger.info("Verifying " + myChildren.size() + " children in directory: " +
				myFile.getAbsolutePath());

		// mkdir creates one level only, but because a parent verifies itself before its children,
		// an outer folder is created before any nested one.
		if (!myFile.exists()) {
			// Create it if it does not exist
			if (!myFile.mkdir()) {
				logger.fatal("Failed to create directory: " +
						myFile.getAbsolutePath());
			}
		}
		for (QuavovelFile pf: myChildren) {
			pf.verify();
		}
	}

	/**
	 * A directory holds no content of its own to download, so this only logs.
	 */
	public void update() {
		logger.error("Directories should never get updated.  Are you nuts?");
	}

	public int getPriority() {
		return (priority != -1 ? priority : UpdateHandler.DIRECTORY);
	}

	/**
	 * Constructor
	 */
	public QuavovelDirectory(File directory) {
		super(directory);
		logger.warn("Parsing directory: " + directory.getAbsolutePath());

		// listFiles returns null when the path is not a readable directory, which leaves the node
		// with no children.
		File[] dirEntries = directory.listFiles();
		if (dirEntries != null) {
			for (int i = 0; i < dirEntries.length; i++) {
				System.out.println(dirEntries[i].getName() + ";" + "len=" + (dirEntries[i].length()/ParityConstants.LARGE_FILE_SIZE));
				// Tests run in order and the first match wins: subfolders are recursed unless they
				// end in the cache suffix; then names are checked exactly, by substring (any name
				// containing Project.jar) or by the .dll suffix; a plain QuavovelFile is the
				// fallback.
				if (dirEntries[i].isDirectory()) {
					if (!dirEntries[i].getName().endsWith(ParityConstants.CACHE_DIR_SUFFIX)) {
						myChildren.add(new QuavovelDirectory(dirEntries[i]));
					}
				} else if (dirEntries[i].getName().equals("binaries")) {
					myChildren.add(new QuavovelNativeBinaryFile(dirEntries[i]));
				} else if (dirEntries[i].getName().equals("params.xml")) {
					myChildren.add(new QuavovelParametersFile(dirEntries[i]));
				} else if (dirEntries[i].getName().equalsIgnoreCase("QuavovelPEER.exe") || dirEntries[i].getName().equalsIgnoreCase("porivopeersvc.exe")) {
					myChildren.add(new QuavovelExecutableFile(dirEntries[i]));
				} else if (dirEntries[i].getName().indexOf("Project.jar") != -1) {
					myChildren.add(new QuavovelProjectJarFile(dirEntries[i]));
				} else if (dirEntries[i].getName().equals("Kernel.jar")) {
					myChildren.add(new QuavovelKernelFile(dirEntries[i]));
				} else if (dirEntries[i].getName().endsWith(".dll")) {
					myChildren.add(new QuavovelNativeDLLFile(dirEntries[i]));
				} else if (dirEntries[i].getName().equals("gozilla.zip")) {
					myChildren.add(new QuavovelGozillaAgentFile(dirEntries[i]));
				} else if(dirEntries[i].getName().equals(QuavovelBindZipFile.FILE_NAME)){
					myChildren.add(new QuavovelBindZipFile(dirEntries[i]));
				} else {
					myChildren.add(new QuavovelFile(dirEntries[i]));
				}
			}
		}
	}

	public Element toXML() {
		Element xml = new Element(ROOT_TAG);
		// Reuses the base element's attributes (name, checksum for regular files, priority) under
		// the directory's own tag; the base element's child elements are not copied.
		Element parentXml = super.toXML();
		Iterator it = parentXml.getAttributes().listIterator();
		while (it.hasNext()) {
			Attribute attr = (Attribute) it.next();
			xml.setAttribute((Attribute) attr.clone());
		}

		// Children nest in list order, so populate rebuilds them in the same order.
		for (QuavovelFile pf: myChildren) {
			xml.addContent(pf.toXML());
		}

		return xml;
	}


	// === Tree Node Methods =======================================================

	public boolean isLeaf() {
		return false;
	}

	public TreeNode getChildAt(int childIndex) {
		return myChildren.get(childIndex);
	}

	public int getChildCount() {
		return myChildren.size();
	}

	public Enumeration children() {
		return myChildren.elements();
	}

	public TreeNode getParent() {
		return super.getParent();
	}

	public int getIndex(TreeNode node) {
		return myChildren.indexOf(node);
	}

	public boolean getAllowsChildren() {
		return true;
	}
}
