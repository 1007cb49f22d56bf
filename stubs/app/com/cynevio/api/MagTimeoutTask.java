/*
 * Stand-in for the device library's mag card read timeout (com.cynevio.api.MagTimeoutTask), needed by MagCard.
 */
package com.cynevio.api;

import java.util.TimerTask;

/** Fires when the wait for a swipe has run out. */
class MagTimeoutTask extends TimerTask {
    private final MagCard card;

    MagTimeoutTask(MagCard card) {
        this.card = card;
    }

    @Override
    public void run() {
        card.receiveTimedOut = true;
    }
}
