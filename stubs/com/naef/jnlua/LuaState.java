// Stand-in for JNLua's LuaState, part of the Corona engine (not available here). No interpreter:
// a stack of Java values with Lua's indices (1 is the bottom of the current frame, -1 the top).
// A Lua table is a Map, nil is null, and a Lua function is a JavaFunction.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
    /** call's nresults for "keep every result". */
    public static final int MULTRET = -1;

    private final List<Object> stack = new ArrayList<>();
    private final Map<Integer, Object> registry = new HashMap<>();
    private int nextRef = 1;
    private int base = 0;

    /** Where index lies in the stack, -1 when it holds no value. */
    private int find(int index) {
        int position = index > 0 ? base + index - 1 : stack.size() + index;
        return position >= base && position < stack.size() ? position : -1;
    }

    private int position(int index) {
        int position = find(index);
        if (position < 0) {
            throw new IndexOutOfBoundsException("no stack value at index " + index);
        }
        return position;
    }

    private Object value(int index) {
        int position = find(index);
        return position < 0 ? null : stack.get(position);
    }

    public int getTop() {
        return stack.size() - base;
    }

    public void pop(int count) {
        for (int i = 0; i < count; i++) {
            stack.remove(position(-1));
        }
    }

    public void pushJavaObject(Object value) {
        stack.add(value);
    }

    public void pushString(String value) {
        stack.add(value);
    }

    public void pushBoolean(boolean value) {
        stack.add(value);
    }

    public void pushNil() {
        stack.add(null);
    }

    public <T> T toJavaObject(int index, Class<T> type) {
        return type.cast(value(index));
    }

    /** A string, or a number as a string; null for any other value. */
    public String toString(int index) {
        Object value = value(index);
        return value instanceof String || value instanceof Number ? value.toString() : null;
    }

    /** As toString, but raises an error, as Lua does, when the argument is not a string. */
    public String checkString(int index) {
        String value = toString(index);
        if (value == null) {
            Object other = value(index);
            throw new RuntimeException("bad argument #" + index + " (string expected, got "
                    + (other == null ? "nil" : other.getClass().getSimpleName()) + ")");
        }
        return value;
    }

    /** Pushes table[key] for the table at index. */
    @SuppressWarnings("unchecked")
    public void getField(int index, String key) {
        stack.add(((Map<String, Object>) stack.get(position(index))).get(key));
    }

    /** Pops the value on top into table[key] for the table at index. */
    @SuppressWarnings("unchecked")
    public void setField(int index, String key) {
        Map<String, Object> table = (Map<String, Object>) stack.get(position(index));
        Object value = stack.remove(position(-1));
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    /** Pushes a table of the functions under their names; nothing here reads Lua globals, so name is not kept. */
    public void register(String name, NamedJavaFunction[] functions) {
        Map<String, Object> library = new HashMap<>();
        for (NamedJavaFunction function : functions) {
            library.put(function.getName(), function);
        }
        stack.add(library);
    }

    /**
     * Calls the function below the nargs arguments on top, in a frame of its own. The function and
     * its arguments are replaced by nresults results (MULTRET: all of them), padded with nil.
     */
    public void call(int nargs, int nresults) {
        int functionPosition = position(-nargs - 1);
        JavaFunction function = (JavaFunction) stack.get(functionPosition);
        int callerBase = base;
        stack.remove(functionPosition);
        base = functionPosition;
        List<Object> results;
        try {
            int count = function.invoke(this);
            results = new ArrayList<>(stack.subList(stack.size() - count, stack.size()));
        } finally {
            stack.subList(functionPosition, stack.size()).clear();
            base = callerBase;
        }
        for (int i = 0; nresults == MULTRET ? i < results.size() : i < nresults; i++) {
            stack.add(i < results.size() ? results.get(i) : null);
        }
    }

    /** Keeps value in the registry and returns its reference. */
    public int ref(Object value) {
        registry.put(nextRef, value);
        return nextRef++;
    }

    /** The registry's value for reference, null when none. */
    public Object getRef(int reference) {
        return registry.get(reference);
    }

    public void unref(int reference) {
        registry.remove(reference);
    }
}
