/*
 * Holds one message row (unit id, message text, PIN used and send time) and exposes each value
 * through a getter.
 */
package com.cymevo.visitor.message;

public class Message {

    String ru_id, message_sent, message_sent_on, pin_used;
    /**
     * Arguments come in the order unit id, text, PIN, send time, which is not the order the fields
     * are declared in.
     */
    public Message(String ru_id, String message_sent, String pin, String message_sent_on) {
        this.ru_id = ru_id;
        this.message_sent = message_sent;
        this.pin_used = pin;
        this.message_sent_on = message_sent_on;
    }

    public String getRu_id() {
        return ru_id;
    }

    public String getMessage_sent() {
        return message_sent;
    }

    public String getPin_used() {
        return pin_used;
    }

    public String getMessage_sent_on() {
        return message_sent_on;
    }
}
