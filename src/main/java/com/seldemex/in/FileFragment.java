/*
 * Lists the downloaded files of one category passed in the fragment arguments: "selection" picks
 * the header text and "data_list" supplies the rows. DownloadedFileAdapter binds each
 * FileDataContainer into a ViewHolderDownload. Tapping a row opens a popup to play, share, delete
 * or set the file as ringtone. Play and share build an Intent whose data is data.category_name,
 * with a MIME type guessed from substrings of data.url. Delete asks DownlaodFragment, found by
 * tag, to remove the download, then drops the row here. The is_source flag is shared between the
 * delete dialog's checkbox and its OK handler.
 */
package com.seldemex.in;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotor.in.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.seldemex.in.custom.RecyclerViewCustom;
import com.seldemex.in.datacontainer.FileDataContainer;

import java.util.ArrayList;

public class FileFragment extends Fragment {
    RecyclerViewCustom file_list;
    TextView text_message, text_file;
    /**
     * Looked up by the tag "DownlaodFragment" in onCreateView; the delete action calls into it, so
     * it must be present in the same fragment manager.
     */
    DownlaodFragment download_fragment;
    /**
     * Starts empty and is replaced by the list from the arguments; rows removed by delete are
     * removed from this list.
     */
    ArrayList<FileDataContainer> data_list = new ArrayList<>();
    ArrayList<FileDataContainer> arrayList_final = new ArrayList<>();
    /**
     * Whether deleting should also remove the file itself: reset to false each time the delete
     * dialog opens, set by the checkbox, read when OK is pressed.
     */
    boolean is_source = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.file_fragment, container, false);

        v.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.back_slide_in, R.anim.back_slide_out);
                // Back removes the instance registered under the tag "FileFragment" with the
                // reverse slide animation, then pops the back stack.
                FileFragment oldTestFragment = (FileFragment) getFragmentManager().findFragmentByTag("FileFragment");
                transaction.remove(oldTestFragment);
                transaction.commit();
                getFragmentManager().popBackStack();
            }
        });
        v.findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyTabActivity) getActivity()).callRightSide();
            }
        });
        download_fragment = (DownlaodFragment) getFragmentManager().findFragmentByTag("DownlaodFragment");
        file_list = (RecyclerViewCustom) v.findViewById(R.id.file_list);
        text_message = (TextView) v.findViewById(R.id.text_message);
        text_file = (TextView) v.findViewById(R.id.text_file);
        LinearLayoutManager layoutmanger = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        file_list.setLayoutManager(layoutmanger);
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // when items change.
        file_list.setHasFixedSize(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when "selection" is missing, which shows "Videos"; values outside 0
            // to 6 leave the header text from the layout.
            int position = bundle.getInt("selection");
            switch (position) {
                case 0:
                    text_file.setText("Videos");
                    break;
                case 1:
                    text_file.setText("Images");
                    break;
                case 2:
                    text_file.setText("Music");
                    break;
                case 3:
                    text_file.setText("Archives");
                    break;
                case 4:
                    text_file.setText("Apk");
                    break;
                case 5:
                    text_file.setText("Documents");
                    break;
                case 6:
                    text_file.setText("Others");
                    break;
            }
            // The list comes through the Bundle as a Serializable and replaces the initial empty
            // list.
            data_list = (ArrayList<FileDataContainer>) bundle.getSerializable("data_list");
            // The adapter is set only when arguments exist, so without them the list stays empty.
            file_list.setAdapter(new DownloadedFileAdapter());
        }


        // Send data to Analytics Tracker
        Tracker t = ((Analytics) getActivity().getApplication()).getTracker();
        t.setScreenName("File Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        return v;
    }

    public class DownloadedFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_list_item, parent, false);
            RecyclerView.ViewHolder vh = new ViewHolderDownload(v);
            return vh;
        }


        @Override
        public int getItemCount() {
            // The empty-state message is only hidden here, once at least one row exists; this
            // adapter never makes it visible again.
            if (data_list.size() > 0) {
                text_message.setVisibility(View.GONE);
            }
            return data_list.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder main_holder, final int position) {
            ViewHolderDownload holder = (ViewHolderDownload) main_holder;
            final FileDataContainer data = data_list.get(position);
            // An empty name is replaced by the missing_title string and written back into the
            // item, so later binds already see the replacement.
            if (data.file_name.length() == 0) {
                data.file_name = getResources().getString(R.string.missing_title);
            }
            holder.download_title.setText(data.file_name);
            holder.download_size.setText(data.size);

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup overrides onMenuItemSelected from the support library's
                    // MenuBuilder to handle the items itself; its menu is inflated fresh on every
                    // tap.
                    PopupMenu popupMenu = new PopupMenu(getActivity(), v) {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_play: {
                                    // category_name holds the file's Uri string, while url is only
                                    // used to guess the type from its extension.
                                    Uri uri = Uri.parse(data.category_name);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    if (data.url.contains(".zip") || data.url.contains(".rar")) {
                                        intent.setDataAndType(uri, data.url.contains(".zip") ? "application/zip" : "application/rar");
                                    } else if (data.url.contains(".wav") || data.url.contains(".mp3")) {
                                        intent.setDataAndType(uri, "audio/x-wav");
                                    } else if (data.url.contains(".gif")) {
                                        intent.setDataAndType(uri, "image/gif");
                                    } else if (data.url.contains(".jpg") || data.url.contains(".jpeg") || data.url.contains(".png")) {
                                        intent.setDataAndType(uri, "image/jpeg");
                                    } else if (data.url.contains(".txt")) {
                                        intent.setDataAndType(uri, "text/plain");
                                    } else if (data.url.contains(".3gp") || data.url.contains(".mpg") ||
                                            data.url.contains(".mpeg") || data.url.contains(".mpe") || data.url.contains(".mp4") || data.url.contains(".avi")) {
                                        intent.setDataAndType(uri, "video/*");
                                    } else {
                                        intent.setDataAndType(uri, "*/*");
                                    }
                                    // Starting the viewer as a new task keeps it out of this
                                    // activity's task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // startActivity throws when no installed app handles the
                                    // Intent; the catch turns that into a "No App Found" toast.
                                    try {
                                        getActivity().startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(getActivity(), "No App Found", Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                                case R.id.action_share: {
                                    // Share uses the same type rules as play and also attaches the
                                    // Uri as EXTRA_STREAM, always through a chooser titled "Share
                                    // With".
                                    Uri uri = Uri.parse(data.category_name);
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    if (data.url.contains(".zip") || data.url.contains(".rar")) {
                                        intent.setDataAndType(uri, data.url.contains(".zip") ? "application/zip" : "application/rar");
                                    } else if (data.url.contains(".wav") || data.url.contains(".mp3")) {
                                        intent.setDataAndType(uri, "audio/x-wav");
                                    } else if (data.url.contains(".gif")) {
                                        intent.setDataAndType(uri, "image/gif");
                                    } else if (data.url.contains(".jpg") || data.url.contains(".jpeg") || data.url.contains(".png")) {
                                        intent.setDataAndType(uri, "image/jpeg");
                                    } else if (data.url.contains(".txt")) {
                                        intent.setDataAndType(uri, "text/plain");
                                    } else if (data.url.contains(".3gp") || data.url.contains(".mpg") ||
                                            data.url.contains(".mpeg") || data.url.contains(".mpe") || data.url.contains(".mp4") || data.url.contains(".avi")) {
                                        intent.setDataAndType(uri, "video/*");
                                    } else {
                                        intent.setDataAndType(uri, "*/*");
                                    }
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    startActivity(Intent.createChooser(intent, "Share With"));
                                }
                                return true;
                                case R.id.action_delete: {
                                    // Reset before building the dialog so a box ticked in an
                                    // earlier dialog does not carry over.
                                    is_source = false;
                                    final CharSequence[] items = {"Also Delete File"};
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Delete Download");
                                    // A single checkbox; the null state array means it starts
                                    // unchecked, matching is_source being false.
                                    builder.setMultiChoiceItems(items, null,
                                            new DialogInterface.OnMultiChoiceClickListener() {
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
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The status and id strings must parse as an int and
                                                    // a long; is_source decides whether the file itself
                                                    // is deleted along with the download entry.
                                                    download_fragment.deleteDownloadedFile(Integer.parseInt(data.status), Long.parseLong(data.id), is_source, data.url);
                                                    dialog.dismiss();
                                                    // The row is found again with indexOf instead of
                                                    // using the bound position, because earlier removals
                                                    // may have shifted positions since binding.
                                                    int index = data_list.indexOf(data);
                                                    data_list.remove(index);
                                                    // notifyItemRemoved updates only the removed row
                                                    // instead of rebinding the whole list.
                                                    notifyItemRemoved(index);
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // User cancelled the dialog
                                                    dialog.dismiss();
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                                return true;

                                // set as ringtone
                                case R.id.action_setasringtone: {
                                    // Only urls containing ".wav" or ".mp3" may become ringtones;
                                    // anything else only shows a toast.
                                    if (data.url.contains(".wav") || data.url.contains(".mp3")) {
                                        // The MediaStore DATA column takes a filesystem path, so
                                        // the path part is taken from the file Uri.
                                        String path = Uri.parse(data.category_name).getPath();
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.MediaColumns.DATA, path);
                                        values.put(MediaStore.MediaColumns.TITLE, "Music App");
                                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                        values.put(MediaStore.Audio.Media.ARTIST, "cssounds ");
                                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                        Uri ringtong_uri = MediaStore.Audio.Media.getContentUriForPath(path);
                                        // Any existing MediaStore row with the same DATA path is
                                        // deleted first, so the insert does not add a second entry
                                        // for the file.
                                        getActivity().getContentResolver().delete(ringtong_uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                                        Uri newUri = getActivity().getContentResolver().insert(ringtong_uri, values);
                                        // The newly inserted entry's Uri becomes the device's
                                        // default ringtone.
                                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, newUri);
                                    } else {
                                        Toast.makeText(getActivity(), "Set only audio file as ringtone", Toast.LENGTH_LONG).show();
                                    }
                                }
                                return true;
                                default:
                                    // Ids not handled here fall through to the normal PopupMenu
                                    // handling.
                                    return super.onMenuItemSelected(menu, item);
                            }
                        }
                    };
                    popupMenu.inflate(R.menu.download_listmenu);
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * Keeps the row's root view, which gets the tap listener, and its title and size labels, so
     * binding does not search the view tree again.
     */
    public class ViewHolderDownload extends RecyclerView.ViewHolder {
        View view;
        TextView download_title, download_size;

        public ViewHolderDownload(View v) {
            super(v);
            view = v;
            download_title = (TextView) v.findViewById(R.id.download_title);
            download_size = (TextView) v.findViewById(R.id.download_size);
        }
    }
}
