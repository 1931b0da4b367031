/*
 * Adds a Defaults holder to LevelNaming whose six level values are all null unless an implementer
 * overrides them.
 */
package io.renbeza.client.meta.logging2

interface ConfigurableLevelNaming : LevelNaming {

    interface Defaults {

        val debug: Int?
            get() = null

        val fatal: Int?
            get() = null

        val verbose: Int?
            get() = null

        val info: Int?
            get() = null

        val error: Int?
            get() = null

        val warn: Int?
            get() = null

    }

    val defaults: Defaults

}
