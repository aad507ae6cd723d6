/*
 * Shows one level of a category tree as a vertical list sorted by name, under a header titled from
 * the Title argument and a top banner ad. The rows come from the Data argument. Tapping a category
 * with children pushes another instance of this fragment for those children, so the tree is walked
 * one level per back-stack entry. Tapping a category without children opens HomeFragment for that
 * category's id. The back button removes the fragment tagged SubChooseCategoryFragment and pops
 * the back stack; the menu button calls MyTabActivity.callRightSide.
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
import com.seldemex.in.webapihelper.GetOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SubChooseCategoryFragment extends Fragment
{

	RecyclerViewCustom choose_category_list;
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.choose_category , container , false);

		// *** Ad View Top ***
		AdView adViewtop = (AdView) v.findViewById(R.id.adViewtop);
		// A default AdRequest with no extra targeting, so the banner loads once each time the view
		// is created.
		AdRequest adRequesttop = new AdRequest.Builder().build();
		adViewtop.loadAd(adRequesttop);

		imageLoader.init(GetOption.getConfig(getActivity()));
		choose_category_list = (RecyclerViewCustom) v.findViewById(R.id.choose_category_list);

		v.findViewById(R.id.rel_header).setVisibility(View.VISIBLE);

		((TextView) v.findViewById(R.id.text_category)).setText(getArguments().getString("Title"));

		v.findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MyTabActivity) getActivity()).callRightSide();
			}
		});

		v.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back undoes one level. The removal runs with the reverse slide animations, and
				// popBackStack then reverses the most recent back-stack transaction.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.back_slide_in , R.anim.back_slide_out);
				SubChooseCategoryFragment oldTestFragment = (SubChooseCategoryFragment) getFragmentManager()
						.findFragmentByTag("SubChooseCategoryFragment");
				transaction.remove(oldTestFragment);
				transaction.commit();
				getFragmentManager().popBackStack();
			}
		});

		LinearLayoutManager layoutmanger = new LinearLayoutManager(getActivity() , LinearLayoutManager.VERTICAL , false);
		choose_category_list.setLayoutManager(layoutmanger);
		choose_category_list.setHasFixedSize(true);
		// The adapter sorts the list it is given in place, so the list taken from the arguments
		// itself ends up in name order.
		choose_category_list.setAdapter(new CategoryAdapter((ArrayList<CategoryDataContainer>) getArguments().getSerializable("Data")));

		// Get tracker.
		Tracker t = ((Analytics) getActivity().getApplication()).getTracker();
		// Set screen name.
		t.setScreenName("Choose Catogary Screen");
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		return v;
	}

	public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		ArrayList<CategoryDataContainer> arr_list;

		/**
		 * Sorts arr_list in place, ignoring case: apple, Banana, cherry keep that order. A
		 * case-sensitive compareTo would put Banana first because uppercase letters sort lower. A
		 * null list is stored without sorting.
		 */
		public CategoryAdapter(ArrayList<CategoryDataContainer> arr_list)
		{

			if (arr_list != null)
			{
				Collections.sort(arr_list , new Comparator<CategoryDataContainer>()
				{
					@Override
					public int compare(CategoryDataContainer s1 , CategoryDataContainer s2)
					{
						return s1.category_name.compareToIgnoreCase(s2.category_name);
					}
				});
			}

			this.arr_list = arr_list;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewtype)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_category_row , parent , false);
			RecyclerView.ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder main_holder , int position)
		{
			ViewHolder holder = (ViewHolder) main_holder;

			final CategoryDataContainer data = arr_list.get(position);
			holder.text_category_name.setText(data.category_name);

			// The file count is shown in brackets, so a files value of 12 reads [12].
			holder.text_file_count.setText("[" + data.files + "]");
			// A preview that passes GetOption.checkNotNull is loaded with GetOption.getOption().
			// The launcher icon shows during loading and after failure, and the bitmap fades in
			// over 450 ms.
			if (GetOption.checkNotNull(data.preview))
				imageLoader.displayImage(data.preview , holder.rel_cat_iv , GetOption.getOption() , new SimpleImageLoadingListener()
				{

					@Override
					public void onLoadingStarted(String imageUri , View view)
					{
						holder.rel_cat_iv.setImageResource(R.drawable.ic_launcher);
					}

					@Override
					public void onLoadingFailed(String imageUri , View view , FailReason failReason)
					{
						holder.rel_cat_iv.setImageResource(R.drawable.ic_launcher);
					}

					@Override
					public void onLoadingComplete(String imageUri , View view , Bitmap loadedImage)
					{
						AlphaAnimation fadeImage = new AlphaAnimation(0 , 1);
						fadeImage.setDuration(450);
						fadeImage.setInterpolator(new DecelerateInterpolator());
						holder.rel_cat_iv.startAnimation(fadeImage);
					}
				});
			else
			{
				// Cancelling any load still queued for this recycled view keeps a previous row's
				// image off the placeholder.
				imageLoader.cancelDisplayTask(holder.rel_cat_iv);
				holder.rel_cat_iv.setImageResource(R.drawable.ic_launcher);
			}

			holder.rel_root.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// A category with children opens a nested instance in rel_container, with
					// child_list as Data and its own name as Title for the new header. A category
					// without children goes to call().
					if (data.child_list.size() > 0)
					{
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						SubChooseCategoryFragment newFragment = new SubChooseCategoryFragment();
						ft.setCustomAnimations(R.anim.slide_in , R.anim.slide_out);
						Bundle bundle = new Bundle();
						bundle.putSerializable("Data" , data.child_list);
						bundle.putString("Title" , data.category_name);
						newFragment.setArguments(bundle);
						ft.add(R.id.rel_container , newFragment , "SubChooseCategoryFragment");
						ft.addToBackStack(null);
						ft.commit();
					}
					else
					{
						call(data);
					}
				}
			});

		}

		@Override
		public int getItemCount()
		{
			return arr_list.size();
		}

	}

	/**
	 * Holds one row's views: rel_root takes the click, and rel_cat_iv shows the preview.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView text_category_name , text_file_count;
		LinearLayout rel_root;
		ImageView rel_cat_iv;

		public ViewHolder(View v)
		{
			super(v);
			rel_root = (LinearLayout) v.findViewById(R.id.rel_root);
			text_category_name = (TextView) v.findViewById(R.id.text_category_name);
			text_file_count = (TextView) v.findViewById(R.id.text_file_count);
			rel_cat_iv = (ImageView) v.findViewById(R.id.rel_cat_iv);
		}
	}

	/**
	 * Opens the file list for a category without children. HomeFragment is added to rel_container
	 * with data.id under category_id and placed on the back stack, so Back returns to this level.
	 */
	public void call(CategoryDataContainer data)
	{

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.anim.slide_in , R.anim.slide_out);
		HomeFragment newFragment = new HomeFragment();

		Bundle bundle = new Bundle();
		bundle.putString("category_id" , data.id);
		newFragment.setArguments(bundle);

		ft.add(R.id.rel_container , newFragment , "HomeFragment");
		ft.addToBackStack(null);
		ft.commit();

	}

}
