// Stand-in for the Corona engine's Lua helpers (not available here): listener references and
// events, on the stand-in LuaState.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

public class CoronaLua {
    /** The reference that points at nothing. */
    public static final int REFNIL = -1;

    /** True for a function, or for a table that has a field named eventName. */
    public static boolean isListener(LuaState L, int index, String eventName) {
        Object value = L.toJavaObject(index, Object.class);
        return value instanceof JavaFunction || value instanceof Map && ((Map<?, ?>) value).get(eventName) != null;
    }

    public static int newRef(LuaState L, int index) {
        return L.ref(L.toJavaObject(index, Object.class));
    }

    public static void deleteRef(LuaState L, int reference) {
        L.unref(reference);
    }

    /** Pushes an event table whose name field is eventName. */
    public static void newEvent(LuaState L, String eventName) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", eventName);
        L.pushJavaObject(event);
    }

    /**
     * Pops the event on top and calls the referenced listener with it: a function directly, a table
     * through its field named after the event, with the table as the first argument. With nothing
     * referenced the event is dropped.
     */
    public static void dispatchEvent(LuaState L, int reference, int nresults) {
        Map<?, ?> event = L.toJavaObject(-1, Map.class);
        L.pop(1);
        Object listener = L.getRef(reference);
        if (listener instanceof Map) {
            L.pushJavaObject(((Map<?, ?>) listener).get(event.get("name")));
            L.pushJavaObject(listener);
            L.pushJavaObject(event);
            L.call(2, nresults);
        } else if (listener != null) {
            L.pushJavaObject(listener);
            L.pushJavaObject(event);
            L.call(1, nresults);
        }
    }
}
