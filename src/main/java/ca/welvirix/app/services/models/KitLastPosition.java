package ca.welvirix.app.services.models;

/**
 * Pairs a kit's id and name with its last known position. The fields are public as well as
 * reachable through the accessors.
 */
public class KitLastPosition {
    /**
     * The name of the kit.
     */
    public String kitName;

    /**
     * The position of the kit.
     */
    public KitPosition kitposition;

    /**
     * The id of the kit.
     */
    public String kitId;

    public void setKitName(String kitName) {
        this.kitName = kitName;
    }

    public String getKitName() {
        return this.kitName;
    }

    public void setKitId(String kitId) {
        this.kitId = kitId;
    }

    public String getKitId() {
        return this.kitId;
    }

    public void setKitposition(KitPosition kitposition) {
        this.kitposition = kitposition;
    }

    public KitPosition getKitposition() {
        return this.kitposition;
    }
}
