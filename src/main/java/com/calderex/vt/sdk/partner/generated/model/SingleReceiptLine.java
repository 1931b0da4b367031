/*
 * Represents one receipt line as a mutable JSON data object: its text, alignment, optional line
 * number and type, and several Boolean flags. Jackson fills it through the annotated setters, and
 * code can also chain the fluent methods, each of which assigns one field and returns the same
 * instance. All nine fields feed equals, hashCode and toString. As a ReceiptLinesInner, it exposes
 * its type string through the overridden getType.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pins the JSON key order so that lineNo comes first and isLocalised comes last, whatever order
 * the getters are declared in.
 */
@JsonPropertyOrder({
  SingleReceiptLine.JSON_PROPERTY_LINE_NO,
  SingleReceiptLine.JSON_PROPERTY_IS_RECIPIENT,
  SingleReceiptLine.JSON_PROPERTY_IS_SIGNATURE,
  SingleReceiptLine.JSON_PROPERTY_IS_COPY_NOTICE,
  SingleReceiptLine.JSON_PROPERTY_IS_MERCHANT_HEADER,
  SingleReceiptLine.JSON_PROPERTY_TYPE,
  SingleReceiptLine.JSON_PROPERTY_VALUE,
  SingleReceiptLine.JSON_PROPERTY_ALIGNMENT,
  SingleReceiptLine.JSON_PROPERTY_IS_LOCALISED
})
public final class SingleReceiptLine implements ReceiptLinesInner {

  // Each constant is the JSON key shared by a field's getter, setter and entry in the property
  // order, so changing it renames the key in all three places.
  public static final String JSON_PROPERTY_LINE_NO = "lineNo";

  public static final String JSON_PROPERTY_IS_RECIPIENT = "isRecipient";

  public static final String JSON_PROPERTY_IS_SIGNATURE = "isSignature";

  public static final String JSON_PROPERTY_IS_COPY_NOTICE = "isCopyNotice";

  public static final String JSON_PROPERTY_IS_MERCHANT_HEADER = "isMerchantHeader";

  public static final String JSON_PROPERTY_TYPE = "type";

  public static final String JSON_PROPERTY_VALUE = "value";

  public static final String JSON_PROPERTY_ALIGNMENT = "alignment";

  public static final String JSON_PROPERTY_IS_LOCALISED = "isLocalised";

  // lineNo and type start as null. Because they are USE_DEFAULTS properties, they may be left out
  // of the output, depending on the mapper's inclusion setting.
  @Nullable private Integer lineNo;

  // The four optional flags start as false rather than null, so a fresh line serializes them as
  // false. Only an explicit null passed to a setter or fluent method makes them null.
  @Nullable private Boolean isRecipient = false;

  @Nullable private Boolean isSignature = false;

  @Nullable private Boolean isCopyNotice = false;

  @Nullable private Boolean isMerchantHeader = false;

  @Nullable private String type;

  // value and alignment are marked @Nonnull, but they start as null and nothing here checks them,
  // so the caller or the JSON input has to supply both.
  @Nonnull private String value;

  @Nonnull private Alignment alignment;

  // The only flag written with Include.ALWAYS, so it appears in every serialized line, as false
  // when it was never set.
  @Nonnull private Boolean isLocalised = false;

  public SingleReceiptLine() {}

  public final SingleReceiptLine alignment(@Nonnull final Alignment alignment) {
    this.alignment = alignment;
    return this;
  }

  // Compares all nine fields with Objects.equals. A line built with isRecipient(null) is not equal
  // to an otherwise identical fresh line, whose isRecipient is false.
  @Override
  public final boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final SingleReceiptLine singleReceiptLine = (SingleReceiptLine) o;
    return Objects.equals(this.lineNo, singleReceiptLine.lineNo)
        && Objects.equals(this.isRecipient, singleReceiptLine.isRecipient)
        && Objects.equals(this.isSignature, singleReceiptLine.isSignature)
        && Objects.equals(this.isCopyNotice, singleReceiptLine.isCopyNotice)
        && Objects.equals(this.isMerchantHeader, singleReceiptLine.isMerchantHeader)
        && Objects.equals(this.type, singleReceiptLine.type)
        && Objects.equals(this.value, singleReceiptLine.value)
        && Objects.equals(this.alignment, singleReceiptLine.alignment)
        && Objects.equals(this.isLocalised, singleReceiptLine.isLocalised);
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_ALIGNMENT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final Alignment getAlignment() {
    return alignment;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_IS_COPY_NOTICE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final Boolean getIsCopyNotice() {
    return isCopyNotice;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_IS_LOCALISED)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final Boolean getIsLocalised() {
    return isLocalised;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_IS_MERCHANT_HEADER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final Boolean getIsMerchantHeader() {
    return isMerchantHeader;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_IS_RECIPIENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final Boolean getIsRecipient() {
    return isRecipient;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_IS_SIGNATURE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final Boolean getIsSignature() {
    return isSignature;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_LINE_NO)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final Integer getLineNo() {
    return lineNo;
  }

  // Implements the interface's type accessor and returns null while no type has been set.
  @Nullable
  @Override
  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final String getType() {
    return type;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_VALUE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final String getValue() {
    return value;
  }

  // Uses the same fields as equals, so equal lines hash alike. Since every field can be
  // reassigned, mutating a line after adding it to a hash-based collection leaves it under its old
  // hash.
  @Override
  public final int hashCode() {
    return Objects.hash(lineNo, isRecipient, isSignature, isCopyNotice, isMerchantHeader, type, value, alignment, isLocalised);
  }

  // Accepts null, which replaces the default false and so changes both equality and the serialized
  // output; the other nullable flag methods below behave the same way.
  public final SingleReceiptLine isCopyNotice(@Nullable final Boolean isCopyNotice) {
    this.isCopyNotice = isCopyNotice;
    return this;
  }

  public final SingleReceiptLine isLocalised(@Nonnull final Boolean isLocalised) {
    this.isLocalised = isLocalised;
    return this;
  }

  public final SingleReceiptLine isMerchantHeader(@Nullable final Boolean isMerchantHeader) {
    this.isMerchantHeader = isMerchantHeader;
    return this;
  }

  public final SingleReceiptLine isRecipient(@Nullable final Boolean isRecipient) {
    this.isRecipient = isRecipient;
    return this;
  }

  public final SingleReceiptLine isSignature(@Nullable final Boolean isSignature) {
    this.isSignature = isSignature;
    return this;
  }

  public final SingleReceiptLine lineNo(@Nullable final Integer lineNo) {
    this.lineNo = lineNo;
    return this;
  }

  @JsonProperty(JSON_PROPERTY_ALIGNMENT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setAlignment(@Nonnull final Alignment alignment) {
    this.alignment = alignment;
  }

  @JsonProperty(JSON_PROPERTY_IS_COPY_NOTICE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final void setIsCopyNotice(@Nullable final Boolean isCopyNotice) {
    this.isCopyNotice = isCopyNotice;
  }

  @JsonProperty(JSON_PROPERTY_IS_LOCALISED)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setIsLocalised(@Nonnull final Boolean isLocalised) {
    this.isLocalised = isLocalised;
  }

  @JsonProperty(JSON_PROPERTY_IS_MERCHANT_HEADER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final void setIsMerchantHeader(@Nullable final Boolean isMerchantHeader) {
    this.isMerchantHeader = isMerchantHeader;
  }

  @JsonProperty(JSON_PROPERTY_IS_RECIPIENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final void setIsRecipient(@Nullable final Boolean isRecipient) {
    this.isRecipient = isRecipient;
  }

  @JsonProperty(JSON_PROPERTY_IS_SIGNATURE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final void setIsSignature(@Nullable final Boolean isSignature) {
    this.isSignature = isSignature;
  }

  @JsonProperty(JSON_PROPERTY_LINE_NO)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final void setLineNo(@Nullable final Integer lineNo) {
    this.lineNo = lineNo;
  }

  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public final void setType(@Nullable final String type) {
    this.type = type;
  }

  @JsonProperty(JSON_PROPERTY_VALUE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setValue(@Nonnull final String value) {
    this.value = value;
  }

  // Prints every field on its own indented line in JSON key order, with unset fields shown as
  // null.
  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("class SingleReceiptLine {\n");

    sb.append("    lineNo: ").append(toIndentedString(lineNo)).append("\n");
    sb.append("    isRecipient: ").append(toIndentedString(isRecipient)).append("\n");
    sb.append("    isSignature: ").append(toIndentedString(isSignature)).append("\n");
    sb.append("    isCopyNotice: ").append(toIndentedString(isCopyNotice)).append("\n");
    sb.append("    isMerchantHeader: ").append(toIndentedString(isMerchantHeader)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
    sb.append("    alignment: ").append(toIndentedString(alignment)).append("\n");
    sb.append("    isLocalised: ").append(toIndentedString(isLocalised)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Returns the text null for a missing field. Otherwise it indents continuation lines, so a
    // value of "Total\n12.00" prints as "Total\n    12.00".
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  // Chainable form of setType. Because getType is the interface accessor, this changes the type
  // that the line reports as a ReceiptLinesInner.
  public final SingleReceiptLine type(@Nullable final String type) {
    this.type = type;
    return this;
  }

  public final SingleReceiptLine value(@Nonnull final String value) {
    this.value = value;
    return this;
  }

}
