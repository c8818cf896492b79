// A small stand-in for the com.daimajia.swipe library (AndroidSwipeLayout), written for this
// project: only the members the app uses, with the behaviour the device list needs.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.EnumMap;
import java.util.Map;

/**
 * A row whose last child, the surface, can be dragged sideways to uncover a bottom view. Earlier
 * children are bottom views; addDrag says which one belongs to which edge. Bottom views stay
 * INVISIBLE while the row is closed, so they cannot take taps meant for the surface.
 *
 * Directions: the bottom view of the Left edge sits at the left and is uncovered by a right
 * swipe (the surface moves right by that view's width), which setRightSwipeEnabled switches.
 * The Right edge is the mirror image, uncovered by a left swipe. Only horizontal drags are
 * followed, so Top and Bottom views are recorded but never uncovered.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        /**
         * The bottom view stays in place and the surface slides off it.
         */
        LayDown,
        /**
         * The bottom view slides in together with the surface.
         */
        PullOut
    }

    public enum DragEdge {
        Left, Right, Top, Bottom
    }

    /**
     * Told when the row is set open or closed, at the start of the move.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final Map<DragEdge, View> mDragEdges = new EnumMap<>(DragEdge.class);
    private ShowMode mShowMode = ShowMode.PullOut;
    private boolean mRightSwipeEnabled = true;
    private SwipeListener mSwipeListener;
    private final int mTouchSlop;

    /**
     * The edge whose bottom view is uncovered, or null while closed.
     */
    private DragEdge mOpenEdge;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mDownOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Switches the right swipe, which uncovers the Left edge's bottom view.
     */
    public void setRightSwipeEnabled(boolean enabled) {
        mRightSwipeEnabled = enabled;
    }

    public void setShowMode(ShowMode showMode) {
        mShowMode = showMode;
        applyOffset(getSurfaceView().getTranslationX());
    }

    /**
     * Makes child, already a child of this layout, the bottom view of dragEdge.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        mDragEdges.put(dragEdge, child);
        applyOffset(getSurfaceView().getTranslationX());
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        mSwipeListener = swipeListener;
    }

    public boolean isOpen() {
        return mOpenEdge != null;
    }

    /**
     * Opens without animation on the side whose swipe is enabled, the Left edge first. With no
     * such side the row closes.
     */
    public void open() {
        if (mDragEdges.get(DragEdge.Left) != null && mRightSwipeEnabled) {
            moveTo(DragEdge.Left, false);
        } else if (mDragEdges.get(DragEdge.Right) != null) {
            moveTo(DragEdge.Right, false);
        } else {
            moveTo(null, false);
        }
    }

    /**
     * Puts the surface back over the bottom views, animated when smooth is true.
     */
    public void close(boolean smooth) {
        moveTo(null, smooth);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Once a drag starts, the rest of the gesture comes to onTouchEvent and the child under
        // the finger gets a cancel.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch. The gesture is kept only if a drag is
                // possible.
                startTouch(ev);
                return lowerBound() < upperBound();
            case MotionEvent.ACTION_MOVE:
                if (checkStartDrag(ev)) {
                    applyOffset(clamp(mDownOffset + ev.getX() - mDownX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    settle();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Widths are known only after layout, so a row opened before it was laid out gets its
        // offset here.
        if (!mDragging) {
            applyOffset(offsetOf(mOpenEdge));
        }
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownOffset = getSurfaceView().getTranslationX();
        mDragging = false;
    }

    /**
     * Starts a drag once the finger has moved past the touch slop, more sideways than up or down,
     * in a direction the surface can go. Returns whether a drag is under way.
     */
    private boolean checkStartDrag(MotionEvent ev) {
        if (!mDragging) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                    && clamp(mDownOffset + dx) != mDownOffset) {
                mDragging = true;
                // A running open or close animation stops here; a plain tap lets it finish. The
                // drag then follows the finger from where the surface and the finger are now.
                getSurfaceView().animate().cancel();
                mDownOffset = getSurfaceView().getTranslationX();
                mDownX = ev.getX();
                // Keeps the list from taking the gesture over as a scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    /**
     * The surface can go left as far as the Right edge's view is wide.
     * An open row can always be dragged back, even after its swipe was switched off.
     */
    private float lowerBound() {
        View rightView = mDragEdges.get(DragEdge.Right);
        float bound = rightView != null ? -rightView.getWidth() : 0;
        return Math.min(bound, mDownOffset);
    }

    private float upperBound() {
        View leftView = mDragEdges.get(DragEdge.Left);
        float bound = (leftView != null && mRightSwipeEnabled) ? leftView.getWidth() : 0;
        return Math.max(bound, mDownOffset);
    }

    private float clamp(float offset) {
        return Math.max(lowerBound(), Math.min(upperBound(), offset));
    }

    /**
     * After a drag, the row opens when the surface went past half of the bottom view, and closes
     * otherwise.
     */
    private void settle() {
        float offset = getSurfaceView().getTranslationX();
        if (offset > 0 && offset > offsetOf(DragEdge.Left) / 2f && mRightSwipeEnabled) {
            moveTo(DragEdge.Left, true);
        } else if (offset < 0 && offset < offsetOf(DragEdge.Right) / 2f) {
            moveTo(DragEdge.Right, true);
        } else {
            moveTo(null, true);
        }
    }

    private float offsetOf(DragEdge edge) {
        View bottomView = edge == null ? null : mDragEdges.get(edge);
        if (bottomView == null) {
            return 0;
        }
        return edge == DragEdge.Left ? bottomView.getWidth() : -bottomView.getWidth();
    }

    /**
     * Sets the row open on edge, or closed for null, and moves the surface there. The listener
     * hears of a change at once, before any animation ends.
     */
    private void moveTo(DragEdge edge, boolean smooth) {
        final View surface = getSurfaceView();
        final float target = offsetOf(edge);
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(target)
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            applyOffset(surface.getTranslationX());
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            applyOffset(target);
                        }
                    })
                    .start();
        } else {
            applyOffset(target);
        }
        boolean wasOpen = mOpenEdge != null;
        // The edge is kept even while its view has no width yet; onLayout applies it later.
        mOpenEdge = edge;
        if (mSwipeListener != null && wasOpen != (mOpenEdge != null)) {
            if (mOpenEdge != null) {
                mSwipeListener.onOpen(this);
            } else {
                mSwipeListener.onClose(this);
            }
        }
    }

    /**
     * Places the surface at offset and shows only the bottom view it uncovers. In PullOut mode
     * that view moves along beside the surface.
     */
    private void applyOffset(float offset) {
        getSurfaceView().setTranslationX(offset);
        View leftView = mDragEdges.get(DragEdge.Left);
        if (leftView != null) {
            leftView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            leftView.setTranslationX(mShowMode == ShowMode.PullOut ? offset - leftView.getWidth() : 0);
        }
        View rightView = mDragEdges.get(DragEdge.Right);
        if (rightView != null) {
            rightView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
            rightView.setTranslationX(mShowMode == ShowMode.PullOut ? offset + rightView.getWidth() : 0);
        }
    }
}
