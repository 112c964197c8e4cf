package com.quavovel.kernel;

import com.quavovel.common.util.TransportableInputStream;
import com.quavovel.common.util.TransportableOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Class that handles saving/loading of the KernelState, an instance of which is
 * saved in the parent Kernel. The state can be saved to disk and loaded on
 * restart.
 */
public class StateFile {
    static Logger logger = Logger.getLogger(StateFile.class.getName());

    private String myStateFileName;
    private String[] stateExtensions = { "", ".backup1", ".backup2", ".backup3" };

    /**
     * Creates a new StateFile writing/reading to the specified homedir and
     * filename
     */
    public StateFile(String homedir, String file) {
        myStateFileName = homedir + File.separator + file;
        logger.debug("Created StateFile at [" + myStateFileName + "]");
    }

    /**
     * Loads the kernel state from disk and throws a boot exception if the state
     * could not be reconstructed.
     */
    public KernelState loadState() {
        KernelState state = readStateFromDisk();
        if (state == null) {
            System.gc();
            throw new BootException("Could not find a valid state file");
        }

        return state;
    }

    /**
     * Tries to read a kernel state from the state file and backups. If all
     * fail, then returns null.
     */
    private KernelState readStateFromDisk() {
        TransportableInputStream in = null;

        for (int curr_extension = 0; curr_extension < stateExtensions.length; curr_extension++) {
            String currStateFileName = myStateFileName + stateExtensions[curr_extension];
            File myStateFile = new File(currStateFileName);
            // check to make sure the state file exists and we can read it and
            // write to it
            if (myStateFile.exists() && myStateFile.canRead() && myStateFile.canWrite()) {
                try {
                    in = new TransportableInputStream(new FileInputStream(myStateFile));
                    logger.debug("Trying to read plain-text");
                    KernelState state = (KernelState) in.readTransportable();
                    logger.debug("Successfully read plain-text state file " + currStateFileName);
                    return state;
                } catch (IOException ioe) {
                    logger.error("Error reading plain-text state from disk: " + ioe.getMessage());
                } catch (NullPointerException npe) {
                    logger.error(currStateFileName + " does not contain a KernelState object");
                } finally {
                    if (in != null) {
                        try {
                            logger.info("Closing state file input stream");
                            in.close();
                        } catch (IOException logThis) {
                            logger.warn("Failed to close state file input stream");
                        }
                    }
                    in = null;
                }
            }
        }
        return null;
    }

    /**
     * Save the current Kernel state to all potential kernel state files on disk
     */
    public void saveState() {
        TransportableOutputStream output = null;

        for (int curr_extension = 0; curr_extension < stateExtensions.length; curr_extension++) {
            String currStateFileName = myStateFileName + stateExtensions[curr_extension];
            try {
                output = new TransportableOutputStream (new FileOutputStream(
                        currStateFileName));

                output.writeTransportable(Kernel.getInstance().getKernelState(), 's');

                logger.info("Successfully wrote to encrypted state file: " + currStateFileName);
            } catch (IOException ioe) {
                logger.error("Failed to write state to " + currStateFileName);
            } finally {
                if (output != null) {
                    try {
                        logger.info("Closing state file output stream");
                        output.close();
                    } catch (IOException logThis) {
                        logger.warn("Failed to close state file output stream");
                    }
                }
            }

        }
    }
}
