/*
 * Stand-in for the annotation processor io.github.dornevo:jpa-metamodel-processor, which the
 * runtime names and which this repository does not hold. Like it, it writes
 * io.github.dornevo.jpametamodel.providers.impl.PersistenceRegistryProviderImpl and its
 * ServiceLoader registration from the @Entity and @Embeddable classes of a compilation.
 */
package io.github.dornevo.jpametamodel.stub;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;

/**
 * Generates the metadata provider of the {@code @Entity} and {@code @Embeddable} classes it is given.
 */
@SupportedAnnotationTypes({"jakarta.persistence.Entity", "jakarta.persistence.Embeddable"})
public class MetamodelProcessor extends AbstractProcessor
{
    private static final String PROVIDER = "io.github.dornevo.jpametamodel.providers.PersistenceRegistryProvider";

    private static final String IMPL = "io.github.dornevo.jpametamodel.providers.impl.PersistenceRegistryProviderImpl";

    private static final String SOURCE = """
            package io.github.dornevo.jpametamodel.providers.impl;

            import io.github.dornevo.jpametamodel.api.*;
            import java.util.Map;
            import java.util.Optional;

            /** Generated metadata of the entities and embeddables of one compilation. */
            public class PersistenceRegistryProviderImpl implements %s {
                private static final Map<Class<?>, Map<String, PersistenceMetadata>> ENTITIES = Map.ofEntries(%s);

                private static final Map<Class<?>, Map<String, PersistenceMetadata>> EMBEDDABLES = Map.ofEntries(%s);

                public Map<Class<?>, Map<String, PersistenceMetadata>> getEntityMetadataRegistry() {
                    return ENTITIES;
                }

                public Map<Class<?>, Map<String, PersistenceMetadata>> getEmbeddableMetadataRegistry() {
                    return EMBEDDABLES;
                }
            }
            """;

    /**
     * Set once the provider is written: a compilation gets one, from the first round's classes.
     */
    private boolean written;

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
        if (written || annotations.isEmpty()) {
            return false;
        }
        written = true;
        var filer = processingEnv.getFiler();
        try (Writer source = filer.createSourceFile(IMPL).openWriter();
             Writer service = filer.createResource(StandardLocation.CLASS_OUTPUT, "", "META-INF/services/" + PROVIDER).openWriter()) {
            source.write(SOURCE.formatted(PROVIDER, registry(round, "Entity"), registry(round, "Embeddable")));
            service.write(IMPL + "\n");
        } catch (IOException e) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Cannot write " + IMPL + ": " + e);
        }
        return false;
    }

    /**
     * Map entries of the classes annotated {@code jakarta.persistence.<annotation>}, each to its field metadata.
     */
    private String registry(RoundEnvironment round, String annotation) {
        TypeElement type = processingEnv.getElementUtils().getTypeElement("jakarta.persistence." + annotation);
        if (type == null) {
            return "";
        }
        return round.getElementsAnnotatedWith(type).stream()
                .map(owner -> "\n        Map.entry(%s.class, Map.ofEntries(%s))".formatted(literal(owner.asType()), fields(owner)))
                .collect(Collectors.joining(","));
    }

    /**
     * Map entries of the persistent fields declared by a class: not static, not transient, not {@code @Transient}.
     */
    private String fields(Element owner) {
        return ElementFilter.fieldsIn(owner.getEnclosedElements()).stream()
                .filter(f -> !f.getModifiers().contains(Modifier.STATIC) && !f.getModifiers().contains(Modifier.TRANSIENT))
                .filter(f -> annotation(f, "Transient") == null)
                .map(f -> "\n            Map.entry(\"%s\", %s)".formatted(f.getSimpleName(), metadata(f)))
                .collect(Collectors.joining(","));
    }

    /**
     * The {@code new PersistenceMetadata(...)} expression of one field.
     */
    private String metadata(VariableElement field) {
        var types = processingEnv.getTypeUtils();
        boolean id = annotation(field, "Id") != null || annotation(field, "EmbeddedId") != null;
        TypeMirror type = field.asType();
        String collectionType = null;
        if (type.getKind() == TypeKind.ARRAY) {
            collectionType = "ARRAY";
            type = ((ArrayType) type).getComponentType();
        } else if (type.getKind() == TypeKind.DECLARED) {
            for (String name : List.of("List", "Set", "Map", "Collection")) {
                TypeMirror collection = processingEnv.getElementUtils().getTypeElement("java.util." + name).asType();
                if (types.isAssignable(types.erasure(type), types.erasure(collection))) {
                    // The element type is the last type argument: a Map's value type.
                    List<? extends TypeMirror> arguments = ((DeclaredType) type).getTypeArguments();
                    collectionType = name.toUpperCase();
                    type = arguments.isEmpty()
                            ? processingEnv.getElementUtils().getTypeElement("java.lang.Object").asType()
                            : arguments.get(arguments.size() - 1);
                    break;
                }
            }
        }
        String collection = "Optional.empty()";
        if (collectionType != null) {
            Element element = types.asElement(type);
            String kind = element == null ? "SCALAR"
                    : annotation(element, "Entity") != null ? "ENTITY"
                    : annotation(element, "Embeddable") != null ? "EMBEDDABLE" : "SCALAR";
            collection = "Optional.of(CollectionMetadata.of(CollectionKind.%s, CollectionType.%s)%s%s)".formatted(kind, collectionType,
                    with("withMappedBy", field, "mappedBy", "OneToMany", "ManyToMany"), with("withOrderBy", field, "value", "OrderBy"));
        }
        return "new PersistenceMetadata(%b, %s.class, %s)".formatted(id, literal(type), collection);
    }

    /**
     * A call of {@code method} with the member of the first of {@code annotations} that gives it, or nothing.
     */
    private String with(String method, Element field, String member, String... annotations) {
        for (String annotation : annotations) {
            AnnotationMirror mirror = annotation(field, annotation);
            if (mirror == null) {
                continue;
            }
            for (var value : mirror.getElementValues().entrySet()) {
                if (value.getKey().getSimpleName().contentEquals(member)) {
                    return ".%s(%s)".formatted(method, processingEnv.getElementUtils().getConstantExpression(value.getValue().getValue()));
                }
            }
        }
        return "";
    }

    /**
     * The {@code jakarta.persistence.<name>} annotation of an element, matched by name, or {@code null}.
     */
    private static AnnotationMirror annotation(Element element, String name) {
        return element.getAnnotationMirrors().stream()
                .filter(a -> a.getAnnotationType().toString().equals("jakarta.persistence." + name))
                .findFirst()
                .orElse(null);
    }

    /**
     * The source name of a type's erasure, usable before {@code .class}.
     */
    private String literal(TypeMirror type) {
        return processingEnv.getTypeUtils().erasure(type).toString();
    }
}
