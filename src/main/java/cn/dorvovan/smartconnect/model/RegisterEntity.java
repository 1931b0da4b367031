/*
 * Registration request holding a nullable client ID; getVersion returns the constant 1 and is not
 * backed by any field.
 */
package cn.dorvovan.smartconnect.model;

import androidx.annotation.Nullable;

public class RegisterEntity {
    public int getVersion() {
        return 1;
    }

    @Nullable
    public String getClientID() {
        return this.clientID;
    }

    public void setClientID(@Nullable String clientID) {
        this.clientID = clientID;
    }

    private String clientID;
}
