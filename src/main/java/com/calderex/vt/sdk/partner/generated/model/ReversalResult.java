/*
 * Holds the outcome of reversing a transaction as a mutable JSON data object that Jackson reads
 * and writes through the annotated getters and setters. Callers build an instance in one of two
 * ways: the no-argument constructor followed by setters, or a chain of fluent methods that each
 * assign one field and return the same instance. All nine fields are inputs to equals, hashCode
 * and toString, so all three change whenever any field is reassigned. Six fields are always
 * written to JSON, even when null, while receipts, extraData and originalResult follow the
 * mapper's default inclusion rule.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fixes the order of the keys in serialized JSON to the order of the constants listed here,
 * whatever order the getters are declared in below.
 */
@JsonPropertyOrder({
  ReversalResult.JSON_PROPERTY_UUID,
  ReversalResult.JSON_PROPERTY_STATUS,
  ReversalResult.JSON_PROPERTY_METHOD,
  ReversalResult.JSON_PROPERTY_EPOCH_TIMESTAMP,
  ReversalResult.JSON_PROPERTY_RECEIPTS,
  ReversalResult.JSON_PROPERTY_RESULT,
  ReversalResult.JSON_PROPERTY_DISPLAY_INFO,
  ReversalResult.JSON_PROPERTY_EXTRA_DATA,
  ReversalResult.JSON_PROPERTY_ORIGINAL_RESULT
})
public final class ReversalResult implements PostTransactStoreRequest {

  // Each JSON_PROPERTY constant is the JSON key of one field. The getter and setter annotations
  // and the property order all refer to these constants, so changing a key here changes it
  // everywhere at once.
  public static final String JSON_PROPERTY_UUID = "uuid";

  public static final String JSON_PROPERTY_STATUS = "status";

  public static final String JSON_PROPERTY_METHOD = "method";

  public static final String JSON_PROPERTY_EPOCH_TIMESTAMP = "epochTimestamp";

  public static final String JSON_PROPERTY_RECEIPTS = "receipts";

  public static final String JSON_PROPERTY_RESULT = "result";

  public static final String JSON_PROPERTY_DISPLAY_INFO = "displayInfo";

  public static final String JSON_PROPERTY_EXTRA_DATA = "extraData";

  public static final String JSON_PROPERTY_ORIGINAL_RESULT = "originalResult";

  // Fields marked @Nonnull are only annotated, not checked. After the no-argument constructor they
  // hold null until a setter or fluent method assigns them, and nothing here rejects a null
  // argument.
  @Nonnull private UUID uuid;

  @Nonnull private ReversalStatus status;

  @Nonnull private Method method;

  @Nonnull private Long epochTimestamp;

  @Nullable private Receipts receipts;

  @Nonnull private ResultData result;

  @Nonnull private DisplayInfo displayInfo;

  // Starts as an empty HashMap, so a fresh instance serializes extraData as an empty object unless
  // the mapper's default inclusion drops empty maps. Passing null to extraData or setExtraData
  // replaces it with null.
  @Nullable private Map<String, AuxValue> extraData = new HashMap<>();

  @Nullable private ReversalResultOriginalResult originalResult;

  public ReversalResult() {}

  // The returned instance is this same object, so every call in a chain mutates one instance
  // rather than producing copies.
  public final ReversalResult displayInfo(@Nonnull final DisplayInfo displayInfo) {
    this.displayInfo = displayInfo;
    return this;
  }

  public final ReversalResult epochTimestamp(@Nonnull final Long epochTimestamp) {
    this.epochTimestamp = epochTimestamp;
    return this;
  }

  // Equal only to another ReversalResult whose nine fields are all pairwise equal through
  // Objects.equals, where two nulls count as equal. An instance whose extraData was set to null
  // therefore differs from a fresh one that holds an empty map.
  @Override
  public final boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ReversalResult reversalResult = (ReversalResult) o;
    return Objects.equals(this.uuid, reversalResult.uuid)
        && Objects.equals(this.status, reversalResult.status)
        && Objects.equals(this.method, reversalResult.method)
        && Objects.equals(this.epochTimestamp, reversalResult.epochTimestamp)
        && Objects.equals(this.receipts, reversalResult.receipts)
        && Objects.equals(this.result, reversalResult.result)
        && Objects.equals(this.displayInfo, reversalResult.displayInfo)
        && Objects.equals(this.extraData, reversalResult.extraData)
        && Objects.equals(this.originalResult, reversalResult.originalResult);
  }

  // Stores the given map reference without copying. Later changes the caller makes to that map,
  // and entries added through putExtraDataItem, are shared between the caller and this object.
  public final ReversalResult extraData(@Nullable final Map<String, AuxValue> extraData) {
    this.extraData = extraData;
    return this;
  }

  // Include.ALWAYS makes Jackson write the displayInfo key even when the field is null, so the key
  // is present in every serialized object; the other ALWAYS getters behave the same way.
  @Nonnull
  @JsonProperty(JSON_PROPERTY_DISPLAY_INFO)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final DisplayInfo getDisplayInfo() {
    return displayInfo;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_EPOCH_TIMESTAMP)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final Long getEpochTimestamp() {
    return epochTimestamp;
  }

  // USE_DEFAULTS defers to the inclusion setting of the class or ObjectMapper, so whether a null
  // or empty extraData appears in the output depends on that configuration. The map returned is
  // the field itself, not a copy.
  @Nullable
  @JsonProperty(JSON_PROPERTY_EXTRA_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final Map<String, AuxValue> getExtraData() {
    return extraData;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_METHOD)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final Method getMethod() {
    return method;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_ORIGINAL_RESULT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final ReversalResultOriginalResult getOriginalResult() {
    return originalResult;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_RECEIPTS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final Receipts getReceipts() {
    return receipts;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_RESULT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final ResultData getResult() {
    return result;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_STATUS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final ReversalStatus getStatus() {
    return status;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_UUID)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final UUID getUuid() {
    return uuid;
  }

  // Hashes the same nine fields that equals compares, which keeps the two consistent. Because
  // every field is mutable, changing one after the instance is placed in a HashSet or used as a
  // HashMap key leaves it filed under its old hash.
  @Override
  public final int hashCode() {
    return Objects.hash(uuid, status, method, epochTimestamp, receipts, result, displayInfo, extraData, originalResult);
  }

  public final ReversalResult method(@Nonnull final Method method) {
    this.method = method;
    return this;
  }

  public final ReversalResult originalResult(@Nullable final ReversalResultOriginalResult originalResult) {
    this.originalResult = originalResult;
    return this;
  }

  // Adds or replaces one entry, first creating an empty HashMap when extraData is null, so it
  // still works after extraData(null). A duplicate key overwrites the earlier value. If the
  // current map came from the caller and is unmodifiable, put throws
  // UnsupportedOperationException.
  public final ReversalResult putExtraDataItem(String key, AuxValue extraDataItem) {
    if (this.extraData == null) {
      this.extraData = new HashMap<>();
    }
    this.extraData.put(key, extraDataItem);
    return this;
  }

  public final ReversalResult receipts(@Nullable final Receipts receipts) {
    this.receipts = receipts;
    return this;
  }

  public final ReversalResult result(@Nonnull final ResultData result) {
    this.result = result;
    return this;
  }

  // Each setter carries the same @JsonProperty key as its getter, so Jackson uses it to fill the
  // field when it reads that key from JSON.
  @JsonProperty(JSON_PROPERTY_DISPLAY_INFO)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setDisplayInfo(@Nonnull final DisplayInfo displayInfo) {
    this.displayInfo = displayInfo;
  }

  @JsonProperty(JSON_PROPERTY_EPOCH_TIMESTAMP)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setEpochTimestamp(@Nonnull final Long epochTimestamp) {
    this.epochTimestamp = epochTimestamp;
  }

  @JsonProperty(JSON_PROPERTY_EXTRA_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final void setExtraData(@Nullable final Map<String, AuxValue> extraData) {
    this.extraData = extraData;
  }

  @JsonProperty(JSON_PROPERTY_METHOD)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setMethod(@Nonnull final Method method) {
    this.method = method;
  }

  @JsonProperty(JSON_PROPERTY_ORIGINAL_RESULT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final void setOriginalResult(@Nullable final ReversalResultOriginalResult originalResult) {
    this.originalResult = originalResult;
  }

  @JsonProperty(JSON_PROPERTY_RECEIPTS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final void setReceipts(@Nullable final Receipts receipts) {
    this.receipts = receipts;
  }

  @JsonProperty(JSON_PROPERTY_RESULT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setResult(@Nonnull final ResultData result) {
    this.result = result;
  }

  @JsonProperty(JSON_PROPERTY_STATUS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setStatus(@Nonnull final ReversalStatus status) {
    this.status = status;
  }

  @JsonProperty(JSON_PROPERTY_UUID)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setUuid(@Nonnull final UUID uuid) {
    this.uuid = uuid;
  }

  public final ReversalResult status(@Nonnull final ReversalStatus status) {
    this.status = status;
    return this;
  }

  // Builds a multi-line dump with one indented line per field, in the same order as the JSON
  // properties. Nested values pass through toIndentedString so their own lines stay indented under
  // this object.
  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("class ReversalResult {\n");

    sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    method: ").append(toIndentedString(method)).append("\n");
    sb.append("    epochTimestamp: ").append(toIndentedString(epochTimestamp)).append("\n");
    sb.append("    receipts: ").append(toIndentedString(receipts)).append("\n");
    sb.append("    result: ").append(toIndentedString(result)).append("\n");
    sb.append("    displayInfo: ").append(toIndentedString(displayInfo)).append("\n");
    sb.append("    extraData: ").append(toIndentedString(extraData)).append("\n");
    sb.append("    originalResult: ").append(toIndentedString(originalResult)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null instead of throwing. For example, a nested value whose
    // toString is "a\nb" becomes "a\n    b", which shifts its second line four spaces to the
    // right.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  public final ReversalResult uuid(@Nonnull final UUID uuid) {
    this.uuid = uuid;
    return this;
  }

}
