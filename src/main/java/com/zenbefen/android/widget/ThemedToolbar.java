/*
 * A framework Toolbar that gets the app's colours and a close icon only when applyStyle is called;
 * the constructor adds nothing.
 */
package com.zenbefen.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;

import com.zenbefen.android.setup.R;

public class ThemedToolbar extends Toolbar {

    /**
     * The two-argument constructor is the one layout inflation calls.
     */
    public ThemedToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The app's toolbar colours, with a close button as navigation.
     */
    public void applyStyle() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.toolbar_background));
        setTitleTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_text));
        setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
    }
}
