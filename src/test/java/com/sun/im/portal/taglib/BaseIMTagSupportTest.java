/*
 * Tests BaseIMTagSupport on Spring mock pages. tag optionally puts an ssoToken cookie on the
 * current request and an IMProvider set up for a channel into the page attribute "JSPProvider". It
 * then returns a new tag bound to that page. The expected users, servers and ports come from
 * stubs/stubs.properties, which is read through the sign-in, directory and portal classes under
 * stubs. newRequest replaces the request and the page but keeps the response.
 */
package com.sun.im.portal.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.im.portal.provider.IMProvider;
import com.sun.im.service.CollaborationException;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.PageContext;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * BaseIMTagSupport on a page whose provider is set up as the portal does,
 * with the sign-in, directory and portal stand-ins.
 */
public class BaseIMTagSupportTest {

    MockHttpServletResponse response = new MockHttpServletResponse();
    MockHttpServletRequest request;
    MockPageContext page;

    {
        newRequest();
    }

    /** A new request, on a new page. */
    void newRequest() {
        request = new MockHttpServletRequest();
        page = new MockPageContext(new MockServletContext(), request, response);
    }

    /** A tag on the page, with the provider of the channel for the user's token. */
    BaseIMTagSupport tag(String token, String channel) {
        if (token != null) {
            // Cookies stay on the request until newRequest. A later tag(null, channel) on the same
            // request therefore reuses the earlier token, as tag(null, "IMChannel") does in
            // providerGivesTheUserTheTokenAndOneImSession.
            request.setCookies(new Cookie("ssoToken", token));
        }
        if (channel != null) {
            IMProvider provider = new IMProvider();
            // init reads the token from the cookie, so a channel with no cookie on the request
            // throws SecurityException here.
            provider.init(channel, request);
            page.setAttribute("JSPProvider", provider);
        }
        BaseIMTagSupport tag = new BaseIMTagSupport();
        tag.setPageContext(page);
        return tag;
    }

    @Test
    public void resultIsSetInTheChosenScopeRemovedWhenNullOrPrinted() throws Exception {
        BaseIMTagSupport tag = tag(null, null);
        tag.setId("result");
        tag.setScope("Session");
        tag.processResult("kept");
        // The scope text "Session" maps to session scope. Passing null to processResult then
        // removes the attribute.
        assertEquals("kept", page.getAttribute("result", PageContext.SESSION_SCOPE));
        tag.processResult(null);
        assertNull(page.getAttribute("result", PageContext.SESSION_SCOPE));

        BaseIMTagSupport other = tag(null, null);
        other.setId("result");
        other.setScope("other text");
        other.processResult("on the page");
        // Scope text that matches no scope falls back to page scope.
        assertEquals("on the page", page.getAttribute("result", PageContext.PAGE_SCOPE));

        // With no id, the result is written to the page's output, which must be flushed before the
        // response holds it.
        tag(null, null).processResult("printed");
        page.getOut().flush();
        assertEquals("printed", response.getContentAsString());
    }

    @Test
    public void parametersAreLookedUpInAnyScopeOrTakenAsTheyAre() throws Exception {
        BaseIMTagSupport tag = tag(null, null);
        page.setAttribute("who", "alice", PageContext.APPLICATION_SCOPE);
        // A "$" prefix looks the name up in every scope, application scope included. Any other
        // text comes back unchanged.
        assertEquals("alice", tag.resolveParameter("$who"));
        assertEquals("plain text", tag.resolveParameter("plain text"));
        try {
            tag.resolveParameter("$nobody");
            fail();
        } catch (IMTaglibException e) {
            assertEquals("Variable nobody is set in no scope", e.getMessage());
        }
    }

    @Test
    public void providerGivesTheUserTheTokenAndOneImSession() throws Exception {
        BaseIMTagSupport tag = tag("alice-token", "IMChannel");
        assertEquals("alice", tag.getUsername());
        assertEquals("alice-token", tag.getToken());
        assertEquals("alice@im.example.com:5222", tag.getCollaborationSession().toString());
        // The session is kept in the HTTP session under the channel name, and the second tag uses
        // the same request. So both tags get the very same session object.
        assertSame(tag.getCollaborationSession(), tag(null, "IMChannel").getCollaborationSession());

        try {
            tag(null, "NoChannel").getCollaborationSession();
            fail();
        } catch (CollaborationException e) {
            // NoChannel has no imServer property, so open receives null and throws.
            assertEquals("No IM server given", e.getMessage());
        }
        page.removeAttribute("JSPProvider");
        try {
            tag.getUsername();
            fail();
        } catch (IMTaglibException e) {
            // Without a provider on the page, the resulting NullPointerException comes back
            // wrapped in IMTaglibException.
            assertTrue(e.getCause() instanceof NullPointerException);
        }
    }

    @Test
    public void secureModeComesFromTheParameterOrTheGatewayHeaderAndIsKept() throws Exception {
        request.setParameter("secure", "yes");
        assertTrue(tag(null, null).getSecureMode());
        assertEquals(Boolean.TRUE, page.getAttribute("secureMode"));

        newRequest();
        request.addHeader("x-ps-gw-url", "https://gateway");
        assertTrue(tag(null, null).getSecureMode());

        newRequest();
        request.setParameter("secure", "Yes");
        // "Yes" does not match, because the comparison is case-sensitive. The false result is kept
        // on the page, so setting "yes" afterwards still gives false.
        assertFalse(tag(null, null).getSecureMode());
        request.setParameter("secure", "yes");
        assertFalse(tag(null, null).getSecureMode());
    }

    @Test
    public void securePortsComeFromTheUsersNetletRuleOfTheChannel() throws Exception {
        BaseIMTagSupport alice = tag("alice-token", "IMChannel");
        assertEquals("8443", alice.getSecureDownloadPort());
        assertEquals("49916", alice.getSecureIMPort());

        newRequest();
        BaseIMTagSupport bob = tag("bob-token", "IMChannel");
        // Each user's own netlet rule gives the ports: bob gets 49917 and 8088, while alice got
        // 49916 and 8443.
        assertEquals("49917", bob.getSecureIMPort());
        assertEquals("8088", bob.getSecureDownloadPort());

        // Both pairs must throw IMTaglibException: bob has no rule for NoChannel, and carol has no
        // netlet rules at all.
        String[][] failing = {{"bob-token", "NoChannel"}, {"carol-token", "IMChannel"}};
        for (String[] userAndChannel : failing) {
            newRequest();
            try {
                tag(userAndChannel[0], userAndChannel[1]).getSecureIMPort();
                fail(userAndChannel[0]);
            } catch (IMTaglibException e) {
                // a rule the user lacks, or a user with no netlet rules
            }
        }
    }
}
