/*
 * Immutable user identity made of a numeric id and a mail string, with equality and hashing over
 * both fields.
 */
package ch.jaldania.common.models.user;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UserInfo {
    private final long id;
    @NotNull private final String mail;
    /**
     * Has id 0, while the Jackson constructor uses -1, so the two defaults are never equal to each
     * other.
     */
    public final static UserInfo NULL_OBJECT = new UserInfo(0, "");

    /**
     * Empty constructor for Jackson
     */
    @Deprecated
    public UserInfo() {
        id = -1;
        mail = "";
    }

    public UserInfo(long id, @NotNull String mail) {
        this.id = id;
        this.mail = mail;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getMail() {
        return mail;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                id +
                "/" + mail +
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
        UserInfo userInfo = (UserInfo) o;
        // Both id and mail must match: UserInfo(5, "a") and UserInfo(5, "b") are unequal even
        // though their ids are the same.
        return id == userInfo.id && Objects.equals(mail, userInfo.mail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, mail);
    }
}
