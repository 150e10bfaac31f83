// Stand-in for AndroidX's AppCompatActivity: Google's Maven repository can't be reached here,
// so the plugins' activities extend a plain android.app.Activity through this class.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
