/*
 * Receives a permission result with its request code and whether it was granted.
 */
package com.norrinia.permissionrequestlibrary;

public interface PermissionCallback {
    void onPermissionResult(int requestCode, boolean granted);
}
