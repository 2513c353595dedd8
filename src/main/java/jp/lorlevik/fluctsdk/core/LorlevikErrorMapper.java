/*
 * Turns a failed ad request into a LorlevikErrorCode and, for network failures, a readable message
 * from ErrorMessage.
 */
package jp.lorlevik.fluctsdk.core;

import androidx.annotation.Nullable;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.adrequest.AdResponse;

public class LorlevikErrorMapper {

	public static LorlevikErrorCode toErrorCode(@Nullable final AdResponse response, final Exception e){
		// Exception types are checked before the response, so an unknown host or socket timeout
		// wins even when a response exists; then HTTP 204 maps to NO_ADS, 400 to BAD_REQUEST, and
		// a null response or any other status to UNKNOWN.
		if(e instanceof UnknownHostException){
			return LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET;
		} else if(e instanceof SocketTimeoutException){
			return LorlevikErrorCode.CONNECTION_TIMEOUT;
		} else if(response == null){
			return LorlevikErrorCode.UNKNOWN;
		} else if(response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT){
			return LorlevikErrorCode.NO_ADS;
		} else if(response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST){
			return LorlevikErrorCode.BAD_REQUEST;
		} else {
			return LorlevikErrorCode.UNKNOWN;
		}
	}

	@Nullable
	static String getErrorMessage(final LorlevikErrorCode errorCode){
		// Only the two network codes have messages; every other code gives null.
		if(errorCode == LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET){
			return ErrorMessage.NOT_CONNECTED_TO_INTERNET.getMessage();
		} else if(errorCode == LorlevikErrorCode.CONNECTION_TIMEOUT){
			return ErrorMessage.CONNECTION_TIMEOUT.getMessage();
		}
		return null;
	}

}
