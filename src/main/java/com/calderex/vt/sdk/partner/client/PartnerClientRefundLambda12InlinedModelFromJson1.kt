package com.calderex.vt.sdk.partner.client

import com.fasterxml.jackson.core.type.TypeReference
import com.calderex.vt.sdk.partner.generated.model.RefundResult

// Jackson type token used when reading models in PartnerClient.refund.
class PartnerClientRefundLambda12InlinedModelFromJson1 : TypeReference<RefundResult>()
