package com.weldalia.mykijunior;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Reports when the soft keyboard opens or closes over a layout. After each layout pass the part
 * of the window the keyboard covers is measured; more than 15% of the window height counts as an
 * open keyboard. Callbacks come on the UI thread and only when the state changes.
 */
public class SoftKeyboard {

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();
        void onSoftKeyboardShow();
    }

    private final ViewGroup layout;
    private SoftKeyboardChanged callback;
    private boolean keyboardShown = false;

    /**
     * The listener stays on the layout's view tree for as long as the layout lives. imm is not
     * needed to tell whether the keyboard is showing.
     */
    public SoftKeyboard(ViewGroup layout, InputMethodManager imm) {
        this.layout = layout;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this::checkKeyboard);
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    private void checkKeyboard() {
        Rect visible = new Rect();
        layout.getWindowVisibleDisplayFrame(visible);
        int windowHeight = layout.getRootView().getHeight();
        boolean shown = windowHeight - visible.bottom > windowHeight * 0.15;
        if (shown == keyboardShown)
            return;
        keyboardShown = shown;
        if (callback != null) {
            if (shown)
                callback.onSoftKeyboardShow();
            else
                callback.onSoftKeyboardHide();
        }
    }
}
