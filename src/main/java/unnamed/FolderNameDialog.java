/*
 * Asks for a new folder name and passes it to the listener only when the subclass's isValidName
 * accepts it. The button handlers are wired in onShow, after the dialog exists. OK stays disabled
 * until the text becomes valid, and a text watcher re-checks validity on every edit. Subclasses
 * supply the validation rule; with a null listener, a valid OK just closes the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import moe.obnezo.mangamemo.R;

public abstract class FolderNameDialog extends BaseDialogFragment {
    private FolderNameListener listener = null;

    public void setListener(FolderNameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null button listeners given here are replaced in onShow, so the builder's default
        // handling never decides when the dialog closes.
        final CompatAlertDialog.Builder builder = new CompatAlertDialog.Builder(getActivity());
        builder.setView(R.layout.nnf_dialog_folder_name)
                .setTitle(R.string.nnf_new_folder)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null);
        final CompatAlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                final CompatAlertDialog shownDialog = (CompatAlertDialog) dialogInterface;
                EditText text = (EditText) shownDialog.findViewById(R.id.edit_text);
                // The layout must contain an EditText with id edit_text; otherwise showing the
                // dialog fails with this exception.
                if (text == null) {
                    throw new NullPointerException("Could not find an edit text in the dialog");
                }

                shownDialog.getButton(CompatAlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        shownDialog.cancel();
                    }

                });
                final Button okButton = shownDialog.getButton(CompatAlertDialog.BUTTON_POSITIVE);
                // Starts disabled, and only afterTextChanged turns it on, so an untouched field
                // cannot be confirmed.
                okButton.setEnabled(false);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String name = text.getText().toString();
                        // Validity is checked again on click, so an invalid name leaves the dialog
                        // open and the listener is not called.
                        if (isValidName(name)) {
                            if (listener != null) {
                                listener.onNameEntered(name);
                            }
                            shownDialog.dismiss();
                        }
                    }

                });
                text.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Enables OK exactly when the current text passes isValidName.
                        okButton.setEnabled(isValidName(editable.toString()));
                    }

                });
            }
        });

        return dialog;
    }

    protected abstract boolean isValidName(String name);

    public interface FolderNameListener {
        void onNameEntered(String name);
    }

}
