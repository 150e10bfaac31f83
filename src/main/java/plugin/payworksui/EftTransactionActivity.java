/*
 * Runs a card sale or a last-transaction reprint through an external payment app and reports the
 * outcome to a Lua listener. onCreate reads the pipe-delimited EFTMESSAGE and the listener id.
 * LastTransaction or DoTransaction then turns the message, plus the public PayworksSetting fields,
 * into JSON and starts the payment activity for a result. onActivityResult parses the JSON reply,
 * may queue a receipt print event, and calls DoFinalTransactionResult, which sends one
 * pipe-delimited result carrying the exception log and finishes. The static exceptions and
 * extendedLogInfo are reset in each onCreate and filled by storeException until the result is
 * sent.
 */
package plugin.payworksui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EftTransactionActivity extends Activity {

    static CoronaActivity coronaActivity = null;
    static int listenerID = -1;
    /**
     * Error text set by the start paths and sent as the display message when starting fails.
     */
    static String strErrorToReturn = "";
    static boolean didLastTransactionRetry;


    /**
     * Intent actions that pick the sale or the last-sale screen in the payment app; each is also
     * sent as the ACTION extra.
     */
    static final String SALE_INTENT_ACTION = "com.icrtouch.action.SALE";
    static final String LASTSALE_INTENT_ACTION = "com.icrtouch.action.LASTSALE";
    /**
     * Decimal places assumed for amount strings: GetIntegerFromString turns "12.50" into 1250, and
     * formatIntToDp turns 1250 back into "12.50".
     */
    static int convDp = 2;

    static final int PAYMENT_REQUEST_CODE = 2001;

    static JSONObject extendedLogInfo;
    /**
     * Error log sent with the final result; storeException appends to it, so it must exist before
     * any conversion runs.
     */
    static JSONArray exceptions;

    public static void setCorona(CoronaActivity activity) {
        coronaActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Reset on each launch so the log sent with the result holds only this run's errors. It
        // must come before GetIntegerFromString or convertPipeToJson, which can append to it.
        extendedLogInfo = new JSONObject();
        exceptions = new JSONArray();

        Intent i = getIntent();
        String msg = i.getStringExtra("EFTMESSAGE");
        // Read before the recreation check so that a recreated activity still delivers its result
        // to the right Lua listener.
        listenerID = i.getIntExtra("EVENTLISTENER", -1);
        Log.i("EftTransactionActivity", "listenerID:" + listenerID);
        // Recreated: the request already went out, and its result comes to onActivityResult.
        if (savedInstanceState != null) return;
        boolean bDidSucceed = false;

        strErrorToReturn = "Failed to start transaction";
        // GetIntegerFromString maps an empty or non-numeric command to 0, so any command other
        // than 3 takes the sale path.
        String szCommandNumber = GetValue(0, msg);
        // command 3 asks for the last transaction
        if (GetIntegerFromString(szCommandNumber) == ICRTouchConstants.EFTLOCALAPP_OP_REPRINT) {
            bDidSucceed = LastTransaction(msg);
        } else {
            didLastTransactionRetry = false;
            bDidSucceed = DoTransaction(msg);
        }

        if (!bDidSucceed) {
            Log.i("EftTransactionActivity", "Doing failed start result.");
            // Status 2 with zero amounts; the "FAIL" prefix plus a random UUID gives every failed
            // start its own transaction id.
            DoFinalTransactionResult(2, 0,0,0, ("FAIL" + UUID.randomUUID().toString()), strErrorToReturn);
            finish();
        }
        else
        {
            // The activity stays open until the payment app returns through onActivityResult.
            Log.i("EftTransactionActivity", "Waiting for result.");
        }

    }


    /**
     * Maps message fields 1 to 6 and 8 to 12 to named keys. Field 7 is not read, and field 8 fills
     * both the version check and VID.
     */
    private JSONObject convertPipeToJson(String szMsg) throws Exception
    {
        JSONObject eftObj = new JSONObject();
        eftObj.put("Amount", GetValue(1, szMsg));
        eftObj.put("CashBack", GetValue(2, szMsg));
        eftObj.put("Consec", GetValue(3, szMsg));
        eftObj.put("Gratuity", GetValue(4, szMsg));
        eftObj.put("Tillnumber", GetValue(5, szMsg));
        eftObj.put("Site", GetValue(6, szMsg));

        // The PT version must be at least 1650.
        String szPtVersion = GetValue(8, szMsg); //version
        eftObj.put("VID", GetValue(8, szMsg)); //vid

        // parseInt throws NumberFormatException on an empty or non-numeric version, which the
        // callers report as "App Error:"; "1649" fails this check while "1650" passes.
        if (Integer.parseInt(szPtVersion) < 1650) {
            throw new Exception("PT Version to old " + szPtVersion);
        }

        eftObj.put("License", GetValue(9, szMsg)); //license
        eftObj.put("Country", GetValue(10, szMsg)); //country

        eftObj.put("Flag", GetValue(11, szMsg)); //flag
        eftObj.put("BillData", GetValue(12, szMsg)); //bill data

        // Each public field declared on PayworksSetting is copied into the request under its Java
        // name, such as MerchantId or Currency. getDeclaredFields lists only this class's own
        // fields, so inherited ones are not included.
        PayworksSetting settings = new PayworksSetting(this);

        // copy all public settings fields into the request
        for (Field field : settings.getClass().getDeclaredFields())
        {
            // Matches on the modifier text, so public static fields are copied as well.
            if (Modifier.toString(field.getModifiers()).contains("public"))
            {
                try
                {
                    eftObj.put(field.getName(), field.get(settings));
                }
                catch (Exception ex)
                {
                    // A field that cannot be read or stored is logged to the exceptions array and
                    // skipped, and the remaining fields are still copied.
                    storeException(ex);
                    Log.i("EftTransactionActivity", "Skip " + field.getName() + "|" + ex.getMessage());
                }
            }

        }

        return eftObj;
    }

    /**
     * Returns true once the last-sale request has been launched, leaving the activity open for the
     * reply; on false, strErrorToReturn explains the failure.
     */
    public boolean LastTransaction(String szMsg) {
        Log.i("EftTransactionActivity", "LastTransaction");

        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Without a Corona activity no result could be delivered, so the request is not sent and
        // onCreate reports its default "Failed to start transaction".
        if (null == activity) {
            Log.i("EftTransactionActivity", "No Lua Activity :( .. ");

            return false;
        }

        try {

            // Convert message into usefull json.
            JSONObject eftObj = convertPipeToJson(szMsg);
            Log.i("EftTransactionActivity", "Request fields:" + eftObj.names());

            Intent intent = new Intent(LASTSALE_INTENT_ACTION);
            intent.setType("text/plain");
            intent.putExtra("ACTION", LASTSALE_INTENT_ACTION);
            intent.putExtra("DATA", eftObj.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Log.i("EftTransactionActivity", "Starting payworks ui activity");

            // The reply arrives in onActivityResult; if no installed app handles this action, the
            // ActivityNotFoundException is caught below.
            startActivityForResult(intent, PAYMENT_REQUEST_CODE);
            return true;
        }
        catch (ActivityNotFoundException ex)
        {
            Log.i("EftTransactionActivity", "No Activity? :(");
            strErrorToReturn = "Dojo not installed";
            return false;
        }
        catch (Exception ex) {
            strErrorToReturn = "App Error:" + ex.getMessage();
            storeException(ex);
            return false;
        }

    }


    /**
     * Same flow as LastTransaction but with the sale action. It also catches NoClassDefFoundError,
     * which the Exception clause cannot catch because it is an Error.
     */
    public boolean DoTransaction(String msg)
    {
        Log.i("EftTransactionActivity", "start transaction");

        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Same precondition as in LastTransaction.
        if (null == activity) {
            Log.i("EftTransactionActivity", "No Lua Activity :( .. ");

            return false;
        }

        try {

            // Convert message into usefull json.
            JSONObject eftObj = convertPipeToJson(msg);
            Log.i("EftTransactionActivity", "Request fields:" + eftObj.names());

            Intent intent = new Intent(SALE_INTENT_ACTION);
            intent.setType("text/plain");
            intent.putExtra("ACTION", SALE_INTENT_ACTION);
            intent.putExtra("DATA", eftObj.toString());
            Log.i("EftTransactionActivity", "Starting payworks ui activity");

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivityForResult(intent, PAYMENT_REQUEST_CODE);
            return true;
        }
        catch (ActivityNotFoundException ex)
        {
            Log.i("EftTransactionActivity", "No Activity? :(");
            strErrorToReturn = "PayworksUI not installed";
            return false;
        }
        catch (NoClassDefFoundError ex)
        {
            Log.i("EftTransactionActivity", ex.toString());
            strErrorToReturn = "App Error (noclass):" + ex.getMessage();
            return false;
        }
        catch (Exception ex)
        {
            strErrorToReturn = "App Error:" + ex.getMessage();
            storeException(ex);
            Log.i("EftTransactionActivity", ex.toString());
            return false;
        }
        finally {
            Log.i("EftTransactionActivity", "finally hit");
        }

    }


    /**
     * Every reply, including a cancelled one with no data, ends in a single
     * DoFinalTransactionResult call, because all parsing errors are caught inside.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("Plugin onActivityResult", "onActivityResult ");

        // Defaults used when data or RESULT is missing or the reply cannot be parsed: status 2,
        // zero amounts, a fresh random txId and an empty message.
        int transactionResult = 2;
        int amount = 0;
        int cashback = 0;
        int gratuity = 0;
        String txId = UUID.randomUUID().toString();
        String displayMessage = "";

        Log.i("Plugin onActivityResult", "requestCode " + requestCode);
        Bundle bundle = data != null ? data.getExtras() : null;
        Log.i("Plugin onActivityResult", "bundle  " + bundle);
        String szResult = bundle != null ? bundle.getString("RESULT") : null;

        if (szResult != null) {
            try {

                Log.i("Plugin onActivityResult", "szResult:" + szResult);

                // Each key is optional and read with getString. If parsing fails partway, keys
                // read before the failure keep their values and the rest keep the defaults.
                JSONObject replyObj = new JSONObject(szResult);
                if(replyObj.has("TransactionResult"))
                    transactionResult = stringToInt(replyObj.getString("TransactionResult"));
                if(replyObj.has("Total"))
                    amount = stringToInt(replyObj.getString("Total"));
                if(replyObj.has("CashBack"))
                     cashback = stringToInt(replyObj.getString("CashBack"));
                if(replyObj.has("Gratuity"))
                     gratuity = stringToInt(replyObj.getString("Gratuity"));

                if(replyObj.has("DisplayMessage"))
                    displayMessage = replyObj.getString("DisplayMessage");
                if(replyObj.has("txId"))
                    txId = replyObj.getString("txId");

                // GetAnyExceptions
                if (replyObj.has("Exception")) {
                    // Exception text reported by the payment app is added to the log under the
                    // label "App Exception".
                    storeException(replyObj.getString("Exception"));

                }

                if (replyObj.has("CustomerReceipt")) {
                    // The receipt print event is queued before the final result event is queued
                    // below.
                    DoPrintEvent(replyObj.getString("CustomerReceipt"), true, 1, true);
                    Thread.sleep(10);
                }

            } catch (Exception ex) {
                storeException(ex);
                Log.i("Plugin onActivityResult", ex.toString());
            }
        }
        else
        {
            Log.i("Plugin onActivityResult", "RESULT was empty");
        }

        Log.i("Plugin onActivityResult", "call DoFinalTransactionResult");
        DoFinalTransactionResult(transactionResult, amount, cashback, gratuity, txId, displayMessage);

    }

    /**
     * Accepts whole numbers only: "1000" gives 1000, while "10.00", "" or a value beyond int range
     * throws NumberFormatException and gives 0.
     */
    private int stringToInt(String sstring)
    {
        int value = 0;

        try
        {
            value = Integer.valueOf(sstring);
        }
        catch (NumberFormatException nfe)
        {
            // not a number, fall back to 0
        }

        return value;

    }


    /**
     * Appends the JSON log, {"Exceptions": [...]}, as the last '|' field, indented with line
     * breaks by toString(2). If the log cannot be built, the message ends with a bare '|'.
     */
    public void DoFinalTransactionResult(int iStatus, int iAmount, int iCashBack, int iGratuity, String txId, String displayMessage)
    {
        String szMessage = PipeTransactionResult(iStatus, iAmount, iCashBack, iGratuity, txId, displayMessage);
        String szExtended = "";
        try {
            extendedLogInfo.put("Exceptions", exceptions);
            szExtended = extendedLogInfo.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        szMessage += "|"+ szExtended;

        Log.i("Plugin onActivityResult", szMessage);
        SendTransactionEvent(ICRTouchConstants.EVENT_NAME, szMessage);

        finish();
    }

    /**
     * The leading 2 is a fixed message type, the same value as
     * ICRTouchConstants.COPYDATA_EFTRESULT. For status 0, amount 1000 and no cashback or gratuity
     * it gives "2|0|1000|0|0|<txId>|<message>"; a '|' inside displayMessage adds fields.
     */
    public String PipeTransactionResult(int iStatus, int iAmount, int iCashBack, int iGratuity, String txId, String displayMessage)
    {

        String szResult = "2|" + iStatus + "|" + iAmount + "|" + iCashBack + "|" + iGratuity + "|" + txId + "|" + displayMessage ;

        return szResult;

    }

    /**
     * Returns without sending when no Corona activity exists; callers still finish the activity
     * themselves.
     */
    public void SendTransactionEvent(final String eftEventName, final String eftEventData) {

        // Captured now because the task runs later on the Corona runtime thread.
        final int icoronaListener = listenerID;

        if (CoronaEnvironment.getCoronaActivity() == null) return; // no runtime left to tell
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            public void executeUsing(CoronaRuntime runtime) {
                // Create a Lua table and pass it back to the Lua listener.

                LuaState luaState = runtime.getLuaState();
                CoronaLua.newEvent(luaState, eftEventName);
                luaState.pushString(eftEventData);
                luaState.setField(-2, "message");

                try {
                    CoronaLua.dispatchEvent(luaState, icoronaListener, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }



            }

        });

    }


    public void DoPrintEvent(final String receiptString, boolean toCustomer, int printerType, boolean cutPaper) {
        // The header is "011" for a customer copy or "010" otherwise, then printerType, then 1 or
        // 0 for the paper cut, then zeros and a newline; the call in onActivityResult starts with
        // "01111". The leading "1|" is the same value as ICRTouchConstants.COPYDATA_PRINTERDATA.
        String szheader = (toCustomer ? "011" : "010") + printerType;
        String szbaseOffset = (cutPaper ? szheader + "1" : szheader + "0") + "00000000000000000000000000000000000" + "\n"; // header flags followed by zeroed offsets.
        final String printMessage = "1|" + szbaseOffset + receiptString;

        final int icoronaListener = listenerID;


        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            public void executeUsing(CoronaRuntime runtime) {
                // Create a Lua table and pass it back to the Lua listener.
                LuaState luaState = runtime.getLuaState();
                CoronaLua.newEvent(luaState, ICRTouchConstants.EVENT_NAME);
                luaState.pushString(printMessage);
                luaState.setField(-2, "message");

                try {
                    CoronaLua.dispatchEvent(luaState, icoronaListener, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }




            }

        });

    }


    /**
     * Records the exception's class name and message; exceptions must already have been created in
     * onCreate.
     */
    private void storeException(Exception ex) {
        JSONObject errorObj = new JSONObject();
        try {
            errorObj.put("Exception", ex.getClass().getName());
            errorObj.put("Message", ex.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        exceptions.put(errorObj);
    }

    /**
     * Used for exception text that arrives as a string from the payment app.
     */
    private void storeException(String errorMsg) {
        JSONObject errorObj = new JSONObject();
        try {
            errorObj.put("Exception", "App Exception");
            errorObj.put("Message", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        exceptions.put(errorObj);
    }

    /**
     * Returns field iCounter of the '|'-split message, or "" when it is absent. split drops
     * trailing empty strings, so any field after the last non-empty one also reads as "".
     */
    private String GetValue(int iCounter, String szContent) {

        String szRetVal = "";
        String[] szItems = szContent.split("\\|");
        if (szItems.length > iCounter)  //check. ensure we dont get index out of bounds and crash.
        {
            szRetVal = szItems[iCounter];

        }
        return szRetVal;
    }



    /**
     * Empty gives 0 and "3" gives 3. A decimal is scaled by 10^convDp and truncated, so "12.50"
     * gives 1250 and "12.125" gives 1212. A sign, spaces or an exponent match neither pattern and
     * return 0. A digit string beyond int range throws, is logged and returns 0.
     */
    private int GetIntegerFromString(String szValue) {
        try
        {
            if (isNullOrEmpty(szValue)) {
                return 0;
            }
            else if (isIntegerString(szValue)) {
                return  Integer.valueOf(szValue);
            }
            else if (isDecimalString(szValue)) {
                return (int)(Double.valueOf(szValue) * Math.pow(10, convDp));
            }
        }
        catch (Exception ex)
        {
            storeException(ex);
        }

        return 0;
    }

    private static boolean isIntegerString(String szValue) {
        // At least one digit and nothing else, so a sign is not accepted.
        return (szValue != null && szValue.matches("[0-9]+"));
    }

    private static boolean isDecimalString(String szValue) {
        // Requires digits on both sides of the dot, so ".5" and "5." are rejected.
        return (szValue != null && szValue.matches("[0-9]+[.][0-9]+"));
    }

    private static boolean isNullOrEmpty(String szValue) {
         return szValue == null || szValue.isEmpty();
    }

    private static String formatIntToDp (int iValue)
    {
        // Reverse of the decimal case in GetIntegerFromString: 1250 with convDp 2 formats with two
        // decimals as 12.50, using the default locale's separator.
        Double dValue = new Double(iValue) / Math.pow(10, convDp);
        return String.format("%." + convDp + "f", dValue);

    }

}
