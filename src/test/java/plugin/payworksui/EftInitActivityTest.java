/*
 * Tests doEFTInit for this plugin: a command whose sixth field is Base64 of JSON merchant settings
 * opens an activity that stores them, and a fresh PayworksSetting on the application context reads
 * them back. Each run appends one eftInitEvent to the till's events, which build up across calls
 * in one test. The Base64 helper is also checked on its own.
 */
package plugin.payworksui;

import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import plugin.PluginTest;

public class EftInitActivityTest extends PluginTest {
    /** The merchant settings, without their closing brace. */
    static final String SETTINGS = "{\"payworksMerchantId\":\"MID42\",\"payworksMerchantSecret\":\"s3cret\","
            + "\"payworksPedFamily\":\"PAX\",\"payworksMode\":\"TEST\",\"payworksCurrency\":\"EUR\","
            + "\"payworksGratuityPrompts\":\"5,10\"";

    public EftInitActivityTest() {
        super("plugin.payworksui");
    }

    static String base64(String text) {
        // Uses the default charset; every text shown here is ASCII.
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /** Runs doEFTInit with the command, opens the activity that it starts, returns the events. */
    private List<String> init(String command) throws Exception {
        // open asserts that doEFTInit returned true and nil, so even a wrong command must still
        // start the activity, which reports the mistake as an event.
        open("doEFTInit", command);
        return till.events;
    }

    @Test
    public void doEFTInitSavesTheSettings() throws Exception {
        assertEquals(List.of("eftInitEvent=5|1|0|0|1|0|Settings Saved|0|0"),
                init("5|MID42|0|||" + base64(SETTINGS + "}")));
        PayworksSetting saved = new PayworksSetting(RuntimeEnvironment.getApplication());
        assertEquals(List.of("MID42", "s3cret", "PAX", "TEST", "EUR", "5,10"), List.of(saved.MerchantId,
                saved.MerchantSecret, saved.PedFamily, saved.Mode, saved.Currency, saved.GratuityPrompts));
    }

    @Test
    public void mistakesAreReported() throws Exception {
        // Command 4 is refused by the activity, not by doEFTInit.
        init("4|MID42|0|||" + base64(SETTINGS + "}"));
        // With no settings field the init fails with no merchant details.
        init("5|MID42|0");
        // Settings that lack a required key fail naming that key.
        init("5|MID42|0|||" + base64("{\"payworksMerchantId\":\"MID42\"}"));
        assertEquals(List.of("eftInitEvent=5|0|0|0|0|0|Invalid command 4 Expecting 5|0|0",
                "eftInitEvent=5|0|0|0|0|0|Init Failed: no merchant details provided.|0|0",
                "eftInitEvent=5|0|0|0|0|0|Init Failed: No value for payworksMerchantSecret|0|0"), till.events);
    }

    @Test
    public void doGratuityFallsBackToTheFlag() throws Exception {
        // With the third field 1 and no payworksDoGratuity, DoGratuity is true; an explicit false
        // in the settings wins over the flag.
        init("5|MID42|1|||" + base64(SETTINGS + "}"));
        assertEquals(true, new PayworksSetting(RuntimeEnvironment.getApplication()).DoGratuity);
        init("5|MID42|1|||" + base64(SETTINGS + ",\"payworksDoGratuity\":false}"));
        assertEquals(false, new PayworksSetting(RuntimeEnvironment.getApplication()).DoGratuity);
    }

    @Test
    public void base64DecodesPaddedText() {
        // Inputs with two and with one padding character.
        assertEquals("a", Base64Utils.decodeBase64("YQ=="));
        assertEquals("ab", Base64Utils.decodeBase64("YWI="));
    }
}
