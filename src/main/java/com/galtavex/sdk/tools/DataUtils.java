/*
 * Puts text on the system clipboard as a plain-text clip under the given label.
 */
package com.galtavex.sdk.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class DataUtils {

    public static void copyToClipBoard(String text, Context context, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // When the clipboard service is unavailable, nothing is copied and no error is raised.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }
}
