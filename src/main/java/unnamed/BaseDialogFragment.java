package unnamed;

import android.app.DialogFragment;

/**
 * Common base of the app's dialog fragments.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
