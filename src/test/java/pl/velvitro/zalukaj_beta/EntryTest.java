/*
 * Robolectric tests walk through the entry screens. The splash screen routes by whether a user is
 * saved, and the intro pages through three slides before opening login. The company list saves the
 * tapped row and opens the language chooser, which saves a language, switches the locale and opens
 * login. assertOpened and saveCompany are also called from LoginTest, which uses saveCompany(0) so
 * that a company is stored before login starts.
 */
package pl.velvitro.zalukaj_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import pl.velvitro.zalukaj_beta.slides.PointsSlide;
import pl.velvitro.zalukaj_beta.slides.SampleSlide;
import pl.velvitro.zalukaj_beta.slides.TasksSlide;

/** The start, intro, company and language screens. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /**
     * Reads the next start the shadow recorded, which also takes it off the queue, so a second
     * call looks at the start after it. If nothing was started, next is null and getComponent
     * throws, which fails the test.
     */
    static void assertOpened(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    /**
     * The list is taken as the first child of the content view, so the screen must use it as its
     * content directly. The returned Company is read back from preferences, so the callers check
     * what was stored, not what was shown.
     */
    static Company saveCompany(int index) {
        CompanySelectActivity select = Robolectric.setupActivity(CompanySelectActivity.class);
        ListView list = (ListView) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(index);
        assertOpened(select, LanguageChooser.class);
        return PrefUtils.getCompany(select);
    }

    @Test
    public void splashSendsSavedUserToMainAndOthersToIntro() {
        // setupActivity runs through resume, so the routing has already happened when this is
        // asserted; with no saved user the intro is opened.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertOpened(splash, IntroActivity.class);
        assertTrue(splash.isFinishing());

        // Any saved User, even one with every field empty, is enough for a fresh splash to open
        // main instead.
        PrefUtils.setCurrentUser(new User(), splash);
        assertOpened(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);
    }

    @Test
    public void introPagesThroughSlidesAndDoneOpensLogin() {
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        assertTrue(currentSlide(intro) instanceof SampleSlide);
        press(intro, "NEXT");
        assertTrue(currentSlide(intro) instanceof TasksSlide);
        press(intro, "NEXT");
        assertTrue(currentSlide(intro) instanceof PointsSlide);
        press(intro, "DONE");
        assertOpened(intro, LoginActivity.class);
        assertTrue(intro.isFinishing());
    }

    /**
     * Takes the first fragment the manager lists, so it relies on the shown slide being at index
     * 0.
     */
    private static Object currentSlide(IntroActivity intro) {
        return intro.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * findViewsWithText matches case-insensitively on contained text, and only the first match is
     * checked for visibility and clicked, so the label must pick out the intended button first.
     */
    private static void press(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(View.VISIBLE, found.get(0).getVisibility());
        found.get(0).performClick();
    }

    @Test
    public void chosenCompanyIsSavedAndLanguageIsAskedNext() {
        Company company = saveCompany(1);
        assertEquals("Velvitro", company.getName());
        assertEquals("#1E88E5", company.getColor());
    }

    @Test
    public void chosenLanguageIsSavedAndNextOpensLogin() {
        // Index 0 is the company whose colour the next button takes below.
        saveCompany(0);
        LanguageChooser chooser = Robolectric.setupActivity(LanguageChooser.class);
        Button next = chooser.findViewById(R.id.lang_next_btn);
        // The next button stays disabled until a language is tapped.
        assertFalse(next.isEnabled());

        // Each tap overwrites the saved language, and the resources' locale follows the last pick.
        chooser.findViewById(R.id.russianlangbtn).performClick();
        assertEquals("ru", PrefUtils.getCompany(chooser).getLanguage());
        chooser.findViewById(R.id.polishlangbtn).performClick();
        assertEquals("pl", PrefUtils.getCompany(chooser).getLanguage());
        assertEquals("pl", chooser.getResources().getConfiguration().locale.getLanguage());
        assertTrue(next.isEnabled());
        // After a pick, the button background is the saved company's colour as an opaque ARGB int.
        assertEquals(0xFFE3001B, ((ColorDrawable) next.getBackground()).getColor());

        next.performClick();
        assertOpened(chooser, LoginActivity.class);
    }

    @Test
    public void languageBackReturnsToCompanies() {
        saveCompany(0);
        LanguageChooser chooser = Robolectric.setupActivity(LanguageChooser.class);
        // Back opens the company list again and finishes the chooser, so it does not stay on the
        // back stack.
        chooser.findViewById(R.id.login_back_btn_language).performClick();
        assertOpened(chooser, CompanySelectActivity.class);
        assertTrue(chooser.isFinishing());
    }
}
