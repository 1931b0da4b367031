package com.calderex.vt.sdk.partner.client

import com.fasterxml.jackson.core.type.TypeReference
import com.calderex.vt.sdk.partner.generated.model.MerchantInfo

// Jackson type token used when reading models in PartnerClient.information.
class PartnerClientInformationLambda18Lambda17Lambda16InlinedModelFromJson1 : TypeReference<MerchantInfo>()
