package com.selririx.mvf.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.subscription.app.util.SubscriptionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void subscriptionInfoIsSavedReadBackInSecondsAndCleared() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility utility = new Utility(activity);

        assertTrue(utility.saveSubscriptionInfo("cxn.monthly", 1700000000123L, 2));
        SubscriptionInfo info = new Utility(activity).getSubscriptionInfo();
        assertEquals("cxn.monthly", info.itemID);
        assertEquals(1700000000L, info.purchaseTime);
        assertEquals(2, info.quantity);

        assertTrue(utility.clearSubscriptionInfo());
        info = utility.getSubscriptionInfo();
        assertEquals("", info.itemID);
        assertEquals(0L, info.purchaseTime);
        assertEquals(0, info.quantity);
    }
}
