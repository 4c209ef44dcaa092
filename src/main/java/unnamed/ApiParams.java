/*
 * Builds the signature that backend requests carry. getQueryParams takes the current time in whole
 * seconds and signs it with encode, under a key made of the app name and AppUtils.getKeySuffix. It
 * returns the time and the digest together as query parameters.
 */
package unnamed;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing of backend requests: HMAC-SHA256 digests in lower-case hex.
 */
public class ApiParams {

    /** The keyed digest of value. */
    public static String encode(String value, String key) {
        Charset utf8 = Charset.forName("UTF-8");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(utf8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(value.getBytes(utf8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parameters every backend request starts with: a timestamp (seconds) and its digest. */
    public static String getQueryParams() {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        return "timestamp=" + timestamp + "&signature=" + encode(timestamp, "MangaMemo" + AppUtils.getKeySuffix());
    }
}
