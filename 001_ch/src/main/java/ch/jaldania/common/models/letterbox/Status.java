/*
 * Immutable letterbox status: an online flag plus an optional last-seen timestamp, exposed as
 * public final fields, with a no-argument constructor for Jackson.
 */
package ch.jaldania.common.models.letterbox;

import java.time.OffsetDateTime;

import org.jetbrains.annotations.Nullable;

/**
 * Holds status information for a letterbox
 */
public class Status {
    public final boolean isOnline;
    @Nullable public final OffsetDateTime lastSeen;

    /**
     * Leaves lastSeen null, so readers must handle its absence; toString then prints null for it.
     */
    public Status(boolean isOnline) {
        this.isOnline = isOnline;
        lastSeen = null;
    }

    public Status(boolean isOnline, @Nullable OffsetDateTime lastSeen) {
        this.isOnline = isOnline;
        this.lastSeen = lastSeen;
    }

    /**
     * Constructor for Jackson
     */
    @Deprecated
    public Status() {
        isOnline = false;
        lastSeen = null;
    }

    @Override
    public String toString() {
        return "Status{" +
                "isOnline=" + isOnline +
                ", lastSeen=" + lastSeen +
                '}';
    }
}
