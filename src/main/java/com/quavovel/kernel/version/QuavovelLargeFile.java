/*
 * Keeps one large local file current by splitting it into parts with parity archives in a sibling
 * cache directory. When verification fails, it runs a background loop that rebuilds the file.
 * verify() queues the file with UpdateHandler, and update() starts run() on a new thread and
 * registers the instance with VersioningController under getKey(). isVersioning() reads that
 * registry, so a second run is refused while one is active. run() first tries a parity repair of
 * the existing file and falls back to downloading and merging parts. After any failure it forces
 * the download path on the next pass, until doUpdateFile succeeds or stopVersioning() sets the
 * interrupt flag.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.include.XMLParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A QuavovelLargeFile represents one large file stored locally on a PEER.
 */
public class QuavovelLargeFile extends QuavovelFile implements Runnable {

    /**
     * Logger is looked up by the runtime class, so subclasses log under their own name.
     */
    protected Logger logger = Logger.getLogger(getClass());

    /**
     * True only while run() executes; isVersioning() reads it through the registered instance, not
     * necessarily this one.
     */
    private boolean isVersioning = false;

    /**
     * Checked at the top of every retry pass; set by stopVersioning() or an InterruptedException,
     * and cleared again only by startVersioning().
     */
    private boolean isInterrupted = false;

    /**
     * Handlers are created per attempt inside run() and kept in fields so stopVersioning() can
     * interrupt whichever one is working.
     */
    private ParityArchiveHandler parityHandler;

    private PartialFileHandler partialHandle;

    /**
     * Filled by populate(); toXML() does not read this list but rescans the cache directory
     * instead.
     */
    private List<QuavovelFile> parityFiles = new ArrayList<QuavovelFile>();

    /**
     * Used when reading version XML: no split or parity work happens here, and the state comes
     * from populate().
     */
    public QuavovelLargeFile(QuavovelDirectory parentDirectory) {
        super(parentDirectory);
    }

    public QuavovelLargeFile(File file) {
        super(file);
        super.priority = 60;
        initialize();
    }

    /**
     * The cache path is the full file path with the suffix appended, so a file at data/img.bin
     * gets its parts under data/img.bin followed by CACHE_DIR_SUFFIX.
     */
    public File getCacheDir() {
        return new File(myFile + ParityConstants.CACHE_DIR_SUFFIX);
    }

    protected String getThreadName() {
        return "Large-File-versioning Thread";
    }

    /**
     * Registry key in VersioningController; every instance that keeps this value shares one slot.
     */
    public String getKey() {
        return "LargeFile";
    }

    public void verify() {

        // Returns early while a registered run is active, so a file in the middle of an update is
        // not queued again.
        if (isVersioning()) {
            logger.info("It sounds like that another versioning of " + getRootTag() + " has not been completed yet.");
            return;
        }

        if (!isVerified()) {
            // Mark need update of this NBA image file:
            logger.info("Mark '" + getName() + "' file needed to be updated.");
            UpdateHandler.getInstance().addDirtyFile(this);
        } else {
            logger.info("Don't need to update '" + myFile.getName() + "' as it is the latest one.");
        }
    }

    public void populate(Element xml) throws XMLParseException {

        super.populate(xml);

        // Children other than parity entries are logged and skipped rather than failing the parse.
        for (Iterator it = xml.getChildren().listIterator(); it.hasNext();) {
            Element el = (Element) it.next();
            if (el.getName().equals(QuavovelParityFile.ROOT_TAG)) {
                QuavovelFile child = new QuavovelParityFile(this);
                child.populate(el);
                parityFiles.add(child);
            } else {
                logger.error("version.xml is probably bad since child element name must be "
                        + QuavovelParityFile.ROOT_TAG + " but we have gotten another element whose name is "
                        + el.getName());
            }
        }
    }

    public void update() {
        if (!isVersioning()) {
            logger.info("Start background thread to handle large file versioning.");
            // The new thread runs this object's run(); registration follows so isVersioning() can
            // find this instance.
            new Thread(this, getThreadName()).start();

            VersioningController.register(getKey(), this);
        }
    }

    public void run() {
        logger.info("'" + name + "' versioning is started, it probably needs few minutes...");

        try {
            isVersioning = true;

            // false allows a parity repair of the existing file on the next pass; true forces a
            // fresh download.
            boolean repairFailure = false;
            // Repeat until update file successfully or be stopped.
            while (!isInterrupted) {
                try {
                    File newFile = new File(getCacheDir(), getName());
                    // Example: on the first pass the old file exists, so parity repair runs; if
                    // doUpdateFile then fails, repairFailure becomes true and the second pass
                    // downloads instead.
                    if (myFile.exists() && !repairFailure) {
                        // There has one older client, so we can use it with
                        // parity files to repair newer client.
                        parityHandler = new ParityArchiveHandler(this);
                        parityHandler.repair();
                    } else {
                        // We have to download main file from service center:
                        partialHandle = new PartialFileHandler(this);
                        // If download-and-merge fails, newFile is rebuilt from parity data; if
                        // that also fails, continue restarts the loop on the download path.
                        if (!partialHandle.downloadAndMerge()) {
                            // Try to use parity file to repair the NBA image:
                            logger.warn("The error is occurred during download and merge for " + myFile);

                            logger.info("We will try to use parity file to recovery these damaged file...");
                            parityHandler = new ParityArchiveHandler(this);
                            if (!parityHandler.repair(newFile)) {
                                logger
                                        .warn("Cannot repair large file image using parity files, download refresh image now.");
                                repairFailure = true;
                                continue;
                            } else {
                                logger.info("Repair large file image successfully.");
                            }
                        }
                    }

                    logger.debug("begin to update NBA image file...");
                    // Checking the flag here lets a stop that arrived during download or repair
                    // skip the replace step.
                    if (!isInterrupted && doUpdateFile(newFile)) {
                        // Delete parity file dir and get out of loop:
                        ParityUtils.deleteDir(getCacheDir());
                        logger.info("The update for NBA image file done.");
                        break;
                    }
                    // Update failed, next attempt should download file instead:
                    repairFailure = true;
                } catch (InterruptedException ie) {
                    isInterrupted = true;
                    logger.warn("Versioning thread is interrupted. The root cause: " + ie.getMessage());
                    break;
                } catch (Exception ex) {
                    // Any other error forces the download path and waits 2 seconds before
                    // retrying; an interrupt during the wait ends the loop.
                    logger.error("Update '" + myFile + "' image failure, sleep 2 seconds and retry...", ex);
                    // Error afterward should download file instead:
                    repairFailure = true;
                    try {
                        Thread.currentThread();
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        isInterrupted = true;
                        logger.warn(e1.getMessage(), e1);
                        break;
                    }
                }
            }
        } finally {
            // An interrupted run stays registered and only a normal finish unregisters it;
            // isVersioning is cleared either way, so isVersioning() reports false even while the
            // entry remains.
            if (!isInterrupted) {
                VersioningController.unRegister(getKey());
            }
            isVersioning = false;
            logger.debug("Large file image versioning is done. User interrupted is " + isInterrupted);
        }
    }

    /**
     * Checks to see if the versioning thread is ongoing, we use
     * {@link #isVersioning} not the thread itself is alive since the thread
     * maybe is running but image file updated has not beginning.
     * 
     * @return boolean
     */
    public boolean isVersioning() {
        // Reads the flag of whichever instance holds the key, so a fresh instance with the same
        // key still sees a running one.
        QuavovelLargeFile pendingThread = VersioningController.get(getKey());
        return pendingThread != null && pendingThread.isVersioning;
    }

    public void startVersioning() {

        if (isVersioning()) {
            logger.info("It sounds like that another versioning of " + getRootTag() + " has not been completed yet.");
        } else {
            isInterrupted = false;
            // Runs the loop on the caller's thread rather than a new one, and does not register
            // with VersioningController.
            run();
        }
    }

    public void stopVersioning() {

        logger.info("Stop large file versioning...");
        // The flags are set before the handlers are interrupted, so the loop sees the stop once a
        // handler returns.
        isInterrupted = true;
        isVersioning = false;
        // A handler is null when no attempt has created it yet.
        if (partialHandle != null) {
            partialHandle.interrupt();
        }
        if (parityHandler != null) {
            parityHandler.interrupt();
        }
    }

    public Element toXML() {
        Element xml = new Element(this.getRootTag());

        Element parentXml = super.toXML();

        // Base attributes are copied onto an element named by getRootTag(), which lets subclasses
        // supply their own tag.
        for (Iterator it = parentXml.getAttributes().listIterator(); it.hasNext();) {
            Attribute attr = (Attribute) it.next();
            xml.setAttribute((Attribute) attr.clone());
        }
        System.out.println("Add the :" + name);

        // Add parity files:
        File largeFileDir = getCacheDir();
        if (largeFileDir.exists()) {
            File[] dirEntries = largeFileDir.listFiles();
            // listFiles() returns null on an I/O error, and then no parity children are written.
            if (dirEntries != null) {
                for (File file : dirEntries) {
                    logger.debug("\t part file =>" + file.getName());
                    xml.addContent(new QuavovelParityFile(file).toXML());
                }
            }
        }

        return xml;
    }

    public List<QuavovelFile> getParityFileConfigs() {
        // Returns the live list, so edits by callers change this object.
        return parityFiles;
    }

    public void setParityFileConfigs(List<QuavovelFile> parityFiles) {
        this.parityFiles = parityFiles;
    }

    private void initialize() {
        System.out.println("Begin to split large file whose name:" + name);

        File largeFileDir = getCacheDir();
        // Old parts are deleted first because toXML() lists every file in the cache directory, and
        // leftovers would be reported as parity entries.
        if (largeFileDir.exists()) {
            File[] ff = largeFileDir.listFiles();
            if (ff != null) {
                for (int i = 0; i < ff.length; i++) {
                    ff[i].delete();
                }
            }
        }
        // Split file:
        new PartialFileHandler(this).splitFile();

        // Build parity archive files:
        new ParityArchiveHandler(this).createParities();
    }
}
