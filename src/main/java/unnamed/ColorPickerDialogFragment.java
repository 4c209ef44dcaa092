/*
 * Builds its dialog in code from the arguments that newInstance stores. Four 0..255 sliders hold
 * the colour; every slider move repaints the swatch through onProgressChanged, and OK reads the
 * sliders back into one ARGB int. The dialog id comes with both callbacks, so one host can tell
 * several pickers apart. The host activity must implement ColorPickerListener, or the casts fail.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker dialog: a swatch over one slider per channel (alpha only when asked for), starting
 * at the initial colour. The host activity gets the picked colour through ColorPickerListener.
 */
public class ColorPickerDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    public interface ColorPickerListener {
        void onDialogResult(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    // alpha, red, green, blue
    private final SeekBar[] channels = new SeekBar[4];
    private View swatch;

    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okText, int initialColor, boolean showAlpha) {
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putString("ok", okText);
        args.putInt("color", initialColor);
        args.putBoolean("alpha", showAlpha);
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        int color = args.getInt("color");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(getActivity());
        // The swatch height is 48 dp, converted to pixels.
        layout.addView(swatch, ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density));
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(getActivity());
            channels[i].setMax(255);
            // without the alpha slider the colour stays opaque
            channels[i].setProgress(i == 0 && !args.getBoolean("alpha") ? 255 : (color >>> (24 - 8 * i)) & 0xFF);
            channels[i].setOnSeekBarChangeListener(this);
            // The hidden alpha slider is still created and read by getColor; it is only left out
            // of the layout.
            if (i > 0 || args.getBoolean("alpha"))
                layout.addView(channels[i]);
        }
        // The listener is attached after setProgress, so no callback has painted the swatch yet;
        // this call does it once all four sliders exist.
        onProgressChanged(null, 0, false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(layout)
                .setPositiveButton(args.getString("ok") != null ? args.getString("ok") : getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ColorPickerListener) getActivity()).onDialogResult(args.getInt("id"), getColor());
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private int getColor() {
        return Color.argb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress(), channels[3].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every slider and once with null from onCreateDialog; the arguments are ignored
        // because the colour is read from all the sliders.
        swatch.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Runs on every close, OK included, so after OK the host gets onDialogResult and then
     * onDialogDismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ((ColorPickerListener) getActivity()).onDialogDismissed(getArguments().getInt("id"));
    }
}
