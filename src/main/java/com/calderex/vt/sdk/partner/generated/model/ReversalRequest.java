/*
 * Carries the two identifiers of a reversal request as a mutable Jackson-mapped record, built
 * through chainable methods or setters and read through getters. Both fields are optional: they
 * start null and use default inclusion, so the mapper's settings decide whether null keys are
 * written.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Written JSON lists uuid before svpaId, whatever the order of the members.
 */
@JsonPropertyOrder({
  "uuid",
  "svpaId"
})
public final class ReversalRequest {
  public static final String JSON_PROPERTY_SVPA_ID = "svpaId";
  private String svpaId;

  public static final String JSON_PROPERTY_UUID = "uuid";
  private UUID uuid;

  // Jackson creates an empty instance here before applying the setters.
  public ReversalRequest() {
  }

  public final ReversalRequest svpaId(String svpaId) {
    this.svpaId = svpaId;
    return this;
  }

  /**
   * Get svpaId
   *
   * @return svpaId
   */
  @JsonProperty(JSON_PROPERTY_SVPA_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @Nullable
  public final String getSvpaId() {
    return svpaId;
  }

  /**
   * Get uuid
   *
   * @return uuid
   */
  @JsonProperty(JSON_PROPERTY_UUID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @Nullable
  public final UUID getUuid() {
    return uuid;
  }


  public final ReversalRequest uuid(UUID uuid) {
    this.uuid = uuid;
    return this;
  }

  // Compares both fields null-safely, so two empty requests are equal; only another
  // ReversalRequest can match.
  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ReversalRequest reversalRequest = (ReversalRequest) o;
    return Objects.equals(this.uuid, reversalRequest.uuid)
      && Objects.equals(this.svpaId, reversalRequest.svpaId);
  }

  // Hashes the same two fields that equals compares, so equal requests share a hash; mutating a
  // request held in a hash-based collection makes it unfindable there.
  @Override
  public final int hashCode() {
    return Objects.hash(uuid, svpaId);
  }

  @JsonProperty(JSON_PROPERTY_SVPA_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public final void setSvpaId(String svpaId) {
    this.svpaId = svpaId;
  }

  @JsonProperty(JSON_PROPERTY_UUID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public final void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  // Prints uuid and then svpaId on indented lines, showing a null field as the word null.
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ReversalRequest {\n");
    sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
    sb.append("    svpaId: ").append(toIndentedString(svpaId)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
