/*
 * Declares the friendship operations a server offers: finding, fetching, adding, listing and
 * deleting friends, setting a per-friend storage limit, inviting by email, and looking up
 * letterbox post and fetch URLs. Each method takes a database token as its last argument. Plain
 * and WhenChanged variants exist for the friendship list and for the fetch URLs.
 */
package ch.jaldania.common.interfaces;

import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.User;

import java.util.Optional;

public interface FriendshipServerInterface {
    Optional<User> findFriend(String email, String databaseToken);

    /**
     * @return Optional.empty if there is no such friend
     */
    Optional<User> getFriend(long userId, String databaseToken);

    Friendship addFriend(User user, String databaseToken);

    Friendship[] list(String databaseToken);

    Friendship[] listWhenChanged(String databaseToken);

    void setStorageLimit(User user, long storageLimitMb, String databaseToken);

    void deleteFriend(User user, String databaseToken);

    /**
     * Marked deprecated; the same lookup, returning Optional<String>, is declared below as
     * getLetterboxPostUrl2.
     */
    @Deprecated
    OptionalString getLetterboxPostUrl(long userId, String databaseToken);

    /**
     * @return Optional.empty if user id is unknown
     */
    Optional<String> getLetterboxPostUrl2(long userId, String databaseToken);

    String[] getLetterboxFetchUrls(String databaseToken);

    String[] getLetterboxFetchUrlsWhenChanged(String[] knownFetchUrls, String databaseToken);

    void inviteFriend(String newFriendsEmail, String databaseToken);
}
