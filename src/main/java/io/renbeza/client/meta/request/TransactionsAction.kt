/*
 * Presents an ActionDelegate as a GetTransactions list action that carries a batch number, an
 * origin tier and an entity, all read once at construction. Only failures are forwarded to the
 * delegate.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.ListAction
import io.renbeza.client.transaction.GetTransactions

class TransactionsAction(delegate: ActionDelegate) : ListAction<Transaction>(delegate), GetTransactions {

    /**
     * All three properties are nullable and take no default when the delegate lacks the matching
     * argument.
     */
    override val batchNumber: String? = delegate.arg1(String::class.java)
    override val origin: Tier? = delegate.arg2(Tier::class.java)
    override val entity: Entity? = delegate.arg3(Entity::class.java)

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = delegate.callOnFailure(manager, request, failure)

}
