package io.renbeza.client.meta.format

/**
 * Converts a field's name and value to a FieldValue.
 */
fun interface ValueFormatter {
    /**
     * As a fun interface, a lambda can supply this single method.
     */
    fun formatField(field: String, name: Any?, value: Any?, format: FieldFormat): LocalisedFields.FieldValue
}
