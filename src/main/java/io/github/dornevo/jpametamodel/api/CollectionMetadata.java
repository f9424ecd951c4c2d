package io.github.dornevo.jpametamodel.api;

import java.util.Optional;

/**
 * Rich metadata about collection attributes.
 * <p>
 * The {@code mappedBy} and {@code orderBy} fields are {@link Optional}.
 * <p>
 * Provides detailed information about collections (lists, sets, maps).
 */
public record CollectionMetadata(
    CollectionKind kind,
    CollectionType collectionType,
    Optional<String> mappedBy,
    Optional<String> orderBy
) {
    
    /**
     * Creates minimal collection metadata without bidirectional info.
     */
    public static CollectionMetadata of(CollectionKind kind, CollectionType collectionType) {
        // Both optionals start empty; the with-methods return copies and leave this instance
        // unchanged.
        return new CollectionMetadata(kind, collectionType, Optional.empty(), Optional.empty());
    }
    
    /**
     * Creates collection metadata with mappedBy information.
     */
    public CollectionMetadata withMappedBy(String mappedBy) {
        // Optional.of throws on null, so an absent mappedBy means not calling this method.
        return new CollectionMetadata(kind, collectionType, Optional.of(mappedBy), orderBy);
    }
    
    /**
     * Creates collection metadata with orderBy clause.
     */
    public CollectionMetadata withOrderBy(String orderBy) {
        // Same null rule as withMappedBy.
        return new CollectionMetadata(kind, collectionType, mappedBy, Optional.of(orderBy));
    }
}
