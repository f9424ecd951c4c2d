package io.github.dornevo.jpametamodel.api;

/**
 * Metadata of one projection type, as a {@code ProjectionRegistryProvider} registers it.
 */
public record ProjectionMetadata() {
}
