// Stand-in for the Corona engine (not available here): the running CoronaActivity and the
// plugins' runtime listeners.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();
    static CoronaActivity activity;

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }

    /** The running CoronaActivity, or null when none runs. */
    public static CoronaActivity getCoronaActivity() {
        return activity;
    }
}
