/*
 * Runs the static PersistenceRegistry against nested entities and embeddables whose metadata is
 * generated when the test sources compile. The tests cover provider lookup and caching, path and
 * field lookups, id expansion, collection metadata and null checks. The class-loader tests load a
 * separate copy of PersistenceRegistry, with its own static cache, and call getProvider under a
 * chosen thread context loader. clearCache resets shared static state, so identity assertions hold
 * only within one test's own sequence of calls.
 */
package io.github.dornevo.jpametamodel;

import io.github.dornevo.jpametamodel.api.CollectionKind;
import io.github.dornevo.jpametamodel.api.CollectionMetadata;
import io.github.dornevo.jpametamodel.api.CollectionType;
import io.github.dornevo.jpametamodel.providers.PersistenceRegistryProvider;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the registry on the classes below, compiled with the metadata processor as an application's are.
 */
public class PersistenceRegistryTest
{
    @Entity
    public static class Customer {
        @Id Long id;
        @Embedded Address address;
    }

    @Embeddable
    public static class Address {
        String city;
        @ManyToOne Country country;
    }

    @Entity
    public static class Country {
        @Id String code;
        String label;
    }

    @Entity
    public static class PurchaseOrder {
        @EmbeddedId OrderKey key;
        @ManyToOne Customer customer;
        @OneToMany(mappedBy = "order") @OrderBy("lineNo") List<OrderLine> lines;
    }

    @Embeddable
    public static class OrderKey {
        Long orderId;
        int year;
    }

    @Entity
    public static class OrderLine {
        @Id Long id;
        int lineNo;
        @ManyToOne PurchaseOrder order;
    }

    /**
     * With no id field, getIdFields fails for Note, yet it still counts among the five registered
     * entities.
     */
    @Entity
    public static class Note {
        String text;
    }

    @Test
    void providerIsCachedUntilCleared() {
        PersistenceRegistryProvider provider = PersistenceRegistry.getProvider();
        assertSame(provider, PersistenceRegistry.getProvider());
        PersistenceRegistry.clearCache();
        // After clearCache, the next lookup builds a new provider instead of returning the cached
        // one.
        assertNotSame(provider, PersistenceRegistry.getProvider());
    }

    @Test
    void providerFallsBackToReflectionWithoutServicesFile() throws Exception {
        // Hides only service registration files, so ServiceLoader finds nothing, while classes
        // still load through the parent.
        ClassLoader hiding = new ClassLoader(PersistenceRegistryTest.class.getClassLoader()) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return name.startsWith("META-INF/services/") ? Collections.emptyEnumeration() : super.getResources(name);
            }
        };
        // Without clearing, the provider cached by an earlier test would be returned and no lookup
        // would run.
        PersistenceRegistry.clearCache();
        var provider = withContextLoader(hiding, PersistenceRegistry::getProvider);
        // Passing shows the fallback still reached the generated metadata although no services
        // file was visible.
        assertTrue(provider.getEntityMetadataRegistry().containsKey(Customer.class));
    }

    @Test
    void serviceLoaderFindsProviderThatOnlyTheContextLoaderSees() throws Exception {
        // This location holds the compiled test classes, including the generated provider and its
        // services file.
        URL tests = PersistenceRegistryTest.class.getProtectionDomain().getCodeSource().getLocation();
        // The generated provider is visible only through application, and runtime supplies a fresh
        // PersistenceRegistry class with an empty cache; both loaders are closed afterwards.
        try (var runtime = isolatedRuntime(); var application = new URLClassLoader(new URL[] {tests}, runtime)) {
            var getProvider = runtime.loadClass(PersistenceRegistry.class.getName()).getMethod("getProvider");
            // The provider must come from the context loader, since the loader that defined
            // PersistenceRegistry cannot see it.
            assertSame(application, withContextLoader(application, () -> getProvider.invoke(null)).getClass().getClassLoader());
        }
    }

    @Test
    void missingProviderNamesTheProcessor() throws Exception {
        try (var runtime = isolatedRuntime()) {
            var getProvider = runtime.loadClass(PersistenceRegistry.class.getName()).getMethod("getProvider");
            // Reflection wraps the registry's exception, so the assertions inspect the cause.
            var thrown = assertThrows(InvocationTargetException.class, () -> withContextLoader(runtime, () -> getProvider.invoke(null)));
            assertInstanceOf(IllegalStateException.class, thrown.getCause());
            assertTrue(thrown.getCause().getMessage().contains("io.github.dornevo:jpa-metamodel-processor"));
        }
    }

    @Test
    void registryAnswersForEntitiesEmbeddablesAndUnknownClasses() {
        // Keys are field names; unknown classes and fields give null here rather than throwing.
        assertEquals(Set.of("id", "address"), PersistenceRegistry.getMetadataFor(Customer.class).keySet());
        assertEquals(Set.of("city", "country"), PersistenceRegistry.getMetadataFor(Address.class).keySet());
        assertNull(PersistenceRegistry.getMetadataFor(String.class));
        assertNull(PersistenceRegistry.getFieldMetadata(Customer.class, "unknown"));
        assertNull(PersistenceRegistry.getFieldMetadata(String.class, "length"));
        assertTrue(PersistenceRegistry.isEntityRegistered(Customer.class));
        assertFalse(PersistenceRegistry.isEntityRegistered(Address.class));
        assertTrue(PersistenceRegistry.isEmbeddableRegistered(Address.class));
        assertFalse(PersistenceRegistry.isEmbeddableRegistered(Customer.class));
        // Five entities: Customer, Country, PurchaseOrder, OrderLine and Note; Address and
        // OrderKey are not counted.
        assertEquals(5, PersistenceRegistry.getRegisteredEntityCount());
    }

    @Test
    void nullArgumentsAreRejected() {
        assertThrows(NullPointerException.class, () -> PersistenceRegistry.getMetadataFor(null));
        assertThrows(NullPointerException.class, () -> PersistenceRegistry.isEmbeddableRegistered(null));
        assertThrows(NullPointerException.class, () -> PersistenceRegistry.getFieldMetadata(null, "id"));
        assertThrows(NullPointerException.class, () -> PersistenceRegistry.getFieldMetadata(Customer.class, null));
        assertThrows(NullPointerException.class, () -> PersistenceRegistry.getFieldType(null, "id"));
        assertThrows(NullPointerException.class, () -> PersistenceRegistry.getFieldType(Customer.class, null));
    }

    @Test
    void fieldTypeFollowsRelationsEmbeddablesAndCollections() {
        // Trace: customer gives Customer, address gives Address, country gives Country, and label
        // gives String.
        assertEquals(String.class, PersistenceRegistry.getFieldType(PurchaseOrder.class, "customer.address.country.label"));
        // lines gives the element OrderLine, order gives PurchaseOrder, key gives OrderKey, and
        // year gives the primitive int.class.
        assertEquals(int.class, PersistenceRegistry.getFieldType(PurchaseOrder.class, "lines.order.key.year"));
        // A path ending at a collection yields its element type, not List.
        assertEquals(OrderLine.class, PersistenceRegistry.getFieldType(PurchaseOrder.class, "lines"));
    }

    @Test
    void fieldTypeRejectsUnknownFieldsAndPathsPastUnregisteredTypes() {
        var unknown = assertThrows(IllegalArgumentException.class,
                () -> PersistenceRegistry.getFieldType(PurchaseOrder.class, "customer.phone"));
        // The message uses simple class names and repeats the full path.
        assertEquals("Field 'phone' not found in 'Customer' (full path: 'customer.phone')", unknown.getMessage());
        var past = assertThrows(IllegalArgumentException.class,
                () -> PersistenceRegistry.getFieldType(Country.class, "label.length"));
        assertTrue(past.getMessage().startsWith("Type 'String' is not a registered entity or embeddable"));
    }

    @Test
    void idFieldsExpandEmbeddedIdsAndAreCached() {
        assertEquals(List.of("id"), PersistenceRegistry.getIdFields(Customer.class));
        List<String> composite = PersistenceRegistry.getIdFields(PurchaseOrder.class);
        // Compared as sets because the order of the expanded fields is not asserted.
        assertEquals(Set.of("orderId", "year"), Set.copyOf(composite));
        // The same list instance shows the result is cached; clearCache drops it.
        assertSame(composite, PersistenceRegistry.getIdFields(PurchaseOrder.class));
        PersistenceRegistry.clearCache();
        assertNotSame(composite, PersistenceRegistry.getIdFields(PurchaseOrder.class));
    }

    @Test
    void idFieldsFailWithoutMetadataOrId() {
        // String has no metadata at all, while Note has metadata but no id; both throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> PersistenceRegistry.getIdFields(String.class));
        assertThrows(IllegalStateException.class, () -> PersistenceRegistry.getIdFields(Note.class));
    }

    @Test
    void collectionFieldsCarryCollectionMetadata() {
        var lines = PersistenceRegistry.getFieldMetadata(PurchaseOrder.class, "lines");
        assertEquals(Optional.of(CollectionMetadata.of(CollectionKind.ENTITY, CollectionType.LIST).withMappedBy("order").withOrderBy("lineNo")),
                lines.collection());
        // Fields that are not collections carry an empty Optional.
        assertEquals(Optional.empty(), PersistenceRegistry.getFieldMetadata(PurchaseOrder.class, "customer").collection());
    }

    /**
     * A class loader that holds the runtime's classes alone, not the tests' generated provider.
     */
    private static URLClassLoader isolatedRuntime() {
        URL runtime = PersistenceRegistry.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform parent excludes the application classpath, so neither the test classes nor
        // the generated provider are reachable.
        return new URLClassLoader(new URL[] {runtime}, ClassLoader.getPlatformClassLoader());
    }

    /**
     * Runs {@code call} with {@code loader} as the thread's context class loader, which {@code ServiceLoader.load} reads.
     */
    private static <T> T withContextLoader(ClassLoader loader, Callable<T> call) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return call.call();
        } finally {
            // Restored in finally so later tests keep the usual loader even when call throws.
            thread.setContextClassLoader(original);
        }
    }
}
