/*
 * Runs one card payment, refund or last-transaction lookup for a Lua script by handing a
 * pipe-delimited request to the payment app and sending the outcome back as Lua events. onCreate
 * reads the request and listener id from the launching intent, then LastTransaction or
 * DoTransaction starts the payment app with startActivityForResult. onActivityResult turns the
 * returned extras into a "2|result|total|cashback|tips|txId|message" string through
 * IntentDataToTransactionResult, which may also send a "1|..." print event holding receipt text.
 * DoFinalTransactionResult appends a JSON log, dispatches the event on the Corona runtime thread
 * and finishes. The activity's state is held in static fields, so all of it is shared by every
 * instance.
 */
package plugin.taponphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EftTransactionActivity extends AppCompatActivity
{
    private static final String LOG = "EftTransactionActivity";

    /**
     * Holds the text for a failed start or an ERROR result; the failure paths overwrite it, and
     * onCreate resets it only when it starts a new request.
     */
    static String strErrorToReturn = "";
    /**
     * Lua listener reference read from the launching intent; -1 when the extra is missing, and
     * captured by each event sent.
     */
    static int listenerID = -1;
    static CoronaActivity coronaActivity = null;
    /**
     * Limits onActivityResult to a single automatic last-transaction lookup after a result with no
     * data; cleared only before a new sale or refund.
     */
    static boolean didLastTransactionRetry = false;
    /**
     * Debug data gathered during one run (extras, split-bill flag, exceptions) and appended as
     * indented JSON to the final result string.
     */
    static JSONObject extendedLogInfo;
    static  JSONArray exceptions;

    //region LoggingAndErrors

    static int convDp = 2;

    public static void setCorona(CoronaActivity ca)
    {
        coronaActivity = ca;
    }

    /**
     * Records the exception class and message in the exceptions array so that they reach the Lua
     * side inside the final result's log.
     */
    private void storeException(Exception e)
    {
        JSONObject errorObj = new JSONObject();
        try {
            errorObj.put("Exception", e.getClass().getName());
            errorObj.put("Message", e.getMessage());

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        exceptions.put(errorObj);
    }

    /**
     * Queues the event on the Corona runtime dispatcher so that the Lua state is only touched from
     * the runtime thread; the listener id is copied now, not when the task runs, and nothing is
     * sent when no Corona activity exists.
     */
    public void SendTransactionEvent(final String name, final String msg)
    {
        final int listener = listenerID;

        if (CoronaEnvironment.getCoronaActivity() == null) return; // no runtime left to tell
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                CoronaLua.newEvent(L, name);
                L.pushString(msg);
                L.setField(-2, "message");
                try {
                    CoronaLua.dispatchEvent(L, listener, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the pipe string from separate values, then sends it and finishes through the string
     * overload.
     */
    public void DoFinalTransactionResult(int result, int totalCents, int cashBack, int totalTips,  String transactionId, String message)
    {
        DoFinalTransactionResult(PipeTransactionResult(result, totalCents, cashBack, totalTips, transactionId, message));
    }

    /** Sends the "2|..." result with the extended log appended, then finishes. */
    public void DoFinalTransactionResult(String resultStr)
    {
        String exceptionsLog = "";

        try {
            // The exceptions array is attached at send time, so it includes every exception stored
            // up to this point; if the JSON step fails, an empty log still follows the final pipe.
            extendedLogInfo.put("Exceptions", exceptions);
            exceptionsLog = extendedLogInfo.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        resultStr = resultStr + "|"+exceptionsLog;

        SendTransactionEvent(ICRTouchConstants.EVENT_NAME, resultStr);
        finish(); //dont wait for second back click
    }

    /**
     * Example: (1, 1000, 0, 150, "abc", "AUTH:123") gives "2|1|1000|0|150|abc|AUTH:123"; the
     * values are not escaped, so a pipe inside the message would shift the later fields.
     */
    public String PipeTransactionResult(int result, int totalCents, int cashBack, int totalTips,  String transactionId, String message)
    {
        return "2|" +
                result + "|" +
                totalCents + "|" +
                cashBack + "|" +
                totalTips + "|" +
                transactionId + "|" +
                message;
    }

    /**
     * Splits on every pipe and returns "" for an index past the end; split drops trailing empty
     * fields, so "3|500||" has only two entries.
     */
    private String GetValue(int index, String message) {
        String[] ss = message.split("\\|");
        if (ss.length > index)
            return ss[index];
        else
            return "";
    }

    /**
     * Converts text to integer minor units: "" becomes 0, "250" becomes 250, and "12.34" becomes
     * round(12.34 × 100) = 1234; text matching neither pattern, such as "-5" or "1,50", also gives
     * 0, and an overflow is stored as an exception and gives 0.
     */
    private  int GetIntegerFromString(String str) {
        try{
            if (isNullOrEmpty(str)) {
                return 0;
            } else if (isIntegerString(str)) {
                return Integer.valueOf(str);
            } else if (isDecimalString(str)) {
                Double d = Double.valueOf(str);
                return (int) Math.round(d * Math.pow(10, convDp));
            }
        }catch (Exception e) {
            storeException(e);
        }

        return 0;
    }

    private static boolean isIntegerString(String input){
        if (input == null) return false;
        // Digits only, with no sign, so negative numbers do not match.
        return input.matches("[0-9]+");
    }

    private static boolean isDecimalString(String input){
        if (input == null) return false;
        // Needs digits on both sides of a single dot, so ".5" and "5." do not match.
        return input.matches("[0-9]+[.][0-9]+");
    }

    private static boolean isNullOrEmpty(String s)
    {
        return ( s == null ? true :  s.isEmpty());
    }

    /**
     * Scales minor units down by convDp: 1150 becomes 11.5, formatted as "11.50" in the default
     * locale.
     */
    private static String formatIntToDp(int value)
    {
        Double d = new Double(value);
        d = d / Math.pow(10, convDp);

        return String.format("%."+convDp+"f", d);
    }

    //endregion

    //region INIT
    /**
     * Starts w input from lua script...
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both logs are replaced on every creation, including a recreation after a configuration
        // change.
        extendedLogInfo = new JSONObject();
        exceptions = new JSONArray();

        Intent intent = getIntent();

        String message = intent.getStringExtra("EFTMESSAGE");
        listenerID = intent.getIntExtra("EVENTLISTENER", -1);

        Log.i(LOG, "listenerID:"+listenerID);
        // Recreated: the request already went out, and its result comes to onActivityResult.
        if (savedInstanceState != null) return;
        // Default message for a start that fails without setting its own text, such as when no
        // Corona activity exists.
        strErrorToReturn = "Failed to start transaction";

        boolean success = false;

        // Field 0 is the operation code; only the reprint code takes a different path, and any
        // other value, including an empty or unreadable field (read as 0), is treated as a sale or
        // refund.
        if (GetIntegerFromString(GetValue(0, message)) == ICRTouchConstants.EFTLOCALAPP_OP_REPRINT /* LAST TRANS REQ*/) {
            success = LastTransaction();
        } else {
            // A new payment may use the single retry again.
            didLastTransactionRetry = false;
            success = DoTransaction(message);
        }


        // Result code 2 with zero amounts reports the start failure at once, and the activity
        // finishes without waiting for a result.
        if (!success) DoFinalTransactionResult(2,0,0,0,"0",  strErrorToReturn);
    }

    //endregion

    public boolean LastTransaction() {
        // Requests the payment app's last transaction; its answer arrives in onActivityResult with
        // the same request code as a payment, so both are handled by the same code.
        Log.i(LOG, "LastTransaction");
        if (CoronaEnvironment.getCoronaActivity() == null) { // Makes sure lua is still in memory.
            Log.i(LOG, "No Lua Activity :( .. ");
            return false;
        }
        try {
            Intent i = new Intent(DojoConstants.ACTION_LAST_TX);
            startActivityForResult(i, DojoConstants.PAYMENT_REQUEST_CODE);
            return true;
        }
        catch (ActivityNotFoundException e) {
            Log.i(LOG, "No Activity? :(");
            strErrorToReturn = "Dojo not installed";
            return false;
        }
        catch (Exception e) {
            strErrorToReturn = "App Error:"+e.getMessage();
            storeException(e);
            return false;
        }
    }

    /**
     * Reads the request fields, checks them and starts a sale or refund; it returns false and sets
     * strErrorToReturn when parsing fails, the version is too low or the payment app cannot be
     * found.
     */
    public boolean DoTransaction(String message) {
        Log.i(LOG, "start transaction");
        if (CoronaEnvironment.getCoronaActivity() == null) { // Makes sure lua is still in memory.
            Log.i(LOG, "No Lua Activity :( .. ");
            return false;
        }



        try {

            // Field 1 must be a plain integer amount in minor units; an empty or decimal value
            // throws and fails the start.
            int totalCents = Integer.parseInt(GetValue(1,message));
            String orderRef = "";
            String operatorId = "";
            String idCardEnumId = GetValue(5,message);
            int idCardId = 0;
            // Fields 5 and 6 may be empty, but if they are present they must parse as integers or
            // the start fails.
            if (!"".equals(idCardEnumId)) {
                idCardId = Integer.parseInt(idCardEnumId);
            }
            String idHostEnumId = GetValue(6,message);
            int idHostId = 0;
            if (!"".equals(idHostEnumId)) {
                idHostId = Integer.parseInt(idHostEnumId);
            }
            String ptVersion = GetValue(8,message);
            // Field 8 is required: an empty value throws from parseInt, and any value below 1650
            // aborts with a version message.
            if(Integer.parseInt(ptVersion) <  1650)
            {
                throw new Exception("PT Version to old " + ptVersion);
            }
            orderRef = GetValue(9,message);

            operatorId = GetValue(10,message);
            // An empty operator field becomes "0".
            operatorId = ("".equals(operatorId) ? "0" : operatorId);

            String eftVersion = GetValue(11,message);


            Log.i(LOG, "amount is " + totalCents);

            boolean cardholderNotPresent = false;
            // Negative amounts are sent as a refund of the absolute amount
            String intent_type = (totalCents < 0 ? DojoConstants.ACTION_REFUND : DojoConstants.ACTION_SALE);
            if (totalCents < 0) totalCents = Math.abs(totalCents);

            Intent intent = new Intent(intent_type);
            intent.putExtra(DojoConstants.EXTRA_BASE_AMOUNT, totalCents); //Required (Integer)
            intent.putExtra(DojoConstants.EXTRA_CARDHOLDER_NOT_PRESENT, cardholderNotPresent);
            // The result is delivered to onActivityResult; returning true tells onCreate not to
            // report a failure.
            startActivityForResult(intent, DojoConstants.PAYMENT_REQUEST_CODE);
            return true;
        }catch (ActivityNotFoundException e) {
            Log.i(LOG, "No Activity? :(");
            strErrorToReturn = "Dojo not installed";
            return false;
        }catch (Exception e) {
            strErrorToReturn = "App Error:"+e.getMessage();
            storeException(e);
            return false;
        }
    }

    //region ON_ACTIVITY_RESULT

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is only logged, so sale, refund and last-transaction answers follow the
        // same path.
        Log.v(LOG, "onActivityResult() ---");
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG, "transaction result request " + requestCode);
        // When the Lua runtime is gone, the activity finishes without sending any event.
        if (CoronaEnvironment.getCoronaActivity() == null) { // Makes sure lua is still in memory.
            Log.i(LOG, "No Activity? :(");
            finish();
            return;
        }

        Bundle extras = (data != null ? data.getExtras() : null);

        if (extras == null) {
            Log.i(LOG, "null indent data!");
            // After one retry, or if the lookup cannot start, control falls through with null
            // extras, and the result reports ERROR with strErrorToReturn.
            if (!didLastTransactionRetry) {
                // Ask for the last transaction once when the result came back without data
                didLastTransactionRetry = LastTransaction();
                if (didLastTransactionRetry) {
                    return;
                }
            }
        }

        if (extras != null) {
            try {
                // A split bill returns one bundle per payment under the keys listed in the extras;
                // each bundle becomes its own result event.
                boolean splitBill = extras.getBoolean(DojoConstants.EXTRA_SPLIT_BILL, false);
                extendedLogInfo.put("SplitBill", splitBill);

                if (splitBill) {
                    //TODO Double check that this works right?
                    int paymentsMade = extras.getInt(DojoConstants.EXTRA_PAYMENTS_MADE, 0);
                    List<String> paymentKeys = extras.getStringArrayList(DojoConstants.EXTRA_PAYMENT_KEYS);

                    if (paymentsMade != 0 && paymentKeys != null && paymentKeys.size() != 0) {
                        // Each payment is sent through SendTransactionEvent, not
                        // DoFinalTransactionResult, so split-bill events carry no JSON log; a
                        // failing key is stored and the loop moves on.
                        for (String key : paymentKeys) {
                            try {
                                Log.i(LOG, "Key:" + key);
                                String intentData =IntentDataToTransactionResult(extras.getBundle(key));
                                SendTransactionEvent(ICRTouchConstants.EVENT_NAME, intentData);
                            }catch (Exception e) {
                                storeException(e);
                            }
                        }
                        finish();
                        return;
                    } else {
                        // With no payments made, a zero-amount result with a random transaction id
                        // reports the cancellation.
                        String intentData = PipeTransactionResult(0, 0, 0, 0, UUID.randomUUID().toString(), "Split Payment Cancelled");
                        SendTransactionEvent(ICRTouchConstants.EVENT_NAME, intentData);
                        finish();
                        return;
                    }

                }
            } catch (Exception e) {
                // An exception here falls through to the single-result path below, which reads the
                // same extras.
                storeException(e);
            }
        }

        // Reached for a normal result and for null extras when no retry was started.
        String intentData = IntentDataToTransactionResult(extras);
        DoFinalTransactionResult(intentData);
    }



    //endregion

    //region INTENT_HANDLING

   //region NICE HANDLER INTENT
    public String IntentDataToTransactionResult(Bundle extras)
    {
        //extras might be null!
        int transactionResult = 0;
        // Maps the payment app's extras to the pipe result: result 1 for authorised, 0 for
        // declined or cancelled, 2 for an error or empty status; amounts are in minor units and
        // negated for refunds. Except for TIMED_OUT, CANCELLED, UNSUCCESSFUL and ERROR, it also
        // sends a receipt print event before returning.
        int totalToReturn = 0;
        int refundTotal = 0;
        int totalTip = 0;
        String receiptToPrint = "";
        String msgToReturn = "";

        String saleStatus ="";
        String refundStatus ="";
        String transResult ="";
        String authCode = "";
        String payMethod = "";
        String cvmMethod = "";
        String schemeType = "";
        String appLabel = "";
        String appId = "";
        String txId = "";
        String amountBase ="";
        String amountTip = "";

        //Add debug data for client log.
        if (extras != null) {
            try {
                // The whole bundle goes into the debug log, alongside the per-key entries that
                // getDojoStringExtra adds.
                extendedLogInfo.put("intent", extras);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            saleStatus  = getDojoStringExtra(extras, DojoConstants.EXTRA_SALE_STATUS);
            refundStatus= getDojoStringExtra(extras, DojoConstants.EXTRA_REFUND_STATUS);

            transResult = getDojoStringExtra(extras, DojoConstants.EXTRA_TRANSACTION_RESULT);
            authCode    = getDojoStringExtra(extras, DojoConstants.EXTRA_AUTH_CODE);
            payMethod   = getDojoStringExtra(extras, DojoConstants.EXTRA_PAYMENT_METHOD);
            cvmMethod   = getDojoStringExtra(extras, DojoConstants.EXTRA_CARDHOLDER_VERIFICATION_METHOD);
            schemeType  = getDojoStringExtra(extras, DojoConstants.EXTRA_CARD_SCHEME);
            appLabel    = getDojoStringExtra(extras, DojoConstants.EXTRA_CARD_APPLICATION_LABEL);
            appId       = getDojoStringExtra(extras, DojoConstants.EXTRA_CARD_APPLICATION_ID);
            txId        = getDojoStringExtra(extras, DojoConstants.EXTRA_TRANSACTION_ID);
            amountBase  = getDojoStringExtra(extras, DojoConstants.EXTRA_BASE_AMOUNT);
            amountTip   = getDojoStringExtra(extras, DojoConstants.EXTRA_GRATUITY_AMOUNT);

        } else {
            // Null extras are handled as an ERROR status, so the message becomes strErrorToReturn.
            transResult = "ERROR";
            amountBase = "0";
            amountTip = "0";
        }


        //Get Transaction Status = transResultStr
        if (!isNullOrEmpty(transResult)) {
            // The default label comes first and has no break when the auth code is empty, so an
            // unknown status without an auth code falls into the failure cases and is reported as
            // result 0 with the status text.
            switch (transResult) {
                default:
                    // Unlisted results count as authorised when an auth code came back
                    if (!isNullOrEmpty(authCode)) {
                        totalToReturn = 0;
                        refundTotal = 0;
                        totalTip = 0;
                        transactionResult = 1;
                        msgToReturn = "AUTH:"+authCode;
                        break;
                    }
                case  "TIMED_OUT":// Transaction exceeded timeout period
                case  "VOID":// Transaction voided
                case  "DOJO_DEVAUTH_FAILED":// see 'kFailedContactingVSDCAS'
                case  "FAILED":// failed to start due to conditions: Bluetooth device not present, Incorrect setup, Device undergoing processing or update operation
                case  "CANCELLED":// Transaction cancelled by user
                case  "UNSUCCESSFUL":// Transaction Unsuccessful
                case  "DECLINED":// Transaction stopped decline
                    totalToReturn = 0;
                    refundTotal = 0;
                    totalTip = 0;
                    transactionResult = 0;
                    msgToReturn = transResult;
                    break;

                case  "AUTHORISED":   // Transaction successfully authorised (Visa full auth
                case  "SUCCESSFUL":// Transaction successfully made
                    refundTotal = 0;
                    totalTip = 0;
                    // A base amount sent as Integer 1000 reads as "1000", giving 1000; sent as
                    // Double 10.0, it reads as "10.00", also giving 1000.
                    totalToReturn = GetIntegerFromString(amountBase);
                    totalTip = GetIntegerFromString(amountTip);
                    transactionResult = 1;
                    //Add auth code //TODO include full auth codes in signature. !
                    msgToReturn = (isNullOrEmpty(authCode) ? transResult : "AUTH:"+authCode);
                    break;

                case "ERROR":    // Transaction failure due to other error
                {
                    totalToReturn = 0;
                    refundTotal = 0;
                    totalTip = 0;
                    transactionResult = 2;
                    // Sends the stored start error text, not anything from the payment app.
                    msgToReturn = strErrorToReturn;
                }
                break;
            }
        } else {
            // Reached when the status is missing or empty, including when the bundle had no status
            // key.
            transactionResult = 2;
            msgToReturn = "Empty Tx Result";
        }

        // Any non-empty refund status flips the signs: an authorised refund of 250 with no tip
        // returns total -250.
        if (refundStatus != null && refundStatus.length() > 0) {
            totalToReturn = 0 - totalToReturn;
            totalTip = 0 - totalTip;
            refundTotal = 0 - refundTotal;
        }

        //Add print result
        switch(transResult){
            case  "TIMED_OUT"://Transaction exceeded timeout period
            case  "CANCELLED"://Transaction cancelled by user
            case  "UNSUCCESSFUL"://Transaction Unsuccessful
            case  "ERROR":    // Transaction failure due to other error
            {
                //No need for a receipt...
                Log.i(LOG, "No Receipt");
                // These outcomes return without a print event.
                return PipeTransactionResult(transactionResult, totalToReturn, 0, totalTip, txId, msgToReturn);
            }


            case  "AUTHORISED":   // Transaction successfully authorised (Visa full auth
            case  "SUCCESSFUL":  // Transaction successfully made
            case  "VOID":
            case  "DECLINED":    // Transaction success declined by bank
                //Carry on!
                break;

            default:{
                // Any status outside both lists, including an empty status, FAILED and
                // DOJO_DEVAUTH_FAILED, gets a warning line at the top of the receipt.
                receiptToPrint += "* UNKNOWN TX RESULT *\n";
            } break;
        }

        //TODO HUMAN READABLE RECEIPT

        receiptToPrint += schemeType+" "+payMethod+"\n";
        // Example: total 1000 and tip 150 print 10.00, 1.50 and a total of 11.50, each
        // right-aligned in 10 characters; refunds have a negative tip and print only the total
        // line.
        if (totalTip > 0) {
            receiptToPrint += "Sale     " + String.format("%10s", formatIntToDp(totalToReturn)) +"\n";
            receiptToPrint += "Gratuity " + String.format("%10s", formatIntToDp(totalTip)) +"\n";
            receiptToPrint += "Sale Total " + String.format("%10s", formatIntToDp(totalToReturn + totalTip)) +"\n";
        } else {
            receiptToPrint += "Sale Total " + String.format("%10s", formatIntToDp(totalToReturn)) +"\n";
        }

        receiptToPrint += msgToReturn +"\n";

        //TODO Receipt Body
        receiptToPrint += appLabel+" "+appId+"\n";

        //TODO Footer
        if (!isNullOrEmpty(txId)) {
            receiptToPrint += "Tx:"+txId +"\n";
        }

        //Append cvm result
        if (!isNullOrEmpty(cvmMethod)) {
            receiptToPrint += "Cvm:"+cvmMethod+"\n";
        }

        // The print event is queued before the result string is returned, so Lua receives the
        // receipt before the transaction result.
        DoPrintEvent(receiptToPrint, true, 1 /* Allow Screen Print */, false);
        return PipeTransactionResult(transactionResult, totalToReturn, 0, totalTip, txId, msgToReturn);

    }
    //endregion


    //endregion

    public void DoPrintEvent(final String printMessage, final boolean allowScreenPrint, final int pageCount,  final boolean doBluetoothPrint )
    {
        // Header: "1|", then "011" or "010" for screen printing, the page count digit, the
        // Bluetooth flag and a run of zeros, then a newline and the receipt; the call above gives
        // "1|01110" followed by the zeros.
        final String msg = "1|" + //Event ID Print
                (allowScreenPrint ? "011" : "010") +
                ("" + pageCount) +
                (doBluetoothPrint ?  "1" : "0") +
                "00000000000000000000000000000000000\n" +

                printMessage;

        // Copied now, like in SendTransactionEvent, so the task uses the listener that was current
        // when it was queued.
        final int listener = listenerID;

        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                CoronaLua.newEvent(L, ICRTouchConstants.EVENT_NAME);
                L.pushString(msg);
                L.setField(-2, "message");
                try {
                    CoronaLua.dispatchEvent(L, listener, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    //region RECEIVE_TOOLS
    private String getDojoStringExtra(Bundle extras, String key) {
        // Reads one extra of any common type as text: Float and Double use convDp decimals,
        // booleans become "1" or "0", enums use toString and other types give "". A missing key
        // gives "" and is not logged; null extras throw inside the try, are stored and give "".
        String valueText = "";
        try {
            String dpFormat = "%." + convDp + "f";
            Object att = extras.get(key);

            if (att == null) {
                Log.v(LOG, key + " is null");
                return "";
            }
            else if (att instanceof String)  valueText = (String) att;
            else if (att instanceof Character) valueText = ((Character) att).toString();
            else if (att instanceof Integer) valueText = ((Integer) att).toString();
            else if (att instanceof Long)    valueText = ((Long) att).toString();
            else if (att instanceof Short)   valueText = ((Short) att).toString();
            else if (att instanceof Float)   valueText = String.format(dpFormat, ((Float) att));
            else if (att instanceof Double)  valueText = String.format(dpFormat, ((Double) att));
            else if (att instanceof Byte)    valueText = ((Byte) att).toString();
            else if (att instanceof Boolean) {
                if ((Boolean) att) valueText = "1";
                else valueText = "0";
            }
            else if (att instanceof Enum) valueText = ((Enum) att).toString();
            else {
                valueText = "";
            }

            // The debug log key drops the "com.dojo.extra." prefix and adds the value's type, so a
            // key "com.dojo.extra.X" holding an Integer is logged as "X(Integer)".
            String name = key.replace("com.dojo.extra.", "");
            name += "(" + att.getClass().getName().replace("java.lang.", "") + ")";

            extendedLogInfo.put(name,valueText);

            Log.v(LOG, name + "~" + valueText);
        } catch (Exception e ) {
            Log.i(LOG, "Failed to get " + key );
            storeException(e);
            e.printStackTrace();
        }
        return valueText;

    }

    /**
     * Overload for a whole Intent; the Intent itself must not be null.
     */
    private String getDojoStringExtra(Intent data, String key) {
        return getDojoStringExtra(data.getExtras(), key );
    }

    //endregion
}
