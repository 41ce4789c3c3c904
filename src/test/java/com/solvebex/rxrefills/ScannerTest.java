/*
 * Drives the Scanner activity under Robolectric and checks it from the outside. It covers the page
 * its web view loads, the JavaScript bridge the page calls, link routing and certificate errors.
 * It also covers back-key history, the barcode and camera requests, dialogs, toasts and the log
 * lines written by the analytics tracker. Each test starts from a fresh activity built in
 * startScanner, acts through a button, the WebViewClient or the bridge, and reads results back
 * through shadows. Tests call idle() after actions whose effect only appears once the main looper
 * has run its queued work.
 */
package com.solvebex.rxrefills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Page the activity loads first; several tests compare the last loaded URL against it to show
     * that nothing else was loaded.
     */
    private static final String STORE = "https://store.pharmacy.example/mobile/rx/app/android/";

    private Scanner scanner;
    private WebView web;
    private ShadowWebView shadowWeb;
    /**
     * Object registered with the web view under the name RXAndroid; tests call its methods
     * directly, as the page's script would.
     */
    private Scanner.NLJavaScriptInterface bridge;

    @Before
    public void startScanner() {
        // setup() runs create, start and resume, so the web view, its client and the bridge
        // already exist when the fields below are read; the action matches the one the splash
        // screen starts.
        scanner = Robolectric.buildActivity(Scanner.class, new Intent("com.solvebex.rxrefills.Scanner"))
                .setup().get();
        web = scanner.findViewById(R.id.wvDSI);
        shadowWeb = shadowOf(web);
        bridge = (Scanner.NLJavaScriptInterface) shadowWeb.getJavascriptInterface("RXAndroid");
    }

    /**
     * Runs every task queued on the main looper, so work queued by bridge calls or dialog clicks
     * is done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the message of each log line tagged GoogleAnalytics, in logged order; the tracker
     * writes its hits there rather than sending them.
     */
    private static List<String> analytics() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits.add(item.msg);
        }
        return hits;
    }

    /**
     * Pops the next activity started for a result and checks that it is a barcode scan with the
     * integrator's request code; if nothing was started, scan is null and the test fails with an
     * exception.
     */
    private Intent scanRequested() {
        IntentForResult scan = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        return scan.intent;
    }

    /**
     * Opens a choice dialog through the bridge, with options separated by | and the name of a page
     * function that receives the pick, then returns the dialog shown last.
     */
    private AlertDialog choiceDialog(String options, String callback) {
        bridge.alertMenu("Title", "Pick one", options, callback);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loadsTheStorePageWithTheBridge() {
        assertEquals(STORE, shadowWeb.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertNotNull(bridge);
        // The dispatch period is logged while the activity is created, so it is already in the log
        // before any test action.
        assertTrue(analytics().contains("dispatch period 30 s"));
    }

    @Test
    public void scanButtonAsksBarcodeScannerAndSendsItsCodeToThePage() {
        scanner.findViewById(R.id.btnScan).performClick();
        // The scanned text contains a quote; the expected URL shows it escaped as \" inside the
        // JavaScript string literal passed to ANDROIDSetUPC.
        shadowOf(scanner).receiveResult(scanRequested(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "036\"1"));
        assertEquals("javascript:ANDROIDSetUPC(\"036\\\"1\");", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void cancelledScanOrOtherResultLeavesThePageAlone() {
        scanner.findViewById(R.id.btnScan).performClick();
        // A cancelled scan, and then a result with request code 1 (the code the picture request
        // uses), must both leave the store page as the last load.
        shadowOf(scanner).receiveResult(scanRequested(), Activity.RESULT_CANCELED, null);
        scanner.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(STORE, shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void storeAndAssetLinksStayInTheWebViewOthersOpenOutside() {
        WebViewClient client = shadowWeb.getWebViewClient();
        // Returning true means the client handled the URL itself: store-host links and bundled
        // assets are loaded into the web view, and no outside activity is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://store.pharmacy.example/cart"));
        assertEquals("https://store.pharmacy.example/cart", shadowWeb.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/help.html"));
        assertEquals("file:///android_asset/help.html", shadowWeb.getLastLoadedUrl());
        assertNull(shadowOf(scanner).getNextStartedActivity());

        // This host only begins with the store's host name, so it is treated as outside and handed
        // to an ACTION_VIEW intent, while the web view keeps showing the asset page.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://store.pharmacy.example.maps.test/store"));
        Intent view = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://store.pharmacy.example.maps.test/store"), view.getData());
        assertEquals("file:///android_asset/help.html", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void badCertificateCancelsTheLoad() {
        final boolean[] cancelled = {false};
        // Records whether cancel() was called; this is how the test sees the client's choice.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // A null SslError is passed, so the client has to cancel without reading the error.
        shadowWeb.getWebViewClient().onReceivedSslError(web, handler, null);
        assertTrue(cancelled[0]);
    }

    private void pressBack() {
        // Sends a full down-then-up pair, as a physical key press delivers it.
        scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backStepsBackInThePageThenLeaves() {
        // Two history entries let the web view go back once; the second press finds no earlier
        // entry, so the activity finishes instead of calling goBack again.
        shadowWeb.pushEntryToHistory(STORE);
        shadowWeb.pushEntryToHistory(STORE + "refills");
        pressBack();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(scanner.isFinishing());

        pressBack();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void optionsMenuInflates() {
        // RoboMenu is Robolectric's menu; true means the menu is to be shown.
        assertTrue(scanner.onCreateOptionsMenu(new RoboMenu(scanner)));
    }

    @Test
    public void pageToast() {
        bridge.showToast("Refill ordered");
        assertEquals("Refill ordered", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void onlyOneShowsTheButtons() {
        View buttons = scanner.findViewById(R.id.buttonLayout);
        View scan = scanner.findViewById(R.id.btnScan);
        // 0 hides both the button bar and the scan button, and 1 shows them again.
        bridge.toggleButtons(0);
        idle();
        assertEquals(View.GONE, buttons.getVisibility());
        assertEquals(View.GONE, scan.getVisibility());

        bridge.toggleButtons(1);
        idle();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(View.VISIBLE, scan.getVisibility());
    }

    @Test
    public void pageScanPressesTheScanButton() {
        // A scan request from the page ends in the same barcode-scan intent as a click on the scan
        // button.
        bridge.scan();
        idle();
        scanRequested();
    }

    @Test
    public void choiceDialogSendsThePickToTheCallback() {
        // The options Pick up|Deliver give two items; clicking item 1 sends its text, Deliver, to
        // onChoice and closes the dialog.
        AlertDialog dialog = choiceDialog("Pick up|Deliver", "onChoice");
        ShadowAlertDialog shadowDialog = shadowOf(dialog);
        // The dialog's title is the second argument, Pick one, not the first.
        assertEquals("Pick one", shadowDialog.getTitle());
        assertEquals(2, shadowDialog.getItems().length);
        assertTrue(shadowDialog.isCancelable());
        shadowDialog.clickOnItem(1);
        assertEquals("javascript:onChoice(\"Deliver\");", shadowWeb.getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void choiceDialogWithoutCallbackOnlyDismissesAndCancelOrOkMakesItModal() {
        // With an empty callback, a click only closes the dialog and loads nothing; an option
        // named Cancel makes the dialog non-cancelable.
        AlertDialog dialog = choiceDialog("Yes|Cancel", "");
        assertFalse(shadowOf(dialog).isCancelable());
        shadowOf(dialog).clickOnItem(0);
        assertFalse(dialog.isShowing());
        assertEquals(STORE, shadowWeb.getLastLoadedUrl());

        // A sole OK option also makes the dialog non-cancelable.
        assertFalse(shadowOf(choiceDialog("OK", "cb")).isCancelable());
    }

    @Test
    public void analyticsSendsViewsAndEvents() {
        // Page views log as id view path; an event argument is split on & into category, action,
        // label and an optional numeric value, printed as null when absent.
        bridge.googleAnalytics("_trackPageview", "/refills");
        bridge.googleAnalytics("_trackEvent", "Refill&Tap&Home&3");
        bridge.googleAnalytics("_trackEvent", "Refill&Tap&Home");
        List<String> hits = analytics();
        assertEquals(List.of("UA-XXXXXXXX-1 view /refills", "UA-XXXXXXXX-1 event Refill/Tap/Home/3",
                "UA-XXXXXXXX-1 event Refill/Tap/Home/null"), hits.subList(hits.size() - 3, hits.size()));
    }

    @Test
    public void analyticsEventNeedsThreePartsAndANumericValue() {
        // The log counts show that a two-part event logs nothing, and that a non-numeric value
        // throws NumberFormatException out of the bridge before anything is logged.
        int before = analytics().size();
        bridge.googleAnalytics("_trackEvent", "Refill&Tap");
        assertEquals(before, analytics().size());
        try {
            bridge.googleAnalytics("_trackEvent", "Refill&Tap&Home&three");
            fail();
        } catch (NumberFormatException expected) {
            assertEquals(before, analytics().size());
        }
    }

    /**
     * Android hands a file: EXTRA_OUTPUT to the media provider's scan and passes on the URI that
     * the scan answers. The host has no media provider: this one answers with the file's own URI.
     */
    public static class MediaScan extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Only call is exercised by the tests; the remaining operations answer null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pictureButtonAsksTheCameraForAFileInExternalStorage() {
        // Registers MediaScan under the media authority before the click, so the picture request's
        // file scan gets an answer.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        scanner.findViewById(R.id.btnPicture).performClick();
        IntentForResult shot = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(1, shot.requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("file", output.getScheme());
        File picture = new File(output.getPath());
        assertEquals(Environment.getExternalStorageDirectory(), picture.getParentFile());
        // The name must be NL_0_, a possibly negative number, an underscore, digits and .jpg, for
        // example NL_0_-123_456.jpg; the name itself is the failure message.
        assertTrue(picture.getName(), picture.getName().matches("NL_0_-?\\d+_\\d+\\.jpg"));
    }

    /**
     * Throws from setContentView, so the activity's setup fails and its error handling runs.
     */
    public static class FailingScanner extends Scanner {
        @Override
        public void setContentView(int layoutResID) {
            throw new IllegalStateException("no layout");
        }
    }

    @Test
    public void setupFailureShowsACloseDialog() {
        // Building succeeds despite the throw, so the activity catches the exception and shows its
        // message in the dialog checked below.
        Activity failed = Robolectric.buildActivity(FailingScanner.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("no layout", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Clicking Close dismisses the dialog, and the test expects the activity not to be
        // finishing afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(failed.isFinishing());
    }
}
