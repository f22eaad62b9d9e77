/*
 * Stand-in for a Firebase Performance trace: keeps its attributes and times itself locally;
 * nothing is uploaded.
 */
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startTime;
    private long duration = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        duration = System.currentTimeMillis() - startTime;
    }

    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }
}
