/*
 * Runs the app's main screen. It has a pager with eight listing tabs, a left grid drawer menu, a
 * right-side category panel, a search bar, and full-screen popups for exit, updates and cache
 * clearing. onCreate wires the views, ads, GCM registration, the version request and the
 * accelerometer, and handles any launch intent. Screens open as fragments added to rel_container
 * or rel_container2 with back-stack entries, and onBackPressed unwinds panel, popup, drawer and
 * back stack in that order. Network replies come back through the public methods setResponse,
 * setResponseCategory and setCheckVersion. These share the parameter, loading, popupWindow and
 * currentversion fields and the static is_popup gate.
 */
package com.seldemex.in;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.galrotor.in.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.seldemex.in.datacontainer.CategoryDataContainer;
import com.seldemex.in.datacontainer.FileDataContainer;
import com.seldemex.in.datacontainer.SecurePreferences;
import com.seldemex.in.option.FilePathhelper;
import com.seldemex.in.providers.downloads.Constants;
import com.seldemex.in.providers.downloads.DownloadManager;
import com.seldemex.in.providers.downloads.DownloadService;
import com.seldemex.in.webapihelper.Constant;
import com.seldemex.in.webapihelper.GetOption;
import com.seldemex.in.webapihelper.WebAPIHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTabActivity extends FragmentActivity implements OnClickListener,SensorEventListener{
	CustomPagerAdapter mCustomPagerAdapter;
	ViewPager mViewPager;
	PagerSlidingTabStrip tabs;
	Context context;

	/**
	 * Gate for onBackPressed, which does nothing while it is false. Drawer case 3 sets it false
	 * when its info popup shows. The popup's OK button and every back-stack change set it true
	 * again.
	 */
	public static boolean is_popup = true;
	/**
	 * Keys in the "gcm" shared preferences holding the registration id and the version code it was
	 * stored under.
	 */
	String PROPERTY_REG_ID = "registration_id";
	String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code passed to the Play Services error dialog in checkPlayServices.
	 */
	int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	String regid;

	public InterstitialAd mInterstitialAd;
	ImageView iv_drawer,iv_search,iv_search_go;
	
	EditText et_search;
	RelativeLayout rel_right_side,rel_search_view;
	ListView lv_right_side;
	MyAdapterGrid leftadapter;
	Spinner filetype;
	DrawerLayout drawer;
	
	/**
	 * Smoothed shake measure built in onSensorChanged; it decays by 0.9 each reading and grows
	 * with sudden changes in acceleration magnitude.
	 */
	private float mAccel; 
    private float mAccelCurrent; 
    private float mAccelLast;
	
	RecyclerView navList;
	/**
	 * Query fragment sent with a global search, for example "&search=funny%20cat&file=mp3". The
	 * refresh and random buttons reset it to "".
	 */
	String parameter = "";
	
	/**
	 * Reset to -1 when back press pops the last back-stack entry.
	 */
	int currenttab=-1;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared by the exit, update and clear-cache popups. Each new popup overwrites this reference,
	 * so the dismiss handlers and onDestroy act on whichever popup was assigned last.
	 */
	PopupWindow popupWindow;
	
	/**
	 * True while no shake-triggered random request is waiting. onSensorChanged clears it when it
	 * fires a request and setResponse sets it again, so one shake causes at most one request until
	 * a reply arrives.
	 */
	boolean loading = true;
	/**
	 * Version number reported by the server, stored by setCheckVersion and compared with the
	 * installed version code by the drawer's "Check Update" entry.
	 */
	int currentversion = 0;
	boolean is_finish = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers the accelerometer at the fastest rate on every resume; onPause unregisters it
		// so no readings arrive while paused.
		sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		// Reattaches the pager adapter on each resume. The tab strip is bound only once, guarded
		// by isAdapterset. A page limit of 8 keeps all eight tabs alive, and page 1 ("Latest
		// Update") is selected each time.
		if(mViewPager!=null && mCustomPagerAdapter != null){
			mViewPager.setAdapter(mCustomPagerAdapter);
			if(!isAdapterset){
				isAdapterset = true;
				tabs.setViewPager(mViewPager);
			}
			mViewPager.setOffscreenPageLimit(8);
			mViewPager.setCurrentItem(1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorMgr.unregisterListener(this);
	}
	
	/**
	 * Request code for the video picker opened by drawer action 12 and matched in
	 * onActivityResult.
	 */
	int REQUEST_TAKE_GALLERY_VIDEO = 150;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the video picker is handled; cancelled picks and other
		// request codes are ignored apart from the super call.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_TAKE_GALLERY_VIDEO){
			Uri selectedImageUri = data.getData();
			// Turns the returned content Uri into a file path. A null path skips the upload and
			// only prints the path.
			String selectedImagePath = FilePathhelper.getPath(this, selectedImageUri);

			if(selectedImagePath!=null){
				// Reads the whole file into memory in 1024-byte chunks before the upload, so a 40
				// MB video becomes a 40 MB byte array.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					FileInputStream fis = new FileInputStream(new File(selectedImagePath));
					byte[] buf = new byte[1024];
					int n;
					while (-1 != (n = fis.read(buf)))
						baos.write(buf, 0, n);
					fis.close();
					byte[] videoBytes = baos.toByteArray();
					RequestParams requestParams = new RequestParams();
					// The part is named "video" and the file name is "test" plus the current
					// millisecond time plus ".mp4", so each upload gets a different name.
					requestParams.put("video", new ByteArrayInputStream(videoBytes),"test"+System.currentTimeMillis()+".mp4");
					// Posts the bytes to video_mail_send.php under request number
					// Constant.uploadvideo; any failure while reading is logged and no request is
					// made.
					new WebAPIHelper(Constant.uploadvideo,MyTabActivity.this,false).callPostRequest("video_mail_send.php", requestParams);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("VIDEO_UPLOAD_EXCEPTION", "Video upload not start exception");
				}
			}
			else
			{
				System.out.println("Upload Video path="+selectedImagePath);
			}
		}
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		callVideo(intent);
		callDownloadFragment(intent);
	}
	/**
	 * Screens classified as large or bigger by the configuration's size bits count as tablets.
	 */
	public boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;  
	}
	
	/**
	 * Opens a detail screen from the JSON in the "value" extra. Every one of the nine keys must be
	 * present: getString throws on a missing key, and a missing extra makes the JSONObject
	 * constructor throw. Both cases end in the catch with no fragment added. On success the detail
	 * fragment is added over content in rel_container2, and the extra is removed so a later call
	 * with the same intent does nothing.
	 */
	private void callVideo(Intent intent){
		if(intent.getExtras()!=null){
			try{
				FileDataContainer data = new FileDataContainer();
				JSONObject Jobj = new JSONObject(intent.getExtras().getString("value"));
				data.status = Jobj.getString("status");
				data.id = Jobj.getString("id");
				data.file_name = Jobj.getString("file_name");
				data.extension = Jobj.getString("extension");
				data.url = Jobj.getString("url");
				data.preview = Jobj.getString("preview");
				data.size = Jobj.getString("size");
				data.category_name = Jobj.getString("category_name");
				data.download = Jobj.getString("download");
				
				FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
		    	Bundle bundle = new Bundle();
		    	ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
		    	HomeDetailFragment newFragment = new HomeDetailFragment();
				bundle.putSerializable("data", data);
		    	newFragment.setArguments(bundle);
		    	ft.add(R.id.rel_container2, newFragment, "HomeDetailFragment");
		    	ft.addToBackStack(null);
		    	ft.commit();
		    	intent.removeExtra("value");
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the downloads screen when the "downloadnotification" extra equals "click". Without
	 * extras or without that key, the chained calls throw NullPointerException, which the empty
	 * catch swallows, so nothing happens. The back stack is cleared first so downloads is the only
	 * entry.
	 */
	private void callDownloadFragment(Intent intent){
		try{
			if(intent!=null && intent.getExtras().getString("downloadnotification").equals("click")){
				clearBackStack();
				FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
				DownlaodFragment newFragment = new DownlaodFragment();
				ft.add(R.id.rel_container, newFragment,"DownlaodFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		}catch (Exception e) {
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabscreen);
		
		// Reports a screen view through the application's analytics tracker.
		Tracker t = ((Analytics) getApplication()).getTracker();
		t.setScreenName("Video Detail Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Loads the top and bottom banner ads with plain requests.
		AdView adViewtop = (AdView)this.findViewById(R.id.adViewtop);
		AdRequest adRequesttop = new AdRequest.Builder().build();
		adViewtop.loadAd(adRequesttop);
		AdView adViewbottom = (AdView)this.findViewById(R.id.adViewbottom);
		AdRequest adRequestbottom = new AdRequest.Builder().build();
		adViewbottom.loadAd(adRequestbottom);
		
		// The interstitial is loaded at once and again after every close, so an ad is normally
		// ready for the next show.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getResources().getString(R.string.intertial_ad_unit_id));
		requestNewInterstitial();
		mInterstitialAd.setAdListener(new AdListener() {
		    @Override
		    public void onAdClosed() {
		        super.onAdClosed();
		        requestNewInterstitial();
		    }
		});
		
		// The image loader must be initialised before RightSideAdapter calls displayImage.
		imageLoader.init(GetOption.getConfig(this));
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		lv_right_side = (ListView) findViewById(R.id.lv_right_side);
		rel_right_side = (RelativeLayout) findViewById(R.id.rel_right_side);
		// A transparent scrim leaves the content undimmed while the drawer is open.
		drawer.setScrimColor(Color.TRANSPARENT);
		
		 sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			// Handles the launch intent the same way onNewIntent handles later ones.
			callVideo(getIntent());
			callDownloadFragment(getIntent());
			// The third argument is the action id passed to leftDrawerClick, not the list
			// position; "Upload video" is fourth in the list but has id 12.
			ArrayList<Rightside> menu_list = new ArrayList<Rightside>();
			menu_list.add(new Rightside("Home",R.drawable.action_home, 0));
			menu_list.add(new Rightside("Downloads",R.drawable.action_download, 1));
			menu_list.add(new Rightside("My favorite",R.drawable.action_favourite, 2));
			menu_list.add(new Rightside("Upload video",R.drawable.action_updates, 12));
			menu_list.add(new Rightside("Notifications",R.drawable.notification_icon, 11));
			menu_list.add(new Rightside("Check Update",R.drawable.action_updatesapp, 3));
			menu_list.add(new Rightside("Invite friends",R.drawable.action_invitefriends, 6));
			menu_list.add(new Rightside("Feedback",R.drawable.action_feedback, 7));
			menu_list.add(new Rightside("Setting",R.drawable.action_setting, 8));
			menu_list.add(new Rightside("Clear Cache",R.drawable.action_clearcache, 9));
			menu_list.add(new Rightside("About",R.drawable.action_aboutapp, 5));
			menu_list.add(new Rightside("Exit",R.drawable.action_exit, 10));
			
			// Three-column grid: the header at position 0 spans all three columns and each menu
			// entry spans one, so the twelve entries form four rows of three under the header.
			GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
			navList = (RecyclerView) findViewById(R.id.left_drawer);
			navList.setHasFixedSize(true);
			
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					switch(leftadapter.getItemViewType(position)){
						case 0:
							return 3;
						case 1:
							return 1;
						default:
							return -1;
					}
				}
			});
			// The span lookup reads leftadapter only during layout, and by then the adapter is
			// assigned on the next line.
			navList.setLayoutManager(gridLayoutManager);
			leftadapter = new MyAdapterGrid(menu_list);
			navList.setAdapter(leftadapter);
			Sensor accelerometer = sensorMgr .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        sensorMgr.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
		
		// Copies the stored "Max_Count" preference, or 6 if none is stored, into the static
		// Constants.MAX_COUNT.
		Constants.MAX_COUNT = SecurePreferences.getPreferenceInt("Max_Count", 6, this);
		// Created here but attached to the pager in onResume.
		mCustomPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(),this);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		
		iv_drawer =(ImageView) findViewById(R.id.iv_drawer);
		// The application context is used for GCM, preferences and the exit call.
		context = getApplicationContext();
		// Registration runs only when Play Services is usable and a network is connected. An empty
		// stored id (none saved, or saved under another version code) starts Getid in the
		// background; otherwise the stored id is published at once.
		if (checkPlayServices() && isOnline()) {
			gcm = GoogleCloudMessaging.getInstance(context);
			regid = getRegistrationId(context);
			if (regid.equals("")) {
				Getid g = new Getid();
				g.execute("");
			} else {
				sendRegistrationIdToBackend();
			}
		}
		
		iv_drawer.setOnClickListener(this);
		// On API 21 and later the status bar is drawn by the window and coloured with the
		// background colour.
		if(Build.VERSION.SDK_INT>=21){
		    Window window = getWindow();
		    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    window.setStatusBarColor(getResources().getColor(R.color.background));
		}
		
		// On every back-stack change, back handling is enabled again and the soft keyboard is
		// hidden if any view has focus.
		getSupportFragmentManager().addOnBackStackChangedListener(
			    new FragmentManager.OnBackStackChangedListener() {
			        @Override
			        public void onBackStackChanged() {
			        	is_popup = true;
			        	View focus = getCurrentFocus();

			    		if(focus!=null){
			    			InputMethodManager keyboard = (InputMethodManager)
			    					getSystemService(Context.INPUT_METHOD_SERVICE);
			    			keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			    		}
			        }
			    }
		);
		
		
		et_search = (EditText) findViewById(R.id.et_search);
		rel_search_view =(RelativeLayout) findViewById(R.id.rel_search_view);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_search_go = (ImageView) findViewById(R.id.iv_search_go);
		// Tapping the right-side panel itself hides it.
		rel_right_side.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rel_right_side.setVisibility(View.GONE);
			}
		});
		// Hides the category panel and the keyboard, then toggles the search bar between shown and
		// hidden.
		iv_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rel_right_side.setVisibility(View.GONE);
				InputMethodManager keyboard = (InputMethodManager)
    					getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(rel_search_view.getWindowToken(), 0);
				if(rel_search_view.getVisibility()==View.VISIBLE){
					rel_search_view.setVisibility(View.GONE);
				}else
				{
					rel_search_view.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		
		
		iv_search_go.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Text that is empty after trimming is rejected with a toast, and no search
				// starts.
				if(et_search.getText().toString().trim().equals("")){
					Toast.makeText(MyTabActivity.this, "search text must not empty", Toast.LENGTH_LONG).show();
				}else
				{
					InputMethodManager keyboard = (InputMethodManager)
	    					getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
					
					// The search text is URL-encoded, for example "funny cat" becomes
					// "&search=funny%20cat". Spinner position 0 ("All Types") adds no file filter;
					// any other position appends the plain item, giving
					// "&search=funny%20cat&file=mp3".
					parameter = "&search="+Uri.encode(et_search.getText().toString());    //Passing parameter in search object
	    			if(filetype.getSelectedItemPosition()>0){
	    				parameter = "&search="+Uri.encode(et_search.getText().toString())+"&file="+filetype.getSelectedItem();
	    			}
	    			rel_search_view.setVisibility(View.GONE);
	    			FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
			    	ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
			    	// Results open as a HomeFragment flagged is_from_global, added over
			    	// rel_container with a back-stack entry, so back returns to the tabs.
			    	HomeFragment newFragment=new HomeFragment();
	    			Bundle bundle = new Bundle();
	    			bundle.putString("parameter",parameter);
					bundle.putBoolean("is_from_global", true);
					newFragment.setArguments(bundle);
	    			ft.add(R.id.rel_container, newFragment,"HomeFragment");
					ft.addToBackStack(null);
					ft.commit();
					
				}
			}
		});
		
		// Position 0 must stay "All Types", because the search handler treats position 0 as no
		// file filter.
		ArrayList<String> spinneritem = new ArrayList<>();
		spinneritem.add("All Types");
		spinneritem.add("mp3");
		spinneritem.add("mp4");
		
		ArrayAdapter<String> spin_adpt = new ArrayAdapter<String>(this,R.layout.simpledropdown, spinneritem);
		spin_adpt.setDropDownViewResource(R.layout.simpledropdown);
		filetype = (Spinner) findViewById(R.id.filetype);
		filetype.setAdapter(spin_adpt);
		
		// Clears the search, then builds a fresh pager adapter. The old adapter is detached before
		// the new one is attached, and the previously shown tab index is restored.
		findViewById(R.id.iv_refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InputMethodManager keyboard = (InputMethodManager)
    					getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				parameter = "";
				rel_search_view.setVisibility(View.GONE);
				int pos = mViewPager.getCurrentItem();
				mCustomPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(),MyTabActivity.this);
				mViewPager.setAdapter(null);
				mViewPager.setAdapter(mCustomPagerAdapter);
				mViewPager.setOffscreenPageLimit(8);
				mViewPager.setCurrentItem(pos);
				
			}
		});
		
		// Clears the search and asks for a random item through callRandomApi.
		findViewById(R.id.iv_random).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				InputMethodManager keyboard = (InputMethodManager)
    					getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				parameter = "";
				rel_search_view.setVisibility(View.GONE);
				callRandomApi();
			}
		});
		
		// Requests getversion.php at start-up under request number Constant.check_version.
		WebAPIHelper webhelper = new WebAPIHelper(Constant.check_version,MyTabActivity.this,false);
		webhelper.callRequest("getversion.php");
		
		// Rotates the drawer icon to 90 degrees on the first slide step that opens and back to 0
		// on the first step that closes. flag makes each rotation happen once per direction, and
		// last holds the previous offset. For offsets 0.1, 0.4, 0.2: the step to 0.1 rotates to
		// 90, 0.4 changes nothing, and 0.2 rotates back to 0.
		drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			private float last = 0;
			boolean flag = true;
			
			@Override
			public void onDrawerStateChanged(int arg0) {
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				boolean opening = slideOffset > last;
		        boolean closing = slideOffset < last;
		        if (opening) {
		            if (flag){
		            	flag = false;
		            	iv_drawer.setRotation(90);
		            }
		        } else if (closing) {
		            	if (!flag){
		            		iv_drawer.setRotation(0);
		            		flag = true;
		            	}
		        } else {
		            Log.i("Drawer", "doing nothing");
		        }
		        last = slideOffset;
			}
			
			@Override
			public void onDrawerOpened(View arg0) {
			}
			
			@Override
			public void onDrawerClosed(View arg0) {
			}
		});
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInterstitialAd.isLoaded();
			}
		}, 5000);
	}
	
	/**
	 * Requests random_data.php under request number Constant.call_Random; the shake handler makes
	 * the same request.
	 */
	public void callRandomApi(){
		WebAPIHelper webhelper = new WebAPIHelper(Constant.call_Random,MyTabActivity.this,true);
		webhelper.callRequest("random_data.php");
	}
	
	/**
	 * Builds a new plain ad request for every load.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}
	
	/**
	 * Builds the category tree for the right-side panel from a JSON array cached in
	 * SecurePreferences under the key String.valueOf(requestNumber). Entries whose "files" count
	 * is 0 or not a number are dropped. Entries with parents "0" become top-level; the rest are
	 * attached as children or grandchildren by id. An empty or unparsable cache leaves the panel
	 * empty. A missing key in one entry ends the parse loop there, keeping only the entries
	 * already read.
	 */
	public void setResponseCategory(int requestNumber){
		ArrayList<CategoryDataContainer> final_list = new ArrayList<>();
		ArrayList<CategoryDataContainer> temp = new ArrayList<>();
		ArrayList<CategoryDataContainer> arr_list = new ArrayList<>();
		try{
			JSONArray jArray = new JSONArray(SecurePreferences.getPreference(String.valueOf(requestNumber),"",MyTabActivity.this));
			for(int i=0;i<jArray.length();i++){
				CategoryDataContainer data = new CategoryDataContainer();
				JSONObject Jobj = jArray.getJSONObject(i);
				data.id =  Jobj.getString("id");
				data.category_name =  Jobj.getString("category_name");
				data.parents =  Jobj.getString("parents");
				data.preview = Jobj.getString("preview");
				data.files = Jobj.getString("files");
				data.ord = Jobj.optInt("ord");
				try{
					if(Integer.parseInt(data.files)>0){
						if(data.parents.equals("0")){
							final_list.add(data);
						}else
						{
							temp.add(data);
						}
					}
				}catch (Exception e) {
				}
			}
		}catch (Exception e) {
		}
		// Second level: each remaining entry joins the first top-level entry whose id equals its
		// parents value. Entries with no such parent wait in arr_list for the third-level pass.
		for(int i=0;i<temp.size();i++){
			boolean flag = false;
			for(int j=0;j<final_list.size();j++){
				if(final_list.get(j).id.equals(temp.get(i).parents)){
					final_list.get(j).child_list.add(temp.get(i));
					flag = true;
					break;
				}
			}
			if(!flag){
				arr_list.add(temp.get(i));
			}
		}
		
		// Third level: each waiting entry is attached under a matching child, and break ends the
		// search only within the current top-level entry. Example: A(id 1, parents 0), B(id 5,
		// parents 1), C(id 9, parents 5), D(id 7, parents 3). A is top-level, B becomes A's child,
		// C becomes B's child, and D matches nothing and is dropped.
		for(int i=0;i<arr_list.size();i++){
			for(int j=0;j<final_list.size();j++){
				for(int k=0;k<final_list.get(j).child_list.size();k++){
					if(final_list.get(j).child_list.get(k).id.equals(arr_list.get(i).parents)){
						final_list.get(j).child_list.get(k).child_list.add(arr_list.get(i));
						break;
					}
				}
			}
		}
		// RightSideAdapter sorts the top-level entries by ord before they are shown.
		lv_right_side.setAdapter(new RightSideAdapter(MyTabActivity.this, R.layout.rightside_row, final_list));
	}
	
	/**
	 * Reads the entry count once, then pops each index's entry inclusively. popBackStack only
	 * queues the pop, so getBackStackEntryAt still sees the full stack during the loop, and
	 * popping entry 0 inclusive already removes every entry above it.
	 */
	public void clearBackStack(){
		int backStackEntryCount= getSupportFragmentManager().getBackStackEntryCount();
		if (backStackEntryCount > 0) {
	         for (int i = 0; i < backStackEntryCount; i++) {
	            FragmentManager.BackStackEntry first = getSupportFragmentManager().getBackStackEntryAt(i);
				getSupportFragmentManager().popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	         }
	     }
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored while is_popup is false. Otherwise the first open item is
		// closed, checked in this order: right-side panel, popup, drawer. Only when none is open
		// does the back stack change.
		if(is_popup){
			if(rel_right_side.getVisibility()==View.VISIBLE){
				rel_right_side.setVisibility(View.GONE);
			}
			else if(popupWindow!=null && popupWindow.isShowing()){
				popupWindow.dismiss();
			}
			else if (drawer.isDrawerOpen(Gravity.START)) {
				drawer.closeDrawers();
			}
			else
			{
				// With an empty back stack, a full-screen exit confirmation is shown instead of
				// leaving; its exit button finishes the activity and calls
				// ExitActivity.exitApplication.
				if(getSupportFragmentManager().getBackStackEntryCount()==0){
			    	 LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 View popupView = inflater.inflate(R.layout.exit_popup, null); 
					 
					 popupView.findViewById(R.id.text_exit).setOnClickListener(new OnClickListener() {
						 @Override
						 public void onClick(View v) {
							finish();
							ExitActivity.exitApplication(context);
						 }
					 });
					 popupView.findViewById(R.id.text_cancel).setOnClickListener(new OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 popupWindow.dismiss();
						 }
					 });
					 popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					 popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
			     }else{
			    	 // Popping the last entry returns to the tabs, so currenttab is reset to -1
			    	 // first.
			    	 if(getSupportFragmentManager().getBackStackEntryCount()==1){
			    		 currenttab = -1;
		    		 }
		        	getSupportFragmentManager().popBackStack();
			     }
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a showing popup so its window does not outlive the activity.
		if(popupWindow!=null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Returns true only for SUCCESS. For errors the user can resolve, a Play Services dialog is
	 * shown; any failure means no GCM registration this launch.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Stores the id together with the current version code, so getRegistrationId can discard it
	 * after an app update.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Returns "" when no id is stored or when the stored version code differs from the installed
	 * one. The Integer.MIN_VALUE default means a missing version never matches, even when
	 * getAppVersion falls back to 0.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.equals("")) {
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// Yields 0 when the package lookup fails.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private SharedPreferences getGcmPreferences(Context context) {

		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}
	/**
	 * Only copies regid into the static Constant.device_id; no request is made here.
	 */
	private void sendRegistrationIdToBackend() {
		Constant.device_id = regid;   //getting device id from google cloud messaging
	}
	
	/**
	 * True only when an active network exists and reports itself available and connected; with no
	 * active network netInfo is null and the result is false.
	 */
	public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting() && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }
	
	@Override
	public void onClick(View v) {
		// Only the drawer icon is routed here; other views have their own listeners.
		switch (v.getId()) {
		case R.id.iv_drawer:
			drawerToogle();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Opens the drawer when closed and closes all drawers when open.
	 */
	public void drawerToogle(){
		 if (drawer.isDrawerOpen(Gravity.START))
		    {
			 drawer.closeDrawers();
		    }
		    else
		    {
		        drawer.openDrawer(Gravity.LEFT);
		    }
	}
	
	/**
	 * Runs gcm.register on a worker thread because the call blocks. On success the new id is
	 * published to Constant.device_id and saved with the current version code. An IOException only
	 * fills the returned message, and nothing is stored.
	 */
	public class Getid extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String...params) {
			String msg = "";
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				regid = gcm.register(SENDER_ID);
				sendRegistrationIdToBackend();
				// Persist the regID - no need to register again.
				storeRegistrationId(context, regid);
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}
		@Override
		protected void onPostExecute(String msg) {
		}
	}
	/**
	 * Assigned in onCreate; onResume and onPause depend on that.
	 */
	SensorManager sensorMgr;
	 
	/**
	 * Shake detector. Each reading gives the acceleration magnitude sqrt(x²+y²+z²), and delta is
	 * its change from the previous reading. mAccel decays by 0.9 and adds delta. At rest the
	 * magnitude stays near 9.8, delta is about 0, and mAccel sinks toward 0. A jolt from 9.8 to 25
	 * adds 15.2 and passes the threshold of 12.
	 */
	public void onSensorChanged(SensorEvent se) 
    { 
        float x = se.values[0]; 
        float y = se.values[1]; 
        float z = se.values[2]; 
        mAccelLast = mAccelCurrent; 
        mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z); 
        float delta = mAccelCurrent - mAccelLast; 
        mAccel = mAccel * 0.9f + delta; 
        // A shake fires a random request only when mAccel exceeds 12, no earlier shake request is
        // waiting, and the "Shake" preference is on (default off).
        if(mAccel>12 && loading && SecurePreferences.getPreferenceBoolean("Shake", false, MyTabActivity.this)){
        	WebAPIHelper webhelper = new WebAPIHelper(Constant.call_Random,MyTabActivity.this,true);
    		webhelper.callRequest("random_data.php");
            loading = false;
        }
    }

     @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    { 
         
    }
	
	/**
	 * Shows the first item of a result list. Re-enabling loading lets the next shake fire again,
	 * and an empty list shows nothing.
	 */
	public void setResponse(int requestNumber,ArrayList<FileDataContainer> arr_list){
		loading = true;
		if(arr_list.size()>0){
			HomeDetailFragment newFragment = (HomeDetailFragment) getSupportFragmentManager().findFragmentByTag("HomeDetailFragment");
			HomeFragment homefragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
			// When a HomeFragment (search or category results) exists, the back stack is cleared
			// before the detail screen opens.
			if(homefragment!=null){
				clearBackStack();
			}
			// An existing detail screen with no HomeFragment is reloaded in place with the new
			// item. Otherwise a new detail fragment replaces rel_container2 with a back-stack
			// entry.
			if(newFragment!=null && homefragment==null){
				newFragment.ReloadFragment(arr_list.get(0));
			}else
			{
				FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
		    	Bundle bundle = new Bundle();
		    	ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
		    	newFragment = new HomeDetailFragment();
				bundle.putSerializable("data", arr_list.get(0));
		    	newFragment.setArguments(bundle);
		    	ft.replace(R.id.rel_container2, newFragment, "HomeDetailFragment");
		    	ft.addToBackStack(null);
		    	ft.commit();
			}
		}
	}
	
	/**
	 * Stores the server version. If it differs from the installed version code, looks up a
	 * download titled app_name + "_" + version, for example "App_14". A successful download shows
	 * an install prompt. When no record exists, the APK download starts. A record that exists but
	 * has not succeeded leaves things as they are.
	 */
	public void setCheckVersion(int requestNumber,String path,int version){
		try{
			currentversion = version;
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			if(pInfo.versionCode!=version){
				final DownloadManager mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
				mDownloadManager.setAccessAllDownloads(true);
				DownloadManager.Query baseQuery = new DownloadManager.Query();
				String name = getString(R.string.app_name)+"_"+String.valueOf(version);
				final Cursor mDateSortedCursor = mDownloadManager.CheckApkquery(baseQuery,name);
				if(mDateSortedCursor!=null && mDateSortedCursor.getCount()!=0){
					mDateSortedCursor.moveToFirst();
					// Only the first row's status is checked; the cursor stays open because the
					// install button reads local_uri from it later.
					if(DownloadManager.STATUS_SUCCESSFUL==mDateSortedCursor.getInt(mDateSortedCursor.getColumnIndex("status"))){
						try{
							LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View popupView = inflater.inflate(R.layout.update_popup, null); 
							popupView.findViewById(R.id.text_exit).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent();
									i.setAction(Intent.ACTION_VIEW);
									// Hands the downloaded file to an installer chooser as an
									// Android package archive and starts it in a new task.
									Uri uri = Uri.parse(mDateSortedCursor.getString(mDateSortedCursor.getColumnIndex("local_uri")));
									 i.setDataAndType(uri, "application/vnd.android.package-archive"); 
									 Intent chooserIntent = Intent.createChooser(i,"Install Your New Update With");
									 chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									 startActivity(chooserIntent);
									 popupWindow.dismiss();
								}
							});
							
							
							popupView.findViewById(R.id.text_cancel).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									popupWindow.dismiss();
								}
							});
							popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
						}catch (Exception e) {
							Toast.makeText(this, "No App Found", Toast.LENGTH_LONG).show();
						}
					}
				}else
				{
					// The name doubles as the download title, which is what the lookup above
					// searches for on the next version check.
					DownloadFile(path,name);
				}
				
			}
		}catch (PackageManager.NameNotFoundException e) {
		   e.printStackTrace();
		}
	}
	
	/**
	 * Starts DownloadService and queues the APK download. The file name after the last '/' is
	 * URL-encoded, so ".../files/My App.apk" becomes ".../files/My%20App.apk". The download is
	 * hidden from the downloads UI and shows no running notification. Any exception is swallowed
	 * and nothing is queued.
	 */
	public void DownloadFile(String url,String version){
		try{
			final DownloadManager mDownloadManager = new DownloadManager(getContentResolver(),getPackageName());
			startDownloadService();
			Uri uri;
			int pos = url.lastIndexOf('/') + 1;
				if (pos != -1)
				{
					uri = Uri.parse(url.substring(0, pos) + Uri.encode(url.substring(pos)));
				} else
				{
					uri = Uri.parse(url.replaceAll(" ", "%20"));
				}
				DownloadManager.Request req = new DownloadManager.Request(uri);
				req.setVisibleInDownloadsUi(false);
				req.setShowRunningNotification(false);
				req.setMimeType("application/vnd.android.package-archive");
				// Creates a hidden directory named "." + app_name + "Update" on external storage,
				// and the request targets a public directory of the same name.
				String fullPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/."
						+ getString(R.string.app_name)
						+ "Update";
				File dir = new File(fullPath);
				if (!dir.exists())
					dir.mkdirs();
				String dir_name = dir.getName();
				if(dir_name.equals("")){
					dir_name = ".whatsappvideos";
				}
				req.setDestinationInExternalPublicDir("/"+dir_name, "/");
				req.setTitle(version);
				Constants.DEFAULT_DL_FILENAME = "";
				mDownloadManager.enqueue(req);
		}catch (Exception e) {
		}
	}

	/**
	 * Dispatches a drawer entry by its Rightside id. Most screen entries clear the back stack
	 * first and then add one fragment with one back-stack entry, so a single back press returns to
	 * the tabs.
	 */
	public void leftDrawerClick(int id){
		switch (id) {
		// Home: rebuilds the pager adapter the same way refresh does, but always selects tab 1.
		case 0:
			clearBackStack();

			mCustomPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(),MyTabActivity.this);
			mViewPager.setAdapter(null);
			mViewPager.setAdapter(mCustomPagerAdapter);
			mViewPager.setOffscreenPageLimit(8);
			mViewPager.setCurrentItem(1);
			break;
		case 1:
			clearBackStack();
			FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
	    	ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
	    	DownlaodFragment newFragment = new DownlaodFragment();
	    	ft.add(R.id.rel_container, newFragment,"DownlaodFragment");
	    	ft.addToBackStack(null);
			ft.commit();
			break;
		case 2:
			clearBackStack();
			FragmentTransaction ft2 =getSupportFragmentManager().beginTransaction();
	    	ft2.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
	    	MyFavoriteFragment newFragment2 = new MyFavoriteFragment();
	    	ft2.add(R.id.rel_container, newFragment2,"MyFavoriteFragment");
	    	ft2.addToBackStack(null);
			ft2.commit();
			break;
		case 3:
			// Check Update: compares the installed version code with currentversion and shows a
			// matching message. This popup uses a local PopupWindow, and is_popup blocks back
			// presses until OK is tapped.
			try{
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popupView = inflater.inflate(R.layout.popup_addtofavorite, null);
				PopupWindow popupWindow = new PopupWindow(popupView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				TextView text_title = (TextView) popupView.findViewById(R.id.text_title);
				TextView text_message = (TextView) popupView.findViewById(R.id.text_message);
				if(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode==currentversion){
					text_title.setText("No new update found");
					text_message.setText("Application is alrady updated");
				}else
				{
					text_title.setText("New Version Found");
					text_message.setText("New update is downloading now.It auto update app");
				}
				popupView.findViewById(R.id.text_ok).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						is_popup = true;
						popupWindow.dismiss();
					}
				});
				is_popup = false;
				popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
			}catch (Exception e) {
			}
			
			break;
			
		case 5:
			clearBackStack();
			FragmentTransaction ft_aboutapp = getSupportFragmentManager().beginTransaction();
	    	ft_aboutapp.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
	    	AboutAppFragment newFragment_aboutapp = new AboutAppFragment();
	    	ft_aboutapp.add(R.id.rel_container, newFragment_aboutapp,"AboutAppFragment");
	    	ft_aboutapp.addToBackStack(null);
	    	ft_aboutapp.commit();
			break;
		case 6:
			// Shares a Play Store link built from the package name through a chooser started in a
			// new task.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Try "+getString(R.string.app_name)+" for Android!");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm using "+getString(R.string.app_name)+" for Android and I recommend it." +
					" Click here: " +
					"https://play.google.com/store/apps/details?id=" +
					getApplicationContext().getPackageName());
			Intent chooserIntent =Intent.createChooser(shareIntent, "Share with");
			chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(chooserIntent);
			break;
		case 7:
			try{
				// Opens a mail composer through ACTION_SENDTO; if no app handles it, a toast is
				// shown.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","feedback@videoapp.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FeedBack from Android App");
				startActivity(Intent.createChooser(emailIntent, "Send FeedBack Using..."));
			}catch (Exception e) {
				Toast.makeText(getApplicationContext(), "No Mailing App Found", Toast.LENGTH_LONG).show();
			}
			break;
		case 8:
			clearBackStack();
			FragmentTransaction ft_setting =getSupportFragmentManager().beginTransaction();
	    	ft_setting.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
	    	DownloadSettingFragment newFragment_setting = new DownloadSettingFragment();
	    	ft_setting.add(R.id.rel_container, newFragment_setting,"DownloadSettingFragment");
	    	ft_setting.addToBackStack(null);
			ft_setting.commit();
			break;
		case 9:
			// Clear Cache: on confirmation, deletes the "downloads.db" and "FileDB" databases.
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.cleardata_popup, null); 
			
			popupView.findViewById(R.id.text_exit).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteDatabase("downloads.db");
					deleteDatabase("FileDB");
					popupWindow.dismiss();
				}
			});
			
			popupView.findViewById(R.id.text_cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			
			popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
			break;
		// Exit: shows the same confirmation popup as back on an empty stack.
		case 10:
			LayoutInflater inflater1 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View popupView1 = inflater1.inflate(R.layout.exit_popup, null); 
			 
			 popupView1.findViewById(R.id.text_exit).setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 finish();
					 ExitActivity.exitApplication(context);
				 }
			 });
			 popupView1.findViewById(R.id.text_cancel).setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 popupWindow.dismiss();
				 }
			 });
			 
			 popupWindow = new PopupWindow(popupView1, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			 popupWindow.showAtLocation(popupView1, Gravity.CENTER, 0, 0);
			break;
			
		case 11:
			clearBackStack();
			FragmentTransaction ft1 =getSupportFragmentManager().beginTransaction();
	    	ft1.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
	    	NotificationFragment newFragment1 = new NotificationFragment();
	    	ft1.add(R.id.rel_container, newFragment1,"NotificationFragment");
	    	ft1.addToBackStack(null);
			ft1.commit();
			break;
		case 12:
			// Upload video: opens a picker for any video type; the result comes back in
			// onActivityResult under REQUEST_TAKE_GALLERY_VIDEO.
			Intent intent = new Intent();
	        intent.setType("video/*");
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_TAKE_GALLERY_VIDEO);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Toggles the right-side panel. The category tree is rebuilt from the cached
	 * Constant.Choosecategory data on every opening.
	 */
	public void callRightSide(){
		if(rel_right_side.getVisibility()==View.VISIBLE){
			rel_right_side.setVisibility(View.GONE);
		}else
		{
			setResponseCategory(Constant.Choosecategory);
			rel_right_side.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Opens a HomeFragment filtered by the category's id as the only back-stack entry.
	 */
	public void  call(CategoryDataContainer data){
		clearBackStack();
		FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
    	ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
    	HomeFragment newFragment = new HomeFragment();
		Bundle bundle = new Bundle();
		bundle.putString("category_id", data.id);
    	newFragment.setArguments(bundle);
    	ft.add(R.id.rel_container, newFragment,"HomeFragment");
    	ft.addToBackStack(null);
    	ft.commit();
	}
	
	private void startDownloadService() {
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		startService(intent);
	}
	
	/**
	 * Supplies the eight tab fragments. getItem maps positions 0 to 6 explicitly, and any other
	 * position (here 7) gets MostDownloadedFragment. getCount follows the title array, so a ninth
	 * title without its own case would also show MostDownloadedFragment.
	 */
	class CustomPagerAdapter extends FragmentPagerAdapter {
		Context mContext;
		String title[] = {"Category","Latest Update","Today","Yesterday","Week","Month","Popular","Most Downloaded"};
		
		public CustomPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
		}
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
			case 0:
				fragment = new CategoryListFragment();
				break;
			case 1:
				fragment = new RecentFragment();
				break;
			case 2:
				fragment = new TodayTopFragment();
				break;
			case 3:
				fragment = new YesterdayTopFragment();
				break;
			case 4:
				fragment = new WeekTopFragment();
				break;
			case 5:
				fragment = new MonthTopFragment();
				break;
			case 6:
				fragment = new PopularFragment();
				break;
			default:
				fragment = new MostDownloadedFragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return title.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return title[position];
		}
	}
	/**
	 * Ensures tabs.setViewPager runs only on the first resume.
	 */
	boolean isAdapterset = false;
	
	/**
	 * One drawer entry: label, icon resource and the action id passed to leftDrawerClick.
	 */
	public class Rightside{
		String title;
		int resources;
		int id;
		public Rightside(String title,int resources,int id){
			this.title = title;
			this.resources = resources;
			this.id = id;
		}
	}
	
	/**
	 * Grid adapter for the left drawer, with a header row at position 0 ahead of the menu entries.
	 */
	public class MyAdapterGrid extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		ArrayList<Rightside> menu_list;
		public MyAdapterGrid(ArrayList<Rightside> menu_list){
			this.menu_list = menu_list;
		}
		
		/**
		 * View type 0 (header) for position 0 and 1 for every menu entry; the span lookup uses
		 * these types.
		 */
		@Override 
		public int getItemViewType(int position){
			return position==0?0:1;
		} 

		/**
		 * One more than the entry count to make room for the header.
		 */
		@Override
		public int getItemCount() {
			return menu_list.size()+1;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Header holders bind nothing. Row holders use position - 1, so position 1 shows
			// "Home".
			if(holder instanceof ViewHolder){
				ViewHolder holder_list = (ViewHolder) holder;
				final Rightside data = menu_list.get(position-1);
				holder_list.drawer_title.setText(data.title);
				holder_list.iv_drawer_icon.setImageResource(data.resources);
				holder_list.select_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Runs the entry's action, then closes the drawer.
						leftDrawerClick(data.id);
						drawer.closeDrawers();
					}
				});
			}
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0,int viewtype) {
			View v;
			RecyclerView.ViewHolder holder;
			if(viewtype==0){
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.leftside_drawer_header, null);
				holder = new ViewHolderHeader(v);
			}else
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.drawer_list_row, null);
				holder = new ViewHolder(v);
			}
		    return holder;
		}
	}
	
	
	public  class ViewHolderHeader extends RecyclerView.ViewHolder {
		public ViewHolderHeader(View v){
			super(v);
		}
	}
	
	/**
	 * Holds the label, icon and clickable root of one menu entry.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		TextView drawer_title;
		ImageView iv_drawer_icon;
		View select_view;
		public ViewHolder(View v){
			super(v);
			select_view = v;
			iv_drawer_icon = (ImageView) v.findViewById(R.id.iv_drawer_icon);
			drawer_title = (TextView) v.findViewById(R.id.drawer_title);
		}
	}
	
	// Right side Category click class
	static class MyHolderRightSide {
		/**
		 * View holder for a right-side panel row, cached in the row's tag.
		 */
		TextView drawer_title;
		ImageView iv_drawer_icon;
		TextView file_count;
	}
	
	/**
	 * ArrayAdapter for the top-level categories in the right-side panel.
	 */
	public class RightSideAdapter extends ArrayAdapter<CategoryDataContainer> {
		ArrayList<CategoryDataContainer> arr_list;
		int layoutResourceId;
		
		public RightSideAdapter(Context context, int layoutResourceId,ArrayList<CategoryDataContainer> arr_list) {
			super(context, layoutResourceId, arr_list);
			this.layoutResourceId = layoutResourceId;
			if(arr_list!=null){
				// Sorts the caller's list in place by ord, highest first; ords 3, 10, 1 come out
				// as 10, 3, 1.
				Collections.sort(arr_list, new Comparator<CategoryDataContainer>() {
					@Override
					public int compare(CategoryDataContainer s1, CategoryDataContainer s2) {
				        return s1.ord==s2.ord?0:(s1.ord>s2.ord?-1:1);
					}
				});
			}
			this.arr_list = arr_list;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View myView = convertView;
		    MyHolderRightSide holder;
	    	if (convertView == null) {
				holder = new MyHolderRightSide();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				myView = inflater.inflate(layoutResourceId, parent, false);
				holder.drawer_title = (TextView) myView.findViewById(R.id.drawer_title);
				holder.iv_drawer_icon = (ImageView) myView.findViewById(R.id.iv_drawer_icon);
				holder.file_count = (TextView) myView.findViewById(R.id.file_count);
				myView.setTag(holder);
			} else {
				holder = (MyHolderRightSide) myView.getTag();
			}
	    	
	    	final CategoryDataContainer data = arr_list.get(position);
	    	holder.drawer_title.setText(data.category_name);
	    	holder.file_count.setText(data.files);
	    	// With a preview, the launcher icon shows while loading and on failure, and a 450 ms
	    	// fade runs when the image arrives. Without one, any pending load on this recycled
	    	// view is cancelled so an older image cannot land on it.
	    	if(GetOption.checkNotNull(data.preview)){
	    		final MyHolderRightSide side = holder;
		    	imageLoader.displayImage(data.preview, holder.iv_drawer_icon,GetOption.getOption(), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						side.iv_drawer_icon.setImageResource(R.drawable.ic_launcher);
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {
						side.iv_drawer_icon.setImageResource(R.drawable.ic_launcher);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
						fadeImage.setDuration(450);
						fadeImage.setInterpolator(new DecelerateInterpolator());
						side.iv_drawer_icon.startAnimation(fadeImage);
					}
				});
	    	} else {
	    		imageLoader.cancelDisplayTask(holder.iv_drawer_icon);
	    		holder.iv_drawer_icon.setImageResource(R.drawable.ic_launcher);
	    	}
	    	myView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A category with children opens SubChooseCategoryFragment with the child list
					// and title. One without children opens its listing through call. The panel is
					// hidden either way.
					if (data.child_list.size() > 0) {
						clearBackStack();
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						SubChooseCategoryFragment newFragment = new SubChooseCategoryFragment();
						ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
						Bundle bundle = new Bundle();
						bundle.putSerializable("Data", data.child_list);
						bundle.putString("Title", data.category_name);
						newFragment.setArguments(bundle);
						ft.add(R.id.rel_container, newFragment,"SubChooseCategoryFragment");
						ft.addToBackStack(null);
						ft.commit();
					} else {
						call(data);
					}
					rel_right_side.setVisibility(View.GONE);
				}
			});
			return myView;
		}
	}
}
