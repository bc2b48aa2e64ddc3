package com.brivilix.serverdoctor.managers;

import com.brivilix.serverdoctor.ServerDoctorPlugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the keys of the tasks running now, so one sender cannot start the same work twice. Keys are
 * taken on the command thread and released on worker threads.
 */
public class TaskManager {

    private final Set<String> running = ConcurrentHashMap.newKeySet();

    public TaskManager(ServerDoctorPlugin plugin) {
    }

    /** Returns false when the key is already running. */
    public boolean tryStart(String key) {
        return running.add(key);
    }

    public void complete(String key) {
        running.remove(key);
    }

    public void shutdown() {
        running.clear();
    }
}
