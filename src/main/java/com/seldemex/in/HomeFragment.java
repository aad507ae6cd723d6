/*
 * Shows a paged list of files in a one- or two-column grid, either for one category or for a
 * global search, with a search panel that filters by text and file type. Each request is built in
 * callApi from offset, category_id and parameter. The reply arrives in setResponse, which either
 * attaches a new adapter or appends to arrayList_final, and then advances offset by one page. The
 * adapter asks for the next page while binding the row twenty from the end, guarded by loading. A
 * new search or refresh must reset offset and clear arrayList_final before calling callApi, so
 * that the reply is handled as a first page.
 */
package com.seldemex.in;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.seldemex.in.datacontainer.FileDataContainer;
import com.seldemex.in.webapihelper.Constant;
import com.seldemex.in.webapihelper.GetOption;
import com.seldemex.in.webapihelper.WebAPIHelper;

import java.util.ArrayList;

public class HomeFragment extends Fragment implements View.OnClickListener
{

	/**
	 * Shared loader; it is initialised with GetOption's configuration in onCreateView before any
	 * row binds an image.
	 */
	ImageLoader						imageLoader			= ImageLoader.getInstance();

	RecyclerViewCustom						file_list;

	/**
	 * Rows currently shown. The adapter reads this field on every call, so replacing it in
	 * setResponse changes what the adapter sees.
	 */
	ArrayList<FileDataContainer>	arrayList_final	= new ArrayList<FileDataContainer>();

	MyFileAdapter					adpt;

	/**
	 * Page index sent as data=. It counts non-empty replies since the last reset, not rows, so
	 * after two filled pages the next request sends data=2.
	 */
	int								offset				= 0;

	/**
	 * Becomes true after each non-empty page and false again once the next page is asked for, so
	 * binding rows never requests a page twice, nor more after an empty one.
	 */
	boolean							loading				= false;

	TextView						text_message;

	/**
	 * Extra query text appended to the request, such as "&search=..." and "&file=mp3", or the
	 * global search query taken from the arguments; empty means no filter.
	 */
	String							parameter			= "";
	/**
	 * Category sent with each non-global request; it is read from the arguments only when
	 * is_from_global is false.
	 */
	String							category_id			= "";

	GridLayoutManager gridLayoutManager;

	Spinner							filetype;
	ImageView						iv_search, iv_search_go, iv_refresh;

	EditText						et_search;

	RelativeLayout					rel_search_view;

	/**
	 * Chooses the endpoint in callApi: true uses global_search.php with parameter, false uses
	 * files_data.php with category_id.
	 */
	boolean is_from_global=false;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.home_fragment, container, false);
		final AdView adViewtop = (AdView) v.findViewById(R.id.adViewtop);
		final AdRequest adRequesttop = new AdRequest.Builder().build();
		adViewtop.loadAd(adRequesttop);
		// Back removes the fragment tagged "HomeFragment" with the reverse slide animation and
		// then pops the back stack, returning to the screen shown before it.
		v.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.back_slide_in, R.anim.back_slide_out);
				final HomeFragment oldTestFragment = (HomeFragment) getFragmentManager().findFragmentByTag(
						"HomeFragment");
				transaction.remove(oldTestFragment);
				transaction.commit();
				getFragmentManager().popBackStack();
			}
		});
		// Random hides the keyboard and search panel, drops any filter and hands off to the
		// activity's random request; this fragment's list is not reloaded here.
		v.findViewById(R.id.iv_random).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				parameter = "";
				rel_search_view.setVisibility(View.GONE);
				((MyTabActivity) getActivity()).callRandomApi();
			}
		});
		// Must run before the first reply binds rows, so that their images have a configured
		// loader.
		imageLoader.init(GetOption.getConfig(getActivity()));

		final Bundle bundle = getArguments();
		parameter = "";
		// Without arguments, category_id and parameter both stay empty, so the first request is
		// files_data.php?data=0&category=.
		if (bundle != null)
		{
			is_from_global = bundle.getBoolean("is_from_global", false);
			if(is_from_global==false){
			category_id = bundle.getString("category_id");
			}else{
				parameter=bundle.getString("parameter");
			}
		}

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

		rel_search_view = (RelativeLayout) v.findViewById(R.id.rel_search_view);

		// Position 0, "All Types", means no file filter; the text at positions 1 and 2 is sent
		// as-is after "&file=".
		final ArrayList<String> spinneritem = new ArrayList<String>();
		spinneritem.add("All Types");
		spinneritem.add("mp3");
		spinneritem.add("mp4");

		final ArrayAdapter<String> spin_adpt = new ArrayAdapter<String>(getActivity(), R.layout.simpledropdown, spinneritem);
		spin_adpt.setDropDownViewResource(R.layout.simpledropdown);

		filetype = (Spinner) v.findViewById(R.id.filetype);
		filetype.setAdapter(spin_adpt);

		iv_search = (ImageView) v.findViewById(R.id.iv_search);
		iv_search_go = (ImageView) v.findViewById(R.id.iv_search_go);
		et_search = (EditText) v.findViewById(R.id.et_search);
		iv_refresh = (ImageView) v.findViewById(R.id.iv_refresh);
		text_message = (TextView) v.findViewById(R.id.text_message);

		iv_search.setOnClickListener(this);
		iv_refresh.setOnClickListener(this);
		iv_search_go.setOnClickListener(this);
		// The first request runs only after the views are bound, since setResponse uses
		// text_message and file_list.
		callApi(true);
		// Get tracker.
		final Tracker t = ((Analytics) getActivity().getApplication()).getTracker();

		// Set screen name.
		t.setScreenName("Home Screen");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		return v;
	}

	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			// The search icon only toggles the panel; nothing is requested until the go button is
			// pressed.
			case R.id.iv_search:
				final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				if (rel_search_view.getVisibility() == View.VISIBLE)
				{
					rel_search_view.setVisibility(View.GONE);
				}
				else
				{
					rel_search_view.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.iv_refresh:
				final InputMethodManager keyboard1 = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				keyboard1.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				// Offset and list are cleared before the request so the reply is handled as a
				// first page and gets a new adapter. Search results keep the query they opened with.
				offset = 0;
				parameter = is_from_global ? getArguments().getString("parameter") : "";
				rel_search_view.setVisibility(View.GONE);
				arrayList_final.clear();
				callApi(true);
				break;

			case R.id.iv_search_go:
				// With no search text, only the file-type filter is applied, and none when "All Types"
				// is chosen.
				if (et_search.getText().toString().trim().equals(""))
				{
					parameter = "";
					if (filetype.getSelectedItemPosition() > 0)
					{
						// For example, choosing mp4 gives "&file=mp4".
						parameter = "&file=" + filetype.getSelectedItem();
					}
					offset = 0;
					rel_search_view.setVisibility(View.GONE);
					arrayList_final.clear();
					callApi(true);
				}
				else
				{
					final InputMethodManager keyboard2 = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					keyboard2.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
					offset = 0;
					// The search text is sent URL-encoded. The type filter follows it when one is
					// chosen.
					parameter = "&search=" + Uri.encode(et_search.getText().toString());
					if (filetype.getSelectedItemPosition() > 0)
					{
						// For example, the text "live set" with mp3 chosen gives
						// "&search=live%20set&file=mp3".
						parameter = "&search=" + Uri.encode(et_search.getText().toString()) + "&file=" + filetype.getSelectedItem();
					}
					rel_search_view.setVisibility(View.GONE);
					arrayList_final.clear();
					callApi(true);
				}
				break;

			default:
				break;
		}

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
			// An empty list marks a first page: the reply is copied into a new list and a new
			// adapter is attached, replacing any earlier one.
			if (arrayList_final.size() == 0)
			{
				arrayList_final = new ArrayList<FileDataContainer>(arrayList);
				adpt = new MyFileAdapter();
				file_list.setAdapter(adpt);
			}
			else
			{
				// Start is the old row count, so with 40 rows and a 20-row reply, rows 40 to 59
				// are reported as inserted.
				final int start = adpt.getItemCount();
				arrayList_final.addAll(arrayList);
				adpt.notifyItemRangeInserted(start, arrayList.size());
			}
			// Only a non-empty reply advances the page and sets loading again. After an empty
			// reply loading stays false, which stops further page requests.
			offset++;
			loading = true;
		}
		else
		{
			// An empty reply after earlier pages keeps the rows shown; only an empty first page
			// shows the no-data message.
			if (arrayList_final.size() == 0)
			{
				text_message.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Requests the next page of files.
	 *
	 * @param is_loading
	 */
	public void callApi(final boolean is_loading)
	{
		// Builds the relative request; for example, offset 2, category_id "7" and parameter
		// "&file=mp3" give files_data.php?data=2&category=7&file=mp3. is_loading goes to
		// WebAPIHelper unchanged: this class passes true for requests the user starts and false
		// for page requests made while scrolling.
		final WebAPIHelper webhelper = new WebAPIHelper(Constant.LoadFile, this, is_loading);
		if(is_from_global){
			webhelper.callRequest("global_search.php?data=" + offset + parameter);
		}
		else {
			webhelper.callRequest("files_data.php?data=" + offset + "&category=" + category_id + parameter);
		}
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

			// Load the next page when nearing the end of the list.
			if (position == getItemCount() - 20 && loading)
			{
				// Clearing loading right after the request stops a rebind of the same position
				// from asking again. With 60 rows, binding row 40 triggers it once. Lists of fewer
				// than 20 rows never reach this position and so never page further.
				callApi(false);
				loading = false;
			}

			final ViewHolder holder = (ViewHolder) main_holder;

			final FileDataContainer data = arrayList_final.get(position);
			holder.file_title.setText(data.file_name);
			holder.file_type.setText("File type: " + data.extension);
			// A tap opens HomeDetailFragment with this row's FileDataContainer under "data". It is
			// added on top in rel_container2 rather than replacing this list, and its back stack
			// entry lets Back remove it.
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

			// Rows without a preview get no image request and show the placeholder, which also
			// shows while loading and on failure; a loaded image fades in over 450 ms.
			if(GetOption.checkNotNull(data.preview)){

				imageLoader.displayImage(data.preview, holder.iv_file, GetOption.getOption(),new SimpleImageLoadingListener() {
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

		/**
		 * Whole row view, used as the tap target that opens details.
		 */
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
