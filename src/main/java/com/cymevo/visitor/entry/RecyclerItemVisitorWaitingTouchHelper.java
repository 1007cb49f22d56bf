package com.cymevo.visitor.entry;

/**
 * Swipe callback for the visitor rows of the waiting tab: the same as the inside tab's.
 */
public class RecyclerItemVisitorWaitingTouchHelper extends RecyclerItemVisitorInsideTouchHelper {

    public RecyclerItemVisitorWaitingTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs, listener);
    }
}
