package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.stubs.ocr.TextRecognizerStub;

import java.io.IOException;

/**
 * The search view's camera button (AppConfig's camera_activity_class): the back camera's preview,
 * as wide as the "width" extra, and one button, Look up. Look up takes the current preview frame
 * to the text recognizer and looks the text it finds up as the tap-to-translate circle does. The
 * camera permission is asked for when missing; refused, or with no back camera, the screen says
 * so and closes.
 */
public class CameraActivity extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {
    private static final String TAG = "CameraActivity";
    private static final int REQUEST_CAMERA = 1;

    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        SurfaceView preview = findViewById(R.id.camera_preview);
        int width = getIntent().getIntExtra("width", 0);
        // A width of 0 or a missing extra keeps the layout's width.
        if (width > 0)
            preview.getLayoutParams().width = width;
        preview.getHolder().addCallback(this);
        findViewById(R.id.buttonLookUp).setOnClickListener(this);
        // When permission is granted, the camera opens in onRequestPermissionsResult. onResume
        // opens it only if it was already allowed.
        if (!hasCameraPermission())
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission())
            openCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and opened again in onResume.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA)
            return;
        // An empty result, as from an interrupted request, counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openCamera();
        else
            close(R.string.camera_permission_denied);
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // Camera.open fails on a camera that is already held, so a second open is skipped.
        if (camera != null)
            return;
        int id = DeviceUtils.findCameraByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (id < 0) {
            close(R.string.camera_not_available);
            return;
        }
        // Opening and starting the preview stay in this order, because startPreview does nothing
        // without a camera.
        camera = Camera.open(id);
        startPreview();
    }

    /** Starts the preview once both the camera and the preview's surface are there. */
    private void startPreview() {
        // The camera and the surface can arrive in either order. Both openCamera and
        // surfaceCreated call this, and the later one starts the preview.
        if (camera == null || holder == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "no preview", e);
        }
    }

    private void close(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        holder = surfaceHolder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        // The preview stops before its surface is gone. The camera itself is released in onPause.
        if (camera != null)
            camera.stopPreview();
    }

    /** Look up: the next preview frame goes to onPreviewFrame. */
    @Override
    public void onClick(View view) {
        if (camera != null)
            camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The frame arrives at the preview size, so that size goes to the recognizer along with
        // the data.
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text = TextRecognizerStub.recognize(data, size.width, size.height);
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.camera_no_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // Surrounding whitespace from recognition is trimmed before the lookup.
        TTTCircleActivity.lookUp(this, text.trim());
        finish();
    }
}
