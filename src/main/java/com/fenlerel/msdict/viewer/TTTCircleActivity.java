package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

/**
 * The tap-to-translate circle from Android 8 on, where the service may not show its own window
 * for a clip: a translucent screen with the pulsing circle. A tap on the circle looks the copied
 * text up in MainActivity; a tap beside it, or 5 seconds, closes it.
 */
public class TTTCircleActivity extends Activity implements View.OnClickListener {
    /** The copied text, set by TTTService. */
    public static final String EXTRA_TEXT = "ttt-text";

    private static final long CLOSE_DELAY_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private String text;
    private View circle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        text = getIntent().getStringExtra(EXTRA_TEXT);
        if (TextUtils.isEmpty(text)) {
            finish();
            return;
        }

        setContentView(R.layout.ttt_circle);
        circle = findViewById(R.id.pulse_circle);
        circle.setOnClickListener(this);
        findViewById(android.R.id.content).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (circle == null)
            return;
        // The animation can start once the drawable is attached, which onStart guarantees.
        Drawable background = circle.getBackground();
        if (background instanceof AnimationDrawable)
            ((AnimationDrawable) background).start();
        handler.removeCallbacks(closeRunnable);
        handler.postDelayed(closeRunnable, CLOSE_DELAY_MS);
    }

    @Override
    protected void onStop() {
        if (circle != null && circle.getBackground() instanceof AnimationDrawable)
            ((AnimationDrawable) circle.getBackground()).stop();
        handler.removeCallbacks(closeRunnable);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        if (view == circle)
            lookUp(this, text);
        finish();
    }

    /**
     * The search that MainActivity.handleSearchAction runs for a query from another app; the
     * camera's Look up sends the same.
     */
    static void lookUp(Context context, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, text);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
