package com.prilaro.security.auth;

/**
 * This class defines an exception to be thrown when the login attempt has failed.
 */
public class LoginFailedException extends AuthenticationException {

    private static final long serialVersionUID = 1429452100263153712L;

    public LoginFailedException(String message) {
        super(message);
    }
}
