package io.renbeza.client.domain

import io.renbeza.client.languageOrNull
import io.renbeza.client.capitalize
import java.util.Currency
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode.PUBLICATION

/**
 * Countries as per ISO 3166-1.
 */
public enum class Country(
    public val alpha2: String,
    public val alpha3: String,
    public val numeric: Int,
    private val parentCode: String?,
    public val independent: Boolean = parentCode == null,
    vararg language: String,
) {

    Afghanistan("AF", "AFG", 4, "ps"),
    AlandIslands("AX", "ALA", 248, parentCode = "FI", "sv"),
    Albania("AL", "ALB", 8, "sq"),
    Algeria("DZ", "DZA", 12, "ar"),
    AmericanSamoa("AS", "ASM", 16, parentCode = "US", "en", "sm"),
    Andorra("AD", "AND", 20, "ca"),
    Angola("AO", "AGO", 24, "pt"),
    Anguilla("AI", "AIA", 660, parentCode = "GB", "en"),
    /**
     * Passes null and false explicitly: no parent, yet not independent, which the other
     * constructors cannot express.
     */
    Antarctica("AQ", "ATA", 10, null, false),
    AntiguaAndBarbuda("AG", "ATG", 28, "en"),
    Argentina("AR", "ARG", 32, "es"),
    Armenia("AM", "ARM", 51, "hy"),
    Aruba("AW", "ABW", 533, parentCode = "NL", "nl"),
    Australia("AU", "AUS", 36, "en"),
    Austria("AT", "AUT", 40, "de"),
    Azerbaijan("AZ", "AZE", 31, "az"),
    Bahamas("BS", "BHS", 44, "en"),
    Bahrain("BH", "BHR", 48, "ar", "en"),
    Bangladesh("BD", "BGD", 50, "bn"),
    Barbados("BB", "BRB", 52, "en"),
    Belarus("BY", "BLR", 112, "be", "ru"),
    Belgium("BE", "BEL", 56, "nl", "fr"),
    Belize("BZ", "BLZ", 84, "en"),
    Benin("BJ", "BEN", 204, "fr"),
    Bermuda("BM", "BMU", 60, parentCode = "GB", "en"),
    Bhutan("BT", "BTN", 64, "dz"),
    Bolivia("BO", "BOL", 68, "es"),
    Bonaire("BQ", "BES", 535, parentCode = "NL", "nl"),
    BosniaAndHerzegovina("BA", "BIH", 70, "bs", "hr", "sr"),
    Botswana("BW", "BWA", 72, "en"),
    BouvetIsland("BV", "BVT", 74, parentCode = "NO", "nb", "nn", "no"),
    Brazil("BR", "BRA", 76, "pt"),
    BritishIndianOceanTerritory("IO", "IOT", 86, parentCode = "GB", "en"),
    Brunei("BN", "BRN", 96, "ms"),
    Bulgaria("BG", "BGR", 100, "bg"),
    BurkinaFaso("BF", "BFA", 854, "fr"),
    Burundi("BI", "BDI", 108, "rn", "fr"),
    CaboVerde("CV", "CPV", 132, "pt"),
    Cambodia("KH", "KHM", 116, "km"),
    Cameroon("CM", "CMR", 120, "fr", "en"),
    Canada("CA", "CAN", 124, "en", "fr"),
    CaymanIslands("KY", "CYM", 136, parentCode = "GB", "en"),
    CentralAfricanRepublic("CF", "CAF", 140, "fr", "sg"),
    Chad("TD", "TCD", 148, "ar", "fr"),
    Chile("CL", "CHL", 152, "es"),
    China("CN", "CHN", 156, "zh"),
    ChristmasIsland("CX", "CXR", 162, parentCode = "AU", "en"),
    CocosIslands("CC", "CCK", 166, parentCode = "AU", "en"),
    Colombia("CO", "COL", 170, "es"),
    Comoros("KM", "COM", 174, "fr", "ar"),
    Congo("CG", "COG", 178, "fr"),
    CookIslands("CK", "COK", 184, parentCode = "NZ", "en"),
    CostaRica("CR", "CRI", 188, "es"),
    Croatia("HR", "HRV", 191, "hr"),
    Cuba("CU", "CUB", 192, "es"),
    Curacao("CW", "CUW", 531, parentCode = "NL", "nl", "en"),
    Cyprus("CY", "CYP", 196, "el"),
    Czechia("CZ", "CZE", 203, "cs"),
    DemocraticRepublicOfCongo("CD", "COD", 180, "fr"),
    Denmark("DK", "DNK", 208, "da"),
    Djibouti("DJ", "DJI", 262, "ar", "fr"),
    Dominica("DM", "DMA", 212, "en"),
    DominicanRepublic("DO", "DOM", 214, "es"),
    Ecuador("EC", "ECU", 218, "es"),
    Egypt("EG", "EGY", 818, "ar"),
    ElSalvador("SV", "SLV", 222, "es"),
    EquatorialGuinea("GQ", "GNQ", 226, "es", "fr", "pt"),
    Eritrea("ER", "ERI", 232),
    Estonia("EE", "EST", 233, "et"),
    Eswatini("SZ", "SWZ", 748, "ss", "en"),
    Ethiopia("ET", "ETH", 231, "aa", "am", "om", "so"),
    FalklandIslands("FK", "FLK", 238, parentCode = "GB", "en"),
    FaroeIslands("FO", "FRO", 234, parentCode = "DK", "fo", "da"),
    Fiji("FJ", "FJI", 242, "fj", "en"),
    Finland("FI", "FIN", 246, "fi"),
    France("FR", "FRA", 250, "fr"),
    FrenchGuiana("GF", "GUF", 254, parentCode = "FR", "fr"),
    FrenchPolynesia("PF", "PYF", 258, parentCode = "FR", "fr"),
    FrenchSouthernTerritories("TF", "ATF", 260, parentCode = "FR", "fr"),
    Gabon("GA", "GAB", 266, "fr"),
    Gambia("GM", "GMB", 270, "en"),
    Georgia("GE", "GEO", 268, "ka"),
    Germany("DE", "DEU", 276, "de"),
    Ghana("GH", "GHA", 288, "en"),
    Gibraltar("GI", "GIB", 292, parentCode = "GB", "en"),
    Greece("GR", "GRC", 300, "el"),
    Greenland("GL", "GRL", 304, parentCode = "DK", "kl", "da"),
    Grenada("GD", "GRD", 308, "en"),
    Guadeloupe("GP", "GLP", 312, parentCode = "FR", "fr"),
    Guam("GU", "GUM", 316, parentCode = "US", "en", "ch"),
    Guatemala("GT", "GTM", 320, "es"),
    Guernsey("GG", "GGY", 831, parentCode = "GB", "en"),
    Guinea("GN", "GIN", 324, "fr"),
    GuineaBissau("GW", "GNB", 624, "pt"),
    Guyana("GY", "GUY", 328, "en"),
    Haiti("HT", "HTI", 332, "fr"),
    HeardIslandAndMcDonaldIslands("HM", "HMD", 334, parentCode = "AU", "en"),
    HolySee("VA", "VAT", 336),
    Honduras("HN", "HND", 340, "es"),
    HongKong("HK", "HKG", 344, parentCode = "CN", "zh", "en"),
    Hungary("HU", "HUN", 348, "hu"),
    Iceland("IS", "ISL", 352, "is"),
    India("IN", "IND", 356, "hi", "en"),
    Indonesia("ID", "IDN", 360, "in"),
    Iran("IR", "IRN", 364, "fa"),
    Iraq("IQ", "IRQ", 368, "ar", "ku"),
    Ireland("IE", "IRL", 372, "en", "ga"),
    IsleOfMan("IM", "IMN", 833, parentCode = "GB", "en"),
    Israel("IL", "ISR", 376, "iw"),
    Italy("IT", "ITA", 380, "it"),
    IvoryCoast("CI", "CIV", 384, "fr"),
    Jamaica("JM", "JAM", 388, "en"),
    Japan("JP", "JPN", 392, "ja"),
    Jersey("JE", "JEY", 832, parentCode = "GB", "en"),
    Jordan("JO", "JOR", 400, "ar"),
    Kazakhstan("KZ", "KAZ", 398, "kk", "ru"),
    Kenya("KE", "KEN", 404, "en", "sw"),
    Kiribati("KI", "KIR", 296, "en"),
    Korea("KR", "KOR", 410, "ko"),
    Kuwait("KW", "KWT", 414, "ar"),
    Kyrgyzstan("KG", "KGZ", 417, "ky", "ru"),
    Laos("LA", "LAO", 418, "lo"),
    Latvia("LV", "LVA", 428, "lv"),
    Lebanon("LB", "LBN", 422, "ar"),
    Lesotho("LS", "LSO", 426, "st", "en"),
    Liberia("LR", "LBR", 430, "en"),
    Libya("LY", "LBY", 434, "ar"),
    Liechtenstein("LI", "LIE", 438, "de"),
    Lithuania("LT", "LTU", 440, "lt"),
    Luxembourg("LU", "LUX", 442, "de", "fr"),
    Macao("MO", "MAC", 446, parentCode = "CN", "zh", "pt"),
    Madagascar("MG", "MDG", 450, "mg", "fr"),
    Malawi("MW", "MWI", 454, "en"),
    Malaysia("MY", "MYS", 458, "ms"),
    Maldives("MV", "MDV", 462, "dv"),
    Mali("ML", "MLI", 466, "fr"),
    Malta("MT", "MLT", 470, "mt", "en"),
    MarshallIslands("MH", "MHL", 584, "en"),
    Martinique("MQ", "MTQ", 474, parentCode = "FR", "fr"),
    Mauritania("MR", "MRT", 478, "ar"),
    Mauritius("MU", "MUS", 480),
    Mayotte("YT", "MYT", 175, parentCode = "FR", "fr"),
    Mexico("MX", "MEX", 484, "es"),
    Micronesia("FM", "FSM", 583, "en"),
    Moldova("MD", "MDA", 498, "ro"),
    Monaco("MC", "MCO", 492, "fr"),
    Mongolia("MN", "MNG", 496, "mn"),
    Montenegro("ME", "MNE", 499, "sr"),
    Montserrat("MS", "MSR", 500, parentCode = "GB", "en"),
    Morocco("MA", "MAR", 504, "ar"),
    Mozambique("MZ", "MOZ", 508, "pt"),
    Myanmar("MM", "MMR", 104, "my"),
    Namibia("NA", "NAM", 516, "en"),
    Nauru("NR", "NRU", 520, "na", "en"),
    Nepal("NP", "NPL", 524, "ne"),
    Netherlands("NL", "NLD", 528, "nl"),
    NewCaledonia("NC", "NCL", 540, parentCode = "FR", "fr"),
    NewZealand("NZ", "NZL", 554, "en"),
    Nicaragua("NI", "NIC", 558, "es"),
    Niger("NE", "NER", 562, "fr"),
    Nigeria("NG", "NGA", 566, "en"),
    Niue("NU", "NIU", 570, parentCode = "NZ", "en"),
    NorfolkIsland("NF", "NFK", 574, parentCode = "AU", "en"),
    NorthernMarianaIslands("MP", "MNP", 580, parentCode = "US", "en", "ch"),
    NorthKorea("KP", "PRK", 408, "ko"),
    NorthMacedonia("MK", "MKD", 807, "mk"),
    Norway("NO", "NOR", 578, "nb", "nn", "no"),
    Oman("OM", "OMN", 512, "ar"),
    Pakistan("PK", "PAK", 586, "ur", "en"),
    Palau("PW", "PLW", 585, "en", "ja"),
    Palestine("PS", "PSE", 275, "ar"),
    Panama("PA", "PAN", 591, "es"),
    PapuaNewGuinea("PG", "PNG", 598, "en", "ho"),
    Paraguay("PY", "PRY", 600, "es"),
    Peru("PE", "PER", 604, "es"),
    Philippines("PH", "PHL", 608, "en"),
    Pitcairn("PN", "PCN", 612, parentCode = "GB", "en"),
    Poland("PL", "POL", 616, "pl"),
    Portugal("PT", "PRT", 620, "pt"),
    PuertoRico("PR", "PRI", 630, parentCode = "US", "es","en"),
    Qatar("QA", "QAT", 634, "ar"),
    Reunion("RE", "REU", 638, parentCode = "FR", "fr"),
    Romania("RO", "ROU", 642, "ro"),
    Russia("RU", "RUS", 643, "ru"),
    Rwanda("RW", "RWA", 646, "rw", "fr", "en", "sw"),
    SaintBarthelemy("BL", "BLM", 652, parentCode = "FR", "fr"),
    SaintHelena("SH", "SHN", 654, parentCode = "GB", "en"),
    SaintKittsAndNevis("KN", "KNA", 659, "en"),
    SaintLucia("LC", "LCA", 662, "en"),
    SaintMartin("MF", "MAF", 663, parentCode = "FR", "fr"),
    SaintPierreAndMiquelon("PM", "SPM", 666, parentCode = "FR", "fr"),
    SaintVincentAndTheGrenadines("VC", "VCT", 670, "en"),
    Samoa("WS", "WSM", 882, "sm", "en"),
    SanMarino("SM", "SMR", 674, "it"),
    SaoTomeAndPrincipe("ST", "STP", 678, "pt"),
    SaudiArabia("SA", "SAU", 682, "ar"),
    Senegal("SN", "SEN", 686, "fr"),
    Serbia("RS", "SRB", 688, "sr"),
    Seychelles("SC", "SYC", 690, "en", "fr"),
    SierraLeone("SL", "SLE", 694, "en"),
    Singapore("SG", "SGP", 702, "zh", "en"),
    SintMaarten("SX", "SXM", 534, parentCode = "NL", "en", "nl"),
    Slovakia("SK", "SVK", 703, "sk"),
    Slovenia("SI", "SVN", 705, "sl"),
    SolomonIslands("SB", "SLB", 90, "en"),
    Somalia("SO", "SOM", 706, "so", "ar"),
    SouthAfrica("ZA", "ZAF", 710, "en", "af"),
    SouthGeorgiaAndTheSouthSandwichIslands("GS", "SGS", 239, parentCode = "GB", "en"),
    SouthSudan("SS", "SSD", 728, "ar", "en"),
    Spain("ES", "ESP", 724, "es"),
    SriLanka("LK", "LKA", 144, "si", "ta"),
    Sudan("SD", "SDN", 729, "ar", "en"),
    Suriname("SR", "SUR", 740, "nl"),
    Svalbard("SJ", "SJM", 744, parentCode = "NO", "nb", "nn", "no"),
    Sweden("SE", "SWE", 752, "sv"),
    Switzerland("CH", "CHE", 756, "de", "fr", "it"),
    SyrianArabRepublic("SY", "SYR", 760, "ar"),
    Taiwan("TW", "TWN", 158, "zh", "en"),
    Tajikistan("TJ", "TJK", 762, "tg", "ru"),
    Tanzania("TZ", "TZA", 834, "sw", "en"),
    Thailand("TH", "THA", 764, "th"),
    TimorLeste("TL", "TLS", 626, "pt"),
    Togo("TG", "TGO", 768, "fr"),
    Tokelau("TK", "TKL", 772, parentCode = "NZ", "en"),
    Tonga("TO", "TON", 776, "to", "en"),
    TrinidadAndTobago("TT", "TTO", 780, "en"),
    Tunisia("TN", "TUN", 788, "ar"),
    Turkey("TR", "TUR", 792, "tr"),
    Turkmenistan("TM", "TKM", 795, "tk"),
    TurksAndCaicosIslands("TC", "TCA", 796, parentCode = "GB", "en"),
    Tuvalu("TV", "TUV", 798, "en"),
    Uganda("UG", "UGA", 800, "en", "sw"),
    Ukraine("UA", "UKR", 804, "uk"),
    UnitedArabEmirates("AE", "ARE", 784, "ar"),
    UnitedKingdom("GB", "GBR", 826, "en"),
    UnitedStatesMinorOutlyingIslands("UM", "UMI", 581, parentCode = "US", "en"),
    UnitedStatesOfAmerica("US", "USA", 840, "en", "es"),
    Uruguay("UY", "URY", 858, "es"),
    Uzbekistan("UZ", "UZB", 860, "uz"),
    Vanuatu("VU", "VUT", 548, "bi", "en", "fr"),
    Venezuela("VE", "VEN", 862, "es"),
    Vietnam("VN", "VNM", 704, "vi"),
    VirginIslandsGB("VG", "VGB", 92, parentCode = "GB", "en"),
    VirginIslandsUS("VI", "VIR", 850, parentCode = "US", "en"),
    WallisAndFutuna("WF", "WLF", 876, parentCode = "FR", "fr"),
    WesternSahara("EH", "ESH", 732),
    Yemen("YE", "YEM", 887, "ar"),
    Zambia("ZM", "ZMB", 894, "en"),
    Zimbabwe("ZW", "ZWE", 716, "en"),

    ;

    /**
     * Generate a new enum.
     *
     * If a parent is specified then this is a territory of the parent (and not an independent state).
     */
    constructor(
        alpha2: String,
        alpha3: String,
        numeric: Int,
        parentCode: String? = null,
        language: String,
        vararg languages: String,
    ) : this(
        alpha2, alpha3, numeric,
        parentCode, parentCode == null,
        *(arrayOf(language) + languages)
    )

    /**
     * Generate a new enum for an independent country.
     */
    constructor(
        alpha2: String,
        alpha3: String,
        numeric: Int,
        language: String,
        vararg languages: String,
    ) : this(
        alpha2, alpha3, numeric,
        null,
        language,
        *languages,
    )

    /**
     * Generate a new enum for an independent country without languages.
     */
    constructor(
        alpha2: String,
        alpha3: String,
        numeric: Int,
    ) : this(
        alpha2, alpha3, numeric,
        null, true,
    )

    /**
     * Fully resolved parent of this territory, if any.
     */
    public val country: Country? by lazy(PUBLICATION) { if (parentCode == null) null else of(parentCode) }

    /**
     * String interpolation, including the "!" error messages, therefore shows the alpha-2 code;
     * name and valueOf still use the enum names.
     */
    override fun toString(): String {
        return alpha2
    }

    /**
     * Create the locale with the indicated [language] matching this [alpha2] country.
     */
    @JvmOverloads
    public fun locale(
        language: String? = this.language.firstOrNull(),
    ): Locale {
        // Countries declared without languages hold the code "", so the default here is "" rather
        // than null and gives a locale with only a country, e.g. "_ER" for Eritrea.
        return Locale(language ?: "", alpha2)
    }

    /**
     * Get the locale of this country for the language of the [languageTag].
     */
    public fun language(
        languageTag: String,
    ): Locale {
        // Only the language part of the tag is kept, e.g. "en-GB" on Canada gives the locale
        // en_CA; a tag without a language gives a locale with only this country.
        return locale(Locale.forLanguageTag(languageTag).language)
    }

    /** Lowercase language codes of this country, or a single empty code if none are known. */
    public val language: Set<String> = if (language.isEmpty()) setOf("") else LinkedHashSet(language.toList())

    /** Returns the amount with the given value in the currency of this country. */
    public fun amountOf(value: Long): Amount {
        return io.renbeza.client.domain.amountOf(value, currency())
    }

    /** Returns true if this country contains the given language. */
    public operator fun contains(language: String): Boolean {
        // Stored codes are lowercase, so "SV" matches Sweden; countries declared without languages
        // match only "".
        return this.language.contains(language.lowercase(Locale.ROOT))
    }

    /** The currency of the locale of this country. */
    public fun currency(): Currency {
        // Throws IllegalStateException carrying the locale text, e.g. "en_US", when no currency is
        // found for the locale; amountOf and every currency display method inherit this.
        return Currencies[locale()] ?: error(locale().toString())
    }

    /**
     * Returns the capitalized name of this country, localized for the given country or locale.
     */
    public fun forDisplayCountry(country: Country): String {
        // Displays in the given country's first language, e.g. Germany gives the de_DE locale.
        return forDisplayCountry(country.locale())
    }

    public fun forDisplayCountry(displayLocale: Locale): String {
        // Only the country part of locale() is shown, so the language picked for it does not
        // change the result.
        return locale().getDisplayCountry(displayLocale).capitalize(displayLocale)
    }

    /**
     * Returns the capitalized display name of the currency, localized for the given country or locale.
     */
    public fun forDisplayCurrency(country: Country): String {
        return forDisplayCurrency(country.locale())
    }

    public fun forDisplayCurrency(displayLocale: Locale): String {
        return currency().getDisplayName(displayLocale).capitalize(displayLocale)
    }

    /**
     * Returns the symbol of this country's currency, localized for the given country or locale.
     */
    public fun forDisplayCurrencySymbol(country: Country): String {
        return forDisplayCurrencySymbol(country.locale())
    }

    public fun forDisplayCurrencySymbol(displayLocale: Locale): String {
        // The symbol depends on the display locale, so one currency may show different symbols for
        // different countries.
        return currency().getSymbol(displayLocale)
    }

    /**
     * Returns a map with the language key as specified in [language], mapping to the language display name in the
     * provided [displayLocale].
     */
    public fun forDisplayLanguage(country: Country): Map<String, String> {
        return forDisplayLanguage(country.locale())
    }

    public fun forDisplayLanguage(displayLocale: Locale): Map<String, String> {
        return language
            .map { value -> value to locale(value).getDisplayLanguage(displayLocale).capitalize(displayLocale) }.toMap()
    }

    public companion object Countries {

        /**
         * PUBLICATION lets racing threads each build the map and keeps the first result; the
         * builders only read the enum, so a duplicate build is harmless.
         */
        private val alpha2Map: Lazy<Map<String, Country>> =
            lazy(PUBLICATION) { Country.values().associateBy { it.alpha2 } }

        private val alpha3Map: Lazy<Map<String, Country>> =
            lazy(PUBLICATION) { Country.values().associateBy { it.alpha3 } }

        private val numericMap: Lazy<Map<Int, Country>> =
            lazy(PUBLICATION) { Country.values().associateBy { it.numeric } }

        /**
         * Each parent is resolved through of(parentCode), so this needs alpha2Map and every parent
         * code must be a declared alpha-2 code.
         */
        private val territoriesByParent: Lazy<Map<Country, List<Country>>> = lazy(PUBLICATION) {
            hashMapOf<Country, MutableList<Country>>().apply {
                Country.values().forEach { country ->
                    val territory = country.country
                    if (territory != null) {
                        // Each list is seeded with the parent itself, so the parent comes first
                        // and its territories follow in declaration order, e.g. Finland maps to
                        // [Finland, AlandIslands]. Countries with no territories get no entry.
                        this.getOrPut(territory) { mutableListOf(territory) } += country
                    }
                }
            }
        }

        private val currencyCache = ConcurrentHashMap<Currency, List<Country>>()

        private val languageCache = ConcurrentHashMap<String, List<Country>>()

        private val languageTagCache = ConcurrentHashMap<String, List<String>>()

        /**
         * Returns the parent of the country of the [code] together with all its territories.
         *
         * Returns just the country of the code if it has no parent or territories.
         */
        @JvmStatic
        public fun countries(code: Any): List<Country> {
            val country = of(code)
            // A territory is first mapped to its parent, so "AX" and "FI" both give [Finland,
            // AlandIslands]; a country without parent or territories, e.g. Sweden, gives [Sweden].
            return territoriesByParent.value[country.country ?: country] ?: listOf(country)
        }

        /**
         * Returns all countries with the provided [Currency].
         */
        @JvmStatic
        public fun countriesWithCurrency(currency: Currency): List<Country> {
            return currencyCache.getOrPut(currency) {
                // Looks up the currency of every country's locale; countries without a currency
                // are skipped. Racing first calls may each build the list; all of them return the
                // one stored first.
                Country.values().filter { Currencies[it.locale()] == currency }
            }
        }

        /**
         * Returns any country providing this language.
         */
        @JvmStatic
        public fun countriesWithLanguage(language: String): List<Country> {
            // Languages rejected by languageOrNull give an empty list and are not cached; a valid
            // language that no country has caches an empty list.
            val validLanguage = language.languageOrNull() ?: return emptyList()
            return languageCache.getOrPut(validLanguage) {
                // Matching goes through contains, which lowercases the language again.
                Country.values().filter { validLanguage in it }
            }
        }

        /**
         * Returns the language tags for all countries of this language, derived from the country.
         */
        @JvmStatic
        public fun languageTags(language: String): List<String> {
            val languageLocale = Locale(language)
            val lookupLocale = languageLocale.languageOrNull() ?: return emptyList()
            // Country tags come in declaration order, then the plain tag; e.g. if the lookup is
            // "sv", the result is sv-AX, sv-SE, sv.
            return languageTagCache.getOrPut(lookupLocale) {
                mutableListOf<String>().apply {
                    Country.values().forEach { country ->
                        if (lookupLocale in country) add(country.locale(lookupLocale).toLanguageTag())
                    }
                    // the plain language tag comes last, and only if any country has the language
                    if (isNotEmpty()) add(languageLocale.toLanguageTag())
                }
            }
        }

        /**
         * Returns the [Country] of the default [Locale], if any.
         */
        @JvmStatic
        public fun defaultCountry(): Country? = get(Locale.getDefault())

        /**
         * Returns the default [Country] or the country of the provided [default] code.
         */
        @JvmStatic
        public fun defaultCountry(default: Any): Country = defaultCountry() ?: of(default)

        /**
         * Return [Country] matching the provided numeric [code], if any.
         */
        @JvmStatic
        public operator fun get(
            code: Int,
        ): Country? {
            // Numeric codes have at most three digits; anything outside 0..999 is rejected without
            // a lookup.
            return if (code in 0..999) {
                numericMap.value[code]
            } else {
                null
            }
        }

        /**
         * Return [Country] matching the provided [code], or the given [country] if none matches.
         */
        @JvmStatic
        public operator fun get(
            code: Any?,
            country: Country?,
        ): Country? {
            return get(code, DefaultCountry { country })
        }

        /**
         * Returns a country using the provided [code], or the country from [fallback] if none matches.
         *
         * The code can be a [Country], a numeric code (as a number or as digits), an **ISO 3166-1** alpha-2 or alpha-3
         * code, or a [Locale].
         */
        @JvmStatic
        public operator fun get(
            code: Any?,
            fallback: DefaultCountry? = null,
        ): Country? {
            return when {
                code is Country ->
                    code
                // Digit strings are looked up as numeric codes, so "008" gives Albania. Digit
                // strings too long for an Int throw NumberFormatException, which becomes null so
                // the fallback still applies.
                code is CharSequence && code.digitsOnly() ->
                    try {
                        get(code.toString().toInt())
                    } catch (e: NumberFormatException) {
                        null // not an int
                    }
                // The toString() is what selects the String overload for alpha codes; passing the
                // CharSequence itself would resolve back to this Any? overload and recurse without
                // end.
                code is CharSequence ->
                    get(code.toString())
                // Fractions are dropped by toInt(), so 752.9 finds Sweden.
                code is Number ->
                    get(code.toInt())
                // Locale.country is a String, so the region is resolved like any other code, and a
                // numeric region such as "419" matches no country. The fallback is passed down, so
                // when it yields null it runs once in the inner call and once more here.
                code is Locale ->
                    get(code.country, fallback)
                else -> // unknown code type (null or otherwise)
                    null
            } ?: if (fallback == null) null else fallback.invoke()
        }

        /**
         * Return a country using the provided ISO alpha-2 or alpha-3 code, or null when not found or when the code is not
         * of length 2 or 3.
         */
        @JvmStatic
        public operator fun get(
            alpha: String,
        ): Country? {
            val size = alpha.length
            return if (size !in 2..3) null else {
                val isoCode = alpha.uppercase(Locale.US)
                // Alpha-2 and alpha-3 codes differ in length, so trying the alpha-2 map first
                // never hides an alpha-3 code.
                alpha2Map.value[isoCode] ?: alpha3Map.value[isoCode]
            }
        }

        /**
         * Return the country for the provided [numeric] code, or throw [IllegalArgumentException].
         */
        @JvmStatic
        public fun of(
            numeric: Int
        ): Country {
            return get(numeric) ?: throw IllegalArgumentException("!$numeric")
        }

        /**
         * Return the country for the provided [code], or throw [IllegalArgumentException].
         */
        @JvmStatic
        public fun of(
            code: Any?,
        ): Country {
            // The fallback throws, so an unknown code fails inside get with the same "!" message
            // as the other of overloads.
            return of(code, DefaultCountry { throw IllegalArgumentException("!$code") })
        }

        /**
         * Return the country for the provided [code] or the [default] country if not found.
         */
        @JvmStatic
        public fun of(
            code: Any?,
            default: Country,
        ): Country {
            return of(code, DefaultCountry { default })
        }

        /**
         * Return the country using the provided [code] or from the [fallback], or throw [IllegalArgumentException].
         */
        @JvmStatic
        public fun of(
            code: Any?,
            fallback: DefaultCountry,
        ): Country {
            // A fallback that returns null still ends in IllegalArgumentException.
            return get(code, fallback) ?: throw IllegalArgumentException("!$code")
        }

        /**
         * Returns the country or an exception if not found.
         *
         * See [get] for details.
         */
        @JvmStatic
        public fun of(alpha: String): Country {
            return get(alpha) ?: throw IllegalArgumentException("!$alpha")
        }
    }

}
