package plugin.taponphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import plugin.PluginTest;

/**
 * Tests doEFTCommand for this plugin: the started activity sends a sale, refund or
 * last-transaction request, answered with extras like the payment app's. Results come as eftEvent
 * lines, some after a receipt print event, which results() shortens for comparison. Cases cover
 * cancelled answers retried once, split bills, unsuccessful and unlisted results, refunds, decimal
 * amounts and recreation.
 */
public class EftTransactionActivityTest extends PluginTest {
    private static final String SALE = "1|1250|0|1|0|1|1||1700|ORD1|7|2";

    public EftTransactionActivityTest() {
        super("plugin.taponphone");
    }

    /** Dojo's answer: a result, an auth code (none when null) and a transaction id. */
    private static Intent dojo(String result, String authCode, String transactionId) {
        Intent data = new Intent().putExtra(DojoConstants.EXTRA_TRANSACTION_RESULT, result)
                .putExtra(DojoConstants.EXTRA_TRANSACTION_ID, transactionId);
        // A null auth code leaves the extra out, so the activity sees it missing rather than
        // empty.
        return authCode == null ? data : data.putExtra(DojoConstants.EXTRA_AUTH_CODE, authCode);
    }

    /** Runs doEFTCommand and answers the activity's request to Dojo with data; returns the request. */
    private Intent pay(String command, Intent data) throws Exception {
        return answer(open("doEFTCommand", command), Activity.RESULT_OK, data);
    }

    /** The events, a print as "print" and a result without its log. */
    private List<String> results() {
        // A print becomes "print" and a result is cut at its first "|{", dropping the log:
        // "eftEvent=2|1|700|0|0|T2|AUTH:A2|{...}" becomes "eftEvent=2|1|700|0|0|T2|AUTH:A2".
        return till.events.stream().map(e -> e.startsWith("eftEvent=1|") ? "print" : e.split("\\|\\{")[0])
                .collect(Collectors.toList());
    }

    @Test
    public void saleReportsTheReceiptAndResult() throws Exception {
        // Integer amounts 1250 and 100 print as 12.50 and 1.00, with the total 13.50.
        Intent request = pay(SALE, dojo("SUCCESSFUL", "A1", "T1").putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 1250)
                .putExtra(DojoConstants.EXTRA_GRATUITY_AMOUNT, 100).putExtra(DojoConstants.EXTRA_CARD_SCHEME, "VISA")
                .putExtra(DojoConstants.EXTRA_PAYMENT_METHOD, "CONTACTLESS"));
        assertEquals(DojoConstants.ACTION_SALE, request.getAction());
        assertEquals(1250, request.getIntExtra(DojoConstants.EXTRA_BASE_AMOUNT, 0));
        assertEquals("eftEvent=1|01110" + "0".repeat(35) + "\nVISA CONTACTLESS\nSale          12.50\n"
                + "Gratuity       1.00\nSale Total      13.50\nAUTH:A1\n \nTx:T1\n", till.events.get(0));
        assertTrue(till.events.get(1), till.events.get(1).startsWith("eftEvent=2|1|1250|0|100|T1|AUTH:A1|{"));
        assertEquals(2, till.events.size());
    }

    @Test
    public void lastTransactionIsReported() throws Exception {
        Intent request = pay("3", dojo("SUCCESSFUL", "A2", "T2").putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 700));
        assertEquals(DojoConstants.ACTION_LAST_TX, request.getAction());
        assertEquals(List.of("print", "eftEvent=2|1|700|0|0|T2|AUTH:A2"), results());
    }

    @Test
    public void noDataAsksForTheLastTransactionOnce() throws Exception {
        Activity activity = open("doEFTCommand", SALE);
        // A cancelled answer without data makes the same activity ask once for the last
        // transaction, answered next.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(DojoConstants.ACTION_LAST_TX, answer(activity, Activity.RESULT_OK,
                dojo("SUCCESSFUL", "A3", "T3").putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 1250)).getAction());
        activity = open("doEFTCommand", SALE);
        answer(activity, Activity.RESULT_CANCELED, null);
        // When both answers are cancelled no third request follows, and status 2 is reported with
        // an empty id.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertNull(till.next());
        assertEquals(List.of("print", "eftEvent=2|1|1250|0|0|T3|AUTH:A3",
                "eftEvent=2|2|0|0|0||Failed to start transaction"), results());
    }

    @Test
    public void splitBillReportsEachPayment() throws Exception {
        // Each listed key names an extra that holds one payment's bundle; each payment gets its
        // own print and result.
        pay(SALE, new Intent().putExtra(DojoConstants.EXTRA_SPLIT_BILL, true)
                .putExtra(DojoConstants.EXTRA_PAYMENTS_MADE, 2)
                .putStringArrayListExtra(DojoConstants.EXTRA_PAYMENT_KEYS, new ArrayList<>(List.of("k1", "k2")))
                .putExtra("k1", dojo("SUCCESSFUL", "A1", "T1").putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 600).getExtras())
                .putExtra("k2", dojo("SUCCESSFUL", "A2", "T2").putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 650).getExtras()));
        // A split bill with no payments is reported as cancelled, with a generated id.
        pay(SALE, new Intent().putExtra(DojoConstants.EXTRA_SPLIT_BILL, true));
        List<String> results = results();
        assertEquals(List.of("print", "eftEvent=2|1|600|0|0|T1|AUTH:A1", "print", "eftEvent=2|1|650|0|0|T2|AUTH:A2"),
                results.subList(0, 4));
        assertTrue(results.get(4), results.get(4).matches("eftEvent=2\\|0\\|0\\|0\\|0\\|[-0-9a-f]{36}\\|Split Payment Cancelled"));
        assertEquals(5, results.size());
    }

    @Test
    public void unsuccessfulResultsPayNothing() throws Exception {
        pay(SALE, dojo("DECLINED", null, "T1").putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 1250));
        pay(SALE, dojo("CANCELLED", null, "T2"));
        pay(SALE, dojo("ERROR", "A3", "T3"));
        pay(SALE, dojo("TIMED_OUT", "A4", "T4"));
        // ERROR gives status 2 even with an auth code; the other names give status 0 and the name
        // as text.
        assertEquals(List.of("print", "eftEvent=2|0|0|0|0|T1|DECLINED", "eftEvent=2|0|0|0|0|T2|CANCELLED",
                "eftEvent=2|2|0|0|0|T3|Failed to start transaction", "eftEvent=2|0|0|0|0|T4|TIMED_OUT"), results());
    }

    @Test
    public void withoutCoronaTheActivityFinishes() throws Exception {
        call("doEFTCommand", SALE);
        till.stop();
        assertTrue(till.nextActivity().isFinishing());
    }

    @Test
    public void aRecreatedSaleAsksOnce() throws Exception {
        Intent request = answer(recreated("doEFTCommand", SALE), Activity.RESULT_OK,
                dojo("SUCCESSFUL", "A8", "T8").putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 1250));
        assertEquals(DojoConstants.ACTION_SALE, request.getAction());
        assertNull(till.next());
        assertEquals(List.of("print", "eftEvent=2|1|1250|0|0|T8|AUTH:A8"), results());
    }

    @Test
    public void unlistedResultWithAnAuthCodeIsAuthorised() throws Exception {
        // The print carries an unknown-result marker, and the reported amount is 0 though the
        // reply gives 1250.
        pay(SALE, dojo("PARTIAL", "A5", "T5").putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 1250));
        assertTrue(till.events.get(0), till.events.get(0).contains("\n* UNKNOWN TX RESULT *\n"));
        assertEquals(List.of("print", "eftEvent=2|1|0|0|0|T5|AUTH:A5"), results());
    }

    @Test
    public void negativeAmountIsRefunded() throws Exception {
        // Amount -500 makes a refund request for 500; base and gratuity come back negated, -500
        // and -50.
        Intent request = pay("1|-500|0|1|0|1|1||1700|ORD1|7|2", dojo("SUCCESSFUL", "A6", "T6")
                .putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 500).putExtra(DojoConstants.EXTRA_GRATUITY_AMOUNT, 50)
                .putExtra(DojoConstants.EXTRA_REFUND_STATUS, "SUCCESSFUL"));
        assertEquals(DojoConstants.ACTION_REFUND, request.getAction());
        assertEquals(500, request.getIntExtra(DojoConstants.EXTRA_BASE_AMOUNT, 0));
        assertEquals(List.of("print", "eftEvent=2|1|-500|0|-50|T6|AUTH:A6"), results());
    }

    @Test
    public void decimalAmountIsInPence() throws Exception {
        // A double 19.99 is reported as 1999.
        pay(SALE, dojo("SUCCESSFUL", "A7", "T7").putExtra(DojoConstants.EXTRA_BASE_AMOUNT, 19.99));
        assertEquals(List.of("print", "eftEvent=2|1|1999|0|0|T7|AUTH:A7"), results());
    }
}
