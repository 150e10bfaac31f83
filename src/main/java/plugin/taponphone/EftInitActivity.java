/*
 * Runs one initialisation request against an external payment app and reports the outcome to Lua.
 * onCreate reads the pipe-separated command and listener reference from its intent, and DoEFTInit
 * checks the command and starts the external init activity for a result. onActivityResult turns
 * the returned extras into a status text. DoInitResult then builds a nine-field reply, queues a
 * Lua event carrying it on the Corona runtime thread and finishes the activity. The listener and
 * reply text are static, so all instances share them.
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

public class EftInitActivity extends AppCompatActivity {

    static CoronaActivity coronaActivity;
    public static void setCorona(CoronaActivity activity){
        coronaActivity = activity;
    }

    /**
     * Set from each launching intent's EVENTLISTENER extra; -1 if the extra is absent.
     */
    static int listenerID = -1;
    /**
     * Reset in onCreate, so a result that arrives with no data still carries "Failed to start
     * transaction".
     */
    static String strMessageToReturn = "";
    /**
     * Set by DoEFTInit and echoed back in the reply as the gratuity-accepted field.
     */
    private boolean bDoGratuity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //read in the intent
        Intent intent = getIntent();
        String szCommand = intent.getStringExtra("EFTMESSAGE");
        listenerID = intent.getIntExtra("EVENTLISTENER", -1);
        Log.i("EftInitActivity", "listenerID:" + listenerID);
        strMessageToReturn = "Failed to start transaction";
        // On failure the reply is sent (while the runtime is there) and the activity finishes at
        // once. On success the reply waits for onActivityResult.
        if (!DoEFTInit(szCommand))
        {
            DoInitResult(false,false, strMessageToReturn);
        }
    }

    public boolean DoEFTInit(String szCommand) throws ActivityNotFoundException
    {
        Log.i("EftInitActivity", "DoEFTInit");

        if (CoronaEnvironment.getCoronaActivity() == null)
        {
            Log.i("EftInitActivity", "No Activity? :(");
            return false; // can't do!
        }

        // For example "5|ABC123|0" gives activation code ABC123 with gratuity off. "5|ABC123" has
        // no field 2, so GetValue returns "" and gratuity stays on.
        String szCommandNumber = GetValue( 0, szCommand );
        Log.i("EftInitActivity", "szCommandNumber:"+ szCommandNumber);

        // command 5 is the init command
        if (szCommandNumber.equals(String.valueOf(5)))
        {
            String szActivationCode = GetValue( 1, szCommand );
            String szGratuity = GetValue( 2, szCommand );
            Log.i("EftInitActivity", "Code:" + szActivationCode + "  Gratuity:" + szGratuity);

            bDoGratuity = true;
            // Only the exact text "0" turns gratuity off; an empty or any other value leaves it
            // on.
            if ("0".equals(szGratuity))
            {
                bDoGratuity = false;
            }

            Intent intent = new Intent(DojoConstants.ACTION_INIT);
            intent.putExtra(DojoConstants.EXTRA_GRATUITY_ACCEPTED, bDoGratuity);
            intent.putExtra(DojoConstants.EXTRA_ACTIVATION_CODE, szActivationCode);

            try
            {
                Log.i("EftInitActivity", "doing startActivityForResult");
                // Returns true at once; the outcome arrives asynchronously in onActivityResult
                // with this request code.
                startActivityForResult(intent, DojoConstants.PAYMENT_INIT_CODE);
                return true;
            }
            catch (ActivityNotFoundException a)
            {
                // This text is what onCreate sends in the failure reply.
                strMessageToReturn = "Dojo not installed";
                return false;
            }
        }
        else
        {
            // For example a command starting with 7 gives "Invalid command 7 Expecting 5".
            strMessageToReturn = "Invalid command " + szCommandNumber + " Expecting "+ Integer.toString(5);
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("EftInitActivity", "onActivityResult called");
        super.onActivityResult(requestCode, resultCode, data);

        // Without a runtime no event can be sent, so the activity only closes.
        if (CoronaEnvironment.getCoronaActivity() == null)
        {
            Log.i("EftInitActivity", "No CoronaActivity at result? :(");
            finish();
            return; // can't do!
        }

        String msgResult ="";
        boolean initResult = false;
        // When no data comes back, initResult stays false and the text set in onCreate is
        // reported.
        if (data != null) {

            try {
                // Each extra is read in its own try, so a failure reading one does not stop the
                // other from being read.
                initResult = data.getBooleanExtra(DojoConstants.EXTRA_INIT_RESULT, false);
                Log.v("EftInitActivity", "onActivityResult() initResult:" + initResult);
            }
            catch (Exception ex)
            {
                Log.v("EftInitActivity", "Get EXTRA_INIT_RESULT Exception " + ex.getMessage());
                ex.printStackTrace();
            }

            try {
                msgResult = data.getStringExtra(DojoConstants.EXTRA_INIT_RESULT_DETAIL);
                Log.v("EftInitActivity", "onActivityResult() msgResult:" + msgResult);
            }
            catch (Exception ex)
            {
                Log.v("EftInitActivity", "Get EXTRA_INIT_RESULT_DETAIL Exception " + ex.getMessage());
                ex.printStackTrace();
            }

            // A detail text from the external app takes priority; without one, the result flag
            // selects "OK" or "UNKNOWN ERROR".
            if (msgResult == null || msgResult.isEmpty())
            {
                Log.v("EftInitActivity", "msgResult was empty");
                if(initResult)
                {
                    strMessageToReturn = "OK";
                }
                else
                {
                    strMessageToReturn = "UNKNOWN ERROR";
                }
            }
            else
            {
                Log.v("EftInitActivity", msgResult);
                strMessageToReturn = msgResult;
            }
        }
        DoInitResult(initResult, bDoGratuity, strMessageToReturn);
    }

    /**
     * For example, success with gratuity and info "OK" gives "5|1|0|0|1|0|OK|0|0". A failure
     * without gratuity gives "5|0|0|0|0|0|<info>|0|0", so both branches produce the same nine
     * fields.
     */
    public void DoInitResult( boolean bResult, boolean bGratuity, String szInfo)
    {
        // Reply format: 5|result|amount|gratuity|gratuityAccepted|paymentMethod|info|0|0

        String szMessage = "5|";

        if (!bResult)
        {
            szMessage = szMessage + "0|"; //transaction result
            szMessage = szMessage + "0|0|";
        }
        else
        {
            szMessage = szMessage + "1|";  //transaction result
            szMessage = szMessage + "0|"; //amount
            szMessage = szMessage + "0|"; //gratuity
        }
        if (bGratuity)
        {
            szMessage = szMessage + "1|"; //gratuity accepted
        }
        else
        {
            szMessage = szMessage + "0|"; //gratuity not accepted
        }

        szMessage = szMessage + "0|"; //payment method - not used
        szMessage = szMessage + szInfo + "|"; //error info
        szMessage = szMessage + "0|"; // transaction ID - not used
        szMessage = szMessage + "0"; // APID - not used

        // Final copies are captured because the task runs later on the runtime thread, and a later
        // onCreate may overwrite the static listenerID.
        final String eftMessage = szMessage;
        final int listener = listenerID;

        Log.v("EftInitActivity", "DoInitResult:" + eftMessage);
        if (CoronaEnvironment.getCoronaActivity() == null) { finish(); return; } // no runtime left to tell
        CoronaEnvironment
                .getCoronaActivity()
                .getRuntimeTaskDispatcher()
                .send( new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        Log.v("EftInitActivity", "Dispatching eftInitEvent");
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent( L, ICRTouchConstants.EVENT_NAME_INIT );
                        L.pushString(eftMessage);
                        L.setField(-2, "message");
                        try {
                            CoronaLua.dispatchEvent(L, listener, 0);
                        }
                        catch(Exception e ){
                            Log.v("EftInitActivity", "Exception instigating lua event " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                });
        // The activity closes right after queueing; the task holds its own copies and does not
        // need the activity.
        finish();
    }


    // Helper function
    private String GetValue( int i, String fromstring )
    {
        // Behaves like the loader's helper: an escaped pipe for the regex split, with trailing
        // empty fields dropped by split and reported as "".
        String[] data= fromstring.split("\\|");
        if (data.length > i)
        {
            return data[i];
        }
        else
        {
            return "";
        }
    }


}
