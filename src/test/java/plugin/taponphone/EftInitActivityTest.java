/*
 * Tests doEFTInit for this plugin: the activity it starts sends an INIT request with the
 * activation code and a gratuity flag, which the test answers with a boolean init result and an
 * optional detail. Each answer yields one eftInitEvent. A wrong command number must send no
 * request, and without a CoronaActivity the activity finishes.
 */
package plugin.taponphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;

import plugin.PluginTest;

public class EftInitActivityTest extends PluginTest {
    public EftInitActivityTest() {
        super("plugin.taponphone");
    }

    /** Runs doEFTInit with the command and answers Dojo's INIT request with the reply. */
    private Intent init(String command, Intent reply) throws Exception {
        // Returns the request so that a test can check the extras sent.
        return answer(open("doEFTInit", command), Activity.RESULT_OK, reply);
    }

    private static Intent result(boolean initResult) {
        return new Intent().putExtra(DojoConstants.EXTRA_INIT_RESULT, initResult);
    }

    @Test
    public void doEFTInitActivatesDojo() throws Exception {
        // Command 5, code ACT1, flag 1: the request carries ACT1 and true.
        Intent request = init("5|ACT1|1", result(true));
        assertEquals(DojoConstants.ACTION_INIT, request.getAction());
        assertEquals("ACT1", request.getStringExtra(DojoConstants.EXTRA_ACTIVATION_CODE));
        assertEquals(true, request.getBooleanExtra(DojoConstants.EXTRA_GRATUITY_ACCEPTED, false));
        assertEquals(List.of("eftInitEvent=5|1|0|0|1|0|OK|0|0"), till.events);
    }

    @Test
    public void failedInitReportsItsDetail() throws Exception {
        init("5|ACT1|1", result(false).putExtra(DojoConstants.EXTRA_INIT_RESULT_DETAIL, "Bad code"));
        // Without a detail extra the failure falls back to UNKNOWN ERROR.
        init("5|ACT1|1", result(false));
        assertEquals(List.of("eftInitEvent=5|0|0|0|1|0|Bad code|0|0", "eftInitEvent=5|0|0|0|1|0|UNKNOWN ERROR|0|0"),
                till.events);
    }

    @Test
    public void gratuityZeroIsNotAccepted() throws Exception {
        Intent request = init("5|ACT1|0", result(true));
        // The default of true makes a missing extra fail this check as well as a true one.
        assertEquals(false, request.getBooleanExtra(DojoConstants.EXTRA_GRATUITY_ACCEPTED, true));
        assertEquals(List.of("eftInitEvent=5|1|0|0|0|0|OK|0|0"), till.events);
    }

    @Test
    public void anotherCommandNumberIsInvalid() throws Exception {
        open("doEFTInit", "4|ACT1|1");
        // The activity reports the wrong number without sending a request.
        assertNull(till.next());
        assertEquals(List.of("eftInitEvent=5|0|0|0|0|0|Invalid command 4 Expecting 5|0|0"), till.events);
    }

    @Test
    public void withoutCoronaTheActivityFinishes() throws Exception {
        // The command is sent while the CoronaActivity runs, but the activity it starts is built
        // only after stop.
        call("doEFTInit", "5|ACT1|1");
        till.stop();
        assertTrue(till.nextActivity().isFinishing());
    }
}
