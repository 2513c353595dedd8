/*
 * Maps a command name from the WebView bridge to one of three constants and says whether it is
 * handled; MraidCommand.fromUri passes a URI host to fromValue, then checks the result with
 * isSupported.
 */
package jp.lorlevik.fluctsdk.banner.mraid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * WebView上からのブリッジメソッドのdispatchを受けた時に使う
 */
public enum CommandType {
    OPEN("open"),
    PLAY_VIDEO("playVideo"),
    ADD_EVENT_LISTENER("addEventListener");

    @NonNull
    public final String value;

    CommandType(@NonNull String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, so "PLAYVIDEO" and "playvideo" both give PLAY_VIDEO; a null or
     * unknown name gives null.
     */
    @Nullable
    public static CommandType fromValue(@Nullable String value) {
        if (value == null) {
            return null;
        }
        for (CommandType command : values()) {
            if (command.value.equalsIgnoreCase(value)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Null gives false, so callers can pass fromValue's result straight in.
     */
    public static boolean isSupported(@Nullable CommandType command) {
        if (command == null) {
            return false;
        }
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (command) {
            case OPEN:
            case ADD_EVENT_LISTENER:
            case PLAY_VIDEO:
                return true;
            default:
                return false;
        }
    }
}
