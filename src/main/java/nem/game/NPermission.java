/*
 * Runs the storage permission flow and then tells script when storage is ready.
 * requestPermissionStorage saves the script callback and checks write and read storage. If both
 * are granted it calls onPermissionSuccess at once; otherwise it asks the system, and the answer
 * comes back through onPermissionResult under PERMISSION_STORAGE_RESPONSE. A denial leads to a
 * rationale dialog, a silent ignore, or the app settings screen. Static state ties the steps
 * together: callbackJS, the retry counter nTimeRequest and the isWaitingStoragePermission flag.
 */
package nem.game;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.valranex.download.DownloadMgr;

public class NPermission {
    /**
     * Set when the settings screen is opened and cleared as soon as a storage permission result
     * arrives.
     */
    public static boolean isWaitingStoragePermission = false;
    /**
     * Request code that onPermissionResult uses to recognise the storage request.
     */
    public static final int PERMISSION_STORAGE_RESPONSE = 1639831;


    /**
     * Passing "" keeps whatever callback was stored before.
     */
    public static void requestPermissionStorage() { 
        requestPermissionStorage("");
    }



    /**
     * Denials without a rationale that are ignored before settings opens: starting at 1, the first
     * such denial drops it to 0 and returns, and the second opens app settings.
     */
    public static int nTimeRequest = 1;
    public static void openAppSetting() {
        isWaitingStoragePermission = true;
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", NActivity.instance.getPackageName(), null));
            NActivity.instance.startActivity(i);

        } catch (Exception e) { NActivity.makeToast("App Settings Error ! Please try again."); }
    }

    
    public static void dialogStorage() {
        NActivity.instance.runOnUiThread(new Runnable() {
            @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
            public void run() {
                AlertDialog.Builder alert =null;
                // API 21 and up gets the Material alert theme; older versions use the default
                // dialog style.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    alert = new AlertDialog.Builder(NActivity.instance, android.R.style.Theme_Material_Dialog_Alert);
                else
                    alert = new AlertDialog.Builder(NActivity.instance);

                alert.setTitle("NActivity NEmu")
                        .setMessage("NActivity NEmu need storage permission to load and save rom files.\n"+
                                "Please enable in App Settings !")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Yes restarts the whole request; the no-argument form keeps the
                            // stored callback.
                            requestPermissionStorage();
                        }})
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false).show();
            }
        });
    }



    public static boolean checkPermission(String permission){
        // The code counts every permission as granted below API 21.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return true;

        return ContextCompat.checkSelfPermission(NActivity.instance, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermissions(String... args){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
            return true;

        for (String str : args){
            // Stops at the first permission that is not granted.
            if(!checkPermission(str)) { return false; }
        }

        return true;
    }

    public static boolean checkRequestPermission(int requestCode, String... args){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) return true;

        if(!checkPermissions(args)){
            // The request is asynchronous, so false tells the caller to wait for
            // onPermissionResult instead of going ahead.
            ActivityCompat.requestPermissions(NActivity.instance, args, requestCode);
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE_RESPONSE: {
                isWaitingStoragePermission = false;
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the order
                // requestPermissionStorage passes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionSuccess();
                } else {
                    // A rationale is offered after an ordinary denial, so the dialog explains why
                    // and lets the user try again.
                    if (NActivity.instance.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        dialogStorage();
                    } else if (nTimeRequest > 0) { nTimeRequest--;  return; }
                    else openAppSetting();
                }

                break;
            }
        }
    }
    /**
     * Kept between calls, so a callback saved by one request is still used by a later retry from
     * the dialog.
     */
    public static String callbackJS="";
    public static void requestPermissionStorage(String callbackJS_){
        NActivity.Log("--Do Request Permission--");
        if(!callbackJS_.equals("")) callbackJS=callbackJS_;

        if(checkRequestPermission(PERMISSION_STORAGE_RESPONSE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
            onPermissionSuccess();
        }
    }

    public static void onPermissionSuccess(){
        NActivity.Log("Storage Granted !!!");
        // Download storage is set up only after permission is granted; then the saved callback,
        // which may be "", is sent to script.
        DownloadMgr.instance().init();
        NActivity.instance.callJS(callbackJS);
    }
}
