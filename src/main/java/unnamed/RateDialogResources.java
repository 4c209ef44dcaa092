/*
 * Fixed integer ids for the rate dialog's styles and strings, passed to AlertDialog.Builder and
 * Context.getString; they must match resources packaged with the app.
 */
package unnamed;

public final class RateDialogResources {

    public static final class StyleIds {

        public static final int CustomButtonBarButtonStyle = 2131296394;
        public static final int CustomButtonBarStyle = 2131296395;
        public static final int CustomLollipopDialogStyle = 2131296396;
    }

    public static final class StringIds {

        public static final int rate_dialog_cancel = 2131165205;
        public static final int rate_dialog_message = 2131165206;
        public static final int rate_dialog_no = 2131165207;
        public static final int rate_dialog_ok = 2131165208;
        public static final int rate_dialog_title = 2131165209;
    }

}
