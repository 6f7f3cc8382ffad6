/*
 * Needs a saved company and sends users without one to company selection first. The login screen
 * takes its background and logo from that company's drawable names. Facebook results reach the
 * activity through callbackManager and are completed by a Graph request for name and e-mail.
 * Google results come back through onActivityResult under RC_GOOGLE_SIGN_IN. Each path builds a
 * User and ends in loggedIn, which saves it and opens MainActivity.
 */
package pl.velvitro.zalukaj_beta;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Native login, branded with the saved company: Facebook, Google or e-mail. A signed-in user is
 * saved and the main screen opens.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Lets onActivityResult tell the Google result apart from the results handed on to Facebook.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;

    private Company company;
    private CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        company = PrefUtils.getCompany(this);
        if (company == null) {
            startActivity(new Intent(this, CompanySelectActivity.class));
            finish();
            // Returns before setContentView, so nothing below runs without a company.
            return;
        }
        setContentView(R.layout.activity_login);
        LinearLayout layout = findViewById(R.id.login_layout);
        layout.setBackground(getDrawable(MainActivity.getResourceId(this, company.getBackgroundLogin(), "drawable", getPackageName())));
        ImageView logo = findViewById(R.id.login_logo_image);
        logo.setImageResource(MainActivity.getResourceId(this, company.getLogoMin(), "drawable", getPackageName()));

        // requestIdToken makes the account carry the ID token stored as googleToken.
        googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build());
        // Clears the cached Google account when this screen was opened after logging out.
        if (getIntent().getBooleanExtra("IS_GOOGLE_LOGOUT", false)) {
            googleSignInClient.signOut();
        }

        // Only receives results because onActivityResult forwards every non-Google request code to
        // it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken token = loginResult.getAccessToken();
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null object means the Graph request failed.
                        if (object == null) {
                            loginFailed();
                            return;
                        }
                        User user = new User();
                        user.facebookID = token.getUserId();
                        user.fbToken = token.getToken();
                        // optString with a null fallback leaves email or name null when Facebook
                        // does not return them.
                        user.email = object.optString("email", null);
                        user.name = object.optString("name", null);
                        user.provider = "facebook";
                        loggedIn(user, false);
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                // Without the fields parameter the Graph request would not ask for email.
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                loginFailed();
            }

            @Override
            public void onError(FacebookException error) {
                loginFailed();
            }
        });

        findViewById(R.id.login_facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email", "public_profile"));
            }
        });
        findViewById(R.id.login_google_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(googleSignInClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
            }
        });
        findViewById(R.id.login_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves a user holding only the provider; the EMAIL_LOGIN extra lets MainActivity
                // treat it as an e-mail login.
                User user = new User();
                user.provider = "email";
                loggedIn(user, true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_GOOGLE_SIGN_IN) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and that ends in
            // loginFailed.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            User user = new User();
            user.googleID = account.getId();
            user.googleToken = account.getIdToken();
            user.email = account.getEmail();
            user.name = account.getDisplayName();
            user.provider = "google";
            loggedIn(user, false);
        } catch (ApiException e) {
            loginFailed();
        }
    }

    private void loggedIn(User user, boolean emailLogin) {
        // Stamps the company so the saved user records which brand it signed in under.
        user.companyName = company.getName();
        PrefUtils.setCurrentUser(user, this);
        Intent intent = new Intent(this, MainActivity.class);
        if (emailLogin) {
            intent.putExtra("EMAIL_LOGIN", true);
        }
        startActivity(intent);
        // Finishing removes login from the back stack.
        finish();
    }

    private void loginFailed() {
        // Only a toast; the user stays here to try again.
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
    }
}
