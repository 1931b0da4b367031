package io.renbeza.client.meta.a;

import kotlin.KotlinNothingValueException;

public final class e_2 {

    /**
     * The exception is returned only if raiseFailureException returns, giving the caller something
     * to throw.
     */
    public static KotlinNothingValueException a(p0 p) {
        p.raiseFailureException();
        return new KotlinNothingValueException();
    }
}
