/*
 * Offers a file picker where only some entries can be checked, as JsonFileFilter decides.
 * createFragment builds that filter fragment, starting from the given path or, when it is null,
 * from the external storage directory, and passes every picker option on through setArgs.
 */
package moe.obnezo.mangamemo.ui;

import android.os.Environment;

import java.io.File;

import unnamed.BaseFilePickerActivity;
import unnamed.BaseFilePickerFragment;
import unnamed.LocalFilePickerFragment;

/**
 * Schermata per la scelta di un file JSON.
 *
 * @see BaseFilePickerActivity
 */
public class JsonFilePickerActivity extends BaseFilePickerActivity<File>
{
    @Override
    protected BaseFilePickerFragment<File> createFragment(final String initialPath, final int selectionMode,
            final boolean showFiles, final boolean showDirectories, final boolean showHidden,
            final boolean multiSelect)
    {
        final String startPath = initialPath != null ? initialPath : Environment.getExternalStorageDirectory().getPath();
        final BaseFilePickerFragment<File> fragment = new JsonFilePickerActivity.JsonFileFilter();
        fragment.setArgs(startPath, selectionMode, showFiles, showDirectories, showHidden, multiSelect);
        return fragment;
    }

    /**
     * Determina se rendere opzionabile o meno un file, sulla base della sua estensione.
     *
     * @see LocalFilePickerFragment
     */
    public static class JsonFileFilter extends LocalFilePickerFragment
    {
        @Override
        protected boolean isCheckable(final Object obj)
        {
            return isFileCheckable((File) obj);
        }

        private String getExtension(File file)
        {
            final String path = file.getPath();
            // The dot is searched in the whole path and the returned suffix keeps it, so
            // "/x/list.json" gives ".json"; a path with no dot gives null.
            final int lastDot = path.lastIndexOf(".");
            if (lastDot < 0) return null;
            return path.substring(lastDot);
        }

        @Override
        protected boolean isFileCheckable(final File file)
        {
            boolean ret;
            // Nelle modalità 0 e 2 i file sono selezionabili solo se hanno estensione .json
            if (isDir(file) == false
                && (mode == 0
                || mode == 2))
            {
                final String extension = getExtension(file);
                ret = extension != null && ".json".equalsIgnoreCase(extension);
            }
            else
            {
                ret = isDir(file) && mode != 0;
            }
            return ret;
        }
    }
}
