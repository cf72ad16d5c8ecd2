/*
 * STAND-IN for the ad service, which is not rebuilt here. It is ready as soon as the front end
 * gives its callbacks, and it never has an ad to show, so every request ends in adsCancel.
 */
package nem.game;

public class NAds {
    private static NAds _inst;

    private String adsCancelCB = "";

    public static NAds instance() {
        if (_inst == null) _inst = new NAds();
        return _inst;
    }

    public void setAdsCallback(String deviceReady, String adsSuccess, String adsCancel) {
        adsCancelCB = adsCancel;
        NActivity.instance.callJS(deviceReady);
    }

    public void showAds() {
        NActivity.instance.callJS(adsCancelCB);
    }
}
