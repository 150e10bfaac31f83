/*
 * Shared cases that run against each plugin's LuaLoader through a subclass, which supplies the
 * plugin, its message for doEFTCommand with no CoronaActivity, and a way to reach its loader's
 * dispatchEvent. Each case starts after PluginTest has required the plugin and called init with
 * the till's recording listener, so till.events holds only what that listener received.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** What both plugins' LuaLoader do alike. */
public abstract class LuaLoaderRules extends PluginTest {
    /**
     * The second value doEFTCommand returns once the CoronaActivity is gone; the plugins word it
     * differently.
     */
    private final String noActivity;

    protected LuaLoaderRules(String plugin, String noActivity) {
        super(plugin);
        this.noActivity = noActivity;
    }

    /** The plugin's LuaLoader.dispatchEvent. */
    protected abstract void dispatchEvent(String message);

    @Test
    public void requireRegistersTheLibrary() {
        // Index 1 holds the table that require returned in SampleTill.start; its keys must be
        // exactly these three, so an extra or missing function fails.
        assertEquals(Set.of("init", "doEFTInit", "doEFTCommand"), till.L.toJavaObject(1, Map.class).keySet());
    }

    @Test
    public void initKeepsTheListenerUntilExit() {
        dispatchEvent("hello");
        // idle runs the waiting tasks, so any delivery queued by dispatchEvent happens before the
        // next step.
        till.idle();
        // A string is no listener, so this init must leave the earlier listener in place; the next
        // event still arrives.
        call("init", "not a listener");
        dispatchEvent("still here");
        till.idle();
        ((CoronaRuntimeListener) till.loader).onExiting(CoronaEnvironment.getCoronaActivity().getRuntime());
        dispatchEvent("gone");
        till.idle();
        assertEquals(List.of("eftEvent=hello", "eftEvent=still here"), till.events);
    }

    @Test
    public void anotherCommandNumberIsUnsupported() {
        assertArrayEquals(new Object[] {false, "unsupported command2"}, call("doEFTCommand", "2|1250"));
    }

    @Test
    public void badCommandsStartNothing() {
        assertArrayEquals(new Object[] {null, "empty command"}, call("doEFTCommand", ""));
        assertArrayEquals(new Object[] {null, "empty command"}, call("doEFTInit", ""));
        assertArrayEquals(new Object[] {null, "empty init code"}, call("doEFTInit", "|ACT1"));
        // An empty command number is reported as 0.
        assertArrayEquals(new Object[] {false, "unsupported command0"}, call("doEFTCommand", "|1250"));
        // A number that fails to parse gives nil with the parse error text, where an unsupported
        // number gives false.
        assertArrayEquals(new Object[] {null, "AppError:For input string: \"x\""}, call("doEFTCommand", "x|1250"));
        assertNull(till.next());
    }

    @Test
    public void nothingStartsWithoutACoronaActivity() {
        // The destroyed CoronaActivity clears CoronaEnvironment, so PluginTest's exit does not
        // stop the till a second time.
        till.stop();
        assertArrayEquals(new Object[] {false, noActivity}, call("doEFTCommand", "1|1250"));
        assertArrayEquals(new Object[] {null, "no activity"}, call("doEFTInit", "5|ACT1"));
    }
}
