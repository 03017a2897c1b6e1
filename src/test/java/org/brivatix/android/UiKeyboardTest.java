/*
 * Checks how UiKeyboard turns an InputConnection's calls and key events into its Sink's text and
 * key calls, recorded as lines in sent. Key codes 0 to 7 stand for enter, delete, escape, tab and
 * the four arrows, in the order the second assertion lists them.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiKeyboardTest {
    private final List<String> sent = new ArrayList<>();
    private final UiKeyboard keyboard = new UiKeyboard(RuntimeEnvironment.getApplication(), new UiKeyboard.Sink() {
        @Override public void text(String text) { sent.add("text " + text); }
        @Override public void key(int code) { sent.add("key " + code); }
    });

    @Test
    public void textNewlineDeletesAndKeys() {
        InputConnection input = keyboard.onCreateInputConnection(new EditorInfo());
        input.commitText("ñu", 1);
        input.commitText("\n", 1);
        input.commitText("a\nb", 1);
        input.setComposingText("x", 1);
        input.deleteSurroundingText(2, 5);
        input.deleteSurroundingText(0, 0);
        input.performEditorAction(EditorInfo.IME_ACTION_SEND);
        // A lone newline becomes key 0, while a newline inside longer text stays text; deleting
        // turns into key 1, the send action into key 0, and an empty delete adds nothing.
        assertEquals(List.of("text ñu", "key 0", "text a\nb", "text x", "key 1", "key 1", "key 1", "key 0"), sent);
        sent.clear();
        int[] codes = {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_TAB,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SHIFT_LEFT};
        // Each key is sent down and up but yields one entry; a letter key comes out as its text
        // and Shift alone as nothing.
        for (int code : codes) {
            input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals(List.of("key 0", "key 1", "key 2", "key 3", "key 4", "key 5", "key 6", "key 7", "text a"), sent);
    }

    @Test
    public void composingSendsOnlyWhatChanged() {
        InputConnection input = keyboard.onCreateInputConnection(new EditorInfo());
        input.setComposingText("h", 1);
        // Composing sends only the difference from the previous composition: he adds e, hw deletes
        // e with key 1 then adds w, and committing hwy adds only y.
        input.setComposingText("he", 1);
        input.setComposingText("hw", 1);
        input.commitText("hwy", 1);
        input.setComposingText("a", 1);
        input.finishComposingText();
        // After finishComposingText the next composition starts fresh, so b is sent without
        // deleting a.
        input.setComposingText("b", 1);
        assertEquals(List.of("text h", "text e", "key 1", "text w", "text y", "text a", "text b"), sent);
    }

    @Test
    public void backWhileShownIsEscapeOnce() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Back while the keyboard is not wanted is ignored.
        keyboard.onKeyPreIme(KeyEvent.KEYCODE_BACK, back);
        keyboard.setWanted(true);
        // Only the key-up of Back counts, and only once: the second up finds the keyboard no
        // longer shown.
        keyboard.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keyboard.onKeyPreIme(KeyEvent.KEYCODE_BACK, back);
        keyboard.onKeyPreIme(KeyEvent.KEYCODE_BACK, back);
        assertEquals(List.of("key 2"), sent);
    }
}
