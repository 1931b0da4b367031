package com.calderex.vt.sdk.partner.client

import kotlinx.coroutines.delay

// Short pause used while sending.
internal suspend fun sendDelay8() = delay(10L)
