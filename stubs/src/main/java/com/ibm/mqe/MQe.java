package com.ibm.mqe;

/**
 * Stand-in for the MQe library's MQe class: gives unique values, which
 * also name the stored messages of a queue in the order they came.
 */
public class MQe {

    private static long lastValue = 0;

    /**
     * Returns a value never returned before in this JVM, and greater than
     * every one before it.
     */
    public static synchronized long uniqueValue() {
        long value = System.currentTimeMillis();
        if (value <= lastValue) {
            value = lastValue + 1;
        }
        lastValue = value;
        return value;
    }
}
