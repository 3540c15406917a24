package com.elterix.geolocsol.swipelistview;

/**
 * Swipe listener
 * 
 */
public interface SwipeListViewListener {

	/**
	 * Called when open animation finishes
	 * 
	 * @param position Position of opened item
	 * @param toRight  If open to right
	 */
	void onOpened(int position, boolean toRight);

	/**
	 * Called when close animation finishes
	 * 
	 * @param position  Position of closed item
	 * @param fromRight If close from right
	 */
	void onClosed(int position, boolean fromRight);

	/**
	 * Called when open ItemView
	 * 
	 * @param position Position of action
	 * @param action   Action of back view
	 * @param right    Open to right
	 */
	void onStartOpen(int position, int action, boolean right);

	/**
	 * Called when close ItemView
	 * 
	 * @param position  Position of action
	 * @param right     Close from right
	 */
	void onStartClose(int position, boolean right);

	/**
	 * Called when user clicks on FrontView
	 * 
	 * @param position Position of front view clicked
	 */
	void onClickFrontView(int position);

	/**
	 * Called when user clicks on BackView
	 * 
	 * @param position Position of back view clicked
	 */
	void onClickBackView(int position);

	/**
	 * Called when user dismiss open items
	 * 
	 * @param reverseSortedPositions Positions dismiss
	 */
	void onDismiss(int[] reverseSortedPositions);

	/**
	 * Called before choice mode
	 */
	void onChoiceStarted();

	/**
	 * Called when user apply choice items mode
	 */
	void onChoiceEnded();

	/**
	 * Called when the choice state of an item changes
	 * 
	 * @param position Position selected
	 * @param selected Item select
	 */
	void onChoiceChanged(int position, boolean selected);

	/**
	 * Called when user list start
	 */
	void onFirstListItem();

	/**
	 * Called when user list finishes
	 */
	void onLastListItem();

	/**
	 * Called when swipe is moving
	 *
	 * @param position Position of item moving
	 * @param x x position
	 */
	void onMove(int position, float x);

	/**
	 * Called when list has changed
	 */
	void onListChanged();

	/**
	 * Called when user change swipe mode
	 * 
	 * @param swipeMode
	 *            Current swipe mode
	 */
	int onChangeSwipeMode(int swipeMode);

}
