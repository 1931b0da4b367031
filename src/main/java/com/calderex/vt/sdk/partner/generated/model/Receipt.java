/*
 * Wraps one ordered list of printable receipt lines for JSON, together with chained add and set
 * methods and value-based equals, hashCode and toString. The list starts empty, so a fresh receipt
 * serializes with an empty lines array and getLines is non-null until null is set.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Receipt
 */
@JsonPropertyOrder({
    Receipt.JSON_PROPERTY_LINES
})
public final class Receipt {
    public static final String JSON_PROPERTY_LINES = "lines";
    // Starts as an empty list rather than null, matching the Nonnull, ALWAYS-included getter.
    private List<ReceiptLinesInner> lines = new ArrayList<>();

    public Receipt() {
    }

    // Recreates the list if it was set to null, then appends, so lines keep the order in which
    // they were added.
    public Receipt addLinesItem(ReceiptLinesInner linesItem) {
        if (this.lines == null) {
            this.lines = new ArrayList<>();
        }
        this.lines.add(linesItem);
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
        if (Receipt.class != o.getClass()) {
            return false;
        }
        Receipt receipt = (Receipt) o;
        // List equality compares element by element in order, so the same lines in a different
        // order make two receipts unequal.
        return 
            Objects.equals(this.lines, receipt.lines);
    }

    /**
     * printable lines
     *
     * @return lines
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_LINES)
    @Nonnull
    public List<ReceiptLinesInner> getLines() {
        return lines;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lines);
    }

    // Stores the caller's list reference, so later changes to that list change this receipt.
    public Receipt lines(List<ReceiptLinesInner> lines) {
        this.lines = lines;
        return this;
    }

    /**
     * printable lines
     *
     * @param lines
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_LINES)
    public void setLines(List<ReceiptLinesInner> lines) {
        this.lines = lines;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class Receipt {\n");
        sb.append("    lines: ").append(toIndentedString(lines)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    // Null prints as "null", and every newline in a nested value gains four spaces of indent.
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
