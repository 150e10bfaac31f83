// Stand-in for the Corona engine (not available here): runs queued tasks against the runtime on
// the main thread, after the code that sent them has returned.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    public void send(final CoronaRuntimeTask task) {
        handler.post(() -> task.executeUsing(runtime));
    }
}
