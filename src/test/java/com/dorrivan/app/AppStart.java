/*
 * Drives the real activity through its engine's messenger, the way Dart calls would. send delivers
 * one call and idles the main looper; await keeps idling until work posted from a background
 * thread has answered; call does both. Each Answer counts its answers, so a test can tell none,
 * one or several apart. JSON arguments are turned into plain maps and lists before they are sent.
 */
package com.dorrivan.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.EngineCache;
import unnamed.EventEmitter;
import unnamed.NativePlaybackBridge;
import unnamed.PlaybackPlugin;
import unnamed.PlatformResult;

/**
 * The start: launches MainActivity as the host does, then plays the Dart side. Each line of the
 * file named by -Dcalls is "channel method {json arguments}"; each answer and event is printed.
 * Run by name only: mvn -q test -Dtest=AppStart -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStart {
    /** What the Dart side receives for one call; count tells how often it was answered. */
    public static final class Answer implements PlatformResult {
        public int count;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            count++;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            count++;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            count++;
            notImplemented = true;
        }

        @Override
        public String toString() {
            // The checks run in the order count, notImplemented, errorCode, then success. After an
            // error, a later success still prints as the error, though count shows two.
            return count == 0 ? "no answer" : notImplemented ? "not implemented"
                    : errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }

    /** The Dart side's listener on an event channel. */
    public static final class Events implements EventEmitter {
        public final List<Object> received = new ArrayList<>();

        @Override
        public void success(Object event) {
            received.add(event);
        }

        /** The given field of each event received so far, which are then forgotten. */
        public List<Object> take(String field) {
            List<Object> values = new ArrayList<>();
            // Each event must be a map, and the field is null where an event lacks it.
            for (Object event : received) values.add(((Map<?, ?>) event).get(field));
            received.clear();
            return values;
        }
    }

    /** A file: url of a new, short media file. */
    public static String mediaFile() throws IOException {
        // createTempFile leaves an empty file, which is removed when the JVM exits.
        File file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        return file.toURI().toString();
    }

    /** Sends a call through the engine's messenger and runs the main looper once. */
    public static Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        EngineCache.registry.messenger.invokeMethod(channel, method, arguments, answer);
        // Runs what the call posted to the main looper; answers from other threads arrive later.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Runs the main looper until the answer came from a background thread, five seconds at most. */
    public static Answer await(Answer answer) throws InterruptedException {
        // Sleeps 10 ms between idles to give the worker time to post. An Answer still unanswered
        // after five seconds comes back with count 0.
        for (long end = System.currentTimeMillis() + 5000; answer.count == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    public static Answer call(String channel, String method, Object arguments) throws InterruptedException {
        return await(send(channel, method, arguments));
    }

    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Pairs alternate key and value: map("index", 3) gives {index=3}.
        for (int index = 0; index < pairs.length; index += 2) map.put((String) pairs[index], pairs[index + 1]);
        return map;
    }

    public static NativePlaybackBridge bridge() {
        // Finds the plugin in the engine's bindings by its class and returns its bridge.
        return ((PlaybackPlugin) EngineCache.registry.bindings.plugins.get(PlaybackPlugin.class)).bridge;
    }

    public static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONArray names = ((JSONObject) json).names();
            for (int index = 0; names != null && index < names.length(); index++) {
                map.put(names.getString(index), plain(((JSONObject) json).get(names.getString(index))));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < ((JSONArray) json).length(); index++) {
                list.add(plain(((JSONArray) json).get(index)));
            }
            return list;
        }
        // JSONObject.NULL becomes null. Other leaves, such as numbers and strings, pass through as
        // org.json parsed them, so {"tags":[1,null]} becomes a map with tags [1, null].
        return json == JSONObject.NULL ? null : json;
    }

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Events events = new Events();
        // Listening before the first call captures every event the calls send.
        EngineCache.registry.messenger.listen("shortdrama/playback_native/events", events);
        String file = System.getProperty("calls");
        // Without -Dcalls, only the capabilities call runs.
        List<String> lines = file == null || file.isEmpty()
                ? Collections.singletonList("shortdrama/playback_native capabilities")
                : Files.readAllLines(Paths.get(file));
        for (String line : lines) {
            // Splits into at most a channel, a method and the rest, so JSON arguments may contain
            // spaces: a b {"x": 1} gives three parts.
            String[] parts = line.trim().split("\\s+", 3);
            // Blank lines and lines starting with # are skipped.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            Object arguments = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println(parts[0] + " " + parts[1] + " -> " + call(parts[0], parts[1], arguments));
            // Events are printed after the answer and then cleared, so each one belongs to the
            // call above it.
            for (Object event : events.received) System.out.println("event " + event);
            events.received.clear();
        }
    }
}
