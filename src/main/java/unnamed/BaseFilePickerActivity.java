/*
 * Starts the picker screen. On first creation it reads the picker options from the launching
 * intent and passes them to the subclass's createFragment. The returned fragment is added as the
 * whole content view under the tag "filePicker"; that fragment sets the result and finishes the
 * activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the fragment that createFragment returns, set up from the intent extras. The chosen item
 * comes back as the result's data, a Uri whose path is "/root/<absolute path>"
 * (see PathUtils.fileFromUri); going back returns RESULT_CANCELED.
 */
public abstract class BaseFilePickerActivity<T> extends Activity {

    public static final String EXTRA_START_PATH = "START_PATH";
    // 0 files, 1 folders, 2 both
    public static final String EXTRA_MODE = "MODE";
    public static final String EXTRA_SHOW_FILES = "SHOW_FILES";
    public static final String EXTRA_SHOW_DIRECTORIES = "SHOW_DIRECTORIES";
    public static final String EXTRA_SHOW_HIDDEN = "SHOW_HIDDEN";
    public static final String EXTRA_ALLOW_MULTIPLE = "ALLOW_MULTIPLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            // Missing extras fall back to mode 0 (files), both files and folders shown, hidden
            // entries hidden and single selection; a missing start path is passed on as null.
            getFragmentManager().beginTransaction().add(android.R.id.content, createFragment(
                    intent.getStringExtra(EXTRA_START_PATH), intent.getIntExtra(EXTRA_MODE, 0),
                    intent.getBooleanExtra(EXTRA_SHOW_FILES, true), intent.getBooleanExtra(EXTRA_SHOW_DIRECTORIES, true),
                    intent.getBooleanExtra(EXTRA_SHOW_HIDDEN, false), intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false)),
                    "filePicker").commit();
        }
    }

    /**
     * The arguments come in the same order as the extras above, and selectionMode is the
     * EXTRA_MODE value.
     */
    protected abstract BaseFilePickerFragment<T> createFragment(String initialPath, int selectionMode,
            boolean showFiles, boolean showDirectories, boolean showHidden, boolean multiSelect);

}
