/*
 * Holds the activity_main views that MainActivity and its helpers reach through its views field;
 * for example, ProgressUpdater writes installAppText. The constructor accepts every view of the
 * layout but stores only eleven. The root, divider, guidelines, top-bar views and rootLayout are
 * taken and dropped, so callers must still pass them in their exact positions.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The views of activity_main, in the generated view binding's order. Only the views that
 * MainActivity reads are kept.
 */
public final class ActivityViews {
    public final CircleImageView appIcon;
    public final WebView helpTextWeb;
    public final LinearLayout installAppLayout;
    public final TextView installAppText;
    public final TextView remainingCapacity;
    public final CheckBox remainingCapacityCheckbox;
    public final CheckBox sdCardPermissionsCheckbox;
    public final TextView sdPermissionsStatus;
    public final TextView targetAppAdditionalInfo;
    public final TextView targetAppName;
    public final ImageView websiteImage;

    /**
     * The parameters are positional, and many share a type (several TextViews, two CheckBoxes, two
     * Guidelines, two Views). A swapped argument therefore still compiles but wires the wrong
     * view, so the order must keep matching the layout binding.
     */
    public ActivityViews(ConstraintLayout rootView, CircleImageView appIcon, View divider, WebView helpTextWeb,
                         LinearLayout installAppLayout, TextView installAppText, Guideline middleGuideline,
                         TextView remainingCapacity, CheckBox remainingCapacityCheckbox, ConstraintLayout rootLayout,
                         CheckBox sdCardPermissionsCheckbox, TextView sdPermissionsStatus,
                         TextView targetAppAdditionalInfo, TextView targetAppName, View topBar, View topBarBottom,
                         Guideline topBarGuideline, ImageView websiteImage) {
        this.appIcon = appIcon;
        this.helpTextWeb = helpTextWeb;
        this.installAppLayout = installAppLayout;
        this.installAppText = installAppText;
        this.remainingCapacity = remainingCapacity;
        this.remainingCapacityCheckbox = remainingCapacityCheckbox;
        this.sdCardPermissionsCheckbox = sdCardPermissionsCheckbox;
        this.sdPermissionsStatus = sdPermissionsStatus;
        this.targetAppAdditionalInfo = targetAppAdditionalInfo;
        this.targetAppName = targetAppName;
        this.websiteImage = websiteImage;
    }
}
