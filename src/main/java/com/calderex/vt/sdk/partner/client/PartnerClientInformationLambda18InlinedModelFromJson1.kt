package com.calderex.vt.sdk.partner.client

import com.fasterxml.jackson.core.type.TypeReference
import com.calderex.vt.sdk.shared.enums.InformationKey

// Jackson type token used when reading models in PartnerClient.information.
class PartnerClientInformationLambda18InlinedModelFromJson1 : TypeReference<MutableMap<InformationKey, Any>>()
