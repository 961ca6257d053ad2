/*
 * Persistent one-directional link from one User to another with a mutable storage limit; a
 * Friendship holds up to two of them. Both ends are fixed at construction, and only storageLimit
 * changes. That field is volatile, so a value set on one thread is seen by readers on other
 * threads. getOtherThan compares ids to return the opposite end.
 */
package ch.jaldania.common.models.user;

import ch.jaldania.common.models.BaseEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@Entity
public class FriendLink extends BaseEntity {
    @ManyToOne @NotNull
    private final User from;

    @ManyToOne @NotNull
    private final User to;

    private volatile long storageLimit;

    /**
     * Empty Constructor for Hibernate
     */
    @Deprecated
    public FriendLink() {
        // Final fields must be assigned in every constructor, so both ends are set to
        // User.NULL_OBJECT here.
        from = User.NULL_OBJECT;
        to = User.NULL_OBJECT;
    }

    public FriendLink(@NotNull User from, @NotNull User to) {
        this.from = from;
        this.to = to;
        storageLimit = 2_000_000_000L; //2 GB storage limit
    }

    public long getStorageLimit() {
        return storageLimit;
    }

    public void setStorageLimit(long storageLimit) {
        this.storageLimit = storageLimit;
    }

    @NotNull
    public User getFrom() {
        return from;
    }

    @NotNull
    public User getTo() {
        return to;
    }

    /**
     * Matches on id only: with from id 3 and to id 7, passing id 7 returns from and passing 3
     * returns to; any other id also returns from.
     */
    public User getOtherThan(UserInfo user) {
        if (from.getId() == user.getId()) {
            return to;
        } else {
            return from;
        }
    }

    @Override
    public String toString() {
        return "FriendLink{" +
                "from=" + from +
                ", to=" + to +
                ", storageLimit=" + storageLimit +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FriendLink that = (FriendLink) o;
        return super.equals(that) && storageLimit == that.storageLimit && Objects.equals(from, that.from) && Objects.equals(to, that.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), from, to, storageLimit);
    }
}
