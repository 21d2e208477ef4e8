/*
 * Finds the launcher activity through the package manager's launch intent rather than naming a
 * class, and builds it through Robolectric's full lifecycle. It then walks the decor view tree
 * depth-first to print its texts, reads Robolectric's record of the latest alert dialog, and
 * renders the window into a PNG. Native graphics mode is what lets drawing the view produce real
 * pixels.
 */
package com.lanredex.container;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * The start, not a test (surefire's default names leave it out): `mvn -q test -Dtest=Launcher`
 * starts the launcher activity as Android does (create, start, resume), prints the texts on the
 * screen and of any dialog that shows, and saves a picture of the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the manifest has no launcher, the launch intent is null and this line throws.
        // asSubclass fails with ClassCastException if the component is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The latest dialog may be null or already dismissed, so both conditions are checked
        // before the message and the two button texts are printed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                System.out.println("  [" + dialog.getButton(which).getText() + "]");
            }
        }

        // createBitmap throws on a zero width or height, so this relies on setup() having laid the
        // window out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void print(View view) {
        // CheckBox is tested before TextView because a CheckBox is a TextView. It prints only its
        // mark with no line end, so the next printed text lands on the same line. Empty TextViews
        // print nothing, and other leaf views are skipped.
        if (view instanceof CheckBox) {
            System.out.print(((CheckBox) view).isChecked() ? "[x] " : "[ ] ");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
