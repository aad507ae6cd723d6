/*
 * Shows one file's details as the header of a list, with similar files paged in below it, and lets
 * the user favorite, like, dislike, rate, share, play or download that file. onCreateView reads
 * the file from the arguments, sets up a one- or two-column grid and sends a rating request;
 * binding the header row then asks for the first page of similar files, and binding a row twenty
 * places from the end asks for the next one. Replies are handed back through setResponse, which
 * appends rows, and setRating, which redraws the header. offset, loading, like_status, the two
 * totals and ratingStar are fields shared by these callbacks and the click listeners, and
 * ReloadFragment resets them all when a similar file is tapped.
 */
package com.seldemex.in;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotor.in.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.seldemex.in.custom.DataBaseHandler;
import com.seldemex.in.custom.RecyclerViewCustom;
import com.seldemex.in.datacontainer.FileDataContainer;
import com.seldemex.in.datacontainer.SecurePreferences;
import com.seldemex.in.providers.downloads.Constants;
import com.seldemex.in.providers.downloads.DownloadManager;
import com.seldemex.in.providers.downloads.DownloadService;
import com.seldemex.in.webapihelper.Constant;
import com.seldemex.in.webapihelper.GetOption;
import com.seldemex.in.webapihelper.WebAPIHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * to display homelist detail fragment
 */
public class HomeDetailFragment extends Fragment {

    /**
     * Shows the header at position 0 and one row per similar file after it.
     */
    RecyclerViewCustom file_detail_list;
    /**
     * Similar files loaded so far; the row at adapter position p shows element p - 1, because
     * position 0 is the header.
     */
    ArrayList<FileDataContainer> arr_list_final = new ArrayList<FileDataContainer>();
    /**
     * Shared loader singleton, initialised in onCreateView with the app's configuration before any
     * thumbnail is bound.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DataBaseHandler db;
    /**
     * The file whose details are shown; read from the arguments and replaced by ReloadFragment
     * when a similar row is tapped.
     */
    FileDataContainer data_final;
    MyFileDetail adpt;
    /**
     * Page number sent with the next similar-files request; setResponse increments it after each
     * non-empty page.
     */
    int offset = 0;
    /**
     * True while a similar-files request may be sent; cleared as soon as one is sent and set again
     * only when a non-empty page arrives.
     */
    boolean loading = true;
    TextView text_title;
    ImageView i_download_btn;
    GridLayoutManager gridLayoutManager;
    String android_id = "";
    /**
     * 0 for no vote, 1 for like and 2 for dislike by this device; it picks the header icons and is
     * sent as the status of each like request.
     */
    int like_status = 0;
    /**
     * Star rating on a doubled scale, so the bar shows half of it; 0 means this device has not
     * rated yet and a new rating is accepted.
     */
    float ratingStar = 0;
    int ratingmoreflag = 0;
    int ratinglessflag = 0;
    /**
     * Like and dislike totals shown in the header; each vote changes them locally before the
     * server request is sent.
     */
    int total_like = 0;
    int total_unlike = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_detail_fragment, container, false);

        AdView adViewtop = (AdView) v.findViewById(R.id.adViewtop);
        AdRequest adRequesttop = new AdRequest.Builder().build();
        adViewtop.loadAd(adRequesttop);

        db = new DataBaseHandler(getActivity());
        // The loader must be configured before the adapter binds its first thumbnail.
        imageLoader.init(GetOption.getConfig(getActivity()));
        // Device identifier sent as device_id or token_id with every like and rating request, so
        // votes are kept per device.
        android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        file_detail_list = (RecyclerViewCustom) v.findViewById(R.id.file_detail_list);
        // Tablets get two columns with the header spanning both; phones get a single column.
        if (((MyTabActivity) getActivity()).isTablet(getActivity()))
        {
            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            file_detail_list.setLayoutManager(gridLayoutManager);
            file_detail_list.setHasFixedSize(true);

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type 0 is the header and takes both spans; type 1 is a similar-file row
                    // and takes one, so rows pair up under the header.
                    switch (adpt.getItemViewType(position))
                    {
                        case 0:
                            return 2;
                        case 1:
                            return 1;
                    }

                    return -1;
                }
            });
        }
        else
        {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            file_detail_list.setLayoutManager(gridLayoutManager);
            file_detail_list.setHasFixedSize(true);
        }


        text_title = (TextView) v.findViewById(R.id.text_title);
        i_download_btn = (ImageView) v.findViewById(R.id.i_download_btn);
        // Stays hidden until a download is queued, when DownloadFile bounces it into view.
        i_download_btn.setVisibility(View.GONE);

        v.findViewById(R.id.iv_back).setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                // Removes the fragment registered under the tag "HomeDetailFragment" with a
                // reverse slide, then pops the back stack; the lookup relies on this fragment
                // having been added under that tag.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.back_slide_in,
                        R.anim.back_slide_out);
                HomeDetailFragment oldTestFragment = (HomeDetailFragment) getFragmentManager().
                        findFragmentByTag("HomeDetailFragment");
                transaction.remove(oldTestFragment);
                transaction.commit();
                getFragmentManager().popBackStack();
            }
        });
        i_download_btn.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                // Hides the badge again and hands control to the activity's drawer item 1.
                i_download_btn.setVisibility(View.GONE);
                ((MyTabActivity) getActivity()).leftDrawerClick(1);
            }
        });
        Bundle bundle = this.getArguments();
        // Without arguments no file is shown: no adapter is set and no rating request is sent.
        if (bundle != null)
        {
            // The file arrives serialized under the key "data".
            data_final = (FileDataContainer) getArguments().getSerializable("data");

            // Setting the adapter binds the header, and that first bind requests the first page of
            // similar files.
            adpt = new MyFileDetail();
            file_detail_list.setAdapter(adpt);

            // GetRating fetches this device's like status and the totals for the file.
            WebAPIHelper webhelper_rating = new WebAPIHelper(Constant.GetRating, HomeDetailFragment.this, false);
            webhelper_rating.callRequest("like_get.php?file_id=" + data_final.id + "&device_id=" + android_id);
        }


        // Reports a screen view to Google Analytics each time the view is created.
        Tracker t = ((Analytics) getActivity().getApplication()).getTracker();
        t.setScreenName("Home Screen Detail");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        return v;
    }

    /**
     * Requests page number offset of files similar to the current one; setResponse appends the
     * reply, and callers clear loading right after so later binds do not request the same page
     * again.
     */
    public void callApi() {
        WebAPIHelper webhelper = new WebAPIHelper(Constant.SimilarFile, HomeDetailFragment.this, false);
        webhelper.callRequest("similar_data.php?data=" + offset + "&file_id=" + data_final.id);
    }

    /**
     * Opens the file's URL in an app that handles the MIME type looked up from its extension; if
     * starting the viewer throws, a toast is shown. is_popup is set and the popup, if any, is
     * dismissed either way.
     */
    public void PlayOnline(PopupWindow popup) {
        try {
            Intent tostart = new Intent(Intent.ACTION_VIEW);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            tostart.setDataAndType(Uri.parse(data_final.url),
                    mime.getMimeTypeFromExtension(data_final.extension));

            startActivity(tostart);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "No App Found ", Toast.LENGTH_LONG)
                    .show();
        }
        // Reached whether or not a viewer started, so the popup closes even after the toast.
        MyTabActivity.is_popup = true;

        if (popup != null) {
            popup.dismiss();
        }
    }

    /**
     * Queues the file with the app's download manager into the user's chosen folder, then bounces
     * the download badge into view for a few seconds. Any exception along the way shows a toast
     * instead and skips the rest.
     */
    public void DownloadFile(PopupWindow popup) {
        try {
            DownloadManager mDownloadManager = new DownloadManager(
                    getActivity().getContentResolver(), getActivity()
                    .getPackageName());


            // DownloadService is started before the request is enqueued.
            startDownloadService();

            Uri uri;
            int pos = data_final.url.lastIndexOf('/') + 1;
            if (pos != -1) {
                uri = Uri.parse(data_final.url.substring(0, pos)
                        + Uri.encode(data_final.url
                        .substring(pos)));
            } else {
                uri = Uri.parse(data_final.url.replaceAll(" ", "%20"));
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Folder stored under the key "PATH", defaulting to a folder under the external
            // storage root; it is created if missing.
            String fullPath = SecurePreferences.getPreference("PATH", root + "/whatsappvideos", getActivity());
            File dir = new File(fullPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Of a folder outside external storage only the last folder name is used, under the
            // public external directory, so a stored path of "/sdcard/a/b" saves into "/b".
            String dir_name = dir.getName();
            // getName is empty for a path such as "/", which falls back to the default folder
            // name.
            if (dir_name.equals("")) {
                dir_name = "whatsappvideos";
            }
            // A folder under external storage, where the chooser starts, is kept whole.
            if ((fullPath + "/").startsWith(root + "/")) {
                // The remainder keeps its leading slash, e.g. root + "/Movies/clips" gives
                // "/Movies/clips".
                dir_name = fullPath.substring(root.length());
            }
            request.setDestinationInExternalPublicDir("/" + dir_name, "/");
            // The download is titled with the file's display name.
            request.setTitle(data_final.file_name);

            Constants.DEFAULT_DL_FILENAME = "";
            mDownloadManager.enqueue(request);

            // Only reached when enqueueing did not throw, so a failed download leaves the popup
            // open behind the toast.
            MyTabActivity.is_popup = true;
            if (popup != null) {
                popup.dismiss();
            }

            // Drops the badge by the sixzero dimension over 1500 ms with a bounce.
            ObjectAnimator animY = ObjectAnimator.ofFloat(i_download_btn, "translationY", 0f, getResources().getDimensionPixelSize(R.dimen.sixzero));
            animY.setDuration(1500);
            animY.setInterpolator(new BounceInterpolator());
            animY.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // The badge becomes visible only once the bounce begins, so it never shows at
                    // its resting spot first.
                    i_download_btn.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            animY.start();

            // Hides the badge 4500 ms after the download was queued, which is 3000 ms after the
            // bounce ends.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (i_download_btn != null) {
                        i_download_btn.setVisibility(View.GONE);
                    }
                }
            }, 4500);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Something went wrong please try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts DownloadService explicitly by class inside this app.
     */
    private void startDownloadService() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), DownloadService.class);
        getActivity().startService(intent);

    }

    /**
     * Appends one page of similar files; an empty page leaves offset unchanged and loading false,
     * so no further page is asked for.
     */
    public void setResponse(int requestNumber, ArrayList<FileDataContainer> arrayList) {
        if (arrayList.size() > 0) {
            // The first page replaces the list and is announced from position 1, just after the
            // header.
            if (arr_list_final.size() == 0) {
                arr_list_final = new ArrayList<FileDataContainer>(arrayList);
                adpt.notifyItemRangeInserted(1, arrayList.size());

            } else {
                // Before adding, the item count is the list size plus the header, which is exactly
                // the position of the first new row; e.g. with 20 rows loaded the next page starts
                // at position 21.
                int start = adpt.getItemCount();
                arr_list_final.addAll(arrayList);
                adpt.notifyItemRangeInserted(start, arrayList.size());
            }
            // The next callApi asks for the following page, e.g. page 1 once page 0 has arrived.
            offset++;
            // False from each request until its page arrives, so no page is asked for twice.
            loading = true;
        }
    }

    /**
     * Shows another file in place: resets the vote, rating and paging state, empties the rows and
     * redraws, so binding the header requests the new file's first page of similar files.
     */
    public void ReloadFragment(FileDataContainer fileDataContainer) {
        like_status = 0;
        total_like = 0;
        total_unlike = 0;
        ratingStar = 0;
        offset = 0;
        loading = true;
        data_final = fileDataContainer;
        // With the list empty, offset 0 and loading true, the next header bind asks for page 0 of
        // the new file.
        arr_list_final.clear();
        if (adpt != null) {
            adpt.notifyDataSetChanged();
        }

        // GetRating fetches this device's like status and the totals, which arrive through
        // setRating and redraw the header.
        WebAPIHelper webhelper_rating = new WebAPIHelper(Constant.GetRating, HomeDetailFragment.this, false);
        webhelper_rating.callRequest("like_get.php?file_id=" + data_final.id + "&device_id=" + android_id);
    }

    /**
     * Stores the server's vote state for this device and both totals, then rebinds only the header
     * to show them; the null check covers a fragment started without arguments.
     */
    public void setRating(int status, int total_like, int total_unlike, int ratingStar) {
        like_status = status;
        this.total_like = total_like;
        this.total_unlike = total_unlike;
        this.ratingStar = ratingStar;
        if (adpt != null) {
            adpt.notifyItemChanged(0);
        }
    }

    /**
     * Only rebinds the header; the reply string itself is not read.
     */
    public void setRating(String data) {
        if (adpt != null) {
            adpt.notifyItemChanged(0);
        }
    }

    /**
     * Adapter with one header at position 0 for the current file and one row per similar file
     * after it; both kinds read the fragment's fields directly.
     */
    public class MyFileDetail extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewtype) {
            RecyclerView.ViewHolder vh;
            View v;
            if (viewtype == 0) {
                // Type 0 inflates the header layout, any other type the row layout.
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_detail_header, parent, false);
                vh = new ViewHolderHeader(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.homefragment_row, parent, false);
                vh = new ViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemCount() {
            // One extra item for the header, so an empty list still shows the file's details.
            return arr_list_final.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder main_holder,
                                     final int position) {
            // The first bind of the header asks for the first page of similar files; later binds,
            // such as setRating's, ask for nothing.
            if (position == 0) {
                // After the request loading is false, so later header binds skip it; once the
                // first page arrives offset is 1, so they skip it too, until ReloadFragment
                // restores both.
                if (offset == 0 && loading) {
                    callApi();
                    loading = false;
                }

                final ViewHolderHeader holder = (ViewHolderHeader) main_holder;

                if (GetOption.checkNotNull(data_final.preview)) {

                    imageLoader.displayImage(data_final.preview, holder.iv_thumbnail,
                            GetOption.getFullOption(getResources().getDimensionPixelSize(R.dimen.six)),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    // The launcher icon stands in while the preview loads and
                                    // after a failure; a loaded image fades in over 450 ms.
                                    holder.iv_thumbnail.setImageResource(R.drawable.ic_launcher);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    holder.iv_thumbnail.setImageResource(R.drawable.ic_launcher);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
                                    fadeImage.setDuration(450);
                                    fadeImage.setInterpolator(new DecelerateInterpolator());
                                    holder.iv_thumbnail.startAnimation(fadeImage);
                                }
                            });

                    // The favorite icon and its listener are set only when the file has a preview;
                    // the icon shows whether the local database holds this file, and each tap
                    // toggles the entry and the icon.
                    if (db.isFile(data_final.id)) {
                        holder.iv_favorite.setImageResource(R.drawable.like);
                    } else {
                        holder.iv_favorite.setImageResource(R.drawable.unlike);
                    }
                    holder.iv_favorite.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (db.isFile(data_final.id)) {
                                db.deleteFile(data_final);
                                holder.iv_favorite.setImageResource(R.drawable.unlike);
                                Toast.makeText(getActivity(), "Removed from favorite list", Toast.LENGTH_LONG).show();
                            } else {
                                db.addFile(data_final);
                                holder.iv_favorite.setImageResource(R.drawable.like);
                                Toast.makeText(getActivity(), "Added to favorite list", Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                } else {
                    // Cancels any pending load on this recycled view so another file's image
                    // cannot land here, then shows the launcher icon.
                    imageLoader.cancelDisplayTask(holder.iv_thumbnail);
                    holder.iv_thumbnail.setImageResource(R.drawable.ic_launcher);
                }

                //Ratings
                if (like_status == 1) {
                    holder.iv_like.setImageResource(R.drawable.liked_icon);
                    holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);
                } else if (like_status == 2) {
                    holder.iv_like.setImageResource(R.drawable.delike_icon);
                    holder.iv_dislike.setImageResource(R.drawable.unlike_icon);
                } else {
                    holder.iv_like.setImageResource(R.drawable.delike_icon);
                    holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);
                }

                holder.text_like_count.setText(String.valueOf(total_like));
                holder.text_dislike_count.setText(String.valueOf(total_unlike));

                holder.ll_like.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Tapping like on a liked file withdraws the vote; otherwise it becomes a
                        // like, moving a count over from dislike if needed, e.g. status 2 with 5
                        // likes and 3 dislikes becomes status 1 with 6 and 2.
                        if (like_status == 1) {
                            like_status = 0;
                            total_like--;
                        } else {
                            if (like_status == 2) {
                                total_unlike--;
                            }
                            like_status = 1;
                            total_like++;
                        }
                        if (like_status == 1) {
                            holder.iv_like.setImageResource(R.drawable.liked_icon);
                            holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);
                        } else if (like_status == 2) {
                            holder.iv_like.setImageResource(R.drawable.delike_icon);
                            holder.iv_dislike.setImageResource(R.drawable.unlike_icon);
                        } else {
                            holder.iv_like.setImageResource(R.drawable.delike_icon);
                            holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);

                            // Withdrawing the like also clears this device's star rating on the
                            // server and locally, so a new rating will be accepted.
                            if (ratingStar > 0) {
                                WebAPIHelper webhelper = new WebAPIHelper(Constant.SetRatingStar, HomeDetailFragment.this, false);
                                webhelper.callRequest("user_rating.php?file_id=" + data_final.id + "&rating=0&token_id=" + android_id);
                                ratingStar = 0;
                            }
                        }

                        holder.text_like_count.setText(String.valueOf(total_like));
                        holder.text_dislike_count.setText(String.valueOf(total_unlike));

                        // The new status, 0, 1 or 2, is sent after the icons and counts were
                        // already redrawn from the local values.
                        WebAPIHelper webhelper = new WebAPIHelper(Constant.SetRating, HomeDetailFragment.this, false);
                        webhelper.callRequest("like.php?file_id=" + data_final.id + "&device_id=" + android_id + "&status=" + like_status);

                    }
                });

                holder.ll_dislike.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Mirror of the like tap: tapping dislike on a disliked file withdraws it,
                        // otherwise the vote moves to dislike, taking one from the likes if it was
                        // a like.
                        if (like_status == 2) {
                            like_status = 0;
                            total_unlike--;
                        } else {
                            if (like_status == 1) {
                                total_like--;
                            }
                            total_unlike++;
                            like_status = 2;
                        }
                        if (like_status == 1) {
                            holder.iv_like.setImageResource(R.drawable.liked_icon);
                            holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);
                        } else if (like_status == 2) {
                            holder.iv_like.setImageResource(R.drawable.delike_icon);
                            holder.iv_dislike.setImageResource(R.drawable.unlike_icon);

                            // Here the star rating is cleared when the vote becomes a dislike,
                            // while withdrawing a dislike leaves it, the reverse of the like tap.
                            if (ratingStar > 0) {
                                WebAPIHelper webhelper = new WebAPIHelper(Constant.SetRatingStar, HomeDetailFragment.this, false);
                                webhelper.callRequest("user_rating.php?file_id=" + data_final.id + "&rating=0&token_id=" + android_id);
                                ratingStar = 0;
                            }
                        } else {
                            holder.iv_like.setImageResource(R.drawable.delike_icon);
                            holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);
                        }
                        holder.text_like_count.setText(String.valueOf(total_like));
                        holder.text_dislike_count.setText(String.valueOf(total_unlike));

                        WebAPIHelper webhelper = new WebAPIHelper(Constant.SetRating, HomeDetailFragment.this, false);
                        webhelper.callRequest("like.php?file_id=" + data_final.id + "&device_id=" + android_id + "&status=" + like_status);

                    }
                });


                holder.text_category.setText("Category : " + data_final.category_name);
                holder.text_hits.setText("Hits : " + data_final.download);
                holder.text_sizeof.setText("Size of file : " + data_final.size);
                // The title bar outside the list also takes the file name on each header bind.
                text_title.setText(data_final.file_name);
                holder.text_title.setText(data_final.file_name);
                holder.iv_share.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String share_link;
                        // Same encoding as DownloadFile: only the part after the last slash is
                        // percent-encoded before the link is shared as plain text.
                        int pos = data_final.url.lastIndexOf('/') + 1;
                        if (pos != -1) {
                            share_link = data_final.url.substring(0, pos) + Uri.encode(data_final.url.substring(pos));
                        } else {
                            share_link = data_final.url.replaceAll(" ", "%20");
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, "Share Using "
                                + getString(R.string.app_name) + "\n"
                                + share_link);
                        startActivity(Intent.createChooser(intent, "Share With"));
                    }
                });

                // Each header bind sends a fresh banner request.
                AdRequest adRequesttop = new AdRequest.Builder().build();
                holder.adViewtop.loadAd(adRequesttop);

                holder.iv_btn_download.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The "New_Task" preference picks the action: download directly, play
                        // directly, or, for any other value, ask through a full-screen popup.
                        String get_task = SecurePreferences.getPreference("New_Task", getString(R.string.always_ask), getActivity());
                        if (get_task.equals(getString(R.string.download_directly))) {
                            DownloadFile(null);
                        } else if (get_task.equals(getString(R.string.play_directly))) {
                            PlayOnline(null);
                        } else {

                            LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                            View popupView = layoutInflater.inflate(
                                    R.layout.confirm_popup, null);

                            // Full-screen popup offering download, play or cancel; each choice
                            // dismisses it and sets is_popup back to true.
                            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


                            AdView adViewmiddle = (AdView) popupView.findViewById(R.id.adViewmiddle);
                            AdRequest adRequesttop = new AdRequest.Builder().build();
                            adViewmiddle.loadAd(adRequesttop);

                            popupView.findViewById(R.id.txt_download).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    DownloadFile(popupWindow);

                                    // After a download from the popup, the activity's interstitial
                                    // ad is shown if one has loaded.
                                    if (((MyTabActivity) getActivity()).mInterstitialAd.isLoaded()) {
                                        ((MyTabActivity) getActivity()).mInterstitialAd.show();
                                    }
                                }
                            });

                            popupView.findViewById(R.id.txt_play).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    PlayOnline(popupWindow);
                                }
                            });

                            popupView.findViewById(R.id.text_cancel).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    MyTabActivity.is_popup = true;
                                    popupWindow.dismiss();
                                }
                            });

                            // is_popup stays false while the popup is on screen.
                            MyTabActivity.is_popup = false;
                            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                        }
                    }
                });

                // The bar shows half the stored value, e.g. a stored 8 shows 4 stars.
                holder.ratingbar.setRating(ratingStar / 2f);

                holder.ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                    @Override
                    public void onRatingChanged(RatingBar ratingBar,
                                                float ratingstar, boolean fromUser) {

                        // Doubles the bar value, e.g. 3.5 stars gives 7; a value equal to the
                        // stored one, such as the one just set from ratingStar, does nothing.
                        float rating = ratingstar * 2;

                        if (ratingStar != rating) {

                            // Only a first rating counts; once ratingStar is non-zero any
                            // different value just shows a toast.
                            if (ratingStar == 0) {

                                // A doubled rating of 5 or more, that is 2.5 stars and up, records
                                // a like, and anything lower a dislike, moving the counts as a tap
                                // would; e.g. 2 stars gives 4 and a dislike. The count texts are
                                // not redrawn here.
                                if (rating >= 5) {
                                    if (like_status != 1) {
                                        if (like_status == 2) {
                                            total_unlike--;
                                        }
                                        like_status = 1;
                                        total_like++;
                                    }
                                    if (like_status == 1) {
                                        holder.iv_like.setImageResource(R.drawable.liked_icon);
                                        holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);
                                    } else if (like_status == 2) {
                                        holder.iv_like.setImageResource(R.drawable.delike_icon);
                                        holder.iv_dislike.setImageResource(R.drawable.unlike_icon);
                                    } else {
                                        holder.iv_like.setImageResource(R.drawable.delike_icon);
                                        holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);
                                    }


                                    WebAPIHelper webhelper = new WebAPIHelper(Constant.SetRating, HomeDetailFragment.this, false);
                                    webhelper.callRequest("like.php?file_id=" + data_final.id + "&device_id=" + android_id + "&status=" + like_status);

                                } else {
                                    if (like_status != 2) {
                                        if (like_status == 1) {
                                            total_like--;
                                        }
                                        total_unlike++;
                                        like_status = 2;
                                    }
                                    if (like_status == 1) {
                                        holder.iv_like.setImageResource(R.drawable.liked_icon);
                                        holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);
                                    } else if (like_status == 2) {
                                        holder.iv_like.setImageResource(R.drawable.delike_icon);
                                        holder.iv_dislike.setImageResource(R.drawable.unlike_icon);
                                    } else {
                                        holder.iv_like.setImageResource(R.drawable.delike_icon);
                                        holder.iv_dislike.setImageResource(R.drawable.deunlike_icon);
                                    }
                                    WebAPIHelper webhelper = new WebAPIHelper(Constant.SetRating, HomeDetailFragment.this, false);
                                    webhelper.callRequest("like.php?file_id=" + data_final.id + "&device_id=" + android_id + "&status=" + like_status);
                                }


                                // The doubled value is stored locally and sent to the server, then
                                // the user is thanked.
                                ratingStar = rating;
                                WebAPIHelper webhelper = new WebAPIHelper(Constant.SetRatingStar, HomeDetailFragment.this, false);
                                webhelper.callRequest("user_rating.php?file_id=" + data_final.id + "&rating=" + rating + "&token_id=" + android_id);
                                Toast.makeText(getActivity(), "Thank you for Rating.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), " You have already voted.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

            } else {

                // The next page is asked for when the row 20 places before the end is bound, e.g.
                // position 21 with 40 rows loaded; with fewer than 20 rows no row sits at that
                // position, so no more pages are requested.
                if (position == getItemCount() - 20 && loading) {
                    callApi();
                    loading = false;
                }


                final ViewHolder holder = (ViewHolder) main_holder;
                FileDataContainer data = arr_list_final.get(position - 1);
                holder.file_title.setText(data.file_name);
                holder.file_type.setText("File type: " + data.extension);
                holder.view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping a row replaces this screen's file with that row's file rather
                        // than opening a new fragment.
                        ReloadFragment(arr_list_final.get(position - 1));
                    }
                });


                if (GetOption.checkNotNull(data.preview)) {

                    imageLoader.displayImage(data.preview, holder.iv_file,
                            GetOption.getFullOption(getResources().getDimensionPixelSize(R.dimen.six)),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    holder.iv_file.setImageResource(R.drawable.ic_launcher);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    holder.iv_file.setImageResource(R.drawable.ic_launcher);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
                                    fadeImage.setDuration(450);
                                    fadeImage.setInterpolator(new DecelerateInterpolator());
                                    holder.iv_file.startAnimation(fadeImage);
                                }
                            });
                } else {
                    // No preview: cancels any pending load on this recycled view and shows the
                    // launcher icon.
                    imageLoader.cancelDisplayTask(holder.iv_file);
                    holder.iv_file.setImageResource(R.drawable.ic_launcher);
                }
            }
        }
    }

    /**
     * Holds a similar-file row; the root view is kept to receive the tap that reloads the screen.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_file;
        TextView file_title, file_type;
        View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
            iv_file = (ImageView) v.findViewById(R.id.iv_file);
            file_title = (TextView) v.findViewById(R.id.file_title);
            file_type = (TextView) v.findViewById(R.id.file_type);
        }
    }

    /**
     * Holds every view of the header row, including its own banner ad, which each header bind
     * reloads.
     */
    public class ViewHolderHeader extends RecyclerView.ViewHolder {
        ImageView iv_favorite;
        ImageView iv_thumbnail, iv_like, iv_dislike;
        LinearLayout ll_like, ll_dislike;
        TextView text_title;
        ImageView iv_btn_download;
        ImageView iv_share;
        TextView text_sizeof, text_hits, text_category, text_like_count, text_dislike_count;
        RatingBar ratingbar;
        AdView adViewtop;

        public ViewHolderHeader(View v) {
            super(v);
            iv_favorite = (ImageView) v.findViewById(R.id.iv_favorite);
            iv_like = (ImageView) v.findViewById(R.id.iv_like);
            iv_dislike = (ImageView) v.findViewById(R.id.iv_dislike);
            ll_like = (LinearLayout) v.findViewById(R.id.ll_like);
            ll_dislike = (LinearLayout) v.findViewById(R.id.ll_dislike);
            iv_thumbnail = (ImageView) v.findViewById(R.id.iv_thumbnail);
            text_title = (TextView) v.findViewById(R.id.text_title);
            iv_btn_download = (ImageView) v.findViewById(R.id.iv_btn_download);
            iv_share = (ImageView) v.findViewById(R.id.iv_share);
            text_sizeof = (TextView) v.findViewById(R.id.text_sizeof);
            text_hits = (TextView) v.findViewById(R.id.text_hits);
            text_category = (TextView) v.findViewById(R.id.text_category);
            text_like_count = (TextView) v.findViewById(R.id.text_like_count);
            text_dislike_count = (TextView) v.findViewById(R.id.text_dislike_count);
            ratingbar = (RatingBar) v.findViewById(R.id.ratingbar);
            adViewtop = (AdView) v.findViewById(R.id.adViewtop);
        }
    }
}
