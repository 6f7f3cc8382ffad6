/*
 * Hosts the app's web front end in a WebView and connects it to native features. onCreate chooses
 * a start URL from the native_login resource flag and the stored user, sending that user's login
 * details as query parameters. It then configures the WebView, and startWebView installs clients
 * that route links, show a loading dialog for the first page, react to logout URLs and hand a
 * camera photo to the page's file inputs. Results from the photo, QR scan, ScanActivity and
 * Facebook share come back through onActivityResult. Page scripts reach the activity through the
 * APP2TI interface, and scan contents go back to the page through its sayHello function, while
 * logOut clears the stored user and starts the login or splash screen.
 */
package pl.velvitro.zalukaj_beta;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mindorks.paracamera.Camera;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.velvitro.zalukaj_beta.fcmpush.FCMActivity;

public class MainActivity extends FCMActivity {

    /**
     * INPUT_FILE_REQUEST_CODE is the photo request code given to the camera builder.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1, FILECHOOSER_RESULTCODE = 1, CAPTURE_RESULTCODE = 1;
    private WebView webView;
    private String mCameraPhotoPath;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback of the page's pending file input. It is held until the photo result reaches
     * onActivityResult and is set back to null once answered, so each chooser gets exactly one
     * reply.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private Uri mCapturedImageURI = null;
    /**
     * True until the first resource load has shown the progress dialog, so later pages open
     * without a new dialog.
     */
    private boolean initialPageLoad = true;
    /**
     * Start URL chosen in onCreate. onPageFinished loads it again after an OAuth provider page
     * finishes.
     */
    String webViewUrl = null;

    public Company company;
    /**
     * Read from the native_login string resource. Boolean.valueOf yields true only for "true" in
     * any letter case, and any other text gives false.
     */
    private Boolean isNativeLogin;
    private User user;
    /**
     * Provider of the stored user. logOut uses it to send Google users to LoginActivity with a
     * logout flag.
     */
    private String loginProvider;
    /**
     * Set from the EMAIL_LOGIN extra. When true, onCreate loads the email login page and logOut
     * skips its Google branch.
     */
    private boolean emailLogin = false;
    private GoogleSignInClient googleSignInClient;
    /**
     * Request code for ScanActivity, matched in onActivityResult.
     */
    private static final int SCAN_ACTIVITY_REQUEST_CODE = 1011;

    Camera camera;
    private String filePath;

    CallbackManager callbackManager;
    ShareDialog shareDialog;
    private IntentIntegrator qrScan;
    /**
     * Set by readTag and cleared when the QR result returns, so touching an nfcqr link again does
     * not start a second scan while one is open.
     */
    private boolean readTagProcessing = false;
    /**
     * While non-null, onLoadResource sends this value to the page on every resource load.
     */
    private String nfcTag = null;
    /**
     * Guards logOut, because the touch, resource-load and page-finish handlers can all detect the
     * same logout URL. It is never reset, so only the first call on this instance acts.
     */
    private boolean logoutInProcess = false;

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera helper writes JPEGs under "pics" at compression 75 and height 5000, with
        // orientation corrected. The file name is fixed here as "ali_" plus the current
        // milliseconds, and the photo result is matched in onActivityResult.
        camera = new Camera.Builder()
                .resetToCorrectOrientation(true)
                .setTakePhotoRequestCode(INPUT_FILE_REQUEST_CODE)
                .setDirectory("pics")
                .setName("ali_" + System.currentTimeMillis())
                .setImageFormat("jpg")
                .setCompression(75)
                .setImageHeight(5000)
                .build(this);

        qrScan = new IntentIntegrator(this);

        company = PrefUtils.getCompany(MainActivity.this);

        // Requests the camera permission up front only when the device has a camera. The returned
        // flag is ignored here, and onShowFileChooser checks the permission again.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            isCameraPermitted();
            Log.i("camera", "This device has camera!");
        } else {
            Log.i("camera", "This device has no camera!");
        }


        isNativeLogin = Boolean.valueOf(getResources().getString(R.string.native_login));

        if (isNativeLogin) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                emailLogin = extras.getBoolean("EMAIL_LOGIN");
            }

            user = PrefUtils.getCurrentUser(this);
            SharedPreferences pref = getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
            final String token = pref.getString("token", "");

            // The token fetch is asynchronous and only stores the token in TOKEN_PREF. The login
            // URL below reads the stored token while it is being built, so it may carry a token
            // saved before this fetch.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("FCM Demo", "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            SharedPreferences.Editor editor = getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE).edit();

                            // A null token leaves the previously stored value in place.
                            if (token != null) {
                                editor.putString("token", token);
                                editor.apply();
                            }
                        }
                    });

            // Outside email login, a missing stored user starts LoginActivity and finishes this
            // activity, returning before any WebView setup.
            if (!emailLogin) {

                if (PrefUtils.getCurrentUser(this) == null) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }

                webViewUrl = "https://" + getString(R.string.domain) + "/loyalty/index.php/site/index/";

                if (user == null) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // With a stored user, every login detail goes to androidlogin as a
                    // percent-encoded query parameter; for example, Uri.encode turns "a b&c" into
                    // "a%20b%26c". Uri.encode returns null for a null field, so that field is
                    // appended as the text "null".
                    webViewUrl = "https://" + getString(R.string.domain) +  "/login/index.php/site/androidlogin";
                    webViewUrl = webViewUrl + "?fb_id=" + Uri.encode(user.facebookID);
                    webViewUrl = webViewUrl + "&google_id=" + Uri.encode(user.googleID);
                    webViewUrl = webViewUrl + "&email=" + Uri.encode(user.email);
                    webViewUrl = webViewUrl + "&provider=" + Uri.encode(user.provider);
                    webViewUrl = webViewUrl + "&fbtoken=" + Uri.encode(user.fbToken);
                    webViewUrl = webViewUrl + "&gtoken=" + Uri.encode(user.googleToken);
                    webViewUrl = webViewUrl + "&name=" + Uri.encode(user.name);
                    webViewUrl = webViewUrl + "&cn=" + Uri.encode(user.companyName);
                    webViewUrl = webViewUrl + "&etoken=" + Uri.encode(user.emailToken);
                    webViewUrl = webViewUrl + "&language=" + Uri.encode(company.getLanguage());
                    webViewUrl = webViewUrl + "&deviceToken=" + Uri.encode(pref.getString("token", ""));

                    loginProvider = user.provider;
                }
            } else {
                // Email login opens the login page with the app's fixed path parameter.
                webViewUrl = "https://" + getString(R.string.domain) + "/login/index.php/site/login/oe/1/c/" + getString(R.string.a_parameter);
            }
        } else {
            // Without native login, the generic login page is loaded with fixed path segments.
            webViewUrl = "https://" + getString(R.string.domain) + "/login/index.php/site/login/ltd/V0L7V0rb/oe/0/c/" + getString(R.string.a_parameter) + "/d/1/e/1/";
        }



        setContentView(R.layout.activity_main);
        this.webView = findViewById(R.id.webview);

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(MainActivity.this);
        // Share outcomes only produce toasts. These callbacks fire only because onActivityResult
        // passes every result to callbackManager.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(MainActivity.this, "Zaproszenie zostało dodane na Facebook", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(MainActivity.this, "Zaproszenie nie zostało dodane na Facebook", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(MainActivity.this, "Wystąpił błąd przy publikowaniu postu na Facebook", Toast.LENGTH_SHORT).show();
            }
        });

        // Turns off the app cache, clears the cache and loads a blank page before the real URL, so
        // the first page is fetched fresh. Throwable is caught so that errors as well as
        // exceptions from these calls are only logged and do not end onCreate.
        try {
            this.webView.getSettings().setAppCacheEnabled(false);
            this.webView.clearCache(true);
            this.webView.loadUrl("about:blank");
            this.webView.reload();
        } catch (Throwable t) {
            Log.e("MAIN", t.getMessage());
        }

        // Takes the Chrome version from the default user agent; for example, "...
        // Chrome/96.0.4664.45 Mobile ..." gives "96.0.4664.45", and the value is null when there
        // is no match. The value goes with the app label to User.getUserAgent, whose result
        // replaces the agent string.
        String ua = this.webView.getSettings().getUserAgentString();
        Pattern patChrome = Pattern.compile("Chrome/([0-9\\.]+)");
        Matcher matcherChrome = patChrome.matcher(ua);
        String chromeVersion = null;
        if (matcherChrome.find()) {
            chromeVersion = matcherChrome.group(1);
        }
        this.webView.getSettings().setUserAgentString(User.getUserAgent("LoyaltyMall",  this, chromeVersion));

        this.webView.getSettings().setJavaScriptEnabled(true);
        // Exposes WebViewJavaScriptInterface to page scripts as window.APP2TI. From API 17, only
        // methods marked @JavascriptInterface can be called.
        this.webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "APP2TI");
        this.webView.getSettings().setGeolocationDatabasePath( this.getFilesDir().getPath() );
        this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
        this.webView.getSettings().setLoadWithOverviewMode(true);



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        this.webView.setScrollbarFadingEnabled(false);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.getSettings().setAllowFileAccess(true);

        this.webView.getSettings().setSupportZoom(true);

        // KitKat and later render the WebView on a hardware layer, Honeycomb up to KitKat on a
        // software layer, and older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            // From Lollipop, WebView refuses third-party cookies by default, so they are turned on
            // here for this view.
            cookieManager.setAcceptThirdPartyCookies(webView,true);
        }


        // Reads the link or image under each touch and matches it case-insensitively. Returning
        // false lets the WebView handle the touch as usual, so the link still navigates.
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WebView.HitTestResult hr = ((WebView) v).getHitTestResult();

                System.out.println("CLIECKED");
                Log.i("FCM Demo", "getExtra = " + hr.getExtra() + "\t\t Type=" + hr.getType());
                System.out.println(hr.getExtra());
                if (hr.getExtra() != null) {

                    if (hr.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                        if (hr.getExtra().toLowerCase().contains("/#nfcqr")) {
                        }
                    }



                    // Touching any nfcqr link starts a QR scan unless one is already running.
                    if (hr.getExtra().toLowerCase().contains("/#nfcqr")) {
                        if (!readTagProcessing) {
                            readTag();
                        }
                    }

                    // Touching a logout link logs out at once and finishes the activity.
                    if (hr.getExtra().toLowerCase().contains("/site/logout")) {
                        logOut();
                        finish();

                    }

                    if (hr.getExtra().toLowerCase().contains("/site/menugam/")) {
                    }


                }
                return false;
            }
        });



        this.webView.loadUrl(webViewUrl);

        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        startWebView();
    }

    /**
     * Creates an empty JPEG file in the public Pictures directory. Its name is "JPEG_", then a
     * yyyyMMdd_HHmmss timestamp and "_", then the random characters and ".jpg" that createTempFile
     * appends. It throws IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir =
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName, // prefix
                ".jpg",         // suffix
                storageDir      // directory
        );
        return imageFile;
    }

    /** Whether the URL's host is the app's domain, or a subdomain of it. */
    private boolean isAppUrl(String url) {
        // The leading dot lets the app's own host match as well as its subdomains. With domain
        // "x.test", "shop.x.test" becomes ".shop.x.test" and matches, "x.test" becomes ".x.test"
        // and matches, and "evilx.test" becomes ".evilx.test" and does not. A URL without a host
        // gives ".null" and matches neither.
        String host = ("." + Uri.parse(url).getHost()).toLowerCase();
        return host.endsWith("." + getString(R.string.domain)) || host.endsWith(".apphost.example");
    }

    /**
     * Installs the WebView and Chrome clients. It must run after webView has been assigned in
     * onCreate.
     */
    private void startWebView() {

        webView.setWebViewClient(new WebViewClient() {
            // Shared by this client's callbacks. It is shown on the first resource load and
            // dismissed when the first non-OAuth page finishes.
            ProgressDialog progressDialog = null;

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                String _url = url.toLowerCase();


                if (_url.contains("about:blank")) {
                    return false;
                }

                // Only prints a warning; routing is unchanged.
                if (_url.contains("apphost.example") && !getString(R.string.domain).equals("apphost.example")) {
                    System.err.println("!!! WARNING: URL on apphost.example when proper domain for app is " + getString(R.string.domain) + " (url: " + url + "). Wrong link or redirect somewhere.");
                }

                // tel: and mailto: URLs have no host, so isAppUrl is false for them and they need
                // their own checks.
                if (isAppUrl(_url) || url.startsWith("tel:") || url.startsWith("mailto:")) {

                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        return false;
                    }
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    if (url.startsWith("mailto:")) {
                        // The send intent uses the mailto address as the recipient, with a fixed
                        // subject and body. Any subject or body in the link is not used.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("application/octet-stream");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                MailTo.parse(url).getTo()
                        });
                        i.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                        i.putExtra(Intent.EXTRA_TEXT,
                                "Enter your Question, Enquiry or Feedback below:\n\n");
                        startActivity(i);
                        return true;
                    }
                    return true;
                }

                if (url.startsWith("externallink://")) {

                    String pattern = "externallink://";
                    String URL = url.replace(pattern, "");

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(URL));

                    startActivity(intent);

                    return true;
                }



                System.out.println("2EXTERNAL LINK=" + _url);
                // Passes the URL in its original letter case, not the lowercased copy.
                Intent intent = new Intent(MainActivity.this, ExternalwebviewActivity.class);
                intent.putExtra("EXTRA_EXTERNAL_URL", url);
                startActivity(intent);

                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                String _url = url.toLowerCase();

                // Only the first resource load can show the dialog. If the window is already gone,
                // BadTokenException is swallowed and initialPageLoad stays true, so a later load
                // tries again.
                if (progressDialog == null && initialPageLoad) {
                    try {
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setMessage(getResources().getString(R.string.main_load_dialog));
                        progressDialog.show();
                        initialPageLoad = false;
                    } catch (WindowManager.BadTokenException e) {
                        // Process was closed and token lost
                    }
                }

                if (nfcTag != null) {
                    sendTagResult(nfcTag);

                }

                // Logout is also detected on resource loads; logOut's flag keeps repeated matches
                // from running it twice.
                if (isNativeLogin) {
                    if (_url.contains("index.php/site/logout")) {
                        logOut();

                    }
                }

            }

            public void onPageFinished(WebView view, String url) {

                System.out.println("===================URL=================");
                System.out.println(url);
                System.out.println("===================URL=================");

                // Removes the nfcqr marker from the local copy before the URL comparisons below.
                if (url.toLowerCase().contains("/#nfcqr")) {
                    url = url.replace("/#nfcqr", "");
                }

                if (isNativeLogin) {
                    // The pattern has no scheme, so it matches inside both http and https URLs. A
                    // Google logout page clears emailLogin first, so logOut can take its Google
                    // branch when the provider is Google.
                    String logoutUrl = getString(R.string.domain) +  "/login/index.php/site/logout";

                    if (url.toLowerCase().contains(logoutUrl)) {
                        String googleLogoutUrl = getString(R.string.domain) +  "/login/index.php/site/logout/google";

                        if (url.toLowerCase().contains(googleLogoutUrl.toLowerCase())) {
                            emailLogin = false;
                        }

                        logOut();
                    }
                }

                String urlHost = "http://" + getString(R.string.domain) + "/login/index.php/site/oauth/provider/";
                String urlHost2 = "https://" + getString(R.string.domain) + "/login/index.php/site/oauth/provider/";

                // After an OAuth provider page finishes, the start URL is loaded again and the
                // dialog stays up. The dialog is dismissed only when some other page finishes.
                if (url.startsWith(urlHost) || url.startsWith(urlHost2)) {
                    view.loadUrl(webViewUrl);
                } else {
                    // Page is loaded
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }

        });


        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.message().contains("FB_SHARE_EVENT_URL:")) {
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(consoleMessage.message().replace("FB_SHARE_EVENT_URL:", "")))
                            .build();
                    shareDialog.show(content);
                }

                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Location access is granted only to app-host origins. The false argument means
                // the decision is not remembered.
                callback.invoke(origin, isAppUrl(origin), false);
            }

            // Grants every requested resource to app-host origins and denies all other origins.
            public void onPermissionRequest(final PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (isAppUrl(request.getOrigin().toString())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            // for API 21
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {


                // When the permission is missing, isCameraPermitted has already asked for it.
                // Returning false means the page's chooser gets no callback.
                if (!isCameraPermitted()) {
                    Toast.makeText(MainActivity.this, "Nie udało się otworzyć kamery, sprawdź, czy użycie kamery w aplikacji jest dozwolone.", Toast.LENGTH_SHORT).show();
                    return false;
                }

                // An earlier chooser that was never answered gets null first, so every callback
                // receives exactly one reply.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;


                // If the camera cannot start, the callback is dropped and false is returned.
                try {
                    camera.takePicture();
                } catch (Exception e) {
                    e.printStackTrace();
                    mFilePathCallback = null;
                    return false;
                }


                return true;
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The ScanActivity data string becomes the fragment of the gamification page; for example,
        // "ABC" gives ".../ucb/1/#R=ABC". Nothing is loaded when the result is not RESULT_OK.
        if (requestCode == SCAN_ACTIVITY_REQUEST_CODE) {
            System.out.println("-------- SCAN FINISHED");
            if (resultCode == RESULT_OK) {
                String result = intent.getDataString();

                System.out.println("-------- ID: " + result);
                String loadUrl = "https://" + getString(R.string.domain) +  "/loyalty/index.php/site/gamification/c/" + getString(R.string.a_parameter) + "/gid/" + getString(R.string.gamification_id) + "/ucb/1/";
                loadUrl = loadUrl + "#R=" + result;
                webView.loadUrl(loadUrl);

            }
        }

        // Every result also goes to the Facebook and ZXing handlers. parseActivityResult returns
        // non-null only for ZXing's own request code.
        callbackManager.onActivityResult(requestCode, resultCode, intent);

        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            // Empty contents mean the scan was cancelled. Both branches clear readTagProcessing,
            // and only scanned contents reach the page.
            if (scanningResult.getContents() == null) {
                readTagProcessing = false;
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                readTagProcessing = false;
                Toast.makeText(this, "QR-kod został zeskanowany", Toast.LENGTH_LONG).show();
                sendTagResult(scanningResult.getContents());

            }
        }

        // If the camera produced a bitmap, its file URI is given to the page. Otherwise an error
        // toast is shown and a placeholder URI is sent so the callback is still answered. Other
        // results go to FCMActivity.
        if (requestCode == Camera.REQUEST_TAKE_PHOTO && mFilePathCallback != null) {

            if (requestCode == Camera.REQUEST_TAKE_PHOTO) {
                if(camera.getCameraBitmap() != null) {
                    Uri[] uris = new Uri[]{(Uri.fromFile(new File(camera.getCameraBitmapPath())))};
                    mFilePathCallback.onReceiveValue(uris);
                    mFilePathCallback = null;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.photo_error), Toast.LENGTH_SHORT).show();
                    Uri[] uris = new Uri[]{(Uri.parse("android.resource://" + "wrong_path"))};
                    mFilePathCallback.onReceiveValue(uris);
                    mFilePathCallback = null;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * Returns true when the camera permission is already granted. Otherwise it requests the
     * permission with code 20 and returns false at once, and the user's answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean isCameraPermitted() {

        if (ContextCompat.checkSelfPermission(MainActivity.this,
                "android.permission.CAMERA")
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{"android.permission.CAMERA"},
                    20);

            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 20 is handled, and there the first grant result is logged. Results for any
        // other code return without action.
        switch (requestCode) {
            case 20:
            {
                if (grantResults.length > 0) {
                    Log.i("Camera", "G : " + grantResults[0]);
                }
                //When user pressed Deny access button
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA");
                }

            }
            break;
            default:
                return;
        }
    }




    @Override
    public void onBackPressed() {
        // Back moves through the WebView history. In native login mode, leaving a login page logs
        // out first, which finishes this activity.
        if (webView.canGoBack()) {
            // String.valueOf turns a null URL into "null", so contains is never called on null.
            if (isNativeLogin && String.valueOf(webView.getUrl()).toLowerCase().contains(".example/login/index.php/site/login".toLowerCase())) {
                logOut();
            }

            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Clears the stored user and logs out of Facebook. Google users outside email login go to
     * LoginActivity with IS_GOOGLE_LOGOUT. Everyone else has the cache cleared with numDays 0,
     * which removes every file older than now, and goes to SplashActivity. The activity finishes
     * on both paths.
     */
    private void logOut() {

        if (!logoutInProcess) {
            logoutInProcess = true;

            PrefUtils.clearCurrentUser(MainActivity.this);
            com.facebook.login.LoginManager.getInstance().logOut();

            if (!emailLogin) {
                if (loginProvider != null && loginProvider.toLowerCase().contains("google".toLowerCase())) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("IS_GOOGLE_LOGOUT", true);

                    startActivity(intent);
                    finish();
                    return;
                }
            }

            Intent intent = new Intent(this, SplashActivity.class);

            clearCache( this, 0 );

            startActivity(intent);
            finish();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The non-short-circuit & evaluates both sides. On M and later, a missing camera permission
     * triggers a request for the camera and storage permissions with code 5, which
     * onRequestPermissionsResult handles through its default branch.
     */
    public boolean requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M & ContextCompat
                .checkSelfPermission(this,
                        "android.permission.CAMERA")
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 5);
            return false;
        }

        return true;
    }

    /**
     * Methods here are called from page scripts on a WebView background thread, not on the main
     * thread.
     */
    public class WebViewJavaScriptInterface {
        private Context context;

        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        /*
         * Called from the page's JavaScript through the "APP2TI" interface.
         */
        @JavascriptInterface
        public void giveApiToken(String token, String userId) {
            // Does nothing without a stored user. A userId such as "42" sets id 42, while
            // non-numeric text returns before setCurrentUser is called.
            User usr = PrefUtils.getCurrentUser(MainActivity.this);
            if (usr == null) {
                return;
            }
            usr.apiToken = token;
            try {
                usr.id = Integer.parseInt(userId);
            } catch (NumberFormatException e) {
                return;
            }
            System.out.println("!!! Set api token for user id " + userId);
            PrefUtils.setCurrentUser(usr, MainActivity.this);
        }

        @JavascriptInterface
        public void startScan() {
            // Runs only when a user is stored. The result returns to onActivityResult under
            // SCAN_ACTIVITY_REQUEST_CODE.
            if (PrefUtils.getCurrentUser(MainActivity.this) == null) {
                return;
            }

            Intent intent = new Intent(MainActivity.this, ScanActivity.class);
            startActivityForResult(intent, SCAN_ACTIVITY_REQUEST_CODE);
        }

    }

    /**
     * The flag is set before the scan starts so that touches made in the meantime do not open a
     * second scan.
     */
    public void readTag() {
        readTagProcessing = true;
        scanQr();
    }

    private void readNfc() {
        Intent i = new Intent(this, NfcActivity.class);
        startActivity(i);
    }

    private void scanQr() {
        qrScan.initiateScan();
    }




    /**
     * For example, the contents ab"c become the call sayHello("ab\"c").
     */
    private void sendTagResult(String result) {

        // Quote the value as a JavaScript string literal so scanned content cannot inject script
        webView.loadUrl("javascript:sayHello(" + JSONObject.quote(result) + ")");

    }


    /**
     * getIdentifier returns 0 when no such resource exists. Any exception is wrapped in a
     * RuntimeException.
     */
    public static int getResourceId(Context context, String pVariableName, String pResourcename, String pPackageName) throws RuntimeException
    {
        try {
            return context.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            throw new RuntimeException("Error getting Resource ID.", e);
        }
    }


    /**
     * Deletes children whose last change is older than numDays days before now and returns how
     * many were deleted, including those from subfolders. With numDays 2, the cutoff is now minus
     * 172800000 ms; the multiplication is done in long, so it does not overflow. A folder is
     * removed only if recursion emptied it, since File.delete fails on non-empty folders. An
     * error, including a null listing, is logged, and the count so far is returned.
     */
    static int clearCacheFolder(final File dir, final int numDays) {

        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory())
        {
            try
            {
                for (File child:dir.listFiles())
                {

                    //first delete subdirectories recursively
                    if (child.isDirectory())
                    {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS)
                    {
                        if (child.delete())
                        {
                            deletedFiles++;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.e("FCM Demo", String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    /**
     * Prunes the app's cache directory and logs how many files were removed.
     */
    public static void clearCache(final Context context, final int numDays) {
        Log.i("FCM Demo", String.format("Starting cache prune, deleting files older than %d days", numDays));
        int numDeletedFiles = clearCacheFolder(context.getCacheDir(), numDays);
        Log.i("FCM Demo", String.format("Cache pruning completed, %d files deleted", numDeletedFiles));

    }

}
