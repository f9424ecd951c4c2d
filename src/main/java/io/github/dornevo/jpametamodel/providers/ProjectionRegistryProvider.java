/*
 * Supplies projection metadata as a map keyed by projection class.
 */
package io.github.dornevo.jpametamodel.providers;

import io.github.dornevo.jpametamodel.api.ProjectionMetadata;

import java.util.Map;

public interface ProjectionRegistryProvider {
    Map<Class<?>, ProjectionMetadata> getProjectionMetadataRegistry();
}
