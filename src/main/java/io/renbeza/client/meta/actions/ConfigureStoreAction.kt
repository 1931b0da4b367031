/*
 * Answers a request to configure the service on a store, given a store object, a store reference
 * or an acquirer store id. Every entry point ends in either a direct reply or
 * resolveStoreOrReference. That method answers at once when it already holds StoreData; otherwise
 * it looks the store up through GetStore and re-enters invoke with the result. Replies go through
 * the inherited respond and failWithReason. onStoreResolved drops results that arrive once the
 * managed request is final.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.config.storeIdReferenceOf
import io.renbeza.client.config.partnerStoreIdReferenceOf
import io.renbeza.client.config.nullable
import io.renbeza.client.config.nonNullable
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.ChunkedList
import io.renbeza.client.Failure
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.StoreReference
import io.renbeza.client.config.StoreReferenceType
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.ChunkedListFactory
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.meta.impl.CountrySupport
import io.renbeza.client.toShortString
import io.renbeza.client.meta.impl.StoreData
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.protocol.Category
import io.renbeza.client.meta.protocol.Chunk

import io.renbeza.client.meta.protocol.MessageEnvelope

/**
 * Response type StoreData, code 220 and a 90000 ms timeout are fixed here; the request, chunk and
 * callback come from the caller.
 */
class ConfigureStoreAction(
	request: ManagedRequest,
	chunk: ChunkedList.Chunk?,
	callback: (ResponseCallback<Store>, Request, MessageEnvelope?, Store?, MessageEnvelope?, Any?, Boolean) -> Int
) : ResponseCallback<Store>(StoreData::class.java, 220, timeout = 90000L, request = request, chunk = chunk, callback = callback), ConfigureRenbezaOnStoreCallback {


	override fun forChunk(requestId: MessageEnvelope, current: Chunk): MessageEnvelope {
		// The first six chunks use the large category, all later ones the normal one
		val widthClass = when (current.value) {
			in 0..5 -> Category.LARGE
			else -> Category.NORMAL
		}
		// The chunk is copied with the new category rather than changed in place, and only the
		// envelope holding the copy is passed to advanceChunk.
		return advanceChunk(requestId.withChunk(current.copy(category = widthClass)))
	}

	override fun invoke(request: Request, store: Store, partnerTerminalId: String?): Boolean {
		// Only StoreData can be turned into a configuration directly; any other Store is first
		// reduced to a reference and looked up.
		return if (store is StoreData) {
			respond(request, CountrySupport.configurationOf(store, partnerTerminalId), null)
		} else {
			resolveStoreOrReference(request, store, partnerTerminalId)
		}
	}

	override fun invoke(request: Request, storeReference: StoreReference<*>, partnerTerminalId: String?): Boolean {
		// The reference is passed through nullable() and then handled like any other
		// store-or-reference value.
		return resolveStoreOrReference(request, storeReference.nullable(), partnerTerminalId)
	}

	override fun invoke(request: Request, acquirerStoreId: String): Boolean {
		// Wraps the id in an acquirer-store reference and re-enters invoke with it.
		return invoke(request, acquirerStoreIdReferenceOf(acquirerStoreId))
	}

	fun resolveStoreOrReference(request: Request, storeOrReference: Any?, partnerTerminalId: String?): Boolean {
		// Without a ConfigManager behind the request no lookup is possible, so this fails with
		// code 310, detail 120, before the input is even checked.
		val manager = (request as? ManagedRequest)?.manager as? ConfigManager
			?: return respond(request, failure = ClientFailure(code = 310, detailedCode = 120, severity = 180, message = "!$request"))
		if (storeOrReference == null) {
			// A null input fails locally with code 320, and no lookup is attempted.
			return failWithReason(request, 320, reason = "missing store or reference", origin = Tier.LOCAL)
		}
		// A StoreReference is used as it is; anything else goes through resolveReference, and a
		// null from there fails with 320/108 naming the value.
		val reference = (storeOrReference as? StoreReference<*> ?: resolveReference(storeOrReference, manager.log))
			?: return failWithReason(
				request,
				320,
				108,
				"invalid store type: '" + (try {
					// The value is of unknown type, so toString() is guarded; if it throws, the
					// message shows null in the quotes.
					storeOrReference.toString()
				} catch (e: Throwable) {
					null
				}) + "'",
				Tier.LOCAL
			)

		// A reference that already wraps StoreData skips the lookup; any other reference is
		// fetched with the request's code, and the answer lands in onStoreResolved.
		return if (reference.type === StoreReferenceType.STORE && reference.reference is StoreData) {
			invoke(request, reference.reference as Store, partnerTerminalId)
		} else GetStore.Caller.call(
			manager,
			reference,
			request.requestCode
		) { result, failure -> onStoreResolved(request, this, partnerTerminalId, reference, result, failure) }

	}

	/**
	 * Same as the three-argument overload with no partner terminal id.
	 */
	override fun invoke(request: Request, value: Store): Boolean {
		return invoke(request, value, null)
	}

	// Tries the partner store id, then the acquirer store id, then the store id
	fun resolveReference(storeOrReference: Any, log: Log2?): StoreReference<*>? {
		// A value that is not a Store leaves every step null, so null is returned and the caller
		// fails with 320/108.
		val store = storeOrReference as? Store
		var reference: StoreReference<*>? = if (store != null) {
			// Each id read is wrapped in try, so a throwing getter just moves on to the next kind
			// of id. For example, a Store with a null partnerId but a readable acquirerStoreId
			// yields an acquirer reference.
			try {
				val partnerId = store.partnerId
				if (partnerId != null) partnerStoreIdReferenceOf(partnerId) else null
			} catch (e: Throwable) {
				null
			}
		} else null
		if (reference == null) {
			reference = if (store != null) {
				try {
					acquirerStoreIdReferenceOf(store.acquirerStoreId)
				} catch (e: Throwable) {
					null
				}
			} else null
			if (reference == null) {
				reference = if (store != null) {
					try {
						storeIdReferenceOf(store.id)
					} catch (e: Throwable) {
						null
					}
				} else null
			}
		}
		// These texts are only used in the log line; the store texts are built under try so that a
		// failing toString does not abort resolution.
		val referenceText = reference?.toString(true)
		val storeText = if (store != null) {
			try {
				store.toString()
			} catch (e: Throwable) {
				null
			}
		} else null
		var schemeText: String? = null
		if (store != null) {
			try {
				schemeText = store.toShortString()

			} catch (e: Throwable) {
				log?.log(5, e, "__01e91ecbe8c6ac8981b3570350a10b8a4c1159d0d8a0892cd7e8b0f452d800ee__%s", e.toString())
			}
		}
		// The message is logged at level 5 every time this method runs, including when a reference
		// was found.
		log!!.log(
			5,
			"Unexpected store type to be resolved by reference: '%s' -> %s: %s",
			referenceText,
			storeText,
			schemeText
		)
		return reference
	}

	companion object {

		fun onStoreResolved(request: Request, action: ConfigureStoreAction, partnerTerminalId: String?, reference: StoreReference<*>?, result: Store?, failure: Failure?) {
			// Results that arrive after the request reached a final state are ignored, so a late
			// lookup does not answer the request again.
			if ((request as ManagedRequest).state.final) {
				return
			}
			// A found store re-enters invoke, a failure is passed on, and when neither is present
			// the request fails locally with 2400/1070 "no such store".
			if (result != null) {
				action.invoke(request, result, partnerTerminalId)
			} else if (failure != null) {
				action.failWithReason(request, failure)
			} else {
				action.failWithReason(request, 2400, 1070, "no such store: '" + reference.nonNullable()?.toString(true) + "'", Tier.LOCAL)
			}
		}
	}

}
