package com.prilaro.security.auth;

/**
 * This class defines an exception to be thrown when the user's password has expired.
 */
public class PasswordExpiredException extends AuthenticationException {

	private static final long serialVersionUID = 6662383001867224509L;
}
