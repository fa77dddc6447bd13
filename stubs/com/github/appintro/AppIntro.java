/*
 * Stand-in for the AppIntro library (com.github.appintro), which no registry here serves: an Activity that shows the
 * slides added with addSlide one at a time, with a Skip button and a Next button that reads Done on the last slide.
 * Only the members IntroActivity uses; no swiping, indicators or animations.
 */
package com.github.appintro;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private FrameLayout container;
    private Button skipButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        skipButton = new Button(this);
        // The labels are fixed Indonesian text in this stub, while AppIntro takes its Skip and
        // Done labels from its string resources and shows Next as an arrow icon.
        skipButton.setText("Lewati");
        skipButton.setOnClickListener(v -> onSkipPressed(slides.get(current)));
        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> onNextClicked());
        bar.addView(skipButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        setContentView(root);
    }

    /** Adds a slide after the others; the first one added is shown at once. */
    protected void addSlide(Fragment slide) {
        slides.add(slide);
        if (slides.size() == 1) {
            show(0);
        } else {
            nextButton.setText(current == slides.size() - 1 ? "Selesai" : "Lanjut");
        }
    }

    protected void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** The Done button on the last slide. */
    protected void onDonePressed(Fragment currentFragment) {
    }

    /** The Skip button. */
    protected void onSkipPressed(Fragment currentFragment) {
    }

    private void onNextClicked() {
        if (current == slides.size() - 1) {
            onDonePressed(slides.get(current));
        } else {
            show(current + 1);
        }
    }

    private void show(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commit();
        nextButton.setText(index == slides.size() - 1 ? "Selesai" : "Lanjut");
    }
}
