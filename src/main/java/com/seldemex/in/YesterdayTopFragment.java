/*
 * Presents files from the yesterday_top.php endpoint in pages, fetching the next page as scrolling
 * nears the end. onResume resets arrayList_final and offset and calls callApi. setResponse takes
 * in each page: the first one gets a new MyFileAdapter, later ones are appended with an insert
 * notice. The adapter reads the fragment's list, offset and loading fields directly, and its
 * binding of the row 20 from the end drives further requests. Tapping a row opens
 * HomeDetailFragment with that file.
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

public class YesterdayTopFragment extends Fragment {
    TextView text_message;
    RecyclerViewCustom file_list;
    GridLayoutManager gridLayoutManager;
    MyFileAdapter adpt;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Data behind the adapter; onResume empties it and setResponse replaces or extends it.
     */
    ArrayList<FileDataContainer> arrayList_final = new ArrayList<>();
    /**
     * Pages received since the last onResume; used as the data value of the next request.
     */
    int offset = 0;
    /**
     * True only between a non-empty response and the next request fired from onBindViewHolder,
     * which keeps a single page request pending at a time.
     */
    boolean loading = false;


    String category_id = "";

    public YesterdayTopFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.popular_fragment, container, false);
        text_message = (TextView) v.findViewById(R.id.text_message);
        imageLoader.init(GetOption.getConfig(getActivity()));
        file_list = (RecyclerViewCustom) v.findViewById(R.id.file_list);

        // Tablets use two grid columns, other devices one.
        if (((MyTabActivity) getActivity()).isTablet(getActivity())) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            file_list.setLayoutManager(gridLayoutManager);
            file_list.setHasFixedSize(true);
        } else {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            file_list.setLayoutManager(gridLayoutManager);
            file_list.setHasFixedSize(true);
        }


        Tracker t = ((Analytics) getActivity().getApplication()).getTracker();
        t.setScreenName("Yesterday Vidio Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        return v;
    }

    public void setResponse(int requestNumber, ArrayList<FileDataContainer> arrayList) {
        // The message is hidden unless the first page after a reset turns out empty.
        text_message.setVisibility(View.GONE);
        if (arrayList.size() > 0) {
            // An empty list marks the first page, so a new adapter is attached in place of the one
            // onResume removed.
            if (arrayList_final.size() == 0) {
                arrayList_final = new ArrayList<>(arrayList);
                adpt = new MyFileAdapter();
                file_list.setAdapter(adpt);
            } else {
                // Size read before appending, e.g. 25 items plus 10 new notifies 10 rows inserted
                // at 25.
                int start = adpt.getItemCount();
                arrayList_final.addAll(arrayList);
                adpt.notifyItemRangeInserted(start, arrayList.size());
            }
            // Only non-empty pages advance offset and allow another request; an empty later page
            // stops paging until the next onResume.
            offset += 1;
            loading = true;
        } else if (arrayList_final.size() == 0) {
            text_message.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume always reloads from page 0; clearing the list routes the next setResponse to
        // the first-page branch.
        arrayList_final.clear();
        offset = 0;
        file_list.setAdapter(null);
        callApi(false);
    }

    public void callApi(boolean is_loading) {
        WebAPIHelper webhelper = new WebAPIHelper(Constant.LoadYesterdayFile, YesterdayTopFragment.this, is_loading);
        // offset selects the page, e.g. after one page the request is yesterday_top.php?data=1.
        webhelper.callRequest("yesterday_top.php?data=" + offset);
    }

    public class MyFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int layoutResourceId;

        public MyFileAdapter() {
        }

        @Override
        public int getItemCount() {
            return arrayList_final.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder main_holder, int position) {
            // With 45 items, binding position 25 starts the next request; with fewer than 20 items
            // the target is negative and nothing is requested here.
            if (position == getItemCount() - 20 && loading) {
                callApi(false);
                // Clearing the flag immediately prevents duplicate requests from repeated binds of
                // that position.
                loading = false;
            }
            final ViewHolder holder = (ViewHolder) main_holder;
            final FileDataContainer data = arrayList_final.get(position);
            holder.file_title.setText(data.file_name);
            holder.file_type.setText("File type: " + data.extension);
            // Each bind sets a fresh listener bound to this position's data, replacing the
            // recycled holder's previous one.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    HomeDetailFragment newFragment = new HomeDetailFragment();
                    // The file goes in as a Serializable under the key data; the fragment sits
                    // over rel_container2 and on the back stack, so Back returns to the list.
                    bundle.putSerializable("data", data);
                    newFragment.setArguments(bundle);
                    ft.add(R.id.rel_container2, newFragment, "HomeDetailFragment");

                    ft.addToBackStack(null);
                    ft.commit();


                }
            });
            if (GetOption.checkNotNull(data.preview)) {
                imageLoader.displayImage(data.preview, holder.iv_file,
                        GetOption.getFullOption(getResources().getDimensionPixelSize(R.dimen.six)), new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // The launcher icon shows during loading and after failure,
                                // replacing a recycled row's old bitmap.
                                holder.iv_file.setImageResource(R.drawable.ic_launcher);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                holder.iv_file.setImageResource(R.drawable.ic_launcher);

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // A 450 ms decelerating fade brings the loaded image in.
                                AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
                                fadeImage.setDuration(450);
                                fadeImage.setInterpolator(new DecelerateInterpolator());
                                holder.iv_file.startAnimation(fadeImage);

                            }
                        });
            } else {
                // With no preview, a pending load on this recycled ImageView is cancelled so it
                // cannot replace the placeholder later.
                imageLoader.cancelDisplayTask(holder.iv_file);
                holder.iv_file.setImageResource(R.drawable.ic_launcher);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewtype) {
            // Not attached here; the RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.homefragment_row, parent, false);
            RecyclerView.ViewHolder vh = new ViewHolder(v);
            return vh;
        }

    }

    /**
     * Looks up the row's views once at creation so binding reuses them.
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
}
