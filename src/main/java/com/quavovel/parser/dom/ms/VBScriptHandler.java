/*
 * Stands in for VBScript by matching patterns. Each registered regex is searched for anywhere in
 * the script text, and on a match its JavaScript replacement runs on the window through
 * JavascriptExecutor. The handler table is filled once at class load and shared by all instances.
 * Each instance adds its own table through addVBRegex. The shared table is checked first and then
 * the instance table, and every matching entry runs, not just the first.
 */
package com.quavovel.parser.dom.ms;

import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class VBScriptHandler {
    
    protected static final Logger logger = Logger.getLogger(VBScriptHandler.class);

    /**
     * Keyed by compiled Pattern, which keeps Object identity equality, so two patterns compiled
     * from the same text are different keys.
     */
    private final static HashMap<Pattern,String> GLOBAL_VB_HANDLERS = new HashMap<Pattern,String>();
    
    static {
        initializeGlobalScripts();
    }
    /**
     * This method initializes the global VBScript handlers
     */
    private static void initializeGlobalScripts() {
        // A plain \s here matches exactly one whitespace character on each side of "=", so
        // "flashinstalled = 2" matches but "flashinstalled=2" does not; the patterns written with
        // \s? also accept no space.
        GLOBAL_VB_HANDLERS.put(Pattern.compile("flashinstalled\\s=\\s2"), "flashinstalled = 2;flashversion = 9;");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("Dim checkForFlash6"), "checkForFlash6 = true;");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("objClient.intFlashVer\\s=\\splayerversion"), "objClient.intFlashVer = 9; objClient.isFlash = true;");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("flash7Installed\\s="), "flash2Installed = flash3Installed = flash4Installed = flash5Installed = flash6Installed = flash7Installed = flash8Installed = flash9Installed = true;");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("result\\s=\\sIsObject\\(CreateObject"), "result = true");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("MM_FlashControlInstalled"), "MM_FlashControlInstalled = true; MM_FlashControlVersion=9;");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("flashDetector_Playable"), "flashDetector_Playable = true;");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("Function VBGetSwfVer\\(i\\)"), "function VBGetSwfVer(i) {if (i>0&&i<=9){return 'WIN 9,0,45,0'} else return 0}");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("acrobatVersion\\s?=\\s?7"), "acrobatVersion = 7");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("hasFlash\\s?="), "hasFlash = true");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("MM_FlashCanPlay"), "MM_FlashCanPlay = true");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("vbCheckActiveXControl"), "function vbCheckActiveXControl(a) { return true; }");
        // Patterns without anchors or word boundaries match as substrings, so this one also fires
        // when the name sits inside a longer identifier.
        GLOBAL_VB_HANDLERS.put(Pattern.compile("flashVersion"), "flashVersion=9;");
        GLOBAL_VB_HANDLERS.put(Pattern.compile("flash_majorVersion"), "flash_majorVersion=9;");        
    }
    
    /**
     * Per-instance handlers added through addVBRegex; they are checked after the shared table on
     * every handleVBScript call.
     */
    private HashMap<Pattern,String> transactionVBHandlers = new HashMap<Pattern,String>();

    /**
     * Used to specify custom handlers in addition to the global ones
     */
    public void addVBRegex(String regexStr, String jsEquivalent) {
        try {
            // An invalid regex is logged and nothing is added. Adding the same regex text twice
            // stores two entries, both of which run on a match.
            Pattern regex = Pattern.compile(regexStr);
            transactionVBHandlers.put(regex, jsEquivalent);
        } catch (PatternSyntaxException e) {
            logger.error("Failed to parse regex: " + regexStr, e);
        }
    }

    /**
     * This method processes all of the vbscript, both the global and transaction
     * specific ones, and if one matches it will execute the JavaScript equivalent
     */
    public void handleVBScript(Window win, String vbScriptStr) {
        // Null or empty input returns before any pattern is tried, so no script runs.
        if (vbScriptStr == null || vbScriptStr.length() == 0) {
            logger.info("Input vbscript is empty.  Aborting search for equivalent JS");
            return;
        }
        
        // Iteration follows HashMap order, which is unspecified, so when several patterns match,
        // the order of their scripts is not defined.
        for (Pattern regex : GLOBAL_VB_HANDLERS.keySet()) {
            Matcher m = regex.matcher(vbScriptStr);
            if (m.find()) {
                try {
                    String scr = GLOBAL_VB_HANDLERS.get(regex);
                    logger.debug("Running vbhandler matching script " + scr);
                    // A failing replacement script is ignored, so the remaining patterns are still
                    // tried.
                    JavascriptExecutor.execute(win, win, scr);
                } catch (JavascriptExecutionException e) {
                    // Swallow
                }
            }
        }        
        
        for (Pattern regex : transactionVBHandlers.keySet()) {
            Matcher m = regex.matcher(vbScriptStr);
            if (m.find()) {
                try {
                    String scr = transactionVBHandlers.get(regex);
                    logger.debug("Running vbhandler matching script " + scr);
                    JavascriptExecutor.execute(win, win, scr);
                } catch (JavascriptExecutionException e) {
                    // Swallow
                }
            }
        }
    }
}
