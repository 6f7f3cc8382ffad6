package pl.velvitro.zalukaj_beta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import panel.PanelServer;

/** What Android and the servers do around the app in these tests. */
final class Host {
    private Host() {
    }

    /** The content providers Android starts from the manifest before the first screen. */
    static void startProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "pl.velvitro.zalukaj_beta.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "pl.velvitro.zalukaj_beta.FacebookInitProvider");
    }

    /** The panel server stand-in, at the address string panel_url gives, with no calls recorded. */
    static PanelServer panel() throws Exception {
        PanelServer panel = PanelServer.start(RuntimeEnvironment.getApplication().getString(R.string.panel_url));
        panel.calls.clear();
        panel.uploads.clear();
        return panel;
    }

    /** Runs the main looper until condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
