package example;

import com.sun.im.portal.taglib.BaseIMTagSupport;

import javax.servlet.jsp.JspException;

/**
 * Example tag: hands to processResult what its attribute "value" asks for:
 * username, token, session, secureMode, securePort, downloadPort, or a
 * parameter ("$name" or plain text).
 */
public class ValueTag extends BaseIMTagSupport {

    private String value;

    public void setValue(String value) {
        this.value = value;
    }

    public int doStartTag() throws JspException {
        Object result;
        try {
            switch (value) {
            case "username": result = getUsername(); break;
            case "token": result = getToken(); break;
            case "session": result = getCollaborationSession(); break;
            case "secureMode": result = getSecureMode(); break;
            case "securePort": result = getSecureIMPort(); break;
            case "downloadPort": result = getSecureDownloadPort(); break;
            default: result = resolveParameter(value);
            }
        } catch (com.sun.im.service.CollaborationException e) {
            throw new JspException(e);
        }
        processResult(result);
        return SKIP_BODY;
    }
}
