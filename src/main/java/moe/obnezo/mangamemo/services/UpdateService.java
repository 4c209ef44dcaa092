/*
 * Downloads the publication list from the backend. It then, as settings allow, syncs the device
 * calendar, downloads cover thumbnails for the parsed publications, and deletes cover files whose
 * ids no longer have an image in the database. When started with CALL_SERVICE_FROM_GUI, it also
 * restarts the half-day update alarm and reports each stage through local broadcasts on
 * EVENTS_FROM_UPDATE_SERVICE_TO_GUI. Runs started by the alarm do the same work without
 * broadcasting. The three static methods build the same broadcast PendingIntent to
 * UpdateServiceReceiver with request code 0, so they all act on one alarm.
 */
package moe.obnezo.mangamemo.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.services.receivers.UpdateServiceReceiver;

import unnamed.ApiParams;
import unnamed.AppUtils;
import unnamed.CalendarHelper;
import unnamed.CoverStorage;
import unnamed.LocalBroadcaster;
import unnamed.NetworkUtils;
import unnamed.PermissionHelper;
import unnamed.Publication;
import unnamed.PublicationDatabase;
import unnamed.ResponseParser;

public class UpdateService extends IntentService {

    //events sent by update service (toward gui)
    public enum UpdateServiceMessage {
        /**
         * Every GUI broadcast carries one of these under EVENT_MESSAGE_FROM_UPDATE_SERVICE.
         * NETWORK_AVAILABLE adds a boolean in EVENT_NETWORK_AVAILABLE, and
         * DOWNLOAD_THUMBNAILS_RUNNING adds a fraction in EVENT_DOWNLOAD_THUMBNAILS_RUNNING.
         */
        NETWORK_AVAILABLE, ERROR, JSON_READ_COMPLETE, DOWNLOAD_THUMBNAILS_RUNNING, DOWNLOAD_THUMBNAILS_COMPLETE
    }

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //are we being called from GUI?
        boolean callFromGui = intent.getBooleanExtra("CALL_SERVICE_FROM_GUI", false);

        //if called from GUI, schedule an update in the future
        if (callFromGui && MangaMemoApplication.getInstance().getSettings().isAutoUpdates()) {

            //first of all, delete current scheduling
            if (isUpdateScheduled(this)) {
                cancelUpdates(this);
            }

            //schedule a new update in 12h
            Calendar calendar = Calendar.getInstance();
            // A manual refresh at 10:00 moves the next automatic update to about 22:00. The alarm
            // is inexact, so it may fire later than that.
            calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_HALF_DAY);
            scheduleUpdates(this, calendar.getTimeInMillis());

        }

        //i can only continue if there's an available connection
        if (!NetworkUtils.isNetworkAvailable()) {

            //notify gui that no network is available
            if (callFromGui) {
                Intent messageIntent = new Intent("EVENTS_FROM_UPDATE_SERVICE_TO_GUI");
                messageIntent.putExtra("EVENT_MESSAGE_FROM_UPDATE_SERVICE", UpdateServiceMessage.NETWORK_AVAILABLE);
                messageIntent.putExtra("EVENT_NETWORK_AVAILABLE", false);
                LocalBroadcaster.getInstance(this).sendBroadcast(messageIntent);
            }

            // Without a network the run ends here, and nothing is retried before the next alarm.
            return;
        }

        //notify gui that network is available
        if (callFromGui) {
            Intent messageIntent = new Intent("EVENTS_FROM_UPDATE_SERVICE_TO_GUI");
            messageIntent.putExtra("EVENT_MESSAGE_FROM_UPDATE_SERVICE", UpdateServiceMessage.NETWORK_AVAILABLE);
            messageIntent.putExtra("EVENT_NETWORK_AVAILABLE", true);
            LocalBroadcaster.getInstance(this).sendBroadcast(messageIntent);
        }

        int versionCode = 0;
        ResponseParser responseParser = null;
        HttpURLConnection urlConnection = null;
        try {

            //retrieve app version code
            try {
                // If the package lookup fails, versionCode stays 0 and is sent as callerVersion=0.
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) { }

            urlConnection = (HttpURLConnection)new URL("http://www.app-backend.example/APPS/mangamemo/checklistService.php?" + ApiParams.getQueryParams() + "&country=" + "it" + "&caller=android" + "&callerVersion=" + versionCode).openConnection();
            // The connection gets 5 seconds to connect.
            urlConnection.setConnectTimeout(5 * 1000);

            final JsonReader jsonReader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

            // Any failure here returns from the catch, so responseParser is never null in the
            // thumbnail step below.
            responseParser = new ResponseParser(this, jsonReader, true);
            responseParser.parseResponse();

        } catch (Exception e) {

            // Network, encoding and parsing failures all end up here and end the run before
            // calendar sync, downloads and cleaning.
            Log.e("MangaMemo", "Eccezione nel servizio di update", e);

            //notify gui of error
            if (callFromGui) {
                Intent messageIntent = new Intent("EVENTS_FROM_UPDATE_SERVICE_TO_GUI");
                messageIntent.putExtra("EVENT_MESSAGE_FROM_UPDATE_SERVICE", UpdateServiceMessage.ERROR);
                LocalBroadcaster.getInstance(this).sendBroadcast(messageIntent);
            }

            return;
        } finally {
            //release the connection, on errors too
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        //notify gui that json reading has been completed
        if (callFromGui) {
            Intent messageIntent = new Intent("EVENTS_FROM_UPDATE_SERVICE_TO_GUI");
            messageIntent.putExtra("EVENT_MESSAGE_FROM_UPDATE_SERVICE", UpdateServiceMessage.JSON_READ_COMPLETE);
            LocalBroadcaster.getInstance(this).sendBroadcast(messageIntent);
        }

        //check if calendar integration is enabled and if we have needed permission
        if (MangaMemoApplication.getInstance().getSettings().isCalendarIntegration() && AppUtils.isValidCalendarName(MangaMemoApplication.getInstance().getSettings().getCalendarToUse()) && PermissionHelper.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

            //let's sync calendar
            CalendarHelper.syncCalendar(this);

        }

        //download updated manga images covers
        if (MangaMemoApplication.getInstance().getSettings().isImagesDownload() && ! (MangaMemoApplication.getInstance().getSettings().isImagesDownloadWifiOnly() && !NetworkUtils.isWifiConnected())) {

            // This step runs only when image download is on and Wi-Fi is connected if downloads
            // are limited to Wi-Fi. It covers only the publications from this response.
            List<Publication> updatedPublications = responseParser.getPublications();
            // With an empty list the loop is skipped, so the progress division never runs, and
            // DOWNLOAD_THUMBNAILS_COMPLETE is still sent.
            int counter, length = updatedPublications.size();

            for (counter = 0; counter < length; counter++) {
                try {
                    if (updatedPublications.get(counter).isImage()) {

                        // The release year and month choose the server folder. A publication with
                        // id 123 whose Calendar.MONTH is 2 is fetched as 123.jpg from
                        // .../year/03/, because MONTH counts from zero.
                        Calendar releaseDate = updatedPublications.get(counter).getPublicationDate();

                        //download thumbnail
                        NetworkUtils.downloadFile(updatedPublications.get(counter).getId() + ".jpg", "http://www.app-backend.example/APPS/mangamemo/images/thumbnails//it/" + releaseDate.get(Calendar.YEAR) + "/" + AppUtils.padTwoDigits(releaseDate.get(Calendar.MONTH) + 1) + "/", CoverStorage.getThumbnailDirectory());

                    }
                } catch (IOException e) {
                    // A failed download is logged and skipped, so the loop goes on, and progress
                    // is still reported for that publication.
                    Log.e("MangaMemo", "Eccezione in download: " + updatedPublications.get(counter).getId() + ".jpg", e);
                }

                //notify gui of download progress
                if (callFromGui) {
                    Intent messageIntent = new Intent("EVENTS_FROM_UPDATE_SERVICE_TO_GUI");
                    messageIntent.putExtra("EVENT_MESSAGE_FROM_UPDATE_SERVICE", UpdateServiceMessage.DOWNLOAD_THUMBNAILS_RUNNING);
                    // Progress counts every processed publication, including those without an
                    // image. After the 3rd of 4 publications it is 0.75.
                    messageIntent.putExtra("EVENT_DOWNLOAD_THUMBNAILS_RUNNING", (double)(counter + 1) / length);
                    LocalBroadcaster.getInstance(this).sendBroadcast(messageIntent);
                }

            }

            //notify gui that download has been completed
            if (callFromGui) {
                Intent messageIntent = new Intent("EVENTS_FROM_UPDATE_SERVICE_TO_GUI");
                messageIntent.putExtra("EVENT_MESSAGE_FROM_UPDATE_SERVICE", UpdateServiceMessage.DOWNLOAD_THUMBNAILS_COMPLETE);
                LocalBroadcaster.getInstance(this).sendBroadcast(messageIntent);
            }

            try {

                PublicationDatabase publicationDatabase = PublicationDatabase.openReadable(this);
                // Ids of publications that still have an image decide which files on disk are
                // kept.
                Set<Long> imagePublicationsIds = publicationDatabase.getPublicationIdsWithImage();
                publicationDatabase.close();

                int lastIndex;

                File thumbnails = new File(CoverStorage.getThumbnailDirectory());

                // Checking for a directory first avoids iterating when the folder is missing,
                // because listFiles would then return null.
                if (thumbnails.isDirectory()) {

                    //orphan thumbnails cleaning
                    for (File file: thumbnails.listFiles()) {

                        //ignore all files which not follow naming convention
                        lastIndex = file.getName().lastIndexOf(".");
                        // A file is deleted only when its name before the last dot is all digits
                        // and that id is not in the set. So 123.jpg goes if 123 is absent, while
                        // .nomedia is kept because lastIndex must be above 0.
                        if (lastIndex > 0 && TextUtils.isDigitsOnly(file.getName().substring(0, lastIndex)) && ! imagePublicationsIds.contains(Long.valueOf(file.getName().substring(0, lastIndex)))) {
                            file.delete();
                        }

                    }

                }

                // Full-size covers follow the same naming and deletion rule as thumbnails.
                File fullSize = new File(CoverStorage.getCoverDirectory());

                if (fullSize.isDirectory()) {

                    //orphan full size images cleaning
                    for (File file: fullSize.listFiles()) {

                        //ignore all files which not follow naming convention
                        lastIndex = file.getName().lastIndexOf(".");
                        if (lastIndex > 0 && TextUtils.isDigitsOnly(file.getName().substring(0, lastIndex)) && ! imagePublicationsIds.contains(Long.valueOf(file.getName().substring(0, lastIndex)))) {
                            file.delete();
                        }

                    }

                }

            } catch (Exception e) {
                // Cleaning errors are only logged, and the downloaded thumbnails stay in place.
                Log.e("MangaMemo", "Eccezione in fase di pulizia immagini", e);
            }

        }

    }

    public static void scheduleUpdates(Context context, long millisToAlarm) {

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, UpdateServiceReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC does not wake the device. The alarm fires at or after millisToAlarm and then roughly
        // every 12 hours, and FLAG_UPDATE_CURRENT makes a new call replace the earlier schedule.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, millisToAlarm, AlarmManager.INTERVAL_HALF_DAY, alarmPendingIntent);

    }

    public static void cancelUpdates(Context context) {

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, UpdateServiceReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.cancel(alarmPendingIntent);
        // Cancelling the PendingIntent as well as the alarm is what makes isUpdateScheduled return
        // false afterwards.
        alarmPendingIntent.cancel();

    }

    public static boolean isUpdateScheduled(Context context) {
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, so this reports
        // whether scheduleUpdates has run since the last cancel.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateServiceReceiver.class), PendingIntent.FLAG_NO_CREATE) != null;
    }

}
