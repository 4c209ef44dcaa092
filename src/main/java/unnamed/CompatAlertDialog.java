/*
 * The Builder creates the dialog at once and each setter writes straight into it. create therefore
 * returns that same instance, and calling it twice yields one dialog, not two.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

/**
 * An AlertDialog with the app's dialog style (see DialogCompat), built by its own Builder so that
 * create() returns this type.
 */
public class CompatAlertDialog extends AlertDialog {

    protected CompatAlertDialog(Context context) {
        // The theme comes from DialogCompat.getDialogStyle and is fixed when the dialog is built.
        super(context, DialogCompat.getDialogStyle());
    }

    public static class Builder {

        private final CompatAlertDialog dialog;

        public Builder(Context context) {
            dialog = new CompatAlertDialog(context);
        }

        public Builder setView(int layoutId) {
            // With no parent given, the layout_ attributes of the inflated root have no parent to
            // apply to.
            dialog.setView(LayoutInflater.from(dialog.getContext()).inflate(layoutId, null));
            return this;
        }

        public Builder setTitle(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            // Button texts are resource ids, resolved through the dialog's own context.
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public CompatAlertDialog create() {
            return dialog;
        }
    }

}
