// Stand-in for the Corona engine (not available here): work queued to run against the runtime.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
