/*
 * Checks MainActivity in Robolectric. The tests cover the page its WebView loads and how it is
 * configured, back-key handling, and the picture upload flow through ReWebChromeClient and a
 * two-item chooser dialog. They also cover how compressImage scales and how save downloads from a
 * local HTTP server. setUp builds a fresh resumed activity for each test and finds its WebView,
 * while png, choose and saveAndWaitForToast are helpers shared by the tests.
 */
package com.ixsator.yourzine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // setup runs create, start and resume, so the WebView is fully configured before any test
        // reads it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    /**
     * Returns PNG bytes of a solid-colour bitmap of the given size, used both as a file to
     * compress and as a picture to serve.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void showsTheWebAppAndKeepsItsLinksInside() {
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://www.webapp.example", web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The activity itself is exposed to page scripts under the name android.
        assertSame(activity, web.getJavascriptInterface("android"));
        assertTrue(web.getWebChromeClient() instanceof ReWebChromeClient);

        // True means the client handled the link itself, and the next assert shows it was loaded
        // in this same WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.webapp.example/next"));
        assertEquals("https://www.webapp.example/next", web.getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackInThePageElseClosesTheScreen() {
        // Two history entries let the WebView go back, so the first back press should navigate
        // instead of closing.
        shadowOf(webView).pushEntryToHistory("https://www.webapp.example");
        shadowOf(webView).pushEntryToHistory("https://www.webapp.example/next");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After one goBack only the first entry is current, so this full down and up pair is
        // expected to finish the activity without another goBack.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Asserts that the latest dialog is the picture chooser with album and camera items, clicks
     * item 0 for album or 1 for camera, and returns the intent started for a result.
     */
    private Intent choose(int item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("选择图片", dialog.getTitle());
        assertArrayEquals(new CharSequence[]{"相册", "拍照"}, dialog.getItems());
        dialog.clickOnItem(item);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void uploadHandsThePickedPictureToThePage() throws Exception {
        // Every callback value is appended, so index n holds the answer to the nth chooser
        // request, with null marking a cancelled one.
        List<Object> received = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Uri picked = Uri.parse("content://media/external/images/media/7");

        // The received::add reference fits both ValueCallback<Uri[]> and ValueCallback<Uri>, so
        // one list collects answers from both chooser paths.
        chrome.onShowFileChooser(webView, received::add, null);
        Intent gallery = choose(0);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) received.get(0));

        chrome.onShowFileChooser(webView, received::add, null);
        Intent camera = choose(1);
        // The camera intent must target pics/temp.jpg in external storage, and the file is created
        // before the result so that the reported Uri points at a real file.
        File photo = new File(Environment.getExternalStorageDirectory(), "pics/temp.jpg");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Uri.fromFile(photo), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(photo.createNewFile());
        // The camera result carries no data intent, so the photo can only be found through the
        // output path.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, (Uri[]) received.get(1));

        chrome.onShowFileChooser(webView, received::add, null);
        // Cancelling the dialog must still answer the callback, with null; idle runs the queued
        // cancel message.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received.get(2));

        ((ReWebChromeClient) chrome).openFileChooser(received::add);
        shadowOf(activity).receiveResult(choose(0), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(3));

        ((ReWebChromeClient) chrome).openFileChooser(received::add);
        // A cancelled pick must still complete the callback, with null.
        shadowOf(activity).receiveResult(choose(0), Activity.RESULT_CANCELED, null);
        assertNull(received.get(4));

        ((ReWebChromeClient) chrome).openFileChooser(received::add);
        // A camera result without data resolves to the same temp.jpg, which still exists from the
        // earlier step.
        shadowOf(activity).receiveResult(choose(1), Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), received.get(5));
        // Six entries confirm that every chooser request was answered exactly once.
        assertEquals(6, received.size());
    }

    @Test
    public void compressImageScalesALargePictureDown() throws Exception {
        File file = new File(activity.getCacheDir(), "large.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(400, 200));
        }
        // A 400x200 picture inside a 100x100 bound keeps its 2:1 ratio: width is the limiting
        // side, so it becomes 100 and height becomes 200*100/400 = 50.
        Bitmap bitmap = MainActivity.compressImage(file.getPath(), 100, 100);
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
    }

    /**
     * save reports through a toast posted to the main looper, so this polls up to 500 times at 20
     * ms, about 10 s, idling the looper until the toast count changes, and then returns the newest
     * text.
     */
    private String saveAndWaitForToast(String url) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        activity.save(url);
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void saveDownloadsThePictureThatThePageAsksFor() throws Exception {
        byte[] picture = png(30, 20);
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
            // Only /pic.png is served; any other path gets 404, and a length of -1 means no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? picture.length : -1);
            if (found) {
                exchange.getResponseBody().write(picture);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File pics = new File(Environment.getExternalStorageDirectory(), "pics");
        try {
            assertEquals("图片保存成功！", saveAndWaitForToast(base + "/pic.png"));
            File[] saved = pics.listFiles();
            // Exactly one file, decoding to the served 30x20 size, shows that the downloaded
            // picture itself was stored.
            assertEquals(1, saved.length);
            Bitmap bitmap = BitmapFactory.decodeFile(saved[0].getPath());
            assertEquals(30, bitmap.getWidth());
            assertEquals(20, bitmap.getHeight());

            // A 404 must report failure and leave the folder with its single earlier file.
            assertEquals("图片保存失败！", saveAndWaitForToast(base + "/missing.png"));
            assertEquals(1, pics.listFiles().length);
        } finally {
            // Stopping with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
