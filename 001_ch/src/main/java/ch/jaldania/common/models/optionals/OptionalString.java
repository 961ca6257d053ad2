package ch.jaldania.common.models.optionals;

import org.jetbrains.annotations.Nullable;

/**
 * A string that may be absent, in a form that serialises to JSON
 */
public record OptionalString(@Nullable String value) {
}
