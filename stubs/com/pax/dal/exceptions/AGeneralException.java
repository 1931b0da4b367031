/*
 * Stand-in for the PAX DAL SDK's base exception (the SDK is not served): it carries the module
 * tag, the error code and the message that LPRException and TypeAException hand it.
 */
package com.pax.dal.exceptions;

public class AGeneralException extends Exception {
    public AGeneralException(String module, int errCode, String errMsg) {
        super(module + " " + errCode + ": " + errMsg);
    }
}
