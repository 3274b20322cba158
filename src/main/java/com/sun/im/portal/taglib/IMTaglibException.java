package com.sun.im.portal.taglib;

import javax.servlet.jsp.JspTagException;

/**
 * Exception thrown by the IM tags.
 */
public class IMTaglibException extends JspTagException {

    /**
     * Error code: the variable named by the argument is set in no scope.
     */
    public static final int VARIABLE_NOT_FOUND = 3;

    public IMTaglibException(String message) {
        super(message);
    }

    public IMTaglibException(Throwable rootCause) {
        super(rootCause);
    }

    /**
     * Creates the exception for an error code and the argument it is about.
     */
    public IMTaglibException(int code, String arg) {
        super(code == VARIABLE_NOT_FOUND
            ? "Variable " + arg + " is set in no scope"
            : "IM tag error " + code + ": " + arg);
    }
}
