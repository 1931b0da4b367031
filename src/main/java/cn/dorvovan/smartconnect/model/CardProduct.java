package cn.dorvovan.smartconnect.model;

import androidx.annotation.Nullable;

/**
 * The product of the card that paid, by name.
 */
public class CardProduct {
    @Nullable
    public String getName() {
        return this.name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    private String name;
}
