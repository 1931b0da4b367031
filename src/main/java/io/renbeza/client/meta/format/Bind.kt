package io.renbeza.client.meta.format

import java.lang.annotation.Inherited

/**
 * Optional [Bind] instances allows customized binding of objects' [String] representations.
 *
 * @property field Field(s) to target.
 * @property format Value representation of the field.
 * @constructor Creates a new [Bind] instance with a specified field and format.
 */
@Retention(AnnotationRetention.RUNTIME)
@Inherited
annotation class Bind(
    vararg val field: String,
    val format: FieldFormat = FieldFormat.INCLUDE,
)
