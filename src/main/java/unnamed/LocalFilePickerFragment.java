/*
 * Fills the generic file picker with java.io.File. Each hook maps onto one File call, and which
 * entries may be checked follows the picker's mode.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The picker over the device's own files.
 */
public class LocalFilePickerFragment extends BaseFilePickerFragment<File> {

    @Override
    protected boolean isCheckable(Object obj) {
        return isFileCheckable((File) obj);
    }

    /**
     * Mode 0 checks files only, 1 folders only, 2 both.
     */
    protected boolean isFileCheckable(File file) {
        // For mode 0, (mode == 1) is false, so a file passes and a folder fails; mode 1 flips
        // that. Any value other than 1 or 2 behaves like 0.
        return mode == 2 || (mode == 1) == isDir(file);
    }

    @Override
    protected boolean isDir(File file) {
        return file.isDirectory();
    }

    @Override
    protected String getName(File file) {
        return file.getName();
    }

    @Override
    protected File getParent(File file) {
        // null at the root of the file system.
        return file.getParentFile();
    }

    @Override
    protected List<File> listChildren(File dir) {
        // listFiles gives null for a folder that cannot be read.
        final File[] files = dir.listFiles();
        return files != null ? Arrays.asList(files) : Collections.<File>emptyList();
    }

    @Override
    protected File fromPath(String path) {
        return new File(path);
    }

    @Override
    protected String getFullPath(File file) {
        return file.getAbsolutePath();
    }

    @Override
    protected File makeDir(String path) {
        final File dir = new File(path);
        // mkdir creates only the last path element, so a missing parent or an already existing
        // folder gives null.
        return dir.mkdir() ? dir : null;
    }

}
