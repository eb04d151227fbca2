// One short example of the library calls: logs a user in to an OpenPages server with
// AuthenticationUtil.login, with LoggerUtil's debug log in login.log.
//   java -cp target/classes examples/LoginExample.java <opUrl> <user> <password>

import com.prilaro.security.auth.AuthenticationException;
import com.prilaro.security.auth.AuthenticationUtil;
import com.prilaro.util.LoggerUtil;

public class LoginExample {

    public static void main(String[] args) throws Exception {
        LoggerUtil.init("login.log", true);
        String[][] parameters = { { "username", args[1] }, { "password", args[2] } };
        try {
            System.out.println("Login string: " + AuthenticationUtil.login(args[0], parameters));
        } catch (AuthenticationException e) {
            LoggerUtil.writeError("Login failed", e);
            System.out.println("Login failed: " + e.getCause());
        }
    }
}
