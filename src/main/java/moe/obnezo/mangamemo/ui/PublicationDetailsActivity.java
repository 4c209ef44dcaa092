/*
 * Shows the stored fields of one publication and fetches its cover. onCreate loads the publication
 * from PublicationDatabase by the id in "PUBLICATION_REFERENCE". showPublication then starts a
 * CoverDownloadTask with this activity as its TaskListener and fills the views, revealing optional
 * rows only for fields that hold a value. The task reports through onProgress and onFinished,
 * which toggle the offline warning and show the cover on completion, and onPause cancels it. Back
 * and Up both go through onBackPressed, which starts MainActivity unless a caller activity was
 * recorded.
 */
package moe.obnezo.mangamemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;

import unnamed.AppUtils;
import unnamed.CostValueFormatter;
import unnamed.CoverDownloadTask;
import unnamed.CoverStorage;
import unnamed.Publication;
import unnamed.PublicationDatabase;
import unnamed.TaskListener;

/**
 * Schermata di dettaglio della {@link Publication}.
 */
public class PublicationDetailsActivity extends Activity implements TaskListener
{
    private Publication publication = null;
    /**
     * Kept so onPause can cancel the download. It stays null when no publication was found,
     * because the task is started only from showPublication.
     */
    CoverDownloadTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (MangaMemoApplication.getInstance().getSettings().isAnimations())
            overridePendingTransition(R.anim.anim_in_from_right, 0);
        AppUtils.initActivity();
        setContentView(R.layout.activity_publication_details);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final PublicationDatabase database = PublicationDatabase.openReadable(this);
        // A missing extra gives -1, and a null result leaves the screen unfilled with an error
        // logged. The database is closed straight after this single read.
        publication = database.getPublication(getIntent().getLongExtra("PUBLICATION_REFERENCE", -1L));
        database.close();
        if (publication != null) showPublication();
        else Log.e("MangaMemo", "PublicationDetailActivity con un oggetto publication a null");
    }

    @Override
    public void onBackPressed()
    {
        // The exit animation is set right after super.onBackPressed finishes the activity, which
        // is when overridePendingTransition takes effect.
        super.onBackPressed();
        if (MangaMemoApplication.getInstance().getSettings().isAnimations())
            overridePendingTransition(0, R.anim.anim_out_to_right);
        // In the code shown, CALLER_ACTIVITY is set only by
        // NotificationPublicationsDetailsActivity's list. Without it, as when a notification opens
        // a single publication, MainActivity is started with CLEAR_TOP so that back leads to the
        // main screen.
        if (getIntent().getSerializableExtra("CALLER_ACTIVITY") == null)
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onPause()
    {
        // The task is cancelled on every pause and never restarted, since only showPublication,
        // called from onCreate, starts it.
        if (loadTask != null) loadTask.cancel(true);
        super.onPause();
    }

    /**
     * The cover download starts before the views are filled; its results arrive through the
     * listener methods below.
     */
    private void showPublication()
    {
        (loadTask = new CoverDownloadTask(this, publication)).execute();
        final TextView publicationTitleAndSequence = (TextView) findViewById(R.id.publicationTitleAndSequenceDetail);
        publicationTitleAndSequence.setText(publication.getTitle());
        // "Title" with sequence "Vol. 3" shows as "Title, Vol. 3"; without a sequence only the
        // title is shown.
        if (AppUtils.isNotEmpty(publication.getSequenceValue()))
            publicationTitleAndSequence.setText(publicationTitleAndSequence.getText() + ", " + publication.getSequenceValue());

        // Each optional field follows the same pattern: its label and value are made visible and
        // filled only when the value is non-empty, and otherwise keep the visibility set in the
        // layout.
        if (AppUtils.isNotEmpty(publication.getOriginalTitle()))
        {
            final View publicationOriginalTitleLabel = findViewById(R.id.publicationOriginalTitleLabel);
            publicationOriginalTitleLabel.setVisibility(View.VISIBLE);
            final TextView publicationOriginalTitleValue = (TextView) findViewById(R.id.publicationOriginalTitleValue);
            publicationOriginalTitleValue.setVisibility(View.VISIBLE);
            publicationOriginalTitleValue.setText(publication.getOriginalTitle());
        }
        if (AppUtils.isNotEmpty(publication.getTransliteratedTitle()))
        {
            final View publicationTransliteratedTitleLabel = findViewById(R.id.publicationTransliteratedTitleLabel);
            publicationTransliteratedTitleLabel.setVisibility(View.VISIBLE);
            final TextView publicationTransliteratedTitleValue = (TextView) findViewById(R.id.publicationTransliteratedTitleValue);
            publicationTransliteratedTitleValue.setVisibility(View.VISIBLE);
            publicationTransliteratedTitleValue.setText(publication.getTransliteratedTitle());
        }
        if (AppUtils.isNotEmpty(publication.getEdition()))
        {
            final View publicationEditionLabel = findViewById(R.id.publicationEditionLabel);
            publicationEditionLabel.setVisibility(View.VISIBLE);
            final TextView publicationEditionValue = (TextView) findViewById(R.id.publicationEditionValue);
            publicationEditionValue.setVisibility(View.VISIBLE);
            publicationEditionValue.setText(publication.getEdition());
        }

        ((TextView) findViewById(R.id.publicationPublisherValue)).setText(publication.getPublisher());
        ((TextView) findViewById(R.id.publicationDateValue)).setText(publication.getPublicationDate().toString());

        if (AppUtils.isNotEmpty(publication.getWriter()))
        {
            final View publicationWriterLabel = findViewById(R.id.publicationWriterLabel);
            publicationWriterLabel.setVisibility(View.VISIBLE);
            final TextView publicationWriterValue = (TextView) findViewById(R.id.publicationWriterValue);
            publicationWriterValue.setVisibility(View.VISIBLE);
            publicationWriterValue.setText(publication.getWriter());
        }
        if (AppUtils.isNotEmpty(publication.getIllustrator()))
        {
            final View publicationIllustratorLabel = findViewById(R.id.publicationIllustratoLabel);
            publicationIllustratorLabel.setVisibility(View.VISIBLE);
            final TextView publicationIllustratorValue = (TextView) findViewById(R.id.publicationIllustratorValue);
            publicationIllustratorValue.setVisibility(View.VISIBLE);
            publicationIllustratorValue.setText(publication.getIllustrator());
        }
        if (AppUtils.isNotEmpty(publication.getIsbn()))
        {
            final View publicationISBNLabel = findViewById(R.id.publicationISBNLabel);
            publicationISBNLabel.setVisibility(View.VISIBLE);
            final TextView publicationISBNValue = (TextView) findViewById(R.id.publicationISBNValue);
            publicationISBNValue.setVisibility(View.VISIBLE);
            publicationISBNValue.setText(publication.getIsbn());
        }
        if (AppUtils.isNotEmpty(publication.getIssn()))
        {
            final View publicationISSNLabel = findViewById(R.id.publicationISSNLabel);
            publicationISSNLabel.setVisibility(View.VISIBLE);
            final TextView publicationISSNValue = (TextView) findViewById(R.id.publicationISSNValue);
            publicationISSNValue.setVisibility(View.VISIBLE);
            // An ISSN "1234-5678" with extension "02" shows as "1234-5678-02"; without an
            // extension the bare ISSN is shown.
            if (AppUtils.isNotEmpty(publication.getIssnUpcEanExtension()))
                publicationISSNValue.setText(publication.getIssn() + "-"
                    + publication.getIssnUpcEanExtension());
            else publicationISSNValue.setText(publication.getIssn());
        }
        // NaN marks an unknown price and is not shown; any other value is formatted by
        // CostValueFormatter.
        if (Float.isNaN(publication.getPrice()) == false)
        {
            final View publicationPriceLabel = findViewById(R.id.publicationPriceLabel);
            publicationPriceLabel.setVisibility(View.VISIBLE);
            final TextView publicationPriceValue = (TextView) findViewById(R.id.publicationPriceValue);
            publicationPriceValue.setVisibility(View.VISIBLE);
            publicationPriceValue.setText(new CostValueFormatter().format(publication.getPrice()));
        }
        // Short.MIN_VALUE marks an unknown page count; any other value is shown as a plain number.
        if (publication.getPages() != Short.MIN_VALUE)
        {
            final View publicationPagesLabel = findViewById(R.id.publicationPagesLabel);
            publicationPagesLabel.setVisibility(View.VISIBLE);
            final TextView publicationPagesValue = (TextView) findViewById(R.id.publicationPagesValue);
            publicationPagesValue.setVisibility(View.VISIBLE);
            publicationPagesValue.setText(Short.toString(publication.getPages()));
        }
        if (AppUtils.isNotEmpty(publication.getPrint()))
        {
            final View publicationPrintLabel = findViewById(R.id.publicationPrintLabel);
            publicationPrintLabel.setVisibility(View.VISIBLE);
            final TextView publicationPrintValue = (TextView) findViewById(R.id.publicationPrintValue);
            publicationPrintValue.setVisibility(View.VISIBLE);
            publicationPrintValue.setText(publication.getPrint());
        }
        if (AppUtils.isNotEmpty(publication.getGenre()))
        {
            final View publicationGenreLabel = findViewById(R.id.publicationGenreLabel);
            publicationGenreLabel.setVisibility(View.VISIBLE);
            final TextView publicationGenreValue = (TextView) findViewById(R.id.publicationGenreValue);
            publicationGenreValue.setVisibility(View.VISIBLE);
            publicationGenreValue.setText(publication.getGenre());
        }
        if (AppUtils.isNotEmpty(publication.getDemographic()))
        {
            final View publicationDemographicLabel = findViewById(R.id.publicationDemographicLabel);
            publicationDemographicLabel.setVisibility(View.VISIBLE);
            final TextView publicationDemographicValue = (TextView) findViewById(R.id.publicationDemographicValue);
            publicationDemographicValue.setVisibility(View.VISIBLE);
            publicationDemographicValue.setText(publication.getDemographic());
        }
        if (AppUtils.isNotEmpty(publication.getSize()))
        {
            final View publicationSizeLabel = findViewById(R.id.publicationSizeLabel);
            publicationSizeLabel.setVisibility(View.VISIBLE);
            final TextView publicationSizeValue = (TextView) findViewById(R.id.publicationSizeValue);
            publicationSizeValue.setVisibility(View.VISIBLE);
            publicationSizeValue.setText(publication.getSize());
        }
        final View coverView =
                findViewById(R.id.publicationCoverViewDetail);
        // The cover section appears only when image download is enabled and the publication has an
        // image. A cover already at "<id>.jpg" in the cover directory is shown at once; otherwise
        // the progress bar stays until onFinished reports completion.
        if (MangaMemoApplication.getInstance().getSettings().isImagesDownload()
                && publication.isImage())
        {
            coverView.setVisibility(View.VISIBLE);
            final File coverFile = new File(CoverStorage.getCoverDirectory() + "/" + publication.getId() + ".jpg");
            if (coverFile.exists() == false)
            {
                findViewById(R.id.publicationCoverProgressBarDetail).setVisibility(View.VISIBLE);
                findViewById(R.id.publicationCoverDetail).setVisibility(View.GONE);
            }
            else
            {
                findViewById(R.id.publicationCoverProgressBarDetail).setVisibility(View.GONE);
                final ImageView publicationCover =  (ImageView) findViewById(R.id.publicationCoverDetail);
                publicationCover.setImageURI(Uri.fromFile(coverFile));
                publicationCover.setVisibility(View.VISIBLE);
            }
        }
        if (AppUtils.isNotEmpty(publication.getDescription()))
        {
            final View descriptionView =
                    findViewById(R.id.publicationDescriptionViewDetail);
            descriptionView.setVisibility(View.VISIBLE);
            final TextView publicationDescription = (TextView) findViewById(R.id.publicationDescriptionDetail);
            publicationDescription.setText(publication.getDescription());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Nothing needs to change when the task starts.
     */
    @Override
    public void onStarted() { }

    @Override
    public void onProgress(int percent) {
        // Any progress report hides the offline warning that a NETWORK_NOT_AVAILABLE result may
        // have shown.
        final View offlineWarning = findViewById(R.id.offlineWarningDetail);
        offlineWarning.setVisibility(View.GONE);
    }

    @Override
    public void onFinished(ResultCode resultCode, Object obj) {
        switch (resultCode)
        {
            case NETWORK_NOT_AVAILABLE:
            {
                findViewById(R.id.offlineWarningDetail).setVisibility(View.VISIBLE);
                break;
            }
            case TASK_COMPLETE:
            {
                // A completed task is expected to return a Long id. The cover is shown only when
                // that id matches the publication on screen, and it is read from the same
                // "<id>.jpg" path that showPublication checked.
                if (obj != null && obj instanceof Long)
                {
                    final long queryPublicationRef = (Long) obj;
                    if (publication.getId() == queryPublicationRef)
                    {
                        findViewById(R.id.publicationCoverProgressBarDetail).setVisibility(View.GONE);
                        final ImageView publicationCover =  (ImageView) findViewById(R.id.publicationCoverDetail);
                        publicationCover.setImageURI(Uri.parse(
                                CoverStorage.getCoverDirectory() + "/" + publication.getId() + ".jpg"));
                        publicationCover.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            default:
            {
                // Any other result code is logged; the assert fires only when the runtime has
                // assertions enabled.
                Log.w("MangaMemo", "Evento  \"" + resultCode + "\" inatteso su onPostExecute (PublicationDetailsActivity)");
                assert false : "Evento  \"" + resultCode + "\" inatteso su onPostExecute (PublicationDetailsActivity)";
                break;
            }
        }
    }
}
