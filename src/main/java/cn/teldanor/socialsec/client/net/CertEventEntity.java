/*
 * Read-only holder for one event's name, description and creation time; it has no setters, so the
 * fields are never changed through this class.
 */
package cn.teldanor.socialsec.client.net;

/**
 * One event in a person's certification history, as the portal lists it.
 */
public class CertEventEntity {
    private String name;
    private String description;
    /**
     * Milliseconds since the epoch.
     */
    private long timeCreated;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getTimeCreated() {
        return timeCreated;
    }
}
