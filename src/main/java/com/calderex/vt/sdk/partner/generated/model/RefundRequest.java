/*
 * Carries the fields of a refund request as a mutable Jackson bean that serves as both a
 * PaymentRequest and a TransactionRequestPayload, and overrides getType declared by one of them.
 * Values come in through chained setters that return this instance, through plain setters used
 * when reading JSON, or through two item helpers that grow the method list and the extra-data map
 * one entry at a time. Output writes uuid, amount, vat, currency and type even when they are null.
 * equals, hashCode and toString each cover the same nine fields in the same order.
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
 * Output starts with uuid and ends with type; input is matched by name, so this list does not
 * affect reading.
 */
@JsonPropertyOrder({
  RefundRequest.JSON_PROPERTY_UUID,
  RefundRequest.JSON_PROPERTY_METHOD,
  RefundRequest.JSON_PROPERTY_AMOUNT,
  RefundRequest.JSON_PROPERTY_VAT,
  RefundRequest.JSON_PROPERTY_CURRENCY,
  RefundRequest.JSON_PROPERTY_REQUESTED_SCHEME,
  RefundRequest.JSON_PROPERTY_ALLOWED_METHODS,
  RefundRequest.JSON_PROPERTY_EXTRA_DATA,
  RefundRequest.JSON_PROPERTY_TYPE
})
public final class RefundRequest implements PaymentRequest, TransactionRequestPayload {
    public static final String JSON_PROPERTY_ALLOWED_METHODS = "allowedMethods";

    public static final String JSON_PROPERTY_AMOUNT = "amount";

    public static final String JSON_PROPERTY_CURRENCY = "currency";

    public static final String JSON_PROPERTY_EXTRA_DATA = "extraData";

    public static final String JSON_PROPERTY_METHOD = "method";

    public static final String JSON_PROPERTY_REQUESTED_SCHEME = "requestedScheme";

    public static final String JSON_PROPERTY_TYPE = "type";

    public static final String JSON_PROPERTY_UUID = "uuid";

    public static final String JSON_PROPERTY_VAT = "vat";

    // Unlike extraData this starts null, so a new request has no list until addAllowedMethodsItem
    // creates one or a list is set.
    private List<Method> allowedMethods;

    private Long amount;

    private String currency;

    // Starts as an empty map, so a new request is not equal to one whose extraData was set to
    // null, because an empty map never equals null.
    private Map<String, AuxValue> extraData = new HashMap<>();

    private Method method;

    private Scheme requestedScheme;

    private TransactionType type;

    private UUID uuid;

    private Long vat;

    public RefundRequest() {}

    // Creates an ArrayList on first use and then appends, keeping duplicates and order. If a list
    // was set through allowedMethods or setAllowedMethods, items go into that same list object, so
    // it must support add.
    public RefundRequest addAllowedMethodsItem(Method allowedMethodsItem) {
        if (this.allowedMethods == null) {
            this.allowedMethods = new ArrayList<>();
        }
        this.allowedMethods.add(allowedMethodsItem);
        return this;
    }

    // Stores the given reference as is, so later changes to that list show up in this request;
    // null clears it.
    public RefundRequest allowedMethods(List<Method> allowedMethods) {
        this.allowedMethods = allowedMethods;
        return this;
    }

    public RefundRequest amount(Long amount) {
        this.amount = amount;
        return this;
    }

    public RefundRequest currency(String currency) {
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
        // Differing classes pass through the empty branch to the final return false.
        if (getClass() != o.getClass());
        else {
            RefundRequest refundRequest = (RefundRequest) o;
            // The first mismatch drops to return false, and null matches only null. allowedMethods
            // must match element by element in order, while extraData compares as a map and
            // ignores key order.
            if (Objects.equals(uuid, refundRequest.uuid)) {
                if (Objects.equals(method, refundRequest.method)) {
                    if (Objects.equals(amount, refundRequest.amount)) {
                        if (Objects.equals(vat, refundRequest.vat)) {
                            if (Objects.equals(currency, refundRequest.currency)) {
                                if (Objects.equals(requestedScheme, refundRequest.requestedScheme)) {
                                    if (Objects.equals(allowedMethods, refundRequest.allowedMethods)) {
                                        if (Objects.equals(extraData, refundRequest.extraData)) {
                                            return Objects.equals(type, refundRequest.type);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    // Replaces the whole map with the given reference and drops entries added earlier;
    // putExtraDataItem then writes into this map.
    public RefundRequest extraData(Map<String, AuxValue> extraData) {
        this.extraData = extraData;
        return this;
    }

    /** Get allowedMethods
    * @return allowedMethods
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_ALLOWED_METHODS)
    @Nullable
    public List<Method> getAllowedMethods() {
        return allowedMethods;
    }

    /** Get amount
    * @return amount
    */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AMOUNT)
    @Nonnull
    public Long getAmount() {
        return amount;
    }

    /** Get currency
    * @return currency
    */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY)
    @Nonnull
    public String getCurrency() {
        return currency;
    }

    /** Get extraData
    * @return extraData
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_EXTRA_DATA)
    @Nullable
    public Map<String, AuxValue> getExtraData() {
        return extraData;
    }

    /** Get method
    * @return method
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_METHOD)
    @Nullable
    public Method getMethod() {
        return method;
    }

    /** Get requestedScheme
    * @return requestedScheme
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_REQUESTED_SCHEME)
    @Nullable
    public Scheme getRequestedScheme() {
        return requestedScheme;
    }

    /** Get type
    * @return type
    */
    @Override
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TYPE)
    @Nonnull
    public TransactionType getType() {
        return type;
    }

    /** Get uuid
    * @return uuid
    */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_UUID)
    @Nonnull
    public UUID getUuid() {
        return uuid;
    }

    /** Get vat
    * @return vat
    */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_VAT)
    @Nonnull
    public Long getVat() {
        return vat;
    }

    // Hashes the same nine fields that equals checks, so two new requests with only the same uuid
    // set both hash an empty extraData map and nulls elsewhere, and get the same value.
    @Override
    public int hashCode() {
        return Objects.hash(
                uuid,
                method,
                amount,
                vat,
                currency,
                requestedScheme,
                allowedMethods,
                extraData,
                type);
    }

    public RefundRequest method(Method method) {
        this.method = method;
        return this;
    }

    // A HashMap is created only if extraData was set to null. A repeated key replaces the earlier
    // value, so putting "k" with a and then "k" with b leaves one entry holding b.
    public RefundRequest putExtraDataItem(String key, AuxValue extraDataItem) {
        if (this.extraData == null) {
            this.extraData = new HashMap<>();
        }
        this.extraData.put(key, extraDataItem);
        return this;
    }

    public RefundRequest requestedScheme(Scheme requestedScheme) {
        this.requestedScheme = requestedScheme;
        return this;
    }

    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_ALLOWED_METHODS)
    public void setAllowedMethods(List<Method> allowedMethods) {
        this.allowedMethods = allowedMethods;
    }

    // ALWAYS inclusion writes "amount": null when unset, as for uuid, vat, currency and type; the
    // USE_DEFAULTS fields follow the mapper's own inclusion setting.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AMOUNT)
    public void setAmount(Long amount) {
        this.amount = amount;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY)
    public void setCurrency(String currency) {
        this.currency = currency;
    }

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

    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_REQUESTED_SCHEME)
    public void setRequestedScheme(Scheme requestedScheme) {
        this.requestedScheme = requestedScheme;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TYPE)
    public void setType(TransactionType type) {
        this.type = type;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_UUID)
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_VAT)
    public void setVat(Long vat) {
        this.vat = vat;
    }

    @Override
    public String toString() {
        return "class RefundRequest {\n"
                + "    uuid: "
                + toIndentedString(uuid)
                + "\n"
                + "    method: "
                + toIndentedString(method)
                + "\n"
                + "    amount: "
                + toIndentedString(amount)
                + "\n"
                + "    vat: "
                + toIndentedString(vat)
                + "\n"
                + "    currency: "
                + toIndentedString(currency)
                + "\n"
                + "    requestedScheme: "
                + toIndentedString(requestedScheme)
                + "\n"
                + "    allowedMethods: "
                + toIndentedString(allowedMethods)
                + "\n"
                + "    extraData: "
                + toIndentedString(extraData)
                + "\n"
                + "    type: "
                + toIndentedString(type)
                + "\n"
                + "}";
    }

    public RefundRequest type(TransactionType type) {
        this.type = type;
        return this;
    }

    public RefundRequest uuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    public RefundRequest vat(Long vat) {
        this.vat = vat;
        return this;
    }

    // Null prints as "null"; otherwise four spaces follow each newline, so nested multi-line
    // values stay indented under their field name.
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
