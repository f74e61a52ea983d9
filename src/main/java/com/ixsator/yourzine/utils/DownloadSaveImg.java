/*
 * Downloads a picture from a URL on a background thread and re-encodes it as a JPEG in the pics
 * folder of external storage. It then asks the media scanner to index the file and shows a success
 * or failure toast on the main thread. downloadImg owns the threading, while save does the
 * blocking network and file work and turns every failure into false.
 */
package com.ixsator.yourzine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载网页中的图片并保存到外部存储的 pics 文件夹
 */
public class DownloadSaveImg {

    public static void downloadImg(final Context context, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // save blocks on network and disk, so it runs here, away from the main thread.
                final String message = save(context, url) ? "图片保存成功！" : "图片保存失败！";
                // Toasts need a thread with a Looper, so the message is posted to the main one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    private static boolean save(Context context, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            Bitmap bitmap;
            // An HTTP error status makes getInputStream throw, and the catch below reports that as
            // failure; disconnect runs either way.
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
            // decodeStream yields null for bytes that are not an image, which ends here without
            // creating a file.
            if (bitmap == null) {
                return false;
            }
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pics");
            if (!dir.exists()) {
                // The result of mkdirs is not checked; if the folder still is missing, the
                // FileOutputStream below throws and save returns false.
                dir.mkdirs();
            }
            // Naming by the current millisecond keeps saves from overwriting each other unless two
            // land in the same millisecond.
            File file = new File(dir, System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
