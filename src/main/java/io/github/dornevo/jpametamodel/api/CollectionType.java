package io.github.dornevo.jpametamodel.api;

/**
 * Type of collection for a field.
 */
public enum CollectionType {
    LIST,
    SET,
    MAP,
    COLLECTION,
    ARRAY,
    /**
     * Own fallback, distinct from CollectionKind.UNKNOWN despite the shared name.
     */
    UNKNOWN
}
