package io.renbeza.client.meta.bundle

import io.renbeza.client.meta.logging2.Log2

/** Converts between values and bundles, reporting to [log]. */
interface BundleCodec {

    val log: Log2

}
