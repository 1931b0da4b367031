/*
 * Holds the outcome of one purchase, including status, method, amount, currency, timestamp,
 * scheme, receipts, result details, extra info and the purchase request it answers. Jackson maps
 * it to and from JSON, with the property order fixed by the class annotation. Callers fill an
 * instance through chained fluent methods, while Jackson reads through the annotated setters. The
 * nested PurchaseRequest takes part in equals, hashCode and toString, so comparing or printing a
 * result also compares or prints its request. The class implements three interfaces, so one
 * instance can be used wherever any of those types is expected.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Payment result
 */
@JsonPropertyOrder({
    // Fixes the order in which the fifteen properties are written, starting with uuid and status
    // and ending with the nested request and type.
    PurchaseResult.JSON_PROPERTY_UUID,
    PurchaseResult.JSON_PROPERTY_STATUS,
    PurchaseResult.JSON_PROPERTY_METHOD,
    PurchaseResult.JSON_PROPERTY_TOTAL_AMOUNT,
    PurchaseResult.JSON_PROPERTY_CURRENCY,
    PurchaseResult.JSON_PROPERTY_CURRENCY_FRACTIONS,
    PurchaseResult.JSON_PROPERTY_EPOCH_TIMESTAMP,
    PurchaseResult.JSON_PROPERTY_SCHEME,
    PurchaseResult.JSON_PROPERTY_RECEIPTS,
    PurchaseResult.JSON_PROPERTY_RESULT,
    PurchaseResult.JSON_PROPERTY_VAS_RESULTS,
    PurchaseResult.JSON_PROPERTY_DISPLAY_INFO,
    PurchaseResult.JSON_PROPERTY_EXTRA_DATA,
    PurchaseResult.JSON_PROPERTY_REQUEST,
    PurchaseResult.JSON_PROPERTY_TYPE
})
public final class PurchaseResult implements ReversalResultOriginalResult, PostTransactApplePurchase200Response, PostTransactStoreRequest {
    // Each JSON_PROPERTY constant names the wire property for both the order list and that field's
    // getter and setter annotations.
    public static final String JSON_PROPERTY_UUID = "uuid";
    private UUID uuid;

    public static final String JSON_PROPERTY_STATUS = "status";
    private PurchaseStatus status;

    public static final String JSON_PROPERTY_METHOD = "method";
    private Method method;

    public static final String JSON_PROPERTY_TOTAL_AMOUNT = "totalAmount";
    // totalAmount and currencyFractions are held as separate boxed numbers. Nothing in this class
    // combines them or checks them, and either can be null even though its getter is marked
    // Nonnull.
    private Long totalAmount;

    public static final String JSON_PROPERTY_CURRENCY = "currency";
    private String currency;

    public static final String JSON_PROPERTY_CURRENCY_FRACTIONS = "currencyFractions";
    private Integer currencyFractions;

    public static final String JSON_PROPERTY_EPOCH_TIMESTAMP = "epochTimestamp";
    private Long epochTimestamp;

    public static final String JSON_PROPERTY_SCHEME = "scheme";
    private Scheme scheme;

    public static final String JSON_PROPERTY_RECEIPTS = "receipts";
    private Receipts receipts;

    public static final String JSON_PROPERTY_RESULT = "result";
    private ResultData result;

    public static final String JSON_PROPERTY_VAS_RESULTS = "vasResults";
    // Each entry of vasResults is its own string-to-string map. The list starts null until set or
    // until addVasResultsItem creates it.
    private List<Map<String, String>> vasResults;

    public static final String JSON_PROPERTY_DISPLAY_INFO = "displayInfo";
    private DisplayInfo displayInfo;

    public static final String JSON_PROPERTY_EXTRA_DATA = "extraData";
    // Starts as an empty HashMap, so getExtraData is non-null on a fresh result unless null is set
    // explicitly.
    private Map<String, AuxValue> extraData = new HashMap<>();

    public static final String JSON_PROPERTY_REQUEST = "request";
    // The nested request is stored by reference. Its own nulls, lazy collections and equality
    // rules apply inside this result.
    private PurchaseRequest request;

    public static final String JSON_PROPERTY_TYPE = "type";
    private TransactionType type;

    // Jackson needs this no-argument constructor to create an instance before calling setters.
    public PurchaseResult() {
    }

    // Creates the list on first use and appends in call order, so two calls give a two-element
    // list. The list stores each map reference as given, without copying it.
    public PurchaseResult addVasResultsItem(Map<String, String> vasResultsItem) {
        if (this.vasResults == null) {
            this.vasResults = new ArrayList<>();
        }
        this.vasResults.add(vasResultsItem);
        return this;
    }

    public PurchaseResult currency(String currency) {
        this.currency = currency;
        return this;
    }

    public PurchaseResult currencyFractions(Integer currencyFractions) {
        this.currencyFractions = currencyFractions;
        return this;
    }

    public PurchaseResult displayInfo(DisplayInfo displayInfo) {
        this.displayInfo = displayInfo;
        return this;
    }

    public PurchaseResult epochTimestamp(Long epochTimestamp) {
        this.epochTimestamp = epochTimestamp;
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
        // Only objects of exactly this class can match; an instanceof test would also accept
        // subtypes.
        if (PurchaseResult.class != o.getClass()) {
            return false;
        }
        PurchaseResult purchaseResult = (PurchaseResult) o;
        // Compares all fields with Objects.equals, stopping at the first difference. This includes
        // request, so two results that differ only in their nested request are unequal.
        return 
            Objects.equals(this.uuid, purchaseResult.uuid) &&
            Objects.equals(this.status, purchaseResult.status) &&
            Objects.equals(this.method, purchaseResult.method) &&
            Objects.equals(this.totalAmount, purchaseResult.totalAmount) &&
            Objects.equals(this.currency, purchaseResult.currency) &&
            Objects.equals(this.currencyFractions, purchaseResult.currencyFractions) &&
            Objects.equals(this.epochTimestamp, purchaseResult.epochTimestamp) &&
            Objects.equals(this.scheme, purchaseResult.scheme) &&
            Objects.equals(this.receipts, purchaseResult.receipts) &&
            Objects.equals(this.result, purchaseResult.result) &&
            Objects.equals(this.vasResults, purchaseResult.vasResults) &&
            Objects.equals(this.displayInfo, purchaseResult.displayInfo) &&
            Objects.equals(this.extraData, purchaseResult.extraData) &&
            Objects.equals(this.request, purchaseResult.request) &&
            Objects.equals(this.type, purchaseResult.type);
    }

    public PurchaseResult extraData(Map<String, AuxValue> extraData) {
        this.extraData = extraData;
        return this;
    }

    /**
     * Total amount currency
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
     * Currency digits to decimal (fractions) represented
     *
     * @return currencyFractions
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY_FRACTIONS)
    @Nonnull
    public Integer getCurrencyFractions() {
        return currencyFractions;
    }

    // displayInfo uses ALWAYS inclusion, so an unset value is written as a JSON null rather than
    // left out. The same applies to request, result, status and the other ALWAYS-marked fields.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_DISPLAY_INFO)
    @Nonnull
    public DisplayInfo getDisplayInfo() {
        return displayInfo;
    }

    /**
     * Epoch timestamp
     *
     * @return epochTimestamp
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_EPOCH_TIMESTAMP)
    @Nonnull
    public Long getEpochTimestamp() {
        return epochTimestamp;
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

    /**
     * Payment method
     *
     * @return method
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_METHOD)
    @Nonnull
    public Method getMethod() {
        return method;
    }

    /**
     * Printable receipts
     *
     * @return receipts
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_RECEIPTS)
    @Nullable
    public Receipts getReceipts() {
        return receipts;
    }

    // Returns the nested request object itself, so changes made through it alter this result's
    // equality and hash.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_REQUEST)
    @Nonnull
    public PurchaseRequest getRequest() {
        return request;
    }

    /**
     * Result with details
     *
     * @return result
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_RESULT)
    @Nonnull
    public ResultData getResult() {
        return result;
    }

    /**
     * Applied scheme
     *
     * @return scheme
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_SCHEME)
    @Nullable
    public Scheme getScheme() {
        return scheme;
    }

    /**
     * Purchase status
     *
     * @return status
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_STATUS)
    @Nonnull
    public PurchaseStatus getStatus() {
        return status;
    }

    /**
     * Total amount
     *
     * @return totalAmount
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TOTAL_AMOUNT)
    @Nonnull
    public Long getTotalAmount() {
        return totalAmount;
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

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_UUID)
    @Nonnull
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Additional info on processed VAS item(s)
     *
     * @return vasResults
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_VAS_RESULTS)
    @Nullable
    public List<Map<String, String>> getVasResults() {
        return vasResults;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, including the nested request's own hash.
        // Changing the request after this result is stored in a hashed collection leaves the entry
        // unreachable.
        return Objects.hash(uuid, status, method, totalAmount, currency, currencyFractions, epochTimestamp, scheme, receipts, result, vasResults, displayInfo, extraData, request, type);
    }

    public PurchaseResult method(Method method) {
        this.method = method;
        return this;
    }

    // Recreates the map if it was set to null. On the default HashMap a repeated key replaces the
    // earlier value, so the map holds one entry per key.
    public PurchaseResult putExtraDataItem(String key, AuxValue extraDataItem) {
        if (this.extraData == null) {
            this.extraData = new HashMap<>();
        }
        this.extraData.put(key, extraDataItem);
        return this;
    }

    public PurchaseResult receipts(Receipts receipts) {
        this.receipts = receipts;
        return this;
    }

    // Stores the caller's PurchaseRequest reference, not a copy. Edits the caller later makes to
    // that request show up here and change this result's hashCode.
    public PurchaseResult request(PurchaseRequest request) {
        this.request = request;
        return this;
    }

    public PurchaseResult result(ResultData result) {
        this.result = result;
        return this;
    }

    public PurchaseResult scheme(Scheme scheme) {
        this.scheme = scheme;
        return this;
    }

    /**
     * Total amount currency
     *
     * @param currency
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY)
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Currency digits to decimal (fractions) represented
     *
     * @param currencyFractions
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY_FRACTIONS)
    public void setCurrencyFractions(Integer currencyFractions) {
        this.currencyFractions = currencyFractions;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_DISPLAY_INFO)
    public void setDisplayInfo(DisplayInfo displayInfo) {
        this.displayInfo = displayInfo;
    }

    /**
     * Epoch timestamp
     *
     * @param epochTimestamp
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_EPOCH_TIMESTAMP)
    public void setEpochTimestamp(Long epochTimestamp) {
        this.epochTimestamp = epochTimestamp;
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

    /**
     * Payment method
     *
     * @param method
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_METHOD)
    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * Printable receipts
     *
     * @param receipts
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_RECEIPTS)
    public void setReceipts(Receipts receipts) {
        this.receipts = receipts;
    }

    // Jackson binds the "request" property through this setter, building a PurchaseRequest from
    // the nested JSON object.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_REQUEST)
    public void setRequest(PurchaseRequest request) {
        this.request = request;
    }

    /**
     * Result with details
     *
     * @param result
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_RESULT)
    public void setResult(ResultData result) {
        this.result = result;
    }

    /**
     * Applied scheme
     *
     * @param scheme
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_SCHEME)
    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    /**
     * Purchase status
     *
     * @param status
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_STATUS)
    public void setStatus(PurchaseStatus status) {
        this.status = status;
    }

    /**
     * Total amount
     *
     * @param totalAmount
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TOTAL_AMOUNT)
    public void setTotalAmount(Long totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Sets the value of field type to type.
     */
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

    /**
     * Additional info on processed VAS item(s)
     *
     * @param vasResults
     */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_VAS_RESULTS)
    public void setVasResults(List<Map<String, String>> vasResults) {
        this.vasResults = vasResults;
    }

    public PurchaseResult status(PurchaseStatus status) {
        this.status = status;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints one labeled line per field in the same order as the JSON property list.
        sb.append("class PurchaseResult {\n");
        sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
        sb.append("    status: ").append(toIndentedString(status)).append("\n");
        sb.append("    method: ").append(toIndentedString(method)).append("\n");
        sb.append("    totalAmount: ").append(toIndentedString(totalAmount)).append("\n");
        sb.append("    currency: ").append(toIndentedString(currency)).append("\n");
        sb.append("    currencyFractions: ").append(toIndentedString(currencyFractions)).append("\n");
        sb.append("    epochTimestamp: ").append(toIndentedString(epochTimestamp)).append("\n");
        sb.append("    scheme: ").append(toIndentedString(scheme)).append("\n");
        sb.append("    receipts: ").append(toIndentedString(receipts)).append("\n");
        sb.append("    result: ").append(toIndentedString(result)).append("\n");
        sb.append("    vasResults: ").append(toIndentedString(vasResults)).append("\n");
        sb.append("    displayInfo: ").append(toIndentedString(displayInfo)).append("\n");
        sb.append("    extraData: ").append(toIndentedString(extraData)).append("\n");
        // The nested request's own multi-line text is indented one more level here by
        // toIndentedString.
        sb.append("    request: ").append(toIndentedString(request)).append("\n");
        sb.append("    type: ").append(toIndentedString(type)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    public PurchaseResult totalAmount(Long totalAmount) {
        this.totalAmount = totalAmount;
        return this;
    }

    public PurchaseResult type(TransactionType type) {
        this.type = type;
        return this;
    }

    public PurchaseResult uuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    public PurchaseResult vasResults(List<Map<String, String>> vasResults) {
        this.vasResults = vasResults;
        return this;
    }

    // Turns null into the text "null" and indents every newline by four spaces. For example, the
    // nested request printing "class PurchaseRequest {\n    uuid: x\n}" becomes "class
    // PurchaseRequest {\n        uuid: x\n    }", so its fields sit at eight spaces and its
    // closing brace at four.
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
