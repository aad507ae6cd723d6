/*
 * A dialog for browsing folders and picking one, with its whole view built in code. newInstance
 * keeps the new-folder name and the starting path as arguments, and onCreateView builds a path
 * label, a list of subfolders and four buttons, then opens the starting folder. Every move goes
 * through show, which sets mCurrent and refills the list. Choose, Cancel and cancelling the dialog
 * report to the listener, and the Cancel and Choose buttons do not dismiss the dialog themselves.
 */
package com.seldemex.in.option;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for picking a folder. It starts at the given folder (external storage when none is
 * given), lists the folders inside the current one, and can go up or make a new folder there.
 */
public class DirectoryChooserFragment extends DialogFragment {
    private static final String ARG_NEW_DIRECTORY_NAME = "new_directory_name";
    private static final String ARG_INITIAL_DIRECTORY = "initial_directory";

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@NonNull String path);

        void onCancelChooser();
    }

    /**
     * Set through setDirectoryChooserListener. Cancel, Choose and onCancel call it without a null
     * check, so it must be set before the dialog can be used.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The folder being shown. Only show changes it, and list taps, Up, New folder and Choose all
     * work relative to it.
     */
    private File mCurrent;
    private TextView mPathView;
    private ArrayAdapter<String> mAdapter;

    public static DirectoryChooserFragment newInstance(String newDirectoryName, String initialDirectory) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NEW_DIRECTORY_NAME, newDirectoryName);
        args.putString(ARG_INITIAL_DIRECTORY, initialDirectory);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDirectoryChooserListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Choose folder");
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // This is 8 dp converted to pixels and truncated. For example, 8 × 1.5 = 12 px at density
        // 1.5.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        mPathView = new TextView(context);
        root.addView(mPathView);

        ListView list = new ListView(context);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item text is a bare folder name, so it is resolved against mCurrent to get
                // the child folder.
                show(new File(mCurrent, mAdapter.getItem(position)));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        root.addView(buttons);
        addButton(buttons, "Up", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParentFile is null at the top of the path, e.g. for "/", so Up then does
                // nothing.
                File parent = mCurrent.getParentFile();
                if (parent != null) {
                    show(parent);
                }
            }
        });
        addButton(buttons, "New folder", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a folder with this name already exists, it is opened rather than reported as
                // an error. mkdir creates only the last level of the path.
                File folder = new File(mCurrent, getArguments().getString(ARG_NEW_DIRECTORY_NAME));
                if (folder.isDirectory() || folder.mkdir()) {
                    show(folder);
                } else {
                    Toast.makeText(getActivity(), "Could not create the folder", Toast.LENGTH_SHORT).show();
                }
            }
        });
        addButton(buttons, "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancelChooser();
            }
        });
        addButton(buttons, "Choose", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reports the folder being shown, not a list item, because tapping an item
                // navigates into it.
                mListener.onSelectDirectory(mCurrent.getAbsolutePath());
            }
        });

        String initial = getArguments().getString(ARG_INITIAL_DIRECTORY);
        // This runs after mPathView and mAdapter exist, because show writes to both.
        show(initial != null ? new File(initial) : Environment.getExternalStorageDirectory());
        return root;
    }

    // back key or a touch outside the dialog counts as cancel
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onCancelChooser();
    }

    private void addButton(LinearLayout buttons, String text, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(listener);
        // no minimum width and a slim side padding, so that each label stays on one line on a
        // narrow screen; the room left over is shared out evenly
        int side = (int) (6 * getResources().getDisplayMetrics().density);
        // TextView measuring honours both its own minimum width and the View's suggested minimum,
        // so both are set to 0.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(side, button.getPaddingTop(), side, button.getPaddingBottom());
        buttons.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    // makes dir the current folder and lists the folders in it by name
    private void show(File dir) {
        mCurrent = dir;
        mPathView.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<>();
        // listFiles returns null when dir is not a readable folder, e.g. a missing initial path.
        // The list then shows empty while the label still names dir.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        // The sort ignores case, so "Music" falls between "camera" and "pictures" rather than
        // before both.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        mAdapter.clear();
        mAdapter.addAll(names);
    }
}
