/*
 * Shows the month's top files in a one- or two-column grid and pages through them as the user
 * scrolls. No request is made when the view is created. Instead onResume clears arrayList_final,
 * resets offset and detaches the adapter before calling callApi, so the list reloads from the
 * first page each time the fragment resumes. Replies reach setResponse, which attaches a new
 * adapter for a first page or appends later pages. The adapter asks for the next page when binding
 * the row twenty from the end while loading is set, and tapping a row opens that file's details on
 * top of the list.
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

public class MonthTopFragment extends Fragment
{

	ImageLoader					imageLoader			= ImageLoader.getInstance();

	RecyclerViewCustom							file_list;

	/**
	 * Rows currently shown; the adapter reads this field on every call, so replacing it in
	 * setResponse changes what the adapter sees.
	 */
	ArrayList<FileDataContainer>	arrayList_final	= new ArrayList<FileDataContainer>();

	MyFileAdapter				adpt;

	/**
	 * Page index sent as data=. It grows by one per non-empty reply and is reset to 0 in onResume.
	 */
	int							offset				= 0;

	/**
	 * Set after each non-empty reply and cleared once the adapter requests the next page, so each
	 * page is asked for at most once and none after an empty reply.
	 */
	boolean						loading				= false;

	TextView					text_message;

	String						category_id			= "";

	GridLayoutManager gridLayoutManager;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.popular_fragment, container, false);

		// Must be bound here, because onCreateView runs before onResume sends the first request
		// and setResponse uses this view.
		text_message = (TextView) v.findViewById(R.id.text_message);

		imageLoader.init(GetOption.getConfig(getActivity()));

		file_list = (RecyclerViewCustom) v.findViewById(R.id.file_list);

		// Tablets get two columns and phones one; both keep a fixed-size list.
		if(((MyTabActivity)getActivity()).isTablet(getActivity())){
			gridLayoutManager = new GridLayoutManager(getActivity(), 2);
			file_list.setLayoutManager(gridLayoutManager);
			file_list.setHasFixedSize(true);
		}else{
			gridLayoutManager= new GridLayoutManager(getActivity(), 1);
			file_list.setLayoutManager(gridLayoutManager);
			file_list.setHasFixedSize(true);
		}



		// Get tracker.
		final Tracker t = ((Analytics) getActivity().getApplication()).getTracker();

		// Set screen name.
		t.setScreenName("MonthTop Vidio Screen");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		return v;
	}

	/**
	 * Sets response.
	 *
	 * @param requestNumber the request number
	 * @param arrayList     the array list
	 */
	public void setResponse(final int requestNumber, final ArrayList<FileDataContainer> arrayList)
	{
		// Hidden first, so that a later empty reply shows the message only when nothing has been
		// loaded.
		text_message.setVisibility(View.GONE);
		if (arrayList.size() > 0)
		{
			// An empty list marks a first page, as after onResume: the reply is copied into a new
			// list and a new adapter is attached.
			if (arrayList_final.size() == 0)
			{
				arrayList_final = new ArrayList<FileDataContainer>(arrayList);
				adpt = new MyFileAdapter();
				file_list.setAdapter(adpt);
			}
			else
			{
				// With 40 rows and a 20-row reply, rows 40 to 59 are reported as inserted.
				final int start = adpt.getItemCount();
				arrayList_final.addAll(arrayList);
				adpt.notifyItemRangeInserted(start, arrayList.size());
			}
			// Only a non-empty reply advances the page and sets loading again; after an empty
			// reply no further pages are requested.
			offset++;
			loading = true;
		}
		else
		{
			if (arrayList_final.size() == 0)
			{
				text_message.setVisibility(View.VISIBLE);
			}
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
		// Clearing the list and detaching the adapter together keep stale rows off screen until
		// the reply arrives, and make that reply take the first-page path in setResponse; offset 0
		// restarts at the first page.
		arrayList_final.clear();
		offset = 0;
		file_list.setAdapter(null);
		callApi(false);
	}

	/**
	 * Requests the month's top files.
	 *
	 * @param is_loading
	 */
	public void callApi(final boolean is_loading)
	{
		// is_loading goes to WebAPIHelper unchanged; this class only ever passes false.
		final WebAPIHelper webhelper = new WebAPIHelper(Constant.LoadMonthFile, this, is_loading);
		// With offset 0 this requests "months_top.php?data=0".
		webhelper.callRequest("months_top.php?data=" + offset );
	}

	/**
	 * The type My file adapter.
	 */
	public class MyFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{

		int layoutResourceId;

		@Override
		public int getItemCount()
		{
			return arrayList_final.size();
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder main_holder, final int position)
		{

			// Binding the row twenty from the end, such as row 30 of 50, requests the next page
			// once, since loading is cleared right away. Lists of fewer than 20 rows never page
			// further.
			if (position == getItemCount() - 20 && loading)
			{
				callApi(false);
				loading = false;
			}
			final ViewHolder holder = (ViewHolder) main_holder;

			final FileDataContainer data = arrayList_final.get(position);
			holder.file_title.setText(data.file_name);
			holder.file_type.setText("File type: " + data.extension);

			// A tap opens HomeDetailFragment with this row's data under "data", added on top in
			// rel_container2 and put on the back stack so that Back removes it.
			holder.view.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {

					final FragmentTransaction ft = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();

					ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
					HomeDetailFragment newFragment = new HomeDetailFragment();


					bundle.putSerializable("data",data);
					newFragment.setArguments(bundle);

					ft.add(R.id.rel_container2, newFragment, "HomeDetailFragment");
					// Add the fragment to the activity, pushing this transaction
					// on to the back stack.
					ft.addToBackStack(null);

					// Commit the transaction
					ft.commit();
				}
			});

			if(GetOption.checkNotNull(data.preview)){

				// Same placeholder and 450 ms fade as elsewhere; the display options are built
				// from R.dimen.six converted to pixels.
				imageLoader.displayImage(data.preview, holder.iv_file, GetOption.getFullOption(getResources().getDimensionPixelSize(R.dimen.six)),new SimpleImageLoadingListener() {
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
				// Holders are recycled, so a load started for an earlier row could otherwise
				// finish into this row's image.
				imageLoader.cancelDisplayTask(holder.iv_file);
				holder.iv_file.setImageResource(R.drawable.ic_launcher);
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewtype)
		{

			// Every row uses the same layout; viewtype is ignored.
			final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.homefragment_row, parent, false);
			final RecyclerView.ViewHolder vh = new ViewHolder(v);
			return vh;
		}
	}

	/**
	 * The type View holder.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
	{

		View view;

		/**
		 * The Iv file.
		 */
		ImageView	iv_file;

		/**
		 * The File title.
		 */
		TextView		file_title;

		/**
		 * The File type.
		 */
		TextView		file_type;

		/**
		 * Instantiates a new View holder.
		 *
		 * @param v the v
		 */
		public ViewHolder(final View v)
		{
			// Looks up the three row views once per holder, so binding only sets their content.
			super(v);
			view=v;
			iv_file = (ImageView) v.findViewById(R.id.iv_file);
			file_title = (TextView) v.findViewById(R.id.file_title);
			file_type = (TextView) v.findViewById(R.id.file_type);

		}
	}

}
