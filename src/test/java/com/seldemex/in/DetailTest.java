/*
 * Exercises HomeDetailFragment as opened from a row of RecentFragment's list: the header's text,
 * like, dislike, star rating, favourite, share and download buttons, and the similar-file rows
 * below it. open stores the found fragment in detail, and header reads the view holder at adapter
 * position 0 of its list, so open must run before any header check. text and image read one header
 * view. sent matches requests by prefix against the server's log, and statuses turns them into the
 * like states sent.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galrotor.in.R;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.seldemex.in.datacontainer.SecurePreferences;
import com.seldemex.in.providers.downloads.DownloadManager;
import com.seldemex.in.providers.downloads.DownloadService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The detail screen opened from a row of the Latest Update list. */
@Config(qualifiers = "h1000dp")
public class DetailTest extends AppTest {
    /**
     * Assigned inside wait conditions, in open and in the favourites test, so it points at the
     * detail screen opened most recently.
     */
    private HomeDetailFragment detail;

    @Test
    public void detailShowsFileLikesSharesAndReloadsWithASimilarFile() {
        // Requests already in the log are skipped by counting from this size, so only those of
        // this detail screen are checked.
        int from = server.requests().size();
        open("Red rose.jpg");
        // The like reply rebinds the header, which asks for no more similar files.
        settle(200);
        assertEquals(1, sent(from, "similar_data.php?data=0&file_id=39"));
        // Positions 4 and 5 are the like and dislike counts that text_like_count and
        // text_dislike_count read elsewhere.
        assertEquals(Arrays.asList("Red rose.jpg", "Category : Pictures", "Hits : 47", "Size of file : 28.0 KB", "6", "0"),
                texts(header()).subList(0, 6));
        assertEquals("Red rose.jpg", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        idleUntil("the thumbnail", () -> ((ImageView) header().findViewById(R.id.iv_thumbnail)).getDrawable()
                instanceof RoundedBitmapDisplayer.RoundedDrawable);

        header().findViewById(R.id.ll_like).performClick();
        // The count and icon change on the click itself, and the like.php request with status 1 is
        // awaited only afterwards.
        assertEquals("7", text(R.id.text_like_count));
        assertEquals(R.drawable.liked_icon, image(R.id.iv_like));
        idleUntil("the like", () -> server.requests().contains(api("like.php?file_id=39&device_id=null&status=1")));

        header().findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share click starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent. Its
        // text ends in the file's URL, with the space percent-encoded.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Share Using MediaFiles\n" + server.baseUrl() + "files/39/Red%20rose.jpg", send.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(Arrays.asList("Snowy forest.jpg", "Beach party.jpg", "Night city lights.jpg"), rowTitles(detail.file_detail_list));
        // Position 1 is the first similar row because the header holds position 0. The detail then
        // rebinds to that file, and Red rose.jpg joins the similar list.
        detail.file_detail_list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idleUntil("the similar file", () -> rowTitles(detail.file_detail_list).contains("Red rose.jpg")
                && text(R.id.text_like_count).equals("3"));
        assertEquals(Arrays.asList("Snowy forest.jpg", "Category : Pictures", "Hits : 21", "Size of file : 36.0 KB", "3", "0"),
                texts(header()).subList(0, 6));
        // The new file starts with the unliked icon, so the like given to Red rose.jpg is not
        // carried over.
        assertEquals(R.drawable.delike_icon, image(R.id.iv_like));

        activity.findViewById(R.id.iv_back).performClick();
        idleUntil("the list", () -> activity.getSupportFragmentManager().findFragmentByTag("HomeDetailFragment") == null);
        // Reopening from the list shows the earlier like again, count 7 and liked icon, so the
        // like state outlives the detail screen.
        open("Red rose.jpg");
        assertEquals("7", text(R.id.text_like_count));
        assertEquals(R.drawable.liked_icon, image(R.id.iv_like));
    }

    @Test
    public void likeAndDislikeToggleInThreeStatesAndSwitchSides() {
        open("summer_dance_remix.mp3");
        // The clicks walk all three states: like, switch to dislike, take the dislike back, like,
        // take the like back. From 6 1, a like makes 7 1, and switching moves the vote across,
        // giving 6 2.
        int[] clicks = {R.id.ll_like, R.id.ll_dislike, R.id.ll_dislike, R.id.ll_like, R.id.ll_like};
        String[] counts = {"7 1", "6 2", "6 1", "7 1", "6 1"};
        int[][] icons = {{R.drawable.liked_icon, R.drawable.deunlike_icon}, {R.drawable.delike_icon, R.drawable.unlike_icon},
                {R.drawable.delike_icon, R.drawable.deunlike_icon}, {R.drawable.liked_icon, R.drawable.deunlike_icon},
                {R.drawable.delike_icon, R.drawable.deunlike_icon}};
        assertEquals("6 1", text(R.id.text_like_count) + " " + text(R.id.text_dislike_count));
        for (int i = 0; i < clicks.length; i++) {
            header().findViewById(clicks[i]).performClick();
            assertEquals(counts[i], text(R.id.text_like_count) + " " + text(R.id.text_dislike_count));
            assertEquals(icons[i][0], image(R.id.iv_like));
            assertEquals(icons[i][1], image(R.id.iv_dislike));
            int n = i + 1;
            // n is copied into an effectively final local for the lambda. Each click must add
            // exactly one like.php request before the next click.
            idleUntil("the like", () -> sent("like.php?file_id=42&").size() == n);
        }
        // The digits read 1 for like, 2 for dislike and 0 for neither, one per click above.
        assertEquals(Arrays.asList("1", "2", "0", "1", "0"), statuses(42));
    }

    @Test
    public void starRatingIsSentOnceOnTheDoubledScaleAndCountsAsLikeOrDislike() {
        open("hummingbird_slowmo.3gp");
        // The 2.5 stars are sent as rating=5.0, twice the stars. A rating counts as a like here,
        // so the like count reaches 8 with the liked icon.
        rate(2.5f);
        assertEquals("Thank you for Rating.", ShadowToast.getTextOfLatestToast());
        idleUntil("the rating", () -> sent("user_rating.php?file_id=41&rating=5.0&").size() == 1
                && text(R.id.text_like_count).equals("8"));
        assertEquals(R.drawable.liked_icon, image(R.id.iv_like));
        rate(4f);
        // A second rating while the first stands is refused with a toast and sends nothing, as the
        // final count of three user_rating requests shows.
        assertEquals(" You have already voted.", ShadowToast.getTextOfLatestToast());

        // Taking the like back withdraws the rating, so the bar can be rated again.
        header().findViewById(R.id.ll_like).performClick();
        // The withdrawal goes out as rating=0 and clears the bar. The 1 star after it is sent as
        // 2.0 and recorded as a dislike, so the statuses read 1, 0, 2.
        idleUntil("the withdrawal", () -> sent("user_rating.php?file_id=41&rating=0&").size() == 1
                && ((RatingBar) header().findViewById(R.id.ratingbar)).getRating() == 0);
        rate(1f);
        assertEquals("Thank you for Rating.", ShadowToast.getTextOfLatestToast());
        idleUntil("the second rating", () -> sent("user_rating.php?file_id=41&rating=2.0&").size() == 1
                && text(R.id.text_dislike_count).equals("1"));
        assertEquals("7", text(R.id.text_like_count));
        assertEquals(Arrays.asList("1", "0", "2"), statuses(41));

        activity.findViewById(R.id.iv_back).performClick();
        open("hummingbird_slowmo.3gp");
        // Reopened, the bar shows the stored 1 star and the dislike icon, and the rating stays
        // locked.
        assertEquals(1f, ((RatingBar) header().findViewById(R.id.ratingbar)).getRating(), 0f);
        assertEquals(R.drawable.unlike_icon, image(R.id.iv_dislike));
        rate(3f);
        assertEquals(" You have already voted.", ShadowToast.getTextOfLatestToast());
        // The pause lets any late request reach the log, so the count of three shows the refused
        // rating sent nothing.
        settle(200);
        assertEquals(3, sent("user_rating.php?file_id=41").size());
    }

    @Test
    public void similarFileDoesNotTakeOverThePreviousFilesRating() {
        open("ringtones_pack.zip");
        rate(4f);
        idleUntil("the rating", () -> sent("user_rating.php?file_id=43&rating=8.0&").size() == 1);
        // Offline, the new file's own like state cannot arrive.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        detail.file_detail_list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idleUntil("the similar file", () -> texts(header()).contains("beach_photos.zip"));
        // With no like state fetched, the new file's bar starts at 0 and accepts a rating, rather
        // than keeping file 43's 4 stars and its lock.
        assertEquals(0f, ((RatingBar) header().findViewById(R.id.ratingbar)).getRating(), 0f);
        rate(2f);
        assertEquals("Thank you for Rating.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheFileOfTheFavouritesScreen() {
        open("goat_scream.mp4");
        assertEquals(R.drawable.unlike, image(R.id.iv_favorite));
        header().findViewById(R.id.iv_favorite).performClick();
        assertEquals("Added to favorite list", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.like, image(R.id.iv_favorite));

        // favourites waits for a new My favorite screen on each call, so this list reflects the
        // favourite just added.
        RecyclerView favourites = favourites().file_list;
        assertEquals(Arrays.asList("goat_scream.mp4"), rowTitles(favourites));
        favourites.getChildAt(0).performClick();
        idleUntil("the detail", () -> (detail = (HomeDetailFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("HomeDetailFragment")) != null && detail.file_detail_list.getChildCount() > 0);
        assertEquals(R.drawable.like, image(R.id.iv_favorite));
        header().findViewById(R.id.iv_favorite).performClick();
        assertEquals("Removed from favorite list", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.unlike, image(R.id.iv_favorite));

        // A new screen is opened again so the removal is read from a fresh load, and text_message
        // is visible when the list is empty.
        MyFavoriteFragment empty = favourites();
        assertEquals(0, empty.file_list.getChildCount());
        assertEquals(View.VISIBLE, empty.text_message.getVisibility());
    }

    @Test
    public void downloadButtonAsksThenEnqueuesTheFileAndStartsTheService() {
        open("coral_reef_night.mp4");
        header().findViewById(R.id.iv_btn_download).performClick();
        // The download button first shows a confirmation popup. is_popup is false while it is up
        // and true after either choice dismisses it.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertFalse(MyTabActivity.is_popup);
        popup.getContentView().findViewById(R.id.text_cancel).performClick();
        assertFalse(popup.isShowing());
        assertTrue(MyTabActivity.is_popup);
        // Cancel enqueues no row and starts no service.
        assertEquals(0, downloads().getCount());
        assertFalse(downloadServiceStarted());

        header().findViewById(R.id.iv_btn_download).performClick();
        popup = shadowOf(app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.txt_download).performClick();
        assertFalse(popup.isShowing());
        assertTrue(MyTabActivity.is_popup);
        Cursor row = downloads();
        assertTrue(row.moveToFirst());
        assertEquals("coral_reef_night.mp4", row.getString(row.getColumnIndex(DownloadManager.COLUMN_TITLE)));
        assertEquals(DownloadManager.STATUS_PENDING, row.getInt(row.getColumnIndex(DownloadManager.COLUMN_STATUS)));
        // No PATH preference is set in this test, and the local URI ends in the whatsappvideos
        // folder.
        assertTrue(row.getString(row.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).endsWith("/whatsappvideos/coral_reef_night.mp4"));
        assertTrue(downloadServiceStarted());
    }

    @Test
    public void downloadButtonDownloadsOrPlaysDirectlyAsTheSettingSays() {
        open("Red rose.jpg");
        SecurePreferences.setPreference("New_Task", activity.getString(R.string.download_directly), activity);
        SecurePreferences.setPreference("PATH", "/sdcard/media/Clips", activity);
        PopupWindow before = shadowOf(app()).getLatestPopupWindow();
        header().findViewById(R.id.iv_btn_download).performClick();
        // With download_directly, no new popup appears, since the latest popup is still the one
        // from before the click, and the file is enqueued into the PATH folder.
        assertSame(before, shadowOf(app()).getLatestPopupWindow());
        Cursor row = downloads();
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(row.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).endsWith("/Clips/Red rose.jpg"));
        assertTrue(downloadServiceStarted());

        SecurePreferences.setPreference("New_Task", activity.getString(R.string.play_directly), activity);
        // play_directly opens the server URL in a viewer instead of downloading. The type comes
        // from the extension, so jpg is mapped for getType to give image/jpeg, and the download
        // count stays 1.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        header().findViewById(R.id.iv_btn_download).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "files/39/Red rose.jpg", view.getDataString());
        assertEquals("image/jpeg", view.getType());
        assertEquals(1, downloads().getCount());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and the app reports that with the No App Found toast.
        shadowOf(app()).checkActivities(true);
        header().findViewById(R.id.iv_btn_download).performClick();
        assertEquals("No App Found ", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the Latest Update row with this title and waits for the detail's like state and similar files. */
    private void open(String title) {
        // Some tests reopen the detail screen in the same activity, so only the first call
        // launches.
        if (activity == null) {
            launch();
        }
        RecentFragment recent = null;
        // If several RecentFragments are attached, the last one in the manager's list is used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecentFragment) {
                recent = (RecentFragment) f;
            }
        }
        RecyclerView list = recent.file_list;
        idleUntil("the list", () -> rowTitles(list).contains(title));
        // The title's index in rowTitles is used as the child index, so the row has to be laid out
        // already.
        list.getChildAt(rowTitles(list).indexOf(title)).performClick();
        // The detail counts as ready once it has at least one row and its like count is no longer
        // 0.
        idleUntil("the detail", () -> (detail = (HomeDetailFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("HomeDetailFragment")) != null && rowTitles(detail.file_detail_list).size() > 0
                && !text(R.id.text_like_count).equals("0"));
    }

    /** Opens My favorite from the drawer and returns the new screen once it is laid out. */
    private MyFavoriteFragment favourites() {
        // Remembering the previous fragment lets the wait require a new instance.
        // isLayoutRequested false means its rows are laid out.
        Fragment before = activity.getSupportFragmentManager().findFragmentByTag("MyFavoriteFragment");
        clickDrawerItem("My favorite");
        MyFavoriteFragment[] screen = new MyFavoriteFragment[1];
        idleUntil("the favourites", () -> (screen[0] = (MyFavoriteFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("MyFavoriteFragment")) != before && screen[0].isResumed() && !screen[0].file_list.isLayoutRequested());
        return screen[0];
    }

    private Cursor downloads() {
        return new DownloadManager(app().getContentResolver(), app().getPackageName()).query(new DownloadManager.Query());
    }

    private boolean downloadServiceStarted() {
        boolean started = false;
        // Drains every started-service intent, so a later call sees only services started after
        // this one. The result is true if any of them names DownloadService.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
            started |= i.getComponent() != null && i.getComponent().getClassName().equals(DownloadService.class.getName());
        }
        return started;
    }

    private void rate(float stars) {
        ((RatingBar) header().findViewById(R.id.ratingbar)).setRating(stars);
    }

    /** The like states sent for the file, in the order they arrived. */
    private List<String> statuses(int file) {
        // Each like.php request ends in its status digit, so the last character is taken.
        return sent("like.php?file_id=" + file + "&").stream().map(r -> r.substring(r.length() - 1)).collect(Collectors.toList());
    }

    private List<String> sent(String request) {
        // Only requests starting with the service path plus this prefix count. The trailing & that
        // callers pass keeps file_id=42 from also matching 420.
        return server.requests().stream().filter(r -> r.startsWith(api(request))).collect(Collectors.toList());
    }

    private View header() {
        // The header is the holder at adapter position 0, so it must be bound for any header read
        // to work.
        return detail.file_detail_list.findViewHolderForAdapterPosition(0).itemView;
    }

    private String text(int id) {
        return ((TextView) header().findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Drawables are compared by the resource id Robolectric recorded when each was created, so
        // icons are checked by resource.
        return shadowOf(((ImageView) header().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String api(String request) {
        return "/music_app/services/" + request;
    }
}
