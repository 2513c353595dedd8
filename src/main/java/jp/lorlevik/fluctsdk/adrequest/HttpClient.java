/*
 * Executes an HttpRequest over HttpURLConnection and returns the status code and the whole body as
 * a string. For 4xx and 5xx answers it reads the error stream, so their bodies are kept too. I/O
 * failures propagate to the caller as IOException, and the connection and streams are released in
 * finally either way.
 */
package jp.lorlevik.fluctsdk.adrequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {
    /**
     * Used separately as the connect timeout and the read timeout; a new value takes effect from
     * the next execute call.
     */
    private int timeoutMillis = 5000;

    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public AdResponse execute(HttpRequest request) throws IOException {
        URL url = request.getUrl();
        HttpURLConnection con = null;

        BufferedReader reader = null;
        OutputStream requestOut = null;

        try {
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(request.getMethod().toString());

            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                con.addRequestProperty(entry.getKey(), entry.getValue());
            }

            con.setConnectTimeout(timeoutMillis);
            con.setReadTimeout(timeoutMillis);

            // A body is written only for POST, so a GET with a body set sends none; the bytes use
            // the platform default charset.
            if (request.getMethod() == HttpMethod.POST && request.getBody() != null) {
                con.setDoOutput(true);

                requestOut = con.getOutputStream();
                requestOut.write(request.getBody().getBytes());
            }

            int status = con.getResponseCode();
            InputStream in;
            // Integer division groups codes by class: 404 / 100 = 4 and 503 / 100 = 5 take the
            // error stream, while 204 or 302 take the input stream.
            if (status / 100 == 4 || status / 100 == 5) {
                // サーバー側でエラーが起きている場合もボディを読み取る
                in = con.getErrorStream();
            } else {
                in = con.getInputStream();
            }

            // Stays empty when the chosen stream is null, as getErrorStream can be for an error
            // with no body.
            String body = "";
            if (in != null) {
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                body = sb.toString();
            }

            return new AdResponse(request, status, body);
        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (requestOut != null) {
                try {
                    requestOut.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
