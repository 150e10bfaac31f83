/*
 * Runs the shared loader cases against this plugin, with its message for doEFTCommand without a
 * CoronaActivity.
 */
package plugin.taponphone;

import plugin.LuaLoaderRules;

public class LuaLoaderTest extends LuaLoaderRules {
    public LuaLoaderTest() {
        super("plugin.taponphone", "no Pocketouch activity");
    }

    @Override
    protected void dispatchEvent(String message) {
        ((LuaLoader) till.loader).dispatchEvent(message);
    }
}
