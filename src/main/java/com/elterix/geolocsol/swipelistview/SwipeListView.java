package com.elterix.geolocsol.swipelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elterix.geolocsol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A ListView whose rows a horizontal swipe opens, to the right or to the left, uncovering the
 * row's back view. A swipe back, or a tap on the part of the front still showing, closes it again.
 * Only one row is open at a time: opening another row closes it, and so do a change of the
 * adapter's data and the row leaving the screen.
 *
 * The front is what moves: every sibling of the row's R.id.back view, or the whole row when it
 * has no back view. A front opened to the right keeps the right offset's pixels of itself on screen
 * (it slides by the row width less that offset), one opened to the left slides out of the row.
 *
 * The listener hears onStartOpen / onStartClose when a swipe starts, onMove while it goes,
 * onOpened / onClosed once the front has come to rest, onClickFrontView for a tap on a closed
 * row (which also makes the list's ordinary item click), onClickBackView for a tap on an open
 * row's back that no button took, and onListChanged when the adapter's data changes. Choice mode,
 * dismissing and the first/last item calls are not part of this list.
 */
public class SwipeListView extends ListView {
    /**
     * Returned by SwipeListViewListener.onChangeSwipeMode to keep the list's own swipe mode.
     */
    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;

    /**
     * The only swipe action: the front slides away and reveals the back view.
     */
    public static final int SWIPE_ACTION_REVEAL = 0;

    private int swipeMode = SWIPE_MODE_BOTH;
    private int swipeActionLeft = SWIPE_ACTION_REVEAL;
    private int swipeActionRight = SWIPE_ACTION_REVEAL;
    private int offsetRight = 0;
    private long animationTime;
    private SwipeListViewListener swipeListViewListener;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    // The open row, or INVALID_POSITION when every row is closed.
    private int openPosition = INVALID_POSITION;
    private boolean openToRight;
    private View openRow;

    // The gesture under way.
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View downRow;
    // The gesture may still become a swipe of downRow.
    private boolean swipeAllowed;
    // The gesture started on the open row: the list's own click and scroll handling stays out.
    private boolean onOpenRow;
    private boolean swiping;
    private boolean swipeToRight;
    private float dragOriginX;
    private float dragStartTranslation;
    private VelocityTracker velocityTracker;

    private final HashMap<View, ValueAnimator> animations = new HashMap<>();
    private ListAdapter observedAdapter;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // A row that leaves the screen is closed before the list hands its view out again.
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                rowRecycled(view);
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    /**
     * One of SWIPE_MODE_NONE, SWIPE_MODE_BOTH, SWIPE_MODE_RIGHT and SWIPE_MODE_LEFT: the directions
     * in which a closed row opens. An open row can always be closed.
     */
    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    /**
     * The action of a swipe to the left, given to onStartOpen; SWIPE_ACTION_REVEAL.
     */
    public void setSwipeActionLeft(int swipeActionLeft) {
        this.swipeActionLeft = swipeActionLeft;
    }

    /**
     * The action of a swipe to the right, given to onStartOpen; SWIPE_ACTION_REVEAL.
     */
    public void setSwipeActionRight(int swipeActionRight) {
        this.swipeActionRight = swipeActionRight;
    }

    /**
     * How many pixels of the front of a row opened to the right stay on screen.
     */
    public void setOffsetRight(int offsetRight) {
        this.offsetRight = offsetRight;
    }

    /**
     * Length of the open and close animations, in milliseconds; 0 moves the front at once.
     */
    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
            observedAdapter = null;
        }
        closeOpenRowNow();
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
            observedAdapter = adapter;
        }
    }

    /**
     * Closes the open row, if any, with the close animation.
     */
    private void closeOpenedItems() {
        if (openPosition == INVALID_POSITION) {
            return;
        }
        final int position = openPosition;
        final boolean fromRight = openToRight;
        View row = openRow;
        clearOpenRow();
        if (swipeListViewListener != null) {
            swipeListViewListener.onStartClose(position, fromRight);
        }
        if (row == null || row.getParent() != this) {
            notifyClosed(position, fromRight);
            return;
        }
        animateFront(row, 0, new Runnable() {
            @Override
            public void run() {
                notifyClosed(position, fromRight);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                boolean listIntercepts = super.onInterceptTouchEvent(ev);
                startGesture(ev);
                // A touch on the front of the open row is the list's, not its buttons': it closes
                // the row or drags it.
                return listIntercepts || (onOpenRow && isOnFront(downRow, ev.getX(), ev.getY()));
            }
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (startSwipeIfHorizontal(ev)) {
                    drag(ev);
                    return true;
                }
                return super.onInterceptTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A child took the whole gesture.
                endGesture();
                return super.onInterceptTouchEvent(ev);
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                if (onOpenRow) {
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (swiping) {
                    drag(ev);
                    return true;
                }
                if (startSwipeIfHorizontal(ev)) {
                    drag(ev);
                    return true;
                }
                if (onOpenRow) {
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP: {
                trackVelocity(ev);
                if (swiping) {
                    release();
                    endGesture();
                    return true;
                }
                boolean tap = downPosition != INVALID_POSITION
                        && Math.abs(ev.getX() - downX) <= touchSlop
                        && Math.abs(ev.getY() - downY) <= touchSlop;
                if (onOpenRow) {
                    cancelListTouch(ev);
                    if (tap) {
                        tapOnOpenRow(ev);
                    }
                    endGesture();
                    return true;
                }
                boolean longPress = getOnItemLongClickListener() != null
                        && ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout();
                if (tap && !longPress && swipeAllowed && getAdapter().isEnabled(downPosition)) {
                    // The list would skip the item click of a row holding focusable views, so the
                    // tap is turned into the click here.
                    cancelListTouch(ev);
                    int position = downPosition;
                    View row = downRow;
                    endGesture();
                    if (swipeListViewListener != null) {
                        swipeListViewListener.onClickFrontView(position);
                    }
                    performItemClick(row, position, getAdapter().getItemId(position));
                    return true;
                }
                endGesture();
                return super.onTouchEvent(ev);
            }
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    settle(isOpen(downPosition));
                }
                endGesture();
                if (onOpenRow) {
                    cancelListTouch(ev);
                    return true;
                }
                return super.onTouchEvent(ev);
            default:
                if (swiping || onOpenRow) {
                    return true;
                }
                return super.onTouchEvent(ev);
        }
    }

    private void startGesture(MotionEvent ev) {
        if (swiping) {
            return;
        }
        downX = ev.getX();
        downY = ev.getY();
        downPosition = pointToPosition((int) downX, (int) downY);
        downRow = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
        if (downRow == null) {
            downPosition = INVALID_POSITION;
        }
        onOpenRow = downRow != null && isOpen(downPosition) && downRow == openRow;
        swipeAllowed = downRow != null && getAdapter() != null && getAdapter().isEnabled(downPosition);
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
    }

    private void endGesture() {
        swiping = false;
        swipeAllowed = false;
        onOpenRow = false;
        downPosition = INVALID_POSITION;
        downRow = null;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Starts a swipe once the finger has gone further than the touch slop, more across than down,
     * in a direction that opens the touched row (or closes it, when it is the open row). Returns
     * true when the swipe started with this event.
     */
    private boolean startSwipeIfHorizontal(MotionEvent ev) {
        if (swiping || !swipeAllowed) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
            // The list scrolls: no swipe in this gesture, even on the open row.
            swipeAllowed = false;
            onOpenRow = false;
            return false;
        }
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        boolean right = dx > 0;
        final int position = downPosition;
        if (isOpen(position)) {
            if (right == openToRight) {
                // Already open that way.
                return false;
            }
            swipeToRight = openToRight;
            if (swipeListViewListener != null) {
                swipeListViewListener.onStartClose(position, openToRight);
            }
        } else {
            if (!opensTo(right)) {
                return false;
            }
            closeOpenedItems();
            swipeToRight = right;
            if (swipeListViewListener != null) {
                swipeListViewListener.onStartOpen(position, right ? swipeActionRight : swipeActionLeft, right);
            }
        }
        finishAnimation(downRow);
        swiping = true;
        dragOriginX = ev.getX();
        dragStartTranslation = getFrontTranslation(downRow);
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        cancelListTouch(ev);
        return true;
    }

    private boolean opensTo(boolean right) {
        int mode = swipeMode;
        if (swipeListViewListener != null) {
            int changed = swipeListViewListener.onChangeSwipeMode(swipeMode);
            if (changed != SWIPE_MODE_DEFAULT) {
                mode = changed;
            }
        }
        return mode == SWIPE_MODE_BOTH
                || (right && mode == SWIPE_MODE_RIGHT)
                || (!right && mode == SWIPE_MODE_LEFT);
    }

    /**
     * Moves the front with the finger, between closed and open on the side the swipe is about.
     */
    private void drag(MotionEvent ev) {
        float distance = slideDistance(downRow, swipeToRight);
        float translation = dragStartTranslation + ev.getX() - dragOriginX;
        if (swipeToRight) {
            translation = Math.max(0, Math.min(distance, translation));
        } else {
            translation = Math.max(-distance, Math.min(0, translation));
        }
        setFrontTranslation(downRow, translation);
        if (swipeListViewListener != null) {
            swipeListViewListener.onMove(downPosition, translation);
        }
    }

    /**
     * At the end of a swipe, the row opens when the front went at least half way or was flung
     * open, and closes otherwise.
     */
    private void release() {
        float distance = slideDistance(downRow, swipeToRight);
        float travelled = Math.abs(getFrontTranslation(downRow));
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        float vx = velocityTracker.getXVelocity();
        float vy = velocityTracker.getYVelocity();
        boolean open;
        if (Math.abs(vx) >= minFlingVelocity && Math.abs(vx) > Math.abs(vy)) {
            open = (vx > 0) == swipeToRight;
        } else {
            open = travelled >= distance / 2;
        }
        settle(open);
    }

    /**
     * Animates the dragged row to open or closed and tells the listener once it is there.
     */
    private void settle(boolean open) {
        final int position = downPosition;
        final View row = downRow;
        final boolean right = swipeToRight;
        boolean wasOpen = isOpen(position);
        if (open) {
            openPosition = position;
            openToRight = right;
            openRow = row;
            float target = right ? slideDistance(row, true) : -slideDistance(row, false);
            animateFront(row, target, wasOpen ? null : new Runnable() {
                @Override
                public void run() {
                    if (swipeListViewListener != null) {
                        swipeListViewListener.onOpened(position, right);
                    }
                }
            });
        } else {
            if (wasOpen) {
                clearOpenRow();
            }
            animateFront(row, 0, !wasOpen ? null : new Runnable() {
                @Override
                public void run() {
                    notifyClosed(position, right);
                }
            });
        }
    }

    private void tapOnOpenRow(MotionEvent ev) {
        int position = downPosition;
        if (isOnFront(downRow, ev.getX(), ev.getY())) {
            closeOpenedItems();
        } else if (swipeListViewListener != null) {
            swipeListViewListener.onClickBackView(position);
        }
    }

    /**
     * Ends the list's own handling of the gesture (pressed state, long press, scroll).
     */
    private void cancelListTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private boolean isOpen(int position) {
        return position != INVALID_POSITION && position == openPosition;
    }

    private void clearOpenRow() {
        openPosition = INVALID_POSITION;
        openRow = null;
    }

    private void notifyClosed(int position, boolean fromRight) {
        if (swipeListViewListener != null) {
            swipeListViewListener.onClosed(position, fromRight);
        }
    }

    /**
     * Closes the open row without animation, as when its view is about to be bound again.
     */
    private void closeOpenRowNow() {
        if (swiping && downRow != null) {
            finishAnimation(downRow);
            setFrontTranslation(downRow, 0);
            endGesture();
        }
        if (openPosition == INVALID_POSITION) {
            return;
        }
        int position = openPosition;
        boolean fromRight = openToRight;
        View row = openRow;
        clearOpenRow();
        if (row != null) {
            finishAnimation(row);
            setFrontTranslation(row, 0);
        }
        notifyClosed(position, fromRight);
    }

    private void dataChanged() {
        closeOpenRowNow();
        if (swipeListViewListener != null) {
            swipeListViewListener.onListChanged();
        }
    }

    private void rowRecycled(View row) {
        if (row == openRow || (swiping && row == downRow)) {
            closeOpenRowNow();
        }
        finishAnimation(row);
        setFrontTranslation(row, 0);
    }

    /**
     * How far the front slides to open: the row's width less the offset that stays visible.
     */
    private float slideDistance(View row, boolean toRight) {
        int width = row == null ? 0 : row.getWidth();
        int offset = toRight ? offsetRight : 0;
        int distance = width - offset;
        if (distance <= 0) {
            distance = width > 0 ? width : offset;
        }
        return distance;
    }

    private void animateFront(final View row, final float target, final Runnable whenDone) {
        finishAnimation(row);
        float from = getFrontTranslation(row);
        if (animationTime <= 0 || from == target) {
            setFrontTranslation(row, target);
            if (whenDone != null) {
                whenDone.run();
            }
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(from, target);
        animator.setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFrontTranslation(row, (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animations.get(row) == animation) {
                    animations.remove(row);
                }
                setFrontTranslation(row, target);
                if (whenDone != null) {
                    whenDone.run();
                }
            }
        });
        animations.put(row, animator);
        animator.start();
    }

    /**
     * Brings a running animation of this row to its end at once, listener call included, so that
     * every onStartOpen / onStartClose still gets its onOpened / onClosed.
     */
    private void finishAnimation(View row) {
        if (row == null) {
            return;
        }
        ValueAnimator animator = animations.remove(row);
        if (animator != null) {
            animator.end();
        }
    }

    private boolean isOnFront(View row, float x, float y) {
        int[] list = new int[2];
        int[] view = new int[2];
        getLocationInWindow(list);
        float windowX = list[0] + x;
        float windowY = list[1] + y;
        for (View front : frontOf(row)) {
            if (front == row || front.getVisibility() == VISIBLE) {
                front.getLocationInWindow(view);
                if (windowX >= view[0] && windowX < view[0] + front.getWidth()
                        && windowY >= view[1] && windowY < view[1] + front.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static float getFrontTranslation(View row) {
        List<View> front = frontOf(row);
        return front.isEmpty() ? 0 : front.get(0).getTranslationX();
    }

    private static void setFrontTranslation(View row, float translation) {
        for (View front : frontOf(row)) {
            front.setTranslationX(translation);
        }
    }

    /**
     * The views that move as the row's front: every sibling of its R.id.back view, or the whole
     * row when it has no back view; none without a row.
     */
    private static List<View> frontOf(View row) {
        List<View> front = new ArrayList<>();
        if (row == null) {
            return front;
        }
        View back = row.findViewById(R.id.back);
        if (back == null || back == row || !(back.getParent() instanceof ViewGroup)) {
            front.add(row);
            return front;
        }
        ViewGroup parent = (ViewGroup) back.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) != back) {
                front.add(parent.getChildAt(i));
            }
        }
        return front;
    }
}
