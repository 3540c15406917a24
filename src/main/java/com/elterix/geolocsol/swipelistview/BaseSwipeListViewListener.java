/*
 * Supplies a SwipeListViewListener whose event methods have empty bodies. onChangeSwipeMode is the
 * only method that returns a value: it answers SWIPE_MODE_DEFAULT, which SwipeListView.opensTo
 * reads as keeping its own swipeMode in force.
 */
package com.elterix.geolocsol.swipelistview;

/**
 * A SwipeListViewListener that does nothing, so a caller overrides only the calls it needs.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

    @Override
    public void onOpened(int position, boolean toRight) {
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public void onClickFrontView(int position) {
    }

    @Override
    public void onClickBackView(int position) {
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onChoiceEnded() {
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onLastListItem() {
    }

    @Override
    public void onMove(int position, float x) {
    }

    @Override
    public void onListChanged() {
    }

    /**
     * Keeps the list's own swipe mode.
     */
    @Override
    public int onChangeSwipeMode(int swipeMode) {
        // SwipeListView asks for this each time a swipe starts on a closed row, passing its
        // current mode, so an override can allow other directions for that gesture.
        return SwipeListView.SWIPE_MODE_DEFAULT;
    }
}
