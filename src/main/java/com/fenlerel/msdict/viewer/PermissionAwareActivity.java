/*
 * Gates app startup on external storage permission for the activities built on it. On a fresh
 * start, onCreate copies the bundled core dictionary files if any installed dictionary is
 * incomplete. initDictionary queues a DictLoader, or calls finishStartup directly, and
 * finishStartup checks the license and purchases before initIfReady loads the remote
 * configuration. That path ends in onAppConfigured, which sets up notifications, the
 * tap-to-translate receiver and the widget. Without permission, pendingDictionaryInit and
 * pendingConfigurationLoad record the skipped steps; onRequestPermissionsResult or onResume
 * replays them once storage access appears. The two static flags are shared by every instance in
 * the process and are also saved in instance state.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fenlerel.config.AppConfig;
import com.fenlerel.config.AppConfigCallback;
import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.dictionary.engine.LoadException;
import com.fenlerel.msdict.dictionary.engine.storage.FolderNameEncoder;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.manager.BaseDictLoader;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PermissionAwareActivity extends BillingBaseActivity implements MSDictApp.AppConfiguredListener
{
    /**
     * Set true by both loadConfiguration callbacks, so a failed fetch also counts as loaded.
     * initIfReady then skips reloading until the configuration expires, and onResume refreshes the
     * widget only once this is set.
     */
    private static boolean configurationLoaded = false;
    /**
     * Set when onAppConfigured runs without storage permission and cleared when it runs with it.
     * The grant handler and initIfReady replay the configuration step while it is set.
     */
    private static boolean pendingConfigurationLoad = false;

    protected boolean initialized;

    /**
     * True only after onRequestPermissionsResult sees a grant. onResume uses it to tell that path
     * apart from a grant made elsewhere, such as in system settings.
     */
    private boolean permissionGranted;
    /**
     * Recomputed by every wasRequestedRecently call. checkStoragePermission reads whatever the
     * last call left behind.
     */
    private boolean recentlyDenied;
    /**
     * Set by finishStartup when it runs without permission, so that a later grant calls
     * initDictionary again.
     */
    private boolean pendingDictionaryInit;
    private boolean hasStoragePermission;
    /**
     * Set when the denied dialog opens the app details screen. onResume checks it on return and
     * shows the dialog again if permission is still missing.
     */
    private boolean openedSettingsForPermission;

    /**
     * Number of requests made by this instance. At 0, checkStoragePermission makes the first
     * request. Once it reaches 2, another denial finishes the activity.
     */
    private int permissionRequestCount;
    /**
     * Wall-clock time in milliseconds of the last request; 0 means none is outstanding. It is
     * reset to 0 after a grant.
     */
    private long lastPermissionRequestTime;

    private Snackbar permissionSnackbar;

    /**
     * Created lazily and reused, so repeated denials show one dialog instead of stacking several.
     */
    private AlertDialog permissionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Permission state at creation. onResume compares against it to notice a grant made while
        // the activity was in the background.
        hasStoragePermission = DeviceUtils.hasStoragePermission(this);

        // Only on a fresh launch. After recreation, the pending flags come back through
        // onRestoreInstanceState.
        if (savedInstanceState == null)
        {
            initialized = false;
            pendingDictionaryInit = false;
            openedSettingsForPermission = false;
            permissionGranted = false;

            permissionRequestCount = 0;

            // Dictionary files are checked and copied only while the cache version is not marked
            // dirty.
            if (!DictionaryManager.isCacheVersionDirty(this))
                ensureDictionaries();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MSDictApp.onActivityResumed(this);

        // setTranslateEnabled sets the requested flag when it has to ask for the overlay
        // permission. Clearing the flag first means the enable step runs only once per request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && TapToTranslateSettings.isOverlayPermissionRequested(this)
                && Settings.canDrawOverlays(this))
        {
            // Enable tap-to-translate once the requested overlay permission has been granted
            TapToTranslateSettings.setOverlayPermissionRequested(this, false);
            TTTSettingsFragment.setTranslateEnabled(this, true);
        }

        // Storage permission granted outside onRequestPermissionsResult()
        if (DeviceUtils.hasStoragePermission(this) && !hasStoragePermission && !permissionGranted)
        {
            // Runs both deferred steps now that storage is readable. Setting hasStoragePermission
            // afterwards keeps this block from running again on later resumes.
            initDictionary();
            onAppConfigured();
            hasStoragePermission = true;
        }

        if (configurationLoaded) {
            FeaturedWordsWidget.update(this);
        }

        // The flag is cleared before the dialog shows. Only pressing the settings button again
        // re-arms the check.
        if (openedSettingsForPermission)
        {
            if (!DeviceUtils.hasStoragePermission(this))
            {
                openedSettingsForPermission = false;
                showPermissionDialog();
            }
        }
    }

    @Override
    public void onPause()
    {
        MSDictApp.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void resetDictionaryCache()
    {
        // Clear the cache and copy the assets again
        DictionaryManager.getInstance(this).resetState();
        // The data is cleared first, so both copies below write into an empty cache.
        // copyDictionaryAssets writes the three core files, and copyAllAssets then writes every
        // file, including those three again.
        DictionaryManager.clearData(this);

        if (!DictionaryManager.isCacheVersionDirty(this))
        {
            copyDictionaryAssets();
            copyAllAssets();
        }
    }

    @Override
    protected boolean isPremium() {
        return MSDictApp.isPremium(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Each key is read only if present, so a missing key leaves the current value. Restoring
        // configurationLoaded overwrites the static value shared by all instances.
        if (savedInstanceState.containsKey("_callConfigurationLoadedAfterPermissions"))
            pendingConfigurationLoad =
                    savedInstanceState.getBoolean("_callConfigurationLoadedAfterPermissions");

        if (savedInstanceState.containsKey("_callDictionaryInitializerAfterPermissions"))
            pendingDictionaryInit =
                    savedInstanceState.getBoolean("_callDictionaryInitializerAfterPermissions");

        if (savedInstanceState.containsKey("configurationLoaded"))
            configurationLoaded = savedInstanceState.getBoolean("configurationLoaded");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Keys must match those read in onRestoreInstanceState.
        outState.putBoolean("_callConfigurationLoadedAfterPermissions", pendingConfigurationLoad);
        outState.putBoolean("_callDictionaryInitializerAfterPermissions", pendingDictionaryInit);
        outState.putBoolean("configurationLoaded", configurationLoaded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            // Request code 1 is the code that requestStoragePermission passes.
            case 1:

                dismissPermissionSnackbar();

                // An empty result array, as with an interrupted request, falls through to the
                // denial branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    permissionGranted = true;
                    // Clearing the time keeps wasRequestedRecently false after a grant.
                    lastPermissionRequestTime = 0;

                    // The dictionaries are loaded first; their loader ends in finishStartup,
                    // which runs the pending configuration.
                    if (pendingDictionaryInit)
                        initDictionary();
                    else if (pendingConfigurationLoad)
                        onAppConfigured();
                }
                else
                {
                    // A denial within 600 ms of the request goes straight to the settings dialog.
                    // Otherwise the rationale is shown while fewer than two requests have been
                    // made. Trace: first request (count 1), slow denial, rationale, OK, second
                    // request (count 2), slow denial, and the activity finishes.
                    if (wasRequestedRecently())
                    {
                        showPermissionDialog();
                    }
                    else if (permissionRequestCount < 2)
                    {
                        showRationaleDialog();
                    }
                    else
                    {
                        finish();
                    }
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void ensureDictionaries()
    {
        // If every dictionary is complete, including the case of an empty list, nothing is copied.
        // One incomplete dictionary triggers a copy of the core files for every asset folder.
        Dictionary[] dictionaries = DictionaryManager.getInstance(this).getDictionaries();
        boolean allDictsExist = true;

        for (Dictionary dictionary : dictionaries)
        {
            if (!dictionaryExists(dictionary.name))
            {
                allDictsExist = false;
                break;
            }
        }

        if (!allDictsExist)
        {
            copyDictionaryAssets();
        }
    }

    private void initIfReady()
    {
        // Configuration loads once per process unless it has expired. When it is already current,
        // only a deferred onAppConfigured is replayed.
        if (!configurationLoaded || MSDictApp.isConfigurationExpired(this))
            loadConfiguration();
        else if (pendingConfigurationLoad)
            onAppConfigured();
    }

    /**
     * Queued by initDictionary. It calls finishStartup(true) only when no error was reported, so
     * after any error the license check and configuration step are not reached through it.
     * succeeded becomes false only for a LoadException.
     */
    private class DictLoader extends BaseDictLoader
    {
        private boolean succeeded = true;
        private boolean hadError = false;

        DictLoader(String dirName)
        {
            super(dirName);
        }

        @Override
        protected Context getContext()
        {
            return PermissionAwareActivity.this;
        }

        @Override
        public void onError(Throwable e)
        {
            super.onError(e);
            succeeded = !(e instanceof LoadException);
            hadError = true;
        }

        @Override
        public void onComplete()
        {
            if (!hadError)
                finishStartup(true);
        }
    }

    private AlertDialog createPermissionDeniedDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.permission_external_storage_rationale_dialog));
        dialogBuilder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A package URI opens this app's details screen, where the user can grant storage
                // permission by hand.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                Intent settingsIntent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
                openedSettingsForPermission = true;
            }
        });
        dialogBuilder.setNegativeButton(R.string.button_close_app,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // The dialog cannot be dismissed, so the user must either open settings or close the app.
        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    /**
     * With permission, it clears the deferred init, checks the license and either restores a
     * temporary license or, for non-premium users, queries the inventory. Without permission, it
     * marks init as deferred. The configuration step runs in both cases when requested; without
     * permission, that step only sets pendingConfigurationLoad.
     */
    protected void finishStartup(boolean checkForConfiguration)
    {
        if (DeviceUtils.hasStoragePermission(this))
        {
            pendingDictionaryInit = false;
            LicenseManager.checkLicense(this);
            // A restored temporary license skips the inventory query, as does premium status.
            if (restorePurchases())
            {
            }
            else if (!(MSDictApp.isPremium(this)))
            {
                super.queryInventory();
            }
        }
        else pendingDictionaryInit = true;

        if (checkForConfiguration)
            initIfReady();
    }

    /**
     * Mirrors each subfolder of the assets cache folder into a same-named folder under the
     * manager's file path, copying files one level deep. If listing the root fails, nothing is
     * copied. If listing a subfolder fails, its directory is still created but left empty.
     */
    private void copyAllAssets()
    {
        String ROOT_ASSETS_FOLDER = getString(R.string.assets_cache_folder);
        String[] innerAssetsFolders = null;
        try
        {
            innerAssetsFolders = getAssets().list(ROOT_ASSETS_FOLDER);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (innerAssetsFolders != null)
        {
            String ROOT_PATH = DictionaryManager.getInstance(this).getFilePath();

            for (String innerAssetsFolder : innerAssetsFolders)
            {
                String copyTo = ROOT_PATH + "/" + innerAssetsFolder + "/";
                File dir = new File(copyTo);
                if (!dir.exists())
                    dir.mkdirs();

                String from = ROOT_ASSETS_FOLDER + "/" + innerAssetsFolder;
                String[] assets = new String[0];

                try
                {
                    assets = getAssets().list(from);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                for (String asset : assets)
                    copyAsset(from, asset, copyTo);
            }
        }
    }

    /**
     * Uses the same traversal as copyAllAssets but copies only HEADER, REC_0 and REC_1, the three
     * files that dictionaryExists requires.
     */
    private void copyDictionaryAssets()
    {
        String ROOT_ASSETS_FOLDER = getString(R.string.assets_cache_folder);
        String[] innerAssetsFolders = null;

        try
        {
            innerAssetsFolders = getAssets().list(ROOT_ASSETS_FOLDER);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (innerAssetsFolders != null)
        {
            String ROOT_PATH = DictionaryManager.getInstance(this).getFilePath();

            for (String innerAssetsFolder : innerAssetsFolders)
            {
                String copyTo = ROOT_PATH + "/" + innerAssetsFolder + "/";
                File dir = new File(copyTo);

                if (!dir.exists())
                    dir.mkdirs();

                String from = ROOT_ASSETS_FOLDER + "/" + innerAssetsFolder;

                String[] assets = new String[0];

                try
                {
                    assets = getAssets().list(from);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                for (String asset : assets)
                {
                    if ("HEADER".equals(asset) || "REC_0".equals(asset)
                            || "REC_1".equals(asset))
                    {
                        copyAsset(from, asset, copyTo);
                    }
                }
            }
        }

    }

    /**
     * Overwrites any existing target. try-with-resources closes both streams, and an IOException
     * is only printed, which can leave a partly written file.
     */
    private void copyAsset(String from, String name, String to)
    {
        if (!to.endsWith("/"))
            to += "/";

        try (InputStream in = getAssets().open(from + "/" + name);
             OutputStream out = new FileOutputStream(to + name))
        {
            byte[] buffer = new byte[65535];
            int read;

            // Copies in chunks of up to 65535 bytes until read stops returning a positive count.
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void dismissPermissionSnackbar()
    {
        if (permissionSnackbar != null && permissionSnackbar.isShown())
            permissionSnackbar.dismiss();
    }

    /**
     * Failure is handled exactly like success, so startup always continues to onAppConfigured.
     */
    private void loadConfiguration()
    {
        AppConfig.load(new AppConfigCallback() {
            @Override
            public void onLoaded()
            {
                configurationLoaded = true;
                onAppConfigured();
            }

            @Override
            public void onFailed()
            {
                configurationLoaded = true;
                onAppConfigured();
            }
        });
    }

    /**
     * A temporary license marks billing as licensed and records the normal in-app item as
     * purchased. Returns true only in that case.
     */
    private boolean restorePurchases()
    {
        boolean restored = false;
        if (MSDictApp.hasTemporaryLicense(this))
        {
            Billing.setTemporaryLicense(true);
            Billing.setLicensed(true);

            super.setPurchased("INAPP_ID_NORMAL");
            restored = true;
        }
        return restored;
    }

    /**
     * The encoded folder name is appended to getFilePath with no separator added here. The
     * dictionary counts as present only if all three core files exist.
     */
    private boolean dictionaryExists(String dictName)
    {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);

        File dictionaryDir = new File(dictionaryManager.getFilePath()
                + FolderNameEncoder.encode(dictName));

        if (dictionaryDir.exists())
        {
            File header = new File(dictionaryDir, "HEADER");
            File rec0 = new File(dictionaryDir, "REC_0");
            File rec1 = new File(dictionaryDir, "REC_1");

            boolean headerExists = header.exists();
            boolean rec0Exists = rec0.exists();
            boolean rec1Exists = rec1.exists();

            // make sure all files exist
            return headerExists && rec0Exists && rec1Exists;
        }

        return false;
    }

    /**
     * True when a request was made and less than 600 ms have passed. Example: requested at t,
     * result at t+200 gives true; at t+3000 gives false.
     */
    private boolean wasRequestedRecently()
    {
        recentlyDenied = false;

        long time = System.currentTimeMillis() - lastPermissionRequestTime;

        if (lastPermissionRequestTime != 0 && time < 600)
            recentlyDenied = true;

        return recentlyDenied;
    }

    /**
     * If the manager is not yet available, the loader is queued and calls finishStartup(true) when
     * it completes; otherwise startup finishes immediately.
     */
    protected void initDictionary()
    {
        DictionaryManager manager = DictionaryManager.getInstance(this);

        if (!manager.isAvailable())
            manager.enqueue(new DictLoader(MSDictApp.getDictionaryDir(this)));
        else
            finishStartup(true);
    }

    /**
     * The snackbar goes up before the system prompt, and the count rises before the request. The
     * time is taken after requestPermissions returns, since the result arrives later through
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission()
    {
        showPermissionSnackbar();
        permissionRequestCount++;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
        lastPermissionRequestTime = System.currentTimeMillis();
    }

    /**
     * The first call makes a request. Later calls show the settings dialog only if the last denial
     * was a fast one; otherwise they do nothing, because the result handler already drives the
     * rationale flow.
     */
    protected void checkStoragePermission()
    {
        if (!DeviceUtils.hasStoragePermission(this))
        {
            if (permissionRequestCount == 0)
                requestStoragePermission();
            else if (recentlyDenied)
                showPermissionDialog();
        }
    }

    private void showPermissionDialog()
    {
        if (permissionDialog == null)
            permissionDialog = createPermissionDeniedDialog();

        if (!permissionDialog.isShowing())
            permissionDialog.show();
    }

    /**
     * Cannot be cancelled; OK makes another request, which increases the count.
     */
    private void showRationaleDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.permission_external_storage_rationale));
        dialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestStoragePermission();
            }
        });
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    /**
     * The snackbar stays until dismissed, either by onRequestPermissionsResult or by a tap. A tap
     * while permission is still missing shows the rationale dialog, whose OK requests permission
     * again.
     */
    private void showPermissionSnackbar()
    {
        permissionSnackbar = Snackbar.make(findViewById(R.id.global_view),
                getString(R.string.permission_external_storage_rationale),
                Snackbar.LENGTH_INDEFINITE);
        permissionSnackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionSnackbar.dismiss();
                if (!DeviceUtils.hasStoragePermission(PermissionAwareActivity.this)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PermissionAwareActivity.this);
                    dialogBuilder.setMessage(getString(R.string.permission_external_storage_rationale));
                    dialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestStoragePermission();
                        }
                    });
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.show();
                }
            }
        });
        permissionSnackbar.show();
    }

    /**
     * Without permission, it only marks itself as pending. With permission, assets are recopied
     * only for a normal launch with available, clean dictionaries and a clean cache version.
     * Notifications, the tap-to-translate receiver and the widget are always set up.
     */
    @Override
    public void onAppConfigured()
    {
        if (DeviceUtils.hasStoragePermission(this))
        {
            pendingConfigurationLoad = false;

            if (!MainActivity.isExternalLaunch(this)
                    && DictionaryManager.getInstance(this).isAvailable()
                    && !DictionaryManager.getInstance(this).isDirty()
                    && !DictionaryManager.isCacheVersionDirty(this))
            {
                copyAllAssets();
            }

            // Set up notifications
            Notificator.setup(this);

            // Setup TTT broadcast receiver
            TTTReceiver.setup(this);

            // update widget
            FeaturedWordsWidget.update(this);
        }
        else
            pendingConfigurationLoad = true;
    }
}
