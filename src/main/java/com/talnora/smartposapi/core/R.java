package com.talnora.smartposapi.core;

/**
 * Resource definition
 */
public final class R {
}
