/*
 * Connects the Android soft keyboard to the game's text input through Sink. setWanted shows or
 * hides the input method and records that choice in shown. onCreateInputConnection gives the input
 * method a connection that turns commits, composition updates, deletions and editor actions into
 * Sink text and numeric key codes. Key events, whether from hardware through onKeyDown or sent by
 * the input method, go through handleKey. Back pressed while the keyboard is shown becomes escape.
 */
package org.brivatix.android;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * View that receives soft-keyboard input through an InputConnection and
 * forwards text and editing keys to the game.
 */
final class UiKeyboard extends View {
    /** Key codes: 0 enter, 1 backspace, 2 escape, 3 tab, 4 left, 5 right, 6 up, 7 down. */
    interface Sink {
        void text(String text);
        void key(int keyCode);
    }

    private final Sink sink;
    /**
     * Holds what this view last requested, not the input method's real state; onKeyPreIme also
     * clears it on Back.
     */
    private boolean shown;

    UiKeyboard(Context context, Sink sink) {
        super(context);
        this.sink = sink;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Shows or hides the soft keyboard. */
    void setWanted(boolean wanted) {
        // Repeated calls with the same value do nothing, so restartInput and focus changes happen
        // only on a transition.
        if (wanted == shown) {
            return;
        }
        shown = wanted;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // shown is already updated at this point, even if no manager is available.
        if (imm == null) {
            return;
        }
        if (wanted) {
            requestFocus();
            // Restarting makes the input method request a fresh connection via
            // onCreateInputConnection, so composing state starts empty.
            imm.restartInput(this);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            clearFocus();
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Declaring a text editor lets the input method attach to this plain View.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The visible-password variation plus no-suggestions asks for plain typing without
        // predictions.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // The Send action arrives through performEditorAction; the two flags ask the keyboard not
        // to cover the game with a fullscreen editor.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false) {
            /** The composing text already forwarded, which the next update or commit replaces. */
            private String composing = "";

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (text == null) {
                    return true;
                }
                String s = text.toString();
                // Only what differs from the forwarded composing text is sent: a backspace for each
                // changed character, then the new rest.
                int same = 0;
                // For example, if composing is "helo" and the commit is "hello", same = 3, so one
                // backspace removes "o" and then "lo" is sent.
                while (same < composing.length() && same < s.length() && composing.charAt(same) == s.charAt(same)) {
                    same++;
                }
                for (int i = same; i < composing.length(); i++) {
                    sink.key(1);
                }
                composing = "";
                s = s.substring(same);
                // Only a lone newline becomes enter (key 0); a newline inside longer text is sent
                // as text.
                if (s.equals("\n")) {
                    sink.key(0);
                } else if (!s.isEmpty()) {
                    sink.text(s);
                }
                return true;
            }

            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                // Composing text is forwarded right away as if it were committed, and kept so the
                // next update sends only its change.
                commitText(text, newCursorPosition);
                // This is set after commitText because commitText resets composing to empty.
                composing = text == null ? composing : text.toString();
                return true;
            }

            @Override
            public boolean finishComposingText() {
                // The forwarded text stays in the game; clearing this means the next composition
                // is compared against nothing.
                composing = "";
                return super.finishComposingText();
            }

            @Override
            public boolean deleteSurroundingText(int before, int after) {
                // Sends at least one backspace even when before is 0; after is ignored.
                for (int i = 0; i < Math.max(1, before); i++) {
                    sink.key(1);
                }
                return true;
            }

            @Override
            public boolean performEditorAction(int actionCode) {
                // Every action code, not just Send, is treated as enter.
                sink.key(0);
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Only key-down events are handled, so each press is sent once; key-up events are
                // swallowed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleKey(event.getKeyCode(), event);
                }
                return true;
            }
        };
    }

    /**
     * Maps editing keys to the Sink codes and sends any other key as its Unicode character. It
     * returns false when neither applies, so onKeyDown can fall back to super.
     */
    private boolean handleKey(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                sink.key(0);
                return true;
            case KeyEvent.KEYCODE_DEL:
                sink.key(1);
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                sink.key(2);
                return true;
            case KeyEvent.KEYCODE_TAB:
                sink.key(3);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                sink.key(6);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sink.key(7);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sink.key(4);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sink.key(5);
                return true;
            default:
                break;
        }
        int unicode = event.getUnicodeChar();
        // Zero means no printable character. Dead-key values carry the high combining flag, which
        // makes them negative, so they are skipped too.
        if (unicode > 0) {
            sink.text(new String(Character.toChars(unicode)));
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (handleKey(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back while the keyboard is shown is sent to the game as escape.
        if (shown && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            sink.key(2);
            shown = false;
        }
        // The event is still passed to super, so handling Back here doesn't stop it.
        return super.onKeyPreIme(keyCode, event);
    }
}
