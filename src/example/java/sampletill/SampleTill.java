package sampletill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.DojoApp;
import standin.PayworksUiApp;

/**
 * The start: a till that does the Corona engine's part and no more, under Robolectric. Run it as
 * mvn -q test -Dtest=SampleTill -Dplugin=plugin.taponphone -Dcalls='doEFTInit=5|ACT123|1;doEFTCommand=...'
 * It starts a CoronaActivity, requires the plugin, passes a printing listener to init, makes each
 * call, and routes the activities that the plugin starts, and their payment-app requests, as
 * Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleTill {
    /** Each event that the listener received, as "name=message". */
    public final List<String> events = new ArrayList<>();
    public JavaFunction loader;
    public LuaState L;
    private ActivityController<CoronaActivity> corona;

    @Test
    public void run() throws Exception {
        String plugin = System.getProperty("plugin");
        if (plugin == null) {
            System.out.println("usage: -Dplugin=plugin.payworksui|plugin.taponphone -Dcalls='doEFTInit=...;doEFTCommand=...'");
            return;
        }
        start(plugin);
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isEmpty()) continue;
            String[] nameAndArgument = call.split("=", 2);
            Object[] returned = call(nameAndArgument[0], nameAndArgument.length > 1 ? nameAndArgument[1] : "");
            System.out.println(nameAndArgument[0] + " returned " + lua(returned[0]) + ", " + lua(returned[1]));
            route();
        }
        stop();
    }

    private static String lua(Object value) {
        return value == null ? "nil" : value.toString();
    }

    /** Starts a CoronaActivity, requires the plugin as Corona does and calls init with a printing listener. */
    public void start(String plugin) throws Exception {
        corona = Robolectric.buildActivity(CoronaActivity.class).setup();
        L = corona.get().getRuntime().getLuaState();
        loader = (JavaFunction) Class.forName(plugin + ".LuaLoader").getConstructor().newInstance();
        L.pushJavaObject(loader);
        L.pushString(plugin);
        L.call(1, 1);
        JavaFunction listener = state -> {
            state.getField(1, "name");
            state.getField(1, "message");
            events.add(state.toString(-2) + "=" + state.toString(-1));
            System.out.println("event " + state.toString(-2) + ": " + state.toString(-1));
            return 0;
        };
        call("init", listener);
    }

    /** Calls the library's function with the arguments and returns what it returned. */
    public Object[] call(String function, Object... arguments) {
        int top = L.getTop();
        L.getField(1, function);
        for (Object argument : arguments) {
            L.pushJavaObject(argument);
        }
        L.call(arguments.length, LuaState.MULTRET);
        Object[] returned = new Object[L.getTop() - top];
        for (int i = 0; i < returned.length; i++) {
            returned[i] = L.toJavaObject(top + 1 + i, Object.class);
        }
        L.pop(returned.length);
        return returned;
    }

    /** The next activity started, by any activity, with its request code (-1 without a result). */
    public ShadowActivity.IntentForResult next() {
        return shadowOf(corona.get()).getNextStartedActivityForResult();
    }

    /** The activity that the plugin started next, built by Android from its intent. */
    public Activity nextActivity() throws ClassNotFoundException {
        return open(next().intent);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        return controller(intent).setup().get();
    }

    /** The activity that the intent names, for Android to build and drive. */
    public static ActivityController<? extends Activity> controller(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent);
    }

    /**
     * Hands each activity that the plugin starts to Android, and each request that such an activity
     * starts for a result to the payment app, with the app's answer back to the activity that asked.
     */
    private void route() throws ClassNotFoundException {
        Activity asking = null;
        for (ShadowActivity.IntentForResult started = next(); started != null; started = next()) {
            Intent intent = started.intent;
            if (started.requestCode < 0) {
                asking = open(intent);
                continue;
            }
            Class<? extends Activity> app = intent.getAction().startsWith("com.dojo.") ? DojoApp.class : PayworksUiApp.class;
            ShadowActivity answer = shadowOf(Robolectric.buildActivity(app, new Intent(intent)).setup().get());
            shadowOf(asking).receiveResult(intent, answer.getResultCode(), answer.getResultIntent());
        }
        idle();
    }

    /** Runs the runtime tasks that are waiting, as the engine would. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the CoronaActivity, as the engine does on exit. */
    public void stop() {
        corona.pause().stop().destroy();
    }
}
