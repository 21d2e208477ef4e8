/*
 * Drives MainActivity under Robolectric with the build's own assets and string resources. A target
 * app is registered through ShadowPackageManager, and storage permission is granted through the
 * application shadow. Install tests click the install row, then poll the main looper until the
 * worker's installer intent is started, and compare the copied bytes with the assets. Expected
 * texts and numbers follow this build's resources and json_info files, so changing those means
 * changing these tests.
 */
package com.lanredex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;

import com.androeed.installer_com.ForgeGames.SpecialForcesGroup2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Copy paths and installTarget both use this name, so it must equal the build's
     * target_app_package_name resource for the file checks to find anything.
     */
    private static final String TARGET = "com.example.targetapp";

    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This is the shadow of the application's package manager, which the activity also uses,
        // so installs and flags set here are seen by the activity.
        packages = shadowOf(app.getPackageManager());
        // FileProvider keeps the roots it read in a static map, while each test has a new cache folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection is needed to reach it. If the field is
        // renamed, setUp throws and every test fails. Clearing it makes the next Uri lookup read
        // the provider paths again for this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private MainActivity start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so any dialog shown during
        // start-up is already showing when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity startReadyToInstall() {
        // Permission and the install right are set before start, so the first status pass sees
        // both and an install click goes straight to the worker.
        shadowOf(app).grantPermissions(PERMISSION);
        packages.setCanRequestPackageInstalls(true);
        return start(new Intent(app, MainActivity.class));
    }

    private static IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about ten seconds, because the copy runs on
        // another thread. Idling the main looper each round runs the UI posts the worker queued,
        // including the one that starts the installer.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                // A last idle flushes progress posts queued just before the start, so the install
                // text holds its final value.
                shadowOf(Looper.getMainLooper()).idle();
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing was started");
    }

    private byte[] asset(String name) throws Exception {
        // Reads through the application's asset manager, the source the activity copies from, so
        // comparisons use the exact packaged bytes.
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static byte[] copiedApk(MainActivity activity) throws Exception {
        // Exactly one file must be in the temp folder: a leftover or a missing copy fails here
        // before any bytes are compared.
        File[] files = activity.getTempFolder().listFiles();
        assertEquals(1, files.length);
        return Files.readAllBytes(files[0].toPath());
    }

    private static AlertDialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The last entry is taken because earlier dialogs in the same test, such as the start-up
        // choice, stay in the list.
        AlertDialog dialog = (AlertDialog) shown.get(shown.size() - 1);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper before the test inspects the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Registers the target with the given versionCode. With launcher true, it also adds a
     * MAIN/LAUNCHER activity, so a launch intent for the package resolves.
     */
    private void installTarget(int versionCode, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.versionCode = versionCode;
        packages.installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(TARGET, TARGET + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void opensScreenWithNameIconsAndHelp() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        assertEquals("Target App", activity.views.targetAppName.getText().toString());
        assertNotNull(activity.views.appIcon.getDrawable());
        assertNotNull(activity.views.websiteImage.getDrawable());
        assertEquals(activity.getString(R.string.help_text), shadowOf(activity.views.helpTextWeb).getLastLoadData().data);
        // The version and size in this line come from this build's resources and json_info data.
        assertEquals("Version 1.2.0, 50.0 MB", activity.views.targetAppAdditionalInfo.getText().toString());
    }

    @Test
    public void statusRowsShowInstallOrUpdatePermissionAndSpace() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        assertEquals("Install", activity.views.installAppText.getText().toString());
        // Mode 0 goes with the Install text and mode 1 with Update; no target is installed yet, so
        // this is mode 0.
        assertEquals(0, activity.mode);
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals("Storage permission not granted", activity.views.sdPermissionsStatus.getText().toString());
        long free = activity.getExternalFilesDir(null).getUsableSpace();
        // Enough space means at least 52428800 bytes, which is 50 × 1024 × 1024, the 50.0 MB shown
        // in the info line. The checkbox must agree with the real free space of the machine
        // running the test.
        assertEquals(free >= 52428800L, activity.views.remainingCapacityCheckbox.isChecked());
        // One decimal digit and a unit letter from k to E, such as 12.3 GB.
        assertTrue(activity.views.remainingCapacity.getText().toString().matches("\\d+\\.\\d [kMGTPE]B"));

        // An installed versionCode of 100 gives Update and mode 1, while 120 gives Install and
        // mode 0 again. So only a lower installed version counts as an update.
        installTarget(100, false);
        shadowOf(app).grantPermissions(PERMISSION);
        // refreshStatus is called by hand because granting and installing through the shadows do
        // not make the activity check again.
        activity.refreshStatus();
        assertEquals("Update", activity.views.installAppText.getText().toString());
        assertEquals(1, activity.mode);
        assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals("Storage permission granted", activity.views.sdPermissionsStatus.getText().toString());

        installTarget(120, false);
        activity.refreshStatus();
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals(0, activity.mode);
    }

    @Test
    public void touchingPermissionCheckboxAsksOnlyWhenNotGranted() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        // A bare ACTION_DOWN is enough to trigger the request. The box must stay unchecked, since
        // the tap itself does not check it.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(down);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{PERMISSION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());

        shadowOf(app).grantPermissions(PERMISSION);
        // A new activity started after the grant shows the granted state, and the same touch must
        // then request nothing.
        MainActivity granted = start(new Intent(app, MainActivity.class));
        granted.views.sdCardPermissionsCheckbox.dispatchTouchEvent(down);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void installCopiesDataAndHandsApkToInstaller() throws Exception {
        MainActivity activity = startReadyToInstall();
        activity.views.installAppLayout.performClick();
        // The row is disabled at once, before the worker finishes, so further taps on it are
        // ignored during the install.
        assertFalse(activity.views.installAppLayout.isEnabled());
        IntentForResult started = awaitStarted(activity);

        // Code 2 marks the install. The data is a content Uri from this app's FileProvider, with
        // read permission granted and RETURN_RESULT set so the outcome returns to
        // onActivityResult.
        assertEquals(2, started.requestCode);
        assertEquals("android.intent.action.INSTALL_PACKAGE", started.intent.getAction());
        Uri uri = started.intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(started.intent.getBooleanExtra("android.intent.extra.RETURN_RESULT", false));
        assertArrayEquals(asset("install.apk"), copiedApk(activity));
        // After the final idle, the text shows the Install title with 100 percent.
        assertEquals("Install 100%", activity.views.installAppText.getText().toString());

        File storage = Environment.getExternalStorageDirectory();
        for (String name : new String[]{"files/data1.bin", "files/data2.bin"}) {
            File copy = new File(storage, "Android/data/" + TARGET + "/" + name);
            assertArrayEquals(name, asset("external_data/" + name), Files.readAllBytes(copy.toPath()));
        }
        // The obb name follows the main.<version>.<package>.obb form, here with version 120 and
        // the target package.
        String obb = "main.120." + TARGET + ".obb";
        assertArrayEquals(asset("obb/" + obb), Files.readAllBytes(new File(storage, "Android/obb/" + TARGET + "/" + obb).toPath()));
    }

    /** Hands out asset bytes in reads of at most 1000, as the stream of a compressed asset may. */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class ShadowShortReads extends ShadowArscAssetManager14 {
        @Implementation
        protected static int nativeAssetRead(long asset, byte[] bytes, int offset, int length) throws IOException {
            return ShadowArscAssetManager10.nativeAssetRead(asset, bytes, offset, Math.min(length, 1000));
        }
    }

    @Test
    @Config(shadows = ShadowShortReads.class)
    public void installCopiesDataWholeWhenAssetReadsAreShort() throws Exception {
        MainActivity activity = startReadyToInstall();
        activity.views.installAppLayout.performClick();
        awaitStarted(activity);
        File copy = new File(Environment.getExternalStorageDirectory(), "Android/data/" + TARGET + "/files/data1.bin");
        assertArrayEquals(asset("external_data/files/data1.bin"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void installResultDeletesTempAndLaunchesTargetOnOk() throws Exception {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        File temp = new File(activity.getTempFolder(), "sub/app.apk");
        temp.getParentFile().mkdirs();
        assertTrue(temp.createNewFile());
        // A cancelled result with code 2 must still remove the whole temp folder, nested files
        // included, and leave the activity open.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertFalse(activity.getTempFolder().exists());
        assertFalse(activity.isFinishing());

        installTarget(120, true);
        assertTrue(activity.getTempFolder().mkdirs());
        // On RESULT_OK with a launchable target, the temp folder is removed, the target's launcher
        // activity is started and this activity finishes.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertFalse(activity.getTempFolder().exists());
        assertEquals(TARGET, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installChecksPermissionThenSpaceThenInstallSource() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        // Without permission, the click only requests it with code 1 and leaves the row enabled,
        // so nothing else starts.
        activity.views.installAppLayout.performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(activity.views.installAppLayout.isEnabled());

        shadowOf(app).grantPermissions(PERMISSION);
        // Unchecking the box by hand makes the space check fail whatever the real free space is.
        // The test relies on the check reading the checkbox state.
        activity.views.remainingCapacityCheckbox.setChecked(false);
        activity.views.installAppLayout.performClick();
        assertEquals(activity.getString(R.string.need_space_on_device_message), message(shownDialog()));
        assertTrue(activity.views.installAppLayout.isEnabled());
        // The space dialog must stop the install before any copy, so the target's data folder is
        // never created.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/data/" + TARGET).exists());

        activity.views.remainingCapacityCheckbox.setChecked(true);
        packages.setCanRequestPackageInstalls(false); // Robolectric keeps it from an earlier test
        activity.views.installAppLayout.performClick();
        AlertDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.manage_package_installation_message), message(dialog));
        assertTrue(activity.views.installAppLayout.isEnabled());
        // The positive button opens the install-sources setting for this package with code 3, and
        // the row stays enabled while that is pending.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
    }

    @Test
    public void deniedPermissionShowsDialogForRationaleOrSettings() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        String[] permissions = {PERMISSION};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // The rationale flag picks the dialog. When true, the not-granted dialog appears and its
        // positive button asks again with code 1. When false, the disabled dialog appears and
        // opens the app details screen.
        packages.setShouldShowRequestPermissionRationale(PERMISSION, true);
        activity.onRequestPermissionsResult(1, permissions, denied);
        AlertDialog rationale = shownDialog();
        assertEquals(activity.getString(R.string.permission_not_granted_message), message(rationale));
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        packages.setShouldShowRequestPermissionRationale(PERMISSION, false);
        activity.onRequestPermissionsResult(1, permissions, denied);
        AlertDialog disabled = shownDialog();
        assertEquals(activity.getString(R.string.permission_disabled_message), message(disabled));
        click(disabled, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void grantedPermissionResumesPendingInstall() throws Exception {
        // The install right is set but permission is not, so the first click stops at the
        // permission request. A granted result with code 1 must then resume the same install with
        // no second click.
        packages.setCanRequestPackageInstalls(true);
        MainActivity activity = start(new Intent(app, MainActivity.class));
        activity.views.installAppLayout.performClick();
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request
        shadowOf(app).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(1, new String[]{PERMISSION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, awaitStarted(activity).requestCode);
    }

    @Test
    public void modChoiceInstallsModApk() throws Exception {
        MainActivity activity = startReadyToInstall();
        // With permission and the install right in place, start-up shows the choice dialog. Its
        // positive button picks the mod build, so the install copies install_mod.apk instead of
        // install.apk.
        AlertDialog choice = shownDialog();
        assertEquals(activity.getString(R.string.choose_message), message(choice));
        click(choice, AlertDialog.BUTTON_POSITIVE);
        activity.views.installAppLayout.performClick();
        awaitStarted(activity);
        assertArrayEquals(asset("install_mod.apk"), copiedApk(activity));
    }

    @Test
    public void relaunchWithInstallExtraInstallsAtOnceKeepingModChoice() throws Exception {
        shadowOf(app).grantPermissions(PERMISSION);
        packages.setCanRequestPackageInstalls(true);
        // install_app makes the activity install as soon as it starts, and selected_mod carries
        // the mod choice over, so no choice dialog appears.
        Intent relaunch = new Intent(app, MainActivity.class).putExtra("install_app", true).putExtra("selected_mod", true);
        MainActivity activity = start(relaunch);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        awaitStarted(activity);
        assertArrayEquals(asset("install_mod.apk"), copiedApk(activity));
    }

    @Test
    public void websiteIconOpensWebsite() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        activity.views.websiteImage.performClick();
        // The website tap starts a plain activity, not one for result, so it is read with
        // getNextStartedActivity.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.website_url), view.getDataString());
    }
}
