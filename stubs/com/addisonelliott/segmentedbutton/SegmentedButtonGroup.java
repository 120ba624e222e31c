/*
 * Stand-in for the SegmentedButtonGroup view of the segmented-button library, which no registry
 * here serves. Only the members that the app calls: its children are the segments, a tap on
 * child i selects it and reports i, and setPosition selects without reporting.
 */
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private OnPositionChangedListener listener;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * This stub ignores animate; the library animates the selection change when it is true.
     */
    public void setPosition(int position, boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onViewAdded(final View child) {
        super.onViewAdded(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = indexOfChild(view);
                setPosition(position, true);
                if (listener != null) {
                    listener.onPositionChanged(position);
                }
            }
        });
    }
}
