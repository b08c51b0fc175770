/*
 * Drives an on-screen KeyboardView whose key presses edit the activity's fromValue field directly.
 * A typed character replaces the current selection, the delete key removes text, and enter is
 * handed to the activity. The constructor loads a numeric and a qwerty keyboard, shows the numeric
 * one and registers itself as the listener, and setNumericKeyboard switches between the two. Only
 * onKey acts; the other listener callbacks are empty.
 */
package com.syrevan.ucp_universal;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.widget.EditText;

import com.syrevan.ucp.R;

/**
 * Keyboard
 * Links the activity's input EditText to the on-screen keyboard view.
 */
public class KeyboardController implements KeyboardView.OnKeyboardActionListener {

    KeyboardView keyboardView;
    Keyboard     numericKeyboard;
    Keyboard     qwertyKeyboard;
    ConvertActivity activity;

    KeyboardController(ConvertActivity convertActivity) {
        this.activity = convertActivity;

        this.numericKeyboard = new Keyboard(convertActivity, R.xml.keyboard_numeric);
        this.qwertyKeyboard  = new Keyboard(convertActivity, R.xml.keyboard_qwerty);

        keyboardView = (KeyboardView) convertActivity.findViewById(R.id.keyboardview);
        keyboardView.setKeyboard(numericKeyboard);
        keyboardView.setOnKeyboardActionListener(this);
        // Key previews are disabled, so pressing a key shows no popup.
        keyboardView.setPreviewEnabled(false);
    }

    @Override
    public void onPress(int i) {}
    @Override
    public void onRelease(int i) {}
    @Override
    public void onText(CharSequence charSequence) {}
    @Override
    public void swipeDown() {}
    @Override
    public void swipeLeft() {}
    @Override
    public void swipeRight() {}
    @Override
    public void swipeUp() {}

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // c stays 0 for shift, alt and mode-change keys, and 0 means nothing is inserted below.
        char c = 0;

        if (primaryCode == Keyboard.KEYCODE_DELETE)
            c = '\b';
        else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            toggleShift();
        } else if (primaryCode == Keyboard.KEYCODE_ALT || primaryCode == Keyboard.KEYCODE_MODE_CHANGE)   // insert nothing
            c = 0;
        else
            c = (char) primaryCode;

        // Letters are always inserted upper-case, whatever the shift state.
        if (Character.isLetter(c))
            c = Character.toUpperCase(c);

        if (c != 0) {
            String string = String.valueOf(c);

            // Enter does not edit the field; the activity handles it.
            if (c == '\n') {
                activity.onKeyboardEnter();
            } else {
                int start;
                int end;

                // Edit the activity's input field at its current selection.
                if (c == '\b') {
                    // The selection ends may come in either order, so min and max give the range
                    // to edit.
                    start = Math.min(activity.fromValue.getSelectionStart(), activity.fromValue.getSelectionEnd());
                    end = Math.max(activity.fromValue.getSelectionStart(), activity.fromValue.getSelectionEnd());
                    CharSequence charSequence = activity.fromValue.getText();
                    // Deletes the selected range, or with a bare cursor the character before it;
                    // at position 0 there is nothing to delete and the method returns. Example:
                    // "123" with the cursor at 2 becomes "13" with the cursor at 1.
                    if (start != end)
                        activity.fromValue.setText(charSequence.subSequence(0, start).toString()
                                + charSequence.subSequence(end, charSequence.length()).toString());
                    else if (start > 0) {
                        activity.fromValue.setText(charSequence.subSequence(0, start - 1).toString()
                                + charSequence.subSequence(start, charSequence.length()).toString());
                        start--;
                    } else
                        return;
                } else {
                    start = Math.min(activity.fromValue.getSelectionStart(), activity.fromValue.getSelectionEnd());
                    end = Math.max(activity.fromValue.getSelectionStart(), activity.fromValue.getSelectionEnd());
                    CharSequence charSequence = activity.fromValue.getText();
                    // Replaces the selection with the typed character and puts the cursor just
                    // after it; "123" with the cursor at 2 and key "5" gives "1253" with the
                    // cursor at 3.
                    activity.fromValue.setText(charSequence.subSequence(0, start).toString()
                            + string
                            + charSequence.subSequence(end, charSequence.length()).toString());
                    start++;
                }

                // The whole text was replaced, so the cursor is put back at the edit point
                // computed above.
                activity.fromValue.setSelection(start);
            }
        }
    }

    private void toggleShift() {
        // Shift only flips the shifted state while the numeric keyboard is showing; on the qwerty
        // keyboard it does nothing.
        if (keyboardView.getKeyboard() == numericKeyboard)
            keyboardView.setShifted(!keyboardView.isShifted());
    }

    public void setNumericKeyboard(boolean nk) {
        if (nk)
            keyboardView.setKeyboard(numericKeyboard);
        else
            keyboardView.setKeyboard(qwertyKeyboard);
    }
}
