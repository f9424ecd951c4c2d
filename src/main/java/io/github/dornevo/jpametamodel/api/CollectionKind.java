package io.github.dornevo.jpametamodel.api;

/**
 * Nature of the collection element type.
 */
public enum CollectionKind {
    /**
     * Scalar elements (String, Integer, etc.)
     */
    SCALAR,
    
    /**
     * Embeddable elements (@Embeddable)
     */
    EMBEDDABLE,
    
    /**
     * Entity elements (@Entity)
     */
    ENTITY,
    
    /**
     * Unknown or not applicable
     */
    UNKNOWN
}
