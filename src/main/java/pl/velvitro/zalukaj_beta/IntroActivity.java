/*
 * Runs a three-slide onboarding sequence: onCreate adds the slides and styles the pager bar, and
 * pressing Done hands control to either the login screen or the main screen depending on a string
 * resource flag.
 */
package pl.velvitro.zalukaj_beta;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import pl.velvitro.zalukaj_beta.slides.PointsSlide;
import pl.velvitro.zalukaj_beta.slides.SampleSlide;
import pl.velvitro.zalukaj_beta.slides.TasksSlide;

public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides appear in the order they are added here, each built from the layout passed to its
        // factory.
        addSlide(SampleSlide.newInstance(R.layout.intro_custom_layout1));
        addSlide(TasksSlide.newInstance(R.layout.points_slide));
        addSlide(PointsSlide.newInstance(R.layout.gifts_slide));

        setBarColor(Color.parseColor("#e3001b"));
        setSeparatorColor(Color.parseColor("#e3001b"));
        // With skip hidden and the progress button on, the user pages through the slides to reach
        // Done.
        showSkipButton(false);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Go to the login screen when native login is enabled, otherwise to the main screen.
        boolean isNativeLogin = Boolean.valueOf(getResources().getString(R.string.native_login));
        startActivity(new Intent(this, isNativeLogin ? LoginActivity.class : MainActivity.class));
        // Finishing removes the intro from the back stack, so Back on the next screen does not
        // return here.
        finish();


    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

}
