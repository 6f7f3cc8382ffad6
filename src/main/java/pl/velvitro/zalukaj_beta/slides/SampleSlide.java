/*
 * Builds a Fragment that inflates the layout whose id was put into its arguments by newInstance or
 * withLayout, so subclasses share one way to attach a layout.
 */
package pl.velvitro.zalukaj_beta.slides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * An intro slide that shows the layout it was made with.
 */
public class SampleSlide extends Fragment {
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    public static SampleSlide newInstance(int layoutResId) {
        return withLayout(new SampleSlide(), layoutResId);
    }

    /**
     * Arguments survive fragment recreation, unlike constructor fields.
     */
    static <T extends SampleSlide> T withLayout(T slide, int layoutResId) {
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        slide.setArguments(args);
        return slide;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requireArguments throws for a slide not made through withLayout; attachToRoot is false
        // because the fragment manager adds the view.
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT_RES_ID), container, false);
    }
}
