package pl.velvitro.zalukaj_beta.slides;

/**
 * The intro slide about tasks and points.
 */
public class TasksSlide extends SampleSlide {
    public static TasksSlide newInstance(int layoutResId) {
        return withLayout(new TasksSlide(), layoutResId);
    }
}
