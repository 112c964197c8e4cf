package com.quavovel.common;

import com.gomez.gsr.scriptgen.JSMin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * This class is responsible for setting up the JavaScript script to
 * go before each test script.
 *
 */
public class StepBootstrap {

    protected static final Logger logger = Logger.getLogger(StepBootstrap.class);

    /* Bootstrap string to precede the test script */
    private static String utilityScript;
    static {
        Parameters p = Parameters.getInstance();
        String fileName = p.getParam(ParameterNames.xaBootstrapFile, "GomezGlobalFunctions");
        String version = p.getParam(ParameterNames.xaBootstrapVersion, "8");
        utilityScript = "gomezNative.loadGomezHelper('" + fileName + "', " + version + ");gomezInit.init();";
        // The marker is appended so extractBootstrap can split this bootstrap from the script that
        // follows it.
        utilityScript += "\n" + StepBootstrap.endGomezScriptComment;

        if (System.getProperty("com.gomez.gsr.testbootstrap") != null) {
            FileInputStream fis = null;
            try {
                String basePath = System.getProperty("com.gomez.gsr.testbootstrap");
                
                fis = new FileInputStream(basePath + "\\com\\gomez\\gsr\\scriptgen\\CacheLoad.js");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                JSMin jsmin = new JSMin (fis, baos);
                jsmin.jsmin();
                
                // An exception before this line keeps the default bootstrap.
                utilityScript = baos.toString();
                utilityScript = utilityScript.replaceAll("\n", "");
                // The result is escaped as Java string content and replaces the default bootstrap.
                utilityScript = StringEscapeUtils.escapeJava(utilityScript);
                
                FileWriter fw = new FileWriter("MinBootstrap.js");
                fw.write(utilityScript);
                fw.close();
            } catch (Exception e) {
                logger.error("Error loading bootstrap javascript", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /* Hex digits used by toHexString */

    private static final char[] HEX_DIGITS = {
            '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
            };

    /**
     * toHexString - This function takes an arbitrary string parameter and converts
     * it to the "%XX" hex format required in URLs.
     *
     * @param s a string to convert into a hex string
     * @return a string that is essentially a byte stream version of the
     * original string
     */
    public static String toHexString(String s)
    {
        // Uses the platform default charset and encodes every byte, letters included, so "A"
        // becomes "%41" and output is three times the byte count.
        byte[] ba = s.getBytes();
        char[] buf = new char[ba.length*3]; // size the buffer
        int i=0;
        int j=0;
        while(i<ba.length)
        {
            // Bytes above 0x7F arrive negative; masking each nibble keeps the index in 0..15, so
            // byte 0xE9 gives "%E9".
            int k = ba[i++];
            buf[j++] = '%'; // mark the hex number
            buf[j++] = HEX_DIGITS[(k>>>4)&0x0F];
            buf[j++] = HEX_DIGITS[ k     &0x0F];
        }

        return new String(buf);
    }

    /**
     * Returns the string that is used before the script.  Please be careful!
     *
     * @return a string containing a simple routine that includes code that's
     * after it.
     */
    public static String getBoostrapString() {
        return utilityScript;
    }
    
    /**
     * Scripts saved with different marker text are no longer split by extractBootstrap.
     */
    public static final String endGomezScriptComment = "/* Do not modify code above this line */";
    /**
     * Returns a simple struct that indicates if we do in fact have a bootstrap
     * script and what it is
     * @param postScript the script with or without what looks like a bootstrap
     *   in it
     * @return returns struct with the bootstrap (null or not) as element 0
     *   and the script (null or not) as element 1.  Note that this returns
     *   a non-null item.
     */
    public static String [] extractBootstrap(String postScript) {
        String [] rv = new String[2];
        rv[0] = null;
        rv[1] = postScript;
        // Only the first marker counts; a null script throws.
        int endOfGomezLine = postScript.indexOf(endGomezScriptComment);
        if (endOfGomezLine >= 0) {
            // The extra 1 skips the line break after the marker, and min keeps the cut inside the
            // string when the marker ends it. With the 40-character marker at index 10 of a
            // 60-character script, the split falls at 51.
            endOfGomezLine = Math.min(endOfGomezLine + endGomezScriptComment.length() + 1, postScript.length()); // 1 for the line break and the length of the string
            rv[0] = postScript.substring(0, endOfGomezLine); // include the javascript comment in the bootstrap
            rv[1] = postScript.substring(endOfGomezLine); // remainder is the script
        }
        return rv;
    }

}
