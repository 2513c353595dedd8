package jp.lorlevik.fluctsdk.adrequest;

/**
 * An HTTP response: the request it answers, its status code and its body.
 */
public class AdResponse {
    private final HttpRequest request;
    private final int statusCode;
    private final String body;

    /**
     * Holds any status code as given; nothing here decides whether it means success.
     */
    public AdResponse(HttpRequest request, int statusCode, String body) {
        this.request = request;
        this.statusCode = statusCode;
        this.body = body;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
