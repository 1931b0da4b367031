package com.calderex.vt.sdk.partner.client

import kotlinx.coroutines.delay

// Short pause used while sending.
internal suspend fun send() = delay(10L)
