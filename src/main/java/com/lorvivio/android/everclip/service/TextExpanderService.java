package com.lorvivio.android.everclip.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lorvivio.android.everclip.AppVar;
import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.util.compat.ClipboardHelper;

import java.util.Map;

/**
 * Text expander: when the word before the cursor in another app's text field is a snippet's
 * abbreviation, the word is replaced with the snippet's text through the clipboard.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TextExpanderService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // selecting and pasting into a node needs API 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) return;
        // nothing is expanded while a snippet is being edited in the app
        if (AppVar.editing) return;

        AccessibilityNodeInfo node = event.getSource();
        if (node == null || !node.isEditable()) return;
        CharSequence text = node.getText();
        if (text == null || text.length() == 0) return;

        int cursor = node.getTextSelectionEnd();
        if (cursor < 0 || cursor > text.length()) cursor = text.length();

        // the word that ends at the cursor
        int start = cursor;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        if (start == cursor) return;
        String word = text.subSequence(start, cursor).toString();

        Map<String, String> snippets = AppVar.getSharedDbManager(this).getSnippets();
        if (snippets == null) return;
        String snippet = snippets.get(word);
        if (snippet == null) return;

        // the clipboard monitor, while it is on, skips the change made here
        AppVar.pauseForTextExpander = Prefs.isMonitorClipboard(this);
        ClipboardHelper.clipData(this, snippet, "EverClip");

        // select the abbreviation and paste the snippet over it
        Bundle args = new Bundle();
        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursor - word.length());
        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursor);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args);
        node.performAction(AccessibilityNodeInfo.ACTION_PASTE);
    }

    @Override
    public void onInterrupt() {
    }
}
