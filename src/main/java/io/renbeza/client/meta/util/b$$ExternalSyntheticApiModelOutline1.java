/*
 * An empty abstract class with no fields or methods, never instantiable directly.
 */
package io.renbeza.client.meta.util;

public abstract class b$$ExternalSyntheticApiModelOutline1 {
}
