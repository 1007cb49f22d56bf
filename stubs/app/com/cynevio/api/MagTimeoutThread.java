/*
 * Stand-in for the device library's mag card input watcher (com.cynevio.api.MagTimeoutThread), needed by MagCard.
 */
package com.cynevio.api;

/** Watches the input during a read and flags when card data has arrived. */
class MagTimeoutThread extends Thread {
    private final MagCard card;

    MagTimeoutThread(MagCard card) {
        this.card = card;
    }

    @Override
    public void run() {
        try {
            while (!card.dataAvailable && !card.receiveTimedOut) {
                if (card.inputStream.available() > 0) {
                    card.dataAvailable = true;
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // stream gone or interrupted: the timeout task ends the read
        }
    }
}
