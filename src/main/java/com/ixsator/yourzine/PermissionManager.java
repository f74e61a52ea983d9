/*
 * Checks and requests Android runtime permissions for two fixed groups, storage and camera. Query
 * reports whether every permission in a group is already granted. Request hands the group to an
 * activity, and the answer arrives later in that activity's onRequestPermissionsResult under the
 * given request code.
 */
package com.ixsator.yourzine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 运行时权限的查询与申请
 */
public class PermissionManager {
    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * 全部权限都已允许时返回 true
     */
    public static boolean Query(Context context, String[] permissions) {
        // Stops at the first permission that is not granted, so an empty array yields true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 向用户申请权限，结果回到 activity 的 onRequestPermissionsResult
     */
    public static void Request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
