// Stand-in for the Corona engine (not available here): the activity that hosts the runtime.
// Creating it starts the runtime; destroying it tells each runtime listener that it is exiting.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
    private CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher dispatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = new CoronaRuntime();
        dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        CoronaEnvironment.activity = this;
    }

    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onExiting(runtime);
        }
        if (CoronaEnvironment.activity == this) {
            CoronaEnvironment.activity = null;
        }
        super.onDestroy();
    }

    public CoronaRuntime getRuntime() {
        return runtime;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return dispatcher;
    }
}
