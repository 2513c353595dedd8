package jp.lorlevik.fluctsdk;

/**
 * The highest content rating of the ads a request may get; {@link #label} is the value sent as
 * the request's rate parameter.
 */
public enum MaxAdContentRating {
    FOR_EVERYONE("for_everyone"),
    LESS_THAN_FIFTEEN("less_than_fifteen"),
    LESS_THAN_THIRTEEN("less_than_thirteen");

    /**
     * Sent as is in requests, so changing a label changes what the server receives.
     */
    public final String label;

    MaxAdContentRating(String label) {
        this.label = label;
    }
}
