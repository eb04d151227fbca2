package com.prilaro.security.auth;

import com.prilaro.util.LoggerUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This class defines methods for authenticating the user to the OpenPages server
 */
public class AuthenticationUtil {
    
    /**
     * Logs the user in to the OpenPages server.
     * @param opUrl the OpenPages server URL.
     * @param parameters a String matrix containing the parameter name/value combos.
     * @return the login string.
     */
    public static String login(String opUrl, String[][] parameters) throws AuthenticationException {

        try {
            // opUrl is joined as given, so an opUrl ending in "/" produces a "//opLogin" path.
            String loginUrl = opUrl + "/opLogin";
            
            if (LoggerUtil.isDebugEnabled()) {
                LoggerUtil.write("Logging into url " + loginUrl);
            }
        
            String urlParameters = "";
            
            // Tracks whether the caller supplied a "src" parameter.
            boolean foundCspOption = false;
            
            boolean isFirst = true;
            for (String[] parameter : parameters) {
                
                // Add "&" before any parameter except the first.
                if (isFirst) {
                    isFirst = false;
                }
                else {
                    urlParameters += "&";
                }
                
                // Check if the "src" parameter has been set.
                if ("src".equals(parameter[0])) {
                    foundCspOption = true;
                }
                
                // Only the value is URL-encoded and names are sent as given. Each entry must hold
                // at least a name and a value.
                urlParameters += parameter[0] + "=" + URLEncoder.encode(parameter[1], "UTF-8");
            }
            
            // Add default "src=csp" (custom security provider) option to URL parameters if not set.
            if (!foundCspOption) {
                // Prepending keeps "src=csp" first. With an empty parameters array the body
                // becomes "src=csp&", ending in "&".
                urlParameters = "src=csp&" + urlParameters;
            }
            
            if (LoggerUtil.isDebugEnabled()) {
                // Values are masked since they may contain credentials.
                LoggerUtil.write("Parameters: " + urlParameters.replaceAll("=[^&]*", "=***"));
            }
                    
            URL url = new URL(loginUrl);
            HttpURLConnection connection = 
                (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Values are percent-encoded, so the body is ASCII when the names are. The length from
            // getBytes() then matches the bytes that writeBytes sends.
            connection.setRequestProperty(
                "Content-Length", Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream writer = 
                new DataOutputStream(connection.getOutputStream());
            writer.writeBytes(urlParameters);
            writer.flush();
            writer.close();
    
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failed login.
            if (responseCode != 200) {		
                throw new AuthenticationException(
                    responseCode, "Login failed with response " + responseCode);
            }
    
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
    
            String message;
            StringBuffer response = new StringBuffer();
            isFirst = true;
            // Lines are rejoined with '\r' and the final line break is dropped, so a multi-line
            // body is parsed as one string.
            while ((message = reader.readLine()) != null) {
                if (!isFirst) {
                    response.append('\r');
                }
                response.append(message);
                isFirst = false;
            }
            reader.close();
            message = response.toString();
    
            // The body is read as "<number>|<rest>". For example, "0|abc" returns "abc". A body
            // without "|" counts as a failed login. A non-numeric prefix makes parseInt throw.
            int delimitPos = message.indexOf("|");
            if (delimitPos < 0) {
                throw new LoginFailedException(message);
            }
            int errNbr = Integer.parseInt(message.substring(0, delimitPos));
            if (errNbr == 0) {
                String loginString = message.substring(delimitPos + 1);
                return loginString;
            }
            else if (errNbr == -5004) {
                throw new PasswordExpiredException();
            }
    
            // Some kind of failure
            throw new LoginFailedException(message);
        }
        catch (Exception ex) {
            // Every exception, including those thrown above, is wrapped again here, so callers
            // catch AuthenticationException rather than the specific type.
            throw new AuthenticationException(ex);
        }
    }
}
