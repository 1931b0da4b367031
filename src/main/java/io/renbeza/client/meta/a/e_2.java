/*
 * Makes the given failure raise its exception, and returns a KotlinNothingValueException only if
 * that call comes back normally.
 */
package io.renbeza.client.meta.a;

import io.renbeza.client.Failure;
import kotlin.KotlinNothingValueException;

public final class e_2 {

    public static KotlinNothingValueException a(Failure p) {
        p.raiseFailureException();
        return new KotlinNothingValueException();
    }
}
