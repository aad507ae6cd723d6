/*
 * Shows the top-level categories from a JSON array cached in SecurePreferences under a banner ad,
 * sorted by name, and opens either their sub-categories or the category's content on tap.
 * onCreateView loads the ad and fills the list from the cache immediately, then starts a
 * WebAPIHelper request for category_list_1.php with the device token. setResponse turns the cached
 * JSON into a tree of up to three levels and installs a new CategoryAdapter. onPause drops the
 * adapter and onResume rebuilds it from the cache. Rows with children open
 * SubChooseCategoryFragment; leaf rows open HomeFragment.
 */
package com.seldemex.in;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrotor.in.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.seldemex.in.custom.RecyclerViewCustom;
import com.seldemex.in.datacontainer.CategoryDataContainer;
import com.seldemex.in.datacontainer.SecurePreferences;
import com.seldemex.in.webapihelper.Constant;
import com.seldemex.in.webapihelper.GetOption;
import com.seldemex.in.webapihelper.WebAPIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCategoryFragment extends Fragment {
    /**
     * Singleton loader used by every row bind; it is configured in onCreateView before the list
     * receives an adapter.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Assigned in onCreateView; the pause and resume handlers dereference it and so depend on the
     * view existing.
     */
    RecyclerViewCustom choose_category_list;
    @Override
    public void onPause() {
        super.onPause();
        // With the adapter detached the list stays empty until setResponse installs a new one,
        // which this class does from onCreateView and onResume.
        choose_category_list.setAdapter(null);
    }
    /**
     * Parses the cache again only when onPause has cleared the adapter; the resume that follows
     * onCreateView finds one already set and skips the parse.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (choose_category_list.getAdapter() == null) {
            setResponse(Constant.Choosecategory);
        }
    }
    /**
     * The banner request is built and loaded before the list, and the list is filled from the
     * cache before the network call, so cached rows show without waiting. The adapter installed by
     * setResponse makes the getAdapter() call below non-null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.choose_category, container, false);
        AdView adViewtop = (AdView)v.findViewById(R.id.adViewtop);
        AdRequest adRequesttop = new AdRequest.Builder().build();
        adViewtop.loadAd(adRequesttop);
        imageLoader.init(GetOption.getConfig(getActivity()));
        choose_category_list =(RecyclerViewCustom) v.findViewById(R.id.choose_category_list);
        LinearLayoutManager layoutmanger = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        choose_category_list.setLayoutManager(layoutmanger);
        choose_category_list.setHasFixedSize(true);
        setResponse(Constant.Choosecategory);


        // Both branches request the same path and token; they differ only in the third
        // WebAPIHelper argument, false when the cache gave at least one top-level row and true
        // when it gave none.
        if(choose_category_list.getAdapter().getItemCount()>0)
        {
            WebAPIHelper webhelper=new WebAPIHelper(Constant.Choosecategory, this, false);
            webhelper.callRequest("category_list_1.php?token="+ Constant.device_id);
        }
        else {
            WebAPIHelper webhelper=new WebAPIHelper(Constant.Choosecategory, this, true);
            webhelper.callRequest("category_list_1.php?token="+Constant.device_id);

        }

        // Records a screen view on the Analytics application's tracker every time the view is
        // created.
        Tracker t = ((Analytics)getActivity().getApplication()).getTracker();
        t.setScreenName("Choose Catogary Vidio");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        return v;

    }

    /**
     * Builds a new tree from the JSON text cached under the request number as a string and
     * installs a new adapter, discarding any earlier one. A record needs a files count above zero;
     * parents "0" makes it top level, anything else puts it in temp. Missing or malformed JSON, or
     * a record lacking one of the five keys, silently stops parsing and keeps the records read
     * before it.
     */
    public void setResponse(int requestNumber) {
        ArrayList<CategoryDataContainer> final_list = new ArrayList<CategoryDataContainer>();
        ArrayList<CategoryDataContainer> temp = new ArrayList<CategoryDataContainer>();
        ArrayList<CategoryDataContainer> arr_list = new ArrayList<CategoryDataContainer>();
        try {
            JSONArray jArray = new JSONArray(SecurePreferences.getPreference(String.valueOf(requestNumber),"", getActivity()));
            for (int i=0; i < jArray.length(); i++) {
                CategoryDataContainer data = new CategoryDataContainer();
                JSONObject Jobj = jArray.getJSONObject(i);
                data.id = Jobj.getString("id");
                data.category_name = Jobj.getString("category_name");
                data.parents = Jobj.getString("parents");
                data.preview = Jobj.getString("preview");
                data.files = Jobj.getString("files");
                // Unlike the outer catch, this one skips just one record, such as one whose files
                // value is not a number.
                try{
                    if(Integer.parseInt(data.files)>0){
                        if (data.parents.equals("0")) {
                            final_list.add(data);
                        } else {
                            temp.add(data);
                        }
                    }
                }catch (Exception e){}

            }
        } catch (Exception ignore) {
        }

        // attach children to top-level categories; the rest are tried against the second level
        for (int i = 0; i < temp.size(); i++) {
            // Unmatched records wait in arr_list. Because every second-level record is attached
            // before the third-level pass starts, a child listed before its parent in the JSON is
            // still placed.
            boolean isAdded = false;
            for (int j = 0; j < final_list.size(); j++) {
                if ((final_list.get(j).id).equals(temp.get(i).parents)) {
                    isAdded = true;
                    final_list.get(j).child_list.add(temp.get(i));
                    break;
                }
            }
            if (!isAdded) {
                arr_list.add(temp.get(i));
            }
        }
        // A leftover joins every second-level node whose id matches its parents value; break stops
        // only the k scan, so duplicates across top-level categories each get a copy. Example:
        // records 1 (parents 0), 2 (parents 1), 3 (parents 2) nest as 1 → 2 → 3; a record with
        // parents 3, or one whose parent was dropped for a zero count, is not shown.
        for (int i = 0; i < arr_list.size(); i++) {
            for (int j = 0; j < final_list.size(); j++) {
                for (int k = 0; k < final_list.get(j).child_list.size(); k++) {
                    if ((final_list.get(j).child_list.get(k).id).equals(arr_list.get(i).parents)) {
                        final_list.get(j).child_list.get(k).child_list.add(arr_list.get(i));
                        break;
                    }
                }
            }
        }

        // Sorting happens in the constructor and touches only the top level; nested child lists
        // stay in read order.
        CategoryAdapter adpt =new CategoryAdapter(final_list);
        choose_category_list.setAdapter(adpt);
    }
    /**
     * Adapter over the top-level categories; nested levels are shown only after a row is tapped.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<CategoryDataContainer> arr_list;

        @Override
        public int getItemCount() {
            return arr_list.size();
        }

        /**
         * Because rows are reused, the icon is set in both branches. A preview URL keeps the
         * placeholder while loading and on failure and fades the bitmap in over 450 ms. Otherwise
         * the view's pending load is cancelled so a stale image cannot arrive over the
         * placeholder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder main_holder, int position) {
            final ViewHolder holder = (ViewHolder) main_holder;
            final CategoryDataContainer data = arr_list.get(position);
            holder.text_category_name.setText(data.category_name);
            // For example, files "7" is displayed as [7].
            holder.text_file_count.setText("[" + data.files + "]");
            if(GetOption.checkNotNull(data.preview)) {
                imageLoader.displayImage(data.preview, holder.rel_cat_iv, GetOption.getOption(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        holder.rel_cat_iv.setImageResource(R.drawable.ic_launcher);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        holder.rel_cat_iv.setImageResource(R.drawable.ic_launcher);
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
                        fadeImage.setDuration(450);
                        fadeImage.setInterpolator(new DecelerateInterpolator());
                        holder.rel_cat_iv.startAnimation(fadeImage);
                    }
                });
            } else {
                imageLoader.cancelDisplayTask(holder.rel_cat_iv);
                holder.rel_cat_iv.setImageResource(R.drawable.ic_launcher);
            }
            // Setting the listener on every bind ties the click to the category bound now rather
            // than to a previous occupant of the recycled row.
            holder.rel_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows with children open SubChooseCategoryFragment with the children under
                    // "Data" and this name under "Title", added on the back stack so Back comes
                    // back here; rows without children go to call.
                    if (data.child_list.size() > 0) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        SubChooseCategoryFragment newFragment = new SubChooseCategoryFragment();
                        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Data", data.child_list);
                        bundle.putString("Title", data.category_name);
                        newFragment.setArguments(bundle);
                        ft.add(R.id.rel_container, newFragment, "SubChooseCategoryFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        call(data);
                    }
                }
            });


        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_category_row, parent, false);
            RecyclerView.ViewHolder vh = new ViewHolder(v);
            return vh;
        }
        /**
         * Sorts the given list in place by name ignoring case: "beta", "Alpha", "gamma" become
         * Alpha, beta, gamma.
         */
        public CategoryAdapter(ArrayList<CategoryDataContainer> arr_list) {
            if(arr_list!=null) {
                Collections.sort(arr_list, new Comparator<CategoryDataContainer>() {
                    @Override
                    public int compare(CategoryDataContainer s1, CategoryDataContainer s2) {
                        return s1.category_name.compareToIgnoreCase(s2.category_name);
                    }
                });
            }
            this.arr_list = arr_list;

        }
    }

    /**
     * The rel_root LinearLayout, not the whole item view, receives row clicks.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout rel_root;
        TextView text_category_name,text_file_count;
        ImageView rel_cat_iv;
        public ViewHolder(View v) {
            super(v);
            rel_root =(LinearLayout)v.findViewById(R.id.rel_root);
            text_category_name = (TextView)v.findViewById(R.id.text_category_name);
            text_file_count = (TextView)v.findViewById(R.id.text_file_count);
            rel_cat_iv =(ImageView)v.findViewById(R.id.rel_cat_iv);
        }
    }

    /**
     * Opens HomeFragment for a leaf category, passing its id under "category_id", added over
     * rel_container on the back stack with the slide animations used for sub-categories.
     */
    public void call(CategoryDataContainer data) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        HomeFragment newFragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category_id", data.id);
        newFragment.setArguments(bundle);
        ft.add(R.id.rel_container, newFragment, "HomeFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
}
