/*
 * Carries four required values as a mutable JSON data object: two strings, a nested MerchantInfo
 * and an Integer terminalCountry. Each field can be set through the Jackson-bound setter or
 * through the chaining method of the same name, and all four are written to JSON even when null.
 * equals, hashCode and toString are all built from the same four fields.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Serializes the keys in the order svpaId, tofNumber, merchantInfo, terminalCountry, regardless of
 * the getter order below.
 */
@JsonPropertyOrder({
  SvpaInfo.JSON_PROPERTY_SVPA_ID,
  SvpaInfo.JSON_PROPERTY_TOF_NUMBER,
  SvpaInfo.JSON_PROPERTY_MERCHANT_INFO,
  SvpaInfo.JSON_PROPERTY_TERMINAL_COUNTRY
})
public final class SvpaInfo {

  public static final String JSON_PROPERTY_SVPA_ID = "svpaId";

  public static final String JSON_PROPERTY_TOF_NUMBER = "tofNumber";

  public static final String JSON_PROPERTY_MERCHANT_INFO = "merchantInfo";

  public static final String JSON_PROPERTY_TERMINAL_COUNTRY = "terminalCountry";

  // All four fields are annotated @Nonnull, yet they start as null after the no-argument
  // constructor. Nothing in this class enforces the annotation, so an unset field is serialized as
  // a JSON null.
  @Nonnull private String svpaId;

  @Nonnull private String tofNumber;

  @Nonnull private MerchantInfo merchantInfo;

  // Held as an Integer, so the JSON value must be a number; this class places no bound on its
  // range.
  @Nonnull private Integer terminalCountry;

  public SvpaInfo() {}

  // Two instances are equal only when all four fields match through Objects.equals, with
  // merchantInfo compared by MerchantInfo's own equals.
  @Override
  public final boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final SvpaInfo svpaInfo = (SvpaInfo) o;
    return Objects.equals(this.svpaId, svpaInfo.svpaId)
        && Objects.equals(this.tofNumber, svpaInfo.tofNumber)
        && Objects.equals(this.merchantInfo, svpaInfo.merchantInfo)
        && Objects.equals(this.terminalCountry, svpaInfo.terminalCountry);
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_MERCHANT_INFO)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final MerchantInfo getMerchantInfo() {
    return merchantInfo;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_SVPA_ID)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final String getSvpaId() {
    return svpaId;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_TERMINAL_COUNTRY)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final Integer getTerminalCountry() {
    return terminalCountry;
  }

  @Nonnull
  @JsonProperty(JSON_PROPERTY_TOF_NUMBER)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final String getTofNumber() {
    return tofNumber;
  }

  // Hash of the same four fields that equals compares, so equal objects hash alike. Mutating any
  // field afterwards changes the hash.
  @Override
  public final int hashCode() {
    return Objects.hash(svpaId, tofNumber, merchantInfo, terminalCountry);
  }

  // Returns this same instance so calls can be chained; it assigns the field exactly as
  // setMerchantInfo does.
  public final SvpaInfo merchantInfo(@Nonnull final MerchantInfo merchantInfo) {
    this.merchantInfo = merchantInfo;
    return this;
  }

  @JsonProperty(JSON_PROPERTY_MERCHANT_INFO)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setMerchantInfo(@Nonnull final MerchantInfo merchantInfo) {
    this.merchantInfo = merchantInfo;
  }

  @JsonProperty(JSON_PROPERTY_SVPA_ID)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setSvpaId(@Nonnull final String svpaId) {
    this.svpaId = svpaId;
  }

  @JsonProperty(JSON_PROPERTY_TERMINAL_COUNTRY)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setTerminalCountry(@Nonnull final Integer terminalCountry) {
    this.terminalCountry = terminalCountry;
  }

  @JsonProperty(JSON_PROPERTY_TOF_NUMBER)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public final void setTofNumber(@Nonnull final String tofNumber) {
    this.tofNumber = tofNumber;
  }

  public final SvpaInfo svpaId(@Nonnull final String svpaId) {
    this.svpaId = svpaId;
    return this;
  }

  public final SvpaInfo terminalCountry(@Nonnull final Integer terminalCountry) {
    this.terminalCountry = terminalCountry;
    return this;
  }

  // Writes one indented line per field, in JSON key order. Nested merchantInfo output passes
  // through toIndentedString, so its continuation lines stay indented under this object.
  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("class SvpaInfo {\n");

    sb.append("    svpaId: ").append(toIndentedString(svpaId)).append("\n");
    sb.append("    tofNumber: ").append(toIndentedString(tofNumber)).append("\n");
    sb.append("    merchantInfo: ").append(toIndentedString(merchantInfo)).append("\n");
    sb.append("    terminalCountry: ").append(toIndentedString(terminalCountry)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null fields print as the text null. A value whose toString spans several lines gets four
    // extra spaces at the start of every line after the first.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  public final SvpaInfo tofNumber(@Nonnull final String tofNumber) {
    this.tofNumber = tofNumber;
    return this;
  }

}
