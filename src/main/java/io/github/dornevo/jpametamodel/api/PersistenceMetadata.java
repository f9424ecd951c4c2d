package io.github.dornevo.jpametamodel.api;

import java.util.Optional;

/**
 * Metadata about one persistent field of an entity or embeddable.
 * <p>
 * The {@code collection} field is {@link Optional}: present for collection fields only.
 *
 * @param isId        whether the field is an {@code @Id} or {@code @EmbeddedId}
 * @param relatedType the declared type of a basic field, the target class of a relation or
 *                    embedded field, or the element type (a Map's value type) of a collection field
 * @param collection  the collection metadata of a collection field
 */
public record PersistenceMetadata(
    boolean isId,
    Class<?> relatedType,
    Optional<CollectionMetadata> collection
) {
}
