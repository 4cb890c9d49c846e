package com.melrolia.smartbracelet.swipelistview;

/**
 * Top-level listener for SwipeListView (swipe motion event)
 */
public interface SwipeListViewListener {

    /**
     * Called when open animation finishes
     *
     * @param position Position of the item
     * @param toRight If open to right
     */
    void onOpened(int position, boolean toRight);

    /**
     * Called when close animation finishes
     *
     * @param position Position of the item
     * @param fromRight If close from right
     */
    void onClosed(int position, boolean fromRight);

    /**
     * Called when the list change state
     */
    void onListChanged();

    /**
     * Called while user is moving a cell
     *
     * @param position Position of the item
     * @param x Current position X
     */
    void onMove(int position, float x);

    /**
     * Called before open animation
     *
     * @param position Position of the item
     * @param action Current action
     * @param right If open to right
     */
    void onStartOpen(int position, int action, boolean right);

    /**
     * Called before close animation
     *
     * @param position Position of the item
     * @param right If close from right
     */
    void onStartClose(int position, boolean right);

    /**
     * Called when an item goes dismiss
     *
     * @param reverseSortedPositions Positions dismissed
     */
    void onDismiss(int[] reverseSortedPositions);

    /**
     * Called when the user changes swipe mode
     *
     * @param position Position of the item that initiated the change
     * @return swipe mode from {@link com.melrolia.smartbracelet.swipelistview.SwipeListView}
     */
    int onChangeSwipeMode(int position);

    /**
     * Called when an item is clicked
     *
     * @param position of the clicked item
     */
    void onClickFrontView(int position);


    /**
     * Called when the user clicked item back view
     *
     * @param position Position of the item
     */
    void onClickBackView(int position);
}
