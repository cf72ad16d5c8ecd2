/*
 * Exposes static entry points marked @JavascriptInterface so page script can query app details and
 * drive the native side. The query methods read package data through NActivity.instance and fall
 * back to fixed values when a lookup throws. The others forward straight to the singletons:
 * NActivity, NEmu (emulation), DownloadMgr (rom files), IAPMgr (billing), NAds and NPermission.
 * Callback arguments are script strings handed on for later invocation rather than run here.
 * Yes/no answers come back as 1 or 0 ints.
 */
package nem.game;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.valranex.download.DownloadMgr;
import com.iap.IAPMgr;
import com.iap.Purchase;

public class NJs {

	@JavascriptInterface
	public static void  logGame(String status){
	}

	@JavascriptInterface
	public static void openInStore(){
		NActivity.instance.openInStore();
	}

	@JavascriptInterface
	public static String getVersionShort(){
		// versionCode is an int, so appending "" turns it into a string; "0" stays only if the
		// package lookup throws.
		String str="0";
		try{
			str=NActivity.instance.getPackageManager().getPackageInfo(NActivity.instance.getPackageName(), 0).versionCode+"";
		} catch (Exception e){ }
		return str;
	}

	@JavascriptInterface
	public static String getBuildVersion(){
		// Same lookup as getVersionShort but reads versionName; appending "" also turns a null
		// name into the text "null".
		String sBuild="0.0";
		try{
			sBuild=NActivity.instance.getPackageManager().getPackageInfo(NActivity.instance.getPackageName(), 0).versionName+"";
		} catch (Exception e){ }
		return sBuild;
	}

	@JavascriptInterface
	public static String getAppKey() {
		try {
			return NActivity.instance.getPackageName();
		} catch (Exception e) { }
		// Reached only when reading the package name throws.
		return "nes.bros";
	}

	@JavascriptInterface
	public static String getStorageNES(){
		try{
			return DownloadMgr.instance().getFolderStorage();
		}catch(Exception e){	}
		// Reached only when DownloadMgr throws, giving script a fixed relative path.
		return "sdcard/StorageNES";
	}

	@JavascriptInterface
	public static int checkAppExist(String sApp){
		// Answers 1 or 0 as an int rather than a boolean for the script side.
		if(NActivity.instance.isPackageExisted(sApp)){
			return 1;
		}
		return 0;
	}

	@JavascriptInterface
	public static void openApp(String idApp){
		// Leaves early for packages that are not installed; any failure while launching is
		// swallowed, so script gets no error signal.
		if(checkAppExist(idApp)==0) return;
		try{
			Intent launchIntent = NActivity.instance.getPackageManager().getLaunchIntentForPackage(idApp);
			NActivity.instance.startActivity(launchIntent);
		}catch(Exception e){	}
	}

	@JavascriptInterface
	public static void requestPermission(String callbackJS){
		NPermission.requestPermissionStorage(callbackJS);
	}

	@JavascriptInterface
	public static void openIAP(String publicKey){
		IAPMgr.instance().initBilling(publicKey);
	}

	@JavascriptInterface
	public static void purchaseItem(String itemName){
		IAPMgr.instance().onPurchaseItem(itemName);
	}

	@JavascriptInterface
	public static void consumeItem(String item,String sToken){
		try{
			// Rebuilds a purchase from only the product id and token, with the fixed type "inapp";
			// a failure is printed and not reported to script.
			Purchase purchase = new Purchase("inapp", item, sToken);
			IAPMgr.instance().onConsumeItem(purchase);
		}catch(Exception e) { e.printStackTrace();  }
	}

	@JavascriptInterface
	public static void openAds(){
		NAds.instance().showAds();
	}

	@JavascriptInterface
	public static void setDownloaderCallback(String path_done, String path_error, String path_progress, String path_create_folder){
		// The order is remapped: script passes done, error, progress, create-folder, while
		// setCallback takes create-folder, progress, done, error.
		DownloadMgr.instance().setCallback(path_create_folder, path_progress, path_done, path_error);
	}

	@JavascriptInterface
	public static void setAdsCallback(String device_ready, String ads_success, String ads_cancel){
		NAds.instance().setAdsCallback(device_ready, ads_success, ads_cancel);
	}

	@JavascriptInterface
	public static void setIAPCallback(String device_ready, String iap_done){
		IAPMgr.instance().setJSCallback(device_ready, iap_done);
	}

	@JavascriptInterface
	public static void setBackPress(String callbackJS){
		NActivity.instance.setBackPress(callbackJS);
	}

	@JavascriptInterface
	public static void pauseGame(int nIsPause){
		NEmu.instance().doPauseEmulator(nIsPause);
	}

	@JavascriptInterface
	public static void openGame(String sGameFile){
		DownloadMgr.instance().openGame(sGameFile);
	}

	@JavascriptInterface
	public static void downloadGame(String sGameUrl, String sGameFile){
		// The arguments are swapped on the way through: script gives URL then file, while
		// DownloadMgr.downloadGame takes file then URL.
		DownloadMgr.instance().downloadGame(sGameFile, sGameUrl);
	}

	@JavascriptInterface
	public static void closeGame(){
		NEmu.instance().closeGame();
	}

	@JavascriptInterface
	public static void resetGame(String actionOnly, String callbackJS){
		NEmu.instance().resetGame(actionOnly, callbackJS);
	}

	@JavascriptInterface
	public static void saveGame(String actionOnly, String callbackJS){
		NEmu.instance().saveGame(actionOnly, callbackJS);
	}

	@JavascriptInterface
	public static void loadGame(String actionOnly, String callbackJS){
		NEmu.instance().loadGame(actionOnly, callbackJS);
	}

	@JavascriptInterface
	public static void deleteSlot(String slot_remove, String callbackJS){
		NEmu.instance().deleteSlot(slot_remove,callbackJS);
	}

	@JavascriptInterface
	public static void enableSound(int nIsEnableSound){
		NEmu.instance().enableSound(nIsEnableSound);
	}

	@JavascriptInterface
	public static void gamePadPress(int btnId){
		NEmu.instance().emulatorAction(btnId);
	}

	@JavascriptInterface
	public static void resizeGame(){
		NEmu.instance().resizeScreen();
	}

	@JavascriptInterface
	public static void getSaveFiles(String actionOnly, String callbackJS){
		NEmu.instance().getSaveFiles(actionOnly, callbackJS);
	}

	@JavascriptInterface
	public static int checkGameAvailable(String sGameFile){
		// Reports 1 or 0 for whether DownloadMgr finds the rom file.
		if(DownloadMgr.instance().isGameExists(sGameFile)) return 1;
		return 0;
	}
}
