/*
 * An EditText that drops focus when the back key is released, before the input method sees the
 * key; the three constructors pass straight through to EditText's.
 */
package com.weldalia.mykijunior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * onKeyPreIme runs before an attached input method handles the key, so focus is cleared even
     * while the soft keyboard is showing.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Releasing the back key drops focus; returning false lets the event be handled as normal
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
