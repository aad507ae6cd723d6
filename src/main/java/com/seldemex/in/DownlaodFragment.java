/*
 * Shows downloads in a swipeable expandable list with two groups, in-progress rows and up to ten
 * finished files, beside a grid of category buttons that opens a filtered file list.
 * showDownloadList queries the DownloadManager provider for two cursors and reads column indexes
 * from the first. RefreshList then requeries both cursors, copies their rows into Downloading_list
 * and Downloaded_list, and creates or notifies DownloadAdapter, which binds row views from those
 * lists. A ContentObserver on the main cursor, registered only between onResume and onPause, and a
 * receiver for download-notification clicks both lead back into that refresh path. Swipe-menu
 * actions on finished rows open, share or delete a file, or set it as ringtone, picking a MIME
 * type from substrings of the stored URI.
 */
package com.seldemex.in;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotor.in.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.seldemex.in.datacontainer.FileDataContainer;
import com.seldemex.in.expandablelistview.BaseSwipeMenuExpandableListAdapter;
import com.seldemex.in.expandablelistview.ContentViewWrapper;
import com.seldemex.in.expandablelistview.SwipeMenu;
import com.seldemex.in.expandablelistview.SwipeMenuExpandableCreator;
import com.seldemex.in.expandablelistview.SwipeMenuExpandableListView;
import com.seldemex.in.expandablelistview.SwipeMenuItem;
import com.seldemex.in.expandablelistview.SwipeMenuLayout;
import com.seldemex.in.providers.downloads.DownloadManager;

import java.util.ArrayList;

public class DownlaodFragment extends Fragment {
    /**
     * Registered in onCreateView and unregistered in onDestroy. Each delivery rebuilds both
     * cursors through showDownloadList rather than only requerying them.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Created once, by the first RefreshList that finds it null, and reused after that. Its
     * getChildrenCount and getChild read the two lists below directly, so they must not change
     * between a notify and the next layout.
     */
    DownloadAdapter adpt;
    /**
     * Group rows never swipe. Child rows open the five-item menu built by the creator, and only in
     * group 1.
     */
    SwipeMenuExpandableListView download_list;
    LinearLayout rel_downloaed;
    RelativeLayout rel_currentdownload;
    ImageView iv_back;
    ImageView iv_tab1, iv_tab2;
    /**
     * A new instance replaces this one on every showDownloadList call. The pause, resume, restart
     * and delete handlers use whichever instance is current when they run.
     */
    DownloadManager mDownloadManager;
    /**
     * Holds every download visible in the downloads UI, in ascending order of last-modified time.
     * The column indexes below come from this cursor and are reused on mDownloadedcoursor, so both
     * queries must return the same column layout.
     */
    private Cursor mDateSortedCursor;
    /**
     * Built by Downloadquery from the same base query. It is closed before each replacement and in
     * onDestroy, because it is not handed to the activity the way mDateSortedCursor is.
     */
    private Cursor mDownloadedcoursor;
    /**
     * Column indexes filled in showDownloadList. They keep the int default of zero until a
     * non-null cursor has been obtained.
     */
    private int mTotalBytesColumnId;
    private int mCurrentBytesColumnId;
    /**
     * transferrate is the index of the raw "transfer_rate" column, copied into
     * Downloading.lasttime for the speed display.
     */
    private int mStatusColumnId,transferrate;
    private int mReasonColumndId;
    private int mIdColumnId;
    private int mLocalUriColumnId;
    private int mTitleColumnId;
    String strTitle;
    /**
     * The Handler inside is created when the fragment is constructed, so onChange runs on the
     * thread that built the fragment.
     */
    private MyContentObserver mContentObserver = new MyContentObserver();
    /**
     * Checkbox state of the delete dialog. It is reset to false each time the dialog opens and
     * read when OK is pressed.
     */
    boolean is_source = false;

    /**
     * Backing data for group 0. RefreshList clears and refills it from every row of
     * mDateSortedCursor.
     */
    ArrayList<Downloading> Downloading_list = new ArrayList<>();
    /**
     * Backing data for group 1. After each RefreshList it holds at most ten rows.
     */
    ArrayList<Downloaded> Downloaded_list = new ArrayList<>();


    /**
     * Window in milliseconds. Two child clicks this close together on a finished row open the
     * file.
     */
    long DOUBLE_PRESS_INTERVAL = 500;

    /**
     * Time of the previous child click in any group. It is updated on every click, including
     * clicks in group 0.
     */
    long lastPressTime = 0;

    int openPosition = -1;

    /**
     * Row count of Downloading_list at the last adapter change. RefreshList compares it with the
     * new count to choose the argument for notifyDataSetChanged.
     */
    int downloading_Array_Size = 0;
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.download_fragment, container, false);
        // Loads the top banner with a default request each time the view is created.
        AdView adViewtop = (AdView) v.findViewById(R.id.adViewtop);
        AdRequest adRequesttop = new AdRequest.Builder().build();
        adViewtop.loadAd(adRequesttop);
        download_list = (SwipeMenuExpandableListView) v.findViewById(R.id.download_list);
        download_list.setmMenuStickTo(1);
        // Transparent child divider, so no separator line is drawn between child rows.
        download_list.setChildDivider(getResources().getDrawable(android.R.color.transparent));
        iv_tab1 = (ImageView) v.findViewById(R.id.iv_tab1);
        iv_tab2 = (ImageView) v.findViewById(R.id.iv_tab2);
        rel_downloaed = (LinearLayout) v.findViewById(R.id.rel_downloaed);
        // Calls callRightSide on the host. The cast requires the host activity to be a
        // MyTabActivity and throws ClassCastException otherwise.
        v.findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyTabActivity) getActivity()).callRightSide();
            }
        });
        // createGroup adds nothing because isGroupSwipable returns false. createChild builds five
        // items with the same width and background. Their order fixes the index that
        // onMenuItemClick receives: 0 play, 1 share limited to one package, 2 share through a
        // chooser, 3 delete, 4 ringtone.
        SwipeMenuExpandableCreator creator = new SwipeMenuExpandableCreator() {
            @Override
            public void createGroup(SwipeMenu menu) {


            }

            @Override
            public void createChild(SwipeMenu menu) {


                SwipeMenuItem openItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.color_373737)));
                // set item width
                openItem.setWidth(getResources().getDimensionPixelSize(R.dimen.fivezero));
                // set a icon
                openItem.setIcon(R.drawable.play_icon);
                // add to menu
                menu.addMenuItem(openItem);

                openItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.color_373737)));
                // set item width
                openItem.setWidth(getResources().getDimensionPixelSize(R.dimen.fivezero));
                // set a icon
                openItem.setIcon(R.drawable.whatsapp_share);
                // add to menu
                menu.addMenuItem(openItem);


                // create "share" item
                openItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.color_373737)));
                // set item width
                openItem.setWidth(getResources().getDimensionPixelSize(R.dimen.fivezero));
                // set a icon
                openItem.setIcon(R.drawable.share_icon);
                // add to menu
                menu.addMenuItem(openItem);


                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.color_373737)));
                // set item width
                deleteItem.setWidth(getResources().getDimensionPixelSize(R.dimen.fivezero));
                // set a icon
                deleteItem.setIcon(R.drawable.delete_icon);
                // add to menu
                menu.addMenuItem(deleteItem);


                deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.color_373737)));
                // set item width
                deleteItem.setWidth(getResources().getDimensionPixelSize(R.dimen.fivezero));
                // set a icon
                deleteItem.setIcon(R.drawable.set_as_ringtone_icon);
                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };
        download_list.setMenuCreator(creator);
        v.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Removes this fragment, found under the tag "DownlaodFragment", with the back
                // slide animation, then pops the back stack. The lookup finds this instance only
                // if it was added under that exact tag.
                FragmentTransaction transaction =  getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.back_slide_in, R.anim.back_slide_out);
                DownlaodFragment oldTestFragment =  (DownlaodFragment) getFragmentManager().findFragmentByTag("DownlaodFragment");
                transaction.remove(oldTestFragment);
                transaction.commit();
                getFragmentManager().popBackStack();


            }
        });
        // Each category button passes a fixed code to callFileList: 0 video, 1 image, 2 audio, 3
        // archive, 4 apk, 5 document, 6 every finished file.
        v.findViewById(R.id.ll_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFileList(0);

            }
        });
        v.findViewById(R.id.ll_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFileList(1);

            }
        });
        v.findViewById(R.id.ll_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFileList(2);

            }
        });
        v.findViewById(R.id.ll_archives).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFileList(3);

            }
        });
        v.findViewById(R.id.ll_apk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFileList(4);

            }
        });
        v.findViewById(R.id.ll_documents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFileList(5);

            }
        });
        v.findViewById(R.id.ll_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFileList(6);

            }
        });
        rel_currentdownload = (RelativeLayout) v.findViewById(R.id.rel_currentdownload);
        RadioGroup mainGroup = (RadioGroup) v.findViewById(R.id.radiogroup);
        // Only the radio_download id shows the in-progress container. Any other id, including -1
        // when the group is cleared, shows the category layout. The two tab images mark which side
        // is active.
        mainGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.radio_download) {

                    rel_downloaed.setVisibility(View.GONE);
                    rel_currentdownload.setVisibility(View.VISIBLE);
                    iv_tab1.setVisibility(View.VISIBLE);
                    iv_tab2.setVisibility(View.INVISIBLE);

                } else {
                    rel_downloaed.setVisibility(View.VISIBLE);
                    rel_currentdownload.setVisibility(View.GONE);
                    iv_tab1.setVisibility(View.INVISIBLE);
                    iv_tab2.setVisibility(View.VISIBLE);

                }


            }
        });

        // Placeholder instance; showDownloadList, reached through startDownload a few statements
        // later, replaces it.
        mDownloadManager = new DownloadManager(getActivity().getContentResolver(), getActivity().getPackageName());

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showDownloadList();
            }
        };

        // Registered on the activity, so it has to be unregistered on that same activity, which
        // onDestroy does.
        getActivity().registerReceiver(mReceiver,
                new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
        startDownload();

        // Sends one screen-view hit per view creation. The cast requires the application object to
        // be an Analytics.
        Tracker t = ((Analytics) getActivity().getApplication()).getTracker();
        t.setScreenName("Download Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        return v;
    }
    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreateView. mDateSortedCursor is not closed
        // here, because startManagingCursor handed its lifecycle to the activity.
        getActivity().unregisterReceiver(mReceiver);
        if (mDownloadedcoursor != null) {
            mDownloadedcoursor.close();
        }
        super.onDestroy();
    }
    /**
     * Rebuilds both cursors and all column indexes, then fills the list. It runs once at view
     * creation through startDownload and again on each notification-click broadcast.
     */
    private void showDownloadList() {
        mDownloadManager = new DownloadManager(getActivity().getContentResolver(), getActivity().getPackageName());

        mDownloadManager.setAccessAllDownloads(true);
        // Ascending order by last-modified time puts the newest row last. This is why RefreshList
        // walks the finished cursor from its end.
        DownloadManager.Query baseQuery = new DownloadManager.Query().orderBy(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, DownloadManager.Query.ORDER_ASCENDING).setOnlyIncludeVisibleInDownloadsUi(true);
        // The observer moves to the new cursor while resumed; the old finished-downloads cursor is
        // closed.
        if (isResumed() && haveCursors()) {
            mDateSortedCursor.unregisterContentObserver(mContentObserver);
        }
        if (mDownloadedcoursor != null) {
            mDownloadedcoursor.close();
        }
        // If this query returns null, the checks below skip index reading and RefreshList, and the
        // previous indexes stay in the fields.
        mDateSortedCursor = mDownloadManager.query(baseQuery);
        mDownloadedcoursor = mDownloadManager.Downloadquery(baseQuery);
        if (haveCursors()) {
            // From here the activity manages this cursor's lifecycle. This class never closes it.
            getActivity().startManagingCursor(mDateSortedCursor);
            if (isResumed()) {
                mDateSortedCursor.registerContentObserver(mContentObserver);
            }
            // getColumnIndexOrThrow throws IllegalArgumentException for an absent column. A
            // provider lacking any of these columns, "transfer_rate" included, fails here and not
            // during binding.
            mStatusColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            mIdColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            mLocalUriColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
            mReasonColumndId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
            mTitleColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
            mTotalBytesColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            mCurrentBytesColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            transferrate=mDateSortedCursor.getColumnIndexOrThrow("transfer_rate");
            RefreshList();
        }

    }

    /**
     * Only delegates to showDownloadList.
     */
    private void startDownload() {

        showDownloadList();

    }

    /**
     * Checks only the main cursor. Code that touches mDownloadedcoursor relies on both cursors
     * being assigned together in showDownloadList.
     */
    private boolean haveCursors() {
        return mDateSortedCursor != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered only while resumed, so changes during a pause are not
        // delivered: RefreshList shows them here. The first call here follows startDownload in
        // onCreateView, so the cursor exists by then.
        if (haveCursors()) {
            mDateSortedCursor.registerContentObserver(mContentObserver);
            RefreshList();
        }

    }

    /**
     * Observer deliveries stop while paused. onResume registers the observer again and refreshes
     * to catch up.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (haveCursors()) {
            mDateSortedCursor.unregisterContentObserver(mContentObserver);
        }
    }



    /**
     * Requeries both cursors so their counts and rows match the provider before RefreshList copies
     * them. Both must be non-null, which holds once showDownloadList has found the main cursor
     * non-null.
     */
    private void refresh() {

        mDateSortedCursor.requery();
        mDownloadedcoursor.requery();




    }


    /**
     * Percentage for the progress bar. An unknown total of -1 gives 0. Multiplying before dividing
     * keeps integer precision: 512 of 2048 bytes gives 51200 / 2048 = 25, and 1 of 3 gives 33
     * rather than 0.
     */
    public int getProgressValue(long totalBytes, long currentBytes) {
        if (totalBytes == -1) {
            return 0;
        }
        return (int) (currentBytes * 100 / totalBytes);
    }
    /**
     * Text for bytes received so far. It is empty while the total is unknown (-1) or before the
     * first byte arrives, and otherwise the platform's formatted size of currentBytes.
     */
    public String getProgressValueKB(long totalBytes, long currentBytes) {
        if (totalBytes == -1) {
            return "";
        } else {
            if (currentBytes >= 1) {
                return Formatter.formatFileSize(getActivity(), currentBytes);
            }
            return "";
        }
    }

    /**
     * Formatted total size. Negative totals such as -1 give an empty string, while zero still
     * formats as a size.
     */
    public String getSizeText(long totalBytes) {
        String sizeText = "";
        if (totalBytes >= 0) {
            sizeText =  Formatter.formatFileSize(getActivity(), totalBytes);
        }
        return sizeText;

    }

    /**
     * Maps a status to a string resource. A paused row whose reason equals 3 is labelled queued
     * rather than paused, and any status not listed falls back to the error text.
     */
    public int getStatusStringId(int status, int reason) {
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                return R.string.download_error;
            case DownloadManager.STATUS_PENDING:
                return R.string.download_queued;
            case DownloadManager.STATUS_PAUSED:
                if (reason == 3) {
                    return R.string.download_queued;
                }
                return R.string.download_paused;
            case DownloadManager.STATUS_RUNNING:
                return R.string.download_running;
            case DownloadManager.STATUS_SUCCESSFUL:

                return R.string.download_success;
            default:
                return R.string.download_error;
        }
    }




    /**
     * Requeries first, then rebuilds both lists from scratch, then updates the adapter. The click
     * and menu listeners are attached only in the branch that creates the adapter, so they are
     * installed once.
     */
    public void RefreshList(){
        refresh();
         Downloaded_list.clear();
        Downloading_list.clear();
        // Copies every row of the main cursor in ascending position order, so group 0 lists older
        // rows first.
        for(int i=0;i<mDateSortedCursor.getCount();i++){
            mDateSortedCursor.moveToPosition(i);
            Downloading data=new Downloading();
            data.title=mDateSortedCursor.getString(mTitleColumnId);
            data.totalBytes= mDateSortedCursor.getLong(mTotalBytesColumnId);
            data.currentBytes=mDateSortedCursor.getLong(mCurrentBytesColumnId);
            data.status=mDateSortedCursor.getInt(mStatusColumnId);
            data.Reason=mDateSortedCursor.getInt(mReasonColumndId);
            data.id=mDateSortedCursor.getLong(mIdColumnId);
            data.mLocalUri=mDateSortedCursor.getString(mLocalUriColumnId);
            data.lasttime=mDateSortedCursor.getLong(transferrate);
            Downloading_list.add(data);
        }

        // newest first, at most ten entries
        for(int i=mDownloadedcoursor.getCount()-1;i>=0;i--){
            mDownloadedcoursor.moveToPosition(i);
            Downloaded data=new Downloaded();
            data.title=mDownloadedcoursor.getString(mTitleColumnId);
            data.totalBytes=mDownloadedcoursor.getLong(mTotalBytesColumnId);
            data.status=mDownloadedcoursor.getInt(mStatusColumnId);
            data.id=mDownloadedcoursor.getLong(mIdColumnId);
            // mData and mLocalUri both come from the local-URI column, so they always hold the
            // same string.
            data.mData=mDownloadedcoursor.getString(mLocalUriColumnId);
            data.mLocalUri=mDownloadedcoursor.getString(mLocalUriColumnId);
            Downloaded_list.add(data);
            // The limit is checked after adding, so exactly ten rows are kept when the cursor has
            // ten or more. With 14 rows, positions 13 down to 4 are copied.
            if(Downloaded_list.size()>=10)
                break;
        }

        // Passes true when the in-progress count is unchanged since the last change, and false
        // otherwise, storing the new count. Example: 3 rows last time and 2 now passes false and
        // stores 2.
        if(adpt!=null){
            if(downloading_Array_Size==Downloading_list.size()){
                adpt.notifyDataSetChanged(true);
            }else{
                adpt.notifyDataSetChanged(false);
                downloading_Array_Size=Downloading_list.size();
            }

        }else{
            adpt=new DownloadAdapter();
            download_list.setAdapter(adpt);
            // Only group 0 is expanded at creation. Group 1 stays collapsed until the user opens
            // it.
            download_list.expandGroup(0);
            downloading_Array_Size=Downloading_list.size();
            download_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Only group 1 reacts. A click within 500 ms of the previous click in any
                    // group opens the file; clicks at 1000 and then 1400 ms differ by 400 and open
                    // it. A slower click opens the swipe menu of the touched row instead.
                    // Returning false keeps the list's default click handling.
                    long pressTime = System.currentTimeMillis();

                    if (groupPosition == 1 && pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
                        playVideo(Downloaded_list.get(childPosition));
                    }else {
                        if(groupPosition==1){
                            SwipeMenuLayout view = download_list.getTouchView();
                            if (view != null) {
                                view.smoothOpenMenu();
                            }
                        }

                    }
                    lastPressTime = pressTime;
                    return false;
                }
            });
            download_list.setOnMenuItemClickListener(new SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable() {
                @Override
                public boolean onMenuItemClick(int groupPostion, int childPostion, SwipeMenu menu,
                                               int index) {

                    // Acts only on group 1, and only while the list still has the clicked
                    // position, because a refresh may have shortened the list since the menu
                    // opened.
                    if(groupPostion==1&&Downloaded_list.size()>childPostion) {
                        final Downloaded data = Downloaded_list.get(childPostion);


                        switch (index) {





                            // Second menu item. It builds an ACTION_SEND limited to one package,
                            // with a MIME type guessed from the URI string, and also puts the URI
                            // in EXTRA_STREAM.
                            case 1:

                                Intent videointent = new Intent(Intent.ACTION_SEND);

                                String contain=data.mData;
                                Uri albumArtUri=Uri.parse(data.mData);
                                try {
                                    // The package restriction limits the share to WhatsApp. If
                                    // no activity matches, the resulting exception is caught below
                                    // and the install hint is shown.
                                    videointent.setPackage("com.whatsapp");

                                    // The order of the substring tests decides the type: zip and
                                    // rar are tested first, so "song.mp3.zip" goes out as
                                    // application/zip. Both wav and mp3 map to audio/x-wav, png
                                    // and jpg map to image/jpeg, and ".mpe" also matches ".mpeg"
                                    // paths.
                                    if (contain.contains(".zip") || contain.contains(".rar")) {
                                        videointent.setDataAndType(albumArtUri, contain.contains(".zip") ? "application/zip" : "application/rar");
                                    } else if (contain.contains(".wav") || contain.contains(".mp3")) {
                                        videointent.setDataAndType(albumArtUri, "audio/x-wav");


                                    } else if (contain.contains(".gif")) {
                                        videointent.setDataAndType(albumArtUri, "image/gif");
                                    } else if (contain.contains(".jpg") || contain.contains(".jpeg") || contain.contains(".png")) {
                                        videointent.setDataAndType(albumArtUri, "image/jpeg");

                                    } else if (contain.contains(".txt")) {
                                        videointent.setDataAndType(albumArtUri, "text/plain");
                                    } else if (contain.contains(".3gp") || contain.contains(".mpg") || contain.contains(".mpeg") || contain.contains(".mpe") || contain.contains(".mp4") || contain.contains(".avi")) {

                                        videointent.setDataAndType(albumArtUri, "video/*");
                                    } else {
                                        videointent.setDataAndType(albumArtUri, "*/*");
                                    }
                                    videointent.putExtra(Intent.EXTRA_STREAM, albumArtUri);
                                    startActivity(videointent);
                                }catch (Exception e){e.printStackTrace();
                                    Toast.makeText(getActivity(),"Please install whatsapp and try again",Toast.LENGTH_LONG).show();
                                }
                                break;




                            // First menu item, the same action as a quick double click.
                            case 0:

                                playVideo(data);

                                break;
                            // Delete asks first through a dialog with one checkbox. Resetting
                            // is_source here keeps an earlier dialog's choice from carrying over.
                            case 3:
                                is_source = false;

                                final CharSequence[] items = {"Also Delete File"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Delete Download");
                                builder.setMultiChoiceItems(items, null,
                                        new DialogInterface.OnMultiChoiceClickListener() {
                                            // indexSelected contains the index of item (of which checkbox checked)
                                            @Override
                                            public void onClick(DialogInterface dialog, int indexSelected,
                                                                boolean isChecked) {
                                                if (isChecked) {
                                                    is_source = true;
                                                } else {
                                                    is_source = false;
                                                }
                                            }
                                        })
                                        // Set the action buttons
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                                // data was captured when the menu item was clicked.
                                                // The checkbox state is passed as is_file, and
                                                // Cancel or dismissing the dialog leaves the
                                                // download untouched.
                                                deleteDownloadedFile(data.status, data.id, is_source,data.mLocalUri);
                                                dialog.dismiss();

                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();

                                            }
                                        });

                                AlertDialog dialog = builder.create();
                                dialog.show();


                                break;
                            // Only paths containing ".wav" or ".mp3" are accepted; any other file
                            // just shows a toast.
                            case 4:
                                String ringtonePath=Uri.parse(data.mData).getPath();


                                if( !(ringtonePath.contains(".wav")||ringtonePath.contains(".mp3"))){
                                    Toast.makeText(getActivity(),"Set only audio file as ringtone",Toast.LENGTH_LONG).show();
                                }else{
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, ringtonePath);
                                    values.put(MediaStore.MediaColumns.TITLE, "Music App");
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                    values.put(MediaStore.Audio.Media.ARTIST, "cssounds ");
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                    // getContentUriForPath picks the internal or the external
                                    // audio table from the path. The existing row for that path is
                                    // deleted first, so inserting does not leave two media entries
                                    // for the same file.
                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtonePath);
                                    getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtonePath});

                                    Uri newUri = getActivity().getContentResolver().insert(uri, values);

                                    // Makes the newly inserted media row the device's default
                                    // ringtone.
                                    RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, newUri);
                                }
                                break;


                            // Third menu item. It uses the same substring mapping without a
                            // package limit and shows the system chooser. Unlike the second item,
                            // startActivity here is not wrapped in a try block.
                            case 2:
                                String sharePath=data.mData;
                                Uri shareUri=Uri.parse(data.mData);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                if (sharePath.contains(".zip") || sharePath.contains(".rar")) {
                                    shareIntent.setDataAndType(shareUri, sharePath.contains(".zip") ? "application/zip" : "application/rar");
                                } else if (sharePath.contains(".wav") || sharePath.contains(".mp3")) {
                                    shareIntent.setDataAndType(shareUri, "audio/x-wav");


                                } else if (sharePath.contains(".gif")) {
                                    shareIntent.setDataAndType(shareUri, "image/gif");
                                } else if (sharePath.contains(".jpg") || sharePath.contains(".jpeg") || sharePath.contains(".png")) {
                                    shareIntent.setDataAndType(shareUri, "image/jpeg");

                                } else if (sharePath.contains(".txt")) {
                                    shareIntent.setDataAndType(shareUri, "text/plain");
                                }else if(sharePath.contains(".3gp")||sharePath.contains(".mpg")||sharePath.contains(".mpeg")||sharePath.contains(".mpe")||sharePath.contains(".mp4")||sharePath.contains(".avi")){

                                    shareIntent.setDataAndType(shareUri, "video/*");
                                }else{
                                    shareIntent.setDataAndType(shareUri, "*/*");
                                }
                                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                startActivity(Intent.createChooser(shareIntent, "Share With"));
                                break;





                        }
                    }
                    return false;
                }
            });

        }

    }
    /**
     * Opens any finished file, not only video, with ACTION_VIEW and the same substring-to-MIME
     * mapping. FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task, and when no activity can
     * handle the intent a toast is shown instead.
     */
    public void playVideo(Downloaded data){

        String contain=data.mData;
        Uri uri=Uri.parse(data.mData);
        Intent intent=new Intent(Intent.ACTION_VIEW);
        if (contain.contains(".zip") || contain.contains(".rar")) {
            intent.setDataAndType(uri, contain.contains(".zip") ? "application/zip" : "application/rar");
        } else if (contain.contains(".wav") || contain.contains(".mp3")) {
            intent.setDataAndType(uri, "audio/x-wav");


        } else if (contain.contains(".gif")) {
            intent.setDataAndType(uri, "image/gif");
        } else if (contain.contains(".jpg") ||contain.contains(".jpeg") || contain.contains(".png")) {
            intent.setDataAndType(uri, "image/jpeg");

        } else if (contain.contains(".txt")) {
            intent.setDataAndType(uri, "text/plain");
        } else if (contain.contains(".3gp") || contain.contains(".mpg") || contain.contains(".mpeg") || contain.contains(".mpe") || contain.contains(".mp4") || contain.contains(".avi")) {

            intent.setDataAndType(uri, "video/*");
        } else {
            intent.setDataAndType(uri, "*/*");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {


            getActivity().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "No App Found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the cancel icon on in-progress rows. A successful or failed row whose local path
     * starts with the external storage root is marked deleted and returns without RefreshList.
     * Every other row is passed to remove, and then the list is rebuilt.
     */
    public void deleteDownload(long downloadId, int status, String localUri) {
        boolean isComplete = (status == DownloadManager.STATUS_SUCCESSFUL
                || status == DownloadManager.STATUS_FAILED);
        if (isComplete && localUri != null) {
            String path = Uri.parse(localUri).getPath();
            if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                mDownloadManager.markRowDeleted(downloadId);
                return;
            }
        }
        mDownloadManager.remove(downloadId);
        RefreshList();
    }
    /**
     * Same completion and path test as deleteDownload, with the dialog checkbox added. Inside
     * external storage, a checked box calls markRowDeleted and an unchecked box calls remove; both
     * return without RefreshList. Rows outside that path, or not yet complete, go through remove
     * followed by RefreshList.
     */
    public void deleteDownloadedFile(int status, long downloadId, boolean is_file,String local_uri) {

        boolean isComplete = (status == DownloadManager.STATUS_SUCCESSFUL
                || status == DownloadManager.STATUS_FAILED);
        if (isComplete && local_uri != null) {
            String path = Uri.parse(local_uri).getPath();
            if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                if (is_file) {
                    mDownloadManager.markRowDeleted(downloadId);
                    return;
                } else {
                    mDownloadManager.remove(downloadId);
                    return;
                }

            }
        }
        mDownloadManager.remove(downloadId);
        RefreshList();


    }

    /**
     * Builds the list for category code i from every row of the finished cursor, not from the
     * ten-row Downloaded_list, and moves that cursor's position while doing so.
     */
    public void callFileList(int i){


        ArrayList<FileDataContainer> file_list=new ArrayList<>();

        for(int j=0;j<mDownloadedcoursor.getCount();j++){

            mDownloadedcoursor.moveToPosition(j);
            FileDataContainer data=new FileDataContainer();

            // The local URI string is used three ways: for matching, as url, and as category_name.
            String contain=mDownloadedcoursor.getString(mLocalUriColumnId);

            data.file_name=mDownloadedcoursor.getString(mTitleColumnId);


            data.size=getSizeText(mDownloadedcoursor.getLong(mTotalBytesColumnId));
            // Status and id are read with getString, so FileDataContainer receives them as text.
            data.status=mDownloadedcoursor.getString(mStatusColumnId);
            data.url=mDownloadedcoursor.getString(mLocalUriColumnId);
            data.id=mDownloadedcoursor.getString(mIdColumnId);
            data.category_name=mDownloadedcoursor.getString(mLocalUriColumnId);

            // Each clause pairs one extension set with one code, so codes 0 to 5 keep only
            // matching rows. For code 6 no clause can match, and the else branch adds every row.
            // Example: "a.pdf" is listed under 5 and 6, and ".apk" only under 4 and 6.
            if(((contain.contains(".3gp") || contain.contains(".mpg") || contain.contains(".mpeg") || contain.contains(".mpe") || contain.contains(".mp4") || contain.contains(".avi"))&&i==0)||((contain.contains(".gif") || contain.contains(".jpg") || contain.contains(".jpeg") ||contain.contains(".png") )&&i==1)||((contain.contains(".wav") || contain.contains(".mp3"))&&i==2)||((contain.contains(".zip") || contain.contains(".rar"))&&i==3)||(contain.contains(".apk")&&i==4)||((contain.contains(".txt") || contain.contains(".pdf")||contain.contains(".ppt")|| contain.contains(".doc"))&&i==5)){
                file_list.add(data);
            }else if(i==6){
                file_list.add(data);

            }
        }


        // Adds FileFragment over rel_container under the tag "FileFragment" and puts the
        // transaction on the back stack, so Back returns to this fragment, which stays added.
        // putSerializable needs FileDataContainer to be Serializable whenever the arguments bundle
        // is saved.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        FileFragment newFragment = new FileFragment();
        args.putSerializable("data_list", file_list);
        args.putInt("selection", i);

        newFragment.setArguments(args);


        ft.add(R.id.rel_container, newFragment, "FileFragment");

        ft.addToBackStack(null);
        // Apply changes
        ft.commit();
    }


    /**
     * One in-progress row copied from mDateSortedCursor. lasttime holds the "transfer_rate"
     * column, the transfer's running time in milliseconds.
     */
    public class Downloading {
        String title = "";
        long totalBytes = 0;
        long currentBytes = 0;
        int status = 0;
        int Reason = 0;
        long id = 0;
        String mLocalUri = "";
        long lasttime=0;

    }

    /**
     * One finished row copied from mDownloadedcoursor. mData and mLocalUri both hold the local-URI
     * string, and an empty title is replaced at bind time.
     */
    public class Downloaded {
        String title = "";
        String mData = "";
        long totalBytes = 0;

        int status = 0;
        long id = 0;
        String mLocalUri = "";

    }

    /**
     * Two fixed groups: index 0 is in-progress and index 1 is finished. Child ids are plain
     * positions and hasStableIds is false, so ids shift whenever rows move between refreshes.
     */
    public class DownloadAdapter extends BaseSwipeMenuExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Any group other than 0 is treated as the finished group.
            return (groupPosition == 0) ? Downloading_list
                    .size() : Downloaded_list
                    .size();

        }

        @Override
        public Object getGroup(int groupPosition) {
            return (groupPosition == 0) ? "Downloading"
                    : "Downloaded";

        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return (groupPosition == 0) ? Downloading_list
                    .get(childPosition) : Downloaded_list
                    .get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Inflates a new header every call and ignores convertView. The header label comes from
         * getGroup.
         */
        @Override
        public ContentViewWrapper getGroupViewAndReUsable(int groupPosition, boolean isExpanded,
                                                          View convertView, ViewGroup parent) {
            String headerTitle = (String)getGroup(groupPosition);
            LayoutInflater infalInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = infalInflater.inflate(R.layout.list_group, null);
            TextView lblListHeader = (TextView) v
                    .findViewById(R.id.lblListHeader);
            lblListHeader.setText(headerTitle);

            return new ContentViewWrapper(v, false);
        }

        /**
         * Inflates a fresh row each call. Running rows show a computed speed and time left; other
         * statuses show the text from getStatusStringId.
         */
        @Override
        public ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition, boolean isLastChild,
                                                          View convertView, ViewGroup parent) {
            ContentViewWrapper wrapper;
            if (groupPosition == 0) {

                final Downloading data = (Downloading) getChild(groupPosition, childPosition);
                LayoutInflater infalInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = infalInflater.inflate(R.layout.download_list_item, null);
                final TextView download_title = (TextView) v.findViewById(R.id.download_title);
                TextView current_size = (TextView) v.findViewById(R.id.current_size);
                TextView size_text = (TextView) v.findViewById(R.id.size_text);
                TextView status_text = (TextView) v.findViewById(R.id.status_text);
                ImageView ivcancel = (ImageView) v.findViewById(R.id.ivcancel);
                final ImageView ivPlayPause = (ImageView) v.findViewById(R.id.ivPlayPause);
                ProgressBar download_progress = (ProgressBar) v.findViewById(R.id.download_progress);
                // Writes the replacement into the data object itself, so it lasts until the next
                // RefreshList rebuilds the lists.
                if (data.title.length() == 0) {
                    data.title = getResources().getString(R.string.missing_title);
                }
                download_title.setText(data.title);
                download_progress.setProgress(getProgressValue(data.totalBytes, data.currentBytes));
                current_size.setText(getProgressValueKB(data.totalBytes, data.currentBytes));
                size_text.setText(getSizeText(data.totalBytes));
                if (data.status == DownloadManager.STATUS_RUNNING) {
                    try {
                        // Bytes per millisecond are KB/s. Example: 200000 bytes in 100 ms give
                        // Kbps 2000; with 4000000 bytes left, remain_second is
                        // 4000000 / 2000 / 1000 = 2.
                        long Kbps=data.currentBytes / data.lasttime;
                        int remain_second=  (int) ((data.totalBytes - data.currentBytes) / Kbps/1000);
                        // Whole units, truncated. 7500 seconds gives minn 125 and hours 2, so
                        // hours are shown. 150 seconds gives 2 minutes, and 45 seconds stays in
                        // seconds.
                        int minn=(remain_second/60);
                        int hours=(remain_second/60)/60;
                        if(hours>0) {
                            status_text.setText(Kbps + " KB/s  (Time left " + hours + " hrs)");
                        }else if(minn>0){
                            status_text.setText(Kbps+" KB/s  (Time left "+minn+" min)");

                        }else{

                            status_text.setText(Kbps+" KB/s  (Time left "+ remain_second+" sec)");

                        }
                    }catch (Exception e)
                    {
                        // no transfer rate yet, so the divisions above fail
                        status_text.setText("0 KB/s  (Time Calculating)");

                    }
                }else
                    status_text.setText(getResources().getString(getStatusStringId(data.status, data.Reason)));
                // Uses the id, status and URI captured when the row was bound.
                ivcancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDownload(data.id, data.status,data.mLocalUri);
                    }
                });
                // Pending and successful rows keep the layout's default icon.
                switch (data.status) {


                    case DownloadManager.STATUS_PAUSED:
                        ivPlayPause.setImageResource(R.drawable.ic_play);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        ivPlayPause.setImageResource(R.drawable.ic_play);
                        break;
                    case DownloadManager.STATUS_RUNNING:

                        ivPlayPause.setImageResource(R.drawable.ic_pause);
                        break;
                }

                // Acts on the status captured at bind time: paused resumes, running pauses and
                // failed restarts. Any other status does nothing, but the list is still rebuilt.
                ivPlayPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (data.status) {


                            case DownloadManager.STATUS_PAUSED:
                                mDownloadManager.resumeDownload(data.id);
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                mDownloadManager.pauseDownload(data.id);
                                break;
                            case DownloadManager.STATUS_FAILED:
                                mDownloadManager.restartDownload(data.id);
                                break;

                        }
                        RefreshList();
                    }
                });
                wrapper = new ContentViewWrapper(v, false);
            } else {


                // Finished rows show only title and total size; their actions come from the swipe
                // menu.
                final Downloaded data = (Downloaded) getChild(groupPosition, childPosition);

                LayoutInflater infalInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = infalInflater.inflate(R.layout.downloaded_list_item, null);


                TextView download_title = (TextView) v.findViewById(R.id.download_title);
                TextView download_size = (TextView) v.findViewById(R.id.download_size);
                if (data.title.length() == 0) {
                    data.title = getResources().getString(R.string.missing_title);
                }
                download_title.setText(data.title);
                download_size.setText(getSizeText(data.totalBytes));
                wrapper = new ContentViewWrapper(v, false);
            }
            return wrapper;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean isGroupSwipable(int groupPosition) {
            return false;
        }

        /**
         * Only finished rows swipe, which matches the items that createChild builds and the group
         * check in onMenuItemClick.
         */
        @Override
        public boolean isChildSwipable(int groupPosition, int childPosition) {
            return (groupPosition == 1);
        }


    }

    /**
     * Each change reported for the main cursor rebuilds both lists through RefreshList, which also
     * requeries the cursors.
     */
    private class MyContentObserver extends ContentObserver {
        public MyContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            RefreshList();

        }
    }

}
