/*
 * Exception for LPR errors that hands the fixed "LPR" tag, an error code and a message to
 * AGeneralException.
 */
package com.pax.dal.exceptions;

public class LPRException extends AGeneralException {
    public LPRException(ELPRException exception) {
        super("LPR", exception.getErrCodeFromBasement(), exception.getErrMsg());
    }

    public LPRException(int errCode, String errMsg) {
        super("LPR", errCode, errMsg);
    }
}
