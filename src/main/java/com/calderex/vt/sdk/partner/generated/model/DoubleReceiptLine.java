/*
 * Holds one receipt line with two text values, a left and a right, plus a line number, a type tag,
 * four Boolean flags (isRecipient, isSignature, isCopyNotice, isMerchantHeader) and a localised
 * flag for each side. Jackson reads and writes it as a JSON object through the annotated get and
 * set pairs. Key names come from the JSON_PROPERTY constants, and @JsonPropertyOrder fixes the key
 * order. The fluent methods set the same fields and return this so calls can chain. equals,
 * hashCode and toString all cover the same ten fields, so a new field must be added to all three.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fixes the key order on output no matter how the fields or methods are declared. With every key
 * written, the object starts with lineNo and ends with isRightLocalised.
 */
@JsonPropertyOrder({
  DoubleReceiptLine.JSON_PROPERTY_LINE_NO,
  DoubleReceiptLine.JSON_PROPERTY_IS_RECIPIENT,
  DoubleReceiptLine.JSON_PROPERTY_IS_SIGNATURE,
  DoubleReceiptLine.JSON_PROPERTY_IS_COPY_NOTICE,
  DoubleReceiptLine.JSON_PROPERTY_IS_MERCHANT_HEADER,
  DoubleReceiptLine.JSON_PROPERTY_TYPE,
  DoubleReceiptLine.JSON_PROPERTY_LEFT_VALUE,
  DoubleReceiptLine.JSON_PROPERTY_RIGHT_VALUE,
  DoubleReceiptLine.JSON_PROPERTY_IS_LEFT_LOCALISED,
  DoubleReceiptLine.JSON_PROPERTY_IS_RIGHT_LOCALISED
})
public final class DoubleReceiptLine implements ReceiptLinesInner {
  // Each constant is the wire key for one field. The order list and the @JsonProperty annotations
  // on both accessors share it, so renaming a key means editing only this one string.
  public static final String JSON_PROPERTY_IS_COPY_NOTICE = "isCopyNotice";

  public static final String JSON_PROPERTY_IS_LEFT_LOCALISED = "isLeftLocalised";

  public static final String JSON_PROPERTY_IS_MERCHANT_HEADER = "isMerchantHeader";

  public static final String JSON_PROPERTY_IS_RECIPIENT = "isRecipient";

  public static final String JSON_PROPERTY_IS_RIGHT_LOCALISED = "isRightLocalised";

  public static final String JSON_PROPERTY_IS_SIGNATURE = "isSignature";

  public static final String JSON_PROPERTY_LEFT_VALUE = "leftValue";

  public static final String JSON_PROPERTY_LINE_NO = "lineNo";

  public static final String JSON_PROPERTY_RIGHT_VALUE = "rightValue";

  public static final String JSON_PROPERTY_TYPE = "type";

  // leftValue and rightValue get no initial value, so they stay null until a setter or
  // deserialization fills them. The @Nonnull on their getters only declares this and is not
  // checked here.
  private String leftValue;

  private Integer lineNo;

  private String rightValue;

  private String type;

  // The six flags start at false rather than null, so a line built with the no-argument
  // constructor reports false for each. Their setters still accept null and store it as given.
  private Boolean isRecipient = false;

  private Boolean isSignature = false;

  private Boolean isCopyNotice = false;

  private Boolean isMerchantHeader = false;

  private Boolean isLeftLocalised = false;

  private Boolean isRightLocalised = false;

  // The fluent setters assign the field and return this, as in new
  // DoubleReceiptLine().lineNo(3).leftValue(a).rightValue(b). They carry no Jackson annotations,
  // so JSON binding goes through the set methods instead.
  public DoubleReceiptLine isCopyNotice(Boolean isCopyNotice) {
    this.isCopyNotice = isCopyNotice;
    return this;
  }

  public DoubleReceiptLine isLeftLocalised(Boolean isLeftLocalised) {
    this.isLeftLocalised = isLeftLocalised;
    return this;
  }

  public DoubleReceiptLine isMerchantHeader(Boolean isMerchantHeader) {
    this.isMerchantHeader = isMerchantHeader;
    return this;
  }

  public DoubleReceiptLine isRecipient(Boolean isRecipient) {
    this.isRecipient = isRecipient;
    return this;
  }

  public DoubleReceiptLine isRightLocalised(Boolean isRightLocalised) {
    this.isRightLocalised = isRightLocalised;
    return this;
  }

  public DoubleReceiptLine isSignature(Boolean isSignature) {
    this.isSignature = isSignature;
    return this;
  }

  public DoubleReceiptLine leftValue(String leftValue) {
    this.leftValue = leftValue;
    return this;
  }

  public DoubleReceiptLine lineNo(Integer lineNo) {
    this.lineNo = lineNo;
    return this;
  }

  public DoubleReceiptLine rightValue(String rightValue) {
    this.rightValue = rightValue;
    return this;
  }

  public DoubleReceiptLine type(String type) {
    this.type = type;
    return this;
  }

  // Overrides the type accessor of ReceiptLinesInner, so code holding the line through that
  // interface can read its type tag. USE_DEFAULTS leaves omitting a null type to the mapper's
  // inclusion setting.
  @Override
  @Nullable
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @JsonProperty(value = JSON_PROPERTY_TYPE)
  public String getType() {
    return type;
  }

  // Each setter repeats the key and inclusion rule of its getter, so reading and writing use the
  // same JSON name.
  @JsonProperty(value = JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setType(String type) {
    this.type = type;
  }

  /**
   * Set if left line value is localised
   *
   * @return isLeftLocalised
   */
  @Nonnull
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_IS_LEFT_LOCALISED)
  public Boolean getIsLeftLocalised() {
    // ALWAYS writes this key even when the value is null, while the USE_DEFAULTS properties may be
    // dropped, depending on the mapper.
    return isLeftLocalised;
  }

  @JsonProperty(value = JSON_PROPERTY_IS_LEFT_LOCALISED)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setIsLeftLocalised(Boolean isLeftLocalised) {
    this.isLeftLocalised = isLeftLocalised;
  }

  /**
   * Set if right line value is localised
   *
   * @return isRightLocalised
   */
  @Nonnull
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_IS_RIGHT_LOCALISED)
  public Boolean getIsRightLocalised() {
    return isRightLocalised;
  }

  @JsonProperty(value = JSON_PROPERTY_IS_RIGHT_LOCALISED)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setIsRightLocalised(Boolean isRightLocalised) {
    this.isRightLocalised = isRightLocalised;
  }

  // Jackson uses this public no-argument constructor to create the object before it calls the set
  // methods.
  public DoubleReceiptLine() {}

  // Two lines are equal only when they are the same concrete class and all ten fields match under
  // Objects.equals. Null matches only null, so a flag holding null differs from one holding false.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DoubleReceiptLine doubleReceiptLine = (DoubleReceiptLine) o;
    return Objects.equals(this.lineNo, doubleReceiptLine.lineNo)
        && Objects.equals(this.isRecipient, doubleReceiptLine.isRecipient)
        && Objects.equals(this.isSignature, doubleReceiptLine.isSignature)
        && Objects.equals(this.isCopyNotice, doubleReceiptLine.isCopyNotice)
        && Objects.equals(this.isMerchantHeader, doubleReceiptLine.isMerchantHeader)
        && Objects.equals(this.type, doubleReceiptLine.type)
        && Objects.equals(this.leftValue, doubleReceiptLine.leftValue)
        && Objects.equals(this.rightValue, doubleReceiptLine.rightValue)
        && Objects.equals(this.isLeftLocalised, doubleReceiptLine.isLeftLocalised)
        && Objects.equals(this.isRightLocalised, doubleReceiptLine.isRightLocalised);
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
   * line value
   *
   * @return leftValue
   */
  @Nonnull
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_LEFT_VALUE)
  public String getLeftValue() {
    // Returned as stored. Because of ALWAYS, a null left value is still written out as
    // "leftValue":null.
    return leftValue;
  }

  @JsonProperty(value = JSON_PROPERTY_LEFT_VALUE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setLeftValue(String leftValue) {
    this.leftValue = leftValue;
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

  /**
   * line value
   *
   * @return rightValue
   */
  @Nonnull
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_RIGHT_VALUE)
  public String getRightValue() {
    return rightValue;
  }

  @JsonProperty(value = JSON_PROPERTY_RIGHT_VALUE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setRightValue(String rightValue) {
    this.rightValue = rightValue;
  }

  // Hashes exactly the fields that equals compares, so equal lines always give equal hashes.
  @Override
  public int hashCode() {
    return Objects.hash(
        lineNo,
        isRecipient,
        isSignature,
        isCopyNotice,
        isMerchantHeader,
        type,
        leftValue,
        rightValue,
        isLeftLocalised,
        isRightLocalised);
  }

  // Builds a multi-line dump with one field per indented line. For example, lineNo 3 yields the
  // line "    lineNo: 3", and an unset leftValue yields "    leftValue: null".
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DoubleReceiptLine {\n");
    sb.append("    lineNo: ").append(toIndentedString(lineNo)).append("\n");
    sb.append("    isRecipient: ").append(toIndentedString(isRecipient)).append("\n");
    sb.append("    isSignature: ").append(toIndentedString(isSignature)).append("\n");
    sb.append("    isCopyNotice: ").append(toIndentedString(isCopyNotice)).append("\n");
    sb.append("    isMerchantHeader: ").append(toIndentedString(isMerchantHeader)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    leftValue: ").append(toIndentedString(leftValue)).append("\n");
    sb.append("    rightValue: ").append(toIndentedString(rightValue)).append("\n");
    sb.append("    isLeftLocalised: ").append(toIndentedString(isLeftLocalised)).append("\n");
    sb.append("    isRightLocalised: ").append(toIndentedString(isRightLocalised)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /** Convert the given object to string with each line indented by 4 spaces (except the first line). */
  private String toIndentedString(Object o) {
    // Null becomes the text null. Otherwise every newline in the value's text is followed by four
    // spaces, so "a\nb" becomes "a\n    b" and a multi-line value stays aligned under its field.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
