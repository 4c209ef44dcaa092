/*
 * Lists the publications tied to a release notification, and builds that notification.
 * showNotification joins their titles into the notification text. When there is more than one
 * publication, a tap opens this activity with the list and its ReleaseFilter as extras; a single
 * publication opens PublicationDetailsActivity directly. onCreate reads the extras back, picks a
 * heading from the filter and fills the list through PublicationsAdapter. Tapping a row opens that
 * publication's details, marked with this class as caller so that going back returns here.
 */
package moe.obnezo.mangamemo.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;

import unnamed.AppUtils;
import unnamed.CompatNotification;
import unnamed.CoverStorage;
import unnamed.Publication;
import unnamed.PublicationStatus;

/**
 * Maschermata di dettaglio della lista delle pubblicazioni associate ad una notifica.
 *
 * @see PublicationStatus.ReleaseFilter
 */
public class NotificationPublicationsDetailsActivity extends Activity
{
    /**
     * Both fields are read in onCreate from the extras written by showNotification, and the list
     * is handed to the adapter as it arrives.
     */
    private ArrayList<Publication> publications = null;
    private PublicationStatus.ReleaseFilter publicationsListCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity();
        setContentView(R.layout.activity_notification_details);
        if (MangaMemoApplication.getInstance().getSettings().isPlusApp()) setTitle(R.string.plus_app_name);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        publications = (ArrayList<Publication>) getIntent().getExtras().getSerializable("PUBLICATIONS_LIST");
        publicationsListCode = (PublicationStatus.ReleaseFilter) getIntent().getExtras().getSerializable("PUBLICATIONS_LIST_CODE");

        final TextView descriptionMessage =
                (TextView) findViewById(R.id.notificationDetailsDescriptiveMessage);
        // Quantity 2 always picks the plural form, which fits the one launch path shown:
        // showNotification sends here only when more than one publication is listed. Any other
        // filter leaves the layout's text.
        switch (publicationsListCode)
        {
            case TODAY:
            {
                descriptionMessage.setText(getResources().getQuantityString(R.plurals.today_available_message, 2));
                break;
            }
            case CURRENT_MONTH_IMPRECISE_DATES:
            {
                descriptionMessage.setText(getResources().getQuantityString(
                        R.plurals.month_available_imprecise_day_message, 2));
                break;
            }
            default:
                break;
        }
        final ListView publicationsListView =
                (ListView) findViewById(R.id.notificationDetailsPublicationsList);
        publicationsListView.setAdapter(new PublicationsAdapter(this,
                R.layout.row_publication, publications));
        publicationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                Intent intent = new Intent(NotificationPublicationsDetailsActivity.this, PublicationDetailsActivity.class);
                // Only the id is passed; PublicationDetailsActivity loads the publication again
                // from the database by this id.
                intent.putExtra("PUBLICATION_REFERENCE",
                        ((Publication) adapterView.getAdapter().getItem(position)).getId());
                // A non-null CALLER_ACTIVITY keeps PublicationDetailsActivity.onBackPressed from
                // starting MainActivity, so back leads to this list again.
                intent.putExtra("CALLER_ACTIVITY", NotificationPublicationsDetailsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                Intent intent = new Intent(this, MainActivity.class);
                // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity to the front
                // and delivers this intent to it, rather than creating a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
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

    /**
     * Invio della notifica.
     *
     * @see PublicationDetailsActivity
     * @see NotificationPublicationsDetailsActivity
     */
    public static void showNotification(final Context context,
            final ArrayList<Publication> publications, final PublicationStatus.ReleaseFilter publicationsListCode)
    {
        Notification notification;
        // One line per publication: the title, then a space and the sequence value when that is
        // non-empty. For "Title A" with sequence "5" followed by "Title B" with none, the text
        // becomes "Title A 5\nTitle B" once the trailing newline is cut.
        final StringBuilder titleAndSequenceList = new StringBuilder();
        for (final Publication publication : publications)
        {
            titleAndSequenceList.append(publication.getTitle());
            if (AppUtils.isNotEmpty(publication.getSequenceValue())) titleAndSequenceList.append(" " + publication.getSequenceValue());
            titleAndSequenceList.append("\n");
        }
        // The list must hold at least one publication: with none, the length here would become -1,
        // and publications.get(0) below also needs an entry.
        titleAndSequenceList.setLength(titleAndSequenceList.length() - 1);  // Elimina l'ultimo carattere di "\n"

        final Intent notificationIntent;
        // Several publications go to this list screen together with the filter that set its
        // heading; a single one opens its details directly, with no CALLER_ACTIVITY, so back from
        // there goes to MainActivity.
        if (publications.size() > 1)
        {
            notificationIntent = new Intent(context, NotificationPublicationsDetailsActivity.class);
            notificationIntent.putExtra("PUBLICATIONS_LIST", publications);
            notificationIntent.putExtra("PUBLICATIONS_LIST_CODE", publicationsListCode);
        }
        else
        {
            notificationIntent = new Intent(context, PublicationDetailsActivity.class);
            notificationIntent.putExtra("PUBLICATION_REFERENCE", publications.get(0).getId());
        }
        // The filter's code is both the request code and, below, the notification id, so each
        // filter has at most one notification. A later call for the same filter replaces it, and
        // FLAG_UPDATE_CURRENT swaps in the new list as the pending intent's extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, publicationsListCode.getCode(),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title follows the filter and is pluralised by the real count; for any other filter
        // it stays null and the notification has no title.
        String contentTitle = null;
        switch (publicationsListCode)
        {
            case TODAY:
            {
                contentTitle = context.getResources().getQuantityString(
                        R.plurals.today_available_message,
                        publications.size());
                break;
            }
            case CURRENT_MONTH_IMPRECISE_DATES:
            {
                contentTitle = context.getResources().getQuantityString(
                        R.plurals.month_available_imprecise_day_message,
                        publications.size());
                break;
            }
            default:
                break;
        }
        // The collapsed text turns newlines into ", ", giving "Title A 5, Title B". From Jelly
        // Bean the expanded BigTextStyle keeps one publication per line; the pre-Jelly Bean compat
        // builder has no expanded form. DEFAULT_ALL uses the default sound, vibration and lights.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            notification = new CompatNotification.Builder(context)
                    .setContentTitle(contentTitle)
                    .setContentText((titleAndSequenceList.toString()).replaceAll("\n", ", "))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setTicker(context.getString((MangaMemoApplication.getInstance().getSettings().isPlusApp())
                            ? R.string.plus_app_name
                            : R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        }
        else
        {
            final Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(contentTitle)
                    .setContentText((titleAndSequenceList.toString()).replaceAll("\n", ", "))
                    .setStyle(new Notification.BigTextStyle().bigText(titleAndSequenceList))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setTicker(context.getString((MangaMemoApplication.getInstance().getSettings().isPlusApp())
                            ? R.string.plus_app_name
                            : R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            // From Lollipop the lock screen hides this notification's content, unlike the news
            // notifications, which are public.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            notification = builder.build();
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                publicationsListCode.getCode(), notification);
    }

    /**
     * Adattatore per la lista grafica delle pubblicazioni.
     */
    class PublicationsAdapter extends ArrayAdapter<Publication>
    {
        public PublicationsAdapter(final Context context, final int row, final List<Publication> publications)
        {
            super(context, row, publications);
        }

        /**
         * Rows come from row_publication. A ViewHolder stored in each row's tag means the child
         * lookups run only when a row is first inflated, and recycled rows reuse them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_publication, parent, false);

                holder = new ViewHolder();
                holder.thumbnailProgressBar = (ProgressBar) convertView.findViewById(R.id.publicationThumbnailProgressBar);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.publicationThumbnail);
                holder.title = (TextView) convertView.findViewById(R.id.publicationTitle);
                holder.sequenceValue = (TextView) convertView.findViewById(R.id.publicationSequenceValue);
                holder.edition = (TextView) convertView.findViewById(R.id.publicationEdition);
                holder.publisher = (TextView) convertView.findViewById(R.id.publicationPublisher);
                holder.date = (TextView) convertView.findViewById(R.id.publicationDate);
                holder.followed = (ImageView) convertView.findViewById(R.id.publicationFollowed);

                convertView.setTag(holder);
            }
            else holder = (ViewHolder) convertView.getTag();

            // Rows are recycled, so every call resets the background and every visibility;
            // otherwise a row could keep the state left by another publication.
            convertView.setBackgroundResource(R.drawable.row_publication_base);

            Publication publication = getItem(position);

            // A thumbnail is expected only when image download is enabled in settings and the
            // publication has an image. The file is looked up as "<id>.jpg" in the thumbnail
            // directory, and while it is missing the progress bar takes its place; this adapter
            // starts no download itself.
            if (MangaMemoApplication.getInstance().getSettings().isImagesDownload()
                && publication.isImage())
            {
                File coverFile = new File(CoverStorage.getThumbnailDirectory() + "/" + publication.getId() + ".jpg");
                if (coverFile.exists() == false)
                {
                    holder.thumbnailProgressBar.setVisibility(View.VISIBLE);
                    holder.thumbnail.setVisibility(View.GONE);
                }
                else
                {
                    holder.thumbnailProgressBar.setVisibility(View.GONE);
                    holder.thumbnail.setImageURI(Uri.fromFile(coverFile));
                    holder.thumbnail.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                holder.thumbnailProgressBar.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.GONE);
            }
            holder.title.setText(publication.getTitle());
            holder.sequenceValue.setText(publication.getSequenceValue());
            // The edition is wrapped in parentheses, so "Deluxe" shows as "(Deluxe)". The text is
            // set even when the view is hidden.
            holder.edition.setVisibility(AppUtils.isNotEmpty(publication.getEdition())
                ? View.VISIBLE : View.GONE);
            holder.edition.setText("(" + publication.getEdition() + ")");
            holder.publisher.setText(publication.getPublisher());
            holder.date.setText(publication.getPublicationDate().toString());

            final PublicationStatus.FollowStatus followStatus = publication.getFormat();
            // SINGLE_RELEASE gets its own icon; every other follow status shows the series icon.
            switch (followStatus)
            {
                case SINGLE_RELEASE:
                {
                    holder.followed.setImageResource(R.drawable.ic_menu_single_release);
                    break;
                }
                default:
                    holder.followed.setImageResource(R.drawable.ic_menu_series);
                    break;
            }
            holder.followed.setVisibility(View.VISIBLE);
            return convertView;
        }

        /**
         * Holds the child views of one inflated row; it is kept in that row's tag.
         */
        class ViewHolder
        {
            private ProgressBar thumbnailProgressBar;
            private ImageView thumbnail;
            private TextView title;
            private TextView sequenceValue;
            private TextView edition;
            private TextView publisher;
            private TextView date;
            private ImageView followed;
        }
    }
}
