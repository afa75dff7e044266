/*
 * Parses a purchase's JSON for its SKU and developer payload, and keeps the raw text and signature
 * so isSignedBy can check the signature later. Parsing happens at construction, so data that isn't
 * JSON never becomes a Product.
 */
package com.norreren.socialtracker.billing;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * One owned item, read from the store's purchase data (a JSON object), with the store's signature
 * of that data.
 */
public class Product
{
    private final String purchaseData;
    private final String signature;
    private final String sku;
    private final String developerPayload;

    Product(String purchaseData, String signature) throws JSONException
    {
        // The JSON is parsed before any field is set, so a JSONException leaves no half-built
        // object.
        JSONObject json = new JSONObject(purchaseData);
        this.purchaseData = purchaseData;
        this.signature = signature;
        // optString gives an empty string when the key is missing, so sku and payload are never
        // null.
        this.sku = json.optString("productId");
        this.developerPayload = json.optString("developerPayload");
    }

    public String getSku() { return sku; }

    public String getDeveloperPayload() { return developerPayload; }

    /**
     * Whether the signature is the store's SHA1withRSA signature of the purchase data under the
     * given base64 X.509 public key. Any malformed key or signature counts as not verified.
     */
    boolean isSignedBy(String base64PublicKey)
    {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact bytes received. That is why the raw text is kept
            // rather than the JSON rebuilt from the parsed object.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
