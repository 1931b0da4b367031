/*
 * Holds an error as a code and a message, which Jackson reads and writes as a two-key JSON object
 * in the order code, then message. Both properties use ALWAYS, so each key is written even when
 * its value is null. The fluent methods set the fields and return this, and equals and hashCode
 * compare both fields.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.annotation.Nonnull;

@JsonPropertyOrder({ErrorResponse.JSON_PROPERTY_CODE, ErrorResponse.JSON_PROPERTY_MESSAGE})
public final class ErrorResponse {
  public static final String JSON_PROPERTY_CODE = "code";

  public static final String JSON_PROPERTY_MESSAGE = "message";

  // Both fields start as null. The @Nonnull on the getters is only a declaration and is not
  // enforced here.
  private String code;

  private String message;

  public ErrorResponse code(String code) {
    this.code = code;
    return this;
  }

  public ErrorResponse message(String message) {
    this.message = message;
    return this;
  }

  /**
   * Get code
   *
   * @return code
   */
  @Nonnull
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_CODE)
  public String getCode() {
    // Returned as stored. With ALWAYS, a null code is written as "code":null rather than left out.
    return code;
  }

  /**
   * Get message
   *
   * @return message
   */
  @Nonnull
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_MESSAGE)
  public String getMessage() {
    return message;
  }

  @JsonProperty(value = JSON_PROPERTY_CODE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setCode(String code) {
    this.code = code;
  }

  @JsonProperty(value = JSON_PROPERTY_MESSAGE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setMessage(String message) {
    this.message = message;
  }

  // Equal only for the same class with matching code and message under null-safe Objects.equals.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ErrorResponse errorResponse = (ErrorResponse) o;
    return Objects.equals(this.code, errorResponse.code)
        && Objects.equals(this.message, errorResponse.message);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals checks, so equal errors hash alike.
    return Objects.hash(code, message);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ErrorResponse {\n");
    sb.append("    code: ").append(toIndentedString(code)).append("\n");
    sb.append("    message: ").append(toIndentedString(message)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /** Convert the given object to string with each line indented by 4 spaces (except the first line). */
  private String toIndentedString(Object o) {
    // Null becomes the text null, and any newline in a value gets four spaces after it.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
