/*
 * Each instance carries one fixed snapshot of the title and percent, so a worker can queue it
 * without sharing mutable state. Running it replaces the whole button text.
 */
package unnamed;

import com.lanredex.container.MainActivity;

/** Runs on the UI thread: the install button shows the title and the percent, as "Install 42%". */
public final class ProgressUpdater implements Runnable {
    public final MainActivity activity;
    public final String title;
    public final int percent;

    public ProgressUpdater(MainActivity activity, String title, int percent) {
        this.activity = activity;
        this.title = title;
        this.percent = percent;
    }

    @Override
    public void run() {
        this.activity.views.installAppText.setText(this.title + " " + this.percent + "%");
    }
}
