/*
 * Holds the outcome of a refund as a mutable Jackson-mapped record of fifteen fields. The record
 * is filled either through chainable methods that return this or through void setters, and read
 * back through annotated getters. When reading JSON, Jackson uses the no-argument constructor and
 * then the setters; when writing JSON, it uses the getters in the order fixed by the property
 * list. The two collection fields can also grow one entry at a time, creating their container on
 * first use. equals, hashCode and toString all cover the same fifteen fields, so two records built
 * by different paths compare equal whenever every field matches.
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
 * Fixes the order of keys in written JSON to this list rather than to field or method order, so
 * uuid is always written first and type last.
 */
@JsonPropertyOrder({
  "uuid",
  "status",
  "method",
  "totalAmount",
  "currency",
  "currencyFractions",
  "epochTimestamp",
  "scheme",
  "receipts",
  "result",
  "vasResults",
  "displayInfo",
  "extraData",
  "request",
  "type"
})
public final class RefundResult implements ReversalResultOriginalResult, PostTransactApplePurchase200Response,
    PostTransactStoreRequest {
  // Each key constant is reused by the @JsonProperty on both the getter and the setter, so
  // changing a key in one place keeps reading and writing in step.
  public static final String JSON_PROPERTY_CURRENCY = "currency";
  private String currency;

  public static final String JSON_PROPERTY_CURRENCY_FRACTIONS = "currencyFractions";
  private Integer currencyFractions;

  public static final String JSON_PROPERTY_DISPLAY_INFO = "displayInfo";
  private DisplayInfo displayInfo;

  public static final String JSON_PROPERTY_EPOCH_TIMESTAMP = "epochTimestamp";
  private Long epochTimestamp;

  public static final String JSON_PROPERTY_EXTRA_DATA = "extraData";
  // Starts as an empty map so putExtraDataItem can add entries straight away; unlike vasResults it
  // is not null on a fresh instance, though extraData or setExtraData may still set it to null.
  private Map<String, AuxValue> extraData = new HashMap<>();

  public static final String JSON_PROPERTY_METHOD = "method";
  private Method method;

  public static final String JSON_PROPERTY_RECEIPTS = "receipts";
  private Receipts receipts;

  public static final String JSON_PROPERTY_REQUEST = "request";
  private RefundRequest request;

  public static final String JSON_PROPERTY_RESULT = "result";
  private ResultData result;

  public static final String JSON_PROPERTY_SCHEME = "scheme";
  private Scheme scheme;

  public static final String JSON_PROPERTY_STATUS = "status";
  private RefundStatus status;

  public static final String JSON_PROPERTY_TOTAL_AMOUNT = "totalAmount";
  private Long totalAmount;

  public static final String JSON_PROPERTY_TYPE = "type";
  private TransactionType type;

  public static final String JSON_PROPERTY_UUID = "uuid";
  private UUID uuid;

  public static final String JSON_PROPERTY_VAS_RESULTS = "vasResults";
  // Stays null until addVasResultsItem, vasResults or setVasResults supplies a list, so readers
  // must allow for null as well as for an empty list.
  private List<Map<String, String>> vasResults;

  // Jackson needs this no-argument constructor to create the instance before calling the setters
  // while reading JSON.
  public RefundResult() {}

  // Creates an ArrayList on the first call and then appends; the given map itself is stored in the
  // list, so later changes the caller makes to it show up in this result.
  public final RefundResult addVasResultsItem(Map<String, String> vasResultsItem) {
    if (this.vasResults == null) {
      this.vasResults = new ArrayList<>();
    }
    this.vasResults.add(vasResultsItem);
    return this;
  }

  // Chainable setters such as this one assign the field and return this, so a result can be built
  // as new RefundResult().uuid(u).status(s) and so on; they do no checks, so null is accepted.
  public final RefundResult currency(String currency) {
    this.currency = currency;
    return this;
  }

  public final RefundResult currencyFractions(Integer currencyFractions) {
    this.currencyFractions = currencyFractions;
    return this;
  }

  public final RefundResult displayInfo(DisplayInfo displayInfo) {
    this.displayInfo = displayInfo;
    return this;
  }

  public final RefundResult epochTimestamp(Long epochTimestamp) {
    this.epochTimestamp = epochTimestamp;
    return this;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because the class is final and the check uses getClass, only another RefundResult can ever
    // match; a null argument returns false before the cast is reached.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RefundResult refundResult = (RefundResult) o;
    // Objects.equals treats two nulls as equal, so two fresh instances compare equal; the list and
    // map fields are compared by their equals methods, not by identity.
    return Objects.equals(this.uuid, refundResult.uuid)
        && Objects.equals(this.status, refundResult.status)
        && Objects.equals(this.method, refundResult.method)
        && Objects.equals(this.totalAmount, refundResult.totalAmount)
        && Objects.equals(this.currency, refundResult.currency)
        && Objects.equals(this.currencyFractions, refundResult.currencyFractions)
        && Objects.equals(this.epochTimestamp, refundResult.epochTimestamp)
        && Objects.equals(this.scheme, refundResult.scheme)
        && Objects.equals(this.receipts, refundResult.receipts)
        && Objects.equals(this.result, refundResult.result)
        && Objects.equals(this.vasResults, refundResult.vasResults)
        && Objects.equals(this.displayInfo, refundResult.displayInfo)
        && Objects.equals(this.extraData, refundResult.extraData)
        && Objects.equals(this.request, refundResult.request)
        && Objects.equals(this.type, refundResult.type);
  }

  public final RefundResult extraData(Map<String, AuxValue> extraData) {
    this.extraData = extraData;
    return this;
  }

  /**
   * Get currency
   *
   * @return currency
   */
  @JsonProperty(JSON_PROPERTY_CURRENCY)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final String getCurrency() {
    return currency;
  }

  /**
   * Get currencyFractions
   *
   * @return currencyFractions
   */
  @JsonProperty(JSON_PROPERTY_CURRENCY_FRACTIONS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final Integer getCurrencyFractions() {
    return currencyFractions;
  }

  /**
   * Get displayInfo
   *
   * @return displayInfo
   */
  @JsonProperty(JSON_PROPERTY_DISPLAY_INFO)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final DisplayInfo getDisplayInfo() {
    return displayInfo;
  }

  /**
   * Get epochTimestamp
   *
   * @return epochTimestamp
   */
  @JsonProperty(JSON_PROPERTY_EPOCH_TIMESTAMP)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final Long getEpochTimestamp() {
    return epochTimestamp;
  }

  /**
   * Get extraData
   *
   * @return extraData
   */
  @JsonProperty(JSON_PROPERTY_EXTRA_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @Nullable
  public final Map<String, AuxValue> getExtraData() {
    // Returns the stored map itself, not a copy, so changes made through it alter this result; it
    // is null after extraData(null) or setExtraData(null).
    return extraData;
  }

  /**
   * Get method
   *
   * @return method
   */
  @JsonProperty(JSON_PROPERTY_METHOD)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final Method getMethod() {
    return method;
  }

  /**
   * Get receipts
   *
   * @return receipts
   */
  @JsonProperty(JSON_PROPERTY_RECEIPTS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @Nullable
  public final Receipts getReceipts() {
    return receipts;
  }

  /**
   * Get request
   *
   * @return request
   */
  @Override
  @JsonProperty(JSON_PROPERTY_REQUEST)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final RefundRequest getRequest() {
    return request;
  }

  /**
   * Get result
   *
   * @return result
   */
  @JsonProperty(JSON_PROPERTY_RESULT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final ResultData getResult() {
    return result;
  }

  /**
   * Get scheme
   *
   * @return scheme
   */
  @JsonProperty(JSON_PROPERTY_SCHEME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @Nullable
  public final Scheme getScheme() {
    return scheme;
  }

  /**
   * Get status
   *
   * @return status
   */
  @JsonProperty(JSON_PROPERTY_STATUS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final RefundStatus getStatus() {
    return status;
  }

  /**
   * Get totalAmount
   *
   * @return totalAmount
   */
  @JsonProperty(JSON_PROPERTY_TOTAL_AMOUNT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final Long getTotalAmount() {
    return totalAmount;
  }

  /**
   * Get type
   *
   * @return type
   */
  @Override
  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final TransactionType getType() {
    return type;
  }

  /**
   * Get uuid
   *
   * @return uuid
   */
  @JsonProperty(JSON_PROPERTY_UUID)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @Nonnull
  public final UUID getUuid() {
    return uuid;
  }

  /**
   * Get vasResults
   *
   * @return vasResults
   */
  @JsonProperty(JSON_PROPERTY_VAS_RESULTS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @Nullable
  public final List<Map<String, String>> getVasResults() {
    return vasResults;
  }

  // Hashes the same fifteen fields that equals compares, so equal results give equal hashes.
  // Changing a field after the object is placed in a HashSet, or used as a HashMap key, changes
  // its hash and leaves it unfindable there.
  @Override
  public final int hashCode() {
    return Objects.hash(
        uuid,
        status,
        method,
        totalAmount,
        currency,
        currencyFractions,
        epochTimestamp,
        scheme,
        receipts,
        result,
        vasResults,
        displayInfo,
        extraData,
        request,
        type);
  }

  public final RefundResult method(Method method) {
    this.method = method;
    return this;
  }

  // Recreates the map when extraData was set to null, then puts the entry. An existing key is
  // overwritten, and the map is only known to be a HashMap when it was created here or at
  // construction.
  public final RefundResult putExtraDataItem(String key, AuxValue extraDataItem) {
    if (this.extraData == null) {
      this.extraData = new HashMap<>();
    }
    this.extraData.put(key, extraDataItem);
    return this;
  }

  public final RefundResult receipts(Receipts receipts) {
    this.receipts = receipts;
    return this;
  }

  public final RefundResult request(RefundRequest request) {
    this.request = request;
    return this;
  }

  public final RefundResult result(ResultData result) {
    this.result = result;
    return this;
  }

  public final RefundResult scheme(Scheme scheme) {
    this.scheme = scheme;
    return this;
  }

  // ALWAYS makes Jackson write this key even when the value is null, as "currency": null; fields
  // marked USE_DEFAULTS instead follow the mapper's or class's default inclusion, which may drop
  // null keys.
  @JsonProperty(JSON_PROPERTY_CURRENCY)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setCurrency(String currency) {
    this.currency = currency;
  }

  @JsonProperty(JSON_PROPERTY_CURRENCY_FRACTIONS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setCurrencyFractions(Integer currencyFractions) {
    this.currencyFractions = currencyFractions;
  }

  @JsonProperty(JSON_PROPERTY_DISPLAY_INFO)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setDisplayInfo(DisplayInfo displayInfo) {
    this.displayInfo = displayInfo;
  }

  @JsonProperty(JSON_PROPERTY_EPOCH_TIMESTAMP)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setEpochTimestamp(Long epochTimestamp) {
    this.epochTimestamp = epochTimestamp;
  }

  @JsonProperty(JSON_PROPERTY_EXTRA_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public final void setExtraData(Map<String, AuxValue> extraData) {
    this.extraData = extraData;
  }

  @JsonProperty(JSON_PROPERTY_METHOD)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setMethod(Method method) {
    this.method = method;
  }

  @JsonProperty(JSON_PROPERTY_RECEIPTS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public final void setReceipts(Receipts receipts) {
    this.receipts = receipts;
  }

  @JsonProperty(JSON_PROPERTY_REQUEST)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setRequest(RefundRequest request) {
    this.request = request;
  }

  @JsonProperty(JSON_PROPERTY_RESULT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setResult(ResultData result) {
    this.result = result;
  }

  @JsonProperty(JSON_PROPERTY_SCHEME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public final void setScheme(Scheme scheme) {
    this.scheme = scheme;
  }

  @JsonProperty(JSON_PROPERTY_STATUS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setStatus(RefundStatus status) {
    this.status = status;
  }

  @JsonProperty(JSON_PROPERTY_TOTAL_AMOUNT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setTotalAmount(Long totalAmount) {
    this.totalAmount = totalAmount;
  }

  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setType(TransactionType type) {
    this.type = type;
  }

  @JsonProperty(JSON_PROPERTY_UUID)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public final void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  @JsonProperty(JSON_PROPERTY_VAS_RESULTS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public final void setVasResults(List<Map<String, String>> vasResults) {
    this.vasResults = vasResults;
  }

  public final RefundResult status(RefundStatus status) {
    this.status = status;
    return this;
  }

  // Lists every field on its own line, four spaces in, in the same order as the JSON property
  // list; nested values go through toIndentedString so their own lines sit one level deeper.
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RefundResult {\n");
    sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    method: ").append(toIndentedString(method)).append("\n");
    sb.append("    totalAmount: ").append(toIndentedString(totalAmount)).append("\n");
    sb.append("    currency: ").append(toIndentedString(currency)).append("\n");
    sb.append("    currencyFractions: ")
        .append(toIndentedString(currencyFractions))
        .append("\n");
    sb.append("    epochTimestamp: ").append(toIndentedString(epochTimestamp)).append("\n");
    sb.append("    scheme: ").append(toIndentedString(scheme)).append("\n");
    sb.append("    receipts: ").append(toIndentedString(receipts)).append("\n");
    sb.append("    result: ").append(toIndentedString(result)).append("\n");
    sb.append("    vasResults: ").append(toIndentedString(vasResults)).append("\n");
    sb.append("    displayInfo: ").append(toIndentedString(displayInfo)).append("\n");
    sb.append("    extraData: ").append(toIndentedString(extraData)).append("\n");
    sb.append("    request: ").append(toIndentedString(request)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  public final RefundResult totalAmount(Long totalAmount) {
    this.totalAmount = totalAmount;
    return this;
  }

  public final RefundResult type(TransactionType type) {
    this.type = type;
    return this;
  }

  public final RefundResult uuid(UUID uuid) {
    this.uuid = uuid;
    return this;
  }

  public final RefundResult vasResults(List<Map<String, String>> vasResults) {
    this.vasResults = vasResults;
    return this;
  }

  // Returns the text null for a null field instead of throwing, and adds four spaces after every
  // newline. For example, a nested value printing as the three lines "class X {", "    a: 1" and
  // "}" comes out with its second and third lines pushed four spaces further right, so it nests
  // under its key in the parent.
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
