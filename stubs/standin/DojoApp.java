// Stand-in for the Dojo tap-on-phone app, a device's payment app that can't be had here. It
// answers plugin.taponphone's com.dojo.action requests (INIT, SALE, REFUND, LAST_TX) from the
// extras that they carry, with Dojo's extra names.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Random;
import java.util.UUID;

public class DojoApp extends Activity {
    private static final String EXTRA = "com.dojo.extra.";
    private static Bundle lastTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent reply = new Intent();
        switch (request.getAction()) {
            case "com.dojo.action.INIT": {
                String code = request.getStringExtra(EXTRA + "ACTIVATION_CODE");
                boolean activated = code != null && !code.isEmpty();
                reply.putExtra(EXTRA + "INIT_RESULT", activated);
                if (!activated) reply.putExtra(EXTRA + "INIT_RESULT_DETAIL", "No activation code");
                break;
            }
            case "com.dojo.action.SALE":
            case "com.dojo.action.REFUND":
                reply.putExtra(EXTRA + "TRANSACTION_RESULT", "SUCCESSFUL")
                        .putExtra(EXTRA + "BASE_AMOUNT", request.getIntExtra(EXTRA + "BASE_AMOUNT", 0))
                        .putExtra(EXTRA + "AUTH_CODE", String.format("%06d", new Random().nextInt(1000000)))
                        .putExtra(EXTRA + "TRANSACTION_ID", UUID.randomUUID().toString())
                        .putExtra(EXTRA + "CARD_SCHEME", "VISA")
                        .putExtra(EXTRA + "PAYMENT_METHOD", "CONTACTLESS");
                if (request.getAction().endsWith("REFUND")) reply.putExtra(EXTRA + "REFUND_STATUS", "SUCCESSFUL");
                lastTransaction = reply.getExtras();
                break;
            default: // LAST_TX: the last transaction again, or no data when there was none
                if (lastTransaction == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                reply.putExtras(lastTransaction);
        }
        setResult(RESULT_OK, reply);
        finish();
    }
}
