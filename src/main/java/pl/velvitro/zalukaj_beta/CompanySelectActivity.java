/*
 * Reads the company list from a raw JSON array with Gson and shows the names in a ListView built
 * in code. The names array runs parallel to companies, so a clicked position indexes the matching
 * company. The choice is saved, LanguageChooser opens, and this screen closes.
 */
package pl.velvitro.zalukaj_beta;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Lists the companies shipped in res/raw/companies.json; the chosen one is saved and the language
 * is asked next.
 */
public class CompanySelectActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Company[] companies = new Gson().fromJson(new InputStreamReader(
                getResources().openRawResource(R.raw.companies), StandardCharsets.UTF_8), Company[].class);
        String[] names = new String[companies.length];
        for (int i = 0; i < companies.length; i++) {
            names[i] = companies[i].getName();
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrefUtils.setCurrentCompany(companies[position], CompanySelectActivity.this);
                startActivity(new Intent(CompanySelectActivity.this, LanguageChooser.class));
                // Finishing keeps Back from returning to the list.
                finish();
            }
        });
        setContentView(list);
    }
}
