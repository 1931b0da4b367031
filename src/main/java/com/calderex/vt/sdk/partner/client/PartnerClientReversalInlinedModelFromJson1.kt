package com.calderex.vt.sdk.partner.client

import com.fasterxml.jackson.core.type.TypeReference
import com.calderex.vt.sdk.partner.generated.model.ReversalResult

// Jackson type token used when reading models in PartnerClient.reversal.
class PartnerClientReversalInlinedModelFromJson1 : TypeReference<ReversalResult>()
