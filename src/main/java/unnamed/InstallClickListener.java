/*
 * Keeps the activity only to forward the tap. The View argument is ignored, so one instance could
 * serve any view.
 */
package unnamed;

import android.view.View;

import com.lanredex.container.MainActivity;

/** A tap on install_app_layout starts the install. */
public final class InstallClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public InstallClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.startInstall();
    }
}
