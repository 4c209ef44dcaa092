/*
 * Holds the data of one followed publication and moves it between three forms: a Publication, a
 * JSON stream read with JsonReader, and an org.json object written by toJson. Series entries carry
 * no sequence value or publication date, while other entries need a date. The reading constructor
 * enforces this through isValid and throws IllegalArgumentException otherwise. The date arrives as
 * two separate keys, millis and a has-day flag, and is built only once both have been read, in
 * either order.
 */
package unnamed;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowedPublication implements Serializable {

    /**
     * Integer.MIN_VALUE, widened to long, marks an id as not yet read; isValid compares against
     * the same value.
     */
    private long publicationId = Integer.MIN_VALUE;
    private long serieId = Integer.MIN_VALUE;
    private String title = null;
    private String edition = null;
    private String sequenceValue = null;
    private String publisher = null;
    private PublicationStatus.FollowStatus status = null;
    private PublicationDate publicationDate = null;

    /**
     * Round-trips through toJson and the reading constructor.
     */
    private boolean markedToDelete = false;

    public FollowedPublication(){
        // Empty constructor
    }

    /**
     * The publication's format becomes the follow status; for SERIES the sequence value and date
     * are left null.
     */
    public FollowedPublication(Publication publication) {
        publicationId = publication.getId();
        serieId = publication.getIdSeries();

        title = publication.getTitle();
        edition = publication.getEdition();
        publisher = publication.getPublisher();
        status = publication.getFormat();

        if (status != PublicationStatus.FollowStatus.SERIES) {
            sequenceValue = publication.getSequenceValue();
            publicationDate = publication.getPublicationDate();
        }
    }

    public FollowedPublication(JsonReader reader) throws IOException {
        reader.beginObject();

        // Long.MIN_VALUE marks the millis as not yet seen, and a null flag marks the has-day key
        // as not yet seen.
        long publicationDateMillis = Long.MIN_VALUE;
        Boolean publicationDateHasDay = null;
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "idPublication":
                    publicationId = reader.nextLong();
                    break;
                case "idSerie":
                    serieId = reader.nextLong();
                    break;
                case "title":
                    title = reader.nextString();
                    break;
                case "edition":
                    edition = reader.nextString();
                    break;
                case "sequenceValue":
                    sequenceValue = reader.nextString();
                    break;
                case "publisher":
                    publisher = reader.nextString();
                    break;
                case "followedPublicationStatusCode":
                    int statusValue = reader.nextInt();
                    // Only the three known codes are accepted; any other code is logged and leaves
                    // status null, which makes isValid fail at the end.
                    if (statusValue == PublicationStatus.FollowStatus.WAITING.getCode()) {
                        status = PublicationStatus.FollowStatus.WAITING;
                    } else if (statusValue == PublicationStatus.FollowStatus.SINGLE_RELEASE.getCode()) {
                        status = PublicationStatus.FollowStatus.SINGLE_RELEASE;
                    } else if (statusValue == PublicationStatus.FollowStatus.SERIES.getCode()) {
                        status = PublicationStatus.FollowStatus.SERIES;
                    } else {
                        Log.e("MangaMemo", "Il valore \"" + statusValue + "\" non e' valido per l'enum FollowStatus");
                    }
                    break;
                case "publicationDate":
                    publicationDateMillis = reader.nextLong();
                    // If the flag came first, the date is built here; otherwise the flag's case
                    // builds it. Example: reading "publicationDate" first only stores the millis,
                    // then "publicationDateHasDay": true builds the date with both values.
                    if (publicationDateHasDay != null) {
                        // A fresh PublicationDate is created and then set to the stored millis and
                        // flag.
                        publicationDate = PublicationDate.currentMonth();
                        publicationDate.setTime(new Date(publicationDateMillis));
                        publicationDate.setHasDay(publicationDateHasDay);
                    }
                    break;
                case "publicationDateHasDay":
                    publicationDateHasDay = reader.nextBoolean();
                    if (publicationDateMillis != Long.MIN_VALUE) {
                        publicationDate = PublicationDate.currentMonth();
                        publicationDate.setTime(new Date(publicationDateMillis));
                        publicationDate.setHasDay(publicationDateHasDay);
                    }
                    break;
                case "markedToDelete":
                    markedToDelete = reader.nextBoolean();
                    break;
                default:
                    // Keys this version does not know, e.g. from a newer backup, are skipped.
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();

        if (!isValid()) {
            Log.w("MangaMemo", "La FollowedPublication corrente (idPublication = \""+publicationId+"\" ed idSerie = \""+serieId+"\") non e' adatta all'inserimento in base dati.");
            throw new IllegalArgumentException();
        }
    }

    /**
     * Requires both ids, a non-empty title and publisher, a status, and a date unless the status
     * is SERIES; edition and sequenceValue may be missing.
     */
    private boolean isValid(){
        return (publicationId != Integer.MIN_VALUE) && (serieId != Integer.MIN_VALUE) &&
                AppUtils.isNotEmpty(title) && AppUtils.isNotEmpty(publisher) &&
                status != null &&
                (status == PublicationStatus.FollowStatus.SERIES || publicationDate != null);
    }

    /**
     * Writes the same keys the reading constructor accepts, so its output can be read back. A null
     * edition or sequenceValue leaves its key out, since JSONObject.put with null removes the
     * name. status must be non-null, and for non-series entries publicationDate must be too, or
     * this throws NullPointerException.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject followedPublicationJson = new JSONObject();
        followedPublicationJson.put("idPublication", publicationId);
        followedPublicationJson.put("idSerie", serieId);
        followedPublicationJson.put("title", title);
        followedPublicationJson.put("edition", edition);
        followedPublicationJson.put("sequenceValue", sequenceValue);
        followedPublicationJson.put("publisher", publisher);
        followedPublicationJson.put("followedPublicationStatusCode", status.getCode());
        followedPublicationJson.put("markedToDelete", markedToDelete);
        if (PublicationStatus.FollowStatus.SERIES != status) {
            followedPublicationJson.put("publicationDate", publicationDate.getTimeInMillis());
            followedPublicationJson.put("publicationDateHasDay", publicationDate.hasDay());
        }

        return followedPublicationJson;
    }

    public long getPublicationId() {
        return publicationId;
    }

    public long getSerieId() {
        return serieId;
    }

    /**
     * Setters do no validation; isValid runs only in the JSON reading constructor.
     */
    public void setPublicationId(long publicationId) {
        this.publicationId = publicationId;
    }

    public void setSerieId(long serieId) {
        this.serieId = serieId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getSequenceValue() {
        return sequenceValue;
    }

    public void setSequenceValue(String sequenceValue) {
        this.sequenceValue = sequenceValue;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public PublicationStatus.FollowStatus getStatus() {
        return status;
    }

    public void setStatus(PublicationStatus.FollowStatus status) {
        this.status = status;
    }

    public PublicationDate getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(PublicationDate publicationDate) {
        this.publicationDate = publicationDate;
    }

    public boolean isMarkedToDelete() {
        return markedToDelete;
    }

    public void setMarkedToDelete(boolean markedToDelete) {
        this.markedToDelete = markedToDelete;
    }

}
