/*
 * Registers a Lua library of three functions with the Corona runtime and links them to Android
 * activities. A script first calls init with a listener, which is kept as a Lua registry reference
 * in fListener. doEFTInit and doEFTCommand then check a pipe-separated command string and start an
 * init or transaction activity, passing the string and that reference as intent extras. Results
 * arrive later as Lua events sent to the listener on the runtime thread, and the reference is
 * released when the runtime exits. Both command functions return two values: true and nil once an
 * activity is started, otherwise false or nil plus a message.
 */
package plugin.payworksui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Registry reference to the Lua listener stored by init, or -1 before any init. It is also
     * handed to started activities as the EVENTLISTENER extra so they can report back to the same
     * listener.
     */
    private int fListener = -1;
    public LuaLoader() {
        // Registering for lifecycle callbacks lets onExiting release the listener reference when
        // the runtime shuts down.
        CoronaEnvironment.addRuntimeListener(this);
    }


    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new InitWrapper(),
                new doEFTInitWrapper(),
                new doEFTCommandWrapper()
        };
        // Argument 1 is the library name that require passes to the loader.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);
        Log.i("LuaLoader", "Invoked " + libName);
        // Returning 1 makes the library table that register leaves on the stack the result of
        // require.
        return 1;
    }

    /**
     * Each wrapper binds one Lua-visible name to a method of the enclosing loader, so all three
     * share the same fListener.
     */
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return init( L );
        }
    }

    private class doEFTInitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "doEFTInit";
        }

        @Override
        public int invoke(LuaState L) {
            return processInit( L );
        }
    }

    private class doEFTCommandWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "doEFTCommand";
        }

        @Override
        public int invoke(LuaState L) {
            return processDoEFTCommand( L );
        }
    }


    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener );
        // Resets to the same "no listener" marker used before init.
        fListener = -1;
    }

    /**
     * Builds an event with a message field and sends it to the stored listener. The work is queued
     * through the runtime task dispatcher, so the Lua state is only touched inside executeUsing on
     * the runtime's own thread. Exceptions from dispatching are logged and not rethrown.
     */
    public void dispatchEvent(final String message ) {
        CoronaEnvironment
                .getCoronaActivity()
                .getRuntimeTaskDispatcher()
                .send( new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        Log.i("LuaLoader", "dispatchEvent eftEvent");
                        CoronaLua.newEvent( L, ICRTouchConstants.EVENT_NAME );
                        L.pushString(message);
                        L.setField(-2, "message");
                        try {
                            CoronaLua.dispatchEvent(L, fListener, 0);
                        }
                        catch (Exception e){
                            Log.i("LuaLoader", "dispatchEvent Exception " + e.getMessage());
                        }
                    }

                });
    }

    public int init( LuaState L ) {
        Log.i("LuaLoader", "init()");
        // The listener must be the first Lua argument; any other value leaves the current
        // reference in place.
        int listenerIndex = 1;
        if (CoronaLua.isListener( L, listenerIndex, ICRTouchConstants.EVENT_NAME ) ) {
            CoronaLua.deleteRef( L, fListener ); // release the listener of an earlier init
            fListener = CoronaLua.newRef( L, listenerIndex );
        }
        return 0;
    }

    public int processDoEFTCommand(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if(activity == null) {
            L.pushBoolean(false);
            L.pushString("no Sampletill activity");
            return 2;
        }
        String szCommand = L.checkString(1);
        if (szCommand == null) {
            L.pushNil();
            L.pushString("no command");
            return 2;
        }
        if (szCommand.isEmpty()) { L.pushNil(); L.pushString("empty command"); return 2; }
        Log.i("LuaLoader", szCommand);

        // Field 0 is the command number. For example "12|500" gives "12" and ID 12; if that
        // matches neither case, the call returns false and "unsupported command12", with no space.
        String szCommandNumber = GetValue( 0, szCommand );
        int pt6800CommandID = 0;

        try {
            // An empty first field leaves the ID at 0. A non-numeric field throws
            // NumberFormatException, which the generic catch below turns into nil and "AppError:"
            // followed by the message.
            if (!isNullOrEmpty(szCommandNumber)){
                pt6800CommandID = Integer.parseInt(szCommandNumber);
            }
            Log.i("LuaLoader", "" + pt6800CommandID);

            switch (pt6800CommandID) {
                // Sale and reprint both pass the whole command string to the transaction activity,
                // which reads it, along with the listener reference used to report the result.
                case ICRTouchConstants.EFTLOCALAPP_OP_SALE: //Transaction
                    Log.i("LuaLoader", "starting intent");
                    Intent i = new Intent(activity, EftTransactionActivity.class);
                    i.putExtra("EFTMESSAGE", szCommand);
                    i.putExtra("EVENTLISTENER", fListener);
                    Log.i("LuaLoader", "startActivity transaction!!!");
                    activity.startActivity(i);
                    break;

                case ICRTouchConstants.EFTLOCALAPP_OP_REPRINT:
                    Log.i("LuaLoader", "starting intent");
                    Intent k = new Intent(activity, EftTransactionActivity.class);
                    k.putExtra("EFTMESSAGE", szCommand);
                    k.putExtra("EVENTLISTENER", fListener );
                    Log.i("LuaLoader", "startActivity reprint!!!");
                    activity.startActivity(k);
                    break;

                default:
                    Log.i("LuaLoader", "unsupported command");
                    L.pushBoolean(false);
                    L.pushString("unsupported command" + pt6800CommandID);
                    return 2;
            }
        }
        catch (ActivityNotFoundException e){
            Log.i("LuaLoader", "Activity not found");
            L.pushBoolean(false);
            L.pushString("Activity not found");
            return 2;
        }
        catch (Exception e)
        {
            Log.i("LuaLoader", e.getMessage() );
            e.printStackTrace();
            L.pushNil();
            L.pushString("AppError:" + e.getMessage());
            return 2;
        }
        // True only means the activity was started; the outcome comes back later as a listener
        // event.
        L.pushBoolean(true);
        L.pushNil();
        return 2;
    }



    public int processInit(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if(activity == null) {
            Log.i("LuaLoader", "No Corona activity :(");
            L.pushNil();
            L.pushString("no activity");
            return 2;
        }

        String szCommand = L.checkString(1);
        if (szCommand == null) { L.pushNil(); L.pushString("no command"); return 2; }
        if (szCommand.isEmpty()) { L.pushNil(); L.pushString("empty command"); return 2; }
        Log.i("LuaLoader", "init command length:" + szCommand.length());

        // The first field must be non-empty. For example "|abc" yields "", so the call returns nil
        // and "empty init code".
        String szCode = GetValue( 0, szCommand );
        if (szCode == null) { L.pushNil(); L.pushString("empty init code"); return 2; }
        if (szCode.isEmpty()) { L.pushNil(); L.pushString("empty init code"); return 2; }
        Log.i("LuaLoader", GetValue( 0, szCommand ) );
        Log.i("LuaLoader", GetValue( 1, szCommand ) );


        try
        {
            Log.i("LuaLoader", "Starting device init");
            Intent myIntent = new Intent(activity, EftInitActivity.class);
            myIntent.putExtra("EFTMESSAGE", szCommand);
            myIntent.putExtra("EVENTLISTENER", fListener);
            // The init activity gets the listener reference so it can dispatch its result event.
            activity.startActivity(myIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Log.i("LuaLoader", "Init Activity not found");
            L.pushBoolean(false);
            L.pushString("Init Activity not found");
            return 2;
        }
        catch (Exception e )
        {
            Log.i("LuaLoader", e.getMessage() );
            e.printStackTrace();
            L.pushNil();
            L.pushString("AppError:" + e.getMessage());
            return 2;
        }
        Log.i("LuaLoader", "Lua loader start init activity complete.");
        L.pushBoolean(true);
        L.pushNil();
        return 2;
    }




    // Helper function
    private String GetValue( int i, String fromstring )
    {
        // The pipe is escaped because split takes a regex. Java's split drops trailing empty
        // strings, so "5|A|" yields two fields and index 2 returns "" through the else branch.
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

    private static boolean isNullOrEmpty( String let ) {
        if( let == null || let.isEmpty() ) {
            return true;
        }
        return false;
    }

}
