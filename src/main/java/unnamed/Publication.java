/*
 * Holds one publication's catalogue data and moves it between JSON, Android parcels and plain
 * setters. The JSON constructor fills fields from one object and passes most optional text through
 * AppUtils.cleanText. It turns the "publicationDate" string into a PublicationDate, which is
 * month-only when the day is 0, and throws IllegalArgumentException if isValid fails.
 * writeToParcel and the private Parcel constructor must keep the same field order and encodings,
 * since a parcel carries no field names. Absent values are sentinels: Integer.MIN_VALUE for ids,
 * NaN for price, Short.MIN_VALUE for pages and null for objects.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Publication implements Parcelable {
    /**
     * Both ids start at Integer.MIN_VALUE stored in a long, and isValid compares against that same
     * value.
     */
    private long id;
    private long idSeries;
    private String title;
    private String originalTitle;
    private String transliteratedTitle;
    private String edition;
    private String sequenceValue;
    private String publisher;
    /**
     * The JSON constructor sets this only when the date string splits into three parts and parses;
     * isValid requires it.
     */
    private PublicationDate publicationDate;
    private String writer;
    private String illustrator;
    private String description;
    private boolean image;
    private String asin;
    private String isbn;
    private String issn;
    private String issnUpcEanExtension;
    /**
     * NaN when unknown; setPrice only replaces it with a positive value.
     */
    private float price;
    /**
     * Short.MIN_VALUE when unknown; JSON values outside the short range wrap when cast.
     */
    private short pages;
    private String print;
    private String genre;
    private String demographic;
    private String size;
    private boolean matureContent;
    private boolean complete;
    /**
     * Written to parcels by enum name; the JSON constructor never sets it.
     */
    private PublicationStatus.FollowStatus format;

    /**
     * Leaves every field at its sentinel and skips isValid, so a publication built through setters
     * is not validated.
     */
    public Publication() {
        id = idSeries = Integer.MIN_VALUE;
        title = originalTitle = transliteratedTitle = edition = sequenceValue = publisher = null;
        publicationDate = null;
        writer = illustrator = description = null;
        image = false;
        asin = isbn = issn = issnUpcEanExtension = null;
        price = Float.NaN;
        pages = Short.MIN_VALUE;
        print = genre = demographic = size = null;
        matureContent = complete = false;
        format = null;
    }

    /**
     * The sentinel resets are all overwritten by the reads that follow. The reads must stay in
     * exactly the order of writeToParcel, or each later field would take another field's bytes.
     */
    private Publication(Parcel in) {
        id = idSeries = Integer.MIN_VALUE;
        title = originalTitle = transliteratedTitle = edition = sequenceValue = publisher = null;
        publicationDate = null;
        writer = illustrator = description = null;
        image = false;
        asin = isbn = issn = issnUpcEanExtension = null;
        price = Float.NaN;
        pages = Short.MIN_VALUE;
        print = genre = demographic = size = null;
        matureContent = complete = false;
        format = null;

        id = in.readLong();
        idSeries = in.readLong();
        title = in.readString();
        originalTitle = in.readString();
        transliteratedTitle = in.readString();
        edition = in.readString();
        sequenceValue = in.readString();
        publisher = in.readString();
        // Reads the nested object written by writeParcelable. PublicationDate's class loader lets
        // its CREATOR be found, and a null written there comes back null.
        publicationDate = in.readParcelable(PublicationDate.class.getClassLoader());
        writer = in.readString();
        illustrator = in.readString();
        description = in.readString();
        // Booleans travel as ints: 1 is true and any other value is false.
        image = in.readInt() == 1;
        asin = in.readString();
        isbn = in.readString();
        issn = in.readString();
        issnUpcEanExtension = in.readString();
        price = in.readFloat();
        // pages was written as an int and is narrowed back to short here.
        pages = (short) in.readInt();
        print = in.readString();
        genre = in.readString();
        demographic = in.readString();
        size = in.readString();
        matureContent = in.readInt() == 1;
        complete = in.readInt() == 1;

        String toFormat = in.readString();

        // valueOf throws IllegalArgumentException for a name that is not a FollowStatus constant;
        // a null name leaves format null.
        if (toFormat != null)
            format = PublicationStatus.FollowStatus.valueOf(toFormat);
    }

    /**
     * Expects the reader at the start of an object and consumes it whole. It passes on IOException
     * from the reader and throws IllegalArgumentException when isValid fails after the object
     * ends.
     */
    public Publication(JsonReader jsonReader) throws IOException {
        id = idSeries = Integer.MIN_VALUE;
        title = originalTitle = transliteratedTitle = edition = sequenceValue = publisher = null;
        publicationDate = null;
        writer = illustrator = description = null;
        image = false;
        asin = isbn = issn = issnUpcEanExtension = null;
        price = Float.NaN;
        pages = Short.MIN_VALUE;
        print = genre = demographic = size = null;
        matureContent = complete = false;
        format = null;

        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String nomeProprieta = jsonReader.nextName();

            switch (nomeProprieta) {
                case "id":
                    id = jsonReader.nextLong();
                    break;
                // The JSON key is "idSerie" while the field is idSeries.
                case "idSerie":
                    idSeries = jsonReader.nextLong();
                    break;
                // title and publisher are read as they are, without cleanText or a null check;
                // isValid later requires both to pass AppUtils.isValidText.
                case "title":
                    title = jsonReader.nextString();
                    break;
                case "originalTitle":
                    // Pattern shared by the optional text fields: a JSON null is consumed with
                    // skipValue and the field stays null; otherwise the string goes through
                    // AppUtils.cleanText first.
                    if (jsonReader.peek() != JsonToken.NULL)
                        originalTitle = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "transliteratedTitle":
                    if (jsonReader.peek() != JsonToken.NULL)
                        transliteratedTitle = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "edition":
                    if (jsonReader.peek() != JsonToken.NULL)
                        edition = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "sequenceValue":
                    if (jsonReader.peek() != JsonToken.NULL)
                        sequenceValue = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "publisher":
                    publisher = jsonReader.nextString();
                    break;
                case "publicationDate":
                    String sPubblicazione = jsonReader.nextString();
                    // Needs exactly three dash-separated parts. "2021-07-15" gives a full date,
                    // while "2021-07" is only logged and leaves publicationDate null, so isValid
                    // fails later.
                    String[] sData = sPubblicazione.split("-");

                    if (sData.length == 3) {
                        try {
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                            // The parsed Date is discarded. parse only serves to throw
                            // ParseException on text it cannot read as yyyy-MM-dd; that case is
                            // logged and leaves publicationDate null.
                            df.parse(sPubblicazione);

                            int anno = Integer.parseInt(sData[0]);
                            // Calendar months are zero-based, so "07" becomes 6.
                            int mese = Integer.parseInt(sData[1]) - 1;
                            int giorno = Integer.parseInt(sData[2]);

                            // A day of 0 marks a month-only date: "2021-07-00" becomes
                            // PublicationDate(2021, 6) with hasDay false.
                            if (giorno == 0)
                                publicationDate = new PublicationDate(anno, mese);
                            else
                                publicationDate = new PublicationDate(anno, mese, giorno);
                        } catch (ParseException e) {
                            Log.e("MangaMemo", "Data " + sPubblicazione + " errata nella pubblicazione con id \"" + id + "\"");
                        }
                    } else {
                        Log.e("MangaMemo", "Data " + sPubblicazione + " formalmente non valida nella pubblicazione con id \"" + id + "\"");
                    }

                    break;
                case "writer":
                    if (jsonReader.peek() != JsonToken.NULL)
                        writer = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "illustrator":
                    if (jsonReader.peek() != JsonToken.NULL)
                        illustrator = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "description":
                    if (jsonReader.peek() != JsonToken.NULL)
                        description = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "image":
                    image = jsonReader.nextBoolean();
                    break;
                case "ASIN":
                    if (jsonReader.peek() != JsonToken.NULL)
                        asin = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "ISBN":
                    if (jsonReader.peek() != JsonToken.NULL)
                        isbn = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "ISSN":
                    if (jsonReader.peek() != JsonToken.NULL)
                        issn = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "ISSN_UPC_EAN_extension":
                    if (jsonReader.peek() != JsonToken.NULL)
                        issnUpcEanExtension = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                // A JSON null keeps NaN. A number is stored directly, bypassing the positive check
                // in setPrice, so 0 or a negative price is kept.
                case "price":
                    if (jsonReader.peek() != JsonToken.NULL)
                        price = (float) jsonReader.nextDouble();
                    else
                        jsonReader.skipValue();
                    break;
                case "pages":
                    // A JSON null keeps Short.MIN_VALUE; any number is cast to short, so 40000
                    // becomes -25536.
                    if (jsonReader.peek() != JsonToken.NULL)
                        pages = (short) jsonReader.nextInt();
                    else
                        jsonReader.skipValue();
                    break;
                case "print":
                    if (jsonReader.peek() != JsonToken.NULL)
                        print = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "genre":
                    if (jsonReader.peek() != JsonToken.NULL)
                        genre = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "demographic":
                    if (jsonReader.peek() != JsonToken.NULL)
                        demographic = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "size":
                    if (jsonReader.peek() != JsonToken.NULL)
                        size = AppUtils.cleanText(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                    break;
                case "matureContent":
                    matureContent = jsonReader.nextBoolean();
                    break;
                case "complete":
                    complete = jsonReader.nextBoolean();
                    break;
                default:
                    // Unknown keys are logged and their values skipped, including nested objects
                    // or arrays, so parsing goes on with the next key.
                    Log.w("MangaMemo", "Valore \"" + nomeProprieta + "\" sconosciuto in parsing pubblicazione JSON");

                    jsonReader.skipValue();
                    break;
            }
        }

        // Leaves the reader just after this object's closing brace for the caller.
        jsonReader.endObject();

        if (!isValid()) {
            Log.w("MangaMemo", "La pubblicazione con id \"" + id + "\" non e' adatta all'inserimento in base dati.");

            throw new IllegalArgumentException();
        }
    }

    /**
     * Requires both ids, valid title and publisher text, and a publication date. The identifier
     * fields may be null; otherwise their stored values need exact lengths: ASIN 10, ISBN 10 or
     * 13, ISSN 8 or 13, and the extension 2 or 5. For example, a 12-character ISBN makes the whole
     * publication invalid. Price, pages and the other text fields are not checked.
     */
    private boolean isValid() {
        return id != Integer.MIN_VALUE && idSeries != Integer.MIN_VALUE &&
                (AppUtils.isValidText(title)) && (AppUtils.isValidText(publisher)) &&
                publicationDate != null &&
                (asin == null || asin.length() == 10) &&
                (isbn == null || isbn.length() == 10 || isbn.length() == 13) &&
                (issn == null || issn.length() == 8 || issn.length() == 13) &&
                (issnUpcEanExtension == null || issnUpcEanExtension.length() == 2 || issnUpcEanExtension.length() == 5);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdSeries() {
        return idSeries;
    }

    public void setIdSeries(long idSeries) {
        this.idSeries = idSeries;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public void setOriginalTitle(String originalTitle) {
        this.originalTitle = originalTitle;
    }

    public String getTransliteratedTitle() {
        return transliteratedTitle;
    }

    public void setTransliteratedTitle(String transliteratedTitle) {
        this.transliteratedTitle = transliteratedTitle;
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

    public PublicationDate getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(PublicationDate publicationDate) {
        this.publicationDate = publicationDate;
    }

    public String getWriter() {
        return writer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public String getIllustrator() {
        return illustrator;
    }

    public void setIllustrator(String illustrator) {
        this.illustrator = illustrator;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public String getAsin() {
        return asin;
    }

    public void setAsin(String asin) {
        this.asin = asin;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getIssn() {
        return issn;
    }

    public void setIssn(String issn) {
        this.issn = issn;
    }

    public String getIssnUpcEanExtension() {
        return issnUpcEanExtension;
    }

    public void setIssnUpcEanExtension(String issnUpcEanExtension) {
        this.issnUpcEanExtension = issnUpcEanExtension;
    }

    public float getPrice() {
        return price;
    }

    /**
     * Only values above zero are stored. 0, negatives and NaN (since NaN > 0 is false) leave the
     * current price, so this cannot reset the price to NaN.
     */
    public void setPrice(float price) {
        if (price > 0)
            this.price = price;
    }

    public short getPages() {
        return pages;
    }

    /**
     * Only positive counts are stored; 0 or a negative number leaves pages unchanged.
     */
    public void setPages(short pages) {
        if (pages > 0)
            this.pages = pages;
    }

    public String getPrint() {
        return print;
    }

    public void setPrint(String print) {
        this.print = print;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getDemographic() {
        return demographic;
    }

    public void setDemographic(String demographic) {
        this.demographic = demographic;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isMatureContent() {
        return matureContent;
    }

    public void setMatureContent(boolean matureContent) {
        this.matureContent = matureContent;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public PublicationStatus.FollowStatus getFormat() {
        return format;
    }

    public void setFormat(PublicationStatus.FollowStatus format) {
        this.format = format;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(idSeries);
        dest.writeString(title);
        dest.writeString(originalTitle);
        dest.writeString(transliteratedTitle);
        dest.writeString(edition);
        dest.writeString(sequenceValue);
        dest.writeString(publisher);
        // writeParcelable records the class name before the date's own data, which lets
        // readParcelable rebuild a PublicationDate or a null.
        dest.writeParcelable(publicationDate, 0);
        dest.writeString(writer);
        dest.writeString(illustrator);
        dest.writeString(description);
        dest.writeInt(image ? 1 : 0);
        dest.writeString(asin);
        dest.writeString(isbn);
        dest.writeString(issn);
        dest.writeString(issnUpcEanExtension);
        dest.writeFloat(price);
        dest.writeInt(pages);
        dest.writeString(print);
        dest.writeString(genre);
        dest.writeString(demographic);
        dest.writeString(size);
        dest.writeInt(matureContent ? 1 : 0);
        dest.writeInt(complete ? 1 : 0);
        dest.writeString(format != null ? format.name() : null);
    }

    /**
     * Parcelable requires this public static CREATOR. It delegates to the private Parcel
     * constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<Publication> CREATOR = new Creator<Publication>() {
        @Override
        public Publication createFromParcel(Parcel in) {
            return new Publication(in);
        }

        @Override
        public Publication[] newArray(int size) {
            return new Publication[size];
        }
    };
}
