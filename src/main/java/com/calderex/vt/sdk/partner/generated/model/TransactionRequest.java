/*
 * Carries the data for one transaction request, six values in all: five strings and a nested
 * TransactionRequestPayload, mapped to JSON by Jackson. @JsonPropertyOrder fixes the written order
 * to svpaId, readerIdentifier, trxId, plaintextBlock, encryptedBlock, payload, whatever order the
 * fields are declared in, and every getter writes its field even when null. Callers build an
 * instance with the fluent methods, which return this, while Jackson fills it through the setters
 * when reading. equals, hashCode and toString all cover the same six fields.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Object containing data pertaining to the request to process a transaction.
 */
@JsonPropertyOrder({
  TransactionRequest.JSON_PROPERTY_SVPA_ID,
  TransactionRequest.JSON_PROPERTY_READER_IDENTIFIER,
  TransactionRequest.JSON_PROPERTY_TRX_ID,
  TransactionRequest.JSON_PROPERTY_PLAINTEXT_BLOCK,
  TransactionRequest.JSON_PROPERTY_ENCRYPTED_BLOCK,
  TransactionRequest.JSON_PROPERTY_PAYLOAD
})
public final class TransactionRequest {
  // The JSON names are kept as constants so that the property annotations and the order list above
  // use the same strings.
  public static final String JSON_PROPERTY_ENCRYPTED_BLOCK = "encryptedBlock";

  public static final String JSON_PROPERTY_PAYLOAD = "payload";

  public static final String JSON_PROPERTY_PLAINTEXT_BLOCK = "plaintextBlock";

  public static final String JSON_PROPERTY_READER_IDENTIFIER = "readerIdentifier";

  public static final String JSON_PROPERTY_SVPA_ID = "svpaId";

  public static final String JSON_PROPERTY_TRX_ID = "trxId";

  private String encryptedBlock;
  // A nested object; its equality comes from TransactionRequestPayload's own equals.
  private TransactionRequestPayload payload;
  private String plaintextBlock;
  private String readerIdentifier;
  private String svpaId;

  private String trxId;

  // Adds four spaces after each line break, so any value whose text spans several lines nests one
  // level deeper than this object's fields; null prints as "null".
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  // Each fluent method stores its argument unchecked, null included, and returns this so calls
  // chain, e.g. new TransactionRequest().svpaId(a).trxId(b).
  public final TransactionRequest encryptedBlock(final String encryptedBlock) {
    this.encryptedBlock = encryptedBlock;
    return this;
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || TransactionRequest.class != o.getClass()) {
      return false;
    }
    final TransactionRequest transactionRequest = (TransactionRequest) o;
    // Two requests are equal only when all six fields match, so a difference in payload alone
    // makes them unequal.
    return Objects.equals(this.svpaId, transactionRequest.svpaId)
        && Objects.equals(this.readerIdentifier, transactionRequest.readerIdentifier)
        && Objects.equals(this.trxId, transactionRequest.trxId)
        && Objects.equals(this.plaintextBlock, transactionRequest.plaintextBlock)
        && Objects.equals(this.encryptedBlock, transactionRequest.encryptedBlock)
        && Objects.equals(this.payload, transactionRequest.payload);
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_ENCRYPTED_BLOCK)
  @Nonnull
  public final String getEncryptedBlock() {
    return encryptedBlock;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_PAYLOAD)
  @Nonnull
  public final TransactionRequestPayload getPayload() {
    // Returns the stored object itself, so changes made to it alter this request.
    return payload;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_PLAINTEXT_BLOCK)
  @Nonnull
  public final String getPlaintextBlock() {
    return plaintextBlock;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_READER_IDENTIFIER)
  @Nonnull
  public final String getReaderIdentifier() {
    return readerIdentifier;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_SVPA_ID)
  @Nonnull
  public final String getSvpaId() {
    return svpaId;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_TRX_ID)
  @Nonnull
  public final String getTrxId() {
    return trxId;
  }

  @Override
  public final int hashCode() {
    // Hashes the same six fields that equals compares, so equal requests share a hash code.
    return Objects.hash(svpaId, readerIdentifier, trxId, plaintextBlock, encryptedBlock, payload);
  }

  public final TransactionRequest payload(final TransactionRequestPayload payload) {
    this.payload = payload;
    return this;
  }

  public final TransactionRequest plaintextBlock(final String plaintextBlock) {
    this.plaintextBlock = plaintextBlock;
    return this;
  }

  public final TransactionRequest readerIdentifier(final String readerIdentifier) {
    this.readerIdentifier = readerIdentifier;
    return this;
  }

  // The setters are the path Jackson uses when reading; they overwrite the field and return
  // nothing, unlike the fluent methods.
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_ENCRYPTED_BLOCK)
  public final void setEncryptedBlock(final String encryptedBlock) {
    this.encryptedBlock = encryptedBlock;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_PAYLOAD)
  public final void setPayload(final TransactionRequestPayload payload) {
    this.payload = payload;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_PLAINTEXT_BLOCK)
  public final void setPlaintextBlock(final String plaintextBlock) {
    this.plaintextBlock = plaintextBlock;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_READER_IDENTIFIER)
  public final void setReaderIdentifier(final String readerIdentifier) {
    this.readerIdentifier = readerIdentifier;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_SVPA_ID)
  public final void setSvpaId(final String svpaId) {
    this.svpaId = svpaId;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_TRX_ID)
  public final void setTrxId(final String trxId) {
    this.trxId = trxId;
  }

  public final TransactionRequest svpaId(final String svpaId) {
    this.svpaId = svpaId;
    return this;
  }

  @Override
  public final String toString() {
    // Fields print in the same order as the JSON output, for example "trxId: null" when trxId was
    // never set.
    return "class TransactionRequest {\n    svpaId: " + toIndentedString(svpaId)
        + "\n    readerIdentifier: " + toIndentedString(readerIdentifier) + "\n    trxId: "
        + toIndentedString(trxId) + "\n    plaintextBlock: " + toIndentedString(plaintextBlock)
        + "\n    encryptedBlock: " + toIndentedString(encryptedBlock) + "\n    payload: "
        + toIndentedString(payload) + "\n}";
  }

  public final TransactionRequest trxId(final String trxId) {
    this.trxId = trxId;
    return this;
  }
}
