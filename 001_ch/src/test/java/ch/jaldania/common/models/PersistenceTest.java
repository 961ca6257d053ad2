/*
 * Builds a Hibernate session factory on an in-memory H2 database whose schema comes from the
 * annotated classes. It saves one of each entity in one transaction and reads them back in
 * another. The nested Entry entity checks that an enum mapped with MySQLEnumJdbcType gets an ENUM
 * column.
 */
package ch.jaldania.common.models;

import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.models.user.FriendLink;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.User;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.util.UUID;

import org.hibernate.SessionFactory;
import org.hibernate.annotations.JdbcType;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.MySQLEnumJdbcType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceTest {

    enum Kind { FILE, FOLDER }

    @Entity
    static class Entry {
        @Id
        @GeneratedValue
        long id;
        /**
         * The enum is stored by name through the MySQL enum JDBC type, and the schema query below
         * expects H2 to make the column an ENUM.
         */
        @Enumerated(EnumType.STRING)
        @JdbcType(MySQLEnumJdbcType.class)
        Kind kind;
    }

    @Test
    void entitiesMapPersistAndReadBack() {
        // create-drop builds the schema on start and drops it on close. DB_CLOSE_DELAY=-1 keeps
        // the in-memory database alive between connections, so the second transaction sees the
        // first one's rows.
        try (SessionFactory sessionFactory = new Configuration()
                .addAnnotatedClasses(Datablock.class, Metadata.class, User.class, FriendLink.class, Friendship.class, Entry.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:entities;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .buildSessionFactory()) {
            UUID metadataId = UUID.randomUUID();
            Entry entry = new Entry();
            entry.kind = Kind.FOLDER;
            Friendship friendship = sessionFactory.fromTransaction(session -> {
                // Users made with the empty constructor get their ids generated on persist.
                User alice = new User();
                User bob = new User();
                session.persist(alice);
                session.persist(bob);
                FriendLink request = new FriendLink(alice, bob);
                FriendLink answer = new FriendLink(bob, alice);
                session.persist(request);
                session.persist(answer);
                // The friendship is built from both links at once, so it is expected to read back
                // as confirmed.
                Friendship created = new Friendship(request, answer);
                session.persist(created);
                session.persist(new Datablock(new byte[]{1, 2}, new byte[]{3}));
                session.persist(new Metadata(metadataId, new byte[]{4}));
                session.persist(entry);
                return created;
            });

            sessionFactory.inTransaction(session -> {
                Friendship read = session.find(Friendship.class, friendship.getId());
                assertTrue(read.isConfirmed());
                assertEquals(friendship.getUsers(), read.getUsers());
                // Datablock is found by its byte-array key, the first constructor argument, and
                // Metadata by the UUID it was created with.
                assertArrayEquals(new byte[]{3}, session.find(Datablock.class, new byte[]{1, 2}).getData());
                assertArrayEquals(new byte[]{4}, session.find(Metadata.class, metadataId).getData());
                assertEquals(Kind.FOLDER, session.find(Entry.class, entry.id).kind);
                // The names are in upper case, as H2 stores unquoted names. The query checks the
                // column's type, not the stored value.
                assertEquals("ENUM", session.createNativeQuery("SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS "
                        + "WHERE TABLE_NAME = 'PERSISTENCETEST$ENTRY' AND COLUMN_NAME = 'KIND'", String.class).getSingleResult());
            });
        }
    }
}
