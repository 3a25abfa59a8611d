/*
 * Filters runtime permissions down to the ones not yet granted and sends a permission request
 * through an activity or a fragment. requestPermissionsWaitResult can first call
 * checkNeedRequestPermissions, so that only missing permissions are asked for. It reports whether
 * a request was actually sent; the grant result comes later in the host's callback, matched by
 * requestCode.
 */
package com.velvivio.tallavo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtils {
    /**
     * 检测是否需要请求权限，返回尚未被授予的权限列表，全部已授予时返回null
     */
    public static String[] checkNeedRequestPermissions(Context context, String... permissions) {
        // Denied names are joined with newlines and split back into an array at the end. For
        // example, asking for CAMERA and RECORD_AUDIO with only CAMERA granted gives a one-element
        // array holding RECORD_AUDIO.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < permissions.length; i ++) {
            // Each name is checked against the application context, and is trimmed before it is
            // kept.
            if (ContextCompat.checkSelfPermission(context.getApplicationContext(), permissions[i]) == PackageManager.PERMISSION_DENIED) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(permissions[i].trim());
            }
        }

        // An empty builder gives null rather than an empty array, including when no permissions
        // were passed at all; the request method treats null as nothing to ask for.
        if (builder.length() == 0) {
            permissions = null;
        } else {
            permissions = builder.toString().split("\n");
        }
        return permissions;
    }

    /**
     * 请求权限
     * 需要请求的权限为null或为空时，不会发出权限请求，直接返回false
     * @param activity    activity，fragment，android.app.Fragment
     * @param requestCode 请求码，请求权限结果回调时用于识别
     * @param checkNeedRequestPermissions 为true时只请求尚未被授予的权限
     * @param permissions 需要请求的权限
     * @return 是否发出了权限请求
     */
    public static boolean requestPermissionsWaitResult(Activity activity, int requestCode, boolean checkNeedRequestPermissions, String... permissions) {
        if (activity instanceof Activity) {
            // With the flag false, the caller's array is used as given. Either way, a null or
            // empty array ends the call with false before any request is sent.
            permissions = checkNeedRequestPermissions ? checkNeedRequestPermissions(activity, permissions) : permissions;
            if (permissions == null || permissions.length == 0) return false;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else if ((Object) activity instanceof Fragment) {
            permissions = checkNeedRequestPermissions ? checkNeedRequestPermissions(((Fragment) (Object) activity).getActivity(), permissions) : permissions;
            if (permissions == null || permissions.length == 0) return false;
            ((Fragment) (Object) activity).requestPermissions(permissions, requestCode);
        } else if ((Object) activity instanceof android.app.Fragment) {
            int version = Build.VERSION.SDK_INT;
            permissions = checkNeedRequestPermissions ? checkNeedRequestPermissions(((android.app.Fragment) (Object) activity).getActivity(), permissions) : permissions;
            if (permissions == null || permissions.length == 0) return false;
            // Platform fragments only have requestPermissions from API 23 (M), so older versions
            // send the request through the fragment's host activity instead.
            if (version >= Build.VERSION_CODES.M) {
                ((android.app.Fragment) (Object) activity).requestPermissions(permissions, requestCode);
            } else {
                ActivityCompat.requestPermissions(((android.app.Fragment) (Object) activity).getActivity(), permissions, requestCode);
            }
        }
        return true;
    }
}
