/*
 * Stand-in for the device library's mag card junk flush timer (com.cynevio.api.MagJunkTask), needed by MagCard.
 */
package com.cynevio.api;

import java.util.TimerTask;

/** Fires when the junk drain before a read has had its time. */
class MagJunkTask extends TimerTask {
    private final MagCard card;

    MagJunkTask(MagCard card) {
        this.card = card;
    }

    @Override
    public void run() {
        card.junkFlushed = true;
    }
}
