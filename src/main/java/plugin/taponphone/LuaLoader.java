package plugin.taponphone;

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

/**
 * Implements the Lua interface for a Corona plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/** Lua registry ID to the Lua function to be called when an EFT event is dispatched. */
	private int fListener;
	
	/** Create a new Lua interface to this plugin. */
	public LuaLoader() {
		// Initialize member variables.
		fListener = CoronaLua.REFNIL;
		
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}
	
	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(),
				new doEFTInitWrapper(),
				new doEFTCommandWrapper(),
		};
		// require() passes the module name as argument 1, so the library table is registered under
		// whatever name the Lua code required.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);
		
		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		Log.i("LuaLoader", "Invoked "+libName);
		// register() leaves the library table on top of the stack, and that single value becomes
		// require()'s result.
		return 1;
	}
	
	/**
	 * Called after the Corona runtime has been loaded.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {}
	
	/**
	 * Called just after the Corona runtime has executed the main.lua file.
	 * @param runtime Reference to the CoronaRuntime object that the main.lua file was executed by.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {}
	
	/**
	 * Called just after the Corona runtime has been suspended.
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {}
	
	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {}
	
	/**
	 * Called just before the Corona runtime terminates.
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// Resetting to REFNIL keeps later dispatches and activity launches from carrying a
		// reference that was just deleted.
		fListener = CoronaLua.REFNIL;
	}
	
	/** Dispatches a Lua event to the optional listener callback (the one provided to the init() call in Lua). */
	public void dispatchEvent(final String message) {
		CoronaActivity cActivity= CoronaEnvironment.getCoronaActivity();

		// The Lua state may only be touched on the Corona runtime thread, so the event is queued
		// as a task instead of being built here.
		cActivity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask () {

			public void executeUsing(CoronaRuntime runtime)
			{
				LuaState L = runtime.getLuaState();

				Log.i("LuaLoader", "dispatchEvent eftEvent");
				// The event name must match the "eftEvent" name checked in init(), or a table
				// listener would not receive it.
				CoronaLua.newEvent( L, ICRTouchConstants.EVENT_NAME );
				L.pushString(message);
				// Index -2 is the event table, which sits just below the message string pushed
				// above.
				L.setField(-2, "message");

				try {
					// Exceptions raised by the listener are logged here so they do not escape the
					// runtime task.
					CoronaLua.dispatchEvent( L, fListener, 0 );
				} catch (Exception e) {
					Log.i("LuaLoader", "dispatchEvent Exception "+e.getMessage());
				}

			}
		});
	}
	
	/**
	 * Initializes the interface between Lua and this Java library plugin.
	 * @param L Reference to the Lua state.
	 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
	 * @return Returns the number of values to be returned by the init() function.
	 */
	public int init(final LuaState L) {

		Log.i("LuaLoader", "init()");
		// If a function was provided, then obtain a listener callback reference to the function.
		// This reference will later be used to dispatch events back to Lua.
		if (CoronaLua.isListener( L, 1, ICRTouchConstants.EVENT_NAME)) {
			// The reference is only replaced when argument 1 is a function or a table listening
			// for "eftEvent"; otherwise the previous listener stays in use.
			CoronaLua.deleteRef(L, fListener); // release the listener of an earlier init
			fListener = CoronaLua.newRef(L, 1);
		}
		
		return 0;

	}

	/**
	 * doEFTCommand provides a single method to execute any command. Command is required and can be for any command supported
	 * by the DOjo Application being controlled.
	 *
	 * @param state LuaState Lua state provided by corona
	 * @return int Return values to pass back to the Lua stack. Returns two arguments to the Lua stack. The first element will
	 * be a boolean indicationg success or failure and  the second will be a string describing errors. It will be nil on success.
	 */

	public int processDoEFTCommand(final LuaState state) {
		CoronaActivity cActivity= CoronaEnvironment.getCoronaActivity();
		if (cActivity == null)
		{
			state.pushBoolean(false);
			state.pushString( "no Pocketouch activity" );
			return 2;
		}
		// checkString raises a Lua error if argument 1 is not a string. An empty string returns
		// nil and "empty command".
		String command = state.checkString(1);
		if(command == null){
			state.pushNil();
			state.pushString( "no command" );
			return 2;
		}else if(command.isEmpty()){
			state.pushNil();
			state.pushString( "empty command" );
			return 2;
		}
		Log.i("LuaLoader", command);

		// The first pipe-separated field selects the action. For example, "1|..." gives t = 1. A
		// missing or empty first field leaves t at 0, which is reported as unsupported. A
		// non-numeric field throws NumberFormatException, which is returned as nil and
		// "AppError:...".
		String type = GetValue(0, command);
		int t = 0;
		try {
			if(!isNullOrEmpty(type)) {
				t = Integer.parseInt(type);
			}
			Log.i("LuaLoader", "" + t);
			// Types 1 and 3 both open EftTransactionActivity; type 1 only adds a log line.
			switch (t) {
				case ICRTouchConstants.EFTLOCALAPP_OP_SALE:
                    Log.i("LuaLoader", "starting transaction!!!");
					// fall through
				case ICRTouchConstants.EFTLOCALAPP_OP_REPRINT:
					Intent transactionIntent = new Intent(cActivity, EftTransactionActivity.class);

					// The whole command string is passed on, not just the fields after the type.
					transactionIntent.putExtra("EFTMESSAGE", command);

					// The registry ID is passed as an int so the launched activity can report back
					// through the same Lua listener.
					transactionIntent.putExtra("EVENTLISTENER", fListener);

					cActivity.startActivity(transactionIntent);
					break;

				default:
					Log.i("LuaLoader", "unsupported command");
					state.pushBoolean(false);
					// No separator is added, so type 0 produces "unsupported command0".
					state.pushString("unsupported command" + t);
					return 2;
			}
		}catch(ActivityNotFoundException ex) {
			Log.i("LuaLoader","Dojo Activity not found");
			state.pushBoolean(false);
			state.pushString("Dojo Activity not found");
			return 2;
		}catch(Exception ex){
			Log.i("LuaLoader", ex.getMessage());
			ex.printStackTrace();
			// Failures return either false or nil as the first value, so Lua callers should test
			// truthiness rather than compare with false.
			state.pushNil();
			state.pushString("AppError:"+ex.getMessage());
			return 2;
		}

		// True only means the activity launch was requested; the outcome arrives later through the
		// eftEvent listener.
		state.pushBoolean(true);
		state.pushNil();
		return 2;
	}

    /**
     * deviceinit provides support for performing device specific setup with the EFT Device. Command is required and can be for any command supported
     * by the Dojo Application being controlled.
     *
     * @param state LuaState Lua state provided by corona
     * @return int Return values to pass back to the Lua stack. Returns two arguments to the Lua stack. The first element will
     * be a boolean indicationg success or failure and  the second will be a string describing errors. It will be nil on success.
     */
    public int processInit(final LuaState state) {
		CoronaActivity cActivity= CoronaEnvironment.getCoronaActivity();
		if (cActivity == null)
		{
			Log.i("LuaLoader", "No Corona activity :(");
			state.pushNil();
			state.pushString( "no activity" );
			return 2;
		}

		String command = state.checkString(1);
		if(command == null){
			state.pushNil();
			state.pushString( "no command" );
			return 2;
		}else if(command.isEmpty()){
			state.pushNil();
			state.pushString( "empty command" );
			return 2;
		}
		Log.i("LuaLoader", command);

		String code = GetValue(0, command);
		// A command such as "|x" splits into "" and "x", so the empty first field is rejected
		// here.
		if(code == null || code.isEmpty()) {
			state.pushNil();
			state.pushString("empty init code");
			return 2;
		}
		Log.i("LuaLoader", GetValue(0, command));
		// If the command has only one field, this logs an empty string.
		Log.i("LuaLoader", GetValue(1, command));
		try {
                Log.i("LuaLoader", "Starting device init");
				Intent initIntent = new Intent(cActivity, EftInitActivity.class);
				initIntent.putExtra("EFTMESSAGE", command);
				initIntent.putExtra("EVENTLISTENER", fListener);
				cActivity.startActivity(initIntent);
		} catch(ActivityNotFoundException ex){
			Log.i("LuaLoader","Dojo Activity not found");
			state.pushBoolean(false);
			state.pushString("Dojo Activity not found");
			return 2;
		} catch(Exception ex){
			Log.i("LuaLoader", ex.getMessage());
			ex.printStackTrace();
			state.pushNil();
			state.pushString("AppError:"+ex.getMessage());
			return 2;
		}
        Log.i("LuaLoader", "Lua loader start init activity complete.");
		state.pushBoolean(true);
		state.pushNil();
		return 2;
    }

    // region INTERNAL FUNCTIONS
	/** Returns the pipe-separated field at the given position, or an empty string if there is none. */
	private String GetValue(int pos, String value) {
		// The pipe is escaped because split takes a regex, where | means alternation. Trailing
		// empty fields are dropped, so "a||" yields one element and position 1 returns "".
		String[] s = value.split("\\|");
		if(s.length > pos)
			return s[pos];
		return "";
	}
    // endregion

	// region JAVA WRAPPER
	/**
	 * Implements the library's init() Lua function.
	 * <p>
	 * This class implements the NamedJavaFunction interface which contains two main methods.
	 * This library class's getName() method will be called first to obtain the name that the
	 * Lua function will be registered as. Second, this library class's invoke() method will be
	 * called to execute the Lua function.
	 */
	private class InitWrapper implements NamedJavaFunction {
		/**
		 * Gets the name that the Lua function will be registered as.
		 * @return Returns the name of the library's init() Lua function.
		 */
		@Override
		public String getName() {
			// These names are the functions Lua scripts call, so renaming one breaks existing
			// callers.
			return "init";
		}
		
		/**
		 * Called when the library's init() function has been called from Lua.
		 * @param L Reference to the Lua state in order to fetch the above provided function parameters and to push values back on the stack.
		 * @return Returns the number of values being returned via the L parameter.
		 */
		@Override
		public int invoke(LuaState L) {
			// Fetch the function parameters and return the result back to Lua.
			return init(L);
		}
	}
	
	/**
	 * Implements the library's doEFTInit() Lua function.
	 * <p>
	 * This class implements the NamedJavaFunction interface which contains two main methods.
	 * This library class's getName() method will be called first to obtain the name that the
	 * Lua function will be registered as. Second, this library class's invoke() method will be
	 * called to execute the Lua function.
	 */
	private class doEFTInitWrapper implements NamedJavaFunction {
		/**
		 * Gets the name that the Lua function will be registered as.
		 * @return Returns the name of the library's doEFTInit() Lua function.
		 */
		@Override
		public String getName() {
			return "doEFTInit";
		}
		
		/**
		 * Called when the library's doEFTInit() function has been called from Lua.
		 * @param L Reference to the Lua state in order to fetch the above provided function parameters and to push values back on the stack.
		 * @return Returns the number of values being returned via the L parameter.
		 */
		@Override
		public int invoke(LuaState L) {
			// Fetch the function parameters and return the result back to Lua.
			return processInit(L);
		}
	}
	
	/**
	 * Implements the library's doEFTCommand() Lua function.
	 * <p>
	 * This class implements the NamedJavaFunction interface which contains two main methods.
	 * This library class's getName() method will be called first to obtain the name that the
	 * Lua function will be registered as. Second, this library class's invoke() method will be
	 * called to execute the Lua function.
	 */
	private class doEFTCommandWrapper implements NamedJavaFunction {
		/**
		 * Gets the name that the Lua function will be registered as.
		 * @return Returns the name of the library's doEFTCommand() Lua function.
		 */
		@Override
		public String getName() {
			return "doEFTCommand";
		}
		
		/**
		 * Called when the library's doEFTCommand() function has been called from Lua.
		 * @param L Reference to the Lua state in order to fetch the above provided function parameters and to push values back on the stack.
		 * @return Returns the number of values being returned via the L parameter.
		 */
		@Override
		public int invoke(LuaState L) {
			// Fetch the function parameters and return the result back to Lua.
			return processDoEFTCommand(L);
		}
	}

	private static boolean isNullOrEmpty(String str) {
		if(str == null || str.isEmpty())
			return true;
		return false;
	}

	// endregion
}
