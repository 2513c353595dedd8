/*
 * Lists the HTTP verbs the client supports; toString yields the exact verb string passed to
 * setRequestMethod.
 */
package jp.lorlevik.fluctsdk.adrequest;

public enum HttpMethod {
    GET("GET"),
    POST("POST")
    ;

    private final String value;

    private HttpMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
