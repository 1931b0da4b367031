/*
 * An empty abstract class with no fields or methods, never instantiable directly.
 */
package io.renbeza.client.meta.platform;

public abstract class a$c$$ExternalSyntheticApiModelOutline0 {
}
