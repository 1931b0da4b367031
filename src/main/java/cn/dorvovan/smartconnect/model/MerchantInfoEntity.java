package cn.dorvovan.smartconnect.model;

import androidx.annotation.Nullable;

/**
 * The merchant a result was made for: the name and two address lines, as SetupParamsEntity sets
 * them.
 */
public class MerchantInfoEntity {
    @Nullable
    public String getName() {
        return this.name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getAddress1() {
        return this.address1;
    }

    public void setAddress1(@Nullable String address1) {
        this.address1 = address1;
    }

    @Nullable
    public String getAddress2() {
        return this.address2;
    }

    public void setAddress2(@Nullable String address2) {
        this.address2 = address2;
    }

    private String name;
    private String address1;
    private String address2;
}
