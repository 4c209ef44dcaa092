/*
 * Answers connectivity questions from the system's active network and downloads single files over
 * HTTP. A download streams into a side file in the target folder. It is renamed to the real name
 * only once the whole body is written, so no half file ever sits under that name.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import moe.obnezo.mangamemo.MangaMemoApplication;

public class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MangaMemoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Fetches baseUrl + fileName into folder/fileName. On failure no partial file is left and the
     * IOException is thrown.
     */
    public static void downloadFile(String fileName, String baseUrl, String folder) throws IOException {
        File directory = new File(folder);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create " + folder);
        // no dot in the name: the orphan image cleaning skips it
        File partFile = new File(directory, fileName.replace('.', '_') + "_part");
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(baseUrl + fileName).openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        try {
            // Any status other than 200 fails before the part file is created.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + urlConnection.getResponseCode() + " for " + baseUrl + fileName);
            InputStream inputStream = urlConnection.getInputStream();
            OutputStream outputStream = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1)
                    outputStream.write(buffer, 0, read);
            } finally {
                outputStream.close();
                inputStream.close();
            }
            File file = new File(directory, fileName);
            // If the first rename fails, an existing target is deleted and the rename is tried
            // once more. Only if that also fails is it an error.
            if (!partFile.renameTo(file) && !(file.delete() && partFile.renameTo(file)))
                throw new IOException("Cannot write " + file);
        } finally {
            // Always runs. After a good rename the part file is already gone and this does
            // nothing; after any failure it removes the partial download.
            partFile.delete();
            urlConnection.disconnect();
        }
    }
}
