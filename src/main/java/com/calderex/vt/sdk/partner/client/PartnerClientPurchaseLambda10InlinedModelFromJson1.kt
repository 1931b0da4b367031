package com.calderex.vt.sdk.partner.client

import com.fasterxml.jackson.core.type.TypeReference
import com.calderex.vt.sdk.partner.generated.model.PurchaseResult

// Jackson type token used when reading models in PartnerClient.purchase.
class PartnerClientPurchaseLambda10InlinedModelFromJson1 : TypeReference<PurchaseResult>()
