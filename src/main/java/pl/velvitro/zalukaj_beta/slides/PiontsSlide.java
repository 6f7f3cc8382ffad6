package pl.velvitro.zalukaj_beta.slides;

/**
 * The intro slide about gifts for points.
 */
public class PiontsSlide extends SampleSlide {
    public static PiontsSlide newInstance(int layoutResId) {
        return withLayout(new PiontsSlide(), layoutResId);
    }
}
