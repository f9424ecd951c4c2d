/*
 * Declares a small entity graph (Product to Seller to Country, with an embedded contact and a
 * composite country key) and has main print what the registry reports about it: path types, id
 * fields, one field's metadata, registration checks and a failed lookup. main only reads metadata
 * generated when these classes were compiled.
 */
package example;

import io.github.dornevo.jpametamodel.PersistenceRegistry;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.util.List;

/**
 * Prints what the registry knows of the classes below, compiled with the metadata processor.
 */
public class Example
{
    @Entity
    public static class Product {
        @Id Long id;
        @ManyToOne Seller seller;
    }

    @Entity
    public static class Seller {
        @Id Long id;
        @Embedded ContactInfo contactInfo;
        @ManyToOne Country country;
        /**
         * mappedBy appears as the collection's mappedBy value in the metadata printed for
         * products.
         */
        @OneToMany(mappedBy = "seller") List<Product> products;
    }

    @Embeddable
    public static class ContactInfo {
        String phone;
    }

    @Entity
    public static class Country {
        /**
         * getIdFields expands this embedded id into the embeddable's own fields, iso and numeric,
         * rather than returning code.
         */
        @EmbeddedId CountryCode code;
        String label;
    }

    @Embeddable
    public static class CountryCode {
        String iso;
        int numeric;
    }

    /**
     * Runs the example.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        // The path resolves seller to Seller, country to Country and ends at label, so the printed
        // type is String.
        System.out.println("Product seller.country.label: " + PersistenceRegistry.getFieldType(Product.class, "seller.country.label"));
        System.out.println("Product seller.contactInfo.phone: " + PersistenceRegistry.getFieldType(Product.class, "seller.contactInfo.phone"));
        // products is a List<Product>, so the path steps through its element type Product before
        // seller, giving Seller.
        System.out.println("Seller products.seller: " + PersistenceRegistry.getFieldType(Seller.class, "products.seller"));
        System.out.println("Product id fields: " + PersistenceRegistry.getIdFields(Product.class));
        System.out.println("Country id fields: " + PersistenceRegistry.getIdFields(Country.class));
        // Prints a non-id record with related type Product and collection metadata of kind ENTITY,
        // type LIST and mappedBy "seller".
        System.out.println("Seller products: " + PersistenceRegistry.getFieldMetadata(Seller.class, "products"));
        System.out.println("Seller is an entity: " + PersistenceRegistry.isEntityRegistered(Seller.class));
        System.out.println("ContactInfo is an embeddable: " + PersistenceRegistry.isEmbeddableRegistered(ContactInfo.class));
        // Only @Entity classes count, so the embeddables here add nothing to Product, Seller and
        // Country.
        System.out.println("Registered entities: " + PersistenceRegistry.getRegisteredEntityCount());
        try {
            // Seller declares no email field, so this throws with a message naming the field, the
            // class and the full path.
            PersistenceRegistry.getFieldType(Product.class, "seller.email");
        } catch (IllegalArgumentException e) {
            System.out.println("Product seller.email: " + e.getMessage());
        }
    }
}
