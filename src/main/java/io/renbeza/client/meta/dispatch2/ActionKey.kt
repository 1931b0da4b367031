package io.renbeza.client.meta.dispatch2

/** Key for a [Dispatcher] action: with a positive collate, equal by collate and action; otherwise equal by action
 * and its token. */
class ActionKey(val action: Dispatcher, val collate: Int) {

   override fun equals(other: Any?): Boolean =
      (other === this) || (other is ActionKey &&
                           if (collate > 0) collate == other.collate && action == other.action
                           else other.collate <= 0 && action == other.action && action.token == other.action.token)

   /**
    * Hashing only the action keeps equal keys in one bucket in both modes, since equality always
    * requires equal actions.
    */
   override fun hashCode() = action.hashCode()

   override fun toString() = if (collate <= 0) action.toString() else "$collate@$action"

}
