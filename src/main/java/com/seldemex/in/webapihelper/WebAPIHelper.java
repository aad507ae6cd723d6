/*
 * Runs GET and POST requests against Constant.BasicUrl and hands the parsed replies back to the
 * screen that created the helper. Each constructor stores a request code, one fragment or activity
 * as the reply target, and whether to show a progress overlay. callRequest or callPostRequest then
 * sends the call, and the GET onSuccess picks the target's setResponse or setRating by the request
 * code. onStart shows a full-screen progress popup and dissmissDialog clears it. The shared retry
 * popup in Constant appears when there is no network or, for GET, after repeated failures.
 */
package com.seldemex.in.webapihelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotor.in.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.seldemex.in.CategoryListFragment;
import com.seldemex.in.ChooseCategoryFragment;
import com.seldemex.in.HomeDetailFragment;
import com.seldemex.in.HomeFragment;
import com.seldemex.in.MonthTopFragment;
import com.seldemex.in.MostDownloadedFragment;
import com.seldemex.in.MyTabActivity;
import com.seldemex.in.PopularFragment;
import com.seldemex.in.RecentFragment;
import com.seldemex.in.TodayTopFragment;
import com.seldemex.in.WeekTopFragment;
import com.seldemex.in.YesterdayTopFragment;
import com.seldemex.in.datacontainer.FileDataContainer;
import com.seldemex.in.datacontainer.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAPIHelper {

	LayoutInflater layoutInflater;
	/**
	 * Progress overlay for the current request; it is null when none exists and is set back to
	 * null by dissmissDialog.
	 */
	private PopupWindow popupWindow;
	/**
	 * Used to inflate popups, show toasts and read connectivity; it comes from the target's
	 * getActivity() at construction, so the target must be attached by then.
	 */
	Activity activity;
	/**
	 * Compared against the Constant codes in onSuccess and onStart to decide which target is
	 * called and which toast is shown.
	 */
	int requestNumber;
	/**
	 * Replaced by a new client on every call to callRequest or callPostRequest.
	 */
	AsyncHttpClient client;
	boolean loadingMessage = false;
	/**
	 * Automatic GET resends done by this helper. It is never reset, so the three-resend budget is
	 * shared by every callRequest on the same instance, including resends started from the retry
	 * popup.
	 */
	int Total_Count = 0;
	/**
	 * Only the target passed to the constructor is set and the others stay null, so the request
	 * code must match that constructor; onSuccess calls only the target its code selects.
	 */
	TodayTopFragment todaytopfragment;
	HomeFragment homeFragment;
	CategoryListFragment categoryListFragment;
	ChooseCategoryFragment chooseCategoryFragment;
	HomeDetailFragment homeDetailFragment;
	RecentFragment recentfragment;
	PopularFragment popularFragment;
	MostDownloadedFragment mostDownloadedFragment;
	MyTabActivity myTabActivity;

	YesterdayTopFragment yesterdaytopfragment;
	WeekTopFragment weektopfragment;
	MonthTopFragment monthTopFragment;

	/**
	 * Every constructor follows the same pattern: it stores the code, the single target and the
	 * overlay flag, and takes the activity from that target.
	 */
	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber, TodayTopFragment todaytopfragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.todaytopfragment = todaytopfragment;
		this.loadingMessage = loadingMessage;
		this.activity = todaytopfragment.getActivity();
	}


	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber, YesterdayTopFragment yesterdaytopfragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.yesterdaytopfragment= yesterdaytopfragment;
		this.loadingMessage = loadingMessage;
		this.activity = yesterdaytopfragment.getActivity();
	}
	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber, WeekTopFragment weektopfragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.weektopfragment = weektopfragment;
		this.loadingMessage = loadingMessage;
		this.activity = weektopfragment.getActivity();
	}
	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber, MonthTopFragment monthTopFragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.monthTopFragment= monthTopFragment;
		this.loadingMessage = loadingMessage;
		this.activity = monthTopFragment.getActivity();
	}
	
	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber, HomeFragment homeFragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.homeFragment = homeFragment;
		this.loadingMessage = loadingMessage;
		this.activity = homeFragment.getActivity();
	}
	
	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber, HomeDetailFragment homeDetailFragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.homeDetailFragment = homeDetailFragment;
		this.loadingMessage = loadingMessage;
		this.activity = homeDetailFragment.getActivity();
	}
	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber, CategoryListFragment categoryListFragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.categoryListFragment = categoryListFragment;
		this.loadingMessage = loadingMessage;
		this.activity = categoryListFragment.getActivity();
	}
	
	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber, ChooseCategoryFragment chooseCategoryFragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.chooseCategoryFragment = chooseCategoryFragment;
		this.loadingMessage = loadingMessage;
		this.activity = chooseCategoryFragment.getActivity();
	}

	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber, RecentFragment recentfragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.recentfragment = recentfragment;
		this.loadingMessage = loadingMessage;
		this.activity = recentfragment.getActivity();
	}
	
	/**
	 * Here the activity is both the reply target and the context; the check_version and
	 * call_Random replies go to it.
	 */
	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber,MyTabActivity activity, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.myTabActivity = activity;
		this.loadingMessage = loadingMessage;
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber,PopularFragment popularFragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.popularFragment = popularFragment;
		this.loadingMessage = loadingMessage;
		this.activity = popularFragment.getActivity();
	}

	@SuppressLint("NewApi")
	public WebAPIHelper(int requestNumber,MostDownloadedFragment mostDownloadedFragment, boolean loadingMessage) {
		this.requestNumber = requestNumber;
		this.mostDownloadedFragment = mostDownloadedFragment;
		this.loadingMessage = loadingMessage;
		this.activity = mostDownloadedFragment.getActivity();
	}
	/**
	 * Sends a GET to BasicUrl plus url with each space turned into %20 and no other encoding, so
	 * "list?name=a b" is sent as BasicUrl + "list?name=a%20b". With no active network it sends
	 * nothing, and onStart never runs, so no overlay appears; only the retry popup is scheduled.
	 */
	public void callRequest(final String url) {

		// A fresh client with a 30-second timeout is made for each call.
		client = new AsyncHttpClient();
		client.setTimeout(30000);
		if (isNetworkConnected()) {
			client.get(Constant.BasicUrl + url.replace(" ", "%20"), new AsyncHttpResponseHandler() {
				@Override
				 public void onStart() {
					// show dialog
					if (loadingMessage) {
						layoutInflater = (LayoutInflater) activity
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View popupView = layoutInflater.inflate(R.layout.dialog_progress, null);
						// A new overlay is built only when none is showing. During automatic
						// resends the first overlay stays up and is reused, and popupView inflated
						// above is then discarded.
						if (popupWindow == null || !popupWindow.isShowing()) {

							popupWindow = new PopupWindow(popupView,
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);

							popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
							// Tapping anywhere on the overlay hides it, but the request keeps
							// running.
							popupView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									
									dissmissDialog();
								}
							});
						}
					}
				}

				@Override
				public void onCancel() {
					dissmissDialog();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// called if failed: retry up to three times, then hide the progress dialog and offer a retry popup
					if (Constant.popupWindow_retry == null
							|| !Constant.popupWindow_retry.isShowing()) {
						// Trace: the first failure moves the count from 0 to 1 and resends, then 2
						// and 3. The next failure finds 3 and shows the retry popup, so a URL gets
						// up to four attempts before the user is asked.
						if (Total_Count < 3) {
							Total_Count++;
							// Recursive resend through a new client; onStart finds the overlay
							// still showing and leaves it.
							callRequest(url);
						} else {
							dissmissDialog();
							LayoutInflater layoutInflater = (LayoutInflater) activity.getBaseContext()
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
							final View popupView = layoutInflater.inflate(R.layout.popup_retry_screen, null);        
							Constant.popupWindow_retry = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
							// text_exit dismisses the popup and resends the same url; text_cancel
							// only dismisses it. Both set MyTabActivity.is_popup to true, which is
							// false while this popup is up.
							TextView text_exit=(TextView) popupView.findViewById(R.id.text_exit);
							text_exit.setOnClickListener(new OnClickListener() {


								@Override
								public void onClick(View v) {
									Constant.popupWindow_retry.dismiss();
									MyTabActivity.is_popup=true;
									callRequest(url);
								}
							});
							TextView text_cancel=(TextView) popupView.findViewById(R.id.text_cancel);
							text_cancel.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Constant.popupWindow_retry.dismiss();
									MyTabActivity.is_popup=true;
								}
							});
							Constant.popupWindow_retry.showAtLocation(popupView, Gravity.CENTER, 0, 0);
							MyTabActivity.is_popup=false;
						}
					} else {
						// A retry popup from this or another helper is already showing, so this
						// failure only clears the overlay and leaves the choice to that popup.
						dissmissDialog();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// called when response HTTP status is "200 OK"
					// progress Dialog Hide
					try {
						// List codes are parsed by getFileData and passed to the matching target's
						// setResponse. A code with no branch here gets no callback, and finally
						// still hides the overlay.
						if (requestNumber == Constant.LoadFile) {
							homeFragment.setResponse(requestNumber, getFileData(responseBody));
						} else if (requestNumber == Constant.LoadRecentFile) {
							recentfragment.setResponse(requestNumber, getFileData(responseBody));
						}else if (requestNumber == Constant.LoadMostDownload) {
							mostDownloadedFragment.setResponse(requestNumber, getFileData(responseBody));
						} else if (requestNumber == Constant.LoadPopularFile) {
							popularFragment.setResponse(requestNumber, getFileData(responseBody));

						}else if (requestNumber == Constant.LoadTodayFile) {
							todaytopfragment.setResponse(requestNumber, getFileData(responseBody));

						}else if (requestNumber == Constant.LoadYesterdayFile) {
							yesterdaytopfragment.setResponse(requestNumber, getFileData(responseBody));

						}else if (requestNumber == Constant.LoadWeekFile) {
							weektopfragment.setResponse(requestNumber, getFileData(responseBody));

						}else if (requestNumber == Constant.LoadMonthFile) {
							monthTopFragment.setResponse(requestNumber, getFileData(responseBody));

						}else if (requestNumber == Constant.GetRating) {
							// Only the first element of the array is read. optInt returns 0 for a
							// missing or non-numeric field, so absent counts arrive as 0 instead
							// of failing.
							JSONArray jArray = new JSONArray(new String(responseBody,"UTF-8"));
							JSONObject job = jArray.getJSONObject(0);
							homeDetailFragment.setRating(job.optInt("status"),job.optInt
									("total_like"),job.optInt("total_unlike"),job.optInt("rating"));

						}else if (requestNumber == Constant.check_version) {
							// getString and getInt throw on a missing key, so the catch below
							// prints the error and setCheckVersion is not called.
							JSONArray jArray = new JSONArray(new String(responseBody,"UTF-8"));
							JSONObject jobj = jArray.getJSONObject(0);

							myTabActivity.setCheckVersion(requestNumber, jobj.getString("apk"), jobj.getInt("version"));

						} else if (requestNumber == Constant.Choosecategory) {
							// The raw body is stored under the key "52", the code as text, and the
							// list fragment is told only when setPreference returns true.
							if(SecurePreferences.setPreference(String.valueOf(requestNumber),new String(responseBody,"UTF-8"),activity))
							{
								categoryListFragment.setResponse(requestNumber);
							}
						}else if (requestNumber == Constant.SimilarFile) {

							homeDetailFragment.setResponse(requestNumber, getFileData(responseBody));
						}  else if (requestNumber == Constant.call_Random){
							// Parsed the same way as getFileData except that the status field is
							// not read; the result goes to the tab activity.
							ArrayList<FileDataContainer> arr_list = new ArrayList<FileDataContainer>();

							JSONArray jArray = new JSONArray(new String(responseBody, "UTF-8"));
							for (int i = 0; i < jArray.length(); i++) {
								FileDataContainer data = new FileDataContainer();
								JSONObject Jobj = jArray.getJSONObject(i);

								data.id = Jobj.getString("id");
								data.file_name = Jobj.getString("file_name");
								data.extension = Jobj.getString("extension");
								data.url = Jobj.getString("url");
								data.preview = Jobj.getString("preview");
								data.size = Jobj.getString("size");
								data.category_name = Jobj.getString("category_name");
								data.download = Jobj.getString("download");
								arr_list.add(data);
							}
								myTabActivity.setResponse(requestNumber, arr_list);
						}else if (requestNumber == Constant.SetRatingStar) {
							// The raw UTF-8 body text is passed unparsed to setRating.
							homeDetailFragment.setRating(new String(responseBody,"UTF-8"));


						}

					}catch (Exception e){
						// Any parse or dispatch error is printed and dropped, and the target
						// receives no callback.
						System.out.println(e.toString());
					}finally {
						dissmissDialog();
					}
				}
				// Turns a UTF-8 JSON array of objects into FileDataContainer rows in array order;
				// an empty array gives an empty list. All nine fields are read with getString, so
				// one missing key throws JSONException and the whole list is lost.
				public ArrayList<FileDataContainer> getFileData(byte[] responseBody)throws JSONException, UnsupportedEncodingException{

					ArrayList<FileDataContainer> arr_list = new ArrayList<FileDataContainer>();
					JSONArray jArray = new JSONArray(new String(responseBody, "UTF-8"));

					for (int i = 0; i < jArray.length(); i++) {
						FileDataContainer data = new FileDataContainer();
						JSONObject Jobj = jArray.getJSONObject(i);

						data.status = Jobj.getString("status");
						data.id = Jobj.getString("id");
						data.file_name = Jobj.getString("file_name");
						data.extension = Jobj.getString("extension");
						data.url = Jobj.getString("url");
						data.preview = Jobj.getString("preview");
						data.size = Jobj.getString("size");
						data.category_name = Jobj.getString("category_name");
						data.download = Jobj.getString("download");
						arr_list.add(data);
					}
					return  arr_list;
				}
			});
		} else {
			// With no network, the retry popup is built only if none is showing, and Total_Count
			// is left unchanged.
			if(Constant.popupWindow_retry==null ||!Constant.popupWindow_retry.isShowing()){  
				LayoutInflater layoutInflater=(LayoutInflater)activity.getBaseContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				final View popupView = layoutInflater.inflate(R.layout.popup_retry_screen, null);        
				Constant.popupWindow_retry = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
				TextView text_exit=(TextView) popupView.findViewById(R.id.text_exit);
				text_exit.setOnClickListener(new OnClickListener() {


					@Override
					public void onClick(View v) {
						Constant.popupWindow_retry.dismiss();
						MyTabActivity.is_popup=true;
						callRequest(url);
					}
				});
				TextView text_cancel=(TextView) popupView.findViewById(R.id.text_cancel);
				text_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Constant.popupWindow_retry.dismiss();
						MyTabActivity.is_popup=true;
					}
				});
				// A Handler made with no arguments binds to the current thread's Looper, so
				// callRequest must run on a thread that has one, such as the main thread. The
				// popup is shown 500 ms later, and is_popup is cleared only then.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						Constant.popupWindow_retry.showAtLocation(popupView, Gravity.CENTER, 0, 0);
						MyTabActivity.is_popup=false;
					}
				}, 500);

			}
		}
	}

	/**
	 * Sends params as a POST to BasicUrl plus url with the same %20 rule. No automatic resends are
	 * made, and only the uploadvideo code shows anything beyond the overlay.
	 */
	public void callPostRequest(final String url, RequestParams params) {

		client = new AsyncHttpClient();
		client.setTimeout(30000);
		if (isNetworkConnected()) {
			client.post(Constant.BasicUrl + url.replace(" ", "%20"), params,
					new AsyncHttpResponseHandler() {

						@SuppressLint("NewApi")
						@Override
						public void onStart() {
							// show dialog
							if (loadingMessage) {
								layoutInflater = (LayoutInflater) activity
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								final View popupView = layoutInflater
										.inflate(R.layout.dialog_progress, null);
								if (popupWindow == null
										|| !popupWindow.isShowing()) {

									popupWindow = new PopupWindow(popupView,
											LayoutParams.MATCH_PARENT,
											LayoutParams.MATCH_PARENT);

									popupWindow.showAtLocation(popupView,
											Gravity.CENTER, 0, 0);
									popupView
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {

													dissmissDialog();
												}
											});
								}
							}
							// For uploadvideo a start toast is shown after the overlay, whatever
							// loadingMessage is.
							if(requestNumber==Constant.uploadvideo)
							{
								Toast.makeText(activity,"video uploading start",Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							try {
								// The body is never parsed; a success with any other code only
								// hides the overlay.
								if (requestNumber == Constant.uploadvideo)
								{
									Toast.makeText(activity, "Video Upload Success", Toast.LENGTH_SHORT).show();

								}
							} catch (Exception e) {
								System.out.println("Post APi Exception"+e.toString());
							} finally {
								dissmissDialog();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] responseBody, Throwable error) {
							// Every POST failure is printed without its status or error; the retry
							// popup is used only when there is no network.
							System.out.println("Video upload fail");
							// Hide Progress Dialog
							dissmissDialog();
						}
					});
		}else {
			if(Constant.popupWindow_retry==null ||!Constant.popupWindow_retry.isShowing()){
				LayoutInflater layoutInflater=(LayoutInflater)activity.getBaseContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View popupView = layoutInflater.inflate(R.layout.popup_retry_screen, null);
				Constant.popupWindow_retry = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				TextView text_exit=(TextView) popupView.findViewById(R.id.text_exit);
				text_exit.setOnClickListener(new OnClickListener() {


					@Override
					public void onClick(View v) {
						Constant.popupWindow_retry.dismiss();
						MyTabActivity.is_popup=true;
						// The retry sends the same params object again.
						callPostRequest(url, params);
					}
				});
				TextView text_cancel=(TextView) popupView.findViewById(R.id.text_cancel);
				text_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Constant.popupWindow_retry.dismiss();
						MyTabActivity.is_popup=true;
					}
				});
				// As in callRequest, the popup appears 500 ms later on this thread's Looper.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						Constant.popupWindow_retry.showAtLocation(popupView, Gravity.CENTER, 0, 0);
						MyTabActivity.is_popup=false;
					}
				}, 500);


			}
		}
	}

	/**
	 * Does nothing when no overlay exists, so it can be called from onCancel, onFailure, finally
	 * blocks and taps in any order. Any exception from dismiss still clears the field, so the next
	 * onStart builds a new overlay.
	 */
	@SuppressLint("NewApi")
	public void dissmissDialog() {
		try {
			if (popupWindow != null) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				popupWindow = null;

			}

		} catch (Exception e) {
			popupWindow = null;
		}
	}

	/**
	 * Only a null active network counts as offline; the state of the returned NetworkInfo and
	 * whether the server can be reached are not checked.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}

}
