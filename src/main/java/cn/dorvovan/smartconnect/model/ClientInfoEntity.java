/*
 * Holds an optional user contact for a client; the getter returns whatever was last set, and null
 * before any set.
 */
package cn.dorvovan.smartconnect.model;

import androidx.annotation.Nullable;

public class ClientInfoEntity {

    private UserContactEntity contact;

    @Nullable
    public UserContactEntity getContact() {
        return contact;
    }

    public void setContact(@Nullable UserContactEntity contact) {
        this.contact = contact;
    }

}
