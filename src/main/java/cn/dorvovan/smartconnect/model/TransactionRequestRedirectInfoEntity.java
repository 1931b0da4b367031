package cn.dorvovan.smartconnect.model;

import androidx.annotation.Nullable;

/**
 * Where the payment app returns after the transaction: a package and the class to start in it.
 */
public class TransactionRequestRedirectInfoEntity {
    @Nullable
    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(@Nullable String packageName) {
        this.packageName = packageName;
    }

    @Nullable
    public String getClassName() {
        return this.className;
    }

    public void setClassName(@Nullable String className) {
        this.className = className;
    }

    private String packageName;
    private String className;
}
