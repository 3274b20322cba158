package com.sun.im.portal.taglib;

import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.im.portal.provider.IMProvider;
import com.sun.im.portal.util.NetletRule;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.portal.providers.jsp.JSPProvider;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base JSP custom tag class
 * This class has utility methods that can be shared by an other tags.
 */
public class BaseIMTagSupport extends TagSupport {

    /**
     * Variable prefix. The value string beginning with this VARIABLE_PREFIX
     * will be treated as a variable.
     */
    private final static String VARIABLE_PREFIX = "$";

    // Property string to the page context. 
    private static final String SECURE_MODE = "secureMode";
    private static final String SECURE_DOWNLOAD_PORT = "secureDownloadPort";
    private static final String SECURE_PORT = "securePort";

    /**
     * Variable name to hold the returned value from this tag.
     * This variable name will be used to store the returned value in the
     * context scope. If no id is specified, the returned value will be
     * output in the page.
     */
    protected String mId = null;

    /**
     * Context scope of this of the returned value.
     * Could be one of the following:
     * {@link PageContext#PAGE_SCOPE},
     * {@link PageContext#REQUEST_SCOPE},
     * {@link PageContext#SESSION_SCOPE} or 
     * {@link PageContext#APPLICATION_SCOPE}  
     */
    protected int mScope = PageContext.PAGE_SCOPE;

    public BaseIMTagSupport() {
    }

    /**
     * Sets the id of this tag.
     * 
     * @param id id of this tag. 
     */
    public void setId(String id) {
        // A null or empty id is ignored, and any earlier id is kept.
        if (id != null && id.length() > 0) {
            mId = id;
        }
    }
    
    /**
     * Sets scope of this tag.
     * 
     * @param scope scope of this tag. 
     */
    public void setScope(String scope) {
        // Matching is case-insensitive. An unknown value, or "page", leaves the scope as it was,
        // which is page scope by default.
        if (scope != null) {
            if (scope.equalsIgnoreCase("request")) {
                mScope = PageContext.REQUEST_SCOPE;
            } else if (scope.equalsIgnoreCase("session")) {
                mScope = PageContext.SESSION_SCOPE;
            } else if (scope.equalsIgnoreCase("application")) {
                mScope = PageContext.APPLICATION_SCOPE;
            }
        }
    }
    
    /**
     * Store the returned value into the context scope of this tag. If no id
     * is specified, the returned value is output in the page.
     * 
     * @param result the returned value.
     */    
    protected void processResult(Object result) throws IMTaglibException {
        if (mId != null) {
            if (result != null) {
                // A null result removes the attribute, so a value left from an earlier run does
                // not stay in the chosen scope.
                pageContext.setAttribute(mId, result, mScope);
            } else {
                pageContext.removeAttribute(mId, mScope);
            }
        } else {
            try {
                // With no id, a null result is printed as the text "null".
                pageContext.getOut().print(result);
            } catch (IOException e) {
                throw new IMTaglibException(e);
            }            
        }
    }
        
    /**
     * Returns if the value is a context variables.
     */
    protected boolean isContextVariable(String parameter) {
        if (parameter != null) {
            return parameter.startsWith(VARIABLE_PREFIX);
        }
        return false;
    }

    /**
     * Resolve the parameter variable.
     * If parameter is a variable, this method will obtain the value from 
     * the page context. Otherwise, just return the String.
     * If the value set is a variable and the variable is not found in any 
     * scopes of this page context, a {IMTaglibException} is thrown.
     *
     * @param parameter Value string. Could be either a plain string or a 
     * variable.   
     */
    protected Object resolveParameter(String parameter) 
        throws IMTaglibException
    {
        if (isContextVariable(parameter)) {
            // Example: "$user" looks up "user" in the page, request, session and application
            // scopes, in that order.
            String varName = parameter.substring(VARIABLE_PREFIX.length());
            Object obj = pageContext.findAttribute(varName);
            // An unset variable is an error rather than a null value, so callers never receive
            // null for a "$" reference.
            if (obj == null) {
                throw new IMTaglibException(
                    IMTaglibException.VARIABLE_NOT_FOUND, varName);
            }
            
            return obj;
        } else {
            // Plain strings, including null, are returned unchanged.
            return parameter;
        }        
    }
    
    /**
     * Returns the variable name.
     */
    protected String getVariable(String parameter) {
        if (isContextVariable(parameter)) {
            return parameter.substring(VARIABLE_PREFIX.length());
        } else {
            return parameter;
        }        
    }
    
    /**
     * Returns IMProvider.
     */
    protected IMProvider getProvider() {
        return (IMProvider)pageContext.getAttribute("JSPProvider");
    }
    
    /**
     * Obtains the CollaborationSession. 
     */
    protected CollaborationSession getCollaborationSession() 
        throws IMTaglibException, CollaborationException 
    {
        try {
            return getProvider().getCollaborationSession(
                (HttpServletRequest)pageContext.getRequest());
        } catch (CollaborationException ce) {
            // CollaborationException is rethrown as is, so callers can tell it apart from other
            // failures. A missing provider or any other failure becomes an IMTaglibException.
            throw ce;
        } catch (Exception e) {
            throw new IMTaglibException(e);
        }
    }
    
    /**
     * Obtains the username.
     */
    public String getUsername() throws IMTaglibException {
        try {
            return getProvider().getUsername();
        } catch (Exception e) {
            throw new IMTaglibException(e);
        }
    }
        
    /**
     * Obtains the token.
     */
    public String getToken() throws IMTaglibException {
        try {
            return getProvider().getToken(
                (HttpServletRequest)pageContext.getRequest());
        } catch (Exception e) {
            throw new IMTaglibException(e);
        }
    }
        
    /** 
     * Utility function to convert String to the corresponding boolean value.
     */
    static boolean toBoolean(String name) {
        // Matching is case-insensitive. Null or any other text gives false.
        return (name != null && name.toLowerCase().equals("true"));
    }

    /** 
     * Returns if the document is in secure mode.
     */
    protected boolean getSecureMode() throws IMTaglibException {
        // The result is cached as a Boolean page attribute, so the request and headers are
        // examined at most once per page.
        Object secureModeAttr;
        // Attempt to find the secure mode value from the page context.
        if ((secureModeAttr = pageContext.getAttribute(SECURE_MODE)) != null)
            return ((Boolean)secureModeAttr).booleanValue();

        try {
            // Secure Mode not found.
            // Get secure mode from servlet request.
            HttpServletRequest request = 
                (HttpServletRequest)pageContext.getRequest();
            String secure = request.getParameter("secure");
            // The comparison is case-sensitive, so only the exact value "yes" turns secure mode
            // on.
            if (secure != null && secure.equals("yes")) {
                pageContext.setAttribute(SECURE_MODE, Boolean.TRUE);
                return true;
            } else {
                
                String gateway_url = request.getHeader("x-ps-gw-url");
                // The mere presence of this header enables secure mode, whatever its value.
                if (gateway_url != null) {
                    // Secure mode enabled.
                    pageContext.setAttribute(SECURE_MODE, Boolean.TRUE);
                    return true;
                }

                // A false result is cached too, so later calls on this page skip the request
                // checks.
                pageContext.setAttribute(SECURE_MODE, Boolean.FALSE);
                return false;
            }
        } catch (Exception e) {
            throw new IMTaglibException(e);
        }
    }

    /** 
     * Returns secure download port.
     */
    protected String getSecureDownloadPort() throws IMTaglibException {
        Object downloadPortAttr =
            pageContext.getAttribute(SECURE_DOWNLOAD_PORT);
        if (downloadPortAttr != null)
            return (String)downloadPortAttr;
        else {
            // On a miss this resolves and caches both ports. The value read back is whatever the
            // rule lookup stored.
            getIMNetletRule();
            return (String)pageContext.getAttribute(SECURE_DOWNLOAD_PORT);
        }            
    }
    
    /** 
     * Returns secure port.
     */
    protected String getSecureIMPort() throws IMTaglibException {
        Object imPortAttr =
            pageContext.getAttribute(SECURE_PORT);
        if (imPortAttr != null)
            return (String)imPortAttr;
        else {
            // Same shared lookup as the download port, so a second getter does not repeat the user
            // lookup.
            getIMNetletRule();
            return (String)pageContext.getAttribute(SECURE_PORT);
        }            
    }
    
    /**
     * Looks up the user's netlet rule named by the channel and stores the
     * secure IM port and secure download port in the page context.
     */
    private void getIMNetletRule() throws IMTaglibException {
        try {
            String secureIMPort;
            String secureDownloadPort;
            
            // Get user
            SSOToken token = SSOTokenManager.getInstance()
                .createSSOToken((HttpServletRequest)pageContext.getRequest());
            AMStoreConnection connection = new AMStoreConnection(token);
            AMUser user = connection.getUser(token.getPrincipal().getName());
            // Get user's netlet rules.
            Set rules = user.getAttribute(NetletRule.NETLET_RULE);
            
            JSPProvider provider = getProvider();
            // Name of the netlet rule configured for this channel.
            String ruleName = provider.getStringProperty("netletRule");
            // The trailing "|" makes the match exact on the whole first field, so a rule named
            // "chat" is not taken for a rule named "chatroom".
            String rulePrefix = ruleName + "|";
            String strRule = "";
            boolean found = false;
            // The first matching rule wins. If the user has no netlet rule attribute, the null set
            // fails here and is wrapped as an IMTaglibException below.
            for (Iterator i = rules.iterator(); i.hasNext(); ) {
                strRule = (String)i.next();
                // Look for the configured netlet rule. 
                if (strRule.startsWith(rulePrefix)) {
                    // Found.
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new IMTaglibException("Undefined netletRule (" + 
                    ruleName + ") in channel " + provider.getName());
            }
            
            // Rule fields are separated by "|":
            // <symbolic-name> | <second field> |
            // "true" or <port>... (download info) |
            // <port>:... (rule info) | ....
            StringTokenizer ruleTokens = new StringTokenizer(strRule, "|");
            // Skip <symbolic-name>.
            ruleTokens.nextToken();
            // Skip second field.
            ruleTokens.nextToken();
            // Get download port 
            String downloadinfo = ruleTokens.nextToken();
            // Example: for "im|x|true|1234:y" the download port comes from the user's default
            // netlet port and the IM port is "1234". For "im|x|5678:z|1234:y" the download port is
            // "5678".
            if (downloadinfo.equals("true")) {
                // Use the user's default netlet port.
                secureDownloadPort =
                    user.getStringAttribute(NetletRule.NETLET_DEFAULT_PORT);
            } else {
                // Get from downloadinfo
                StringTokenizer downloadTokens =
                    new StringTokenizer(downloadinfo, ":");
                // Only the part before the first ":" is kept as the port.
                secureDownloadPort = downloadTokens.nextToken();
            }
            // The first field of the rule info is the secure IM port.
            String ruleinfo = ruleTokens.nextToken();
            StringTokenizer ruleInfoTokens =
                new StringTokenizer(ruleinfo, ":");
            secureIMPort = ruleInfoTokens.nextToken();

            // Both ports are stored together, so after one lookup both getters are served from the
            // page context.
            pageContext.setAttribute(SECURE_PORT, secureIMPort);
            pageContext.setAttribute(SECURE_DOWNLOAD_PORT, secureDownloadPort);
        } catch (Exception e) {
            throw new IMTaglibException(e);
        }
    }    
}
