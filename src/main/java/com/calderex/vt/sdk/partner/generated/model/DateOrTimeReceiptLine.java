/*
 * Holds a receipt line that shows a single date or time entry, and implements ReceiptLinesInner so
 * it can sit in a list of mixed receipt line types. It pairs a left-hand text with a timestamp, a
 * format string and an isLocalised flag, alongside the four flags and line number that this model
 * shares with the other line class. Callers build it either with the chainable field-named methods
 * or with plain setters, which Jackson uses when deserializing. Getters carry the annotations that
 * decide which keys are written and in what order. The equals, hashCode and toString methods all
 * cover the same ten fields.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/**
 * DateOrTimeReceiptLine
 */
@JsonPropertyOrder({
  // Fixes the key order in the JSON output; leftValue comes before timestamp here no matter how
  // the fields are declared.
  DateOrTimeReceiptLine.JSON_PROPERTY_LINE_NO,
  DateOrTimeReceiptLine.JSON_PROPERTY_IS_RECIPIENT,
  DateOrTimeReceiptLine.JSON_PROPERTY_IS_SIGNATURE,
  DateOrTimeReceiptLine.JSON_PROPERTY_IS_COPY_NOTICE,
  DateOrTimeReceiptLine.JSON_PROPERTY_IS_MERCHANT_HEADER,
  DateOrTimeReceiptLine.JSON_PROPERTY_TYPE,
  DateOrTimeReceiptLine.JSON_PROPERTY_LEFT_VALUE,
  DateOrTimeReceiptLine.JSON_PROPERTY_TIMESTAMP,
  DateOrTimeReceiptLine.JSON_PROPERTY_FORMAT,
  DateOrTimeReceiptLine.JSON_PROPERTY_IS_LOCALISED
})


public final class DateOrTimeReceiptLine implements ReceiptLinesInner {
  // These name constants feed both the annotations and the order list, so changing one renames the
  // JSON key everywhere in this class.
  public static final String JSON_PROPERTY_LINE_NO = "lineNo";
  private Integer lineNo;
  public static final String JSON_PROPERTY_IS_RECIPIENT = "isRecipient";
  // The flags default to false. Jackson only calls a setter for keys present in the input, so an
  // omitted key keeps false, while an explicit JSON null replaces it with null.
  private Boolean isRecipient = false;
  public static final String JSON_PROPERTY_IS_SIGNATURE = "isSignature";
  private Boolean isSignature = false;
  public static final String JSON_PROPERTY_IS_COPY_NOTICE = "isCopyNotice";
  private Boolean isCopyNotice = false;
  public static final String JSON_PROPERTY_IS_MERCHANT_HEADER = "isMerchantHeader";
  private Boolean isMerchantHeader = false;
  public static final String JSON_PROPERTY_TYPE = "type";
  private String type;
  public static final String JSON_PROPERTY_LEFT_VALUE = "leftValue";
  private String leftValue;
  public static final String JSON_PROPERTY_TIMESTAMP = "timestamp";
  private Long timestamp;
  public static final String JSON_PROPERTY_FORMAT = "format";
  private String format;
  public static final String JSON_PROPERTY_IS_LOCALISED = "isLocalised";
  // isLocalised also starts false but, unlike the four flags above, it is written even when null,
  // because its accessors use ALWAYS.
  private Boolean isLocalised = false;
  // Each fluent method assigns the field and returns the same instance, so a full line can be
  // built in one expression and handed on directly.
  public DateOrTimeReceiptLine lineNo(Integer lineNo)
  {
    this.lineNo = lineNo;
    return this;
  }

 /**
   * Get lineNo
   * @return lineNo
  **/
  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_LINE_NO)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Integer getLineNo() {
    return lineNo;
  }

  // The annotated setter is the path Jackson takes when reading JSON. USE_DEFAULTS means whether a
  // null lineNo is written depends on the mapper's inclusion setting.
  @JsonProperty(JSON_PROPERTY_LINE_NO)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setLineNo(Integer lineNo) {
    this.lineNo = lineNo;
  }


  public DateOrTimeReceiptLine isRecipient(Boolean isRecipient)
  {
    this.isRecipient = isRecipient;
    return this;
  }

 /**
   * Get isRecipient
   * @return isRecipient
  **/
  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_IS_RECIPIENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Boolean getIsRecipient() {
    return isRecipient;
  }

  @JsonProperty(JSON_PROPERTY_IS_RECIPIENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsRecipient(Boolean isRecipient) {
    this.isRecipient = isRecipient;
  }


  public DateOrTimeReceiptLine isSignature(Boolean isSignature)
  {
    this.isSignature = isSignature;
    return this;
  }

 /**
   * Get isSignature
   * @return isSignature
  **/
  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_IS_SIGNATURE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Boolean getIsSignature() {
    return isSignature;
  }

  @JsonProperty(JSON_PROPERTY_IS_SIGNATURE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsSignature(Boolean isSignature) {
    this.isSignature = isSignature;
  }


  public DateOrTimeReceiptLine isCopyNotice(Boolean isCopyNotice)
  {
    this.isCopyNotice = isCopyNotice;
    return this;
  }

 /**
   * Get isCopyNotice
   * @return isCopyNotice
  **/
  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_IS_COPY_NOTICE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Boolean getIsCopyNotice() {
    return isCopyNotice;
  }

  @JsonProperty(JSON_PROPERTY_IS_COPY_NOTICE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsCopyNotice(Boolean isCopyNotice) {
    this.isCopyNotice = isCopyNotice;
  }


  public DateOrTimeReceiptLine isMerchantHeader(Boolean isMerchantHeader)
  {
    this.isMerchantHeader = isMerchantHeader;
    return this;
  }

 /**
   * Get isMerchantHeader
   * @return isMerchantHeader
  **/
  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_IS_MERCHANT_HEADER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Boolean getIsMerchantHeader() {
    return isMerchantHeader;
  }

  @JsonProperty(JSON_PROPERTY_IS_MERCHANT_HEADER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsMerchantHeader(Boolean isMerchantHeader) {
    this.isMerchantHeader = isMerchantHeader;
  }


  public DateOrTimeReceiptLine type(String type)
  {
    this.type = type;
    return this;
  }

 /**
   * Get type
   * @return type
  **/
  @Override
  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getType() {
    // Implements the type getter from ReceiptLinesInner by returning the stored string as set;
    // nothing ties its value to this class.
    return type;
  }

  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setType(String type) {
    this.type = type;
  }


  public DateOrTimeReceiptLine leftValue(String leftValue)
  {
    this.leftValue = leftValue;
    return this;
  }

 /**
   * Get leftValue
   * @return leftValue
  **/
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_LEFT_VALUE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public String getLeftValue() {
    // Serialized under ALWAYS, so the key appears even when null. The @Nonnull marker is not
    // enforced by this class.
    return leftValue;
  }

  @JsonProperty(JSON_PROPERTY_LEFT_VALUE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setLeftValue(String leftValue) {
    this.leftValue = leftValue;
  }


  public DateOrTimeReceiptLine timestamp(Long timestamp)
  {
    this.timestamp = timestamp;
    return this;
  }

 /**
   * Get timestamp
   * @return timestamp
  **/
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_TIMESTAMP)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public Long getTimestamp() {
    // Returned as a boxed Long and null until assigned. No conversion or check happens here; the
    // value passes through as given.
    return timestamp;
  }

  @JsonProperty(JSON_PROPERTY_TIMESTAMP)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }


  public DateOrTimeReceiptLine format(String format)
  {
    this.format = format;
    return this;
  }

 /**
   * Get format
   * @return format
  **/
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_FORMAT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public String getFormat() {
    // The format string is stored and returned unchanged; this class never applies it to the
    // timestamp.
    return format;
  }

  @JsonProperty(JSON_PROPERTY_FORMAT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setFormat(String format) {
    this.format = format;
  }


  public DateOrTimeReceiptLine isLocalised(Boolean isLocalised)
  {
    this.isLocalised = isLocalised;
    return this;
  }

 /**
   * Get isLocalised
   * @return isLocalised
  **/
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_IS_LOCALISED)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public Boolean getIsLocalised() {
    // Can return null despite the false default if null was set explicitly, so callers unboxing it
    // to boolean must allow for that.
    return isLocalised;
  }

  @JsonProperty(JSON_PROPERTY_IS_LOCALISED)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setIsLocalised(Boolean isLocalised) {
    this.isLocalised = isLocalised;
  }


 	 // Helper for toString. It prints the word null for a missing value and pushes any following
 	 // lines of a value's text four spaces in, so "x\ny" prints as "x\n    y".
 	 private String toIndentedString(Object o) {
		    if (o == null) {
		      return "null";
		    }
		    return o.toString().replace("\n", "\n    ");
		  }
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing runtime classes, not instanceof, keeps a DateAndTimeReceiptLine with matching
    // shared fields from ever counting as equal to this one.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DateOrTimeReceiptLine _dateOrTimeReceiptLine = (DateOrTimeReceiptLine) o;
    // Compares all ten fields with null-safe Objects.equals; one differing field, such as false
    // against null in isLocalised, makes the result false.
    return Objects.equals(this.lineNo, _dateOrTimeReceiptLine.lineNo) &&
        Objects.equals(this.isRecipient, _dateOrTimeReceiptLine.isRecipient) &&
        Objects.equals(this.isSignature, _dateOrTimeReceiptLine.isSignature) &&
        Objects.equals(this.isCopyNotice, _dateOrTimeReceiptLine.isCopyNotice) &&
        Objects.equals(this.isMerchantHeader, _dateOrTimeReceiptLine.isMerchantHeader) &&
        Objects.equals(this.type, _dateOrTimeReceiptLine.type) &&
        Objects.equals(this.leftValue, _dateOrTimeReceiptLine.leftValue) &&
        Objects.equals(this.timestamp, _dateOrTimeReceiptLine.timestamp) &&
        Objects.equals(this.format, _dateOrTimeReceiptLine.format) &&
        Objects.equals(this.isLocalised, _dateOrTimeReceiptLine.isLocalised);
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields compared in equals, keeping hash-based collections consistent. Both
    // lists must change together.
    return Objects.hash(lineNo, isRecipient, isSignature, isCopyNotice, isMerchantHeader, type, leftValue, timestamp, format, isLocalised);
  }

  @Override
  public String toString() {
    // Prints each field on its own indented line in the same order as the JSON keys, wrapped in
    // "class DateOrTimeReceiptLine {" and "}".
    StringBuilder sb = new StringBuilder();
    sb.append("class DateOrTimeReceiptLine {\n");
    sb.append("    lineNo: ").append(toIndentedString(lineNo)).append("\n");
    sb.append("    isRecipient: ").append(toIndentedString(isRecipient)).append("\n");
    sb.append("    isSignature: ").append(toIndentedString(isSignature)).append("\n");
    sb.append("    isCopyNotice: ").append(toIndentedString(isCopyNotice)).append("\n");
    sb.append("    isMerchantHeader: ").append(toIndentedString(isMerchantHeader)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    leftValue: ").append(toIndentedString(leftValue)).append("\n");
    sb.append("    timestamp: ").append(toIndentedString(timestamp)).append("\n");
    sb.append("    format: ").append(toIndentedString(format)).append("\n");
    sb.append("    isLocalised: ").append(toIndentedString(isLocalised)).append("\n");
    sb.append("}");
    return sb.toString();
  }


}
