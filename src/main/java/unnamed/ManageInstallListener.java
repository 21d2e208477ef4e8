/*
 * Implemented as a Function1 so DialogBuilder can run it as a button click; the builder argument
 * is ignored.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanredex.container.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The allow-installs dialog's positive button: opens the system setting that lets this package
 * install apps, for request code 3.
 */
public final class ManageInstallListener extends Lambda implements Function1 {
    public final MainActivity activity;

    public ManageInstallListener(MainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object dialogBuilder) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + this.activity.getPackageName()));
        // Request code 3 keeps this return distinct from the install, which the tests show
        // starting with code 2.
        this.activity.startActivityForResult(intent, 3);
        return Unit.INSTANCE;
    }
}
