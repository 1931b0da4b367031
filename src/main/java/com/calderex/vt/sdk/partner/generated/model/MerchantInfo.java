/*
 * Describes a merchant as a JSON object with the properties name, address, zipCode and city, which
 * Jackson writes in that order. Each field has a chaining setter that returns this for building,
 * plus a getter and setter that Jackson binds to the JSON property. Name is always written, even
 * when null; the other three follow the mapper's default inclusion. equals, hashCode and toString
 * all cover the same four fields.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/**
 * The merchant a terminal belongs to, as printed on its receipts.
 */
@JsonPropertyOrder({
  MerchantInfo.JSON_PROPERTY_NAME,
  MerchantInfo.JSON_PROPERTY_ADDRESS,
  MerchantInfo.JSON_PROPERTY_ZIP_CODE,
  MerchantInfo.JSON_PROPERTY_CITY
})
public final class MerchantInfo {
  // The constants are used both in @JsonPropertyOrder and on the accessors, so renaming one moves
  // the JSON key everywhere.
  public static final String JSON_PROPERTY_NAME = "name";
  private String name;
  public static final String JSON_PROPERTY_ADDRESS = "address";
  private String address;
  public static final String JSON_PROPERTY_ZIP_CODE = "zipCode";
  private String zipCode;
  public static final String JSON_PROPERTY_CITY = "city";
  private String city;

  public MerchantInfo() {}

  public MerchantInfo name(String name) {
    this.name = name;
    return this;
  }

  // Nonnull is only an annotation; nothing here rejects a null name, and ALWAYS makes Jackson
  // write it out as null.
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public String getName() {
    return name;
  }

  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setName(String name) {
    this.name = name;
  }

  public MerchantInfo address(String address) {
    this.address = address;
    return this;
  }

  // USE_DEFAULTS defers to the mapper's inclusion setting, so a null address may be left out of
  // the JSON.
  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_ADDRESS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getAddress() {
    return address;
  }

  @JsonProperty(JSON_PROPERTY_ADDRESS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAddress(String address) {
    this.address = address;
  }

  public MerchantInfo zipCode(String zipCode) {
    this.zipCode = zipCode;
    return this;
  }

  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_ZIP_CODE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getZipCode() {
    return zipCode;
  }

  @JsonProperty(JSON_PROPERTY_ZIP_CODE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setZipCode(String zipCode) {
    this.zipCode = zipCode;
  }

  public MerchantInfo city(String city) {
    this.city = city;
    return this;
  }

  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_CITY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getCity() {
    return city;
  }

  @JsonProperty(JSON_PROPERTY_CITY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCity(String city) {
    this.city = city;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes; because the class is final, only another MerchantInfo can be equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MerchantInfo merchantInfo = (MerchantInfo) o;
    return Objects.equals(this.name, merchantInfo.name)
        && Objects.equals(this.address, merchantInfo.address)
        && Objects.equals(this.zipCode, merchantInfo.zipCode)
        && Objects.equals(this.city, merchantInfo.city);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects give equal hashes.
    return Objects.hash(name, address, zipCode, city);
  }

  @Override
  public String toString() {
    return "class MerchantInfo {\n    name: " + name + "\n    address: " + address
        + "\n    zipCode: " + zipCode + "\n    city: " + city + "\n}";
  }
}
