package ch.jaldania.common.models.user;

import ch.jaldania.common.models.BaseEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A user of the service, known to others by its id
 */
@Entity
@Table(name = "users")
public class User extends BaseEntity {
    /**
     * Shared placeholder with id 0. It is equal to every other User whose id is 0.
     */
    public final static User NULL_OBJECT = new User();

    /**
     * Empty constructor for Hibernate and Jackson
     */
    @Deprecated
    public User() {
    }

    /**
     * Refers to a user by id alone, as with new User(1) in the tests.
     */
    public User(long id) {
        super(id);
    }

    @Override
    public String toString() {
        return "User{" + getId() + '}';
    }
}
