/*
 * Turns a bridge URI from the WebView into a typed command object: fromUri takes the URI host as
 * the command name, resolves it through CommandType, and wraps the whole URI in the matching
 * subclass. Each subclass keeps the URI and reads its query parameters only when a getter is
 * called, so a missing parameter shows up as a null result, not as a failure at construction.
 */
package jp.lorlevik.fluctsdk.banner.mraid;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * WebView上からラップしたメソッドのdispatchを受けた時に使う
 */
public abstract class MraidCommand {

    public static class OpenCommand extends MraidCommand {
        @NonNull
        private final Uri uri;

        public OpenCommand(@NonNull Uri uri) {
            this.uri = uri;
        }

        @Nullable
        public String getUrl() {
            return uri.getQueryParameter("url");
        }
    }

    public static class PlayVideoCommand extends MraidCommand {
        @NonNull
        private final Uri uri;

        public PlayVideoCommand(@NonNull Uri uri) {
            this.uri = uri;
        }

        @Nullable
        public String getUrl() {
            return uri.getQueryParameter("url");
        }
    }

    public static class ListenerCommand extends MraidCommand {

        public enum EventType {
            VIEWABLE_CHANGE,
            EXPOSURE_CHANGE,
            READY
        }

        @NonNull
        private final Uri uri;

        public ListenerCommand(@NonNull Uri uri) {
            this.uri = uri;
        }

        /**
         * The "event" query parameter is compared ignoring case, so "viewableChange" and
         * "VIEWABLECHANGE" both give VIEWABLE_CHANGE; an absent or unknown event gives null.
         */
        @Nullable
        public EventType getEventType() {
            String event = uri.getQueryParameter("event");
            if ("viewableChange".equalsIgnoreCase(event)) {
                return EventType.VIEWABLE_CHANGE;
            }
            if ("exposureChange".equalsIgnoreCase(event)) {
                return EventType.EXPOSURE_CHANGE;
            }
            if ("ready".equalsIgnoreCase(event)) {
                return EventType.READY;
            }
            return null;
        }
    }

    @Nullable
    public static MraidCommand fromUri(@NonNull Uri uri) {
        // Only the host is consulted, not the scheme or path; a URI whose host is "open" becomes
        // an OpenCommand whatever scheme it carries.
        CommandType command = CommandType.fromValue(uri.getHost());
        // Returning here keeps a null command out of the switch, since switching on a null enum
        // throws a NullPointerException.
        if (!CommandType.isSupported(command)) {
            return null;
        }

        //noinspection EnumSwitchStatementWhichMissesCases
        switch (command) {
            case OPEN:
                return new OpenCommand(uri);
            case PLAY_VIDEO:
                return new PlayVideoCommand(uri);
            case ADD_EVENT_LISTENER:
                return new ListenerCommand(uri);
            default:
                throw new IllegalStateException("Anomaly pattern detected!");
        }
    }
}
