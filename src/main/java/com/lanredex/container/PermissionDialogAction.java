/*
 * Wrapped as a Kotlin one-argument function so DialogBuilder can run it on a button click. The
 * builder it receives is ignored, and only the action code picks the branch, so any value other
 * than 0 takes the settings branch.
 */
package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The positive button of the permission dialogs. Action 0 (a rationale is due) asks for the
 * permission again. Action 1 (permanently denied, the system will not prompt) opens this app's
 * details screen in the system settings.
 */
final class PermissionDialogAction extends Lambda implements Function1 {
    public final int action;
    public final MainActivity activity;

    public PermissionDialogAction(int action, MainActivity activity) {
        super(1);
        this.action = action;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object dialogBuilder) {
        if (this.action == 0) {
            this.activity.requestStoragePermission();
        } else {
            // The package-scheme Uri made from this app's own package name points the details
            // screen at this app, giving "package:" plus the name.
            this.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", this.activity.getPackageName(), null)));
        }
        return Unit.INSTANCE;
    }
}
