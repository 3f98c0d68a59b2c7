/*
 * Stand-in for the SegmentedButton library (co.ceryle.segmentedbutton), which no registry serves: a
 * row of segments, the group's child views (e.g. TextViews in the layout), one of them selected and
 * shown in the selection colour. A tap selects that segment and tells the listener its position.
 * Called members only.
 */
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentedButtonGroup extends LinearLayout {
    private static final int SELECTED = Color.rgb(0x19, 0x76, 0xD2);
    private static final int UNSELECTED = Color.rgb(0xE0, 0xE0, 0xE0);

    public interface OnClickedButtonListener {
        void onClickedButton(int position);
    }

    private OnClickedButtonListener onClickedButtonListener;
    private int position = 0;

    public SegmentedButtonGroup(Context context) {
        super(context);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        onClickedButtonListener = listener;
    }

    public void setPosition(int position, boolean withAnimation) {
        this.position = position;
        for (int i = 0; i < getChildCount(); i++) {
            View segment = getChildAt(i);
            segment.setSelected(i == position);
            segment.setBackgroundColor(i == position ? SELECTED : UNSELECTED);
            if (segment instanceof TextView) {
                ((TextView) segment).setTextColor(i == position ? Color.WHITE : Color.DKGRAY);
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(segment -> {
            setPosition(indexOfChild(segment), true);
            if (onClickedButtonListener != null) onClickedButtonListener.onClickedButton(position);
        });
        setPosition(position, false);
    }
}
