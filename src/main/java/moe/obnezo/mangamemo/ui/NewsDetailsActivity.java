/*
 * Shows one news item and posts system notifications that lead to it. notifyNews puts each News
 * into an intent extra keyed "NEWS_REFERENCE"; tapping a notification starts this activity, whose
 * onCreate reads the same key back and fills the summary, detail and optional source views. The Up
 * button returns to MainActivity.
 */
package moe.obnezo.mangamemo.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;

import unnamed.AppUtils;
import unnamed.CompatNotification;
import unnamed.News;

/**
 * Schermata di dettaglio di una news.
 *
 * @see News
 */
public class NewsDetailsActivity extends Activity
{
    /**
     * Set once in onCreate from the intent extra; if the extra is missing it stays null, showNews
     * is skipped, and the views keep their layout defaults.
     */
    private News news = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity();
        setContentView(R.layout.activity_news_details);
        if (MangaMemoApplication.getInstance().getSettings().isPlusApp()) setTitle(R.string.plus_app_name);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The key must match the one written by notifyNews, the only sender in the code shown.
        news = (News) getIntent().getSerializableExtra("NEWS_REFERENCE");
        if (news != null) showNews();
        else Log.e("MangaMemo", "NewsDetailsActivity con un oggetto news a null");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in
                // the task, this one included, and brings MainActivity to the front.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showNews()
    {
        final TextView newsSummaryTxt = (TextView) findViewById(R.id.newsSummary);
        newsSummaryTxt.setText(news.getSummary());
        final TextView newsDetailTxt = (TextView) findViewById(R.id.newsDetail);
        newsDetailTxt.setText(news.getDetail());

        // The source row is revealed only for a non-empty source; otherwise it keeps the
        // visibility set in the layout.
        if (AppUtils.isNotEmpty(news.getSource()))
        {
            final View sourceLayout = findViewById(R.id.newsSourceContainer);
            final TextView newsSourceTxt = (TextView) findViewById(R.id.newsSource);
            sourceLayout.setVisibility(View.VISIBLE);
            newsSourceTxt.setText(news.getSource());
        }
    }

    /**
     * Invia una notifica per ciascuna news della lista.
     *
     * @see News
     */
    public static void notifyNews(final Context context, final List<News> newsList)
    {
        Notification notification;
        // The news id, cast to int, is both the PendingIntent request code and the notification
        // id, so news with different ids get separate notifications. Posting the same news again
        // replaces its notification, and FLAG_UPDATE_CURRENT refreshes the extra held by the
        // existing pending intent.
        for (final News appNews : newsList)
        {
            final Intent intent = new Intent(context, NewsDetailsActivity.class);
            intent.putExtra("NEWS_REFERENCE", appNews);
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) appNews.getId(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Before Jelly Bean the notification is built through CompatNotification, without the
            // expanded text style or the large icon, and with the time set to 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                notification = new CompatNotification.Builder(context)
                        .setContentTitle(context.getString(R.string.news_details_notification_title))
                        .setContentText(appNews.getSummary())
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setTicker(context.getString((MangaMemoApplication.getInstance().getSettings().isPlusApp())
                                ? R.string.plus_app_name
                                : R.string.app_name))
                        .setContentIntent(pendingIntent)
                        .setWhen(0L)
                        .setAutoCancel(true)
                        .build();
            }
            else
            {
                final Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.news_details_notification_title))
                        .setContentText(appNews.getSummary())
                        .setStyle(new Notification.BigTextStyle().bigText(appNews.getSummary()))
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setTicker(context.getString((MangaMemoApplication.getInstance().getSettings().isPlusApp())
                                ? R.string.plus_app_name
                                : R.string.app_name))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                // From Jelly Bean MR1 the timestamp is hidden with setShowWhen; older versions
                // fall back to a time of 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(false);
                else builder.setWhen(0);
                // From Lollipop this notification shows its full content on the lock screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                notification = builder.build();
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify((int) appNews.getId(), notification);
        }
    }
}
