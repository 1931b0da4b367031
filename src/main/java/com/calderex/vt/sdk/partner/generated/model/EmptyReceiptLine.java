/*
 * Holds a receipt line that carries no text: only a line number, a type tag and the four Boolean
 * flags isRecipient, isSignature, isCopyNotice and isMerchantHeader. Jackson maps it to and from a
 * JSON object through the annotated get and set pairs, using the JSON_PROPERTY constants as keys
 * in the order @JsonPropertyOrder gives. The fluent methods assign the same fields and return this
 * for chaining. equals, hashCode and toString each cover all six fields.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Sets the output key order, so a written line starts with lineNo and ends with type. The
 * constants listed here are the ones the accessor annotations use.
 */
@JsonPropertyOrder({
  EmptyReceiptLine.JSON_PROPERTY_LINE_NO,
  EmptyReceiptLine.JSON_PROPERTY_IS_RECIPIENT,
  EmptyReceiptLine.JSON_PROPERTY_IS_SIGNATURE,
  EmptyReceiptLine.JSON_PROPERTY_IS_COPY_NOTICE,
  EmptyReceiptLine.JSON_PROPERTY_IS_MERCHANT_HEADER,
  EmptyReceiptLine.JSON_PROPERTY_TYPE
})
public final class EmptyReceiptLine implements ReceiptLinesInner {
  public static final String JSON_PROPERTY_IS_COPY_NOTICE = "isCopyNotice";

  public static final String JSON_PROPERTY_IS_MERCHANT_HEADER = "isMerchantHeader";

  public static final String JSON_PROPERTY_IS_RECIPIENT = "isRecipient";

  public static final String JSON_PROPERTY_IS_SIGNATURE = "isSignature";

  public static final String JSON_PROPERTY_LINE_NO = "lineNo";

  public static final String JSON_PROPERTY_TYPE = "type";

  // lineNo and type start as null. Every property in this class uses USE_DEFAULTS, so whether a
  // null is written out depends on the mapper's inclusion setting.
  private Integer lineNo;

  private String type;

  // The flags start at false, so a freshly built line reports false for each. A setter can still
  // store null.
  private Boolean isRecipient = false;

  private Boolean isSignature = false;

  private Boolean isCopyNotice = false;

  private Boolean isMerchantHeader = false;

  // Assigns and returns this so calls chain, as in new EmptyReceiptLine().lineNo(5).type(t).
  // Without annotations these are not used by Jackson, which binds through the set methods.
  public EmptyReceiptLine isCopyNotice(Boolean isCopyNotice) {
    this.isCopyNotice = isCopyNotice;
    return this;
  }

  public EmptyReceiptLine isMerchantHeader(Boolean isMerchantHeader) {
    this.isMerchantHeader = isMerchantHeader;
    return this;
  }

  public EmptyReceiptLine isRecipient(Boolean isRecipient) {
    this.isRecipient = isRecipient;
    return this;
  }

  public EmptyReceiptLine isSignature(Boolean isSignature) {
    this.isSignature = isSignature;
    return this;
  }

  public EmptyReceiptLine lineNo(Integer lineNo) {
    this.lineNo = lineNo;
    return this;
  }

  public EmptyReceiptLine type(String type) {
    this.type = type;
    return this;
  }

  // Overrides the type accessor declared through ReceiptLinesInner, so callers holding the
  // interface can read the tag.
  @Override
  @Nullable
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @JsonProperty(value = JSON_PROPERTY_TYPE)
  public String getType() {
    return type;
  }

  // Uses the same key as the getter, so a value written out under "type" is read back into this
  // field.
  @JsonProperty(value = JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setType(String type) {
    this.type = type;
  }

  // Jackson creates the object through this constructor and then fills it through the set methods.
  public EmptyReceiptLine() {}

  // Requires the exact same class and null-safe equality of all six fields. A flag holding null
  // therefore differs from one holding false.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EmptyReceiptLine emptyReceiptLine = (EmptyReceiptLine) o;
    return Objects.equals(this.lineNo, emptyReceiptLine.lineNo)
        && Objects.equals(this.isRecipient, emptyReceiptLine.isRecipient)
        && Objects.equals(this.isSignature, emptyReceiptLine.isSignature)
        && Objects.equals(this.isCopyNotice, emptyReceiptLine.isCopyNotice)
        && Objects.equals(this.isMerchantHeader, emptyReceiptLine.isMerchantHeader)
        && Objects.equals(this.type, emptyReceiptLine.type);
  }

  @Nullable
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @JsonProperty(value = JSON_PROPERTY_IS_COPY_NOTICE)
  public Boolean getIsCopyNotice() {
    return isCopyNotice;
  }

  @JsonProperty(value = JSON_PROPERTY_IS_COPY_NOTICE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsCopyNotice(Boolean isCopyNotice) {
    this.isCopyNotice = isCopyNotice;
  }

  @Nullable
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @JsonProperty(value = JSON_PROPERTY_IS_MERCHANT_HEADER)
  public Boolean getIsMerchantHeader() {
    return isMerchantHeader;
  }

  @JsonProperty(value = JSON_PROPERTY_IS_MERCHANT_HEADER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsMerchantHeader(Boolean isMerchantHeader) {
    this.isMerchantHeader = isMerchantHeader;
  }

  @Nullable
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @JsonProperty(value = JSON_PROPERTY_IS_RECIPIENT)
  public Boolean getIsRecipient() {
    return isRecipient;
  }

  @JsonProperty(value = JSON_PROPERTY_IS_RECIPIENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsRecipient(Boolean isRecipient) {
    this.isRecipient = isRecipient;
  }

  @Nullable
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @JsonProperty(value = JSON_PROPERTY_IS_SIGNATURE)
  public Boolean getIsSignature() {
    return isSignature;
  }

  @JsonProperty(value = JSON_PROPERTY_IS_SIGNATURE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsSignature(Boolean isSignature) {
    this.isSignature = isSignature;
  }

  /**
   * line number
   *
   * @return lineNo
   */
  @Nullable
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @JsonProperty(value = JSON_PROPERTY_LINE_NO)
  public Integer getLineNo() {
    return lineNo;
  }

  @JsonProperty(value = JSON_PROPERTY_LINE_NO)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setLineNo(Integer lineNo) {
    this.lineNo = lineNo;
  }

  // Hashes the same six fields that equals compares, which keeps equal lines hashing alike.
  @Override
  public int hashCode() {
    return Objects.hash(lineNo, isRecipient, isSignature, isCopyNotice, isMerchantHeader, type);
  }

  // Writes each field on its own line indented by four spaces. An unset lineNo prints as "
  // lineNo: null".
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class EmptyReceiptLine {\n");
    sb.append("    lineNo: ").append(toIndentedString(lineNo)).append("\n");
    sb.append("    isRecipient: ").append(toIndentedString(isRecipient)).append("\n");
    sb.append("    isSignature: ").append(toIndentedString(isSignature)).append("\n");
    sb.append("    isCopyNotice: ").append(toIndentedString(isCopyNotice)).append("\n");
    sb.append("    isMerchantHeader: ").append(toIndentedString(isMerchantHeader)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /** Convert the given object to string with each line indented by 4 spaces (except the first line). */
  private String toIndentedString(Object o) {
    // Null prints as the text null. For other values, each newline gets four spaces after it, so
    // nested multi-line text stays indented under its field.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
