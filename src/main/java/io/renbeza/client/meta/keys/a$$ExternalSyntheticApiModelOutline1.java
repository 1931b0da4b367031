/*
 * An empty abstract class with no fields or methods, never instantiable directly.
 */
package io.renbeza.client.meta.keys;

public abstract class a$$ExternalSyntheticApiModelOutline1 {
}
