/*
 * A single process-wide switch, changeable by any code and off by default.
 */
package jp.lorlevik.fluctsdk.core;

public final class SdkFlags {
    public static boolean enabled = false;
}
