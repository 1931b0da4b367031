package io.renbeza.client.meta.format

/** A template whose text reads well but holds a part that cannot be built, e.g. a bad trait value. */
class TemplateException(message: String?, cause: Throwable? = null) : Exception(message, cause)
