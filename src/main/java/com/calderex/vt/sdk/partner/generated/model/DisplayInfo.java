/*
 * Carries four display strings for Jackson to write and read as JSON: a title, subtitle, amount
 * and optional description. Unlike the receipt line classes, it implements no interface. The first
 * three keys are written even when null, while the description follows the mapper's inclusion
 * setting. Values are set fluently or through setters and compared field by field in equals and
 * hashCode.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/**
 * DisplayInfo
 */
@JsonPropertyOrder({
  // Sets the order of keys in the written JSON.
  DisplayInfo.JSON_PROPERTY_TITLE,
  DisplayInfo.JSON_PROPERTY_SUBTITLE,
  DisplayInfo.JSON_PROPERTY_AMOUNT,
  DisplayInfo.JSON_PROPERTY_DESCRIPTION
})


public final class DisplayInfo {
  public static final String JSON_PROPERTY_TITLE = "title";
  private String title;
  public static final String JSON_PROPERTY_SUBTITLE = "subtitle";
  private String subtitle;
  public static final String JSON_PROPERTY_AMOUNT = "amount";
  // amount is a String, so any formatting of the figure is done by whoever sets it; this class
  // never parses it.
  private String amount;
  public static final String JSON_PROPERTY_DESCRIPTION = "description";
  private String description;
  // Returns this so setters chain, as in new DisplayInfo().title(t).amount(a).
  public DisplayInfo title(String title)
  {
    this.title = title;
    return this;
  }

 /**
   * Get title
   * @return title
  **/
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_TITLE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public String getTitle() {
    // ALWAYS puts the title key in the output even when null. @Nonnull is only an annotation here,
    // and neither accessor checks for null.
    return title;
  }

  @JsonProperty(JSON_PROPERTY_TITLE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setTitle(String title) {
    this.title = title;
  }


  public DisplayInfo subtitle(String subtitle)
  {
    this.subtitle = subtitle;
    return this;
  }

 /**
   * Get subtitle
   * @return subtitle
  **/
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_SUBTITLE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public String getSubtitle() {
    return subtitle;
  }

  @JsonProperty(JSON_PROPERTY_SUBTITLE)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }


  public DisplayInfo amount(String amount)
  {
    this.amount = amount;
    return this;
  }

 /**
   * Get amount
   * @return amount
  **/
  @javax.annotation.Nonnull
  @JsonProperty(JSON_PROPERTY_AMOUNT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public String getAmount() {
    return amount;
  }

  @JsonProperty(JSON_PROPERTY_AMOUNT)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setAmount(String amount) {
    this.amount = amount;
  }


  public DisplayInfo description(String description)
  {
    this.description = description;
    return this;
  }

 /**
   * Get description
   * @return description
  **/
  @javax.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_DESCRIPTION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getDescription() {
    // description is the one optional key. Under USE_DEFAULTS, a mapper set to leave out nulls
    // drops it, while the other three keys stay.
    return description;
  }

  @JsonProperty(JSON_PROPERTY_DESCRIPTION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setDescription(String description) {
    this.description = description;
  }


 	 // Used only by toString. It prints null for a missing value and indents every line after the
 	 // first by four spaces.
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
    // Exact class match is required, and a null argument returns false.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DisplayInfo _displayInfo = (DisplayInfo) o;
    return Objects.equals(this.title, _displayInfo.title) &&
        Objects.equals(this.subtitle, _displayInfo.subtitle) &&
        Objects.equals(this.amount, _displayInfo.amount) &&
        Objects.equals(this.description, _displayInfo.description);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects hash alike.
    return Objects.hash(title, subtitle, amount, description);
  }

  @Override
  public String toString() {
    // Produces a multi-line dump with one labelled line per field, such as "    amount: 12.50"
    // when amount is "12.50".
    StringBuilder sb = new StringBuilder();
    sb.append("class DisplayInfo {\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    subtitle: ").append(toIndentedString(subtitle)).append("\n");
    sb.append("    amount: ").append(toIndentedString(amount)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("}");
    return sb.toString();
  }


}
