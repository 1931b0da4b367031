package com.calderex.vt.sdk.partner.client

import com.fasterxml.jackson.core.type.TypeReference

// Jackson type token used when reading models in PartnerClient.refund.
class PartnerClientRefundLambda12InlinedModelFromJson1 : TypeReference<Any>()
