/*
 * Stand-in for AppIntro (com.github.paolorotolo:appintro). The only served build is made for
 * android.support, while the app's intro overrides it with androidx Fragments. It holds the members
 * the app calls: the added slides are shown one at a time with Next, onSlideChanged is called on
 * each change, Skip shows only when asked, the bar and separator take the given colours, and Done
 * on the last slide calls onDonePressed with the current slide.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private boolean progressButtonEnabled = true;
    private int containerId;
    private LinearLayout bar;
    private View separator;
    private Button skipButton;
    private Button nextButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        bar = new LinearLayout(this);
        skipButton = new Button(this);
        skipButton.setText("SKIP");
        // Skip starts hidden here and shows only after showSkipButton(true), while the library's
        // intro shows Skip unless it is turned off.
        skipButton.setVisibility(View.GONE);
        nextButton = new Button(this);
        bar.addView(skipButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(nextButton);
        root.addView(bar);
        setContentView(root);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(slides.get(current));
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current == slides.size() - 1) {
                    onDonePressed(slides.get(current));
                } else {
                    showSlide(current + 1);
                }
            }
        });
    }

    public void addSlide(Fragment slide) {
        slides.add(slide);
        if (current < 0) {
            showSlide(0);
        }
        updateNextButton();
    }

    /**
     * Slides change only through Next, by replacing the fragment in the container, with no swiping
     * and no page indicator, unlike the library, which pages the slides in a ViewPager with dots.
     */
    private void showSlide(int index) {
        Fragment old = current < 0 ? null : slides.get(current);
        current = index;
        getSupportFragmentManager().beginTransaction().replace(containerId, slides.get(index)).commitNow();
        updateNextButton();
        onSlideChanged(old, slides.get(index));
    }

    private void updateNextButton() {
        nextButton.setText(current == slides.size() - 1 ? "DONE" : "NEXT");
        nextButton.setVisibility(progressButtonEnabled ? View.VISIBLE : View.GONE);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        skipButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setProgressButtonEnabled(boolean enabled) {
        progressButtonEnabled = enabled;
        updateNextButton();
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
