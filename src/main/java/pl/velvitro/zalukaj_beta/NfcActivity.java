package pl.velvitro.zalukaj_beta;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The NFC screen MainActivity.readNfc opens.
 */
public class NfcActivity extends AppCompatActivity {
}
