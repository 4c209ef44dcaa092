/*
 * Builds one news item from a JSON object read by a JsonReader. The MIN_VALUE sentinels mark
 * fields the JSON did not supply. After logging a warning, it throws IllegalArgumentException when
 * the id, the variant, or valid summary and detail text are missing.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

public class News implements Serializable {
    private long id;
    private short variant;
    private String summary;
    private String detail;
    private String source;

    /**
     * id is a long but uses Integer.MIN_VALUE as its sentinel, matching isValid, so an incoming id
     * equal to that value counts as absent.
     */
    public News() {
        id = Integer.MIN_VALUE;
        variant = Short.MIN_VALUE;
        summary = detail = source = null;
    }

    public News(JsonReader jsonReader) throws IOException {
        this();

        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            switch (jsonReader.nextName()) {
                case "id":
                    id = jsonReader.nextLong();
                    break;
                case "variant":
                    // Narrowed to short, so 70000 is stored as 4464.
                    variant = (short) jsonReader.nextInt();
                    break;
                case "summary":
                    summary = jsonReader.nextString();
                    break;
                case "detail":
                    detail = jsonReader.nextString();
                    break;
                case "source":
                    // A JSON null is consumed and leaves source null; this is the only optional
                    // field.
                    if (jsonReader.peek() != JsonToken.NULL) {
                        source = AppUtils.cleanText(jsonReader.nextString());
                    }
                    else
                        jsonReader.skipValue();
                    break;
                default:
                    // Unknown keys are skipped without logging, so extra keys in the JSON do not
                    // stop parsing.
                    jsonReader.skipValue();
                    break;
            }
        }

        // Leaves the reader just past this object, ready for the caller's next token.
        jsonReader.endObject();

        if (!isValid()) {
            Log.w("MangaMemo", "La news con id \"" + id + "\" non e' adatta all'inserimento in base dati.");

            throw new IllegalArgumentException();
        }
    }

    private boolean isValid() {
        return id != Integer.MIN_VALUE && variant != Short.MIN_VALUE && AppUtils.isValidText(summary) && AppUtils.isValidText(detail);
    }

    public long getId() {
        return id;
    }

    public short getVariant() {
        return variant;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetail() {
        return detail;
    }

    public String getSource() {
        return source;
    }
}
