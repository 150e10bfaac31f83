package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ansca.corona.CoronaEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import sampletill.SampleTill;

/** A plugin required, with a recording listener passed to init, as the till does it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    protected final SampleTill till = new SampleTill();
    private final String plugin;

    protected PluginTest(String plugin) {
        this.plugin = plugin;
    }

    @Before
    public void requirePlugin() throws Exception {
        till.start(plugin);
    }

    @After
    public void exit() {
        if (CoronaEnvironment.getCoronaActivity() != null) till.stop();
    }

    /** Calls the Lua function with a string and returns its two values. */
    protected Object[] call(String function, String argument) {
        return till.call(function, argument);
    }

    /** Calls the function with a command that must start an activity; returns it as Android builds it. */
    protected Activity open(String function, String command) throws Exception {
        assertArrayEquals(new Object[] {true, null}, call(function, command));
        Activity activity = till.nextActivity();
        till.idle();
        return activity;
    }

    /** Calls the function, builds the activity that it starts and recreates it, as on a rotation; returns the new one. */
    protected Activity recreated(String function, String command) throws Exception {
        assertArrayEquals(new Object[] {true, null}, call(function, command));
        return SampleTill.controller(till.next().intent).setup().recreate().get();
    }

    /** The request that the activity started for a result, answered by the payment app with data. */
    protected Intent answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = till.next();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        till.idle();
        return request.intent;
    }
}
