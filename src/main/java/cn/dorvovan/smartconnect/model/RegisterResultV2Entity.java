/*
 * Second-version registration result: a required result code plus an optional transaction ID,
 * client ID, response message and nested ErrorResultEntity, with getVersion returning the constant
 * 2. The public constructor demands the result code, while the private no-argument one leaves
 * every field null.
 */
package cn.dorvovan.smartconnect.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RegisterResultV2Entity {
    @NonNull
    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(@NonNull Integer resultCode) {
        this.resultCode = resultCode;
    }

    @Nullable
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(@Nullable String transactionId) {
        this.transactionId = transactionId;
    }

    @Nullable
    public String getClientID() {
        return clientID;
    }

    public void setClientID(@Nullable String clientID) {
        this.clientID = clientID;
    }

    @Nullable
    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(@Nullable String responseMessage) {
        this.responseMessage = responseMessage;
    }

    @Nullable
    public ErrorResultEntity getError() {
        return error;
    }

    public void setError(@Nullable ErrorResultEntity error) {
        this.error = error;
    }

    public int getVersion() {
        return 2;
    }

    /**
     * Reachable only from inside the class or by reflection, and leaves resultCode null along with
     * the four optional fields.
     */
    @SuppressWarnings("unused")
    private RegisterResultV2Entity() {
    }

    /**
     * Only the result code is set here; the transaction ID, client ID, response message and error
     * stay null until their setters run.
     */
    public RegisterResultV2Entity(@NonNull Integer resultCode) {
        this.resultCode = resultCode;
    }

    private Integer resultCode;
    private String transactionId;
    private String clientID;
    private String responseMessage;
    private ErrorResultEntity error;
}
