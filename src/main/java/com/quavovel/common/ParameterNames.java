/*
 * Defines the string keys under which settings are stored in and read from the Parameters table.
 * The constants are grouped by the areas named in their comments, and their values take two forms:
 * dotted package-style paths, and short tokens starting with p. Only the value string matters at
 * run time, because Parameters keys its Hashtable by that exact, case-sensitive text. Nothing
 * checks the required uniqueness: two constants holding the same text would read and write one
 * shared entry and fire events under one name.
 */
package com.quavovel.common;

//
// Parameter names defined here must be unique.
//
public class ParameterNames {
    // kernel
    public static final String kKernelUtilsIPResolverRetries = "kernel.KernelUtils.IPResolverRetries";
    /**
     * A key read through Parameters.getParam(name, boolean) gives true only when its stored text
     * equals "true", ignoring case; any other stored text gives false, and the default applies
     * only when the key is absent.
     */
    public static final String kKernelUtilsIPResolverEnable = "kernel.KernelUtils.IPResolverEnable";
    
    public static final String kServerSocketAllowShowGUI = "kernel.ServerSocket.AllowShowGUI";
    public static final String kProjectThreadSubmitDebugDelay = "kernel.ProjectThread.SubmitDebugDelay";

    /**
     * The value is stored as text; Parameters does no numeric parsing, so whoever reads this key
     * must convert it.
     */
    public static final String kKernelVersioningInterval = "kernel.Kernel.VersioningInterval";

    // common
    public static final String cuServerConnectionTimeout = "common.util.ServerConnectionTimeout";

    // kernel.panel
    public static final String kpLinksPanelCustomHome = "kernel.panel.LinksPanel.CustomHomepage";
    public static final String kpLinksPanelLeaderboards = "kernel.panel.LinksPanel.Leaderboards";
    public static final String kpLinksPanelIndex = "kernel.panel.LinksPanel.Index";
    public static final String kpLinksPanelDetails = "kernel.panel.LinksPanel.Details";
    public static final String kpLinksPanelReferral = "kernel.panel.LinksPanel.Refer";

    public static final String kpMoneyPanelActiveEarningsTip = "kernel.panel.MoneyPanel.ActiveEarningsTip";
    public static final String kpMoneyPanelPotentialEarningsTip = "kernel.panel.MoneyPanel.PotentialEarningsTip";
    public static final String kpMoneyPanelInactiveTip = "kernel.panel.MoneyPanel.InactiveTip";
    public static final String kpSwingGUIDefaultTimeout = "kernel.panel.SwingGUI.DefaultTimeout";
    public static final String kpSwingGUIVersion = "kernel.panel.SwingGUI.Version";
    
    // Traceroute
    public static final String cmtTracerouteForgivenessThreshold = "common.modules.traceroute.Traceroute.ForgivenessThreshold";
    public static final String cmtTracerouteGuaranteedHops = "common.modules.traceroute.Traceroute.GuaranteedHops";

    // parser
    public static final String ppTestHttpRequestDirectiveMaxLatencyPerURL = "pRMaxLatencyPerURL";
    public static final String ppPeerReviewProjectInitialExtendedPause = "pRInitialExtendedPause";
    public static final String ppPeerReviewProjectMaxExtendedPause = "pRMaxExtendedPause";
    public static final String ppPeerReviewProjectExtendedPauseFactor = "pRExtendedPauseFactor";

    // parser http http connection
    public static final String pphHttpConnectionUserAgentString = "pRAgentName";
    public static final String pphHttpConnectionPipelineSize = "pRPipelineSize";
    public static final String pphHttpConnectionUseDNSJava = "pRUseDNSJava";
    public static final String pphHttpConnectionEnableIPConfigDebug = "pREnableIPConfigDebug";
    public static final String pphHttpConnectionAllowIPFlush = "pRAllowIPFlush";

    // parser http engine
    public static final String pphHttpEngineNumThreads = "pRNumThreads";
    public static final String pphHttpEngineAllowWarmEngine = "pRAllowWarmEngine";
    public static final String pphHttpEngineWarmEngineURL = "pRWarmEngineURL";

    // parser http reply handler
    public static final String pphReplyHandlerMaxRedirects = "prMaxRedirects";

    // parser http request handler
    public static final String pphRequestHandlerErrorEntries = "pRErrorRetries";

    // parser performance alert
    public static final String ppAPerformanceAlertIncludeErrors = "pRAPerformanceAlertIncludeErrors";

    // x.a
    public static final String xaWebServiceURL = "pXActionWebServiceURL";
    public static final String xaVersioningURL = "pXActionVersioningURL";
    public static final String xaAccountMgtURL = "pXActionAccountMgtURL";
    public static final String xaBetaTest = "pXActionBeta";
    public static final String xaAdvancedMode = "pAdvancedMode";
    public static final String xaCSMode = "pCSMode";
    public static final String xaBootstrapFile = "pXActionBootstrapFile";
    public static final String xaBootstrapVersion = "pXActionBootstrapVersion";
    public static final String xaHelpUrl = "pXActionHelpUrl";
    public static final String xaTurnOffUpgrade = "pXActionTurnOffUpgrade";
}
