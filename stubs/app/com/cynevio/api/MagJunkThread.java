/*
 * Stand-in for the device library's mag card junk drain (com.cynevio.api.MagJunkThread), needed by MagCard.
 */
package com.cynevio.api;

/** Reads and drops whatever is pending on the input until it is interrupted. */
class MagJunkThread extends Thread {
    private final MagCard card;

    MagJunkThread(MagCard card) {
        this.card = card;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                while (card.inputStream.available() > 0) {
                    card.inputStream.read();
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // interrupted or stream gone: draining is over
        }
    }
}
