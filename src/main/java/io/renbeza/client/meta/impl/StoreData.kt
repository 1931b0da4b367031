package io.renbeza.client.meta.impl

import io.renbeza.client.domain.Store

/**
 * A [Store] as the Renbeza app describes it, with all of its data; a configure request can answer
 * with it directly, while any other Store has to be looked up by a reference first.
 */
interface StoreData : Store
