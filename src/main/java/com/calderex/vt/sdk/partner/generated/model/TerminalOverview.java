/*
 * Describes one terminal by an svpaId string, a StatusEnum and a PlatformEnum, and maps them to
 * JSON through Jackson in the order svpaId, status, platform, writing nulls too. Each nested enum
 * carries the exact JSON string for each of its constants. getValue supplies that string when
 * writing, and fromValue turns a string back into a constant when reading, so the enums decide
 * which values are accepted. Fields are filled by fluent methods that return this or by the
 * setters Jackson calls, and equals, hashCode and toString use all three fields.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Overview of a terminal: its SVPA id, status and platform.
 */
@JsonPropertyOrder({
  TerminalOverview.JSON_PROPERTY_SVPA_ID,
  TerminalOverview.JSON_PROPERTY_STATUS,
  TerminalOverview.JSON_PROPERTY_PLATFORM
})
public final class TerminalOverview {
  public static final String JSON_PROPERTY_PLATFORM = "platform";

  public static final String JSON_PROPERTY_STATUS = "status";

  public static final String JSON_PROPERTY_SVPA_ID = "svpaId";

  private PlatformEnum platform;
  private StatusEnum status;

  private String svpaId;

  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || TerminalOverview.class != o.getClass()) {
      return false;
    }
    final TerminalOverview terminalOverview = (TerminalOverview) o;
    // The enum fields compare by identity, while svpaId compares by string content.
    return Objects.equals(this.svpaId, terminalOverview.svpaId)
        && Objects.equals(this.status, terminalOverview.status)
        && Objects.equals(this.platform, terminalOverview.platform);
  }

  /**
   * Specifies device platform type.
   *
   * @return platform
   */
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_PLATFORM)
  @Nonnull
  public final PlatformEnum getPlatform() {
    return platform;
  }

  /**
   * Life cycle status of the terminal.
   *
   * @return status
   */
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_STATUS)
  @Nonnull
  public final StatusEnum getStatus() {
    return status;
  }

  /**
   * SVPA value of the terminal.
   *
   * @return svpaId
   */
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_SVPA_ID)
  @Nonnull
  public final String getSvpaId() {
    return svpaId;
  }

  @Override
  public final int hashCode() {
    // Hashes the same three fields that equals compares, so equal overviews share a hash code.
    return Objects.hash(svpaId, status, platform);
  }

  public final TerminalOverview platform(final PlatformEnum platform) {
    this.platform = platform;
    return this;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_PLATFORM)
  public final void setPlatform(final PlatformEnum platform) {
    this.platform = platform;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_STATUS)
  public final void setStatus(final StatusEnum status) {
    this.status = status;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_SVPA_ID)
  public final void setSvpaId(final String svpaId) {
    this.svpaId = svpaId;
  }

  public final TerminalOverview status(final StatusEnum status) {
    this.status = status;
    return this;
  }

  public final TerminalOverview svpaId(final String svpaId) {
    this.svpaId = svpaId;
    return this;
  }

  @Override
  public final String toString() {
    // The enums print through their own toString, which gives the raw value, so a status shows as
    // "status: ACTIVE".
    return "class TerminalOverview {\n    svpaId: " + toIndentedString(svpaId)
        + "\n    status: " + toIndentedString(status) + "\n    platform: "
        + toIndentedString(platform) + "\n}";
  }

  /**
   * Specifies device platform type.
   */
  public enum PlatformEnum {
    ANDROID("ANDROID"),
    APPLE("APPLE");

    /**
     * The exact string this constant reads from and writes to JSON; it matches the constant's
     * name.
     */
    private String value;

    PlatformEnum(final String value) {
      this.value = value;
    }

    /**
     * Factory create enum.
     *
     * @param value string value
     * @return platform type
     */
    @JsonCreator
    public static PlatformEnum fromValue(final String value) {
      // Scans every constant for an exact, case-sensitive match, so "APPLE" returns APPLE while
      // "apple" falls through.
      for (final PlatformEnum b : PlatformEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      // Any unmatched input, including null, ends here, so reading a terminal with an unknown
      // platform fails instead of leaving the field unset.
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    /**
     * Makes Jackson write the constant as its plain string rather than as an object.
     */
    @JsonValue
    public final String getValue() {
      return value;
    }

    @Override
    public final String toString() {
      return String.valueOf(value);
    }
  }

  /**
   * Life cycle status of the terminal.
   */
  public enum StatusEnum {
    NEW("NEW"),
    ACTIVE("ACTIVE"),
    BLOCKED("BLOCKED"),
    TERMINATED("TERMINATED");

    private String value;

    StatusEnum(final String value) {
      this.value = value;
    }

    /**
     * Factory to create new Enum.
     *
     * @param value string value
     * @return enum status
     */
    @JsonCreator
    public static StatusEnum fromValue(final String value) {
      // Uses the same exact-match scan as PlatformEnum.fromValue: "BLOCKED" returns BLOCKED, while
      // "Blocked" or null reaches the exception below.
      for (final StatusEnum b : StatusEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    /**
     * Jackson writes a status as this string, the same one fromValue accepts, so a written value
     * reads back to the same constant.
     */
    @JsonValue
    public final String getValue() {
      return value;
    }

    @Override
    public final String toString() {
      return String.valueOf(value);
    }
  }
}
