/*
 * The address is read from the website_url resource at each tap. ACTION_VIEW leaves the choice of
 * app to the system, and if no app can view it, startActivity throws.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.androeed.installer_com.ForgeGames.SpecialForcesGroup2.R;
import com.lanredex.container.MainActivity;

/** A tap on website_image opens the project's website in a browser. */
public final class WebsiteClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public WebsiteClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.activity.getString(R.string.website_url))));
    }
}
