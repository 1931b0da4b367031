/*
 * Stand-in for the PAX DAL SDK's ELPRException error description (the SDK is not served): an error code
 * from the device layer and its message.
 */
package com.pax.dal.exceptions;

public class ELPRException {
    private final int errCodeFromBasement;
    private final String errMsg;

    public ELPRException(int errCodeFromBasement, String errMsg) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsg = errMsg;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
