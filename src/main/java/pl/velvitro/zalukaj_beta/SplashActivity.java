package pl.velvitro.zalukaj_beta;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: a saved user goes straight to the main screen, anyone else to the intro.
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next = PrefUtils.getCurrentUser(this) != null ? MainActivity.class : IntroActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
