/*
 * Runs AuthenticationUtil.login against a local HTTP server from OpenPagesServer, started once for
 * the whole class with one valid account and one whose password is marked expired. One test checks
 * the login string and that the shared debug log masks every parameter value. The other checks
 * that each kind of failure arrives as an AuthenticationException, and tells them apart by its
 * cause or its response code.
 */
package com.prilaro.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.prilaro.util.LoggerUtil;
import com.prilaro.util.LoggerUtilTest;
import com.sun.net.httpserver.HttpServer;

import openpages.OpenPagesServer;

/**
 * Tests AuthenticationUtil against the OpenPages server stand-in.
 */
public class AuthenticationUtilTest {

    private static HttpServer server;
    private static String opUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back to build the
        // URL.
        server = OpenPagesServer.start(0, "alice:good-pw", "bob:old-pw:expired");
        opUrl = "http://localhost:" + server.getAddress().getPort() + "/openpages";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Good credentials give what follows 0|; the debug log masks every parameter value. */
    @Test
    public void loginGivesLoginString() throws Exception {
        // Debug must be on, or the Parameters line checked below is never written to the log.
        LoggerUtil.init(LoggerUtilTest.LOG.getPath(), true);
        assertTrue(login(opUrl, "alice", "good-pw").startsWith("alice:"));
        String log = Files.readString(LoggerUtilTest.LOG.toPath());
        assertTrue(log.contains("Parameters: src=***&username=***&password=***"));
        assertFalse(log.contains("good-pw"));
    }

    /** A refused login, an expired password and a status other than 200, each wrapped. */
    @Test
    public void failedLoginsGiveTheirCause() {
        assertEquals(LoginFailedException.class, failure(opUrl, "alice", "wrong-pw").getClass());
        assertEquals(PasswordExpiredException.class, failure(opUrl, "bob", "old-pw").getClass());
        // The extra path segment makes the server answer 404 without reading the login form; the
        // cause is cast because it is itself an AuthenticationException carrying that status.
        AuthenticationException notFound = (AuthenticationException) failure(opUrl + "/wrong", "alice", "good-pw");
        assertEquals(404, notFound.getResponseCode());
        assertEquals("Login failed with response 404", notFound.getMessage());
    }

    private static String login(String url, String user, String password) throws AuthenticationException {
        return AuthenticationUtil.login(url, new String[][] { { "username", user }, { "password", password } });
    }

    private static Throwable failure(String url, String user, String password) {
        // Returns the cause rather than the thrown exception, because login wraps each failure in
        // an AuthenticationException.
        return assertThrows(AuthenticationException.class, () -> login(url, user, password)).getCause();
    }
}
