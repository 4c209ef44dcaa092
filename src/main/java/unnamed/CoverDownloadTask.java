/*
 * Downloads one publication's cover image in the background and reports to a TaskListener on the
 * UI thread. doInBackground checks connectivity and then the app's image settings. It builds a
 * folder URL from the publication date and saves "<id>.jpg" into the cover directory.
 * onPostExecute hands the result code and the publication id to the listener; this task calls only
 * onProgress and onFinished, never onStarted.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;

import moe.obnezo.mangamemo.MangaMemoApplication;

public class CoverDownloadTask extends AsyncTask<Void, Integer, TaskListener.ResultCode> {

    private TaskListener listener = null;
    private Publication publication = null;

    /**
     * Both arguments are required; a null for either throws IllegalArgumentException before any
     * field is set.
     */
    public CoverDownloadTask(TaskListener listener, Publication publication) {
        if (listener == null || publication == null) {
            throw new IllegalArgumentException();
        }

        this.listener = listener;
        this.publication = publication;
    }

    @Override
    protected void onPreExecute() {
        // Nothing to do here...
    }

    @Override
    protected TaskListener.ResultCode doInBackground(Void... unused) {
        if (!NetworkUtils.isNetworkAvailable()) {
            return TaskListener.ResultCode.NETWORK_NOT_AVAILABLE;
        }

        // Runs onProgressUpdate on the UI thread, reporting 0 once the network is known to be
        // available.
        publishProgress(0);

        // If the publication has no image, image downloads are off, or Wi-Fi-only is set without
        // Wi-Fi, nothing is fetched and the task still ends with TASK_COMPLETE.
        if (publication.isImage() && MangaMemoApplication.getInstance().getSettings().isImagesDownload()) {
            if (!MangaMemoApplication.getInstance().getSettings().isImagesDownloadWifiOnly() || NetworkUtils.isWifiConnected()) {
                try {
                    StringBuilder urlBuilder = new StringBuilder();
                    urlBuilder.append("http://www.appservice.example/APPS/mangamemo/images/covers/").append("/").append("it/");
                    urlBuilder.append(publication.getPublicationDate().get(Calendar.YEAR)).append("/");
                    // Calendar.MONTH is zero-based, so March (2) becomes 3 before padding.
                    urlBuilder.append(AppUtils.padTwoDigits(publication.getPublicationDate().get(Calendar.MONTH) + 1)).append("/");
                    NetworkUtils.downloadFile(publication.getId() + ".jpg", urlBuilder.toString(), CoverStorage.getCoverDirectory());
                } catch (IOException e) {
                    Log.e("MangaMemo", "Eccezione in download: " + publication.getId() + ".jpg", e);
                    // onFinished still receives the publication id on this path.
                    return TaskListener.ResultCode.NETWORK_ERROR;
                }
            }
        }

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
        listener.onFinished(resultCode, publication.getId());
    }

}
