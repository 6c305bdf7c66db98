package com.pelvizo.companion.data;

/**
 * One event on an app state bus (brand, user data, current vehicle, garage, credential expiry,
 * current vehicle loss). The time it was made tells a repeated delivery from a new event; data
 * carries the bus's value (the brand as an Integer, the garage change as a Boolean).
 */
public class AppStateChangeEvent {
    private long time;
    private Object data;

    public AppStateChangeEvent(Object data) {
        this.time = System.nanoTime();
        this.data = data;
    }

    public long getTime() {
        return time;
    }

    public Object getData() {
        return data;
    }
}
