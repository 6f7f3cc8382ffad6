/*
 * Tests MainActivity, which hosts the web app in a WebView. Before each test a company and a
 * device token are saved, and each launch may also save a user. After launch, the tests drive the
 * WebViewClient, the WebChromeClient and the JavaScript bridge registered under APP2TI directly
 * through Robolectric's WebView shadow. They check the URLs loaded and the activities started.
 * Results from the scanner, camera and share screens are fed back with receiveResult.
 */
package pl.velvitro.zalukaj_beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The tests compare whole URLs built on this prefix, so it must equal the host the app uses
     * for its pages.
     */
    private static final String HOST = "https://apphost.example";
    /**
     * One application instance is shared by preferences, permissions and file paths within a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // granted at install on a device
        Host.startProviders();
        // Gson's lenient parsing accepts the unquoted names and values. The language pl appears as
        // language=pl in the login URL, and the lowercased company name appears in the page paths
        // below.
        PrefUtils.setCurrentCompany(new Gson().fromJson("{name:Zalukaj,color:'#E3001B',"
                + "backgroundLogin:bg_login_zalukaj,logoMin:logo_zalukaj,language:pl}", Company.class), app);
        // This saved token is sent as deviceToken in the login URL and must still be there after
        // the FCM request fails.
        tokens().edit().putString("token", "dev-tok").apply();
    }

    private void launch(String provider, boolean emailLogin) {
        // A null provider saves no user, so MainActivity opens login unless EMAIL_LOGIN is set.
        if (provider != null) {
            // The name holds a space, an ampersand and a plus sign, so the login URL shows them
            // encoded as %20, %26 and %2B; the @ in the email becomes %40.
            PrefUtils.setCurrentUser(new Gson().fromJson("{facebookID:fb1,googleID:g1,email:'a@b.pl',provider:"
                    + provider + ",fbToken:fbt,googleToken:gt,name:'Ala & Ola+1',companyName:Zalukaj,emailToken:et}",
                    User.class), app);
        }
        // EMAIL_LOGIN chooses between the androidlogin URL, which carries the user's fields, and
        // the plain email login page.
        Intent intent = new Intent(app, MainActivity.class).putExtra("EMAIL_LOGIN", emailLogin);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Reassigned on every launch, so the helpers always read the most recently launched
        // activity's WebView.
        webView = activity.findViewById(R.id.webview);
    }

    private SharedPreferences tokens() {
        return app.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
    }

    private ShadowActivity shadow() {
        return shadowOf(activity);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    /**
     * Cast to MainActivity's inner type so the test can call its methods as page script would.
     */
    private MainActivity.WebViewJavaScriptInterface bridge() {
        return (MainActivity.WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("APP2TI");
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Takes the next recorded start off the queue and checks its target class before returning it.
     */
    private Intent started(Class<?> cls) {
        Intent next = shadow().getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void loadsWebAppForLoginMode() throws Exception {
        launch("facebook", false);
        // Parameters are in the order MainActivity appends them; the comparison is exact, so any
        // change in order or encoding fails it.
        String login = HOST + "/login/index.php/site/androidlogin?fb_id=fb1&google_id=g1&email=a%40b.pl&provider=facebook"
                + "&fbtoken=fbt&gtoken=gt&name=Ala%20%26%20Ola%2B1&cn=Zalukaj&etoken=et&language=pl&deviceToken=dev-tok";
        assertEquals(login, lastUrl());
        // The user agent must be exactly what User.getUserAgent builds for these arguments.
        assertEquals(User.getUserAgent("LoyaltyMall", activity, null), webView.getSettings().getUserAgentString());
        assertNotNull(bridge());
        // no Play services here: the FCM token request fails, and the stored token stays
        Host.waitFor(() -> ShadowLog.getLogsForTag("FCM Demo").stream()
                .anyMatch(l -> l.msg.contains("getInstanceId failed")));
        // The stored token is not overwritten when the FCM request fails.
        assertEquals("dev-tok", tokens().getString("token", null));
        // the OAuth provider's callback page sends the user back to the login URL
        webView.loadUrl(HOST + "/login/index.php/site/login/");
        client().onPageFinished(webView, HOST + "/login/index.php/site/oauth/provider/google");
        assertEquals(login, lastUrl());

        // An email-login launch without a user loads the login page with oe/1 and the lowercased
        // company name instead of opening LoginActivity.
        launch(null, true);
        assertEquals(HOST + "/login/index.php/site/login/oe/1/c/zalukaj", lastUrl());
    }

    @Test
    public void withoutUserOpensLoginOnce() {
        launch(null, false);
        started(LoginActivity.class);
        // A null second start shows LoginActivity was started only once.
        assertNull(shadow().getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routesLinks() {
        launch("facebook", false);
        // The app's own pages return false, so the WebView loads them itself.
        assertFalse(client().shouldOverrideUrlLoading(webView, HOST + "/loyalty/index.php/site/index/"));
        // tel links open the dialer with the same URI and are kept out of the WebView.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:123456789"));
        Intent dial = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123456789", dial.getDataString());
        // For mailto the scheme is dropped, and the address goes alone into the EXTRA_EMAIL array.
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:biuro@apphost.example"));
        Intent mail = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"biuro@apphost.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(client().shouldOverrideUrlLoading(webView, "externallink://" + HOST + "/Regulamin.pdf"));
        Intent view = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HOST + "/Regulamin.pdf", view.getDataString());

        // A URL that names the app host only in its query still opens in ExternalwebviewActivity,
        // so the match is not on the host text anywhere in the URL.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://other.example/?ref=apphost.example"));
        started(ExternalwebviewActivity.class);
        // The mixed-case URL must reach EXTRA_EXTERNAL_URL, and then the external page, unchanged.
        String url = "https://Other.example/Offer?Id=AbC";
        assertTrue(client().shouldOverrideUrlLoading(webView, url));
        Intent external = started(ExternalwebviewActivity.class);
        assertEquals(url, external.getStringExtra("EXTRA_EXTERNAL_URL"));
        Activity shown = Robolectric.buildActivity(ExternalwebviewActivity.class, external).setup().get();
        // The external screen's WebView is the first child of its content view.
        WebView page = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void logoutUrlLogsOut() throws Exception {
        // Set beforehand so the test can see that logout clears the Facebook token.
        AccessToken.setCurrentAccessToken(new AccessToken("t", app.getString(R.string.facebook_app_id), "fb1",
                null, null, null, null, null, null, null));
        // This file in the cache directory must be gone after logout, so logout empties that
        // directory.
        File cached = new File(app.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        launch("facebook", false);
        // A Facebook user's logout clears the user, the token and the cache, then opens
        // SplashActivity and finishes.
        client().onPageFinished(webView, HOST + "/login/index.php/site/logout");
        assertNull(PrefUtils.getCurrentUser(app));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(cached.exists());
        started(SplashActivity.class);
        assertTrue(activity.isFinishing());

        launch("google", false);
        // A Google user's logout goes to LoginActivity with IS_GOOGLE_LOGOUT set, so that screen
        // signs out of Google, as LoginTest checks.
        client().onPageFinished(webView, HOST + "/login/index.php/site/logout");
        assertTrue(started(LoginActivity.class).getBooleanExtra("IS_GOOGLE_LOGOUT", false));
    }

    @Test
    public void pageGivesApiToken() {
        launch("facebook", false);
        // The page hands over the token and the id as a string, which is parsed into the saved
        // user's int id.
        bridge().giveApiToken("tok", "42");
        User saved = PrefUtils.getCurrentUser(app);
        assertEquals("tok", saved.apiToken);
        assertEquals(42, saved.id);

        // An id that does not parse, here "x", leaves the saved id at 42.
        bridge().giveApiToken("tok2", "x");
        assertEquals(42, PrefUtils.getCurrentUser(app).id);
        PrefUtils.clearCurrentUser(app);
        // With no saved user, giveApiToken does not create one, and startScan starts nothing.
        bridge().giveApiToken("tok", "42");
        assertNull(PrefUtils.getCurrentUser(app));
        bridge().startScan();
        assertNull(shadow().getNextStartedActivityForResult());
    }

    @Test
    public void onlyAppPagesGetDevicePermissions() {
        launch("facebook", false);
        GeolocationPermissions.Callback location = mock(GeolocationPermissions.Callback.class);
        // The arguments to invoke are origin, allow and retain: the app host is allowed, other
        // origins are refused, and neither choice is retained.
        chrome().onGeolocationPermissionsShowPrompt(HOST + "/", location);
        chrome().onGeolocationPermissionsShowPrompt("https://other.example/", location);
        verify(location).invoke(HOST + "/", true, false);
        verify(location).invoke("https://other.example/", false, false);
        for (String origin : new String[] {HOST + "/", "https://other.example/"}) {
            // The request's origin alone decides the outcome: the app host gets exactly the
            // requested resources, and any other origin is denied.
            PermissionRequest request = mock(PermissionRequest.class);
            doReturn(Uri.parse(origin)).when(request).getOrigin();
            doReturn(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}).when(request).getResources();
            chrome().onPermissionRequest(request);
            if (origin.startsWith(HOST)) {
                verify(request).grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                verify(request).deny();
            }
        }
    }

    @Test
    public void scanResultOpensGamification() {
        launch("facebook", false);
        bridge().startScan();
        IntentForResult scan = shadow().getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The result URI's text follows #R= in the gamification URL, with the lowercased company
        // name in the path.
        shadow().receiveResult(scan.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("abc123")));
        assertEquals(HOST + "/loyalty/index.php/site/gamification/c/zalukaj/gid/1/ucb/1/#R=abc123", lastUrl());
    }

    @Test
    public void qrLinkScansAndSendsResultToPage() {
        // This package-manager entry answers the SCAN action, so IntentIntegrator finds an app and
        // starts the scan.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        launch("facebook", false);

        // The hit test reports an anchor whose URL ends in #nfcqr, so a touch down on the WebView
        // starts the QR scan.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, HOST + "/loyalty/index.php/site/index/#nfcqr"));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        IntentForResult scan = shadow().getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        shadow().receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "tag \"7\""));
        // Quotes in the scanned text are backslash-escaped inside the JavaScript string passed to
        // sayHello.
        assertEquals("javascript:sayHello(\"tag \\\"7\\\"\")", lastUrl());
    }

    @Test
    public void shareEventOpensFacebookShareDialog() {
        launch("facebook", false);
        // A console message starting with FB_SHARE_EVENT_URL: triggers a share, and the rest of
        // the message is the link.
        chrome().onConsoleMessage(new ConsoleMessage("FB_SHARE_EVENT_URL:" + HOST + "/e/1", "", 1,
                ConsoleMessage.MessageLevel.LOG));
        // no Facebook app here: the SDK falls back to its feed web dialog in FacebookActivity
        IntentForResult share = shadow().getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), share.intent.getComponent().getClassName());
        // The Share request code lets Facebook's callback manager route the dialog's result back.
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), share.requestCode);
        Bundle args = share.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("feed", args.getString("action"));
        assertEquals(HOST + "/e/1", args.getBundle("params").getString("link"));
    }

    @Test
    public void fileChooserHandsPictureToPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch("facebook", false);
        // The one-element array lets the lambda hand the delivered URIs back to the test.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> got[0] = uris;

        assertTrue(chrome().onShowFileChooser(webView, callback, null));
        IntentForResult capture = shadow().getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Request code 1 ties the camera result to the pending file chooser callback.
        assertEquals(1, capture.requestCode);
        shadow().receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // On cancel the callback still receives a fixed one-element URI array, not null.
        assertArrayEquals(new Uri[] {Uri.parse("android.resource://wrong_path")}, got[0]);

        assertTrue(chrome().onShowFileChooser(webView, callback, null));
        capture = shadow().getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's last segment names the file in the app's external pics directory, where
        // the capture is expected.
        File picture = new File(activity.getExternalFilesDir("pics"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(picture)) { // what the camera app does
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow().receiveResult(capture.intent, Activity.RESULT_OK, null);
        // On RESULT_OK the page receives the file URI of that picture.
        assertArrayEquals(new Uri[] {Uri.fromFile(picture)}, got[0]);
    }

    @Test
    public void backGoesBackAndLogsOutOnLoginPage() {
        launch("facebook", false);
        // Two history entries make goBack possible, so back navigates inside the WebView and the
        // activity stays open.
        shadowOf(webView).pushEntryToHistory(HOST + "/loyalty/index.php/site/index/");
        shadowOf(webView).pushEntryToHistory(HOST + "/loyalty/index.php/site/gifts/");
        activity.onBackPressed();
        // Each launch creates a new WebView, so this count starts again from zero.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(shadow().getNextStartedActivity());
        assertFalse(activity.isFinishing());

        launch(null, true);
        shadowOf(webView).pushEntryToHistory(HOST + "/login/index.php/site/register/");
        shadowOf(webView).pushEntryToHistory(HOST + "/login/index.php/site/login/oe/1/c/zalukaj");
        shadowOf(webView).pushEntryToHistory(HOST + "/loyalty/index.php/site/index/");
        // After one goBack the current entry is the email login page. A back press there opens
        // SplashActivity instead of going back to the register page.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(shadow().getNextStartedActivity());
        activity.onBackPressed();
        started(SplashActivity.class);
    }
}
