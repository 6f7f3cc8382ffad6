package pl.velvitro.zalukaj_beta.slides;

/**
 * The intro slide about gifts for points.
 */
public class PointsSlide extends SampleSlide {
    public static PointsSlide newInstance(int layoutResId) {
        return withLayout(new PointsSlide(), layoutResId);
    }
}
