package com.sun.im.service;

/**
 * Stand-in for the IM server client library's exception.
 */
public class CollaborationException extends Exception {

    public CollaborationException(String message) {
        super(message);
    }
}
