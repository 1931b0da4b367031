/*
 * Carries an error report made of an error code, a support identifier and exception text. All
 * three are supplied by the public constructor or changed through their setters, while getVersion
 * returns the constant 1 without storing it.
 */
package cn.dorvovan.smartconnect.model;

import androidx.annotation.NonNull;

public class ErrorResultEntity {
    public ErrorResultEntity(@NonNull String errorCode,
                             @NonNull String supportID,
                             @NonNull String exception) {
        this.errorCode = errorCode;
        this.supportID = supportID;
        this.exception = exception;
    }

    private ErrorResultEntity() {
    }

    public Integer getVersion() {
        return 1;
    }

    @NonNull
    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(@NonNull String errorCode) {
        this.errorCode = errorCode;
    }

    @NonNull
    public String getSupportID() {
        return this.supportID;
    }

    public void setSupportID(@NonNull String supportID) {
        this.supportID = supportID;
    }

    @NonNull
    public String getException() {
        return this.exception;
    }

    public void setException(@NonNull String exception) {
        this.exception = exception;
    }

    private String errorCode;
    private String supportID;
    private String exception;
}
