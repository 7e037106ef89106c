/*
 * A LinearLayout that routes its touch handling through a ViewDragHelper. The helper's callback
 * refuses to capture any child, so no child is dragged by it.
 */
package cn.calnovo.sj.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class DragTopLayout extends LinearLayout {

    private final ViewDragHelper mDragHelper;
    private View mDragView;

    public DragTopLayout(Context context) {
        this(context, null);
    }

    public DragTopLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragTopLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Sensitivity 1f keeps the helper's default touch slop.
        mDragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        // A finished or cancelled gesture resets the helper and is never intercepted, so the
        // children still receive it.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mDragHelper.cancel();
            return false;
        }
        return mDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Returning true claims every event that reaches this layout, including ones no child
        // consumed, so the later events of that gesture arrive here too.
        return true;
    }
}
