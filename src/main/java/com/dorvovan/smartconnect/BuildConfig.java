package com.dorvovan.smartconnect;

public final class BuildConfig {
}
