package nem.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The launcher: the emulator's frame under the front end's WebView, whose page talks to NJs and
 * hears back through callJS.
 */
public class NActivity extends Activity {
    public static final String TAG = "NActivity";
    public static NActivity instance;

    /** NEmu adds its EmuView here. */
    FrameLayout emuFrame;
    private WebView webView;
    private String backPressJS = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        FrameLayout root = new FrameLayout(this);
        emuFrame = new FrameLayout(this);
        root.addView(emuFrame);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Transparent, so that the game shows through the page's controls.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.addJavascriptInterface(new NJs(), "NJs");
        root.addView(webView);

        setContentView(root);
        webView.loadUrl("file:///android_asset/index.html");
    }

    public void callJS(String fn) {
        evaluateJS(fn + "()");
    }

    /**
     * Calls fn with arg as a JavaScript string.
     */
    public void callJS(String fn, String arg) {
        evaluateJS(fn + "(" + JSONObject.quote(arg) + ")");
    }

    private void evaluateJS(final String js) {
        runOnUiThread(new Runnable() {
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    public void openInStore() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public boolean isPackageExisted(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * From then on Back calls callbackJS in the front end instead of leaving the app.
     */
    public void setBackPress(String callbackJS) {
        backPressJS = callbackJS;
    }

    @Override
    public void onBackPressed() {
        if (backPressJS.equals("")) super.onBackPressed();
        else callJS(backPressJS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NPermission.onPermissionResult(requestCode, permissions, grantResults);
    }

    public static void makeToast(final String message) {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void Log(String message) {
        android.util.Log.i(TAG, message);
    }
}
