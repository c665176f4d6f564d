/*
 * Checks and requests permission to read video and audio. It uses READ_MEDIA_VIDEO or
 * READ_MEDIA_AUDIO on API 33 and above, and READ_EXTERNAL_STORAGE below. The video check returns
 * one of three int states, while the audio check returns a boolean. The host activity must pass
 * its onRequestPermissionsResult calls to this class so video results reach the
 * PermissionCallback.
 */
package com.norrinia.permissionrequestlibrary;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MediaPermissionPlugin {
    /**
     * Request codes let onRequestPermissionsResult tell video results apart from audio ones.
     */
    private static final int REQUEST_READ_VIDEO_PERMISSION = 1;
    private static final int REQUEST_READ_AUDIO_PERMISSION = 2;
    /**
     * The three states returned by checkVideoPermission.
     */
    public static final int PERMISSION_UNDETERMINED = 0;
    public static final int PERMISSION_GRANTED = 1;
    public static final int PERMISSION_DENIED = 2;

    private Activity activity;
    private PermissionCallback callback;


    public MediaPermissionPlugin(Activity activity) {
        this.activity = activity;
    }

    public MediaPermissionPlugin(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * On API 33+, "not granted" splits by rationale. If a rationale should be shown, the user
     * declined before, giving DENIED. Otherwise the result is UNDETERMINED, which covers both
     * never asked and declined for good. Below 33 the result is never UNDETERMINED.
     */
    public int checkVideoPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13 and above
            if (ContextCompat.checkSelfPermission(activity, permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                return PERMISSION_GRANTED;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.READ_MEDIA_VIDEO)) {
                return PERMISSION_DENIED;
            } else {
                return PERMISSION_UNDETERMINED;
            }
        } else {
            // For Android 12 and below
            if (ContextCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return PERMISSION_GRANTED;
            } else {
                return PERMISSION_DENIED;
            }
        }
    }

    public boolean checkAudioPermission() {
        return ContextCompat.checkSelfPermission(activity, audioPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    private static String audioPermission() {
        // Android 12 and below have no READ_MEDIA_AUDIO; READ_EXTERNAL_STORAGE covers audio there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? permission.READ_MEDIA_AUDIO : permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Below API 33 this does nothing, so no dialog appears and no callback follows.
     */
    public void requestVideoPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13 and above
            ActivityCompat.requestPermissions(activity, new String[]{permission.READ_MEDIA_VIDEO}, REQUEST_READ_VIDEO_PERMISSION);
        }
    }

    public void requestAudioPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{audioPermission()}, REQUEST_READ_AUDIO_PERMISSION);
    }

    /**
     * A cancelled request arrives with empty grantResults, which is reported as not granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only video results reach the callback, and only when one was passed to the constructor.
        if (requestCode == REQUEST_READ_VIDEO_PERMISSION && callback != null) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            callback.onPermissionResult(requestCode, granted);
        }
    }
}
