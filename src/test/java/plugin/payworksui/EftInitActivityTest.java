package plugin.payworksui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.List;

import org.junit.Test;

import plugin.PluginTest;

public class EftInitActivityTest extends PluginTest {
    static final String SETTINGS = "{\"payworksMerchantId\":\"MID42\",\"payworksMerchantSecret\":\"s3cret\","
            + "\"payworksPedFamily\":\"PAX\",\"payworksMode\":\"TEST\",\"payworksCurrency\":\"EUR\","
            + "\"payworksGratuityPrompts\":\"5,10\"";

    public EftInitActivityTest() {
        super("plugin.payworksui");
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /** Runs doEFTInit with the command, opens the activity that it starts, returns the events. */
    private List<String> init(String command) throws Exception {
        assertArrayEquals(new Object[] {true, null}, call("doEFTInit", command));
        till.nextActivity();
        till.idle();
        return till.events;
    }

    @Test
    public void doEFTInitSavesTheSettings() throws Exception {
        assertEquals(List.of("eftInitEvent=5|1|0|0|1|0|Settings Saved|0|0"),
                init("5|MID42|0|||" + base64(SETTINGS + "}")));
    }
}
