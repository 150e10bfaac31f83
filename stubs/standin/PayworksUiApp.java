// Stand-in for the Payworks UI app, a device's payment app that can't be had here. It answers
// plugin.payworksui's com.icrtouch.action.SALE and LASTSALE requests from the JSON that they carry
// in DATA, with a JSON reply in RESULT.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PayworksUiApp extends Activity {
    private static String lastSale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String reply;
        try {
            if ("com.icrtouch.action.LASTSALE".equals(getIntent().getAction())) {
                reply = lastSale != null ? lastSale : failure("No last sale");
            } else {
                reply = lastSale = sale(new JSONObject(getIntent().getStringExtra("DATA")));
            }
        } catch (JSONException e) {
            reply = failure("Bad request: " + e.getMessage());
        }
        setResult(RESULT_OK, new Intent().putExtra("RESULT", reply));
        finish();
    }

    /** Approved when the request names a merchant, declined when it does not. */
    private static String sale(JSONObject request) throws JSONException {
        String merchant = request.optString("MerchantId");
        if (merchant.isEmpty()) {
            return new JSONObject().put("TransactionResult", "0")
                    .put("DisplayMessage", "DECLINED: no merchant set up").toString();
        }
        String txId = UUID.randomUUID().toString();
        String receipt = "SALE " + request.optString("Currency") + " " + request.getString("Amount") + "\n"
                + "Merchant " + merchant + " (" + request.optString("Mode") + ")\n"
                + "Tx " + txId + "\nAPPROVED\n";
        return new JSONObject().put("TransactionResult", "1")
                .put("Total", request.getString("Amount"))
                .put("CashBack", request.optString("CashBack", "0"))
                .put("Gratuity", request.optString("Gratuity", "0"))
                .put("txId", txId)
                .put("DisplayMessage", "APPROVED")
                .put("CustomerReceipt", receipt).toString();
    }

    private static String failure(String message) {
        return "{\"TransactionResult\":\"2\",\"DisplayMessage\":" + JSONObject.quote(message) + "}";
    }
}
