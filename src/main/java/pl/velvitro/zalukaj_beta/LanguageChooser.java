/*
 * Lets the user pick Polish or Russian before login, restyling the screen with the stored
 * company's background, logo and colour. Each language button changes the app locale, writes the
 * choice into the shared Company object, saves it back through PrefUtils, swaps the flag drawables
 * to show which one is active, and enables the Next button. Next opens LoginActivity and Back
 * returns to CompanySelectActivity, and both finish this activity.
 */
package pl.velvitro.zalukaj_beta;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class LanguageChooser extends AppCompatActivity {
    Configuration config;
    /**
     * Read from PrefUtils in onCreate; the click handlers change its language and save it back.
     */
    public Company company;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_chooser);

        final Button nextButton = findViewById(R.id.lang_next_btn);
        company = PrefUtils.getCompany(this);
        LinearLayout layout = findViewById(R.id.login_layout_lang);
        // Drawables are looked up by the name the company stores, so the look depends on the saved
        // company.
        layout.setBackground(getDrawable(MainActivity.getResourceId(this, company.getBackgroundLogin(), "drawable", getPackageName())));
        ImageView logo = findViewById(R.id.login_logo_image_lang);
        logo.setImageResource(MainActivity.getResourceId(this,company.getLogoMin(),"drawable",getPackageName()));
        // The four flag drawable ids are resolved once and kept final so the anonymous click
        // listeners can use them.
        final int russianActiveBtnDrawable = MainActivity.getResourceId(this,"russia_active","drawable",getPackageName());
        final int polandActiveBtnDrawable = MainActivity.getResourceId(this,"poland_active","drawable",getPackageName());
        final int russianInactiveBtnDrawable = MainActivity.getResourceId(this,"russia","drawable",getPackageName());
        final int polandInactiveBtnDrawable = MainActivity.getResourceId(this,"poland","drawable",getPackageName());
        final Button russianLangButton = findViewById(R.id.russianlangbtn);
        final Button polishLangButton = findViewById(R.id.polishlangbtn);
        Button backButton = findViewById(R.id.login_back_btn_language);

        polishLangButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locale is applied before the company is saved, so later screens in this
                // process load the chosen language's resources.
                setSystemLocale("pl", "PL");
                company.setLanguage("pl");
                // Saves the whole company object, not only the language, to preferences.
                PrefUtils.setCurrentCompany(company,LanguageChooser.this);
                russianLangButton.setBackground(getDrawable(russianInactiveBtnDrawable));
                polishLangButton.setBackground(getDrawable(polandActiveBtnDrawable));
                // Next only gets enabled and recoloured once a language has been picked.
                enableNextButton(nextButton,company);
            }
        });
        russianLangButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSystemLocale("ru", "RU");
                company.setLanguage("ru");
                PrefUtils.setCurrentCompany(company,LanguageChooser.this);
                russianLangButton.setBackground(getDrawable(russianActiveBtnDrawable));
                polishLangButton.setBackground(getDrawable(polandInactiveBtnDrawable));
                enableNextButton(nextButton,company);

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(LanguageChooser.this,LoginActivity.class);
                startActivity(loginIntent);
                // Finishing keeps this chooser off the back stack after moving on to login.
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent backIntent = new Intent(LanguageChooser.this, CompanySelectActivity.class);
                startActivity(backIntent);
                finish();
            }
        });
    }
    private void setSystemLocale(String lang,String country){
        // Works on a copy of the current configuration and changes only its locale, e.g. new
        // Locale("ru", "RU").
        config = new Configuration(getResources().getConfiguration());
        config.locale = new Locale(lang, country);
        // Pushes the changed locale into this app's Resources so later string lookups use it.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
    private void enableNextButton(Button nextButton,Company company){
        nextButton.setEnabled(true);
        // The company colour must be a string Color.parseColor accepts, such as "#e3001b", or it
        // throws IllegalArgumentException.
        nextButton.setBackgroundColor(Color.parseColor(company.getColor()));
    }
}
