/*
 * Models one JSON object holding a scheme name, a list of AID strings and a default flag, which
 * Jackson maps in a fixed property order. Fluent setters return the instance for chaining. The
 * getters and setters carry the Jackson annotations and the JSON names. equals, hashCode and
 * toString all cover the same three fields, so any new field must be added to each of them.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

@JsonPropertyOrder({
        AidListInner.JSON_PROPERTY_NAME,
        AidListInner.JSON_PROPERTY_AIDS,
        AidListInner.JSON_PROPERTY_DEFAULT
})
@JsonTypeName("AidList_inner")
public final class AidListInner {
    public static final String JSON_PROPERTY_NAME = "name";
    private Scheme name;

    public static final String JSON_PROPERTY_AIDS = "aids";
    // Starts as an empty list, but aids(null) or setAids(null) can replace it with null.
    private List<String> aids = new ArrayList<>();

    public static final String JSON_PROPERTY_DEFAULT = "default";
    // Named with a leading underscore because default is a Java keyword; the JSON name stays
    // default through JSON_PROPERTY_DEFAULT.
    private Boolean _default;

    public AidListInner() {
    }

    public final AidListInner _default(Boolean value) {
        this._default = value;
        return this;
    }

    public final AidListInner addAidsItem(String aidsItem) {
        // Recreates the list if aids or setAids has set it to null, so adding never fails on a
        // null list.
        if (this.aids == null) {
            this.aids = new ArrayList<>();
        }
        this.aids.add(aidsItem);
        return this;
    }

    public final AidListInner aids(List<String> aids) {
        // Keeps the caller's list itself, so later addAidsItem calls change that same list; an
        // unmodifiable list such as one from List.of makes addAidsItem throw
        // UnsupportedOperationException.
        this.aids = aids;
        return this;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            AidListInner inner = (AidListInner) other;
            return Objects.equals(this.name, inner.name) && Objects.equals(this.aids, inner.aids) && Objects.equals(this._default, inner._default);
        } else {
            return false;
        }
    }

    // Include.ALWAYS makes Jackson write aids even when it is null or empty.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("aids")
    @Nonnull
    public final List<String> getAids() {
        return this.aids;
    }

    // @Nonnull is not enforced here: this returns null until _default or setDefault stores a
    // value.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("default")
    @Nonnull
    public final Boolean getDefault() {
        return this._default;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("name")
    @Nonnull
    public final Scheme getName() {
        return this.name;
    }

    // Hashes the same three fields that equals compares, so equal instances get equal hashes.
    public int hashCode() {
        return Objects.hash(this.name, this.aids, this._default);
    }

    public final AidListInner name(Scheme name) {
        this.name = name;
        return this;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("aids")
    public final void setAids(List<String> aids) {
        this.aids = aids;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("default")
    public final void setDefault(Boolean value) {
        this._default = value;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("name")
    public final void setName(Scheme name) {
        this.name = name;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AidListInner {\n");
        sb.append("    name: ").append(this.toIndentedString(this.name)).append("\n");
        sb.append("    aids: ").append(this.toIndentedString(this.aids)).append("\n");
        sb.append("    _default: ").append(this.toIndentedString(this._default)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    private String toIndentedString(Object value) {
        // Indents embedded newlines by four spaces so nested multi-line values line up under their
        // label; null prints as the text null.
        return value == null ? "null" : value.toString().replace("\n", "\n    ");
    }
}
