/*
 * Persistent friendship made of up to two FriendLink objects, counted as confirmed once it holds
 * two. In this code the links set is always an immutable Set.of value, and addLink replaces it
 * with a new set under the object's lock instead of changing it. Readers such as getOutgoingLink
 * take the current reference under the lock and then iterate it without holding the lock.
 * getOtherThan, getUsers and toString read only the first link the iterator returns.
 */
package ch.jaldania.common.models.user;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.common.models.BaseEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for a friendship between two users<br>
 * Made of at most two links, confirmed once both links exist
 */
@Entity
@JsonIgnoreProperties(value = "confirmed", allowGetters = true)
public class Friendship extends BaseEntity {
    @OneToMany
    @GuardedBy(lock = GuardedByLock.THIS)
    @NotNull
    private Set<FriendLink> links;

    @NotNull
    public synchronized Set<FriendLink> getLinks() {
        return links;
    }

    /**
     * Constructor for Hibernate<br>
     * DO NOT USE INTERNALLY
     */
    public Friendship() {
        // Starts with no links; getOtherThan, getUsers and toString then throw
        // NoSuchElementException from iterator().next() until a link is added.
        links = Set.of();
    }

    public Friendship(FriendLink link) {
        links = Set.of(link);
    }

    public Friendship(FriendLink link1, FriendLink link2) {
        links = Set.of(link1, link2);
    }

    /**
     * Appears in JSON output as confirmed but is ignored when JSON is read, per the class's
     * JsonIgnoreProperties with allowGetters.
     */
    public synchronized boolean isConfirmed() {
        return links.size()==2;
    }

    public synchronized void addLink(FriendLink link) throws TooManyLinksException {
        switch (links.size()) {
            case 0:
                links = Set.of(link);
                break;
            case 1:
                // Keeps the single existing link and adds the new one; Set.of throws
                // IllegalArgumentException if link equals the existing one, and links stays
                // unchanged.
                links = Set.of(links.iterator().next(), link);
                break;
            default:
                // Reached at two or more links, so addLink never grows the set past two.
                throw new TooManyLinksException("A friendship should only be made of maximum 2 links and there are already " + links.size());
        }
    }

    /**
     * Returns the first link whose from id equals the given user's id, or empty if none does.
     */
    public Optional<FriendLink> getOutgoingLink(UserInfo fromPerspective) {
        Set<FriendLink> currentLinks;
        synchronized (this) {
            currentLinks = this.links;
        }
        for (var link : currentLinks) {
            if (link.getFrom().getId() == fromPerspective.getId()) {
                return Optional.of(link);
            }
        }
        return Optional.empty();
    }

    public Optional<FriendLink> getIncomingLink(UserInfo fromPerspective) {
        Set<FriendLink> currentLinks;
        synchronized (this) {
            currentLinks = this.links;
        }
        for (var link : currentLinks) {
            if (link.getTo().getId() == fromPerspective.getId()) {
                return Optional.of(link);
            }
        }
        return Optional.empty();
    }

    public User getOtherThan(UserInfo user) {
        return this.getLinks().iterator().next().getOtherThan(user);
    }

    @JsonIgnore
    public Set<User> getUsers() {
        var friendLink = this.getLinks().iterator().next();
        return Set.of(friendLink.getFrom(), friendLink.getTo());
    }

    @Override
    public synchronized String toString() {
        // The arrow shows confirmation: A <-> B with two links, A -> B with one; isConfirmed
        // re-enters the lock already held here.
        var link = links.iterator().next();
        return "Friendship{" +
                link.getFrom() +
                (isConfirmed() ? " <-> " : " -> ") +
                link.getTo() +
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
        Friendship that = (Friendship) o;
        synchronized (this) {
            return super.equals(that) && Objects.equals(links, that.links);
        }
    }

    @Override
    public synchronized int hashCode() {
        return Objects.hash(super.hashCode(), links);
    }

    public static class TooManyLinksException extends Exception{
        public TooManyLinksException(String message) {
            super(message);
        }
    }
}
