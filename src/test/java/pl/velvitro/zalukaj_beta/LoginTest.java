/*
 * Tests the login screen after a company has been saved through EntryTest.saveCompany(0). Each
 * successful path stores a User in preferences and opens MainActivity with the EMAIL_LOGIN flag
 * set to match the path. Google sign-in is answered by handing back a result intent that carries
 * an account and a status. Facebook login is answered by building the SDK's own login result
 * through reflection and serving the profile request from a JVM-wide https handler.
 * Host.startProviders runs before each test so the Firebase and Facebook SDKs start as they would
 * from the manifest.
 */
package pl.velvitro.zalukaj_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

/** Login, branded with the saved company. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error on a second
     * call. This flag makes answerGraph return early after the first install, so the first profile
     * answers every later https request in the same JVM.
     */
    private static boolean graphAnswered;

    @Before
    public void setUp() {
        Host.startProviders();
    }

    /**
     * A company is saved first because, without one, LoginActivity opens the company list instead,
     * as withoutCompanyCompaniesAreAskedFirst shows. Passing the intent lets a test add extras
     * such as IS_GOOGLE_LOGOUT.
     */
    private static LoginActivity login(Intent intent) {
        EntryTest.saveCompany(0);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * A missing EMAIL_LOGIN extra reads as false here, so Google and Facebook logins must leave it
     * false or absent.
     */
    private static void assertMainOpened(Activity login, boolean emailLogin) {
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(emailLogin, main.getBooleanExtra("EMAIL_LOGIN", false));
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutCompanyCompaniesAreAskedFirst() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EntryTest.assertOpened(login, CompanySelectActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void emailLoginSavesEmailUserAndOpensLoginPage() {
        // Email login needs no network: the User is saved at once with provider email and the
        // saved company's name.
        LoginActivity login = login(new Intent());
        login.findViewById(R.id.login_email_btn).performClick();
        User user = PrefUtils.getCurrentUser(login);
        assertEquals("email", user.provider);
        assertEquals("Zalukaj", user.companyName);
        assertMainOpened(login, true);
    }

    @Test
    public void googleSignInFillsUserAndOpensMain() {
        LoginActivity login = login(new Intent());
        // The click starts Google's sign-in for a result, and the test answers that same request
        // intent below.
        login.findViewById(R.id.login_google_btn).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // Built with the sign-in library's static factory. The id, id token, email and display
        // name are the values the saved User must carry below.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1", "google-id-token", "anna@example.pl", "Anna Nowak",
                "Anna", "Nowak", null, 4102444800L, "g-1", new HashSet<>());
        // These extra keys are the ones the sign-in library reads back from the result intent to
        // build the account and status.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        User user = PrefUtils.getCurrentUser(login);
        assertEquals("g-1", user.googleID);
        assertEquals("google-id-token", user.googleToken);
        assertEquals("anna@example.pl", user.email);
        assertEquals("Anna Nowak", user.name);
        assertEquals("google", user.provider);
        assertEquals("Zalukaj", user.companyName);
        assertMainOpened(login, false);
    }

    @Test
    public void failedSignInStaysWithMessage() {
        LoginActivity login = login(new Intent());
        login.findViewById(R.id.login_google_btn).performClick();
        // A canceled status must leave no user saved, keep the screen open and show the
        // login_failed toast.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
        assertNull(PrefUtils.getCurrentUser(login));
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleLogoutSignsOutOfGoogle() {
        // Saving the account straight into the library's storage makes getLastSignedInAccount
        // report a signed-in user without running a sign-in flow.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1", null, "anna@example.pl", null,
                null, null, null, 4102444800L, "g-1", new HashSet<>());
        Activity any = Robolectric.setupActivity(CompanySelectActivity.class);
        Storage.getInstance(any).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(any));

        // The IS_GOOGLE_LOGOUT extra makes LoginActivity sign out of Google during setup, so the
        // activity itself is not needed afterwards.
        login(new Intent().putExtra("IS_GOOGLE_LOGOUT", true));
        assertNull(GoogleSignIn.getLastSignedInAccount(any));
    }

    @Test
    public void facebookLoginFillsUserAndOpensMain() throws Exception {
        // Installed before the activity sends its profile request. The JSON supplies the id, name
        // and email asserted below.
        answerGraph("{\"id\":\"fb-1\",\"name\":\"Jan Kowalski\",\"email\":\"jan@example.pl\"}");
        LoginActivity login = login(new Intent());
        login.findViewById(R.id.login_facebook_btn).performClick();

        // Facebook's login screen answers with a token for the request it was started with.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // The Facebook SDK passes its login request in this bundle. Setting the class loader lets
        // the parcelable request be unmarshalled in the test.
        Bundle requestBundle = started.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        requestBundle.setClassLoader(AccessToken.class.getClassLoader());
        Parcelable request = requestBundle.getParcelable("request");
        // The token's user id fb-1 matches the id in the served profile.
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-1",
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public, so reflection builds the result object the login
        // fragment reads under its result key.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));

        // The profile request runs off the main thread; waitFor keeps pumping the main looper
        // until the user has been saved.
        Host.waitFor(() -> PrefUtils.getCurrentUser(login) != null);
        User user = PrefUtils.getCurrentUser(login);
        assertEquals("fb-1", user.facebookID);
        assertEquals("fb-token", user.fbToken);
        assertEquals("jan@example.pl", user.email);
        assertEquals("Jan Kowalski", user.name);
        assertEquals("facebook", user.provider);
        assertMainOpened(login, false);
    }

    /** Facebook's Graph API, played here: every https request is answered with the profile. */
    private static void answerGraph(final String profile) {
        if (graphAnswered) {
            return;
        }
        graphAnswered = true;
        // Returning null for any other protocol leaves URL on its default handlers. Every https
        // URL, whatever its host or path, gets the same profile.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                // The connection opens nothing and always reports HTTP 200. Each getInputStream
                // call returns a fresh stream over the profile's UTF-8 bytes.
                return new HttpURLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public int getResponseCode() {
                        return HTTP_OK;
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(profile.getBytes(StandardCharsets.UTF_8));
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }
}
