package com.weldalia.mykijunior;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class AutoHeightListView extends ListView {
    private ViewGroup.LayoutParams params;
    private int oldCount = 0;

    public AutoHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Resize the list to fit all rows whenever the item count changes
        if (getCount() != oldCount) {
            int h;
            // Every row is taken to be as tall as the first plus one divider; 4 rows of 50 px with
            // 2 px dividers give 208, set as 209. A list without rows gets 1.
            int firstHeight = getChildCount() > 0 ? getChildAt(0).getHeight() + getDividerHeight() : 0;
            h = firstHeight * (getCount());
            // Storing the count stops the next draw from resizing again after setLayoutParams
            // relays the view out.
            oldCount = getCount();
            params = getLayoutParams();
            params.height = h + 1;
            setLayoutParams(params);
        }

        super.onDraw(canvas);
    }
}
