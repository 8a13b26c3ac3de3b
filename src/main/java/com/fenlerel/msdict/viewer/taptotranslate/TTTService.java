/*
 * Runs a background service that watches the clipboard and, when translation is enabled in
 * TttSettings, offers to translate copied text. It either shows a pulsing circle over other apps
 * or sends the text straight to DictionaryManager lookup. Control enters through onStartCommand
 * actions (start the foreground notification, stop, show, hide) and through clipboard-change
 * callbacks. Those callbacks are debounced, checked against the settings, then routed by API level
 * and by the chosen entry type. The window manager, overlay view and layout params are created
 * lazily and shared by the show, hide, drag and click paths, while a Handler-posted runnable
 * removes the overlay after a delay.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import java.util.List;

/**
 * The service is its own listener for clipboard changes and for clicks and touches on the overlay
 * view.
 */
public class TTTService extends Service implements ClipboardManager.OnPrimaryClipChangedListener, View.OnClickListener,
        View.OnTouchListener {
    private WindowManager windowManager;
    private View popupView;
    private WindowManager.LayoutParams layoutParams;
    private Handler handler;
    private Runnable hideRunnable;
    /**
     * Used only below Lollipop; keeps the latest foreground check so a newer clipboard change can
     * cancel it.
     */
    private ProcessCheckTask clipboardTask;
    /**
     * Holds the last text read in onPrimaryClipChanged; lookups and activity launches read this
     * field rather than any text argument.
     */
    private String clipboardText;
    /**
     * -1 means no change seen yet; otherwise the wall-clock millis of the last accepted change.
     */
    private long lastClipTime;
    private GestureDetector gestureDetector;
    /**
     * dragStartY and dragStartRawY capture the window y and finger raw y on ACTION_DOWN; each move
     * is an offset from both.
     */
    private int dragStartY;
    private float dragStartRawY;
    /**
     * Distance in pixels kept free at the top and bottom while dragging, and the starting y on Q
     * and later.
     */
    private float minTopOffset = Dimens.dpToPx(42);

    public TTTService() {
    }

    @Override
    public void onCreate() {
        lastClipTime = -1;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Registered for the service's whole lifetime; onDestroy removes the listener again.
        clipboard.addPrimaryClipChangedListener(this);
        // Consulted only on Q and later, in onTouch, to tell a tap from a drag.
        gestureDetector = new GestureDetector(this, new TapGestureListener());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On O and later a started service must call startForeground; below O the service runs
            // without a notification.
            if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_START", intent.getAction())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundNotification();
                }
            } else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_STOP", intent.getAction())) {
                // Settings must be initialized before the flag is cleared; if no instance exists,
                // the stop request is ignored and the service keeps running.
                TttSettings.initialize(this);
                if (TttSettings.getInstance() != null) {
                    TTTSettingsFragment.setTranslateEnabled(this, false);
                    stopForegroundService();
                    hidePopup();
                }
            } else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_SHOW", intent.getAction())) {
                // Removing any overlay that is still shown first keeps repeated show requests from
                // stacking windows.
                hidePopup();
                showPopup();
            } else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_HIDE", intent.getAction())) {
                hidePopup();
            }
        }

        // After the system kills and restarts a sticky service it may redeliver a null intent,
        // which the null check above tolerates.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops a pending delayed hide so it cannot run after destruction; exceptions are
        // swallowed so the rest of the cleanup still runs.
        try {
            if (handler != null && hideRunnable != null)
                handler.removeCallbacks(hideRunnable);
        } catch (Exception ignored) {
        }

        if (clipboardTask != null && !clipboardTask.isCancelled())
            clipboardTask.cancel(true);

        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(this);
        hidePopup();

        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        // Leaves the foreground state and stops itself before delegating.
        stopForegroundService();
        return super.stopService(name);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Channel attributes come from Notificator; creating a channel whose id already exists
            // does not add a second one.
            String id = Notificator.getChannelId(Notificator.Channel.TTT);
            CharSequence name = Notificator.getChannelName(Notificator.Channel.TTT);
            int importance = Notificator.getChannelImportance(Notificator.Channel.TTT);
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private View createPopupView() {
        // Inflating without a parent means the window params from createLayoutParams decide the
        // size.
        return ((android.view.LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ttt_circle, null);
    }

    private WindowManager.LayoutParams createLayoutParams(int type) {
        // NOT_FOCUSABLE leaves input focus with the app underneath, NO_LIMITS lets the window sit
        // partly off screen, and WATCH_OUTSIDE_TOUCH reports touches outside it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the
        // clamping in handleDrag assumes.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later a -15dp x tucks the circle partly past the left edge, and y starts at
            // minTopOffset, inside the drag range.
            params.x = (int) Dimens.dpToPx(-15);
            params.y = (int) minTopOffset;
        } else {
            params.x = 0;
            params.y = 0;
        }

        // On tablets the width is fixed at 400dp instead of wrapping the content.
        if (Dimens.isTablet(this))
            params.width = (int) Dimens.dpToPx(400);

        return params;
    }

    private NotificationCompat.Action createStopAction() {
        Intent intent = new Intent(this, TTTService.class);
        intent.setAction("com.fenlerel.msdict.intent.action.TTT_STOP");
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return new NotificationCompat.Action.Builder(0,
                getString(R.string.stop),
                pendingIntent).build();
    }

    private NotificationCompat.Action createTranslateAction() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
        // This intent and the content intent both target MainActivity with request code 0 but
        // differ in action, so they stay separate PendingIntents.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action.Builder(0,
                getString(R.string.translate), pendingIntent).build();
    }

    private void hidePopup() {
        // Removes the view only while it is attached and shown; removal failures are logged, not
        // thrown.
        if (popupView != null && popupView.isShown()) {
            try {
                windowManager.removeView(popupView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Also cancels a pending delayed hide so it does not fire later.
        if (handler != null && hideRunnable != null) {
            try {
                handler.removeCallbacks(hideRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void hideDelayed(int millis) {
        // The Handler binds to the looper of whichever thread first reaches this line.
        if (handler == null)
            handler = new Handler();

        if (hideRunnable == null)
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    hidePopup();
                }
            };

        // Removing before posting restarts the countdown: calls 3 s apart hide the view 5 s after
        // the second call.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, millis);
    }

    private void sendToTranslator() {
        DictionaryManager.getInstance(this).lookup(this, clipboardText);
    }

    /**
     * Worked drag: DOWN at y=120 and rawY=500, then MOVE to rawY=430 gives y=50. At density 2,
     * minTopOffset is 84 px, so y is clamped to 84.
     */
    private boolean handleDrag(View view, MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = layoutParams.y;
                dragStartRawY = event.getRawY();
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                layoutParams.y = dragStartY + (int) (event.getRawY() - dragStartRawY);

                if (layoutParams.y < (int) minTopOffset)
                    layoutParams.y = (int) minTopOffset;

                // Display height is reread on every move. With a 1920 px screen and a 120 px view,
                // maxY = 1920-84-120 = 1716.
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                int maxY = metrics.heightPixels - (int) minTopOffset - view.getHeight();

                if (layoutParams.y > maxY)
                    layoutParams.y = maxY;

                // Moves the already-attached window, so layoutParams must be the same object
                // passed to addView.
                windowManager.updateViewLayout(popupView, layoutParams);
                handled = true;
                break;
        }

        // Only DOWN, MOVE and UP are consumed; other actions such as CANCEL return false.
        return handled;
    }

    private void showPopup() {
        // Reached from TTT_SHOW. Once created, layoutParams is reused, so a dragged y position and
        // the first caller's window type carry over to later shows.
        if (windowManager == null)
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (layoutParams == null)
            layoutParams = createLayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        View view = createPopupView();
        // The touch listener drives both drag and tap handling in onTouch.
        view.setOnTouchListener(this);

        // With no fallback, a failed add simply leaves nothing shown.
        addPopupView(view, layoutParams, "", false);
    }

    private void showPopupOrActivity(String text) {
        // Below O, a TYPE_TOAST overlay is shown and auto-hidden after 5000 ms. On O and later,
        // TTTCircleActivity is started instead, with clipboardText under "ttt-text".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            hidePopup();

            if (windowManager == null)
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            if (layoutParams == null)
                layoutParams = createLayoutParams(WindowManager.LayoutParams.TYPE_TOAST);

            addPopupView(createPopupView(), layoutParams, text, true);

            hideDelayed(5000);
        } else {
            Intent intent = new Intent(this, TTTCircleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ttt-text", clipboardText);
            startActivity(intent);
        }
    }

    private void addPopupView(View popupView, WindowManager.LayoutParams layoutParams, String text, boolean fallback) {
        try {
            // The pulse animation starts before addView. If the view lacks R.id.pulse_circle or
            // its background is not an AnimationDrawable, the catch runs and nothing is added.
            AnimationDrawable anim = (AnimationDrawable) popupView.findViewById(R.id.pulse_circle).getBackground();
            anim.start();

            windowManager.addView(popupView, layoutParams);
            // The field changes only after addView succeeds, so hidePopup works on the attached
            // view.
            this.popupView = popupView;
            this.popupView.setOnClickListener(this);
        } catch (Exception e) {
            // Only the pre-O clipboard path passes true; it falls back to the activity when the
            // overlay cannot be added.
            if (fallback) {
                Intent intent = new Intent(this, TTTCircleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ttt-text", clipboardText);
                startActivity(intent);
            }
        }
    }

    private void handleClipboardText(String text) {
        // The saved entry type is compared with these resource strings; any other value does
        // nothing.
        String showPopupIcon = getString(R.string.settings_ttt_prompt_icon);
        String translateImmediate = getString(R.string.settings_ttt_prompt_immediate);

        TttSettings.initialize(this);
        if (TttSettings.getInstance() != null) {
            String action = TttSettings.getInstance().getEntryType();
            if (action.equals(showPopupIcon)) {
                Analytics.logEvent(this,"TTT_Show_Popup_Icon");
                showPopupOrActivity(text);
            } else if (action.equals(translateImmediate)) {
                Analytics.logEvent(this,"TTT_Show_Immediate");
                sendToTranslator();
            }
        }
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(this);
        }

        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.setAction("com.fenlerel.msdict.intent.action.TTT");
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0,
                myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The value 6 is used both to pick the channel and as the foreground notification id.
        String id = com.fenlerel.msdict.notifications.Notificator.getChannelIdForNotification(6);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = new NotificationCompat.Builder(this, id);
        else
            builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(getString(R.string.tap_translate_is_on))
                .setSmallIcon(R.drawable.ic_status_wotd)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setContentIntent(contentIntent)
                .addAction(createStopAction())
                .addAction(createTranslateAction())
                .setPriority(Notification.PRIORITY_LOW);

        Notification notification = builder.build();
        startForeground(6, notification);
    }

    private void stopForegroundService() {
        // Passing true removes the notification; stopSelf then ends the service, and onDestroy
        // does the remaining cleanup.
        stopForeground(true);

        stopSelf();
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        // On Q and later a tap opens MainActivity with the clipboard action rather than looking up
        // directly. NEW_TASK is required because the launch comes from a service context.
        if (v == popupView) {
            Analytics.logEvent(this,"TTT_Popup_Click");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                sendToTranslator();

                hidePopup();
            }
        }
    }

    // OnPrimaryClipChangedListener
    @Override
    public void onPrimaryClipChanged() {
        // Bypassed changes are dropped before the debounce, so they do not reset the timer.
        if (TTTProvider.isBypassed(this.getApplication())) {
            // bypassed
            return;
        }

        // ignore clipboard changes arriving within a second of the previous one
        if (lastClipTime != -1) {
            // Debounce example: with an accepted change at 10000 and the next at 10600, 600 < 1000
            // drops it and lastClipTime stays at 10000. A change at 11100 is then accepted.
            long thisTime = System.currentTimeMillis();
            if (thisTime - lastClipTime < 1000)
                return;
            else
                lastClipTime = thisTime;
        } else
            lastClipTime = System.currentTimeMillis();

        TttSettings.initialize(this);
        if (TttSettings.getInstance() != null) {
            // Settings are reloaded on every change, so a toggle saved elsewhere takes effect at
            // the next copy.
            TttSettings.getInstance().load(this);
            boolean isEnabled = TttSettings.getInstance().isTranslateEnabled();
            String savedPackage = TttSettings.getInstance().getAppPackage();

            // If translation is disabled or the saved package is not this app's, the service stops
            // itself; onDestroy then unregisters the listener.
            if (!isEnabled || !getPackageName().equals(savedPackage)) {
                stopSelf();
                return;
            }

            Analytics.logEvent(this,"TTT_Clipboard_Changed");
            clipboardText = DeviceUtils.getClipboardText(this);
            if (!TextUtils.isEmpty(clipboardText)) {
                // From N, text is handled directly. From Lollipop to M, it is handled only when
                // MSDictApp is not in the foreground. Older versions scan running processes on a
                // background thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    handleClipboardText(clipboardText);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!MSDictApp.isInForeground()) {
                        handleClipboardText(clipboardText);
                    }
                } else {
                    // Cancelling the previous task lets only the newest check act.
                    if (clipboardTask != null && !clipboardTask.isCancelled())
                        clipboardTask.cancel(true);

                    clipboardTask = new ProcessCheckTask();
                    clipboardTask.execute(this);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On Q and later a detected single tap becomes a click, and anything else goes to drag
        // handling. Earlier versions hide the overlay on any touch and detach the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (gestureDetector.onTouchEvent(event)) {
                onClick(v);
                return true;
            } else
                return handleDrag(v, event);
        }
        hidePopup();
        popupView.setOnTouchListener(null);
        return false;
    }

    /**
     * The process scan runs in doInBackground, off the main thread; the result is delivered
     * through onPostExecute.
     */
    private class ProcessCheckTask extends AsyncTask<Context, String, Boolean> {
        @Override
        protected Boolean doInBackground(Context... contexts) {
            return checkAppInForeground(contexts);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        protected Boolean checkAppInForeground(Context... contexts) {
            // Only the first context is used; onPrimaryClipChanged passes the service itself.
            return isAppProcessRunning(contexts[0].getApplicationContext());
        }

        private boolean isAppProcessRunning(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            if (processInfos != null) {
                String appProcessName = context.getString(R.string.app_package_prefix);
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                    // Matches the first process at IMPORTANCE_FOREGROUND whose name starts with
                    // the app prefix string; a null list yields false.
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.startsWith(appProcessName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        protected void handleResult(Boolean result) {
            // AsyncTask's own onPostExecute does nothing. The text read here is the field's
            // current value, which may have changed since the task started.
            super.onPostExecute(result);
            if (!result && !TextUtils.isEmpty(clipboardText))
                handleClipboardText(clipboardText);
        }
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }
}
