package unnamed;

import android.app.Activity;

/** MainActivity's base. */
public class BaseActivity extends Activity {
}
