package io.renbeza.client.domain

/**
 * Provides details for a set of [PaymentProcessor] implementations.
 */
enum class PaymentProcessors(
    /**
     * The terminal ID prefix of this processor.
     */
    val terminalPrefix: String = "N/A",
    /**
     * The maximum length of a POS reference number for this processor.
     */
    val posReferenceNumberMaxSize: Int = 32,
) : PaymentProcessor {

    /**
     * Provider: Aevi
     */
    AEVI,

    /**
     * Provider: Elavon
     */
    ELAVON(terminalPrefix = "ELVN"),

    /**
     * Provider: Fiserv Europe
     */
    FISERV_EUROPE,

    /**
     * Provider: JPMorgan Chase
     */
    JPMCHASE,

    /**
     * Provider: Lavego
     */
    LAVEGO,

    /**
     * Provider: Nets
     */
    NETS(
        terminalPrefix = "ZPY",
        posReferenceNumberMaxSize = 18,
    ),

    /**
     * Provider: Paycore
     */
    PAYCORE(
        terminalPrefix = "PYCR",
        posReferenceNumberMaxSize = 0,
    ),

    /**
     * Provider: Paytrim
     */
    PAYTRIM,

    /**
     * Provider: PEP
     */
    PEP(
        terminalPrefix = "PEP0",
    ),

    /**
     * Provider: Rapyd
     */
    RAPYD(terminalPrefix = "VLTR"),

    /**
     * Provider: Shift4
     */
    SHIFT4,

    /**
     * Provider: Sia
     */
    SIA(terminalPrefix = "SIA0"),

    /**
     * Provider: Swedbank
     */
    SWEDBANK(
        terminalPrefix = "SWDB",
        posReferenceNumberMaxSize = 23,
    ),

    /**
     * Provider: WorldPay
     */
    WORLDPAY;

    /**
     * Every constant names a known processor, so this is false for all of them. Constants without
     * arguments take the defaults: terminal prefix "N/A" and a POS reference limit of 32. NETS
     * allows 18, SWEDBANK 23 and PAYCORE 0.
     */
    override val unknown: Boolean = false

}
