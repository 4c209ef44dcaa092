/*
 * Groups three small enums whose numbers leave the class: follow-status codes are persisted,
 * filter codes name notifications and requests, and month slots are child positions.
 */
package unnamed;

/**
 * Stati e codici condivisi: stato di una pubblicazione seguita, filtri delle uscite seguite e
 * posizione dei mesi nei ViewFlipper.
 */
public final class PublicationStatus {

    private PublicationStatus() {
    }

    /**
     * Stato di una pubblicazione seguita; il codice e' quello salvato in
     * followed_publication.status_code e nel JSON esportato.
     */
    public enum FollowStatus {
        /**
         * These codes are stored, so changing one makes saved rows and exported files read back as
         * a different status.
         */
        WAITING((short) 0),
        SINGLE_RELEASE((short) 1),
        SERIES((short) 2);

        private final short code;

        FollowStatus(short code) {
            this.code = code;
        }

        public short getCode() {
            return code;
        }
    }

    /**
     * Filtri delle uscite seguite; il codice e' usato come id della notifica e come request code.
     */
    public enum ReleaseFilter {
        TODAY(1),
        CURRENT_MONTH_IMPRECISE_DATES(2),
        ALL_FROM_TODAY(3);

        private final int code;

        ReleaseFilter(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Mese mostrato nei ViewFlipper; l'indice e' la posizione del figlio nel flipper.
     */
    public enum MonthSlot {
        PREVIOUS,
        CURRENT,
        NEXT;

        public int getIndex() {
            // Follows declaration order, so PREVIOUS, CURRENT and NEXT must stay in the flipper's
            // child order: 0, 1, 2.
            return ordinal();
        }
    }
}
