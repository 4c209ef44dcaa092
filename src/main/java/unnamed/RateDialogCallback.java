package unnamed;

/**
 * Told which button of the rate dialog was pressed, after RatePreferences has been updated.
 */
interface RateDialogCallback {

    /**
     * @param which the DialogInterface button constant
     */
    void onClicked(int which);

}
