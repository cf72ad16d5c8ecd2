/*
 * Checks NActivity's screen and what the NJs bridge does with the app's own details and with other
 * apps: the page loaded over the emulator frame, the page's reach to each public NJs method,
 * values from the manifest, launching only installed apps, the store link and Back. Tests call
 * NJs's static methods directly, as the page would.
 */
package nem.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class NActivityTest extends AppTest {

    /** The start; README's start command runs this alone and prints what the app shows. */
    @Test
    public void startShowsFrontEndOverEmulatorFrame() throws Exception {
        assertSame(activity, NActivity.instance);
        // The WebView and the emulator frame share one root, frame first, so the page draws over
        // the game.
        ViewGroup root = (ViewGroup) webView.getParent();
        assertSame(activity.emuFrame, root.getChildAt(0));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("NJs") instanceof NJs);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // A device's WebView hands the page only the annotated methods.
        for (Method method : NJs.class.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                // A public method without @JavascriptInterface fails here, and the message names
                // it.
                assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
            }
        }

        try (InputStream page = activity.getAssets().open("index.html")) {
            // Prints the loaded URL, the frame's view count and the whole of index.html; the \A
            // delimiter makes next() read the stream to its end.
            System.out.println("NActivity shows: WebView " + shadowOf(webView).getLastLoadedUrl()
                + " with window.NJs, over the emulator frame (" + activity.emuFrame.getChildCount() + " views)\n"
                + new Scanner(page).useDelimiter("\\A").next());
        }
    }

    @Test
    public void appFactsComeFromTheManifest() {
        // Expected values are those of the test build's manifest and package.
        assertEquals("1", NJs.getVersionShort());
        assertEquals("1.0", NJs.getBuildVersion());
        assertEquals("nem.game", NJs.getAppKey());
    }

    @Test
    public void otherAppsOpenOnlyWhenInstalled() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // A fake installed package with a launcher activity, so that launching it resolves to
        // Main.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.game";
        pm.installPackage(info);
        ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        assertEquals(0, NJs.checkAppExist("com.missing.game"));
        NJs.openApp("com.missing.game");
        // A package that isn't installed reports 0 and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(1, NJs.checkAppExist("com.other.game"));
        NJs.openApp("com.other.game");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void openInStoreShowsThisAppsPage() {
        NJs.openInStore();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries this app's package name.
        assertEquals("market://details?id=nem.game", store.getDataString());
    }

    @Test
    public void backCallsTheFrontEndOnceSet() {
        NJs.setBackPress("onBack");
        // With a callback set, Back calls it in place of the default, so the activity is not
        // finishing.
        activity.onBackPressed();
        // lastJs drains the main thread first, so a script posted through runOnUiThread is seen.
        assertEquals("onBack()", lastJs());
        assertFalse(activity.isFinishing());
    }
}
