/*
 * Holds the rate dialog's settings with fixed defaults: title and both extra buttons shown, not
 * cancelable, and Google Play as the store. Each text getter returns its explicit string when set
 * and otherwise loads the matching string resource from the given context.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.lang.ref.Reference;

final class RateDialogOptions {

    private boolean showNeutralButton = true;
    private boolean showNegativeButton = true;
    private boolean showTitle = true;
    private boolean cancelable = false;

    private Store store = Store.GOOGLEPLAY;
    private View customView;
    /**
     * Held through a Reference, so the callback may be gone by the time the dialog is built;
     * getCallback then returns null.
     */
    private Reference<RateDialogCallback> callbackRef;

    private int titleRes = RateDialogResources.StringIds.rate_dialog_title;
    private int messageRes = RateDialogResources.StringIds.rate_dialog_message;
    private int okRes = RateDialogResources.StringIds.rate_dialog_ok;
    private int cancelRes = RateDialogResources.StringIds.rate_dialog_cancel;
    private int noRes = RateDialogResources.StringIds.rate_dialog_no;

    private String title = null;
    private String message = null;
    private String okText = null;
    private String neutralText = null;
    private String negativeText = null;

    public boolean isNeutralButtonShown() {
        return showNeutralButton;
    }

    public boolean isNegativeButtonShown() {
        return showNegativeButton;
    }

    public boolean isTitleShown() {
        return showTitle;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public Store getStore() {
        return store;
    }

    public View getCustomView() {
        return customView;
    }

    public RateDialogCallback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }

    public String getTitle(Context context) {
        return title == null ? context.getString(titleRes) : title;
    }

    public String getMessage(Context context) {
        return message == null ? context.getString(messageRes) : message;
    }

    public String getOkText(Context context) {
        return okText == null ? context.getString(okRes) : okText;
    }

    public String getNeutralText(Context context) {
        // The neutral button falls back to the rate_dialog_cancel string, and the negative one to
        // rate_dialog_no.
        return neutralText == null ? context.getString(cancelRes) : neutralText;
    }

    public String getNegativeText(Context context) {
        return negativeText == null ? context.getString(noRes) : negativeText;
    }

}
