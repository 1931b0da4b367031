/*
 * Labels a thread as its id, '=' and the thread itself, or null.
 */
package io.renbeza.client.samples

private object ThreadLabel : (Thread?) -> String? {

    override fun invoke(thread: Thread?): String? {
        return thread?.let { "${it.id}=${it}" }
    }

}
