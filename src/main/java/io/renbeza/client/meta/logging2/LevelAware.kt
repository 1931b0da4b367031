/*
 * Narrows LogScope so that its level can also be set.
 */
package io.renbeza.client.meta.logging2

interface LevelAware : LogScope {

    override var level: Level?

}
