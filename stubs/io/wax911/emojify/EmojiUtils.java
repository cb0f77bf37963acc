/*
 * Stand-in for io.wax911.emojify.EmojiUtils of the Emojify library, which is not served by any
 * registry here. It hands on to com.vdurmont:emoji-java, which is served.
 */
package io.wax911.emojify;

import com.vdurmont.emoji.EmojiParser;

public final class EmojiUtils {

    private EmojiUtils() {
    }

    /** Replaces the :alias: codes in the text with their emoji, e.g. ":smile:" with the smiling face. */
    public static String emojify(String text) {
        return EmojiParser.parseToUnicode(text);
    }
}
