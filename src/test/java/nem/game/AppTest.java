/*
 * Base for the app tests: each test starts NActivity under Robolectric and records the scripts its
 * WebView runs. Robolectric keeps only the last evaluated script, so drain runs main-thread tasks
 * one at a time and takes a note after each; a script equal to the one before it is noted once.
 * After each test any open game is closed and the main thread is drained.
 */
package nem.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launches NActivity and notes, in order, each call that reaches the front end's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Starts with the iNES signature; PlayTest writes these bytes as game.nes.
     */
    protected static final byte[] ROM = {'N', 'E', 'S', 0x1A, 1, 1, 0, 0, 7, 42, 99};

    protected NActivity activity;
    protected WebView webView;
    protected final List<String> js = new ArrayList<String>();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(NActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The root's first child is the emulator frame and its second the WebView.
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    @After
    public void close() {
        NJs.closeGame();
        drain();
    }

    /** Runs what waits on the main thread. */
    protected void drain() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        note();
        while (!looper.isIdle()) {
            looper.runOneTask();
            note();
        }
    }

    private void note() {
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        // A repeat is skipped, because an unchanged last script can't be told apart from no new
        // call.
        if (last != null && (js.isEmpty() || !last.equals(js.get(js.size() - 1)))) js.add(last);
    }

    protected String lastJs() {
        drain();
        return js.isEmpty() ? null : js.get(js.size() - 1);
    }

    protected void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 1000 polls 10 ms apart, about 10 s in all, draining each time so that callbacks
        // posted from other threads get to run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            drain();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Storage granted as the front end asks for it: DownloadMgr is ready. */
    protected File grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both storage permissions are already granted, so the request answers through the
        // callback "ready".
        NJs.requestPermission("ready");
        drain();
        return new File(NJs.getStorageNES());
    }
}
