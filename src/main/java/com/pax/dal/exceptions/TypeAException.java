/*
 * Exception for TypeA errors that hands the fixed "TypeA" tag, an error code and a message to
 * AGeneralException.
 */
package com.pax.dal.exceptions;

public class TypeAException extends AGeneralException {
    public TypeAException(ETypeAException exception) {
        super("TypeA", exception.getErrCodeFromBasement(), exception.getErrMsg());
    }

    public TypeAException(int errCode, String errMsg) {
        super("TypeA", errCode, errMsg);
    }
}
