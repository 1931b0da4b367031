/*
 * Four service commands whose string form is the lowercase name, such as "bind_tunnel".
 */
package io.renbeza.client.meta.dispatch2

enum class ServiceCommand {

   START, BIND, BIND_TUNNEL, UNBIND;

   override fun toString(): String {
      return name.lowercase()
   }

}
