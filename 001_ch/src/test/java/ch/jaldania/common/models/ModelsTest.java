/*
 * Checks how a friendship collects and confirms its links, and that the models' Jackson JSON reads
 * back to the same values. The mapper registers the Java time module so OffsetDateTime fields can
 * be written and read.
 */
package ch.jaldania.common.models;

import ch.jaldania.common.models.letterbox.AddResult;
import ch.jaldania.common.models.letterbox.Status;
import ch.jaldania.common.models.letterbox.StorageTokenPair;
import ch.jaldania.common.models.updater.CurrentVersionInfo;
import ch.jaldania.common.models.updater.OsDownloadLinks;
import ch.jaldania.common.models.user.FriendLink;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelsTest {
    private final User alice = new User(1);
    private final User bob = new User(2);
    private final UserInfo aliceInfo = new UserInfo(1, "alice@example.org");
    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

    @Test
    void friendshipIsConfirmedByItsSecondLinkAndTakesNoThird() throws Exception {
        // With only the link from user 1 to user 2, the friendship is unconfirmed and user 1 has
        // no incoming link.
        FriendLink request = new FriendLink(alice, bob);
        Friendship friendship = new Friendship(request);
        assertFalse(friendship.isConfirmed());
        assertEquals(Optional.empty(), friendship.getIncomingLink(aliceInfo));

        FriendLink answer = new FriendLink(bob, alice);
        answer.setStorageLimit(5);
        // The reverse link confirms it. Seen from user 1, the request is outgoing, the answer is
        // incoming and the other user is user 2.
        friendship.addLink(answer);
        assertTrue(friendship.isConfirmed());
        assertEquals(request, friendship.getOutgoingLink(aliceInfo).orElseThrow());
        assertEquals(answer, friendship.getIncomingLink(aliceInfo).orElseThrow());
        assertEquals(bob, friendship.getOtherThan(aliceInfo));
        // A third link is refused, even one that names a new user.
        assertThrows(Friendship.TooManyLinksException.class, () -> friendship.addLink(new FriendLink(alice, new User(3))));
    }

    @Test
    void friendshipWritesConfirmedAndIgnoresItOnReading() throws Exception {
        String json = objectMapper.writeValueAsString(new Friendship(new FriendLink(alice, bob)));
        assertTrue(json.contains("\"confirmed\":false"), json);

        // Setting confirmed to true in the JSON must leave the friendship unconfirmed, so the
        // field is written but not taken from input.
        Friendship read = objectMapper.readValue(json.replace("\"confirmed\":false", "\"confirmed\":true"), Friendship.class);
        assertFalse(read.isConfirmed());
        assertEquals(bob, read.getOtherThan(aliceInfo));
        // The storage limit was never set on this link, and the test expects 2,000,000,000 after
        // reading it back.
        assertEquals(2_000_000_000L, read.getLinks().iterator().next().getStorageLimit());
    }

    @Test
    void letterboxAndUpdaterModelsReadBackWhatTheyWrote() throws Exception {
        OffsetDateTime lastSeen = OffsetDateTime.of(2026, 12, 1, 10, 0, 0, 0, ZoneOffset.UTC);
        // Comparing instants keeps the check independent of the offset the read value carries.
        assertEquals(lastSeen.toInstant(), roundTrip(new Status(true, lastSeen)).lastSeen.toInstant());
        assertEquals(7, roundTrip(new AddResult(true, 7)).secondsNotToSendNewData);
        assertEquals("read", roundTrip(new StorageTokenPair("write", "read")).readToken);
        CurrentVersionInfo versionInfo = roundTrip(new CurrentVersionInfo("1.2",
                new OsDownloadLinks("l", "m", "w"), new OsDownloadLinks(), new OsDownloadLinks("ls", "ms", "ws")));
        assertEquals("1.2", versionInfo.getVersion());
        assertEquals("m", versionInfo.getInstaller().getMac());
        assertEquals("ws", versionInfo.getUpdaterSignatures().getWindows());
        assertEquals("alice@example.org", roundTrip(aliceInfo).getMail());
    }

    @SuppressWarnings("unchecked")
    private <T> T roundTrip(T value) throws Exception {
        return (T) objectMapper.readValue(objectMapper.writeValueAsString(value), value.getClass());
    }
}
