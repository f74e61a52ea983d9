/*
 * Intercepts a web page's file input and forwards every chooser request to the single
 * OpenFileChooserCallBack given at construction. The three openFileChooser overloads take a
 * single-Uri callback and all funnel into the two-argument one. onShowFileChooser passes on the
 * multi-Uri callback with its chooser parameters.
 */
package com.ixsator.yourzine;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 *
 * 此类用于处理点击<input type="file"/>的事件拦截
 */

public class ReWebChromeClient extends WebChromeClient {

    /**
     * Set only in the constructor; a null listener makes every chooser request throw a
     * NullPointerException.
     */
    private OpenFileChooserCallBack mOpenFileChooserCallBack;

    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

        void openFileChooserCallBack(ValueCallback<Uri[]> uploadMessage, FileChooserParams fileChooserParams);
    }

    public ReWebChromeClient(OpenFileChooserCallBack openFileChooserCallBack) {
        mOpenFileChooserCallBack = openFileChooserCallBack;
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        // Passes an empty accept type when the caller gives none.
        openFileChooser(valueCallback, "");
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        mOpenFileChooserCallBack.openFileChooserCallBack(valueCallback, acceptType);
    }

    /**
     * The capture hint is dropped, so only the callback and the accept type reach the listener.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        openFileChooser(valueCallback, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mOpenFileChooserCallBack.openFileChooserCallBack(filePathCallback, fileChooserParams);
        // Returning true tells the WebView that the chooser is handled here, so it waits for
        // filePathCallback to be invoked.
        return true;
    }
}
