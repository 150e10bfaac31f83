package plugin.payworksui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import plugin.PluginTest;

/**
 * Tests doEFTCommand for this plugin: the activity it starts sends one request for a result, which
 * the test answers with a RESULT extra of JSON. The assertions check the request's action and DATA
 * JSON, the eftEvent lines the listener receives, and that a recreated activity asks only once.
 * The sale case first runs doEFTInit so that the saved merchant settings reach the request.
 */
public class EftTransactionActivityTest extends PluginTest {
    /**
     * The tail of each result event: a JSON object with an empty Exceptions list.
     */
    private static final String LOG = "|{\n  \"Exceptions\": []\n}";

    public EftTransactionActivityTest() {
        super("plugin.payworksui");
    }

    private static Intent reply(String json) {
        // The reply's JSON travels in the RESULT extra.
        return new Intent().putExtra("RESULT", json);
    }

    @Test
    public void saleSendsTheSavedSettingsAndReportsTheReply() throws Exception {
        open("doEFTInit", "5|MID42|1|||" + EftInitActivityTest.base64(EftInitActivityTest.SETTINGS + "}"));
        // Trace: from the command's 1250, 100, 50, 1700, LIC and BILL the DATA gets Amount,
        // CashBack, Gratuity, VID, License and BillData, while MerchantId, MerchantSecret,
        // Currency and DoGratuity come from the settings saved just above.
        Intent request = answer(open("doEFTCommand", "1|1250|100|7|50|3|9||1700|LIC|GB|0|BILL"), Activity.RESULT_OK,
                reply("{\"TransactionResult\":\"1\",\"Total\":\"1250\",\"CashBack\":\"100\",\"Gratuity\":\"50\","
                        + "\"txId\":\"T1\",\"DisplayMessage\":\"APPROVED\",\"CustomerReceipt\":\"RECEIPT\"}"));
        assertEquals("com.icrtouch.action.SALE", request.getAction());
        JSONObject data = new JSONObject(request.getStringExtra("DATA"));
        assertEquals(List.of("1250", "100", "50", "1700", "LIC", "BILL", "MID42", "s3cret", "EUR", true),
                List.of(data.get("Amount"), data.get("CashBack"), data.get("Gratuity"), data.get("VID"),
                        data.get("License"), data.get("BillData"), data.get("MerchantId"),
                        data.get("MerchantSecret"), data.get("Currency"), data.get("DoGratuity")));
        // A print event carrying CustomerReceipt after a newline comes before the result event.
        assertEquals(List.of("eftInitEvent=5|1|0|0|1|0|Settings Saved|0|0",
                "eftEvent=1|01111" + "0".repeat(35) + "\nRECEIPT",
                "eftEvent=2|1|1250|100|50|T1|APPROVED" + LOG), till.events);
        String encoded = EftInitActivityTest.base64(EftInitActivityTest.SETTINGS + "}");
        // No log line may hold the merchant secret, nor the encoded settings that carry it.
        ShadowLog.getLogs().forEach(log -> assertFalse(log.msg, log.msg.contains("s3cret") || log.msg.contains(encoded)));
    }

    @Test
    public void aRecreatedSaleAsksOnce() throws Exception {
        // The activity is recreated as on rotation; the replacement must not send a second
        // request.
        Intent request = answer(recreated("doEFTCommand", "1|1250|0|1|0|1|1||1700"), Activity.RESULT_OK,
                reply("{\"TransactionResult\":\"1\",\"Total\":\"1250\",\"txId\":\"T3\",\"DisplayMessage\":\"OK\"}"));
        assertEquals("com.icrtouch.action.SALE", request.getAction());
        assertNull(till.next());
        assertEquals(List.of("eftEvent=2|1|1250|0|0|T3|OK" + LOG), till.events);
    }

    @Test
    public void lastSaleReportsTheReply() throws Exception {
        // Command 3 sends the last-sale action; the reported 700 comes from the reply's Total, not
        // the command's 0.
        Intent request = answer(open("doEFTCommand", "3|0|0|1|0|1|1||1700"), Activity.RESULT_OK,
                reply("{\"TransactionResult\":\"0\",\"Total\":\"700\",\"txId\":\"T2\",\"DisplayMessage\":\"DECLINED\"}"));
        assertEquals("com.icrtouch.action.LASTSALE", request.getAction());
        assertEquals(List.of("eftEvent=2|0|700|0|0|T2|DECLINED" + LOG), till.events);
    }

    @Test
    public void noResultGivesStatusTwo() throws Exception {
        // A cancelled answer without data gives status 2 and a generated 36-character id of hex
        // digits and dashes.
        answer(open("doEFTCommand", "1|1250|0|1|0|1|1||1700"), Activity.RESULT_CANCELED, null);
        assertEquals(1, till.events.size());
        assertTrue(till.events.get(0), till.events.get(0).matches("eftEvent=2\\|2\\|0\\|0\\|0\\|[-0-9a-f]{36}\\|" + "\\Q" + LOG + "\\E"));
    }

    @Test
    public void oldPtVersionFailsToStart() throws Exception {
        // Version 1649 is refused: no request follows, and the event's id starts with FAIL and its
        // message names the version.
        open("doEFTCommand", "1|1250|0|1|0|1|1||1649");
        till.idle();
        assertNull(till.next());
        assertTrue(till.events.get(0), till.events.get(0).matches("(?s)eftEvent=2\\|2\\|0\\|0\\|0\\|FAIL[-0-9a-f]{36}"
                + "\\|App Error:PT Version to old 1649\\|.*PT Version to old 1649.*"));
    }
}
