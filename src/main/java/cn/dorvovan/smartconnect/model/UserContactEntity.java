/*
 * Plain mutable holder for an email and a phone number, with no validation or format check on
 * either value.
 */
package cn.dorvovan.smartconnect.model;

import androidx.annotation.Nullable;

/**
 * A client's contact details; either may be null.
 */
public class UserContactEntity {
    @Nullable
    public String getEmail() {
        return this.email;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    @Nullable
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(@Nullable String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    private String email;
    private String phoneNumber;
}
