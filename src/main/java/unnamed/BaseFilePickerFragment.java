/*
 * A folder browser for any item type T, which subclasses adapt through the abstract methods
 * (listing, parent, name, path, folder creation). setArgs stores the options in the fragment
 * arguments, onCreate reads them, and onCreateView builds the list and buttons before calling
 * refresh. goTo, toggle and onNameEntered change currentDir or checkedItems and then redraw. The
 * OK button turns checkedItems into content Uris for the activity result.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import moe.obnezo.mangamemo.R;

/**
 * Lists one folder at a time: a click on a folder goes into it, ".." goes up, a click on a
 * checkable file or on a check box checks the item, and OK returns the checked items. In the modes
 * that choose folders a new folder can be made.
 */
public abstract class BaseFilePickerFragment<T> extends Fragment implements FolderNameDialog.FolderNameListener {

    // 0 files, 1 folders, 2 both
    protected int mode = 0;
    /**
     * Read from the "flags" argument array in onCreate, in the order setArgs writes it.
     */
    private boolean showFiles, showDirectories, showHidden, multiSelect;
    private T currentDir = null;
    /**
     * Kept in checking order, so the first item becomes the result's data Uri; emptied whenever
     * the folder changes.
     */
    private final List<T> checkedItems = new ArrayList<>();
    private ArrayAdapter<T> adapter = null;
    private TextView currentDirView = null;

    /**
     * Must run before the fragment is created, because onCreate reads these arguments with no null
     * checks; the four flags go into one array whose order onCreate relies on.
     */
    public void setArgs(String startPath, int mode, boolean showFiles, boolean showDirectories,
            boolean showHidden, boolean multiSelect) {
        final Bundle args = new Bundle();
        args.putString("startPath", startPath);
        args.putInt("mode", mode);
        args.putBooleanArray("flags", new boolean[]{showFiles, showDirectories, showHidden, multiSelect});
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mode = args.getInt("mode");
        final boolean[] flags = args.getBooleanArray("flags");
        showFiles = flags[0];
        showDirectories = flags[1];
        showHidden = flags[2];
        multiSelect = flags[3];
        // goTo rewrites this argument, so a recreated fragment reopens the last folder visited
        // rather than the first one.
        currentDir = fromPath(args.getString("startPath"));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.nnf_fragment_filepicker, container, false);
        currentDirView = (TextView) view.findViewById(R.id.nnf_current_dir);
        adapter = new ArrayAdapter<T>(getActivity(), R.layout.nnf_filepicker_listitem) {

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Recycled rows keep their old state, so the name, check box visibility, checked
                // state and listener are all set again for the current item.
                if (row == null) {
                    row = inflater.inflate(R.layout.nnf_filepicker_listitem, parent, false);
                }
                final T item = getItem(position);
                ((TextView) row.findViewById(R.id.nnf_item_name)).setText(isDir(item) ? getName(item) + "/" : getName(item));
                final CheckBox check = (CheckBox) row.findViewById(R.id.nnf_item_check);
                check.setVisibility(isCheckable(item) ? View.VISIBLE : View.INVISIBLE);
                // contains uses the items' equals, so the subclass's type decides when two
                // listings of the same entry count as one item.
                check.setChecked(checkedItems.contains(item));
                check.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toggle(item);
                    }

                });
                return row;
            }

        };
        final ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                final T item = adapter.getItem(position);
                // Folder rows always navigate, even in modes where folders are checkable; a folder
                // can then be checked only through its check box.
                if (isDir(item)) {
                    goTo(item);
                } else if (isCheckable(item)) {
                    toggle(item);
                }
            }

        });
        view.findViewById(R.id.nnf_button_up).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final T parent = getParent(currentDir);
                if (parent != null) {
                    goTo(parent);
                }
            }

        });
        final View newFolderButton = view.findViewById(R.id.nnf_button_new_folder);
        // Mode 0 chooses only files, so a new folder is offered only in the folder and mixed
        // modes.
        newFolderButton.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        newFolderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final FolderNameDialog dialog = new NewFolderDialog();
                dialog.setListener(BaseFilePickerFragment.this);
                dialog.show(getFragmentManager(), "newFolder");
            }

        });
        view.findViewById(R.id.nnf_button_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }

        });
        view.findViewById(R.id.nnf_button_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing checked, OK does nothing and the picker stays open.
                if (!checkedItems.isEmpty()) {
                    final Intent result = new Intent().setData(toUri(checkedItems.get(0)));
                    if (multiSelect) {
                        // In multi-select the first item is both the data Uri and the first clip
                        // item, and the rest follow in checking order; single selection returns
                        // only the data Uri.
                        final ClipData clip = ClipData.newRawUri(null, result.getData());
                        for (T item : checkedItems.subList(1, checkedItems.size())) {
                            clip.addItem(new ClipData.Item(toUri(item)));
                        }
                        result.setClipData(clip);
                    }
                    getActivity().setResult(Activity.RESULT_OK, result);
                    getActivity().finish();
                }
            }

        });
        refresh();
        return view;
    }

    @Override
    public void onNameEntered(String name) {
        // The folder is made inside the one shown. On success the list is rebuilt and the new
        // folder checked, replacing the selection unless multi-select is on; on failure a toast
        // appears and nothing else changes.
        final T dir = makeDir(PathUtils.joinPaths(getFullPath(currentDir), name));
        if (dir != null) {
            refresh();
            toggle(dir);
        } else {
            Toast.makeText(getActivity(), R.string.nnf_create_folder_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Changing folder clears the selection, so OK only returns items from the folder on screen.
     */
    private void goTo(T dir) {
        currentDir = dir;
        // Kept in the arguments, so a recreated fragment starts where the user was.
        getArguments().putString("startPath", getFullPath(dir));
        checkedItems.clear();
        refresh();
    }

    private void toggle(T item) {
        // A successful remove means the item was checked and is now unchecked. Otherwise, in
        // single selection the previous item is dropped first, so at most one item stays checked.
        if (!checkedItems.remove(item)) {
            if (!multiSelect) {
                checkedItems.clear();
            }
            checkedItems.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists the current folder as the flags say: folders first, then by name.
     */
    private void refresh() {
        final List<T> items = new ArrayList<>();
        for (T item : listChildren(currentDir)) {
            // Hidden means the name starts with a dot; folders are kept by showDirectories and
            // files by showFiles.
            if ((showHidden || !getName(item).startsWith(".")) && (isDir(item) ? showDirectories : showFiles)) {
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<T>() {

            @Override
            public int compare(T a, T b) {
                // Folders sort before files, and names within each group compare ignoring case, so
                // "b" comes after "A".
                return isDir(a) != isDir(b) ? (isDir(a) ? -1 : 1) : getName(a).compareToIgnoreCase(getName(b));
            }

        });
        currentDirView.setText(getFullPath(currentDir));
        adapter.clear();
        adapter.addAll(items);
    }

    /**
     * The full path is appended to "/root" under the app's package as authority, so /sdcard/x.json
     * gives the path /root/sdcard/x.json.
     */
    private Uri toUri(T item) {
        return new Uri.Builder().scheme("content").authority(getActivity().getPackageName())
                .path("/root" + getFullPath(item)).build();
    }

    protected abstract boolean isCheckable(Object obj);

    protected abstract boolean isDir(T item);

    protected abstract String getName(T item);

    /**
     * Null at the top.
     */
    protected abstract T getParent(T item);

    protected abstract List<T> listChildren(T dir);

    /**
     * fromPath must accept what getFullPath returns, because the "startPath" argument stores
     * getFullPath and onCreate reads it back through fromPath.
     */
    protected abstract T fromPath(String path);

    protected abstract String getFullPath(T item);

    /**
     * Returns the new folder, or null when it could not be made.
     */
    protected abstract T makeDir(String path);

    /**
     * The new-folder dialog: a valid name is one that PathUtils.isValidName accepts.
     */
    public static class NewFolderDialog extends FolderNameDialog {

        @Override
        protected boolean isValidName(String name) {
            return PathUtils.isValidName(name);
        }

    }

}
