package unnamed;

import moe.obnezo.mangamemo.R;

/**
 * Resource ids used by the file picker's new-folder dialog.
 */
public final class FilePickerResources {

    public static final class LayoutIds {

        public static final int nnf_dialog_folder_name = R.layout.nnf_dialog_folder_name;
    }

    public static final class StringIds {

        public static final int nnf_new_folder = R.string.nnf_new_folder;
    }

    public static final class ViewIds {

        public static final int edit_text = R.id.edit_text;
    }

}
