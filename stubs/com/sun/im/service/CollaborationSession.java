package com.sun.im.service;

/**
 * Stand-in for a user's session on an IM server of the client library.
 * No IM server is contacted: the session holds the server and the user.
 */
public class CollaborationSession {

    private final String server;
    private final String user;

    private CollaborationSession(String server, String user) {
        this.server = server;
        this.user = user;
    }

    /**
     * Opens a session for the user on the server.
     */
    public static CollaborationSession open(String server, String user, String password)
        throws CollaborationException
    {
        if (server == null || server.isEmpty()) {
            throw new CollaborationException("No IM server given");
        }
        if (user == null || user.isEmpty()) {
            throw new CollaborationException("No user given");
        }
        return new CollaborationSession(server, user);
    }

    public String toString() {
        return user + "@" + server;
    }
}
