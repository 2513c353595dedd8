/*
 * Describes one HTTP call and provides the builder that assembles it. Query parameters collect in
 * a map and are appended to the URL only at build time, while method, body and headers pass
 * through unchanged. The factories chain builders, turning one built request back into a builder
 * to add more parameters, so each layer's parameters follow the earlier ones in the URL.
 */
package jp.lorlevik.fluctsdk.adrequest;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikUtils;

public class HttpRequest {
    private final URL url;
    private final HttpMethod method;
    private final String body;
    private final Map<String, String> headers;

    private HttpRequest(URL url, HttpMethod method, String body, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    public URL getUrl() {
        return url;
    }

    HttpMethod getMethod() {
        return method;
    }

    String getBody() {
        return body;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    public static class HttpRequestBuilder {
        private String url;
        private HttpMethod method;
        private final Map<String, String> headers;
        private final Map<String, String> params;
        private String body;

        public HttpRequestBuilder(String url) {
            this.url = url;
            this.method = HttpMethod.GET;
            headers = new HashMap<>();
            params = new HashMap<>();
        }

        /**
         * The base URL already carries the earlier query string, so new parameters are appended
         * after it with "&". The headers map is the base request's own map rather than a copy, so
         * addHeader here also shows up in base.
         */
        public HttpRequestBuilder(HttpRequest base) {
            this.url = base.getUrl().toString();
            this.method = base.getMethod();
            this.headers = base.getHeaders();
            this.body = base.getBody();
            params = new HashMap<>();
        }

        public HttpRequestBuilder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public HttpRequestBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public HttpRequestBuilder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * Values are URL-encoded here but keys are not, so keys must already be URL-safe; a
         * repeated key keeps its last value.
         */
        public HttpRequestBuilder addParam(@NonNull String key, @NonNull String value) {
            params.put(key, LorlevikUtils.urlEncode(value));
            return this;
        }

        public HttpRequest build() {
            if (!params.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                if (url.contains("?")) {
                    sb.append("&");
                } else {
                    sb.append("?");
                }

                for (Map.Entry<String, String> e : params.entrySet()) {
                    sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
                }
                // Removes the trailing "&" left after the last pair.
                sb.delete(sb.length() - 1, sb.length());
                url += sb.toString();
            }
            URL url;
            try {
                // A malformed URL becomes an unchecked IllegalStateException, which callers must
                // expect; AdRequestTask.fetchAd catches it like any other failure.
                url = new URL(this.url);
            } catch (MalformedURLException e) {
                throw new IllegalStateException("illegal URL: " + this.url);
            }

            return new HttpRequest(
                url,
                this.method,
                this.body,
                this.headers
            );
        }
    }
}
