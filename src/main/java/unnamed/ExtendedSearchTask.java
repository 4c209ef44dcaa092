/*
 * Runs a publication search against a remote JSON service off the UI thread. The constructor fixes
 * one search type and its arguments. doInBackground builds a query URL from the shared API
 * parameters, country, caller, app version code and the type-specific parameter, then parses the
 * response with ResponseParser and keeps its publications. The listener gets onStarted before the
 * work, onProgress(0) once connectivity is confirmed, and onFinished with the result code and the
 * publication list, which stays null on any failure.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import moe.obnezo.mangamemo.MangaMemoApplication;

public class ExtendedSearchTask extends AsyncTask<Void, Integer, TaskListener.ResultCode> {

    /**
     * Selects which single query parameter is sent.
     */
    public enum SearchType {
        TITLE,
        ID_SERIE,
        ISBN,
        ISSN
    }

    private TaskListener listener = null;
    private SearchType searchType = null;

    private String titleQuery = null;
    private String idSerie = null;
    private String isbn = null;
    private String issn = null;
    /**
     * Optional second argument for ISSN searches only; it is sent as upcEanExtension when not
     * empty.
     */
    private String upcEan = null;

    private List<Publication> results = null;

    /**
     * Argument counts are checked before any field is set: TITLE, ID_SERIE and ISBN need exactly
     * one, ISSN needs one or two, and anything else throws IllegalArgumentException.
     */
    public ExtendedSearchTask(TaskListener listener, SearchType searchType, String... args) {
        if (listener == null || searchType == null) {
            throw new IllegalArgumentException();
        }

        switch (searchType) {
            case TITLE:
            case ID_SERIE:
            case ISBN:
                if (args.length != 1) {
                    throw new IllegalArgumentException();
                }
                break;
            case ISSN:
                if (args.length != 1 && args.length != 2) {
                    throw new IllegalArgumentException();
                }
                break;
        }

        this.listener = listener;
        this.searchType = searchType;

        switch (this.searchType) {
            case TITLE:
                titleQuery = args[0];
                break;
            case ID_SERIE:
                idSerie = args[0];
                break;
            case ISBN:
                isbn = args[0];
                break;
            case ISSN:
                issn = args[0];
                if (args.length == 2) {
                    upcEan = args[1];
                }
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        listener.onStarted();
    }

    @Override
    protected TaskListener.ResultCode doInBackground(Void... unused) {
        if (!NetworkUtils.isNetworkAvailable()) {
            return TaskListener.ResultCode.NETWORK_NOT_AVAILABLE;
        }

        publishProgress(0);

        ResponseParser parser;
        HttpURLConnection conn = null;
        try {
            Context context = MangaMemoApplication.getInstance();

            // Stays 0 if the package cannot be looked up, and the request is still sent with that
            // value.
            int versionCode = 0;
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Nothing to do...
            }

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://www.appservice.example/APPS/mangamemo/extendedPublicationsSearchService.php").append("?").append(ApiParams.getQueryParams()).append("&country=it&caller=").append("android").append("&callerVersion=").append(versionCode);
            switch (searchType) {
                case TITLE:
                    // Only the title is URL-encoded as UTF-8; the other values are appended as
                    // given.
                    urlBuilder.append("&title=").append(URLEncoder.encode(titleQuery, "UTF-8"));
                    break;
                case ID_SERIE:
                    urlBuilder.append("&idSerie=").append(idSerie);
                    break;
                case ISBN:
                    urlBuilder.append("&ISBN=").append(isbn);
                    break;
                case ISSN:
                    urlBuilder.append("&ISSN=").append(issn);
                    if (AppUtils.isNotEmpty(upcEan)) {
                        urlBuilder.append("&upcEanExtension=").append(upcEan);
                    }
                    break;
            }

            conn = (HttpURLConnection) new URL(urlBuilder.toString()).openConnection();
            // Only the connect timeout is set, at 5000 ms.
            conn.setConnectTimeout(5000);
            JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            parser = new ResponseParser(context, reader, false);
            parser.parseResponse();

        } catch (Exception e) {
            // Any failure while building, connecting or parsing yields TASK_ERROR and leaves
            // results null; returning here also skips the use of parser below, which is only
            // assigned on success.
            Log.e("MangaMemo", "Eccezione in ExtendedSearchAsyncTask", e);
            return TaskListener.ResultCode.TASK_ERROR;
        } finally {
            // Also on errors, so the connection's socket is released.
            if (conn != null) {
                conn.disconnect();
            }
        }

        results = parser.getPublications();

        return TaskListener.ResultCode.TASK_COMPLETE;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (!isCancelled()) {
            listener.onProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(TaskListener.ResultCode resultCode) {
        // results is null unless doInBackground reached TASK_COMPLETE.
        listener.onFinished(resultCode, results);
    }

}
