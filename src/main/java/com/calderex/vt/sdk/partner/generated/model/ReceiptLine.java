/*
 * Holds one receipt line as a mutable Jackson bean with four Boolean flags that start as false,
 * plus a line number and a type string that start as null. Callers fill it through the chained
 * setters, which return the same instance, or through the plain setters that Jackson uses when
 * reading JSON. The getters drive writing, in the order fixed by the property-order annotation.
 * equals, hashCode and toString all cover the same six fields, so two lines built with the same
 * values compare equal and hash alike.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Fixes JSON output order to lineNo first and type last, which differs from the alphabetical order
 * of the constants below; reordering this list changes the written text but not how input is read.
 */
@JsonPropertyOrder({
  ReceiptLine.JSON_PROPERTY_LINE_NO,
  ReceiptLine.JSON_PROPERTY_IS_RECIPIENT,
  ReceiptLine.JSON_PROPERTY_IS_SIGNATURE,
  ReceiptLine.JSON_PROPERTY_IS_COPY_NOTICE,
  ReceiptLine.JSON_PROPERTY_IS_MERCHANT_HEADER,
  ReceiptLine.JSON_PROPERTY_TYPE
})
public final class ReceiptLine implements ReceiptLinesInner {
    // These names are shared by the order annotation, the getters and the setters, so renaming a
    // JSON field means changing only the constant.
    public static final String JSON_PROPERTY_IS_COPY_NOTICE = "isCopyNotice";

    public static final String JSON_PROPERTY_IS_MERCHANT_HEADER = "isMerchantHeader";

    public static final String JSON_PROPERTY_IS_RECIPIENT = "isRecipient";

    public static final String JSON_PROPERTY_IS_SIGNATURE = "isSignature";

    public static final String JSON_PROPERTY_LINE_NO = "lineNo";

    public static final String JSON_PROPERTY_TYPE = "type";

    private Integer lineNo;

    // The flags start as false rather than null, so a line from the no-argument constructor writes
    // them as false; the setters still accept null, which replaces the default.
    private Boolean isRecipient = false;

    private Boolean isSignature = false;

    private Boolean isCopyNotice = false;

    private Boolean isMerchantHeader = false;

    private String type;

    public ReceiptLine() {}

    // Writes the same field as setIsCopyNotice and returns this instance, so new
    // ReceiptLine().lineNo(3).isSignature(true) builds a line in one expression.
    public ReceiptLine isCopyNotice(Boolean isCopyNotice) {
        this.isCopyNotice = isCopyNotice;
        return this;
    }

    public ReceiptLine isMerchantHeader(Boolean isMerchantHeader) {
        this.isMerchantHeader = isMerchantHeader;
        return this;
    }

    public ReceiptLine isRecipient(Boolean isRecipient) {
        this.isRecipient = isRecipient;
        return this;
    }

    public ReceiptLine isSignature(Boolean isSignature) {
        this.isSignature = isSignature;
        return this;
    }

    public ReceiptLine lineNo(Integer lineNo) {
        this.lineNo = lineNo;
        return this;
    }

    public ReceiptLine type(String type) {
        this.type = type;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first, then null, then the exact runtime class, so another
        // ReceiptLinesInner implementation is never equal even with matching values.
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // When the classes differ, the empty statement does nothing and control drops to the final
        // return false.
        if (getClass() != o.getClass());
        else {
            ReceiptLine receiptLine = (ReceiptLine) o;
            // Objects.equals lets two nulls match, so two lines with lineNo null and all flags
            // false are equal, while false in one and null in the other for the same flag are not.
            if (Objects.equals(lineNo, receiptLine.lineNo)) {
                if (Objects.equals(isRecipient, receiptLine.isRecipient)) {
                    if (Objects.equals(isSignature, receiptLine.isSignature)) {
                        if (Objects.equals(isCopyNotice, receiptLine.isCopyNotice)) {
                            if (Objects.equals(isMerchantHeader, receiptLine.isMerchantHeader)) {
                                return Objects.equals(type, receiptLine.type);
                            }
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /** Get isCopyNotice
    * @return isCopyNotice
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_IS_COPY_NOTICE)
    @Nullable
    public Boolean getIsCopyNotice() {
        return isCopyNotice;
    }

    /** Get isMerchantHeader
    * @return isMerchantHeader
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_IS_MERCHANT_HEADER)
    @Nullable
    public Boolean getIsMerchantHeader() {
        return isMerchantHeader;
    }

    /** Get isRecipient
    * @return isRecipient
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_IS_RECIPIENT)
    @Nullable
    public Boolean getIsRecipient() {
        return isRecipient;
    }

    /** Get isSignature
    * @return isSignature
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_IS_SIGNATURE)
    @Nullable
    public Boolean getIsSignature() {
        return isSignature;
    }

    /** Get lineNo
    * @return lineNo
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_LINE_NO)
    @Nullable
    public Integer getLineNo() {
        return lineNo;
    }

    /** Get type
    * @return type
    */
    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_TYPE)
    @Nullable
    public String getType() {
        return type;
    }

    // Hashes the same six fields that equals compares, so equal lines hash alike; a field added to
    // one method needs the same change in the other.
    @Override
    public int hashCode() {
        return Objects.hash(
                lineNo, isRecipient, isSignature, isCopyNotice, isMerchantHeader, type);
    }

    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_IS_COPY_NOTICE)
    public void setIsCopyNotice(Boolean isCopyNotice) {
        this.isCopyNotice = isCopyNotice;
    }

    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_IS_MERCHANT_HEADER)
    public void setIsMerchantHeader(Boolean isMerchantHeader) {
        this.isMerchantHeader = isMerchantHeader;
    }

    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_IS_RECIPIENT)
    public void setIsRecipient(Boolean isRecipient) {
        this.isRecipient = isRecipient;
    }

    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_IS_SIGNATURE)
    public void setIsSignature(Boolean isSignature) {
        this.isSignature = isSignature;
    }

    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_LINE_NO)
    public void setLineNo(Integer lineNo) {
        this.lineNo = lineNo;
    }

    @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_TYPE)
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "class ReceiptLine {\n"
                + "    lineNo: "
                + toIndentedString(lineNo)
                + "\n"
                + "    isRecipient: "
                + toIndentedString(isRecipient)
                + "\n"
                + "    isSignature: "
                + toIndentedString(isSignature)
                + "\n"
                + "    isCopyNotice: "
                + toIndentedString(isCopyNotice)
                + "\n"
                + "    isMerchantHeader: "
                + toIndentedString(isMerchantHeader)
                + "\n"
                + "    type: "
                + toIndentedString(type)
                + "\n"
                + "}";
    }

    // Null gives the text "null"; otherwise each newline gets four spaces after it, so "a\nb"
    // becomes "a\n    b" and stays indented under its field name.
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
