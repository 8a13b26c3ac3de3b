/*
 * Keeps the Tap-to-Translate launch settings (two on/off switches, the translator app package and
 * the entry type) in one lazily created shared instance, and stores them as a small encrypted
 * record. initialize builds the instance only when storage permission is granted and the feature
 * check passes. initDefaults then sets up the key, cipher and file prefix, tries load across the
 * storage directories, and otherwise picks defaults and saves them. Every setter can write all
 * four values at once through saveToFiles. Reads and writes share one Cipher, key and file prefix,
 * so initCrypto must run before load or saveToFiles.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.msdict.util.FeatureChecks;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.licensing.StorageDirs;
import com.fenlerel.msdict.viewer.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Singleton for TapToTranslate launch settings.
 */
public class TttSettings {
    /** Guarded by this class */
    private static volatile TttSettings sInstance = null;
    
    /**
     * Written as the first boolean of the record; when no record is loaded it starts true only
     * below API 29.
     */
    private boolean translateEnabled;

    /**
     * Last field of the record; a record that ends before it still loads, with this value taken
     * from the API-level default.
     */
    private boolean circleEnabled;

    /// The current TTT app package name
    private String appPackage;

    /// The current TTT entry type
    private String entryType;
    
    /**
     * Set by initCrypto to a dot followed by the Base64 SHA-1 of a resource string; it names the
     * hidden subdirectory in each storage directory, so it must be set before getDataFile runs.
     */
    private String filePrefix;

    /// Singleton => private constructor to prevent instantiation.
    private TttSettings() {}

    /**
     * Creates the singleton once, if storage access is granted and the feature is available.
     */
    public static void initialize(Context context) {
        // Fast path without the lock; because sInstance is volatile, an instance seen here is
        // fully set up.
        if (sInstance != null)
            return;

        synchronized (TttSettings.class) {
            if (sInstance == null) {
                // Without storage permission nothing is created, and sInstance stays null so a
                // later call can try again.
                if (DeviceUtils.hasStoragePermission(context) == false) {
                    return;
                }
                // When the feature is unavailable no instance is made and getInstance keeps
                // returning null.
                if (FeatureChecks.isTapToTranslateAvailable(context)) {
                    // Published only once initialized, as the first check above takes no lock.
                    TttSettings settings = new TttSettings();
                    settings.initDefaults( context);
                    sInstance = settings;
                }
            }
        }
    }

    /**
     * Get the singleton instance of this class. Could be null!
     *
     * @return The current settings instance
     */
    public static TttSettings getInstance() {
        // Null until initialize succeeds, so callers must check the result.
        return sInstance;
    }

    public String getAppPackage() {
        // The setters store a null package as the text "null" because writeUTF cannot write null;
        // here it is mapped back to null.
        if ("null".equals(appPackage))
            return null;
        return appPackage;
    }
    public String getEntryType() {
        // Same mapping of "null" back to null as for the package.
        if ("null".equals(entryType))
            return null;
        return entryType;
    }
    public boolean isTranslateEnabled() {
        return translateEnabled;
    }
    public boolean isCircleEnabled() {
        return circleEnabled;
    }

    /**
     * With saveSettings false only the field changes, which lets readSettings and initDefaults set
     * several fields before a single save.
     */
    public void setTranslateEnabled(boolean isEnabled, boolean saveSettings, Context context) {
        translateEnabled = isEnabled;
        if (saveSettings) {
            saveToFiles(context);
        }

    }
    public void setCircleEnabled(boolean isEnabled, boolean saveSettings, Context context) {
        circleEnabled = isEnabled;
        if (saveSettings) {
            saveToFiles(context);
        }
    }

    public void setAppPackage(String packageName, boolean saveSettings, Context context) {
        // Keeps the field non-null so writeSettings can pass it to writeUTF.
        appPackage = (packageName != null ? packageName : "null");
        if (saveSettings) {
            saveToFiles(context);
        }
    }
    public void setEntryType(String typeName, boolean saveSettings, Context context) {
        entryType = (typeName != null ? typeName : "null");
        if (saveSettings) {
            saveToFiles(context);
        }
    }

    /**
     * Hashes the ASCII bytes of data with SHA-1 and returns URL-safe Base64 without line breaks,
     * usable in a file name; the 20-byte digest gives 28 characters, the last being one '=' of
     * padding.
     */
    private String sha1Base64(String data) {
        MessageDigest hashFunction = null;
        {
            try {
                hashFunction = MessageDigest.getInstance("SHA-1");
            }
            catch(NoSuchAlgorithmException e) {
                Log.e("MSDict", "Error initializing SHA1 message digest");
                hashFunction = null;
            }
        }
        {
            try {
                byte[] dataBytes = data.getBytes("ASCII");
                hashFunction.update(dataBytes);
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        byte[] hashBytes = hashFunction.digest();
        int sha1flags = android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE;
        return android.util.Base64.encodeToString(hashBytes, sha1flags);
    }

    private void initCrypto(Context context)
    {
        filePrefix = sha1Base64(context.getString(R.string.app_package_prefix));
        filePrefix = "."+filePrefix; // hide it

        // The key is the MD5 digest of these fixed bytes, giving the 16 bytes an AES-128 key
        // needs.
        byte[] encoding = "AES_KEY_PASSPHRASE_PLACEHOLDER".getBytes();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            encoding = digest.digest(encoding);
            SecretKeySpec key = new SecretKeySpec(encoding, "AES");
            encoding = key.getEncoded();
        } catch (Throwable e) {
        }
        // If hashing threw, the unhashed bytes are used as the key.
        secretKey = new SecretKeySpec( encoding, "AES");

        try {
            // The bare "AES" transformation leaves mode and padding to the provider default; if no
            // cipher is found, cipher stays null and reads and writes use plain data.
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        }
    }
    private SecretKeySpec secretKey;
    private Cipher cipher;

    /**
     * Example: dir "/sdcard" becomes "/sdcard/" + filePrefix + "/.tttData"; a dir already ending
     * in "/" gets no second slash.
     */
    private File getDataFile(Context context, String dir) {
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        return new File(dir + filePrefix + "/.tttData");
    }

    /**
     * Loads the saved settings, or picks and saves defaults when none are found.
     *
     * @param context the context used for resources and files
     */
    private void initDefaults(Context context)
    {
        // Without a context nothing is set up, leaving both switches false and both strings null.
        if (context == null)
            return;

        initCrypto(context);
        // Even a loaded record has its package checked against the installed translator apps.
        if (load(context)) {
            String pkgName = getAppPackage();
            /// Fall back to this app if the selected translator is not installed
            boolean hasSelectedApp = false;
            // Null entries are skipped; a stored "null" package is read back as null and never
            // matches, so it also falls back.
            for (final ResolveInfo info : TTTReceiver.getTranslatorApps(context)) {
                if ((info != null) && info.activityInfo.packageName.equals(pkgName)) {
                    hasSelectedApp = true;
                    break;
                }
            }
            if (!hasSelectedApp) {
                // Saving here rewrites every copy with this app's own package.
                setAppPackage(context.getPackageName(), true, context);
            }
            return;
        }

        // No cached selection data available, pick some sane defaults
        String[] valueArr = context.getResources().getStringArray(R.array.ttt_type_entry_values);

        // Both switches start enabled only below Android 10 (API 29).
        translateEnabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
        circleEnabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
        // Setters run without saving so the single saveToFiles call below writes all four values
        // together; the entry type defaults to the first value of the ttt_type_entry_values array.
        setAppPackage(context.getPackageName(), false, context);
        setEntryType(valueArr[0], false, context);

        saveToFiles(context);
    }

    /**
     * Tries each storage directory in order and stops at the first copy readSettings accepts;
     * returns false when no copy exists or none reads fully. A file that cannot be opened moves on
     * to the next directory.
     */
    public boolean load(Context context) {
        boolean success = false;
        List<String> dirs = StorageDirs.getStorageDirs(context, false);
        for (String dir: dirs) {
            File sourceFile = getDataFile(context, dir);
            if (sourceFile.exists()) {
                FileInputStream iStream = null;
                try {
                    iStream = new FileInputStream(sourceFile);
                    // readSettings closes the stream itself, so nothing is left open here.
                    success = readSettings(context, iStream);
                }
                catch (FileNotFoundException e) {
                    // ignore, try the next location
                }
            }
            if (success) {
                break;
            }
        }

        return success;
    }

    /**
     * Reads fields in the order writeSettings writes them: boolean, package, entry type, boolean.
     * Success needs the first three; fields read before a failure stay set on this instance even
     * when false is returned.
     */
    private boolean readSettings(Context context, FileInputStream sourceStream) {
        boolean success = false;

        // open decryption stream
        {
            DataInputStream dataInput = null;
            InputStream cipheredInput = null;
            try {
                InputStream theSource = sourceStream;
                // Decrypts through the shared cipher when there is one; if init fails the bytes
                // are read as plain data, matching the fallback in writeSettings.
                if (cipher != null) {
                    try {
                        cipher.init(Cipher.DECRYPT_MODE, secretKey);
                        cipheredInput = new CipherInputStream( sourceStream, cipher);
                        theSource = cipheredInput;
                    } catch (Throwable e) {
                        // read unencrypted data instead
                        theSource = sourceStream;
                    }
                }
                dataInput = new DataInputStream(theSource);

                try {
                    this.translateEnabled = dataInput.readBoolean();
                    // Success turns true once the first field reads; either of the next two reads
                    // resets it on failure.
                    success = true;
                } catch (Exception e) {}
                try {
                    this.setAppPackage(dataInput.readUTF(), false /*don't remember this choice*/, context);
                } catch (Exception e) { success = false; }
                try {
                    this.setEntryType(dataInput.readUTF(), false /*don't remember this choice*/, context);
                } catch (Exception e) { success = false; }
                try {
                    this.circleEnabled = dataInput.readBoolean();
                } catch (Exception e) {
                    this.circleEnabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
                }
            }
            finally {
                // close the data stream, the decryption stream and the base stream
                try {
                    // Closing the DataInputStream also closes the streams it wraps; the later
                    // closes cover the case where it was never created.
                    if (dataInput != null)
                        dataInput.close();
                } catch (IOException e) {
                    // ignore
                }
                try {
                    if (cipheredInput != null && cipheredInput != sourceStream)
                        cipheredInput.close();
                } catch (IOException e) {
                    // ignore
                }
                if (sourceStream != null){

                    try {
                        sourceStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        return success;
    }

    /**
     * Writes the same record to the app-private file ".msTTTData" and to the hidden file in every
     * storage directory; a location that cannot be opened is skipped without any error reported.
     */
    private void saveToFiles(Context context) {
        {
            // save to main file
            FileOutputStream outputStream = null;
            try {
                outputStream = context.openFileOutput(".msTTTData", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                outputStream = null;
            }
            if (outputStream != null) {
                writeSettings(outputStream);
            }
        }

        // save to backup folder(s)
        {
            List<String> dirs = StorageDirs.getStorageDirs(context, false);
            for (String dir: dirs) {
                File destFile = getDataFile(context, dir);
                {
                    File parent = destFile.getParentFile();
                    if (null != parent) {
                        // Creates the hidden prefix directory so the file inside it can be opened.
                        parent.mkdirs();
                    }
                }
                destFile.delete(); // obtain a fresh file
                FileOutputStream oStream = null;
                try {
                    oStream = new FileOutputStream(destFile);
                }
                catch (FileNotFoundException e) {
                    oStream = null;
                }
                if (null != oStream) {
                    writeSettings(oStream);
                }
            }
        }
    }
    /**
     * Writes the four fields in the order readSettings expects, through the shared cipher when it
     * initialises. Each write ignores its own failure, so later fields are still attempted.
     */
    private void writeSettings(FileOutputStream destStream) {
        {
            DataOutputStream dataOutput = null;

            OutputStream aStream = destStream;
            try
            {
                if (cipher != null)
                {
                    try {
                        // Initialising the shared cipher again for each write resets any state
                        // left by a previous read or write.
                        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

                        // now the stream where plain text data gets written
                        aStream = new CipherOutputStream(destStream,
                                cipher);
                    } catch (Throwable e) {
                        // write unencrypted data instead
                        aStream = destStream;
                    }
                }
                dataOutput = new DataOutputStream(aStream);

                try {
                    dataOutput.writeBoolean(this.translateEnabled);
                } catch (Exception e) {}

                try {
                    // Needs a non-null value, since writeUTF throws on null; the setters ensure
                    // this once they have run.
                    dataOutput.writeUTF(appPackage);
                } catch (Exception e) {}
                try {
                    dataOutput.writeUTF(entryType);
                } catch (Exception e) {}
                try {
                    dataOutput.writeBoolean(circleEnabled);
                } catch (Exception e) {}
            }
            finally
            {
                // close the data stream, the encryption stream and the base stream
                try {
                    // Closing the DataOutputStream also closes the CipherOutputStream, which
                    // writes the final padded block; without it the file would lack its last
                    // bytes.
                    if (dataOutput != null)
                        dataOutput.close();
                } catch (IOException e) {
                    // ignore
                }
                try {
                    if (aStream != null && aStream != destStream)
                        aStream.close();
                } catch (IOException e) {
                    // ignore
                }
                if (destStream != null){
                    try {
                        destStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
    }
}
