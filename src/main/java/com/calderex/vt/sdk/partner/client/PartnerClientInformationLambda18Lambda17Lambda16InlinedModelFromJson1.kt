package com.calderex.vt.sdk.partner.client

import com.fasterxml.jackson.core.type.TypeReference

// Jackson type token used when reading models in PartnerClient.information.
class PartnerClientInformationLambda18Lambda17Lambda16InlinedModelFromJson1 : TypeReference<Any>()
