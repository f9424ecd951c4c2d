package io.github.dornevo.jpametamodel;

import io.github.dornevo.jpametamodel.api.PersistenceMetadata;
import io.github.dornevo.jpametamodel.providers.PersistenceRegistryProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.stream.Stream;

/**
 * Static facade to access JPA metadata at runtime.
 * <p>
 * Automatically discovers the appropriate metadata registry provider using
 * {@link ServiceLoader}.
 * </p>
 * <p>
 * Usage:
 * <pre>{@code
 * // Get entity metadata registry
 * Map<Class<?>, Map<String, PersistenceMetadata>> registry = 
 *     PersistenceRegistry.getProvider().getEntityMetadataRegistry();
 * }</pre>
 * </p>
 */
public final class PersistenceRegistry 
{
    /**
     * Volatile so a provider cached by one thread is seen by others that read it on the unlocked
     * fast path below.
     */
    private static volatile PersistenceRegistryProvider PROVIDER = null;

    /**
     * Cached mapping of entity classes to their ID field names.
     */
    private static final Map<Class<?>, List<String>> ENTITY_ID_FIELDS = new HashMap<>();

    /**
     * Throwing here as well as keeping the constructor private also blocks instantiation through
     * reflection.
     */
    private PersistenceRegistry() {
        throw new UnsupportedOperationException("PersistenceRegistry is a utility class and cannot be instantiated");
    }

    /**
     * Discovers and loads the {@link PersistenceRegistryProvider} implementation.
     * <p>
     * Access to the registered metadata is possible either by returning the first 
     * (and usually only) implementation found in the classpath, or by loading the 
     * generated class <code>io.github.dornevo.jpametamodel.providers.impl.PersistenceRegistryProviderImpl</code> 
     * using reflection.
     * </p>
     * 
     * @return the provider instance
     * @throws IllegalStateException if no provider is found or if reflection to 
     *         <code>io.github.dornevo.jpametamodel.providers.impl.PersistenceRegistryProviderImpl</code> fails
     */
    public static PersistenceRegistryProvider getProvider() 
    {
        // Once a provider is cached, discovery does not run again until clearCache resets it.
        if (PROVIDER != null) {
            return PROVIDER;
        }

        // Attempt discovery via ServiceLoader
        ServiceLoader<PersistenceRegistryProvider> loader = ServiceLoader.load(PersistenceRegistryProvider.class);
        Iterator<PersistenceRegistryProvider> iterator = loader.iterator();
        
        // Only the first implementation the loader yields is used; any further ones on the
        // classpath are ignored.
        if (iterator.hasNext()) {
            PROVIDER = iterator.next();
            return PROVIDER;
        }

        // Fallback: reflection to load the generated class
        try{
            String generatedClassName = "io.github.dornevo.jpametamodel.providers.impl.PersistenceRegistryProviderImpl";
            // Reached only when ServiceLoader finds nothing; the generated class then needs a
            // no-argument constructor callable from here.
            Class<?> clazz = Class.forName(generatedClassName);
            PROVIDER = (PersistenceRegistryProvider) clazz.getDeclaredConstructor().newInstance();
            return PROVIDER;
        }catch(Exception e) {
            throw new IllegalStateException(
                    "Cannot load metadata registry: PersistenceRegistryProviderImpl class not found. " +
                            "Ensure that the annotation processor has run and generated the registry class. " +
                            "Check that 'io.github.dornevo:jpa-metamodel-processor' is configured as an annotation processor.",
                    e
            );
        }
    }

    /**
     * Returns the metadata for a specific entity or embeddable type.
     *
     * @param entityClass the entity or embeddable class
     * @return the field metadata map for this type, or {@code null} if unknown
     */
    public static Map<String, PersistenceMetadata> getMetadataFor(Class<?> entityClass) 
    {
        // The entity registry is checked first, so a class present in both resolves to its entity
        // metadata; a null class throws from isEntityRegistered.
        return isEntityRegistered(entityClass) ?
                getProvider().getEntityMetadataRegistry().get(entityClass) :
                getProvider().getEmbeddableMetadataRegistry().get(entityClass);
    }

    /**
     * Resolves the leaf field type from a dot-separated field path.
     *
     * <p>For example, given {@code rootEntity = Product.class} and {@code fieldPath = "seller.country.label"},
     * this method traverses the metadata graph and returns {@code String.class} — the declared type of the
     * {@code label} field in {@code Country}.</p>
     *
     * <p>The traversal follows the {@link PersistenceMetadata#relatedType()} of each intermediate segment,
     * meaning it works seamlessly across relations and embeddables alike.</p>
     *
     * @param rootEntity the root entity class to start traversal from
     * @param fieldPath  dot-separated field path (e.g. {@code "seller.country.label"}, {@code "contactInfo.phone"})
     * @return the declared type of the leaf field
     * @throws NullPointerException if {@code rootEntity} or {@code fieldPath} is null
     * @throws IllegalArgumentException if any segment cannot be resolved
     */
    public static Class<?> getFieldType(Class<?> rootEntity, String fieldPath) 
    {
        Objects.requireNonNull(rootEntity, "rootEntity cannot be null");
        Objects.requireNonNull(fieldPath, "fieldPath cannot be null");
        // "seller.country.label" gives three segments; split drops trailing empty strings, so
        // "seller." resolves like "seller".
        String[] segments = fieldPath.split("\\.");
        Class<?> currentType = rootEntity;

        for (String segment : segments) {
            // Looks up the type reached by the previous segment; a path that continues past a type
            // with no metadata fails here.
            Map<String, PersistenceMetadata> metadata = getMetadataFor(currentType);

            if (metadata == null) {
                throw new IllegalArgumentException(
                        "Type '%s' is not a registered entity or embeddable (reached while resolving '%s' in path '%s')"
                                .formatted(currentType.getSimpleName(), segment, fieldPath)
                );
            }

            PersistenceMetadata fieldMeta = metadata.get(segment);
            if (fieldMeta == null) {
                throw new IllegalArgumentException(
                        "Field '%s' not found in '%s' (full path: '%s')"
                                .formatted(segment, currentType.getSimpleName(), fieldPath)
                );
            }

            // For the last segment this becomes the return value, so relatedType must hold the
            // declared field type for leaves too.
            currentType = fieldMeta.relatedType();
        }

        return currentType;
    }

    /**
     * Checks whether the given entity class is registered in the metadata registry.
     *
     * @param entityClass the entity class to check
     * @return {@code true} if the entity is registered, {@code false} otherwise
     */
    public static boolean isEntityRegistered(Class<?> entityClass) 
    {
        // Explicit check gives a clear message instead of depending on how the provider's map
        // treats a null key.
        if (entityClass == null) {
            throw new NullPointerException("Entity class cannot be null");
        }
        return getProvider().getEntityMetadataRegistry().containsKey(entityClass);
    }
    
    /**
     * Checks whether the given embeddable class is registered in the metadata registry.
     *
     * @param embeddableClass the embeddable class to check
     * @return {@code true} if the embeddable is registered, {@code false} otherwise
     */
    public static boolean isEmbeddableRegistered(Class<?> embeddableClass) {
        if (embeddableClass == null) {
            throw new NullPointerException("Entity class cannot be null");
        }
        return getProvider().getEmbeddableMetadataRegistry().containsKey(embeddableClass);
    }

    /**
     * Returns the total number of registered entities.
     *
     * @return the number of entities in the registry
     */
    public static int getRegisteredEntityCount() {
        return getProvider().getEntityMetadataRegistry().size();
    }

    /**
     * Returns field metadata for a specific entity and field.
     *
     * @param entityClass the entity class
     * @param fieldName   the field name
     * @return the persistence metadata for the field, or {@code null} if not found
     */
    public static PersistenceMetadata getFieldMetadata(Class<?> entityClass, String fieldName) {
        if (entityClass == null) {
            throw new NullPointerException("Entity class cannot be null");
        }
        if (fieldName == null) {
            throw new NullPointerException("Field name cannot be null");
        }

        // Covers embeddables as well as entities; an unknown class yields null rather than an
        // exception.
        var entityMetadata = getMetadataFor(entityClass);
        return entityMetadata != null ? entityMetadata.get(fieldName) : null;
    }

    /**
     * Returns the ID field names for the given JPA entity class.
     * <p>
     * Results are cached after the first lookup in a static cache guarded by
     * the class lock, avoiding repeated traversal of the metamodel registry.
     * </p>
     *
     * @param entityClass the entity class
     * @return list of ID field names (typically one, or multiple for embedded/composite keys)
     * @throws IllegalStateException if no metadata or no {@code @Id} field is found
     */
    public static synchronized List<String> getIdFields(Class<?> entityClass) 
    {
        // The containsKey/get pair stays consistent because the whole method holds the class lock;
        // failed lookups are never cached and throw again on each call.
        if (ENTITY_ID_FIELDS.containsKey(entityClass)) {
            return ENTITY_ID_FIELDS.get(entityClass);
        }

        var metadata = getMetadataFor(entityClass);
        if (metadata == null) {
            throw new IllegalStateException("No metadata found for entity: " + entityClass.getName());
        }

        // An embedded ID contributes its embeddable's field names instead of its own, e.g. an id
        // of an embeddable with orderId and lineNo gives [orderId, lineNo].
        List<String> idFields = metadata.entrySet().stream()
                .filter(e -> e.getValue().isId())
                .flatMap(PersistenceRegistry::extractIdFields)
                .toList();

        if (idFields.isEmpty()) {
            throw new IllegalStateException("No @Id field found in entity: " + entityClass.getSimpleName());
        }

        // Only non-empty results are stored, and Stream.toList makes them unmodifiable, so callers
        // sharing the cached list cannot alter it.
        ENTITY_ID_FIELDS.put(entityClass, idFields);
        return idFields;
    }

    /**
     * Expands an embeddable ID into its field names; other IDs yield their own name.
     */
    private static Stream<String> extractIdFields(Map.Entry<String, PersistenceMetadata> entry) {
        var clazz = entry.getValue().relatedType();
        // A null relatedType throws NullPointerException here.
        if(isEmbeddableRegistered(clazz)) {
            // Only the embeddable's top-level names are returned; nested embeddables are not
            // expanded.
            return getMetadataFor(clazz).keySet().stream();
        }

        return Stream.of(entry.getKey());
    }

    /**
     * Clears the provider cache and the ID field cache built from it.
     */
    static void clearCache() {
        // Same monitor as getIdFields, so the reset never interleaves with an ID lookup.
        synchronized (PersistenceRegistry.class) {
            PROVIDER = null;
            ENTITY_ID_FIELDS.clear();
        }
    }
}
