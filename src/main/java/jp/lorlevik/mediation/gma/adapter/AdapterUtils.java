package jp.lorlevik.mediation.gma.adapter;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.MediationOption;
import jp.lorlevik.fluctsdk.banner.LorlevikAdSize;

/**
 * Conversions between Google Mobile Ads values and LorlevikSDK types shared by the adapters.
 */
public final class AdapterUtils {

  static final String SEPARATOR = ",";

  /**
   * Translate the error code of LorlevikSDK to that of Mediation.
   *
   * @param errorCode the {@code jp.lorlevik.fluctsdk.LorlevikErrorCode}
   * @return the error code of Google Mobile Ads SDK
   */
  public static int toMediationErrorCode(@NonNull final LorlevikErrorCode errorCode) {
    // Maps to the mediation error codes: 0 internal error, 1 invalid request, 2 network error, 3
    // no fill. A LorlevikErrorCode added later that is not listed here throws.
    switch (errorCode) {
      case ADVERTISING_ID_UNAVAILABLE:
      case BAD_REQUEST:
      case EXPIRED:
      case INVALID_APP:
      case NOT_READY:
      case NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY:
      case UNSUPPORTED_OPERATION:
      case WRONG_CONFIGURATION:
        // invalid request
        return AdRequest.ERROR_CODE_INVALID_REQUEST;
      case CONNECTION_TIMEOUT:
      case LOAD_FAILED:
      case NOT_CONNECTED_TO_INTERNET:
        // network error
        return AdRequest.ERROR_CODE_NETWORK_ERROR;
      case NO_ADS:
        // no fill
        return AdRequest.ERROR_CODE_NO_FILL;
      case ILLEGAL_STATE:
      case UNKNOWN:
      case VIDEO_PLAY_FAILED:
      case SERVER_ERROR:
        // internal error
        return AdRequest.ERROR_CODE_INTERNAL_ERROR;
      default:
        throw new UnsupportedOperationException("Unknown errorCode detected: " + errorCode.getCode());
    }
  }

  /**
   * Converts a context to {@link Activity}.
   *
   * @param context the {@link Context} to be converted.
   * @return an {@link Activity} object.
   */
  @NonNull
  public static Activity toActivity(final Context context) {
    if (!(context instanceof Activity)) {
      throw new IllegalArgumentException("Passed context is not Activity.");
    }
    return (Activity) context;
  }

  /**
   * Converts Google Mobile Ads API gender to LorlevikSDK gender.
   *
   * @param gender the Google Mobile Ads gender constant value
   * @return the {@code jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting.LorlevikGender} that corresponds to the parameter
   */
  private static LorlevikAdRequestTargeting.LorlevikGender toGender(int gender) {
    // Any value other than 0, 1 or 2 yields null, not UNKNOWN.
    switch (gender) {
      case 1:
        return LorlevikAdRequestTargeting.LorlevikGender.MALE;
      case 2:
        return LorlevikAdRequestTargeting.LorlevikGender.FEMALE;
      case 0:
        return LorlevikAdRequestTargeting.LorlevikGender.UNKNOWN;
      default:
        return null;
    }
  }

  /**
   * Converts Google Mobile Ads API max ad content rating to LorlevikSDK.
   *
   * @param contentRating the max ad content rating of the ad request
   * @return the {@link MaxAdContentRating} that corresponds to the parameter
   */
  @Nullable
  public static MaxAdContentRating toContentRating(String contentRating) {
    // A null contentRating throws from the string switch; callers check for null first.
    switch (contentRating) {
      case "G":
      case "PG":
        // G and PG both map to the same LorlevikSDK rating.
        return MaxAdContentRating.LESS_THAN_THIRTEEN;
      case "T":
        return MaxAdContentRating.LESS_THAN_FIFTEEN;
      case "MA":
        return MaxAdContentRating.FOR_EVERYONE;
      default:
        return null;
    }
  }

  /**
   * Converts a dp ad size of the Google Mobile Ads SDK to a {@code LorlevikAdSize}.
   *
   * @param adSize dp ad size
   * @return the {@link LorlevikAdSize} that corresponds to the parameter
   */
  @NonNull
  public static LorlevikAdSize toAdSize(AdSize adSize) {
    // Sizes without fixed width or height in dp are skipped, so only exact matches such as 320x50
    // are returned; no nearest size is chosen.
    for (LorlevikAdSize size : LorlevikAdSize.values()) {
      if (
          size.widthInDp == null
              || size.heightInDp == null
      ) {
        continue;
      }
      if (
          adSize.getWidth() == size.widthInDp
              && adSize.getHeight() == size.heightInDp
      ) {
        return size;
      }
    }
    throw new IllegalArgumentException("Invalid ad size.");
  }

  /**
   * The method to set mediation information.
   */
  public static void initMediation() {
    // Tags requests from the LorlevikSDK as coming through Google Mobile Ads together with the value
    // from MobileAds.getVersionString(); every adapter constructor calls this first.
    Lorlevik.setMediationOption(
        new MediationOption(
            MediationOption.MediationPlatform.GOOGLE_MOBILE_ADS,
            MobileAds.getVersionString()
        )
    );
  }

  /**
   * Split a parameter and verify.
   *
   * @param parameters A group id and a unit id.
   * @return Parsed ids.
   */
  public static String[] splitIds(String parameters) {
    // For "g1,u1" this gives ["g1", "u1"]; extra fields after the second are ignored. An empty
    // string splits to [""] and fails the group id check.
    String[] ids = parameters.split(SEPARATOR);
    // A lone separator splits to an empty array, so the length check is needed as well as the
    // empty check.
    if (ids.length <= 0 || ids[0].isEmpty()) {
      throw new IllegalArgumentException("GroupId is not contained.");
    }
    if (ids.length < 2 || ids[1].isEmpty()) {
      throw new IllegalArgumentException("UnitId is not contained.");
    }
    return ids;
  }

}
