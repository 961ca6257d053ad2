/*
 * Entities get a generated long id, and equality and hash code depend only on the concrete class
 * and that id.
 */
package ch.jaldania.common.models;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * Common base of the entities, identified by a generated id
 */
@MappedSuperclass
public abstract class BaseEntity {
    @Id
    @GeneratedValue
    private long id;

    protected BaseEntity() {
    }

    protected BaseEntity(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Until an id is assigned, every instance made with the empty constructor has id 0, so two
        // unsaved entities of the same class compare equal.
        return id == ((BaseEntity) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
