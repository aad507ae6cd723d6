/*
 * Shows a paged list of downloadable file rows fetched from a web API, in one column on phones and
 * two on tablets. onResume empties the list, resets offset to zero and calls callApi, which puts
 * offset in the request path as the page number. setResponse takes each page. The first non-empty
 * page builds a fresh adapter over arrayList_final, later pages are appended and announced as an
 * inserted range, and every non-empty page advances offset and sets loading. The adapter reads
 * arrayList_final directly and asks for the next page while binding rows; tapping a row opens a
 * detail fragment with that row's data.
 */
package com.seldemex.in;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotor.in.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.seldemex.in.custom.RecyclerViewCustom;
import com.seldemex.in.datacontainer.FileDataContainer;
import com.seldemex.in.webapihelper.Constant;
import com.seldemex.in.webapihelper.GetOption;
import com.seldemex.in.webapihelper.WebAPIHelper;

import java.util.ArrayList;

public class MostDownloadedFragment extends Fragment {

    /**
     * Stays null until the first non-empty page arrives; later pages are appended through this
     * same adapter.
     */
    MyFileAdapter adpt;
    RecyclerViewCustom file_list;
    GridLayoutManager gridLayoutManager;
    ImageLoader imageLoader = ImageLoader.getInstance();
    TextView text_message;
    /**
     * Every row received since the last onResume, in arrival order; the adapter reads this field
     * directly rather than keeping its own list.
     */
    ArrayList<FileDataContainer> arrayList_final = new ArrayList<FileDataContainer>();
    /**
     * Counts the non-empty pages received since the last onResume, so after two pages it is 2 and
     * the next request ends in data=2.
     */
    int offset = 0;
    /**
     * Set once a non-empty page has arrived and cleared when the next page is asked for. Until
     * then, binding rows never asks for more pages.
     */
    boolean loading = false;
    String category_id = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.popular_fragment, container, false);
        imageLoader.init(GetOption.getConfig(getActivity()));

        file_list = (RecyclerViewCustom) v.findViewById(R.id.file_list);
        text_message = (TextView) v.findViewById(R.id.text_message);

        // Tablets get a two-column grid and all other devices one column; the rest of the setup is
        // the same.
        if (((MyTabActivity) getActivity()).isTablet(getActivity())) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            file_list.setLayoutManager(gridLayoutManager);
            file_list.setHasFixedSize(true);

        } else {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            file_list.setLayoutManager(gridLayoutManager);
            file_list.setHasFixedSize(true);
        }

        // Google Analytics
        Tracker t = ((Analytics) getActivity().getApplication()).getTracker();
        t.setScreenName("Most Download Vidio Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        return v;
    }

    /**
     * requestNumber is not read. An empty page leaves loading unset, so once a page comes back
     * empty no further page is requested until onResume starts again from zero.
     */
    public void setResponse(int requestNumber, ArrayList<FileDataContainer> arrayList) {
        text_message.setVisibility(View.GONE);
        if (arrayList.size() > 0) {
            if (arrayList_final.size() == 0) {

                // The first page gets its own list and a new adapter, which also takes the place
                // of the adapter detached in onResume.
                arrayList_final = new ArrayList<FileDataContainer>(arrayList);
                adpt = new MyFileAdapter();
                file_list.setAdapter(adpt);

            } else {
                // The count before appending marks where the new rows begin: with 30 rows shown
                // and 25 arriving, rows 30 to 54 are reported as inserted.
                int start = adpt.getItemCount();

                arrayList_final.addAll(arrayList);
                adpt.notifyItemRangeInserted(start, arrayList.size());
            }
            offset++;
            loading = true;
        } else if (arrayList_final.size() == 0) {

            text_message.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Every resume reloads from the first page; the old adapter is detached because its backing
     * list was just emptied.
     */
    @Override
    public void onResume() {
        super.onResume();
        arrayList_final.clear();
        offset = 0;
        file_list.setAdapter(null);
        callApi(false);
    }

    /**
     * With offset 0 the path is most_downloaded_videos.php?data=0; is_loading is only passed on to
     * WebAPIHelper.
     */
    public void callApi(boolean is_loading) {
        WebAPIHelper webhelper = new WebAPIHelper(Constant.LoadMostDownload, this, is_loading);
        webhelper.callRequest("most_downloaded_videos.php?data=" + offset);

    }

    public class MyFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int layoutResourceId;

        @Override
        public int getItemCount() {

            return arrayList_final.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder main_holder, int position) {
            // Request the next page when the list nears its end
            if (position == getItemCount() - 20 && loading) {
                // Only the row exactly twenty before the end triggers this: with 30 rows, binding
                // position 10 asks for the page at offset 1. A list of fewer than 20 rows never
                // matches, and clearing loading stops a rebind of that row from sending a second
                // request.
                callApi(false);
                loading = false;
            }
            final ViewHolder holder = (ViewHolder) main_holder;
            final FileDataContainer data = arrayList_final.get(position);
            holder.file_title.setText(data.file_name);
            holder.file_type.setText("File type: " + data.extension);
            // Each click adds a detail fragment holding this row's data over rel_container2 and
            // records it on the back stack, so Back returns to this list.
            holder.view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    HomeDetailFragment newFragment = new HomeDetailFragment();
                    bundle.putSerializable("data", data);
                    newFragment.setArguments(bundle);
                    ft.add(R.id.rel_container2, newFragment, "HomeDetailFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            // Rows whose preview fails checkNotNull skip image loading and show the placeholder.
            if (GetOption.checkNotNull(data.preview)) {
                // The launcher icon shows while the image loads and if loading fails; a loaded
                // image fades in over 450 ms.
                imageLoader.displayImage(data.preview, holder.iv_file,
                        GetOption.getFullOption(getResources().getDimensionPixelSize(R.dimen.six)), new SimpleImageLoadingListener() {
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
                                fadeImage.setDuration(450L);
                                fadeImage.setInterpolator(new DecelerateInterpolator());
                                holder.iv_file.startAnimation(fadeImage);
                            }
                        });
            } else {
                // A recycled holder may still be loading its previous row's image; cancelling
                // stops that image from landing on this row.
                imageLoader.cancelDisplayTask(holder.iv_file);
                holder.iv_file.setImageResource(R.drawable.ic_launcher);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewtype) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.homefragment_row, parent, false);
            RecyclerView.ViewHolder vh = new ViewHolder(v);
            return vh;
        }

    }

    /**
     * Looks up the row's image and its two text views once, so binding only fills them in.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView iv_file;
        TextView file_title, file_type;

        public ViewHolder(View v) {
            super(v);
            view = v;
            iv_file = (ImageView) v.findViewById(R.id.iv_file);
            file_title = (TextView) v.findViewById(R.id.file_title);
            file_type = (TextView) v.findViewById(R.id.file_type);
        }
    }

}
