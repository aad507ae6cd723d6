/*
 * Lists notifications kept in a local database, in a one- or two-column list under a banner ad,
 * with back, menu and clear-all buttons. onCreateView opens a DataBaseHandler, keeps it in db, and
 * fills the adapter once from getAllNotificationFiles. The clear button deletes every stored
 * notification through the same db and then detaches the adapter, because the adapter's list is
 * set only when the adapter is built. The adapter sets the visibility of the empty message from
 * inside getItemCount, and tapping a row opens a detail fragment.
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
import com.seldemex.in.webapihelper.GetOption;

import java.util.ArrayList;

public class NotificationFragment extends Fragment {

    RecyclerViewCustom file_list;
    GridLayoutManager gridLayoutManager;
    ImageLoader imageLoader = ImageLoader.getInstance();
    TextView text_message;
    MyFileAdapter adpt;
    /**
     * Kept as a field because the clear-all listener needs it after onCreateView has returned.
     */
    DataBaseHandler db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.notification_fragment, container,
                false);

        AdView adViewtop = (AdView) v.findViewById(R.id.adViewtop);
        AdRequest adRequesttop = new AdRequest.Builder().build();
        adViewtop.loadAd(adRequesttop);

        // Created before the clear listener is registered and before the notifications are read at
        // the end of setup.
        db = new DataBaseHandler(getActivity());

        // Back removes the fragment registered under the tag NotificationFragment and then pops
        // the back stack, so this fragment must have been added with that tag.
        v.findViewById(R.id.iv_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.back_slide_in,
                                R.anim.back_slide_out);
                        NotificationFragment oldTestFragment = (NotificationFragment) getFragmentManager()
                                .findFragmentByTag(
                                        "NotificationFragment");
                        transaction.remove(oldTestFragment);
                        transaction.commit();
                        getFragmentManager().popBackStack();
                    }
                });

        // The menu button hands control to the hosting activity, which the casts in this class
        // require to be a MyTabActivity.
        v.findViewById(R.id.iv_menu).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((MyTabActivity) getActivity()).callRightSide();
                    }
                });

        // The listener reads file_list and text_message, which are only assigned further down;
        // this works because it can run only on a click, after onCreateView has finished.
        v.findViewById(R.id.txtclearnotification).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Stored notifications are deleted first, and then the adapter holding the
                        // old list is dropped so those rows stop showing, and the empty-list
                        // message shows. The null check skips detaching when nothing is attached.
                        db.deleteNotificationAllFile();
                        if(file_list.getAdapter()!=null){
                            file_list.setAdapter(null);
                        }
                        text_message.setVisibility(View.VISIBLE);
                    }
                });

        imageLoader.init(GetOption.getConfig(getActivity()));

        file_list = (RecyclerViewCustom) v.findViewById(R.id.file_list);
        text_message = (TextView) v.findViewById(R.id.text_message);

        // Tablets get two columns and all other devices one.
        if (((MyTabActivity) getActivity()).isTablet(getActivity())) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            file_list.setLayoutManager(gridLayoutManager);
            file_list.setHasFixedSize(true);

        } else {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            file_list.setLayoutManager(gridLayoutManager);
            file_list.setHasFixedSize(true);
        }

        // Notifications are read only here, so one stored while this view exists shows only when
        // the view is created again.
        file_list.setAdapter(new MyFileAdapter(db.getAllNotificationFiles()));

        // Google Analytics
        Tracker t = ((Analytics) getActivity().getApplication()).getTracker();
        t.setScreenName("Notification Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        return v;
    }

    public class MyFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<FileDataContainer> data_list;

        /**
         * RecyclerView asks for the count when it lays out, so this check keeps the empty message
         * in step with the list: zero rows shows it, any rows hide it.
         */
        @Override
        public int getItemCount() {
            if(data_list.size()==0){
                text_message.setVisibility(View.VISIBLE);
            }else{
                text_message.setVisibility(View.GONE);
            }
            return data_list.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder main_holder, int position) {
            final ViewHolder holder = (ViewHolder) main_holder;
            final FileDataContainer data = data_list.get(position);
            holder.file_title.setText(data.file_name);
            holder.file_type.setText("File type: " + data.extension);
            // The listener captures this row's data, stores it in the arguments under the key
            // data, and adds the detail fragment over rel_container2 on the back stack, so Back
            // returns here.
            holder.view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = getFragmentManager()
                            .beginTransaction();
                    Bundle bundle = new Bundle();
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    HomeDetailFragment newFragment = new HomeDetailFragment();
                    bundle.putSerializable("data", data);
                    newFragment.setArguments(bundle);
                    ft.add(R.id.rel_container2, newFragment,
                            "HomeDetailFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            // Rows whose preview fails checkNotNull skip image loading and show the placeholder.
            if (GetOption.checkNotNull(data.preview)) {
                // The launcher icon shows while the image loads and when loading fails; a loaded
                // image fades in over 450 ms with a decelerating curve.
                imageLoader.displayImage(data.preview, holder.iv_file,
                        GetOption.getFullOption(getResources()
                                .getDimensionPixelSize(R.dimen.six)),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri,
                                                         View view) {
                                holder.iv_file
                                        .setImageResource(R.drawable.ic_launcher);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                                        View view, FailReason failReason) {
                                holder.iv_file
                                        .setImageResource(R.drawable.ic_launcher);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {

                                AlphaAnimation fadeImage = new AlphaAnimation(
                                        0, 1);
                                fadeImage.setDuration(450L);
                                fadeImage
                                        .setInterpolator(new DecelerateInterpolator());
                                holder.iv_file.startAnimation(fadeImage);
                            }
                        });
            } else {
                // A recycled holder may still be loading its previous row's image; cancelling
                // stops that image from replacing the placeholder.
                imageLoader.cancelDisplayTask(holder.iv_file);
                holder.iv_file.setImageResource(R.drawable.ic_launcher);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.homefragment_row, parent, false);
            RecyclerView.ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        /**
         * Keeps the given list itself; clearing the database later does not change it, which is
         * why the clear button detaches the adapter.
         */
        public MyFileAdapter(ArrayList<FileDataContainer> data_list) {
            this.data_list = data_list;
        }

    }

    /**
     * Finds the row's image and two text views once per inflated row, so binding only fills them
     * in.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView iv_file;
        TextView file_title, file_type;

        public ViewHolder(View v) {
            super(v);
            this.view = v;
            iv_file = (ImageView) v.findViewById(R.id.iv_file);
            file_title = (TextView) v.findViewById(R.id.file_title);
            file_type = (TextView) v.findViewById(R.id.file_type);
        }
    }
}
