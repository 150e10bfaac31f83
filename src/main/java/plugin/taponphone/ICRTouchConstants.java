/*
 * Integer operation codes for the first pipe field of a request, copy-data codes, and the Lua
 * event names; the reprint code selects the last-transaction lookup, and EVENT_NAME labels
 * results.
 */
package plugin.taponphone;

public class ICRTouchConstants
{
    static final int
        //outbound requests
        EFTLOCALAPP_OP_SALE             = 1,
        EFTLOCALAPP_OP_REPORT           = 2,
        EFTLOCALAPP_OP_REPRINT          = 3,
        EFTLOCALAPP_OP_SUBMITOFFLINE    = 4,
        EFTLOCALAPP_OP_CHECKFORUPDATES  = 5,
        EFTLOCALAPP_OP_PREAUTH          = 6,

        //copydata
        COPYDATA_PRINTERDATA = 1,
        COPYDATA_EFTRESULT   = 2,

        COPYDATA_DISPLAYMESSAGE = 3,

        COPYDATA_REQUEST_SALEINFO = 10;

    public static final String
            EVENT_NAME_INIT = "eftInitEvent",
            EVENT_NAME      = "eftEvent";
}
