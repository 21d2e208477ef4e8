/*
 * Drives an installer screen that copies a bundled APK out of the assets into a cache folder and
 * hands it to the system package installer, then launches the installed app. refreshStatus sets
 * the install or update mode, the permission checkbox and the free-space checkbox. startInstall
 * reads those before it starts a background copy through InstallRunnable. The permission callback,
 * onActivityResult and onResume feed back into these two methods. The static selectedMod flag
 * picks the original or the modded APK, and it survives a process restart only through the
 * "selected_mod" intent extra.
 */
package com.lanredex.container;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.androeed.installer_com.ForgeGames.SpecialForcesGroup2.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import unnamed.ActivityViews;
import unnamed.ApkEntry;
import unnamed.BaseActivity;
import unnamed.DialogBuilder;
import unnamed.InstallClickListener;
import unnamed.InstallRunnable;
import unnamed.ManageInstallListener;
import unnamed.ProgressUpdater;
import unnamed.WebsiteClickListener;

public final class MainActivity extends BaseActivity {
    public static final int NONE;

    static {
        NONE = 0;
    }

    /**
     * Storage permission only matters when the assets list external_data.json or obb.json under
     * json_info; with neither present this returns true even if WRITE_EXTERNAL_STORAGE was never
     * granted.
     */
    public final boolean hasStoragePermission() {
        return (!hasExternalDataInfo() && !hasObbInfo()) ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs three gates in order: storage permission, the free-space checkbox that refreshStatus
     * sets, then the package-install permission. It starts the copy only when all three pass. Each
     * failed gate shows a dialog or a permission request instead of starting anything.
     */
    public final void startInstall() {
        // Marks the install as wanted, so that onRequestPermissionsResult calls this method again
        // once the storage permission is granted.
        pendingInstall = 1;
        String title;
        // mode comes from refreshStatus: 0 gives the install title and 1 the update title. Any
        // other value throws before any dialog or copy starts.
        if (this.mode != 0) {
            if (this.mode != 1) {
                throw new IllegalArgumentException(Intrinsics.stringPlus("Unknown mode: ", Integer.valueOf(this.mode)));
            }
            title = getString(R.string.update_app);
        } else {
            title = getString(R.string.install_app);
        }

        // forwards the copy progress to the UI thread
        final class InstallProgress extends Lambda implements Function1 {
            public InstallProgress() {
                super(1);
            }

            @Override
            public Object invoke(Object value) {
                // The argument is a percentage from the copy loop. The update is posted with
                // runOnUiThread because the caller may be the executor thread and not the UI
                // thread.
                int progressValue = ((Number) value).intValue();
                MainActivity activity = MainActivity.this;
                activity.runOnUiThread(new ProgressUpdater(activity, title, progressValue));
                return Unit.INSTANCE;
            }
        }
        InstallProgress progress = new InstallProgress();

        // Missing permission only triggers the request here. The install resumes from
        // onRequestPermissionsResult because pendingInstall is already 1.
        if (!this.hasStoragePermission()) {
            this.requestStoragePermission();
        } else if (!this.views.remainingCapacityCheckbox.isChecked()) {
            // The free-space checkbox is set by refreshStatus when the target size fits in the
            // usable space. An unchecked box means the copy is never started, and the dialog only
            // tells the user why.
            DialogBuilder dialogBuilder = new DialogBuilder(this, null, 2);
            DialogBuilder.title(dialogBuilder, R.string.need_space_on_device_title, null, 2);
            DialogBuilder.message(dialogBuilder, R.string.need_space_on_device_message, null, null, 6);
            DialogBuilder.positiveButton(dialogBuilder, R.string.need_space_on_device_positive_button, null, null, 6);
            dialogBuilder.cancelable(false);
            dialogBuilder.show();
        } else {
            // canRequestPackageInstalls exists only from API 26. Older levels have no per-app
            // install-sources permission, so they count as allowed.
            boolean canRequestPackageInstalls = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canRequestPackageInstalls = this.getPackageManager().canRequestPackageInstalls();
            }

            if (canRequestPackageInstalls) {
                // Disabling the button keeps a second tap from starting a second copy while this
                // one is still running.
                this.views.installAppLayout.setEnabled(false);
                // A fresh single-thread executor per install keeps the copy off the UI thread.
                // shutdown() lets the queued task finish and then lets the thread end, so no
                // executor is left behind.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new InstallRunnable(this, progress));
                executor.shutdown();
            } else {
                DialogBuilder dialogBuilderForPackageInstall = new DialogBuilder(this, null, 2);
                DialogBuilder.title(dialogBuilderForPackageInstall, R.string.manage_package_installation_title, null, 2);
                DialogBuilder.message(dialogBuilderForPackageInstall, R.string.manage_package_installation_message, null, null, 6);
                DialogBuilder.negativeButton(dialogBuilderForPackageInstall, R.string.manage_package_installation_negative_button, null, null, 6);
                DialogBuilder.positiveButton(dialogBuilderForPackageInstall, R.string.manage_package_installation_positive_button, null, new ManageInstallListener(this), 2);
                dialogBuilderForPackageInstall.cancelable(false);
                dialogBuilderForPackageInstall.show();
            }
        }
    }

    public final void requestStoragePermission() {
        // API 23 is the first level with runtime permission requests. Below that the call is
        // skipped and only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 1 is the request code that onRequestPermissionsResult checks for before reacting.
            int requestCode = 1;

            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            Log.e("Container", "calling `requestPermissions` from lower api");
        }
    }

    /**
     * 0 means install and 1 means update. It is written only by refreshStatus and read by
     * startInstall.
     */
    public int mode;
    /**
     * Chooses install_mod.apk over install.apk in installApk. It is static, so it is shared across
     * instances in the process. It is restored from the "selected_mod" extra in onCreate.
     */
    public static boolean selectedMod;
    /**
     * Keeps showModChoiceDialog from showing its dialog more than once per activity instance.
     */
    public static boolean modDialogShown;
    /**
     * 1 while an install waits for the storage permission. It is set by startInstall and cleared
     * when the denial dialog without a rationale is shown.
     */
    public int pendingInstall;


    /**
     * Both static flags are reset on every construction. Each new instance, including one the
     * system recreates, therefore starts with the original APK selected and the mod dialog not yet
     * shown.
     */
    public MainActivity() {
        MainActivity.selectedMod = false;
        MainActivity.modDialogShown = false;
    }

    /**
     * Matches by substring and not by equality. "install_mod.apk" would also match an asset named
     * "old_install_mod.apk.bak", for example.
     */
    public static boolean ExistsInArray(String[] strings, String string) {
        for (String s : strings) {
            if (s.contains(string))
                return true;
        }
        return false;
    }

    /**
     * Offers the modded APK only when an asset at the assets root contains "install_mod.apk" in
     * its name. The dialog cannot be cancelled, so the user must pick one button. Picking
     * "original" just dismisses it and leaves selectedMod false.
     */
    private void showModChoiceDialog()
    {
        // The flag is set before the asset listing. A failed listing still counts as shown and is
        // not retried.
        if (!MainActivity.modDialogShown)
        {
            MainActivity.modDialogShown = true;

            AssetManager assetManager = getAssets();

            try
            {
                String [] files = assetManager.list("");
                if (ExistsInArray(files, "install_mod.apk")) {
                    AlertDialog.Builder modDialog = new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.choose_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.choose_button_mod, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    // This only flips the static flag. installApk reads it later
                                    // when it chooses which asset to copy.
                                    MainActivity.selectedMod = true;
                                }
                            }).setNegativeButton(R.string.choose_button_original, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog modDialogAlert = modDialog.create();
                    modDialogAlert.show();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Filled by onCreate. Every method that touches a view needs onCreate to have run first.
     */
    public ActivityViews views;

    /**
     * Recomputes all on-screen state from the device: install or update mode, permission status,
     * free space and the target size shown in MiB.
     */
    public final void refreshStatus() {
        String targetAppPackageName = this.getString(R.string.target_app_package_name);
        Intrinsics.checkNotNullExpressionValue(targetAppPackageName, "getString(R.string.target_app_package_name)");

        try {
            // Throws NameNotFoundException when the target package is not installed. That case is
            // handled below as a plain install.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(targetAppPackageName, 0);
            Intrinsics.checkNotNullExpressionValue(packageInfo, "packageManager.getPackag\u2026(targetAppPackageName, 0)");
            String versionCodeText = this.getString(R.string.target_app_version_code);
            Intrinsics.checkNotNullExpressionValue(versionCodeText, "getString(R.string.target_app_version_code)");
            // The version-code resource must be a decimal integer, or parseInt throws
            // NumberFormatException out of this method.
            int internalVersionCode = Integer.parseInt(versionCodeText);
            // When the installed copy is at least as new as the bundled one, the screen offers
            // install, otherwise update. For example, bundled 120 against installed 115 gives
            // update (mode 1), while 120 against 120 gives install (mode 0).
            if (internalVersionCode <= packageInfo.versionCode) {
                this.views.installAppText.setText(this.getString(R.string.install_app));
                this.mode = 0;
            } else {
                this.views.installAppText.setText(this.getString(R.string.update_app));
                this.mode = 1;
            }
        } catch (PackageManager.NameNotFoundException err) {
            // The target app is not installed, so the screen offers a fresh install.
            this.views.installAppText.setText(this.getString(R.string.install_app));
            this.mode = 0;
        }

        // The checkbox only mirrors the result. The user cannot grant the permission by toggling
        // it; touches go to the TouchListener set in onCreate.
        if (this.hasStoragePermission()) {
            this.views.sdCardPermissionsCheckbox.setChecked(true);
            this.views.sdPermissionsStatus.setText(this.getString(R.string.permission_granted));
        } else {
            this.views.sdCardPermissionsCheckbox.setChecked(false);
            this.views.sdPermissionsStatus.setText(this.getString(R.string.permission_not_granted));
        }

        String targetSizeText = this.getString(R.string.target_size);
        Intrinsics.checkNotNullExpressionValue(targetSizeText, "getString(R.string.target_size)");
        // target_size is a byte count. A non-numeric value throws NumberFormatException.
        long targetSize = Long.parseLong(targetSizeText);
        File file = this.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable. Usable space then
        // counts as 0, so the space check fails for any positive target size.
        long available = file == null ? 0L : file.getUsableSpace();
        // Shows the size in MiB. For example, a target_size of 52428800 divided by 0x100000
        // (1048576) gives 50.0.
        this.views.targetAppAdditionalInfo.setText(this.getString(R.string.target_app_additional_info, new Object[]{this.getString(R.string.target_app_version_name), (double) targetSize / (double) 0x100000}));
        TextView textView = this.views.remainingCapacity;

        // decimal (SI) units, one digit after the point
        String sign = available < 0L ? "-" : "";
        // Math.abs(Long.MIN_VALUE) overflows and stays negative, so that one value is clamped to
        // Long.MAX_VALUE to keep the comparisons below valid.
        long absolute = available == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(available);
        String text;
        // Below 1000 the raw count is printed. It still carries its own minus sign, which is why
        // sign is not added in this branch.
        if (absolute < 1000L) {
            text = available + " B";
        } else if (absolute < 999950L) {
            text = String.format("%s%.1f kB", sign, (double) absolute / 1000.0);
        } else {
            // Each step divides by 1000 with integer division, dropping the remainder. For
            // example, 1234567 bytes becomes 1234 kB and shows as 1.2 MB.
            long value = absolute / 1000L;
            if (value < 999950L) {
                text = String.format("%s%.1f MB", sign, (double) value / 1000.0);
            } else {
                value = value / 1000L;
                if (value < 999950L) {
                    text = String.format("%s%.1f GB", sign, (double) value / 1000.0);
                } else {
                    value = value / 1000L;
                    if (value < 999950L) {
                        text = String.format("%s%.1f TB", sign, (double) value / 1000.0);
                    } else {
                        value = value / 1000L;
                        if (value < 999950L) {
                            text = String.format("%s%.1f PB", sign, (double) value / 1000.0);
                        } else {
                            // value is now a count of whole TB, so dividing by 1E06 gives EB.
                            // Long.MAX_VALUE bytes reaches about 9223372 TB here and shows as 9.2
                            // EB.
                            text = String.format("%s%.1f EB", sign, (double) value / 1E06);
                        }
                    }
                }
            }
        }
        textView.setText(text);

        // startInstall reads this checkbox to decide whether the copy may start.
        this.views.remainingCapacityCheckbox.setChecked(targetSize <= available);
    }

    /**
     * Request code 2 is the package installer started by installApk. Request code 3 is also
     * handled here, and on success it resumes the install.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // delete local temp
                File localTemp = this.getTempFolder();

                // Walking bottom-up visits files before their parent folders, so each folder is
                // already empty when its delete runs.
                if (localTemp.exists()) {
                    // The temp APK is removed whatever the installer's result was, so a cancelled
                    // install leaves no copy in the cache.
                    Iterator<File> iterator = new FileTreeWalk(localTemp, FileWalkDirection.BOTTOM_UP).iterator();
                    boolean deleted = true;
                    while (iterator.hasNext()) {
                        File child = iterator.next();
                        deleted = (child.delete() || !child.exists()) && deleted;
                    }
                }

                // Only a successful install opens the target app and closes this screen. On cancel
                // or failure the installer screen stays open.
                if (resultCode == Activity.RESULT_OK) {
                    PackageManager packageManager = this.getPackageManager();
                    String packageName = this.getString(R.string.target_app_package_name);
                    // Returns null when the package is not installed or has no launcher activity.
                    // In that case the activity just finishes.
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        try {
                            this.startActivity(launchIntent);
                        } catch (ActivityNotFoundException err) {
                            ;
                        }
                    }

                    this.finish();
                }
                break;

            case 3:
                // Success for request code 3 resumes the install that was blocked by the
                // package-install permission.
                if (resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Context context = getApplicationContext();
                        Intrinsics.checkNotNullParameter(context, "context");
                        // On API 31+ the install resumes in a fresh process. The new instance sees
                        // "install_app" and taps the install button itself. "selected_mod" carries
                        // the choice, because the static flag is reset in the new process.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("install_app", true);
                        intent.putExtra("selected_mod", selectedMod);
                        // NEW_TASK is required when starting from an application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        // Ends the current process right after the restart intent is sent, so only
                        // the new task stays.
                        System.exit(0);
                    } else {
                        // Below API 31 the install continues in place, going through the same
                        // gates again.
                        this.startInstall();
                    }
                }

                break;

            default:
                break;
        }

    }

    /**
     * Binds each required view by hand, wires the listeners, loads the icons and help text, then
     * refreshes the status. Last, it either continues an install that a restart asked for, or
     * offers the mod choice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The root is inflated without a parent, so the cast to ConstraintLayout below relies
            // on the layout's root element being one.
            View root = getLayoutInflater().inflate(R.layout.activity_main, null, false);
            // missingId always holds the ID that is checked next. A break out of the labeled block
            // reports exactly the first view that was not found.
            int missingId = R.id.app_icon;
            // Any null lookup breaks out of this block to the throw after it. The normal path ends
            // with the return at its end.
            missing:
            {
                CircleImageView appIcon = (CircleImageView) root.findViewById(R.id.app_icon);
                if (appIcon == null) break missing;
                missingId = R.id.divider;
                View divider = root.findViewById(R.id.divider);
                if (divider == null) break missing;
                missingId = R.id.help_text_web;
                WebView helpTextWeb = (WebView) root.findViewById(R.id.help_text_web);
                if (helpTextWeb == null) break missing;
                missingId = R.id.install_app_layout;
                LinearLayout installAppLayout = (LinearLayout) root.findViewById(R.id.install_app_layout);
                if (installAppLayout == null) break missing;
                missingId = R.id.install_app_text;
                TextView installAppText = (TextView) root.findViewById(R.id.install_app_text);
                if (installAppText == null) break missing;
                missingId = R.id.middle_guideline;
                Guideline middleGuideline = (Guideline) root.findViewById(R.id.middle_guideline);
                if (middleGuideline == null) break missing;
                missingId = R.id.remaining_capacity;
                TextView remainingCapacity = (TextView) root.findViewById(R.id.remaining_capacity);
                if (remainingCapacity == null) break missing;
                missingId = R.id.remaining_capacity_checkbox;
                CheckBox remainingCapacityCheckbox = (CheckBox) root.findViewById(R.id.remaining_capacity_checkbox);
                if (remainingCapacityCheckbox == null) break missing;
                ConstraintLayout rootLayout = (ConstraintLayout) root;
                missingId = R.id.sd_card_permissions_checkbox;
                CheckBox sdCardPermissionsCheckbox = (CheckBox) root.findViewById(R.id.sd_card_permissions_checkbox);
                if (sdCardPermissionsCheckbox == null) break missing;
                missingId = R.id.sd_permissions_status;
                TextView sdPermissionsStatus = (TextView) root.findViewById(R.id.sd_permissions_status);
                if (sdPermissionsStatus == null) break missing;
                missingId = R.id.target_app_additional_info;
                TextView targetAppAdditionalInfo = (TextView) root.findViewById(R.id.target_app_additional_info);
                if (targetAppAdditionalInfo == null) break missing;
                missingId = R.id.target_app_name;
                TextView targetAppName = (TextView) root.findViewById(R.id.target_app_name);
                if (targetAppName == null) break missing;
                missingId = R.id.top_bar;
                View topBar = root.findViewById(R.id.top_bar);
                if (topBar == null) break missing;
                missingId = R.id.top_bar_bottom;
                View topBarBottom = root.findViewById(R.id.top_bar_bottom);
                if (topBarBottom == null) break missing;
                missingId = R.id.top_bar_guideline;
                Guideline topBarGuideline = (Guideline) root.findViewById(R.id.top_bar_guideline);
                if (topBarGuideline == null) break missing;
                missingId = R.id.website_image;
                ImageView websiteImage = (ImageView) root.findViewById(R.id.website_image);
                if (websiteImage == null) break missing;

                // Field order follows the ActivityViews constructor. rootLayout is passed twice,
                // once in the first position and once in the tenth.
                ActivityViews views = new ActivityViews(rootLayout, appIcon, divider, helpTextWeb,
                        installAppLayout, installAppText, middleGuideline, remainingCapacity, remainingCapacityCheckbox,
                        rootLayout, sdCardPermissionsCheckbox, sdPermissionsStatus, targetAppAdditionalInfo, targetAppName,
                        topBar, topBarBottom, topBarGuideline, websiteImage);
                this.views = views;

                setContentView(rootLayout);

                // light navigation bar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    View decorView = this.getWindow().getDecorView();
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }

                views.targetAppName.setText(this.getString(R.string.target_app_name));
                views.installAppLayout.setOnClickListener(new InstallClickListener(this));
                views.websiteImage.setOnClickListener(new WebsiteClickListener(this));

                AssetManager assets = this.getAssets();
                String file = "images/target_app_icon.png";

                // A missing icon file is ignored and the view keeps its default image. Other I/O
                // errors reach the outer catch and are rethrown.
                try (InputStream icon = assets.open(file)) {
                    views.appIcon.setImageDrawable(Drawable.createFromStream(icon, null));
                } catch (FileNotFoundException err2) {
                    ;
                }

                assets = this.getAssets();
                file = "images/website_icon.png";

                try (InputStream icon = assets.open(file)) {
                    views.websiteImage.setImageDrawable(Drawable.createFromStream(icon, null));
                } catch (FileNotFoundException err) {
                    ;
                }

                // A touch-down on the permission checkbox asks for the permission only while it is
                // still missing. TouchListener consumes the down event, so the checkbox's own
                // touch handling never sees it.
                PermissionRequester permRequester = new PermissionRequester();
                views.sdCardPermissionsCheckbox.setOnTouchListener(new TouchListener(permRequester));

                String helpText = this.getString(R.string.help_text);
                views.helpTextWeb.loadData(helpText, "text/html", "utf-8");
                this.refreshStatus();
                // Reads the extra after refreshStatus and before the install branch below. A
                // restart started from onActivityResult therefore installs the APK the user chose
                // before.
                MainActivity.selectedMod = this.getIntent().getBooleanExtra("selected_mod", false);

                // The "install_app" extra makes the activity tap the install button itself, and
                // the mod dialog is skipped. Otherwise the mod choice is offered.
                if (this.getIntent().getBooleanExtra("install_app", false))
                    views.installAppLayout.performClick();
                else
                    showModChoiceDialog();
                return;
            }
            // Turns the numeric ID into its resource name so the error names the missing view.
            String resourceName = root.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Handles only request code 1 from requestStoragePermission. It refreshes the checkbox state
     * first and then either explains a denial or resumes a pending install.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        Intrinsics.checkNotNullParameter(permission, "permissions");
        Intrinsics.checkNotNullParameter(grantResult, "grantResults");
        super.onRequestPermissionsResult(requestCode, permission, grantResult);
        if (requestCode != 1) {
            return;
        }

        // The permission checkbox and status text must change right after the dialog closes,
        // before onResume runs.
        this.refreshStatus();
        if (!this.hasStoragePermission()) {
            // The rationale check exists only from API 23. Below that it counts as false, so the
            // other dialog is shown.
            boolean shouldShowRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) : false;
            if (shouldShowRationale) {
                DialogBuilder dialogBuilder = new DialogBuilder(this, null, 2);
                DialogBuilder.title(dialogBuilder, R.string.permission_disabled_title, null, 2);
                DialogBuilder.message(dialogBuilder, R.string.permission_not_granted_message, null, null, 6);
                DialogBuilder.negativeButton(dialogBuilder, R.string.permission_disabled_negative_button, null, null, 6);
                DialogBuilder.positiveButton(dialogBuilder, R.string.permission_disabled_positive_button, null, new PermissionDialogAction(0, this), 2);
                dialogBuilder.show();
            } else {
                DialogBuilder dialogBuilder = new DialogBuilder(this, null, 2);
                DialogBuilder.title(dialogBuilder, R.string.permission_disabled_title, null, 2);
                DialogBuilder.message(dialogBuilder, R.string.permission_disabled_message, null, null, 6);
                DialogBuilder.negativeButton(dialogBuilder, R.string.permission_disabled_negative_button, null, null, 6);
                DialogBuilder.positiveButton(dialogBuilder, R.string.permission_disabled_positive_button, null, new PermissionDialogAction(1, this), 2);
                dialogBuilder.show();
                // This branch drops the pending install, so a later grant does not start it by
                // itself. The rationale branch above keeps it pending.
                this.pendingInstall = 0;
            }
        } else if (this.pendingInstall == 1) {
            // The permission was granted while an install was waiting, so the gates are run again.
            this.startInstall();
        }

    }

    /**
     * Refreshing here picks up changes made outside the app, such as a permission granted in
     * system settings or space freed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.refreshStatus();
    }

    /**
     * Copies the chosen APK asset to a new temp file and reports whole-number percentages while
     * copying. It then starts the system installer for request code 2. Any exception, checked ones
     * included, is rethrown unchanged.
     */
    public final void installApk(Function1<? super Integer, Unit> progress) {
        try {
            File localTemp = this.getTempFolder();
            localTemp.mkdirs();
            // createTempFile adds a unique part to the name, so each call writes a new file in the
            // temp folder.
            final File target = File.createTempFile("app", ".apk", localTemp);
            Intrinsics.checkNotNullExpressionValue(target, "createTempFile(\"app\", \".apk\", tempFolder)");
            AssetManager assets = this.getAssets();
            // selectedMod must be settled before this point, because the asset is chosen only once
            // per copy.
            String apk = MainActivity.selectedMod ? "install_mod.apk" : "install.apk";
            // openFd only works on assets stored uncompressed in the APK. It is used here just to
            // learn the byte length for the percentage.
            AssetFileDescriptor fd = assets.openFd(apk);

            long apkSize;
            try {
                apkSize = fd.getLength();
            } catch (Throwable err) {
                CloseableKt.closeFinally(fd, err);
                throw err;
            }
            CloseableKt.closeFinally(fd, null);

            InputStream input = this.getAssets().open(apk);
            Throwable inputError = null;
            try {
                OutputStream out = new FileOutputStream(target);
                Throwable outError = null;

                try {
                    byte[] buffer = new byte[8192];
                    long current = 0L;
                    int last = 0;

                    int bytes;
                    // read returns -1 at the end of the stream, which ends the loop. The loop
                    // would also stop on a return of 0.
                    for (bytes = input.read(buffer); bytes > 0; bytes = input.read(buffer)) {
                        current += (long) bytes;
                        out.write(buffer, 0, bytes);
                        // A report is sent only when the whole percentage changes. For a
                        // 1000000-byte APK, the first 8192-byte chunk gives 0 and sends nothing,
                        // and the second gives 1 and sends it.
                        int percent = (int) (100 * current / apkSize);
                        if (percent != last) {
                            progress.invoke(percent);
                            last = percent;
                        }
                    }
                } catch (Throwable err) {
                    outError = err;
                    throw err;
                } finally {
                    CloseableKt.closeFinally(out, outError);
                }
            } catch (Throwable err) {
                inputError = err;
                throw err;
            } finally {
                CloseableKt.closeFinally(input, inputError);
            }

            // RETURN_RESULT makes the installer deliver its outcome to onActivityResult with
            // request code 2.
            Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, Intrinsics.stringPlus(this.getPackageName(), ".fileprovider"), target);
                Intrinsics.checkNotNullExpressionValue(uri, "{\n            FileProvid\u2026rovider\", file)\n        }");
            } else {
                uri = Uri.fromFile(target);
                Intrinsics.checkNotNullExpressionValue(uri, "{\n            Uri.fromFile(file)\n        }");
            }

            intent.setData(uri);
            // Lets the installer read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Without this extra the installer would not send a result back, and the temp cleanup
            // in onActivityResult would not run.
            intent.putExtra("android.intent.extra.RETURN_RESULT", true);
            this.startActivityForResult(intent, 2);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a JSON array of {"name", "size"} objects from infoAssetsFile. It writes each named
     * file under target with exactly size bytes copied from assetsFolder/name. Progress is
     * reported as a percentage of the summed sizes.
     */
    public final void copyAssetFiles(String assetsFolder, String infoAssetsFile, File target, Function1<? super Integer, Unit> progress) {
        try {
            InputStream input = this.getAssets().open(infoAssetsFile);
            Intrinsics.checkNotNullExpressionValue(input, "assets.open(infoAssetsFile)");

            // parse files json
            ArrayList<ApkEntry> entries;
            // A name or size that is missing from an object keeps its default, "" or 0. An entry
            // with size 0 creates an empty file.
            try {
                entries = new ArrayList<>();
                JsonReader json = new JsonReader(new InputStreamReader(input, Charsets.UTF_8));
                json.beginArray();
                while (json.hasNext()) {
                    json.beginObject();
                    // Each object starts with new defaults, so nothing carries over from the
                    // previous entry.
                    String name = "";
                    long size = 0L;
                    while (json.hasNext()) {
                        String key = json.nextName();
                        if (Intrinsics.areEqual(key, "name")) {
                            name = json.nextString();
                            Intrinsics.checkNotNullExpressionValue(name, "json.nextString()");
                        } else if (Intrinsics.areEqual(key, "size")) {
                            size = json.nextLong();
                        }
                    }
                    // Entries are kept in JSON order, and the copy below follows that order.
                    entries.add(new ApkEntry(name, size));
                    json.endObject();
                }
                json.endArray();
            } catch (Throwable err) {
                CloseableKt.closeFinally(input, err);
                throw err;
            }
            CloseableKt.closeFinally(input, null);

            // The sum of all entry sizes is the 100% mark for the progress reports.
            long total = 0;
            for (final ApkEntry apkEntry : entries)
            {
                total +=  apkEntry.size;
            }

            long read = 0L;

            long lastProgress = -1L;
            // read is still 0, so this always reports 0% once, before any byte is copied.
            long progressValue = 100 * read / total;
            if (progressValue > lastProgress) {
                progress.invoke((int) progressValue);
                lastProgress = progressValue;
            }

            // One 8 KiB buffer is reused for every chunk of every entry.
            final byte[] bytes = new byte[8192];
            final long chunkSize = bytes.length;

            InputStream assetInput = null;

            try {
                // assetInput lives across entries. It is opened lazily and reopened only after a
                // read hits the end of a stream.
                for (ApkEntry entry : entries) {
                    String src = entry.name;
                    File dst = new File(target, src);
                    // Names may hold subfolders. A name like "a/b.bin" creates target/a first. A
                    // bare name has target itself as its parent.
                    File parent = dst.getParentFile();

                    if (parent != null) {
                        parent.mkdirs();
                    }

                    FileOutputStream out = new FileOutputStream(dst);
                    Throwable error = null;

                    try {
                        // Exactly entry.size bytes are written, whatever the real length of the
                        // asset.
                        long remaining = entry.size;

                        // copy the entry in chunks of at most chunkSize bytes
                        while (remaining > 0L) {
                            long chunk = chunkSize;
                            if (chunk > remaining) {
                                chunk = remaining;
                            }

                            // chunk never exceeds chunkSize, which equals bytes.length, so the
                            // cast fits in an int. For a 20000-byte entry the chunks are 8192,
                            // 8192 and 3616.
                            int maxRead = (int) chunk;
                            if (maxRead > bytes.length) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }

                            int toRead = maxRead;
                            int offset = 0;
                            // read may return fewer bytes than asked for. The loop keeps reading
                            // until the whole chunk is filled, so the write below always covers
                            // maxRead bytes.
                            while (toRead > 0) {
                                if (assetInput == null) {
                                    assetInput = this.getAssets().open(assetsFolder + "/" + src);
                                }

                                int count = assetInput.read(bytes, offset, toRead);
                                // At the end of a stream, where the previous entry's ends, this
                                // entry's asset is opened.
                                if (count < 0) {
                                    assetInput.close();
                                    assetInput = this.getAssets().open(assetsFolder + "/" + src);
                                }
                                if (count > 0) {
                                    offset += count;
                                    toRead -= count;
                                }
                            }

                            // Every chunk is written only after it is fully read, so no partial
                            // buffer reaches the file.
                            out.write(bytes, 0, maxRead);
                            read += maxRead;
                            // The percentage only ever rises. Each new value is reported once,
                            // because it must exceed lastProgress.
                            progressValue = 100 * read / total;
                            if (progressValue > lastProgress) {
                                progress.invoke((int) progressValue);
                                lastProgress = progressValue;
                            }

                            remaining -= (long) maxRead;
                        }
                    } catch (Throwable err) {
                        error = err;
                        throw err;
                    } finally {
                        CloseableKt.closeFinally(out, error);
                    }
                }
            } finally {
                // The shared stream is closed here even when a copy throws midway. Each output
                // file is closed by its own finally above.
                if (assetInput != null) {
                    assetInput.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The temp APK and any other temp files sit here, and onActivityResult deletes this folder
     * after the installer returns.
     */
    public final File getTempFolder() {
        File localTemp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localTemp = new File(this.getCacheDir(), "target_app");
        } else {
            // checkNotNull throws when external storage is unavailable, so an install on API
            // levels below 24 needs mounted shared storage.
            File externalCacheDir = this.getExternalCacheDir();
            Intrinsics.checkNotNull(externalCacheDir);
            localTemp = new File(externalCacheDir, ".temp");
        }
        return localTemp;
    }

    /**
     * Tests only whether json_info/external_data.json is present in the assets. Its contents are
     * not read.
     */
    public final boolean hasExternalDataInfo() {
        try {
            String[] fileList = this.getAssets().list("json_info");
            if (fileList == null) {
                fileList = new String[0];
            }

            String fileName = "external_data.json";
            return ArraysKt.contains(fileList, fileName);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Tests only whether json_info/obb.json is present in the assets. Together with
     * hasExternalDataInfo, it decides whether hasStoragePermission needs the real permission.
     */
    public final boolean hasObbInfo() {
        try {
            String[] fileList = this.getAssets().list("json_info");
            if (fileList == null) {
                fileList = new String[0];
            }

            String fileName = "obb.json";
            return ArraysKt.contains(fileList, fileName);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at run time, so the same Throwable object is thrown
        // with its type and stack trace intact. The RuntimeException return type lets callers
        // write "throw sneakyThrow(x)" so the compiler sees that path end.
        throw (T) thrown;
    }

    /**
     * Runs a callback on each ACTION_DOWN and reports that event as handled. All other actions
     * return false and pass on to the view.
     */
    public static final class TouchListener implements View.OnTouchListener {
        public final Function0<Unit> onTouchDown;

        public TouchListener(Function0<Unit> onTouchDown) {
            Intrinsics.checkNotNullParameter(onTouchDown, "onTouchDown");
            this.onTouchDown = onTouchDown;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Intrinsics.checkNotNullParameter(v, "v");
            Intrinsics.checkNotNullParameter(event, "event");
            boolean handled = false;
            // Only the down event triggers the callback, so one tap calls it once, not again on
            // move or up.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.onTouchDown.invoke();
                handled = true;
            }

            return handled;
        }
    }

    /**
     * The callback given to TouchListener on the permission checkbox. It requests the storage
     * permission on each touch-down while the permission is still missing.
     */
    private final class PermissionRequester extends Lambda implements Function0 {
        public PermissionRequester()
        {
            super(0);
        }

        @Override
        public Object invoke() {
            // Checking first means a touch after the permission is granted does nothing.
            if (!MainActivity.this.hasStoragePermission()) {
                MainActivity.this.requestStoragePermission();
            }
            return Unit.INSTANCE;
        }
    }
}
