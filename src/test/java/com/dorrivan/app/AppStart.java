package com.dorrivan.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import unnamed.PlatformResult;

/**
 * The start: launches MainActivity as the host does, then plays the Dart side. Each line of the
 * file named by -Dcalls is "channel method {json arguments}"; each answer and event is printed.
 * Run by name only: mvn -q test -Dtest=AppStart -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStart {
    /** What the Dart side receives for one call. */
    public static final class Answer implements PlatformResult {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            return !answered ? "no answer" : notImplemented ? "not implemented"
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
    }

    /** Sends a call, runs the main looper and waits up to five seconds for background answers. */
    public static Answer call(String channel, String method, Object arguments) throws InterruptedException {
        Answer answer = new Answer();
        EngineCache.registry.messenger.invokeMethod(channel, method, arguments, answer);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answer.answered) break;
        }
        return answer;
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
        return json == JSONObject.NULL ? null : json;
    }

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Events events = new Events();
        EngineCache.registry.messenger.listen("shortdrama/playback_native/events", events);
        String file = System.getProperty("calls");
        List<String> lines = file == null || file.isEmpty()
                ? Collections.singletonList("shortdrama/playback_native capabilities")
                : Files.readAllLines(Paths.get(file));
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            Object arguments = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println(parts[0] + " " + parts[1] + " -> " + call(parts[0], parts[1], arguments));
            for (Object event : events.received) System.out.println("event " + event);
            events.received.clear();
        }
    }
}
