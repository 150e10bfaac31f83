/*
 * Saves Payworks merchant settings sent from Lua and reports back to the Lua listener. onCreate
 * reads the pipe-delimited message and the listener id from the launching intent. DoEFTInit checks
 * the command, decodes the Base64 JSON in field 5 with Base64Utils and saves it through
 * PayworksSetting. DoInitResult then queues an eftInitEvent on the Corona runtime and finishes the
 * activity. The static strMessageToReturn carries the status text from DoEFTInit to DoInitResult,
 * and listenerID selects the Lua callback.
 */
package plugin.payworksui;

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

import org.json.JSONObject;

public class EftInitActivity extends AppCompatActivity {

    static CoronaActivity coronaActivity = null;
    /**
     * Set from the EVENTLISTENER extra, or -1 when that extra is absent; DoInitResult captures it
     * when queuing the event.
     */
    static int listenerID = -1;
    /**
     * Status text written on each exit path of DoEFTInit and sent as field 6 of the reply.
     */
    static String strMessageToReturn = "";

    private PayworksSetting settings;

    public static void setCorona(CoronaActivity activity) {
        coronaActivity = activity;
    }

    /**
     * Field 2 of the message; it is used only when the JSON has no payworksDoGratuity key.
     */
    private boolean bDoGratuity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent i = getIntent();
        String msg = i.getStringExtra("EFTMESSAGE");
        listenerID = i.getIntExtra("EVENTLISTENER", -1);

        Log.i("EftInitActivity", "listenerID:" + listenerID);

        settings = new PayworksSetting(this);

        strMessageToReturn = "Failed to start transaction";

        if (! DoEFTInit(msg)) {
        // there was an error, log and return to lua
            Log.i("EftInitActivity", "DoEFTInit return false");
            // On failure both the saved and the success flags are 0; DoInitResult also finishes
            // the activity, so the return ends onCreate.
            DoInitResult(false, false, strMessageToReturn);
            return;
        }

        Log.i("EftInitActivity", "DoEFTInit return true");

        // Replaces the "Init Settings saved" text set by DoEFTInit before the reply is built.
        strMessageToReturn = "Settings Saved";
        DoInitResult(true, true, strMessageToReturn);

    }


    /**
     * Handle the lua init command. If valid, read the merchant details from the extra info and save them
     * as the Payworks settings, otherwise set the error message to return.
     */
    public boolean DoEFTInit(String msg) throws ActivityNotFoundException {
        Log.i("EftInitActivity", "DoEFTInit");

        // Without a Corona activity init fails at once, and DoInitResult then finishes without
        // sending anything.
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (null == activity) {
            strMessageToReturn = "No Corona Activity? :(";
            Log.i("EftInitActivity", "No Activity? :(");
            return false;
        }

        try {
            setCorona(activity);

            String szCommandNumber = GetValue(0, msg);  // make sure is init.
            Log.i("EftInitActivity", "szCommandNumber:" + szCommandNumber);
            // Field 0 must be exactly the text "5", the same value as
            // ICRTouchConstants.EFTLOCALAPP_OP_CHECKFORUPDATES; because the compare is on strings,
            // "05" is rejected.
            if (!szCommandNumber.equals(String.valueOf(5))) {
                strMessageToReturn = "Invalid command " + szCommandNumber + " Expecting " + Integer.toString(5);
                return false;
            }

            // A successful JSON parse overwrites this with payworksMerchantId, and every path
            // without JSON returns before save, so this value is never saved on its own.
            settings.MerchantId = GetValue(1, msg);
            bDoGratuity = "1".equals(GetValue(2,msg));
            GetValue(3,msg);
            GetValue(4,msg);
            String szExtraInfo = GetValue(5,msg); // base64 encoded json with the merchant details

                    // An empty field 5 fails init, and so does a message with fewer than six
                    // fields.
                    if ((szExtraInfo != null) && (!szExtraInfo.equals("")))
                    {

                        try {
                            Log.v("EftInitActivity", "szExtraInfo length:"+  szExtraInfo.length());
                            String jsonString = Base64Utils.decodeBase64(szExtraInfo);
                            Log.v("EftInitActivity", "szExtraInfo jsonString length:"+  jsonString.length());
                            // getString and getBoolean throw JSONException on a missing key, which
                            // the catch below turns into a failure. That makes payworksMerchantId,
                            // payworksMerchantSecret, payworksPedFamily, payworksMode,
                            // payworksCurrency and payworksGratuityPrompts all required.
                            JSONObject settingsObj = new JSONObject(jsonString);

                            settings.MerchantId = settingsObj.getString("payworksMerchantId");
                            settings.MerchantSecret = settingsObj.getString("payworksMerchantSecret");
                            settings.PedFamily = settingsObj.getString("payworksPedFamily");
                            settings.Mode = settingsObj.getString("payworksMode");
                            settings.Currency = settingsObj.getString("payworksCurrency");

                            if (settingsObj.has("payworksDoGratuity")) {
                                settings.DoGratuity = settingsObj.getBoolean("payworksDoGratuity");
                            } else {
                                settings.DoGratuity = bDoGratuity; // fall back to the flag passed in the message.
                            }

                            settings.GratuityPrompts = settingsObj.getString("payworksGratuityPrompts");


                        } catch (Exception ex) {
                            strMessageToReturn = "Init Failed: " + ex.getMessage();
                            return false;
                        }
                    }
                    else{
                        strMessageToReturn = "Init Failed: no merchant details provided.";
                        return false;
                    }

            // Only reached after the JSON was applied; a false return reports the settings' own
            // error text.
            if (!settings.save()) {
                strMessageToReturn = "Init Failed: " + settings.getErrors();
                return false;
            }

            Log.v("EftInitActivity", "Init Settings saved");
            strMessageToReturn = "Init Settings saved";
            return true;


        } catch (Exception ex) {
            strMessageToReturn = "Init Failed:" + ex.getMessage();
            return false;
        }

    }

    /**
     * Builds the fixed nine-field reply "5|saved|0|0|success|0|message|0|0"; a successful init
     * sends "5|1|0|0|1|0|Settings Saved|0|0". A '|' inside szMessage splits it into extra fields.
     */
    public void DoInitResult(boolean bSaved, boolean bSuccess, String szMessage) {

        String szSaved = "0";
        if (bSaved) {
            szSaved = "1";
        }

        String szSuccess = "0";
        if (bSuccess) {
            szSuccess = "1";
        }


        String szUpdated = "0";

        final String msg = String.valueOf(5) + '|' + szSaved + "|0|0|" + szSuccess + '|' + szUpdated + '|' + szMessage
                + "|0|0";

        // Copied into a final local for the task, which runs later on the runtime thread, after
        // another launch could have changed the static.
        final int icoronaListener = listenerID;

        Log.v("EftInitActivity", "DoInitResult:"+ msg);
        if (CoronaEnvironment.getCoronaActivity() == null) { finish(); return; } // no runtime left to tell
        // send only queues the task, and finish() below runs at once, so the event is delivered
        // after this activity has begun finishing.
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            public void executeUsing(CoronaRuntime runtime) {
                // Create a Lua table and pass it back to the Lua listener.
                Log.v("EftInitActivity", "Dispatching eftInitEvent");
                LuaState luaState = runtime.getLuaState();
                // newEvent leaves the event table on top of the stack; pushing the string moves
                // the table to -2, which setField uses to store the string as "message".
                CoronaLua.newEvent(luaState, ICRTouchConstants.EVENT_NAME_INIT);
                luaState.pushString(msg);
                luaState.setField(-2, "message");

                try {

                    // Calls the Lua listener referenced by the captured id with the event table;
                    // an error is only logged and is not reported back.
                    CoronaLua.dispatchEvent(luaState, icoronaListener, 0);
                     }
                   catch (Exception ex)
                    {
                        Log.v("EftInitActivity", "Exception instigating lua event " + ex.getMessage());
                        ex.printStackTrace();
                    }

                    }

        });



        finish();


    }

    /**
     * Returns the iCounter-th '|'-separated field, or "" when there are fewer fields. The pipe is
     * escaped because split takes a regex, and split drops trailing empty strings, so "5|abc||"
     * yields two items and fields 2 and 3 both come back as "".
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

}
