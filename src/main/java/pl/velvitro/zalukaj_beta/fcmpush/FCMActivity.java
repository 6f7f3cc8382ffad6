package pl.velvitro.zalukaj_beta.fcmpush;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that take part in push messaging.
 */
public class FCMActivity extends AppCompatActivity {
}
