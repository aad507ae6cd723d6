/*
 * Shows popular video files as a paged list and opens a detail screen for a tapped file. onResume
 * resets the list and the offset, then requests page 0 through WebAPIHelper. setResponse takes
 * each page: it builds the adapter on the first non-empty page and appends later pages, then
 * advances offset and sets loading to true. When a row twenty from the end is bound, the adapter's
 * onBindViewHolder asks for the next page, so paging goes on as the user scrolls. It stops once an
 * empty page leaves loading false. arrayList_final, offset and loading are shared across these
 * three steps.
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

public class PopularFragment extends Fragment
{

	RecyclerViewCustom file_list;
	/**
	 * ImageLoader singleton, initialised in onCreateView with the app's configuration before any
	 * row binds an image.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();

	MyFileAdapter adpt;
	GridLayoutManager gridLayoutManager;
	/**
	 * Holds every row loaded since the last onResume, in the order the pages arrived. The adapter
	 * reads this field on each call, so replacing it in setResponse still feeds the current
	 * adapter.
	 */
	ArrayList<FileDataContainer> arrayList_final = new ArrayList<FileDataContainer>();
	TextView text_message;
	String category_id = "";

	/**
	 * Page index sent as the data query parameter. It goes up once per non-empty page and is reset
	 * to 0 in onResume.
	 */
	int offset = 0;
	/**
	 * Becomes true after each non-empty page and false when onBindViewHolder prefetches the next,
	 * which it does only while this is true.
	 */
	boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.popular_fragment , container , false);

		imageLoader.init(GetOption.getConfig(getActivity()));
		file_list = (RecyclerViewCustom) v.findViewById(R.id.file_list);
		text_message = (TextView) v.findViewById(R.id.text_message);

		// Tablets get a two-column grid and other devices a single column. Both set fixed size, so
		// inserting rows does not make the RecyclerView re-measure itself.
		if (((MyTabActivity) getActivity()).isTablet(getActivity()))
		{
			gridLayoutManager = new GridLayoutManager(getActivity() , 2);
			file_list.setLayoutManager(gridLayoutManager);
			file_list.setHasFixedSize(true);

		}
		else
		{
			gridLayoutManager = new GridLayoutManager(getActivity() , 1);
			file_list.setLayoutManager(gridLayoutManager);
			file_list.setHasFixedSize(true);
		}

		// Get tracker.
		Tracker t = ((Analytics) getActivity().getApplication()).getTracker();

		// Set screen name.
		t.setScreenName("Popular Video Screen");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		return v;
	}

	/**
	 * Handles one page of results; requestNumber is not read. The message view is hidden first and
	 * shown again only when nothing has been loaded and the page is empty. An empty page after
	 * earlier pages changes nothing, and loading stays false from the prefetch, so no further page
	 * is requested.
	 */
	public void setResponse(int requestNumber , ArrayList<FileDataContainer> arrayList)
	{

		text_message.setVisibility(View.GONE);

		if (arrayList.size() > 0)
		{

			if (arrayList_final.size() == 0)
			{
				// First page: the adapter is built here because onResume has detached the previous
				// one and emptied the list.
				arrayList_final = new ArrayList<>(arrayList);
				adpt = new MyFileAdapter();
				file_list.setAdapter(adpt);
			}
			else
			{
				// start is read before addAll so the inserted range begins at the old size. With
				// 20 rows and a 20-row page, positions 20 to 39 are announced.
				int start = adpt.getItemCount();
				arrayList_final.addAll(arrayList);
				adpt.notifyItemRangeInserted(start , arrayList.size());
			}

			offset++;
			loading = true;
		}
		else if (arrayList_final.size() == 0)
		{
			text_message.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each resume throws away the loaded rows and starts again from page 0. The cleared list
		// sends the next response down the first-page branch, and the null adapter stops the old
		// one from binding the emptied list.
		arrayList_final.clear();
		offset = 0;
		file_list.setAdapter(null);
		callApi(false);
	}

	public void callApi(boolean is_loading)
	{
		WebAPIHelper webhelper = new WebAPIHelper(Constant.LoadPopularFile , this , is_loading);
		webhelper.callRequest("popular_videos.php?data=" + offset);
	}

	public class MyFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{

		int layoutResourceId;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewtype)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.homefragment_row , parent , false);
			RecyclerView.ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder main_holder , int position)
		{

			// Prefetch trigger. With 40 rows, binding position 20 requests the next page once.
			// loading stays false until that page arrives, so binding row 20 again does not repeat
			// the call. With fewer than 20 rows no position matches.
			if (position == getItemCount() - 20 && loading)
			{
				callApi(false);
				loading = false;
			}

			ViewHolder holder = (ViewHolder) main_holder;
			final FileDataContainer data = arrayList_final.get(position);
			holder.file_title.setText(data.file_name);
			holder.file_type.setText("File type: " + data.extension);

			// A tap adds HomeDetailFragment on top in rel_container2 and passes the row's
			// FileDataContainer under the key data. Because the transaction goes on the back
			// stack, Back removes it.
			holder.view.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();

					ft.setCustomAnimations(R.anim.slide_in , R.anim.slide_out);
					HomeDetailFragment newFragment = new HomeDetailFragment();
					bundle.putSerializable("data" , data);
					newFragment.setArguments(bundle);

					ft.add(R.id.rel_container2 , newFragment , "HomeDetailFragment");
					ft.addToBackStack(null);
					ft.commit();
				}
			});
			// A preview that passes GetOption.checkNotNull is loaded with options sized from
			// R.dimen.six. The launcher icon shows while the image loads and after a failure, and
			// the bitmap fades in over 450 ms.
			if (GetOption.checkNotNull(data.preview))
				imageLoader.displayImage(data.preview , holder.iv_file ,
						GetOption.getFullOption(getResources().getDimensionPixelSize(R.dimen.six)) , new SimpleImageLoadingListener()
						{

							@Override
							public void onLoadingStarted(String imageUri , View view)
							{
								holder.iv_file.setImageResource(R.drawable.ic_launcher);
							}

							@Override
							public void onLoadingFailed(String imageUri , View view , FailReason failReason)
							{
								holder.iv_file.setImageResource(R.drawable.ic_launcher);
							}

							@Override
							public void onLoadingComplete(String imageUri , View view , Bitmap loadedImage)
							{
								AlphaAnimation fadeImage = new AlphaAnimation(0 , 1);
								fadeImage.setDuration(450);
								fadeImage.setInterpolator(new DecelerateInterpolator());
								holder.iv_file.startAnimation(fadeImage);
							}
						});
			else
			{
				// A recycled view may still have a load queued for its previous row. Cancelling it
				// keeps that image from replacing the placeholder.
				imageLoader.cancelDisplayTask(holder.iv_file);
				holder.iv_file.setImageResource(R.drawable.ic_launcher);
			}

		}

		@Override
		public int getItemCount()
		{
			return arrayList_final.size();
		}
	}

	/**
	 * Looks up the row's child views once per inflated row; view is the row root, which takes the
	 * click listener.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView file_type , file_title;
		View view;
		ImageView iv_file;

		public ViewHolder(View v)
		{
			super(v);
			view = v;
			iv_file = (ImageView) v.findViewById(R.id.iv_file);
			file_title = (TextView) v.findViewById(R.id.file_title);
			file_type = (TextView) v.findViewById(R.id.file_type);
		}
	}

}
