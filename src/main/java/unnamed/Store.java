package unnamed;

/**
 * Which app store the rate dialog's OK button opens; anything but GOOGLEPLAY opens Amazon.
 */
public enum Store {
    GOOGLEPLAY,
    AMAZON
}
