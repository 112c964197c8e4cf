/*
 * Picks the proxy, if any, for outgoing HTTP requests and keeps that choice as string entries in a
 * ProxyInfo, with a numeric "mode" entry selecting direct, manual host/port or a PAC script. A
 * lazily created singleton first reads the Windows registry proxy settings, then lets system
 * properties override them. PAC scripts are loaded into a Rhino scope with Java access names
 * removed, and their FindProxyForURL function is kept in fields for later calls. getProxyForUrl
 * reads the mode on each call and returns the direct (null), manual or script-chosen HostPort.
 */
package com.quavovel.http.proxy;

import com.quavovel.common.state.ProxyInfo;
import com.quavovel.common.util.IniReader;
import com.quavovel.http.HostPort;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.auth.UsernamePassword;
import com.quavovel.http.conf.ConfigurationManager;
import com.quavovel.http.conf.Settings;

import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ProxyManager
{
    protected static final Logger logger = Logger.getLogger(ProxyManager.class);


    private ProxyInfo proxyInfo;

    /**
     * Lazily created by getInstance and cleared by reset; both are synchronized on the class.
     */
    private static ProxyManager self;
    /**
     * Set together with scope only after a PAC script has been evaluated, and used by
     * evalPacScriptInternal on each lookup.
     */
    private Function findProxyForUrl = null;
    private ScriptableObject scope = null;

    /**
     * The registry is read first and system properties after, so a property override always wins
     * over the Windows settings.
     */
    private ProxyManager ()
    {
        proxyInfo = new ProxyInfo();
        
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName != null && osName.contains("window"))
        {
            boolean ignoreProxyConfig = System.getProperty("ProxyManager.ignoreProxyConfig") != null;
            if (!ignoreProxyConfig)
            {
                loadInternetExplorerSettings();
            }
        }
        
        loadSystemOverrides();
    }
    
    private void loadSystemOverrides()
    {
        // Host and port must both be present; a non-numeric port throws NumberFormatException out
        // of the constructor.
        if (System.getProperty("ProxyManager.manual.host") != null && 
                System.getProperty("ProxyManager.manual.port") != null)
        {
            String host = System.getProperty("ProxyManager.manual.host");
            int port = Integer.parseInt(System.getProperty("ProxyManager.manual.port"));
            logger.info("Setting proxy to " + host + ":" + port + " per system property override");
            HostPort hp = new HostPort(host, port); 
            setManualProxy(hp);
        }
        // Handled after the manual proxy, so if both are given and the script loads, mode 2
        // replaces mode 1.
        if (System.getProperty("ProxyManager.pacurl") != null)
        {
            String pacurl = System.getProperty("ProxyManager.pacurl");
            
            logger.info("Setting PAC URL to " + pacurl + " per system property override");
            try
            {
                URL url = new URL(pacurl);
                setAutoConfigScriptUrl(url);
            }
            catch(MalformedURLException e)
            {
                logger.error("Couldn't set PAC URL from System property", e);   
            }
        }
        if (System.getProperty("ProxyManager.auth.user") != null &&
                System.getProperty("ProxyManager.auth.password") != null)
        {
            String user = System.getProperty("ProxyManager.auth.user");
            String pass = System.getProperty("ProxyManager.auth.password");

            logger.info("Setting proxy user/pass to " + user + "/********");
            setUsernamePassword(new UsernamePassword(user, pass));   
        }
    }

    public synchronized static ProxyManager getInstance()
    {
        if (self == null)
        {
            self = new ProxyManager();
        }
        return self;
    }
    
    /**
     * Dropping the instance makes the next getInstance re-read system properties and the registry.
     */
    public synchronized static void reset()
    {
        self = null;
    }
    
    
    public HostPort getProxyForUrl(String url)
    {
           
        try {
            URL urlObject = new URL(url);
            return getProxyForUrl(urlObject);
        } catch (MalformedURLException ex) {
            logger.error("Malformed proxy URL specified: " + url);
            return null;
        }
    }
    
    
    /**
     * Mode 0 gives null, mode 1 gives the stored host and port, and any other mode runs the loaded
     * PAC script.
     */
    public HostPort getProxyForUrl(URL url)
    {
        if (getMode() == 0)
        {
            if (HttpEngine.DEBUG)
            {
                logger.debug("Current mode is DIRECT, returning null");
            }
            return null;
        }
        
        if (getMode() == 1)
        {
            HostPort proxy = new HostPort(getManualProxy().getHost(), getManualProxy().getPort());
            logger.debug("Manually configured proxy detected: " + proxy);
            return proxy;
            
        }
        
        HostPort proxy = null;
                  
        logger.debug("Checking autoproxy script: " + getAutoConfigUrl());
        String pacResult = evalPacScript(url);
        
        // A result such as "direct" or " DIRECT" matches after uppercasing and trimming, and means
        // no proxy.
        if (pacResult.toUpperCase().trim().startsWith("DIRECT"))
        {
            return null;
        }
        
        // Only the first entry is used, so for a directive listing two proxies the second is never
        // tried; an empty list, such as for an empty script result, leaves proxy null.
        List<HostPort> proxies = PacScriptUtils.unpackProxyDirective(pacResult);
        if (proxies.size() > 0)
        {
        	proxy = proxies.get(0);
        }
       
        logger.debug("Returning proxy host/port: " + proxy);
        return proxy;
    }
    
    public String evalPacScript(String url)
    {
        Object[] args = new Object[2];
        args[0]=url;
        try
        {
            URL tmp = new URL(url);
            args[1] = tmp.getHost();
        } 
        catch (MalformedURLException e)
        {
           logger.error("Bad URL", e);
        }

        Object result = evalPacScriptInternal(args);

        // A null script result becomes "" so callers can call string methods on it.
        return result!=null?result.toString():"";      
    }   

    public String evalPacScript(URL url)
    {
        Object[] args = new Object[2];
        args[0]=url.toString();
        args[1]=url.getHost();
        
        Object result = evalPacScriptInternal(args);
        
        return result!=null?result.toString():"";      
    }  
    
    /**
     * args holds the full URL and then its host, matching the FindProxyForURL(url, host) parameter
     * order.
     */
    private Object evalPacScriptInternal(Object[] args)
    {
        Object result = null;
        // Each Context.enter must be matched by Context.exit on the same thread, hence the finally
        // block.
        Context cx = Context.enter();
        try
        {
            result = findProxyForUrl.call(cx, scope, scope, args);
        }
        catch (JavaScriptException e)
        {
            logger.error("Error calling FindProxyForURL", e);
        }
        finally
        {
            Context.exit();
        }
        return result;        
    }
    
    public void loadTransactionSettings(ConfigurationManager confMan)
    {
        Settings settings = confMan.getSettings();
        
        // Both the host and the port setting must exist; otherwise the current mode and proxy are
        // left unchanged.
        if (settings.hasSetting("http://www.gomez.com/settings/proxy_host") &&
                settings.hasSetting("http://www.gomez.com/settings/proxy_port"))
        {
            setMode(1);
            String proxyHost = settings.getSetting("http://www.gomez.com/settings/proxy_host");
            int proxyPort = settings.getIntSetting("http://www.gomez.com/settings/proxy_port");
            setManualProxy(new HostPort(proxyHost, proxyPort));
        }
        
    }
    
    public boolean isProxyEnabled()
    {
        return getMode() != 0;
    }
    
    /**
     * A null argument only turns auth off and leaves any earlier username and password entries in
     * place.
     */
    public void setUsernamePassword(UsernamePassword usernamePassword)
    {
        if (usernamePassword == null)
        {
            proxyInfo.put("authEnabled", "false");
        }
        else
        {
            proxyInfo.put("authUsername",usernamePassword.getUsername());
            proxyInfo.put("encryptedAuthPassword", usernamePassword.getPassword());
            proxyInfo.put("authEnabled", "true");

        }
        
    }
    public UsernamePassword getUsernamePassword()
    {
        String username = proxyInfo.get("authUsername");
        String password = proxyInfo.get("encryptedAuthPassword");
        String authEnabled = proxyInfo.get("authEnabled");

        // Boolean.valueOf returns false for null or any text other than "true", so missing flags
        // mean no credentials.
        if (!Boolean.valueOf(authEnabled))
        {
            return null;
        }
        // An empty username also yields null even when auth is enabled.
        if (username != null && ! username.equals(""))
        {
            return new UsernamePassword(username, password);
        }
        return null;
    }
    
    public int getMode()
    {
        return Integer.parseInt(proxyInfo.get("mode"));
    }
    
    /**
     * Storing a manual proxy always switches the mode to 1.
     */
    public void setManualProxy(HostPort hostPort)
    {
        proxyInfo.put("proxyHost", hostPort.getHost());
        proxyInfo.put("proxyPort", String.valueOf(hostPort.getPort()));
        setMode(1);
    }

    
    /**
     * Returns null unless the mode is 1, so stored host and port entries are ignored in other
     * modes.
     */
    public HostPort getManualProxy()
    {
        if (getMode() != 1)
        {
            return null;
        }
        String host = proxyInfo.get("proxyHost");
        int port = Integer.parseInt(proxyInfo.get("proxyPort"));
        return new HostPort(host,port);
    }
   
    /**
     * Any exception from the PAC attempt, including a script without a FindProxyForURL function,
     * which fails the cast to Function, moves on to reading the URL as an IEAK INI file; if that
     * also fails, the mode becomes 0.
     */
    public void setAutoConfigScriptUrl(URL scriptUrl)
    {
        logger.debug("setting Auto Config Script Url To: " + scriptUrl.toString());
        
        /*
        ** First try PAC script
        */
        try
        {
            setPacScriptUrl(scriptUrl);
        }
        catch(Exception ex)
        {
            /*
            ** The PAC script cant be evaluated, try IEAK autoconfig script
            */
            try
            {
                setIeakScriptUrl(scriptUrl);
            }
            catch(Exception ex2)
            {
                logger.error("Couldn't set auto config URL, falling back to DIRECT", ex2);
                setMode(0);
            }
        }
    }
    
    private void setPacScriptUrl(URL scriptUrl) throws Exception
    {
        logger.debug("Setting Pac Script Url To: " + scriptUrl.toString());    
         
        // Mode 2 and pacUrl are set only after the script evaluated and its function was found, so
        // a failure keeps the previous mode.
        Context cx = Context.enter();
        try
        {
            Scriptable baseScope = cx.initStandardObjects(null);
            removeJavaAccess(baseScope);
            // Each call builds a fresh scope whose prototype exposes the PacScriptUtils helpers,
            // so state from an earlier script does not remain.
            ScriptableObject.defineClass(baseScope, PacScriptUtils.class);
            scope = (ScriptableObject)Context.getCurrentContext().newObject(baseScope, "PacScriptUtils");
            cx.evaluateReader(scope, new InputStreamReader(scriptUrl.openStream()), scriptUrl.toString(), 1, null); 
            findProxyForUrl = (Function)scope.get("FindProxyForURL", scope);
            logger.debug("Successfully loaded PAC script");
            setMode(2);
            proxyInfo.put("pacUrl", scriptUrl.toString());
        }
        finally
        {
            Context.exit();
        }                
    }
    
    
    /**
     * Top-level names through which Rhino scripts could reach Java packages or classes.
     */
    private static final String[] JAVA_ACCESS_NAMES = {
        "Packages", "java", "javax", "org", "com", "edu", "net",
        "getClass", "JavaAdapter", "JavaImporter"
    };

    /**
     * Deletes these names from the standard scope before any script runs, so PAC code cannot use
     * them to reach Java.
     */
    private static void removeJavaAccess(Scriptable baseScope)
    {
        for (String name : JAVA_ACCESS_NAMES)
        {
            baseScope.delete(name);
        }
    }

    private void setIeakScriptUrl(URL scriptUrl) throws Exception
    {
        logger.debug("Setting Ieak Script Url To: " + scriptUrl.toString());
        
        IniReader reader = IniReader.create(new InputStreamReader(scriptUrl.openStream()));
        
        // Checks [url] autoconfig=1 with autoconfigjsurl first, then [proxy] proxy_enable=1 with
        // HTTP_Proxy_Server; with neither, the thrown exception makes the caller fall back to mode
        // 0.
        if ("1".equals(reader.get("url", "autoconfig")) &&
                reader.get("url", "autoconfigjsurl") != null)
        {
            // The referenced script goes through setPacScriptUrl directly, so a failure here is
            // not retried as INI.
            setPacScriptUrl(new URL(reader.get("url", "autoconfigjsurl")));
        }
        else if ("1".equals(reader.get("proxy", "proxy_enable")))
        {
            String proxyUrl = reader.get("proxy", "HTTP_Proxy_Server");
            setManualProxy(HostPort.create(proxyUrl));                      
        }
        else
        {
            throw new Exception("Invalid IEAK Script Url");
        }
    }
    
    /**
     * Rebuilds the URL from the stored pacUrl string; returns null outside mode 2 or when the
     * string does not parse.
     */
    public URL getAutoConfigUrl()
    {
        if (getMode() != 2)
        {
            return null;
        }
        URL autoConfigUrl = null;
        try
        {
            autoConfigUrl = new URL(proxyInfo.get("pacUrl"));
        }
        catch(MalformedURLException e)
        {
            logger.error("Bad Auto Config URL", e);
        }
        return autoConfigUrl; 
    }
    
    public void setDirect()
    {
        setMode(0);
    }
    
    /**
     * The entries are taken through an XML round trip into a new ProxyInfo, and the compiled
     * script is not part of them, so mode 2 reloads the script from pacUrl.
     */
    public void setProxyInfo(ProxyInfo proxyInfo)
    {
        this.proxyInfo = new ProxyInfo(proxyInfo.toXML());
        
        if (getMode() == 2)
        {
            setAutoConfigScriptUrl(getAutoConfigUrl());
        }
        
        // Mode 3 asks for the Windows registry settings to be read again, and that read replaces
        // the mode with 0, 1 or 2.
        if (getMode() == 3)
        {
            loadInternetExplorerSettings();
        }
    }

    public ProxyInfo getProxyInfo()
    {
        return proxyInfo;
    }
    
    private void setMode(int mode)
    {
        proxyInfo.put("mode", String.valueOf(mode));
    }
    
    /**
     * An autoconfig URL in the registry takes precedence over a manual proxy server, and with
     * neither the mode becomes direct.
     */
    private void loadInternetExplorerSettings()
    {
        if (ProxyRegistryUtils.getAutoConfigUrl() != null)
        {
            logger.debug("Internet Explorer settings are configured for autoproxy");
            try
            {
                this.setAutoConfigScriptUrl(new URL(ProxyRegistryUtils.getAutoConfigUrl()));
            }
            catch(MalformedURLException e)
            {
                logger.error("PAC URL from windows registry is invalid: " + ProxyRegistryUtils.getAutoConfigUrl());
            }           
        }
        else if (ProxyRegistryUtils.isProxyEnabled() && ProxyRegistryUtils.getProxyServer() != null)
        {
            logger.debug("Internet Explorer settings are configured for manual proxy");
            try
            {
                URL url = new URL("http://" + ProxyRegistryUtils.getProxyServer());
                this.setManualProxy(new HostPort(url.getHost(), url.getPort()));
                this.setMode(1);
            }
            catch(MalformedURLException e)
            {
                logger.error("Manual proxy URL from windows registry is invalid " + ProxyRegistryUtils.getProxyServer());
            }
            
        }
        else
        {
            logger.debug("Internet Explorer settings are configured for no proxy");
            this.setMode(0);
        }
    }

    /**
     * args[0] is the script URL and args[1] the URL to look up; prints the chosen HostPort, or
     * null for direct.
     */
    public static void main(String[] args) throws Exception
    {
        ProxyManager pm = ProxyManager.getInstance();

        logger.debug("Parsing PAC script");
        pm.setAutoConfigScriptUrl(new URL(args[0]));
        logger.debug("Searching for proxy server based on given URL");
        System.out.println(pm.getProxyForUrl(new URL(args[1])));        
    }

}
