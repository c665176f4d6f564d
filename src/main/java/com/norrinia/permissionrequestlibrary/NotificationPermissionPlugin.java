package com.norrinia.permissionrequestlibrary;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.unity3d.player.UnityPlayer;

/**
 * Every outcome goes to the Unity object UserPermissionsManager, method
 * OnNotificationPermissionResult, as "authorized" or "denied".
 */
public class NotificationPermissionPlugin {

    /**
     * Static, so it is registered once per activity and released when that activity is destroyed.
     */
    private static ActivityResultLauncher<String> pushNotificationPermissionLauncher;
    private static final String UNITY_GAME_OBJECT_NAME = "UserPermissionsManager";

    public static void requestNotificationPermission(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnNotificationPermissionResult", "authorized");
            } else {
                // Register only once per activity. Later calls reuse the launcher and its Unity
                // callback.
                if (pushNotificationPermissionLauncher == null) {
                    // Register callback for notification permission. The game's activity is
                    // already running, so the launcher is registered on its registry by key.
                    pushNotificationPermissionLauncher = activity.getActivityResultRegistry().register(
                            "notification_permission", new ActivityResultContracts.RequestPermission(),
                            isGranted -> {
                                if (isGranted) {
                                    // Permission granted, notify Unity
                                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnNotificationPermissionResult", "authorized");
                                } else {
                                    // Permission denied, notify Unity
                                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnNotificationPermissionResult", "denied");
                                }
                            }
                    );
                    activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            pushNotificationPermissionLauncher.unregister();
                            pushNotificationPermissionLauncher = null;
                        }
                    });
                }
                // Request the permission by launching the registered callback
                pushNotificationPermissionLauncher.launch(permission.POST_NOTIFICATIONS);
            }
        } else {
            // For earlier Android versions, POST_NOTIFICATIONS permission is not required
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnNotificationPermissionResult", "authorized");
        }
    }
}
