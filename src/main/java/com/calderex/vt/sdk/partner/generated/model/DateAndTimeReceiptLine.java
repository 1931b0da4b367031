/*
 * Holds one receipt line for a date-and-time entry as a mutable bean that Jackson reads and writes
 * as JSON, and it is one of the classes implementing ReceiptLinesInner. Each field can be set in
 * two ways: through a chainable method named after the field, or through a plain setter that
 * Jackson calls when reading JSON. Getters carry the JSON annotations used when writing. The
 * timestamp and the two format strings are always written, even when null. The other keys follow
 * the mapper's own inclusion setting. The equals, hashCode and toString methods all cover the same
 * nine fields.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/**
 * DateAndTimeReceiptLine
 */
@JsonPropertyOrder({
  // Jackson writes the keys in this order, not in field or method order. The list reuses the
  // constants below, so a key is renamed in one place.
  DateAndTimeReceiptLine.JSON_PROPERTY_LINE_NO,
  DateAndTimeReceiptLine.JSON_PROPERTY_IS_RECIPIENT,
  DateAndTimeReceiptLine.JSON_PROPERTY_IS_SIGNATURE,
  DateAndTimeReceiptLine.JSON_PROPERTY_IS_COPY_NOTICE,
  DateAndTimeReceiptLine.JSON_PROPERTY_IS_MERCHANT_HEADER,
  DateAndTimeReceiptLine.JSON_PROPERTY_TYPE,
  DateAndTimeReceiptLine.JSON_PROPERTY_TIMESTAMP,
  DateAndTimeReceiptLine.JSON_PROPERTY_LEFT_FORMAT,
  DateAndTimeReceiptLine.JSON_PROPERTY_RIGHT_FORMAT
})


public final class DateAndTimeReceiptLine implements ReceiptLinesInner {
  // Each constant is used both in the @JsonProperty annotations and in this order list. Changing
  // its value changes the JSON key for reading and for writing together.
  public static final String JSON_PROPERTY_LINE_NO = "lineNo";
  private Integer lineNo;
  public static final String JSON_PROPERTY_IS_RECIPIENT = "isRecipient";
  // The four flags start as false, so a line built in code, or read from JSON that lacks the key,
  // reports false instead of null. A JSON null or a null passed to a setter still stores null.
  private Boolean isRecipient = false;
  public static final String JSON_PROPERTY_IS_SIGNATURE = "isSignature";
  private Boolean isSignature = false;
  public static final String JSON_PROPERTY_IS_COPY_NOTICE = "isCopyNotice";
  private Boolean isCopyNotice = false;
  public static final String JSON_PROPERTY_IS_MERCHANT_HEADER = "isMerchantHeader";
  private Boolean isMerchantHeader = false;
  public static final String JSON_PROPERTY_TYPE = "type";
  private String type;
  public static final String JSON_PROPERTY_TIMESTAMP = "timestamp";
  // Boxed Long, so it stays null until it is set; nothing here gives it a default or checks its
  // range.
  private Long timestamp;
  public static final String JSON_PROPERTY_LEFT_FORMAT = "leftFormat";
  private String leftFormat;
  public static final String JSON_PROPERTY_RIGHT_FORMAT = "rightFormat";
  private String rightFormat;
  // Fluent setters return this so calls chain, as in new
  // DateAndTimeReceiptLine().lineNo(1).timestamp(t). They skip the JSON annotations, which sit on
  // the getter and the plain setter.
  public DateAndTimeReceiptLine lineNo(Integer lineNo)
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

  // Jackson sets the field through this annotated setter during deserialization. USE_DEFAULTS
  // leaves the null-handling to the mapper's configuration.
  @JsonProperty(JSON_PROPERTY_LINE_NO)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setLineNo(Integer lineNo) {
    this.lineNo = lineNo;
  }


  public DateAndTimeReceiptLine isRecipient(Boolean isRecipient)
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


  public DateAndTimeReceiptLine isSignature(Boolean isSignature)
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


  public DateAndTimeReceiptLine isCopyNotice(Boolean isCopyNotice)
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


  public DateAndTimeReceiptLine isMerchantHeader(Boolean isMerchantHeader)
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


  public DateAndTimeReceiptLine type(String type)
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
    // Overrides the getter declared by ReceiptLinesInner. The value is whatever was last set, and
    // nothing checks it against this class.
    return type;
  }

  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setType(String type) {
    this.type = type;
  }


  public DateAndTimeReceiptLine timestamp(Long timestamp)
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
    // Under ALWAYS the key is written even when the value is null. @Nonnull is only a marker,
    // since neither this getter nor the setter rejects null.
    return timestamp;
  }

  @JsonProperty(JSON_PROPERTY_TIMESTAMP)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }


  public DateAndTimeReceiptLine leftFormat(String leftFormat)
  {
    this.leftFormat = leftFormat;
    return this;
  }

 /**
   * Get leftFormat
   * @return leftFormat
  **/
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_LEFT_FORMAT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public String getLeftFormat() {
    // Like timestamp, this is always serialized; a missing value shows up as a JSON null rather
    // than an absent key.
    return leftFormat;
  }

  @JsonProperty(JSON_PROPERTY_LEFT_FORMAT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setLeftFormat(String leftFormat) {
    this.leftFormat = leftFormat;
  }


  public DateAndTimeReceiptLine rightFormat(String rightFormat)
  {
    this.rightFormat = rightFormat;
    return this;
  }

 /**
   * Get rightFormat
   * @return rightFormat
  **/
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_RIGHT_FORMAT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public String getRightFormat() {
    // Same inclusion rule as leftFormat, so both format keys are present together in every output.
    return rightFormat;
  }

  @JsonProperty(JSON_PROPERTY_RIGHT_FORMAT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setRightFormat(String rightFormat) {
    this.rightFormat = rightFormat;
  }


 	 // Turns a field value into text for toString. A null becomes the word null, and each newline
 	 // gets four spaces after it, so "a\nb" becomes "a\n    b" and stays lined up under its label.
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
    // getClass() must match exactly, so an instance of another ReceiptLinesInner type never equals
    // this one, even if their shared fields hold the same values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DateAndTimeReceiptLine _dateAndTimeReceiptLine = (DateAndTimeReceiptLine) o;
    // Objects.equals treats two nulls as equal. A field that was set to null therefore matches
    // only null, not the default false.
    return Objects.equals(this.lineNo, _dateAndTimeReceiptLine.lineNo) &&
        Objects.equals(this.isRecipient, _dateAndTimeReceiptLine.isRecipient) &&
        Objects.equals(this.isSignature, _dateAndTimeReceiptLine.isSignature) &&
        Objects.equals(this.isCopyNotice, _dateAndTimeReceiptLine.isCopyNotice) &&
        Objects.equals(this.isMerchantHeader, _dateAndTimeReceiptLine.isMerchantHeader) &&
        Objects.equals(this.type, _dateAndTimeReceiptLine.type) &&
        Objects.equals(this.timestamp, _dateAndTimeReceiptLine.timestamp) &&
        Objects.equals(this.leftFormat, _dateAndTimeReceiptLine.leftFormat) &&
        Objects.equals(this.rightFormat, _dateAndTimeReceiptLine.rightFormat);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares, so equal objects give equal hashes. Any
    // field added to equals must be added here too.
    return Objects.hash(lineNo, isRecipient, isSignature, isCopyNotice, isMerchantHeader, type, timestamp, leftFormat, rightFormat);
  }

  @Override
  public String toString() {
    // Builds one line per field in the JSON order, such as "    lineNo: 3", between the class-name
    // header and a closing brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class DateAndTimeReceiptLine {\n");
    sb.append("    lineNo: ").append(toIndentedString(lineNo)).append("\n");
    sb.append("    isRecipient: ").append(toIndentedString(isRecipient)).append("\n");
    sb.append("    isSignature: ").append(toIndentedString(isSignature)).append("\n");
    sb.append("    isCopyNotice: ").append(toIndentedString(isCopyNotice)).append("\n");
    sb.append("    isMerchantHeader: ").append(toIndentedString(isMerchantHeader)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    timestamp: ").append(toIndentedString(timestamp)).append("\n");
    sb.append("    leftFormat: ").append(toIndentedString(leftFormat)).append("\n");
    sb.append("    rightFormat: ").append(toIndentedString(rightFormat)).append("\n");
    sb.append("}");
    return sb.toString();
  }


}
