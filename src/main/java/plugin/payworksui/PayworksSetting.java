/*
 * Stores payment settings as one JSON object in a private app file, using reflection so that each
 * public field becomes a key of the same name. The constructor sets defaults and then overwrites
 * them from the file; if nothing could be loaded, it writes the defaults back so the file exists.
 * save rewrites the file from the current field values. Every failure along the way is added to a
 * running error text that getErrors returns.
 */
package plugin.payworksui;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

//
// Our settings file ///////////////////////////////////////////////////
//
public class PayworksSetting {
    /**
     * Private, so it is skipped by the reflective load and save; the same applies to appContext
     * and lastError.
     */
    private String szFileName = "payworksSettings.json";
    public String MerchantId;
    public String MerchantSecret;
    public Boolean DoGratuity;
    public Boolean DoCashBack;
    public String PedFamily;
    public String Mode;
    public String Currency; //ISO currency code.
    public String GratuityPrompts;
    private android.content.Context appContext;
    private String lastError;

    PayworksSetting(android.content.Context ctx ) {
        appContext = ctx;
        MerchantId = "";
        MerchantSecret = "";
        DoGratuity = false;
        DoCashBack= false;

        PedFamily = "PAX";
        Mode = "TEST";

        Currency = "GBP";
        GratuityPrompts = "6,12,18";

        // Loading after the defaults are set means any key missing from the file leaves that field
        // at its default.
        Boolean didLoad = loadFromJsonFile();
        if (!didLoad) {
            // An unparsable or unreadable file is therefore replaced by the defaults. The result
            // of saving is not checked here, and any failure is only recorded in getErrors.
            this.saveToJsonFile(); // ensures there is a file
        }
    }

    public boolean save() {
       return this.saveToJsonFile();
    }

    /**
     * Load settings from the JSON file.  This method uses reflection to fill every public field.
     * @return true on success
     */
    private boolean loadFromJsonFile() {
        String fileContent = readFile(szFileName);
        JSONObject json;
        if ( fileContent != null && !fileContent.equals("")){
            try {
                json = new JSONObject(fileContent);
                // getDeclaredFields also returns private fields, so the modifier check below keeps
                // only the public ones.
                Field[] field = this.getClass().getDeclaredFields();
                for (Field f: field) {
                    String modifiers = java.lang.reflect.Modifier.toString(f.getModifiers());
                    if(modifiers.contains("public")) {
                        try
                        {
                            // json.get throws JSONException for a missing key; the error is
                            // recorded and the loop goes on. For example, a file holding only
                            // {"Mode":"LIVE"} sets Mode to LIVE, keeps the other defaults, and
                            // still returns true.
                            f.set(this,json.get(f.getName()));
                        }
                        catch(JSONException e)
                        {
                            storeError(e.getMessage());
                        }                        catch(IllegalAccessException e)
                        {
                            storeError(e.getMessage()); // we would never expect this
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                // Reached only when the whole content is not valid JSON, which makes the
                // constructor overwrite the file.
                storeError(e.getMessage());
                return false;
            }
                return true;
        } else {
            return false;
        }
    }

    /**
     * Save settings as a json file.  This method uses reflection to write every public field.
     * @return true on success
     */
    private boolean saveToJsonFile() {
        boolean hadError = false;
        JSONObject json = new JSONObject();
        Field[] field = this.getClass().getDeclaredFields();
        for (Field f: field) {
            String modifiers = java.lang.reflect.Modifier.toString(f.getModifiers());
            if(modifiers.contains("public")) {
                try {
                    json.put(f.getName(), f.get(this));
                }
                catch (JSONException e)
                {
                    storeError(e.getMessage());
                    hadError = true;
                }
                catch(IllegalAccessException e)
                {
                    storeError(e.getMessage()); // we should never expect this
                    hadError = true;
                }
            }
        }
        String fileContent = json.toString();
        boolean success = writeFile(szFileName, fileContent);
        // True only when the file was written and every field was stored without error.
        return success && !hadError;
    }

    /**
     * Write content to a private app file
     * @param filename The file to be overwritten
     * @param filecontent Its new content
     * @return true if successful
     */

    private boolean writeFile( String filename, String filecontent )
    {
        // MODE_PRIVATE replaces any earlier content, and try-with-resources closes the stream on
        // every path.
        try ( FileOutputStream outFile = appContext.openFileOutput(filename, Context.MODE_PRIVATE) )
        {
            outFile.write(filecontent.getBytes());
            return true;
        }
        catch ( Exception e )
        {
            storeError(e.getMessage());
            return false;
        }
    }

    // Read a whole private app file; null on failure
    private String readFile( String filename )
    {
        try ( FileInputStream inFile = appContext.openFileInput(filename) )
        {
            // The buffer is sized from available() and decoded with the default charset, matching
            // the getBytes call in writeFile.
            int size = inFile.available();
            byte[] buffer = new byte[size];
            inFile.read(buffer);
            return new String(buffer);
        }
        catch ( Exception e )
        {
            storeError(e.getMessage());
            // On first run the file does not exist, so the load fails here, an error is recorded,
            // and the constructor then creates the file.
            return null;
        }
    }


    /**
     * Messages are joined with ", " and never cleared: "a" then "b" gives "a, b". getErrors
     * returns null if nothing failed.
     */
    private void storeError(String error) {
        if (lastError != null && !lastError.isEmpty()){
            lastError = new StringBuilder(lastError).append(", ").append(error).toString();
        } else {
            lastError = error;
        }
    }

    public String getErrors(){
        return lastError;
    }


}
