/*
 * Shows the web app in a WebView that keeps every link inside itself, and gives the page a
 * JavaScript bridge named "android" whose save method downloads an image. It also serves the
 * page's file inputs. ReWebChromeClient calls one of the openFileChooserCallBack overloads, which
 * stores the pending callback and opens a gallery-or-camera dialog. The chosen activity's result
 * lands in onActivityResult, which passes a Uri, an empty result or null to the stored callback;
 * cancelling the dialog sends null. A camera photo is written to pics/temp.jpg under the external
 * storage root, and that same path is read back.
 */
package com.ixsator.yourzine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixsator.yourzine.utils.DownloadSaveImg;

import java.io.File;

public class MainActivity extends Activity implements ReWebChromeClient.OpenFileChooserCallBack {
    private static final String TAG = "MyActivity";
    ProgressBar mProgressBar;
    private WebView mWebView;
    private String url = "https://www.webapp.example";
    private Context mContext;
    private Boolean isCache = false;
    int type = 0;
    String cookies = "";
    private Activity activity;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    SharedPreferences sp;

    /**
     * These request codes tell onActivityResult whether the result came from the gallery picker or
     * the camera.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0;
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
    /**
     * This is the pending callback for the single-Uri file chooser and holds one Uri. The non-OK
     * and cancel paths set it back to null after they use it.
     */
    private ValueCallback<Uri> mUploadMsg;
    /**
     * This is the pending callback for the array-based file chooser. It gets an array holding one
     * Uri, or an empty array when nothing came back.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5; // 作为成员变量


    @SuppressLint({"JavascriptInterface", "WrongConstant"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webview);
        // Exposes this activity to page scripts as "android"; only methods marked
        // @JavascriptInterface, such as save, can be called from the page.
        mWebView.addJavascriptInterface(this, "android");

        WebSettings webSettings = mWebView.getSettings();

        sp = getSharedPreferences("aaa", Context.MODE_PRIVATE);
        // Clears the "cook" entry in the "aaa" preferences every time the activity is created.
        sp.edit().putString("cook", "").apply();

        /**
         * 设置可以支持缩放
         */
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setDefaultFontSize(14);


        // Passes this activity as the OpenFileChooserCallBack, so the page's file-input events end
        // up in the two openFileChooserCallBack overloads below.
        mWebView.setWebChromeClient(new ReWebChromeClient(this));
        mWebView.setWebViewClient(new ReWebViewClient());
        mWebView.getSettings().setDomStorageEnabled(true);

        //设置保存路径
        fixDirPath();

        mWebView.loadUrl(url);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        //设置此属性，可任意比例缩放。大视图模式
        webSettings.setUseWideViewPort(true);
        //和setUseWideViewPort(true)一起解决网页自适应问题
        webSettings.setLoadWithOverviewMode(true);

        /**
         * 保存表单数据
         */
        mWebView.getSettings().setSaveFormData(true);

        // 启动缓存
        webSettings.setAppCacheEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; only when that history is empty does the
        // default handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @JavascriptInterface
    public void save(String url) {
        DownloadSaveImg.downloadImg(MainActivity.this, url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // If the picker or camera was cancelled, both pending callbacks get null and are cleared,
        // so the page is not left waiting on its file input.
        if (resultCode != RESULT_OK) {
            if (null != mUploadMsg) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
            if (null != mUploadMessageForAndroid5) {
                mUploadMessageForAndroid5.onReceiveValue(null);
                mUploadMessageForAndroid5 = null;
            }
            return;
        }

        // This path matches the file that showOptions tells the camera to write to.
        File mOutputPath = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/pics/" + "temp.jpg");


        // The array callback is served first; if both callbacks were set, both receive a result.
        if (null != mUploadMessageForAndroid5) {
            // 这里只处理Android5.0以上的情况
            switch (requestCode) {
                case REQUEST_CODE_PICK_IMAGE:
                    try {
                        Uri uri = null;
                        if (null != intent && resultCode == RESULT_OK) {
                            // The gallery returns the picked image's content Uri in the intent
                            // data; with no data the page gets an empty array.
                            uri = intent.getData();
                        }
                        if (null != mUploadMessageForAndroid5) {
                            if (null != uri) {
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{uri});
                            } else {
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[0]);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CODE_IMAGE_CAPTURE:
                    if (null != mUploadMessageForAndroid5) {
                        // Sends the file Uri only if the camera actually wrote temp.jpg; otherwise
                        // it sends an empty array.
                        if (mOutputPath.exists()) {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{Uri.fromFile(mOutputPath)});
                        } else {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[0]);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (null != mUploadMsg) {
            // Android5.0以下的情况
            Uri uri = null;
            switch (requestCode) {
                // The single-Uri callback gets the file Uri of the photo, or null if no photo was
                // written.
                case REQUEST_CODE_IMAGE_CAPTURE:
                    if (mOutputPath.exists()) {
                        mUploadMsg.onReceiveValue(Uri.fromFile(mOutputPath));
                    } else {
                        mUploadMsg.onReceiveValue(null);
                    }
                    break;
                case REQUEST_CODE_PICK_IMAGE:
                    if (null != intent && resultCode == RESULT_OK) {
                        uri = intent.getData();
                    }
                    if (null != mUploadMsg) {
                        try {
                            mUploadMsg.onReceiveValue(uri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 图片压缩
     */
    private void PicAsyncTask(Uri result) {
        // Looks up the file path of the picked Uri through the MediaStore DATA column and decodes
        // a downsampled bitmap of it. It stores the name, suffix, bitmap and path in an
        // ImageHandleBean, then passes a file Uri for the original path to the single-Uri
        // callback.
        new AsyncTask<Object, Integer, Object>() {
            ImageHandleBean bean = new ImageHandleBean();

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(result, proj, null, null, null);
                    if (null != cursor && cursor.moveToFirst()) {
                        int column_index = cursor.getColumnIndex(proj[0]);
                        String photoPath = cursor.getString(column_index);
                        cursor.close();
                        Bitmap bitmap = compressImage(photoPath, 120, 120);// 压缩图片
                        // Example: the path "/sdcard/pics/x.jpg" gives the name "x.jpg" and the
                        // suffix "jpg".
                        String picName = photoPath.substring(photoPath.lastIndexOf("/") + 1);
                        String picSuf = photoPath.substring(photoPath.indexOf(".") + 1, photoPath.length());
                        bean.setPicname(picName);
                        bean.setPicsuf(picSuf);
                        bean.setBitmap(bitmap);
                        bean.setPicturePath(photoPath);
                        if (photoPath.isEmpty()) {
                            Toast.makeText(MainActivity.this, "选择本地相册失败，请重新选择！", Toast.LENGTH_LONG).show();
                        } else {
                            Uri picUri = Uri.fromFile(new File(bean.getPicturePath()));
                            mUploadMsg.onReceiveValue(picUri);
                        }

                        return bean;

                    }
                    // Returns false when the query gives no cursor or an empty one.
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }.execute();
    }


    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Only stores the callback and shows the dialog; the value is delivered later in
        // onActivityResult or in the cancel listener.
        mUploadMsg = uploadMsg;
        showOptions();
    }

    //js文件上传调用的方法  android 5.0以上
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri[]> uploadMessage, WebChromeClient.FileChooserParams fileChooserParams) {

        mUploadMessageForAndroid5 = uploadMessage;
        showOptions();

    }

    public void showOptions() {

        // Index 0 opens the gallery, and any other choice opens the camera.
        CharSequence[] options = {"相册", "拍照"};

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Runs when the dialog is dismissed with Back or a tap outside, and sends null to
        // whichever callback is pending.
        builder.setOnCancelListener(new ReOnCancelListener());
        builder.setTitle("选择图片");

        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                } else {
                    // Creates the pics folder first so that the camera app has somewhere to write.
                    // EXTRA_OUTPUT asks it to store the full image in temp.jpg instead of
                    // returning only a thumbnail.
                    File mOutputPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pics");

                    if (!mOutputPath.exists()) {
                        mOutputPath.mkdirs();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 拍照临时图片
                    File photo = new File(mOutputPath, "temp.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                    startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
                }
            }
        });
        builder.show();
    }

    /**
     * 取消回调函数
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (null != mUploadMsg) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
            if (null != mUploadMessageForAndroid5) {
                mUploadMessageForAndroid5.onReceiveValue(null);
                mUploadMessageForAndroid5 = null;
            }
        }
    }

    /**
     * 网页中打开的链接仍在本 WebView 中加载
     */
    private class ReWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads each clicked link in this same WebView; returning true tells the WebView the
            // app has handled the navigation.
            view.loadUrl(url);
            return true;
        }
    }


    /**
     * 确保外部存储根目录存在
     */
    private void fixDirPath() {
        // Creates the external storage root folder if it does not exist yet.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 图片压缩 不会压缩图片大小，只取自己需要显示的图片大小
     */
    public static Bitmap compressImage(String filePath, float maxWidth,
                                       float maxHeight) {
        // Decodes twice: the first pass fills only outWidth and outHeight, and the second decodes
        // the image with inSampleSize taken from the longer side. Example: 3000x2000 with a
        // maximum width of 120 gives 3000/120 = 25, so the decode is about 25 times smaller on
        // each side. A square image takes neither branch and decodes at full size.
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// 只读边,不读内容
        bitmap = BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        // 缩放比例的处理 ,这里统一处理成缩小
        int scale = 1;
        if (actualWidth > actualHeight && actualWidth > maxWidth) {
            scale = (int) (options.outWidth / maxWidth);
        } else if (actualWidth < actualHeight && actualHeight > maxHeight) {
            scale = (int) (options.outHeight / maxHeight);
        }
        // If the file cannot be read, the dimensions are not positive, so neither branch runs and
        // the sample size stays 1; the guard also keeps the value from going below 1.
        options.inSampleSize = scale <= 0 ? 1 : scale;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;// 同时设置才会有效
        options.inInputShareable = true;// 当系统内存不够时候图片自动被回收
        // BitmapFactory returns null here if the file cannot be decoded, and the caller receives
        // that null.
        bitmap = BitmapFactory.decodeFile(filePath, options);
        return bitmap;
    }

}
