package com.sun.im.portal.provider;

import com.meltatra.sso.SSOTokenManager;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.portal.providers.jsp.JSPProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Provider of the IM channel: the signed-in user and the user's session
 * on the IM server that the channel's "imServer" property names.
 */
public class IMProvider extends JSPProvider {

    private static final String SESSION_ATTRIBUTE =
        "com.sun.im.portal.provider.CollaborationSession.";

    private String mUsername = null;

    /**
     * Sets up the provider for a channel and takes the user from the
     * sign-in token of the request.
     */
    public void init(String channelName, HttpServletRequest request) {
        super.init(channelName, request);
        mUsername = SSOTokenManager.getInstance().createSSOToken(request)
            .getPrincipal().getName();
    }

    /**
     * Returns the user that this provider was set up for.
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Returns the id of the sign-in token of the request.
     */
    public String getToken(HttpServletRequest request) {
        return SSOTokenManager.getInstance().createSSOToken(request)
            .getTokenID();
    }

    /**
     * Returns the user's session on the channel's IM server. It is opened
     * the first time and kept in the HTTP session.
     */
    public CollaborationSession getCollaborationSession(
        HttpServletRequest request) throws CollaborationException
    {
        HttpSession httpSession = request.getSession();
        String key = SESSION_ATTRIBUTE + getName();
        CollaborationSession session =
            (CollaborationSession)httpSession.getAttribute(key);
        if (session == null) {
            session = CollaborationSession.open(
                getStringProperty("imServer"), getUsername(), getToken(request));
            httpSession.setAttribute(key, session);
        }
        return session;
    }
}
