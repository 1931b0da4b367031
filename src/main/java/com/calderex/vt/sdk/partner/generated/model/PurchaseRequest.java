/*
 * Holds one purchase request and maps it to and from JSON through Jackson. The wire names live in
 * constants, and the class annotation fixes the order in which properties are written. Callers can
 * fill an instance by chaining the fluent methods, each of which assigns one field and returns the
 * same object. Jackson instead reads through the annotated bean setters. The allowed-methods list
 * and the extra-data map can also be grown one entry at a time. equals, hashCode and toString all
 * cover the same nine fields, and nothing is validated on the way in or out.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import payment.PaymentRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Payment request
 */
@JsonPropertyOrder({
    // Written JSON lists the properties in this order whatever order the getters are declared in.
    // Changing the order alters the output text but not equality.
    PurchaseRequest.JSON_PROPERTY_UUID,
    PurchaseRequest.JSON_PROPERTY_METHOD,
    PurchaseRequest.JSON_PROPERTY_AMOUNT,
    PurchaseRequest.JSON_PROPERTY_VAT,
    PurchaseRequest.JSON_PROPERTY_CURRENCY,
    PurchaseRequest.JSON_PROPERTY_REQUESTED_SCHEME,
    PurchaseRequest.JSON_PROPERTY_ALLOWED_METHODS,
    PurchaseRequest.JSON_PROPERTY_EXTRA_DATA,
    PurchaseRequest.JSON_PROPERTY_TYPE
})
public final class PurchaseRequest implements PaymentRequest, TransactionRequestPayload {
    // Each JSON_PROPERTY constant is used both in the order list and on the matching getter and
    // setter annotations, so renaming a wire name here renames it everywhere in the class.
    public static final String JSON_PROPERTY_UUID = "uuid";
    private UUID uuid;

    public static final String JSON_PROPERTY_METHOD = "method";
    private Method method;

    public static final String JSON_PROPERTY_AMOUNT = "amount";
    // amount and vat are boxed Long and start null. Unboxing an unset getAmount() or getVat() into
    // a long throws NullPointerException, because the Nonnull mark on the getter is only an
    // annotation.
    private Long amount;

    public static final String JSON_PROPERTY_VAT = "vat";
    private Long vat;

    public static final String JSON_PROPERTY_CURRENCY = "currency";
    private String currency;

    public static final String JSON_PROPERTY_REQUESTED_SCHEME = "requestedScheme";
    private Scheme requestedScheme;

    public static final String JSON_PROPERTY_ALLOWED_METHODS = "allowedMethods";
    // Unlike extraData, this list starts null. Its USE_DEFAULTS inclusion leaves it to the
    // mapper's own settings whether a null list is written.
    private List<Method> allowedMethods;

    public static final String JSON_PROPERTY_EXTRA_DATA = "extraData";
    // Starts as an empty HashMap, so getExtraData on a fresh request returns an empty map rather
    // than null. It becomes null only if null is passed to setExtraData or extraData.
    private Map<String, AuxValue> extraData = new HashMap<>();

    public static final String JSON_PROPERTY_TYPE = "type";
    private TransactionType type;

    // The no-argument constructor is needed by Jackson to create an instance before it calls the
    // setters, and by callers who then chain the fluent methods.
    public PurchaseRequest() {
    }

    // Creates the list on first use, so two calls on a new request leave a list of two methods in
    // call order. If the list came from allowedMethods(...) and cannot be changed, add throws
    // UnsupportedOperationException.
    public PurchaseRequest addAllowedMethodsItem(Method allowedMethodsItem) {
        if (this.allowedMethods == null) {
            this.allowedMethods = new ArrayList<>();
        }
        this.allowedMethods.add(allowedMethodsItem);
        return this;
    }

    // Stores the caller's list reference itself, not a copy, so later changes to that list show
    // through getAllowedMethods and change equals and hashCode.
    public PurchaseRequest allowedMethods(List<Method> allowedMethods) {
        this.allowedMethods = allowedMethods;
        return this;
    }

    public PurchaseRequest amount(Long amount) {
        this.amount = amount;
        return this;
    }

    public PurchaseRequest currency(String currency) {
        this.currency = currency;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Requires the exact runtime class rather than an instanceof test, so only PurchaseRequest
        // objects can compare equal.
        if (PurchaseRequest.class != o.getClass()) {
            return false;
        }
        PurchaseRequest purchaseRequest = (PurchaseRequest) o;
        // Objects.equals treats two nulls as equal. List comparison depends on element order,
        // while map comparison ignores key order.
        return 
            Objects.equals(this.uuid, purchaseRequest.uuid) &&
            Objects.equals(this.method, purchaseRequest.method) &&
            Objects.equals(this.amount, purchaseRequest.amount) &&
            Objects.equals(this.vat, purchaseRequest.vat) &&
            Objects.equals(this.currency, purchaseRequest.currency) &&
            Objects.equals(this.requestedScheme, purchaseRequest.requestedScheme) &&
            Objects.equals(this.allowedMethods, purchaseRequest.allowedMethods) &&
            Objects.equals(this.extraData, purchaseRequest.extraData) &&
            Objects.equals(this.type, purchaseRequest.type);
    }

    public PurchaseRequest extraData(Map<String, AuxValue> extraData) {
        this.extraData = extraData;
        return this;
    }

    /**
     * List of allowed methods.
     *
     * @return allowedMethods
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_ALLOWED_METHODS)
    @Nullable
    public List<Method> getAllowedMethods() {
        return allowedMethods;
    }

    // ALWAYS inclusion means an unset amount is still written, as a JSON null, instead of being
    // left out. The same holds for uuid, vat, currency and type.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AMOUNT)
    @Nonnull
    public Long getAmount() {
        return amount;
    }

    /**
     * Amount currency
     *
     * @return currency
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY)
    @Nonnull
    public String getCurrency() {
        return currency;
    }

    /**
     * Aux info map
     *
     * @return extraData
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_EXTRA_DATA)
    @Nullable
    public Map<String, AuxValue> getExtraData() {
        return extraData;
    }

    // Unlike most fields, method is marked Nullable and follows the mapper's default inclusion.
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_METHOD)
    @Nullable
    public Method getMethod() {
        return method;
    }

    /**
     * Requested transaction scheme.
     *
     * @return requestedScheme
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_REQUESTED_SCHEME)
    @Nullable
    public Scheme getRequestedScheme() {
        return requestedScheme;
    }

    /**
     * Returns the type
     */
    @Override
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TYPE)
    @Nonnull
    public TransactionType getType() {
        return type;
    }

    /**
     * Request UUID
     *
     * @return uuid
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_UUID)
    @Nonnull
    public UUID getUuid() {
        return uuid;
    }

    /**
     * VAT amount
     *
     * @return vat
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_VAT)
    @Nonnull
    public Long getVat() {
        return vat;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. Changing any field after the request is
        // stored in a HashSet or used as a HashMap key changes its hash, and the entry can no
        // longer be found.
        return Objects.hash(uuid, method, amount, vat, currency, requestedScheme, allowedMethods, extraData, type);
    }

    public PurchaseRequest method(Method method) {
        this.method = method;
        return this;
    }

    // Recreates the map if it was set to null. On a HashMap, putting the same key twice keeps only
    // the second value, so putExtraDataItem("k", a) then ("k", b) leaves one entry holding b.
    public PurchaseRequest putExtraDataItem(String key, AuxValue extraDataItem) {
        if (this.extraData == null) {
            this.extraData = new HashMap<>();
        }
        this.extraData.put(key, extraDataItem);
        return this;
    }

    public PurchaseRequest requestedScheme(Scheme requestedScheme) {
        this.requestedScheme = requestedScheme;
        return this;
    }

    /**
     * List of allowed methods.
     *
     * @param allowedMethods
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_ALLOWED_METHODS)
    public void setAllowedMethods(List<Method> allowedMethods) {
        this.allowedMethods = allowedMethods;
    }

    // The JsonProperty mark on each setter is what Jackson uses to bind the named JSON property to
    // this field when reading.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AMOUNT)
    public void setAmount(Long amount) {
        this.amount = amount;
    }

    /**
     * Amount currency
     *
     * @param currency
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY)
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Aux info map
     *
     * @param extraData
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_EXTRA_DATA)
    public void setExtraData(Map<String, AuxValue> extraData) {
        this.extraData = extraData;
    }

    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_METHOD)
    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * Requested transaction scheme.
     *
     * @param requestedScheme
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_REQUESTED_SCHEME)
    public void setRequestedScheme(Scheme requestedScheme) {
        this.requestedScheme = requestedScheme;
    }

    /**
     * Sets the value of field type to type.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TYPE)
    public void setType(TransactionType type) {
        this.type = type;
    }

    /**
     * Request UUID
     *
     * @param uuid
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_UUID)
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * VAT amount
     *
     * @param vat
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_VAT)
    public void setVat(Long vat) {
        this.vat = vat;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump with one field per line under a four-space indent. Nested
        // values pass through toIndentedString so their own lines line up under this block.
        StringBuilder sb = new StringBuilder();
        sb.append("class PurchaseRequest {\n");
        sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
        sb.append("    method: ").append(toIndentedString(method)).append("\n");
        sb.append("    amount: ").append(toIndentedString(amount)).append("\n");
        sb.append("    vat: ").append(toIndentedString(vat)).append("\n");
        sb.append("    currency: ").append(toIndentedString(currency)).append("\n");
        sb.append("    requestedScheme: ").append(toIndentedString(requestedScheme)).append("\n");
        sb.append("    allowedMethods: ").append(toIndentedString(allowedMethods)).append("\n");
        sb.append("    extraData: ").append(toIndentedString(extraData)).append("\n");
        sb.append("    type: ").append(toIndentedString(type)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    public PurchaseRequest type(TransactionType type) {
        this.type = type;
        return this;
    }

    public PurchaseRequest uuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    public PurchaseRequest vat(Long vat) {
        this.vat = vat;
        return this;
    }

    // A null value prints as the text "null". For any other value every newline gains four spaces,
    // so "a\nb" becomes "a\n    b". The first line stays flush because it follows the field label
    // on the same line.
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
