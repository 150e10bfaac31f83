/*
 * Runs the shared loader cases against this plugin, with its message for doEFTCommand without a
 * CoronaActivity.
 */
package plugin.payworksui;

import plugin.LuaLoaderRules;

public class LuaLoaderTest extends LuaLoaderRules {
    public LuaLoaderTest() {
        super("plugin.payworksui", "no Sampletill activity");
    }

    @Override
    protected void dispatchEvent(String message) {
        ((LuaLoader) till.loader).dispatchEvent(message);
    }
}
