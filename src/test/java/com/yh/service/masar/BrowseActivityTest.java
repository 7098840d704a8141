/*
 * Robolectric tests that drive BrowseActivity the way the launcher does. Each test clicks a portal
 * in MainActivity and starts BrowseActivity with the captured intent. It then plays WebView events
 * by hand through the shadow's WebViewClient, DownloadListener and click handlers. The checks
 * cover loaded URLs, evaluated JavaScript, visible layouts, dialogs, toasts and DownloadManager
 * requests. The "Login" shared preferences are shared state between test and activity, and setup
 * leaves them past first run so the save-login sheet stays shut unless a test clears them.
 */
package com.yh.service.masar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {
    /**
     * Child positions in the launcher's portal list, 0 to 3. open clicks the child at this index,
     * so the order must follow the launcher layout.
     */
    private static final int MASSAR = 0, MOUTAMADRIS = 1, WALIYE = 2, SOUTIENSCO = 3;
    /**
     * The page Massar starts on. The logout test expects it to stay the last loaded URL, so it is
     * also where open(MASSAR) lands.
     */
    private static final String MASSAR_LOGIN = "https://massar.men.gov.ma/Account";
    private static final String NOTES_PDF = "https://massar.men.gov.ma/Notes/notes.pdf";

    /**
     * Fetched again before each test, so every test edits the same preferences file the activity
     * reads.
     */
    private SharedPreferences login;

    /**
     * Runs before every test. commit writes synchronously, so "FirstTime" is false before any
     * activity is built, and the first-run sheet does not pop up in unrelated tests.
     */
    @Before
    public void loginPreferencesPastFirstRun() {
        login = RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE);
        login.edit().putBoolean("FirstTime", false).commit();
    }

    /** Starts the launcher, picks a portal and starts BrowseActivity with the intent the launcher sent. */
    private static BrowseActivity open(int portal) {
        // setupActivity runs the launcher through create, start and resume, so its portal views
        // exist and can be clicked.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The first child of the content frame is taken as the list holding one clickable view per
        // portal.
        ViewGroup portals = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        portals.getChildAt(portal).performClick();
        // The shadow records the intent instead of starting it, so the test builds BrowseActivity
        // itself with exactly what the launcher sent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
    }

    private static WebView webView(BrowseActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static ShadowWebView web(BrowseActivity activity) {
        return shadowOf(webView(activity));
    }

    private static WebViewClient client(BrowseActivity activity) {
        return web(activity).getWebViewClient();
    }

    /** Plays the WebView: the page at url has been loaded and finishes. */
    private static void finishPage(BrowseActivity activity, String url) {
        // The shadow WebView fires no client callbacks on loadUrl. Loading first makes the
        // WebView's current URL match the one then passed to onPageFinished by hand.
        webView(activity).loadUrl(url);
        client(activity).onPageFinished(webView(activity), url);
    }

    private static boolean shows(BrowseActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int errorPicture(BrowseActivity activity) {
        ImageView errorKit = activity.findViewById(R.id.errorkit);
        // getCreatedFromResId gives the resource id the drawable was inflated from, so it can be
        // compared with R.drawable ids.
        return shadowOf(errorKit.getDrawable()).getCreatedFromResId();
    }

    private static void download(BrowseActivity activity, String url) {
        // The content disposition names notes.pdf, which the download tests expect as the request
        // title. 10 is the content length.
        web(activity).getDownloadListener().onDownloadStart(url, "TestAgent/1.0",
                "attachment; filename=notes.pdf", "application/pdf", 10);
    }

    /**
     * Shadow of the application's DownloadManager, counting and exposing every enqueued request.
     */
    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static void answerStoragePermission(BrowseActivity activity, int result) {
        // 1001 is the request code the activity asks with, checked in
        // downloadWaitsForTheStoragePermission, so the answer reaches the pending download.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    private static void grantStorage() {
        // Granting on the shadow application makes later permission checks pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void launcherOpensThePickedPortalBehindTheProgressScreen() {
        BrowseActivity activity = open(MOUTAMADRIS);

        assertEquals("https://moutamadris.men.gov.ma/moutamadris/Account", web(activity).getLastLoadedUrl());
        assertTrue(shows(activity, R.id.progressLayout));
        assertFalse(shows(activity, R.id.errorLayout));
    }

    @Test
    public void firstRunOpensTheSaveLoginSheetOnce() {
        // Clearing removes "FirstTime", so the activity treats this as a first run.
        login.edit().clear().commit();

        open(WALIYE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.getBoolean("FirstTime", true));

        // Reset clears the latest dialog, so a null after the second open proves no sheet was
        // shown once "FirstTime" was written false.
        ShadowDialog.reset();
        open(MASSAR);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void soutienscoLeavesSaveAndLogoutDimmedAndInert() {
        // Cleared so that first-run rules would apply, yet Soutiensco still opens no sheet.
        login.edit().clear().commit();
        BrowseActivity activity = open(SOUTIENSCO);
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.savePassword).performClick();
        activity.findViewById(R.id.logout).performClick();

        assertNull(ShadowDialog.getLatestDialog());
        // The unchanged start URL and zero reloads show that neither click did anything. Alpha 0.3
        // is the dimmed look.
        assertEquals("https://soutiensco.men.gov.ma", web(activity).getLastLoadedUrl());
        assertEquals(0, web(activity).getReloadInvocations());
        assertEquals(0.3f, activity.findViewById(R.id.savePassword).getAlpha(), 0.001f);
        assertEquals(0.3f, activity.findViewById(R.id.logout).getAlpha(), 0.001f);
    }

    @Test
    public void saveLoginStoresTheSheetsLoginAndReloads() {
        login.edit().putString("Username", "old.user").commit();
        BrowseActivity activity = open(MASSAR);

        activity.findViewById(R.id.savePassword).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText username = sheet.findViewById(R.id.bs_inputUsername);
        EditText password = sheet.findViewById(R.id.bs_inputPassword);
        // The sheet is prefilled from the stored username.
        assertEquals("old.user", username.getText().toString());
        username.setText("new.user");
        password.setText("secret");
        sheet.findViewById(R.id.bs_savePassword).performClick();

        assertEquals("new.user", login.getString("Username", null));
        assertEquals("secret", login.getString("Password", null));
        assertFalse(sheet.isShowing());
        // Saving dismisses the sheet and reloads exactly once, so the login page can be filled
        // with the new values.
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void loginPageGetsTheSavedLoginQuoted() {
        // The password holds both quote kinds to check escaping.
        login.edit().putString("Username", "user").putString("Password", "p\"w'd").commit();
        BrowseActivity activity = open(MASSAR);

        finishPage(activity, MASSAR_LOGIN);

        // Traced: p"w'd is wrapped in double quotes with the inner double quote escaped and the
        // single quote left as is, giving "p\"w'd". Only the last evaluated script is kept, which
        // is the password line.
        assertEquals("document.getElementById('Password').value = \"p\\\"w'd\"; null", web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void loginIsFilledOnlyOnHttpsMassarAndMoutamadrisAccountPages() {
        login.edit().putString("Username", "user").putString("Password", "pw").commit();
        BrowseActivity activity = open(MASSAR);

        // Each URL breaks one condition of the fill: http scheme, foreign host, non-Account path,
        // Soutiensco host. The URL is the assert message, so a failure names it.
        for (String url : new String[]{"http://massar.men.gov.ma/Account", "https://example.com/Account",
                "https://massar.men.gov.ma/Home", "https://soutiensco.men.gov.ma/Account"}) {
            finishPage(activity, url);
            assertNull(url, web(activity).getLastEvaluatedJavascript());
        }
        finishPage(activity, "https://moutamadris.men.gov.ma/moutamadris/Account");
        // The Moutamadris account page passes the same check as Massar's.
        assertTrue(web(activity).getLastEvaluatedJavascript().startsWith("document.getElementById('Password')"));
    }

    @Test
    public void loginPagesAndSoutienscoAreTidiedAndNotesGetAWideViewport() {
        BrowseActivity activity = open(WALIYE);

        finishPage(activity, "https://moutamadris.men.gov.ma/waliye/Account");
        String tidy = web(activity).getLastLoadedUrl();
        // Tidy scripts go through loadUrl with the javascript: scheme, so they show up as the last
        // loaded URL rather than as evaluated JavaScript.
        assertTrue(tidy.startsWith("javascript:") && tidy.contains("'ministryLogo'") && tidy.contains("'navLang'"));

        finishPage(activity, "https://soutiensco.men.gov.ma");
        tidy = web(activity).getLastLoadedUrl();
        for (String part : new String[]{"'super_container'", "'language'", "'footer'", "'announcementSlider'"}) {
            assertTrue(part, tidy.startsWith("javascript:") && tidy.contains(part));
        }

        // Only the current URL matters here. A resource loading while the notes page is shown
        // makes the activity evaluate a viewport script with width=1024px.
        webView(activity).loadUrl("https://moutamadris.men.gov.ma/waliye/GetNotesEleve");
        client(activity).onLoadResource(webView(activity), "https://moutamadris.men.gov.ma/waliye/site.css");
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("width=1024px"));
    }

    @Test
    public void logoutLoadsThePortalsLogOff() {
        BrowseActivity activity = open(MOUTAMADRIS);
        // Moves off the start page first, because logout on the login page behaves differently.
        webView(activity).loadUrl("https://moutamadris.men.gov.ma/moutamadris/Home");

        activity.findViewById(R.id.logout).performClick();

        assertEquals("https://moutamadris.men.gov.ma/moutamadris/Account/LogOff", web(activity).getLastLoadedUrl());
    }

    @Test
    public void logoutOnTheLoginPageOnlyReloadsAndWarns() {
        BrowseActivity activity = open(MASSAR);

        activity.findViewById(R.id.logout).performClick();

        // On the login page, logout reloads in place instead of loading LogOff, and it warns with
        // a toast.
        assertEquals(MASSAR_LOGIN, web(activity).getLastLoadedUrl());
        assertEquals(1, web(activity).getReloadInvocations());
        assertEquals("Can't logout!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressShowsWhilePagesLoadAndLoginPagesFadeInAfterASecond() {
        BrowseActivity activity = open(MASSAR);
        WebView webView = webView(activity);

        // A normal page shows progress over the visible swipe layout and clears it on finish.
        client(activity).onPageStarted(webView, "https://massar.men.gov.ma/Home", null);
        assertTrue(shows(activity, R.id.progressLayout) && shows(activity, R.id.swipe));
        finishPage(activity, "https://massar.men.gov.ma/Home");
        assertFalse(shows(activity, R.id.progressLayout));
        assertTrue(shows(activity, R.id.swipe));

        // A login page hides the swipe layout while loading and stays hidden after onPageFinished.
        client(activity).onPageStarted(webView, MASSAR_LOGIN, null);
        assertTrue(shows(activity, R.id.progressLayout));
        assertFalse(shows(activity, R.id.swipe));
        finishPage(activity, MASSAR_LOGIN);
        assertTrue(shows(activity, R.id.progressLayout));
        // Advances the paused main looper by one second and runs what became due, which is the
        // delayed reveal of the login page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shows(activity, R.id.progressLayout));
        assertTrue(shows(activity, R.id.swipe));
    }

    @Test
    public void loadErrorShowsTheErrorScreenWhoseRefreshReloads() {
        BrowseActivity activity = open(MASSAR);

        // The error comes before the finish, as in a real failed load. The finish then swaps the
        // root for the error screen.
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", MASSAR_LOGIN);
        finishPage(activity, MASSAR_LOGIN);
        assertTrue(shows(activity, R.id.errorLayout));
        assertFalse(shows(activity, R.id.root));

        activity.findViewById(R.id.refreshButton).performClick();
        assertFalse(shows(activity, R.id.errorLayout));
        assertTrue(shows(activity, R.id.progressLayout));
        // The refresh button loads the failed URL again and goes back to the progress screen.
        assertEquals(MASSAR_LOGIN, web(activity).getLastLoadedUrl());
    }

    @Test
    public void noConnectionAndOtherErrorsShowTheirOwnPictureAndMessage() {
        BrowseActivity activity = open(MASSAR);
        TextView message = activity.findViewById(R.id.errorText);

        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", MASSAR_LOGIN);
        finishPage(activity, MASSAR_LOGIN);
        // ERROR_HOST_LOOKUP picks ic_kit2 and a no-connection message.
        assertEquals(R.drawable.ic_kit2, errorPicture(activity));
        String noConnection = message.getText().toString();

        // -6 is WebViewClient.ERROR_CONNECT, a code outside the no-connection case, so it picks
        // ic_kit1 and a different text.
        client(activity).onReceivedError(webView(activity), -6, "net::ERR_CONNECTION_REFUSED", MASSAR_LOGIN);
        finishPage(activity, MASSAR_LOGIN);
        assertEquals(R.drawable.ic_kit1, errorPicture(activity));
        assertFalse(noConnection.equals(message.getText().toString()));

        // A later page that finishes with no new error hides the error screen again.
        finishPage(activity, "https://massar.men.gov.ma/Home");
        assertFalse(shows(activity, R.id.errorLayout));
    }

    @Test
    public void toolbarAndGesturesReloadGoBackAndClose() {
        BrowseActivity activity = open(MASSAR);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);

        activity.findViewById(R.id.refreshPage).performClick();
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection. With the toolbar click that makes two reloads, and the
        // spinner is left refreshing.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(2, web(activity).getReloadInvocations());
        assertTrue(swipe.isRefreshing());

        // With history, back goes back one page and keeps the activity. Without history, back
        // finishes it.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh activity, because the first one is already finishing.
        BrowseActivity closed = open(MASSAR);
        closed.findViewById(R.id.close).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void downloadGoesToDownloadManagerWithCookiesAndUserAgent() {
        grantStorage();
        // Set before the download so the activity can read it from CookieManager for the same URL.
        // The header key is checked as lower-case "cookie".
        CookieManager.getInstance().setCookie(NOTES_PDF, "session=abc");
        BrowseActivity activity = open(MASSAR);

        download(activity, NOTES_PDF);

        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("notes.pdf", request.getTitle());
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent/1.0")));
        // The file goes to the public Downloads folder under the title's name.
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/notes.pdf"));
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());

        // With no content disposition and a PDF type, the title comes from the URL's last segment:
        // Print becomes Print.pdf.
        web(activity).getDownloadListener().onDownloadStart("https://massar.men.gov.ma/Notes/Print", "TestAgent/1.0",
                null, "application/pdf", 10);
        assertEquals("Print.pdf", shadowOf(downloads().getRequest(1)).getTitle());
    }

    @Test
    public void downloadWaitsForTheStoragePermission() {
        BrowseActivity activity = open(MASSAR);

        // Without the permission, the download is held and a request with code 1001 is made.
        download(activity, NOTES_PDF);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial enqueues nothing. After a grant, the held download starts with its original
        // URL.
        answerStoragePermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(0, downloads().getRequestCount());

        grantStorage();
        answerStoragePermission(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, downloads().getRequestCount());
        assertEquals(NOTES_PDF, shadowOf(downloads().getRequest(0)).getUri().toString());
    }

    @Test
    public void failedDownloadShowsItsException() {
        grantStorage();
        BrowseActivity activity = open(MASSAR);

        // DownloadManager.Request accepts only http and https URIs, so ftp throws
        // IllegalArgumentException, and the activity shows the exception text in a toast.
        download(activity, "ftp://massar.men.gov.ma/notes.pdf");

        assertEquals(0, downloads().getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("IllegalArgumentException"));
    }

    @Test
    public void bannerAdGetsItsUnitAndSizeAndLoads() {
        BrowseActivity activity = open(MASSAR);

        assertFalse(ShadowLog.getLogsForTag("AudienceNetworkAds").isEmpty());
        // The check relies on the ad library logging "loadAd" with the unit id under the MoPubView
        // tag.
        assertTrue(ShadowLog.getLogsForTag("MoPubView").stream().anyMatch(log -> log.msg.equals("loadAd YOUR_AD_UNIT_ID")));
        float density = activity.getResources().getDisplayMetrics().density;
        // The banner height is 50 dp turned into pixels with the display density and rounded.
        assertEquals(Math.round(50 * density), activity.findViewById(R.id.adview).getLayoutParams().height);
    }
}
