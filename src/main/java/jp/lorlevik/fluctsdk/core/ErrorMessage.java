/*
 * Fixed English message texts for SDK errors, one string per constant, read through getMessage and
 * visible only inside this package.
 */
package jp.lorlevik.fluctsdk.core;

enum ErrorMessage {
	INVALID_GROUPID("GroupID is invalid"),
	INVALID_UNITID("UnitID is invalid"),

	NOT_READY("Ad is not ready for display"),
	NO_ADS("There was no ad inventory"),
	DOWNLOAD_FAILED("Ad download failed"),
	CONNECTION_TIMEOUT("Connection timeout"),
	NOT_CONNECTED_TO_INTERNET("Network is offline"),
	/**
	 * Holds a %d placeholder, so the text must go through String.format with the Play Services
	 * code; code 2 gives "Play Services is unavailable. Error code: 2".
	 */
	PLAY_SERVICES_UNAVAILABLE_FORMAT("Play Services is unavailable. Error code: %d"),
	CONTEXT_UNAVAILABLE("Given context is unavailable."),

	NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY("LorlevikNativeAd has currently not supported the Google Play Families Policy."),

	INTERNAL_ERROR("Internal error. Please contact lorlevik"),

	NATIVE_AD_NOT_SET_TITLE("Please be sure to display title"),
	NATIVE_AD_NOT_SET_MAINMEDIA("Please be sure to display main media");

	private final String message;
	private ErrorMessage(final String message){
		this.message = message;
	}

	String getMessage(){
		return this.message;
	}
}
