/*
 * Runs the two optional copies and then the install in a fixed order, on whatever thread runs it.
 * The same progress function goes to every step, so each stage reports through one channel.
 */
package unnamed;

import android.os.Environment;

import com.androeed.installer_com.ForgeGames.SpecialForcesGroup2.R;
import com.lanredex.container.MainActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The install's work off the UI thread: the extra data and the obb that json_info lists are copied
 * into the target app's folders on external storage, then the APK is handed to the installer.
 */
public final class InstallRunnable implements Runnable {
    public final MainActivity activity;
    public final Function1<? super Integer, Unit> progress;

    public InstallRunnable(MainActivity activity, Function1<? super Integer, Unit> progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        String packageName = this.activity.getString(R.string.target_app_package_name);
        File storage = Environment.getExternalStorageDirectory();
        // Each copy happens only when the matching has…Info check is true. When both checks are
        // false, the run goes straight to installApk.
        if (this.activity.hasExternalDataInfo()) {
            this.activity.copyAssetFiles("external_data", "json_info/external_data.json",
                    new File(storage, "Android/data/" + packageName), this.progress);
        }
        if (this.activity.hasObbInfo()) {
            this.activity.copyAssetFiles("obb", "json_info/obb.json",
                    new File(storage, "Android/obb/" + packageName), this.progress);
        }
        // installApk comes last, so the target's data and obb folders are filled before the
        // installer is started.
        this.activity.installApk(this.progress);
    }
}
