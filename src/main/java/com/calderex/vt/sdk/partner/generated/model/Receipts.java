/*
 * Pairs two Receipt objects, one for the cardholder and one for the merchant, as a mutable Jackson
 * bean filled by chained or plain setters. Both are null after the no-argument constructor even
 * though the getters are marked non-null, and both are always written to JSON, as null when unset.
 * equals, hashCode and toString cover exactly these two fields, so equality rests on Receipt's own
 * equals.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.annotation.Nonnull;

@JsonPropertyOrder({
  Receipts.JSON_PROPERTY_CARDHOLDER,
  Receipts.JSON_PROPERTY_MERCHANT
})
public final class Receipts {
    public static final String JSON_PROPERTY_CARDHOLDER = "cardholder";

    public static final String JSON_PROPERTY_MERCHANT = "merchant";

    private Receipt cardholder;

    private Receipt merchant;

    public Receipts() {}

    public Receipts cardholder(Receipt cardholder) {
        this.cardholder = cardholder;
        return this;
    }

    public Receipts merchant(Receipt merchant) {
        this.merchant = merchant;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Differing classes pass through the empty branch to the final return false.
        if (getClass() != o.getClass());
        else {
            Receipts receipts = (Receipts) o;
            return Objects.equals(cardholder, receipts.cardholder)
                    && Objects.equals(merchant, receipts.merchant);
        }
        return false;
    }

    /** Get cardholder
    * @return cardholder
    */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CARDHOLDER)
    @Nonnull
    public Receipt getCardholder() {
        return cardholder;
    }

    /** Get merchant
    * @return merchant
    */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_MERCHANT)
    @Nonnull
    public Receipt getMerchant() {
        return merchant;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cardholder, merchant);
    }

    // ALWAYS inclusion keeps an unset field in the output as "cardholder": null rather than
    // dropping it; the merchant setter behaves the same way.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CARDHOLDER)
    public void setCardholder(Receipt cardholder) {
        this.cardholder = cardholder;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_MERCHANT)
    public void setMerchant(Receipt merchant) {
        this.merchant = merchant;
    }

    @Override
    public String toString() {
        return "class Receipts {\n"
                + "    cardholder: "
                + toIndentedString(cardholder)
                + "\n"
                + "    merchant: "
                + toIndentedString(merchant)
                + "\n"
                + "}";
    }

    // Each continuation line of a nested value gets four spaces, so a Receipt's multi-line
    // toString nests under its field name; null prints as "null".
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
