/*
 * Stand-in for io.wax911.emojify.EmojiManager of the Emojify library, which is not served by any
 * registry here. The emoji data comes from com.vdurmont:emoji-java, which is served.
 */
package io.wax911.emojify;

import android.content.Context;

public final class EmojiManager {

    private EmojiManager() {
    }

    /**
     * Loads the emoji data once, so that later EmojiUtils.emojify calls are fast: emoji-java reads
     * its whole table when its EmojiManager class is first used.
     */
    public static void initEmojiData(Context context) {
        // The context is ignored in this stub, unlike Emojify, which reads its emoji data through
        // it.
        com.vdurmont.emoji.EmojiManager.getAll();
    }
}
