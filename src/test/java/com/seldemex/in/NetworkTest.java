/*
 * Checks the retry popup that WebAPIHelper shows through Constant.popupWindow_retry. Offline, a
 * request is not sent, and retrying once the network is back sends it once. A failing request is
 * sent four times before the popup appears, and after a retry one more failure brings the popup
 * back at once. Cancelling the popup lets the back key reach the activity's own popup.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrotor.in.R;
import com.seldemex.in.webapihelper.Constant;
import com.seldemex.in.webapihelper.WebAPIHelper;

import org.junit.Test;

/** WebAPIHelper when the network is gone or a request keeps failing. */
public class NetworkTest extends AppTest {

    private void retry() {
        // text_exit is the retry popup's retry button.
        Constant.popupWindow_retry.getContentView().findViewById(R.id.text_exit).performClick();
    }

    @Test
    public void offlineRequestOffersRetryWhichResends() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be restored before retrying.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        int from = server.requests().size();
        // With no active network the random button shows the popup, sends nothing to
        // random_data.php and leaves MyTabActivity.is_popup false.
        activity.findViewById(R.id.iv_random).performClick();
        idleUntil("the retry popup", () -> Constant.popupWindow_retry != null && Constant.popupWindow_retry.isShowing());
        assertFalse(MyTabActivity.is_popup);
        assertEquals(0, sent(from, "random_data.php"));

        shadowOf(cm).setActiveNetworkInfo(network);
        retry();
        assertFalse(Constant.popupWindow_retry.isShowing());
        detailTitle();
        assertEquals(1, sent(from, "random_data.php"));
    }

    @Test
    public void failingRequestIsRetriedThreeTimesThenOffered() {
        launch();
        RecentFragment recent = (RecentFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        int from = server.requests().size();
        // A path that keeps failing: the first request and three retries, four in all, go out
        // before the popup.
        new WebAPIHelper(Constant.LoadRecentFile, recent, false).callRequest("recent_videos_old.php");
        idleUntil("the retry popup", () -> Constant.popupWindow_retry != null && Constant.popupWindow_retry.isShowing());
        // The pause lets any late request arrive, so the count of four is final.
        settle(300);
        assertEquals(4, sent(from, "recent_videos_old.php"));

        // The retries are spent: one more failure offers the popup again at once.
        retry();
        idleUntil("the popup again", () -> Constant.popupWindow_retry.isShowing());
        settle(300);
        assertEquals(5, sent(from, "recent_videos_old.php"));

        // Once the popup is cancelled the back key works again.
        Constant.popupWindow_retry.getContentView().findViewById(R.id.text_cancel).performClick();
        activity.onBackPressed();
        // The back key now shows the activity's own popupWindow.
        assertTrue(activity.popupWindow.isShowing());
    }
}
