/*
 * Checks how the storage permission and game files reach the page. Granted permission calls the
 * ready callback and the StorageNES folder exists; a denial with a rationale shows a dialog whose
 * positive button asks again; a denial without one, once the allowed denials are used up, opens
 * app settings. Downloads from a local HTTP server land in the folder as the game's id plus .nes,
 * and a bundled game is copied and opened.
 */
package nem.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class StorageTest extends AppTest {
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private ShadowActivity.PermissionsRequest requestAndDeny() {
        NJs.requestPermission("ready");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both requested permissions are denied, and drain runs what the denial posts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {DENIED, DENIED});
        drain();
        return request;
    }

    /** The last activity started; a permission request starts one too. */
    private Intent lastStarted() {
        Intent last = null;
        // Empties Robolectric's queue of started activities and keeps the last one.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    @Test
    public void grantedStorageReadiesTheFolder() {
        File folder = grantStorage();
        assertEquals("ready()", lastJs());
        assertTrue(folder.isDirectory());
        assertTrue(NJs.getStorageNES().endsWith("/StorageNES/"));
    }

    @Test
    public void grantFromTheRequestCallsBack() {
        NJs.requestPermission("ready");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NPermission.PERMISSION_STORAGE_RESPONSE, request.requestCode);
        // Nothing is called back before the answer arrives.
        assertNull(lastJs());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("ready()", lastJs());
    }

    @Test
    public void denialWithRationaleExplainsAndAsksAgain() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowActivity.PermissionsRequest first = requestAndDeny();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button leads to a second request instead of a callback.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
        // A different request object shows that the permission was asked for again.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertNull(lastJs());
    }

    @Test
    public void denialWithoutRationaleLetsOneGoThenOpensSettings() {
        // One denial is let pass, so the second opens settings.
        NPermission.nTimeRequest = 1;
        requestAndDeny();
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastStarted().getAction());
        requestAndDeny();
        Intent settings = lastStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Settings open on this app's own details page.
        assertEquals("package:nem.game", settings.getDataString());
    }

    @Test
    public void downloadsLandAtTheirGamePaths() throws Exception {
        File folder = grantStorage();
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The body echoes the request path, so each file shows which URL it came from.
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/roms/";
        try {
            NJs.setDownloaderCallback("done", "error", "progress", "started");
            // There is no alpha.nes yet, so the game is not available.
            assertEquals(0, NJs.checkGameAvailable("alpha"));
            NJs.downloadGame(url + "a.nes", "alpha");
            NJs.downloadGame(url + "b.nes", "beta");
            // Downloads may finish in either order, so the callbacks are looked for anywhere in
            // the list.
            waitFor("both done", () -> js.contains("done(\"alpha\")") && js.contains("done(\"beta\")"));
            assertTrue(js.contains("started(\"alpha\")"));
            // The progress object is quoted again as the callback's string, so its quotes arrive
            // escaped.
            assertTrue(js.contains("progress(\"{\\\"id\\\":\\\"beta\\\",\\\"per\\\":100}\")"));
            assertArrayEquals("/roms/a.nes".getBytes(), Files.readAllBytes(new File(folder, "alpha.nes").toPath()));
            assertArrayEquals("/roms/b.nes".getBytes(), Files.readAllBytes(new File(folder, "beta.nes").toPath()));
            assertEquals(1, NJs.checkGameAvailable("alpha"));

            // An id that climbs out of the folder is refused.
            NJs.downloadGame(url + "x.nes", "../x");
            // callJS's quoting writes the slash as \/.
            assertEquals("error(\"..\\/x\")", lastJs());
            // Still two requests, so the refused id fetched nothing.
            assertEquals(2, requests.get());
            assertFalse(new File(folder.getParentFile(), "x.nes").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bundledGameIsCopiedAndOpened() {
        File folder = grantStorage();
        NJs.setDownloaderCallback("done", "error", "progress", "started");
        NJs.downloadGame("missing.nes", "none");
        // The unknown name comes back as an error with its id, and no game file is made.
        assertEquals("error(\"none\")", lastJs());
        assertEquals(0, NJs.checkGameAvailable("none"));

        // A bundled game is copied into the folder as bundled.nes and opened in the emulator
        // frame.
        NJs.downloadGame("test.nes", "bundled");
        assertTrue(new File(folder, "bundled.nes").isFile());
        assertEquals(1, activity.emuFrame.getChildCount());
    }
}
