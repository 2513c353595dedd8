/*
 * Expands bracketed macros in a URI by scanning it one character at a time: text between [ and ]
 * is looked up in the MacroKeyValue and replaced by its URL-encoded value, and a key with no value
 * is written back with its brackets. Unbalanced brackets never cause a failure: a stray ] is
 * copied, and an open [ left at the end is emitted as written.
 */
package jp.lorlevik.fluctsdk.vast;

import androidx.annotation.NonNull;

import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;

public class MacroReplacer {

    @NonNull
    public static String replaceMacros(@NonNull String uri, @NonNull MacroKeyValue macros) {
        StringBuilder keyBuilder = new StringBuilder();
        StringBuilder substitutedBuilder = new StringBuilder();
        // True between a [ and its closing ]; the key read so far sits in keyBuilder, not yet in
        // the output.
        boolean readingMacrosKey = false;

        for (int i = 0; i < uri.length(); ++i) {
            char uriChar = uri.charAt(i);
            if (uriChar == '[') {
                // A second [ restarts the key: the earlier [ and its partial key are copied out
                // literally, so [[TS] gives [ followed by the value for TS.
                if (readingMacrosKey) {
                    substitutedBuilder.append('[').append(keyBuilder);
                    keyBuilder = new StringBuilder();
                } else {
                    readingMacrosKey = true;
                }
            } else if (uriChar == ']') {
                if (!readingMacrosKey) {
                    substitutedBuilder.append(uriChar);
                } else {
                    // For a[TS]b with TS registered, the output is a, then the encoded value, then
                    // b.
                    String value = macros.getUrlEncodedVal(keyBuilder.toString());
                    if (value == null) {
                        // not registered key and append MACROS
                        substitutedBuilder.append('[').append(keyBuilder).append(']');
                        keyBuilder = new StringBuilder();
                        readingMacrosKey = false;
                    } else {
                        substitutedBuilder.append(value);
                        keyBuilder = new StringBuilder();
                        readingMacrosKey = false;
                    }
                }
            } else {
                if (readingMacrosKey) {
                    keyBuilder.append(uriChar);
                } else {
                    substitutedBuilder.append(uriChar);
                }
            }
        }

        // An unclosed key such as the tail of x[ab is restored, giving x[ab.
        if (readingMacrosKey) {
            substitutedBuilder
                .append('[')
                .append(keyBuilder);
        }
        return substitutedBuilder.toString();
    }
}
