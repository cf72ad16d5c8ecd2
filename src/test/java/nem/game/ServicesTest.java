/*
 * Billing and ads answer the page at once: billing is ready, a purchase comes back not purchased,
 * and ads are ready and then cancelled.
 */
package nem.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServicesTest extends AppTest {

    @Test
    public void billingAnswersUnpaid() {
        NJs.setIAPCallback("iapReady", "iapDone");
        NJs.openIAP("key");
        assertEquals("iapReady()", lastJs());
        NJs.purchaseItem("remove_ads");
        assertEquals("iapDone(\"{\\\"item\\\":\\\"remove_ads\\\",\\\"purchased\\\":false}\")", lastJs());
        NJs.consumeItem("remove_ads", "token");
        // Only the ready and purchase scripts were seen, so consuming calls nothing back.
        assertEquals(2, js.size());
    }

    @Test
    public void adsAnswerCancel() {
        NJs.setAdsCallback("adsReady", "adsDone", "adsCancel");
        assertEquals("adsReady()", lastJs());
        NJs.openAds();
        assertEquals("adsCancel()", lastJs());
    }
}
