package io.renbeza.client.domain

import android.os.PersistableBundle

/**
 * Carries the data the point of sale attached.
 */
interface Pos {

    /** The POS data, if any. */
    val posData: PersistableBundle?

}
