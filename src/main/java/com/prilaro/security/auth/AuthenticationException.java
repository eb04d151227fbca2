package com.prilaro.security.auth;

/**
 * This class defines an exception to be thrown when the user cannot be authenticated
 * to the OpenPages server.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 4306912270745631920L;

    private int responseCode;

    /**
     * Creates an exception without a message.
     */
    public AuthenticationException() {
        super();
    }

    /**
     * Creates an exception with the given message.
     * @param message the failure message.
     */
    public AuthenticationException(String message) {
        super(message);
    }

    /**
     * Creates an exception for a login request that the server answered with an error status.
     * @param responseCode the HTTP response code of the server.
     * @param message the failure message.
     */
    public AuthenticationException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    /**
     * Creates an exception wrapping the cause of the failure.
     * @param cause the cause of the failure.
     */
    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the HTTP response code of the server, or 0 if none was given.
     */
    public int getResponseCode() {
        return responseCode;
    }
}
