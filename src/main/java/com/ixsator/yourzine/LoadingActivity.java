/*
 * Lets the app start only once it holds storage and camera permission, asking for whichever is
 * missing one at a time and then handing over to MainActivity. onCreate reads the current grants,
 * and init decides the next step. Each answer comes back through onRequestPermissionsResult, which
 * records the grant and calls init again, so the requests form a chain. Request codes 1, 2 and 3
 * match each request to its result branch. Any denial shows a toast and ends the process.
 */
package com.ixsator.yourzine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

public class LoadingActivity extends Activity {
    /**
     * Filled by PermissionManager.Query in onCreate and set to true as grants arrive; isLocation
     * changes only in the request-code-3 branch.
     */
    private boolean isStorage, isCamera, isLocation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // 查询权限，如果没有这个权限，应该让用户重新允许权限
        isStorage = PermissionManager.Query(this, PermissionManager.STORAGE);
        isCamera = PermissionManager.Query(this, PermissionManager.CAMERA);
        PermissionManager.Request(this, PermissionManager.STORAGE, 1);

        init();
    }

    /**
     * Checks storage first, then camera, and only opens MainActivity when both flags are true;
     * finish() takes this screen off the back stack, so Back from MainActivity does not return
     * here.
     */
    private void init(){
        if (!this.isStorage) {
            PermissionManager.Request(this, PermissionManager.STORAGE, 1);
        } else if (!this.isCamera) {
            PermissionManager.Request(this, PermissionManager.CAMERA, 2);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as happens when the system dialog is interrupted, skips the
        // branch and leaves the flag unchanged.
        if (requestCode == 1 && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "必须允许文件夹读写权限才能使用本软件！", Toast.LENGTH_SHORT).show();
                    this.finish();
                    // Denial ends the whole process right after finish(), so the app cannot go on
                    // without the permission.
                    System.exit(0);
                    break;
                }
                // Example: storage granted with camera still missing sets isStorage, and init then
                // sends request code 2 for the camera.
                this.isStorage = true;
                init();
            }
        }
        if (requestCode == 2 && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "必须允许照相机权限才能使用本软件！", Toast.LENGTH_SHORT).show();
                    this.finish();
                    System.exit(0);
                    break;
                }
                this.isCamera = true;
                init();
            }
        }
        if (requestCode == 3 && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "必须允许定位权限才能使用本软件！", Toast.LENGTH_SHORT).show();
                    this.finish();
                    System.exit(0);
                    break;
                }
                this.isLocation = true;
                init();
            }
        }
    }

}
