package com.calderex.vt.sdk.partner.client

import com.fasterxml.jackson.core.type.TypeReference

// Jackson type token used when reading models in PartnerClient.reversal.
class PartnerClientReversalInlinedModelFromJson1 : TypeReference<Any>()
