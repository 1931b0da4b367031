package io.renbeza.client.meta.keys

/**
 * The names of the chunks in the data of a message, see [ResponseData.ResultKeys].
 */
object KeyNames {

    fun resultName(): String = "result"

    fun receiptName(): String = "receipt"

    fun failureName(): String = "failure"

    fun posDataName(): String = "posData"

}
