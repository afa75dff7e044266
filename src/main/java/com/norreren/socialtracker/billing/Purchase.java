/*
 * Maps SKUs to owned products and answers lookups by SKU. BillingHelper fills it during an
 * inventory query.
 */
package com.norreren.socialtracker.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the account owns, by SKU. Only products whose signature verified are added.
 */
public class Purchase
{
    private final Map<String, Product> products = new HashMap<>();

    /**
     * A second product with the same SKU replaces the first.
     */
    void add(Product product) { products.put(product.getSku(), product); }

    /** The owned product, or null when the SKU isn't owned. */
    public Product getProduct(String sku) { return products.get(sku); }
}
