/*
 * Holds a flat record of 44 result values as a mutable Jackson bean that implements ResultData,
 * with one private field and one public key constant per JSON property. Values come in two ways.
 * Jackson calls the annotated setX methods when it reads JSON. Callers use the fluent methods
 * named after each field, which assign and return the same instance so calls chain in any order.
 * Jackson writes the object through the annotated getters in the order fixed by
 * @JsonPropertyOrder, and equals, hashCode and toString walk all 44 fields in that same order. No
 * method validates, converts or cross-checks a value, so each field holds what was last assigned
 * to it.
 */
package com.calderex.vt.sdk.partner.generated.model;

import app.dispatch.StringConcat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fixes the order in which Jackson writes the keys, regardless of the alphabetical order of the
 * declarations below: method comes first and scriptResults last. equals, hashCode and toString
 * visit the fields in this same sequence. A new property therefore needs a place in this list as
 * well as in those three methods to keep output, equality and hashing in step.
 */
@JsonPropertyOrder({
        "method",
        "merchantId",
        "terminalId",
        "terminalCountry",
        "merchantInfo",
        "statusCode",
        "statusCodeHuman",
        "actionCode",
        "batch",
        "customerReference",
        "unformattedDate",
        "formattedDate",
        "formattedTime",
        "rawAmount",
        "formattedAmount",
        "currency",
        "currencyNumeric",
        "currencyFractions",
        "cardName",
        "cvmStatus",
        "truncatedPan",
        "psn",
        "stan",
        "acquirer",
        "tcc",
        "atc",
        "aed",
        "aid",
        "arc",
        "authCode",
        "ref",
        "tvr",
        "tsi",
        "aip",
        "dfName",
        "trxType",
        "avn",
        "terminalCapabilities",
        "cvmResult",
        "terminalType",
        "trxCategoryCode",
        "ifdSn",
        "trxCounter",
        "scriptResults"
})
public final class CardResultData implements ResultData {
    // Each constant is the exact JSON key for one field. The @JsonProperty annotations on both the
    // getter and the setter of that field refer to it, so changing the text here changes the key
    // used for reading and writing at once. Callers can use the constants to name keys without
    // repeating the literal text.
    public static final String JSON_PROPERTY_ACQUIRER = "acquirer";

    public static final String JSON_PROPERTY_ACTION_CODE = "actionCode";

    public static final String JSON_PROPERTY_AED = "aed";

    public static final String JSON_PROPERTY_AID = "aid";

    public static final String JSON_PROPERTY_AIP = "aip";

    public static final String JSON_PROPERTY_ARC = "arc";

    public static final String JSON_PROPERTY_ATC = "atc";

    public static final String JSON_PROPERTY_AUTH_CODE = "authCode";

    public static final String JSON_PROPERTY_AVN = "avn";

    public static final String JSON_PROPERTY_BATCH = "batch";

    public static final String JSON_PROPERTY_CARD_NAME = "cardName";

    public static final String JSON_PROPERTY_CURRENCY = "currency";

    public static final String JSON_PROPERTY_CURRENCY_FRACTIONS = "currencyFractions";

    public static final String JSON_PROPERTY_CURRENCY_NUMERIC = "currencyNumeric";

    public static final String JSON_PROPERTY_CUSTOMER_REFERENCE = "customerReference";

    public static final String JSON_PROPERTY_CVM_RESULT = "cvmResult";

    public static final String JSON_PROPERTY_CVM_STATUS = "cvmStatus";

    public static final String JSON_PROPERTY_DF_NAME = "dfName";

    public static final String JSON_PROPERTY_FORMATTED_AMOUNT = "formattedAmount";

    public static final String JSON_PROPERTY_FORMATTED_DATE = "formattedDate";

    public static final String JSON_PROPERTY_FORMATTED_TIME = "formattedTime";

    public static final String JSON_PROPERTY_IFD_SN = "ifdSn";

    public static final String JSON_PROPERTY_MERCHANT_ID = "merchantId";

    public static final String JSON_PROPERTY_MERCHANT_INFO = "merchantInfo";

    public static final String JSON_PROPERTY_METHOD = "method";

    public static final String JSON_PROPERTY_PSN = "psn";

    public static final String JSON_PROPERTY_RAW_AMOUNT = "rawAmount";

    public static final String JSON_PROPERTY_REF = "ref";

    public static final String JSON_PROPERTY_SCRIPT_RESULTS = "scriptResults";

    public static final String JSON_PROPERTY_STAN = "stan";

    public static final String JSON_PROPERTY_STATUS_CODE = "statusCode";

    public static final String JSON_PROPERTY_STATUS_CODE_HUMAN = "statusCodeHuman";

    public static final String JSON_PROPERTY_TCC = "tcc";

    public static final String JSON_PROPERTY_TERMINAL_CAPABILITIES = "terminalCapabilities";

    public static final String JSON_PROPERTY_TERMINAL_COUNTRY = "terminalCountry";

    public static final String JSON_PROPERTY_TERMINAL_ID = "terminalId";

    public static final String JSON_PROPERTY_TERMINAL_TYPE = "terminalType";

    public static final String JSON_PROPERTY_TRUNCATED_PAN = "truncatedPan";

    public static final String JSON_PROPERTY_TRX_CATEGORY_CODE = "trxCategoryCode";

    public static final String JSON_PROPERTY_TRX_COUNTER = "trxCounter";

    public static final String JSON_PROPERTY_TRX_TYPE = "trxType";

    public static final String JSON_PROPERTY_TSI = "tsi";

    public static final String JSON_PROPERTY_TVR = "tvr";

    public static final String JSON_PROPERTY_UNFORMATTED_DATE = "unformattedDate";

    // Every field starts as null, because the class declares no constructor and the implicit
    // no-argument constructor, which Jackson also uses, leaves them unset. The numeric fields are
    // boxed Integer and Long, so an absent number stays null rather than becoming zero.
    private String acquirer;

    private String actionCode;

    private String aed;

    private String aid;

    private String aip;

    private String arc;

    // Integer, so the value is limited to the int range. Jackson reports an error when a JSON
    // number too large for an int arrives for this key, rather than storing a wrapped value.
    private Integer atc;

    private String authCode;

    private String avn;

    private String batch;

    private String cardName;

    private String currency;

    // Stored apart from rawAmount and formattedAmount. Nothing in this class uses it to scale or
    // format either amount.
    private Integer currencyFractions;

    // String rather than a number type, so text such as "0042" keeps its leading zeros here. The
    // Integer terminalCountry field would hold the same digits as 42.
    private String currencyNumeric;

    private String customerReference;

    private String cvmResult;

    private Integer cvmStatus;

    private String dfName;

    private String formattedAmount;

    private String formattedDate;

    private String formattedTime;

    private String ifdSn;

    private String merchantId;

    // Holds the MerchantInfo reference that was assigned. equals, hashCode and toString hand this
    // field to that object's own equals, hashCode and toString, so their result depends on
    // MerchantInfo as well as on this class.
    private MerchantInfo merchantInfo;

    // The only field whose getter overrides a ResultData member, and the only one whose JSON
    // output is not forced to appear when null; see getMethod.
    private Method method;

    private Integer psn;

    // Long, like ref, stan and statusCode, giving a 64-bit range. rawAmount and formattedAmount
    // are separate fields, and setting one never updates the other.
    private Long rawAmount;

    private Long ref;

    private String scriptResults;

    private Long stan;

    // statusCode and statusCodeHuman are independent. Neither is computed from the other, so a
    // caller sets each one explicitly.
    private Long statusCode;

    private String statusCodeHuman;

    private String tcc;

    private String terminalCapabilities;

    private Integer terminalCountry;

    private String terminalId;

    private String terminalType;

    private String truncatedPan;

    private String trxCategoryCode;

    // Kept as text, unlike the Integer atc, so the value is stored, compared and written exactly
    // as received, with no parsing.
    private String trxCounter;

    private String trxType;

    private String tsi;

    private String tvr;

    private String unformattedDate;

    // Turns one field value into text for toString. A missing value prints as the word null. Four
    // spaces are placed after every line break, so a multi-line value, such as a nested object's
    // own toString, lines up under its field label. For example, "a\nb" becomes "a\n    b".
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        } else {
            // Only \n is matched. A "x\r\ny" value becomes "x\r\n    y": the indent goes after the
            // \n, and the \r stays at the end of the previous line.
            return o.toString().replace("\n", "\n    ");
        }
    }

    // Fluent form of setAcquirer: it stores the value and returns this same instance, so calls
    // chain. For example, new CardResultData().acquirer(a).batch(b).stan(7L) leaves three fields
    // set and the other 41 null. Like every fluent method here it carries no Jackson annotation
    // and has no set prefix, so Jackson reads JSON through the setX methods instead.
    public CardResultData acquirer(String acquirer) {
        this.acquirer = acquirer;
        return this;
    }

    public CardResultData actionCode(String actionCode) {
        this.actionCode = actionCode;
        return this;
    }

    public CardResultData aed(String aed) {
        this.aed = aed;
        return this;
    }

    public CardResultData aid(String aid) {
        this.aid = aid;
        return this;
    }

    public CardResultData aip(String aip) {
        this.aip = aip;
        return this;
    }

    public CardResultData arc(String arc) {
        this.arc = arc;
        return this;
    }

    // Accepts null, which clears a value set earlier. The same holds for every fluent and setX
    // method in the class, since each one only assigns its argument.
    public CardResultData atc(Integer atc) {
        this.atc = atc;
        return this;
    }

    public CardResultData authCode(String authCode) {
        this.authCode = authCode;
        return this;
    }

    public CardResultData avn(String avn) {
        this.avn = avn;
        return this;
    }

    public CardResultData batch(String batch) {
        this.batch = batch;
        return this;
    }

    public CardResultData cardName(String cardName) {
        this.cardName = cardName;
        return this;
    }

    public CardResultData currency(String currency) {
        this.currency = currency;
        return this;
    }

    public CardResultData currencyFractions(Integer currencyFractions) {
        this.currencyFractions = currencyFractions;
        return this;
    }

    public CardResultData currencyNumeric(String currencyNumeric) {
        this.currencyNumeric = currencyNumeric;
        return this;
    }

    public CardResultData customerReference(String customerReference) {
        this.customerReference = customerReference;
        return this;
    }

    public CardResultData cvmResult(String cvmResult) {
        this.cvmResult = cvmResult;
        return this;
    }

    public CardResultData cvmStatus(Integer cvmStatus) {
        this.cvmStatus = cvmStatus;
        return this;
    }

    public CardResultData dfName(String dfName) {
        this.dfName = dfName;
        return this;
    }

    // Two instances are equal when they are the same object, or when the argument is a
    // CardResultData and all 44 fields match pairwise under Objects.equals, which treats two nulls
    // as equal. The o != null guard runs before getClass is called on the argument. Because the
    // class is final, the getClass comparison accepts exactly what an instanceof check would.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else {
            // The && chain stops at the first field that differs, so the cost depends on where the
            // first mismatch falls in the order. merchantInfo and method are compared through
            // their own equals. Two freshly built instances with every field null compare equal.
            return (o != null) && (getClass() == o.getClass())  && Objects.equals(this.method, ((CardResultData) o).method) && Objects.equals(this.merchantId, ((CardResultData) o).merchantId) && Objects.equals(this.terminalId, ((CardResultData) o).terminalId) && Objects.equals(this.terminalCountry, ((CardResultData) o).terminalCountry) && Objects.equals(this.merchantInfo, ((CardResultData) o).merchantInfo) && Objects.equals(this.statusCode, ((CardResultData) o).statusCode) && Objects.equals(this.statusCodeHuman, ((CardResultData) o).statusCodeHuman) && Objects.equals(this.actionCode, ((CardResultData) o).actionCode) && Objects.equals(this.batch, ((CardResultData) o).batch) && Objects.equals(this.customerReference, ((CardResultData) o).customerReference) && Objects.equals(this.unformattedDate, ((CardResultData) o).unformattedDate) && Objects.equals(this.formattedDate, ((CardResultData) o).formattedDate) && Objects.equals(this.formattedTime, ((CardResultData) o).formattedTime) && Objects.equals(this.rawAmount, ((CardResultData) o).rawAmount) && Objects.equals(this.formattedAmount, ((CardResultData) o).formattedAmount) && Objects.equals(this.currency, ((CardResultData) o).currency) && Objects.equals(this.currencyNumeric, ((CardResultData) o).currencyNumeric) && Objects.equals(this.currencyFractions, ((CardResultData) o).currencyFractions) && Objects.equals(this.cardName, ((CardResultData) o).cardName) && Objects.equals(this.cvmStatus, ((CardResultData) o).cvmStatus) && Objects.equals(this.truncatedPan, ((CardResultData) o).truncatedPan) && Objects.equals(this.psn, ((CardResultData) o).psn) && Objects.equals(this.stan, ((CardResultData) o).stan) && Objects.equals(this.acquirer, ((CardResultData) o).acquirer) && Objects.equals(this.tcc, ((CardResultData) o).tcc) && Objects.equals(this.atc, ((CardResultData) o).atc) && Objects.equals(this.aed, ((CardResultData) o).aed) && Objects.equals(this.aid, ((CardResultData) o).aid) && Objects.equals(this.arc, ((CardResultData) o).arc) && Objects.equals(this.authCode, ((CardResultData) o).authCode) && Objects.equals(this.ref, ((CardResultData) o).ref) && Objects.equals(this.tvr, ((CardResultData) o).tvr) && Objects.equals(this.tsi, ((CardResultData) o).tsi) && Objects.equals(this.aip, ((CardResultData) o).aip) && Objects.equals(this.dfName, ((CardResultData) o).dfName) && Objects.equals(this.trxType, ((CardResultData) o).trxType) && Objects.equals(this.avn, ((CardResultData) o).avn) && Objects.equals(this.terminalCapabilities, ((CardResultData) o).terminalCapabilities) && Objects.equals(this.cvmResult, ((CardResultData) o).cvmResult) && Objects.equals(this.terminalType, ((CardResultData) o).terminalType) && Objects.equals(this.trxCategoryCode, ((CardResultData) o).trxCategoryCode) && Objects.equals(this.ifdSn, ((CardResultData) o).ifdSn) && Objects.equals(this.trxCounter, ((CardResultData) o).trxCounter) && Objects.equals(this.scriptResults, ((CardResultData) o).scriptResults);
        }
    }

    public CardResultData formattedAmount(String formattedAmount) {
        this.formattedAmount = formattedAmount;
        return this;
    }

    public CardResultData formattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
        return this;
    }

    public CardResultData formattedTime(String formattedTime) {
        this.formattedTime = formattedTime;
        return this;
    }

    // Jackson writes acquirer through this getter. Include.ALWAYS makes it write "acquirer": null
    // when the field is unset instead of dropping the key, even under a mapper-wide setting that
    // leaves nulls out. @Nonnull is only an annotation and nothing in this class checks it, so
    // this returns null until a value is assigned. The same holds for every getter except
    // getMethod.
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_ACQUIRER)
    @Nonnull
    public String getAcquirer() {
        return acquirer;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_ACTION_CODE)
    @Nonnull
    public String getActionCode() {
        return actionCode;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AED)
    @Nonnull
    public String getAed() {
        return aed;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AID)
    @Nonnull
    public String getAid() {
        return aid;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AIP)
    @Nonnull
    public String getAip() {
        return aip;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_ARC)
    @Nonnull
    public String getArc() {
        return arc;
    }

    // Returns the boxed Integer. A caller that unboxes the result into an int gets a
    // NullPointerException when atc was never set, despite the @Nonnull mark.
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_ATC)
    @Nonnull
    public Integer getAtc() {
        return atc;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AUTH_CODE)
    @Nonnull
    public String getAuthCode() {
        return authCode;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AVN)
    @Nonnull
    public String getAvn() {
        return avn;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_BATCH)
    @Nonnull
    public String getBatch() {
        return batch;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CARD_NAME)
    @Nonnull
    public String getCardName() {
        return cardName;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY)
    @Nonnull
    public String getCurrency() {
        return currency;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY_FRACTIONS)
    @Nonnull
    public Integer getCurrencyFractions() {
        return currencyFractions;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY_NUMERIC)
    @Nonnull
    public String getCurrencyNumeric() {
        return currencyNumeric;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CUSTOMER_REFERENCE)
    @Nonnull
    public String getCustomerReference() {
        return customerReference;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CVM_RESULT)
    @Nonnull
    public String getCvmResult() {
        return cvmResult;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CVM_STATUS)
    @Nonnull
    public Integer getCvmStatus() {
        return cvmStatus;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_DF_NAME)
    @Nonnull
    public String getDfName() {
        return dfName;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_FORMATTED_AMOUNT)
    @Nonnull
    public String getFormattedAmount() {
        return formattedAmount;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_FORMATTED_DATE)
    @Nonnull
    public String getFormattedDate() {
        return formattedDate;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_FORMATTED_TIME)
    @Nonnull
    public String getFormattedTime() {
        return formattedTime;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_IFD_SN)
    @Nonnull
    public String getIfdSn() {
        return ifdSn;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_MERCHANT_ID)
    @Nonnull
    public String getMerchantId() {
        return merchantId;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_MERCHANT_INFO)
    @Nonnull
    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    // Overrides the ResultData accessor, so code holding only a ResultData reference reaches this
    // value. USE_DEFAULTS hands null handling to the defaults, because the class itself carries no
    // @JsonInclude. A mapper configured to skip nulls therefore omits the method key when it is
    // null, while every other key is still written. @Nullable marks null as an expected result
    // here.
    @Override
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_METHOD)
    @Nullable
    public Method getMethod() {
        return method;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_PSN)
    @Nonnull
    public Integer getPsn() {
        return psn;
    }

    // Returns the stored Long unchanged. Nothing here ties it to currencyFractions or
    // formattedAmount, and each of the three is written to JSON exactly as stored.
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_RAW_AMOUNT)
    @Nonnull
    public Long getRawAmount() {
        return rawAmount;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_REF)
    @Nonnull
    public Long getRef() {
        return ref;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_SCRIPT_RESULTS)
    @Nonnull
    public String getScriptResults() {
        return scriptResults;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_STAN)
    @Nonnull
    public Long getStan() {
        return stan;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_STATUS_CODE)
    @Nonnull
    public Long getStatusCode() {
        return statusCode;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_STATUS_CODE_HUMAN)
    @Nonnull
    public String getStatusCodeHuman() {
        return statusCodeHuman;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TCC)
    @Nonnull
    public String getTcc() {
        return tcc;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TERMINAL_CAPABILITIES)
    @Nonnull
    public String getTerminalCapabilities() {
        return terminalCapabilities;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TERMINAL_COUNTRY)
    @Nonnull
    public Integer getTerminalCountry() {
        return terminalCountry;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TERMINAL_ID)
    @Nonnull
    public String getTerminalId() {
        return terminalId;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TERMINAL_TYPE)
    @Nonnull
    public String getTerminalType() {
        return terminalType;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TRUNCATED_PAN)
    @Nonnull
    public String getTruncatedPan() {
        return truncatedPan;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TRX_CATEGORY_CODE)
    @Nonnull
    public String getTrxCategoryCode() {
        return trxCategoryCode;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TRX_COUNTER)
    @Nonnull
    public String getTrxCounter() {
        return trxCounter;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TRX_TYPE)
    @Nonnull
    public String getTrxType() {
        return trxType;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TSI)
    @Nonnull
    public String getTsi() {
        return tsi;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TVR)
    @Nonnull
    public String getTvr() {
        return tvr;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_UNFORMATTED_DATE)
    @Nonnull
    public String getUnformattedDate() {
        return unformattedDate;
    }

    // Hashes the same 44 fields in the same order as equals, using Objects.hash, which counts a
    // null as 0, so equal instances always give equal hashes. The object is mutable: changing any
    // field after the instance is put in a HashSet or used as a HashMap key changes this value,
    // and the entry can no longer be found by lookup.
    @Override
    public int hashCode() {
        return Objects.hash(method, merchantId, terminalId, terminalCountry, merchantInfo, statusCode, statusCodeHuman, actionCode, batch, customerReference, unformattedDate, formattedDate, formattedTime, rawAmount, formattedAmount, currency, currencyNumeric, currencyFractions, cardName, cvmStatus, truncatedPan, psn, stan, acquirer, tcc, atc, aed, aid, arc, authCode, ref, tvr, tsi, aip, dfName, trxType, avn, terminalCapabilities, cvmResult, terminalType, trxCategoryCode, ifdSn, trxCounter, scriptResults);
    }

    public CardResultData ifdSn(String ifdSn) {
        this.ifdSn = ifdSn;
        return this;
    }

    public CardResultData merchantId(String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public CardResultData merchantInfo(MerchantInfo merchantInfo) {
        this.merchantInfo = merchantInfo;
        return this;
    }

    // Chains the one property whose null value may be left out of the JSON output; see getMethod.
    public CardResultData method(Method method) {
        this.method = method;
        return this;
    }

    public CardResultData psn(Integer psn) {
        this.psn = psn;
        return this;
    }

    public CardResultData rawAmount(Long rawAmount) {
        this.rawAmount = rawAmount;
        return this;
    }

    public CardResultData ref(Long ref) {
        this.ref = ref;
        return this;
    }

    public CardResultData scriptResults(String scriptResults) {
        this.scriptResults = scriptResults;
        return this;
    }

    // Jackson calls this when it reads the acquirer key, bound by the constant's name. The
    // @JsonInclude here only affects writing, not reading. A JSON null stores null. A missing key
    // leaves the field as it was, which is null on a freshly built instance, since no default is
    // substituted.
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_ACQUIRER)
    public void setAcquirer(String acquirer) {
        this.acquirer = acquirer;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_ACTION_CODE)
    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AED)
    public void setAed(String aed) {
        this.aed = aed;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AID)
    public void setAid(String aid) {
        this.aid = aid;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AIP)
    public void setAip(String aip) {
        this.aip = aip;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_ARC)
    public void setArc(String arc) {
        this.arc = arc;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_ATC)
    public void setAtc(Integer atc) {
        this.atc = atc;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AUTH_CODE)
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_AVN)
    public void setAvn(String avn) {
        this.avn = avn;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_BATCH)
    public void setBatch(String batch) {
        this.batch = batch;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CARD_NAME)
    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY)
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY_FRACTIONS)
    public void setCurrencyFractions(Integer currencyFractions) {
        this.currencyFractions = currencyFractions;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CURRENCY_NUMERIC)
    public void setCurrencyNumeric(String currencyNumeric) {
        this.currencyNumeric = currencyNumeric;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CUSTOMER_REFERENCE)
    public void setCustomerReference(String customerReference) {
        this.customerReference = customerReference;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CVM_RESULT)
    public void setCvmResult(String cvmResult) {
        this.cvmResult = cvmResult;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_CVM_STATUS)
    public void setCvmStatus(Integer cvmStatus) {
        this.cvmStatus = cvmStatus;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_DF_NAME)
    public void setDfName(String dfName) {
        this.dfName = dfName;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_FORMATTED_AMOUNT)
    public void setFormattedAmount(String formattedAmount) {
        this.formattedAmount = formattedAmount;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_FORMATTED_DATE)
    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_FORMATTED_TIME)
    public void setFormattedTime(String formattedTime) {
        this.formattedTime = formattedTime;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_IFD_SN)
    public void setIfdSn(String ifdSn) {
        this.ifdSn = ifdSn;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_MERCHANT_ID)
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_MERCHANT_INFO)
    public void setMerchantInfo(MerchantInfo merchantInfo) {
        this.merchantInfo = merchantInfo;
    }

    // Reads the method key into a Method object. How a JSON value becomes a Method depends on that
    // type's own Jackson handling, not on anything in this class.
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    @JsonProperty(JSON_PROPERTY_METHOD)
    public void setMethod(Method method) {
        this.method = method;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_PSN)
    public void setPsn(Integer psn) {
        this.psn = psn;
    }

    // A JSON number outside the long range makes Jackson fail while reading, rather than storing a
    // wrapped value.
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_RAW_AMOUNT)
    public void setRawAmount(Long rawAmount) {
        this.rawAmount = rawAmount;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_REF)
    public void setRef(Long ref) {
        this.ref = ref;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_SCRIPT_RESULTS)
    public void setScriptResults(String scriptResults) {
        this.scriptResults = scriptResults;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_STAN)
    public void setStan(Long stan) {
        this.stan = stan;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_STATUS_CODE)
    public void setStatusCode(Long statusCode) {
        this.statusCode = statusCode;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_STATUS_CODE_HUMAN)
    public void setStatusCodeHuman(String statusCodeHuman) {
        this.statusCodeHuman = statusCodeHuman;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TCC)
    public void setTcc(String tcc) {
        this.tcc = tcc;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TERMINAL_CAPABILITIES)
    public void setTerminalCapabilities(String terminalCapabilities) {
        this.terminalCapabilities = terminalCapabilities;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TERMINAL_COUNTRY)
    public void setTerminalCountry(Integer terminalCountry) {
        this.terminalCountry = terminalCountry;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TERMINAL_ID)
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TERMINAL_TYPE)
    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TRUNCATED_PAN)
    public void setTruncatedPan(String truncatedPan) {
        this.truncatedPan = truncatedPan;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TRX_CATEGORY_CODE)
    public void setTrxCategoryCode(String trxCategoryCode) {
        this.trxCategoryCode = trxCategoryCode;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TRX_COUNTER)
    public void setTrxCounter(String trxCounter) {
        this.trxCounter = trxCounter;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TRX_TYPE)
    public void setTrxType(String trxType) {
        this.trxType = trxType;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TSI)
    public void setTsi(String tsi) {
        this.tsi = tsi;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_TVR)
    public void setTvr(String tvr) {
        this.tvr = tvr;
    }

    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    @JsonProperty(JSON_PROPERTY_UNFORMATTED_DATE)
    public void setUnformattedDate(String unformattedDate) {
        this.unformattedDate = unformattedDate;
    }

    // Takes a Long, so a literal argument needs the L suffix. stan(42L) compiles, while stan(42)
    // does not, because Java will not box an int to Long.
    public CardResultData stan(Long stan) {
        this.stan = stan;
        return this;
    }

    public CardResultData statusCode(Long statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public CardResultData statusCodeHuman(String statusCodeHuman) {
        this.statusCodeHuman = statusCodeHuman;
        return this;
    }

    public CardResultData tcc(String tcc) {
        this.tcc = tcc;
        return this;
    }

    public CardResultData terminalCapabilities(String terminalCapabilities) {
        this.terminalCapabilities = terminalCapabilities;
        return this;
    }

    public CardResultData terminalCountry(Integer terminalCountry) {
        this.terminalCountry = terminalCountry;
        return this;
    }

    public CardResultData terminalId(String terminalId) {
        this.terminalId = terminalId;
        return this;
    }

    public CardResultData terminalType(String terminalType) {
        this.terminalType = terminalType;
        return this;
    }

    // Builds a multi-line listing with one four-space-indented line per field, in the
    // @JsonPropertyOrder sequence, and passes each value through toIndentedString. For an instance
    // with only stan set to 7, the text starts with "class CardResultData {", contains the line "
    // stan: 7" and shows null for the other 43 fields.
    @Override
    public String toString() {
        // The builder holds everything up to and including the scriptResults label. That builder,
        // the scriptResults text and the closing "\n}" are passed as three separate arguments to
        // StringConcat.concat, and its result is returned. The last field line and the closing
        // brace therefore come from those two extra arguments, not from the builder.
        return StringConcat.concat(new StringBuilder("class CardResultData {\n").append("    method: ").append(toIndentedString(method)).append("\n").append("    merchantId: ").append(toIndentedString(merchantId)).append("\n").append("    terminalId: ").append(toIndentedString(terminalId)).append("\n").append("    terminalCountry: ").append(toIndentedString(terminalCountry)).append("\n").append("    merchantInfo: ").append(toIndentedString(merchantInfo)).append("\n").append("    statusCode: ").append(toIndentedString(statusCode)).append("\n").append("    statusCodeHuman: ").append(toIndentedString(statusCodeHuman)).append("\n").append("    actionCode: ").append(toIndentedString(actionCode)).append("\n").append("    batch: ").append(toIndentedString(batch)).append("\n").append("    customerReference: ").append(toIndentedString(customerReference)).append("\n").append("    unformattedDate: ").append(toIndentedString(unformattedDate)).append("\n").append("    formattedDate: ").append(toIndentedString(formattedDate)).append("\n").append("    formattedTime: ").append(toIndentedString(formattedTime)).append("\n").append("    rawAmount: ").append(toIndentedString(rawAmount)).append("\n").append("    formattedAmount: ").append(toIndentedString(formattedAmount)).append("\n").append("    currency: ").append(toIndentedString(currency)).append("\n").append("    currencyNumeric: ").append(toIndentedString(currencyNumeric)).append("\n").append("    currencyFractions: ").append(toIndentedString(currencyFractions)).append("\n").append("    cardName: ").append(toIndentedString(cardName)).append("\n").append("    cvmStatus: ").append(toIndentedString(cvmStatus)).append("\n").append("    truncatedPan: ").append(toIndentedString(truncatedPan)).append("\n").append("    psn: ").append(toIndentedString(psn)).append("\n").append("    stan: ").append(toIndentedString(stan)).append("\n").append("    acquirer: ").append(toIndentedString(acquirer)).append("\n").append("    tcc: ").append(toIndentedString(tcc)).append("\n").append("    atc: ").append(toIndentedString(atc)).append("\n").append("    aed: ").append(toIndentedString(aed)).append("\n").append("    aid: ").append(toIndentedString(aid)).append("\n").append("    arc: ").append(toIndentedString(arc)).append("\n").append("    authCode: ").append(toIndentedString(authCode)).append("\n").append("    ref: ").append(toIndentedString(ref)).append("\n").append("    tvr: ").append(toIndentedString(tvr)).append("\n").append("    tsi: ").append(toIndentedString(tsi)).append("\n").append("    aip: ").append(toIndentedString(aip)).append("\n").append("    dfName: ").append(toIndentedString(dfName)).append("\n").append("    trxType: ").append(toIndentedString(trxType)).append("\n").append("    avn: ").append(toIndentedString(avn)).append("\n").append("    terminalCapabilities: ").append(toIndentedString(terminalCapabilities)).append("\n").append("    cvmResult: ").append(toIndentedString(cvmResult)).append("\n").append("    terminalType: ").append(toIndentedString(terminalType)).append("\n").append("    trxCategoryCode: ").append(toIndentedString(trxCategoryCode)).append("\n").append("    ifdSn: ").append(toIndentedString(ifdSn)).append("\n").append("    trxCounter: ").append(toIndentedString(trxCounter)).append("\n").append("    scriptResults: "), toIndentedString(scriptResults), "\n}");
    }

    // Stores the string exactly as passed. This class neither shortens nor masks it, so the same
    // text is compared, hashed, printed by toString and written to JSON.
    public CardResultData truncatedPan(String truncatedPan) {
        this.truncatedPan = truncatedPan;
        return this;
    }

    public CardResultData trxCategoryCode(String trxCategoryCode) {
        this.trxCategoryCode = trxCategoryCode;
        return this;
    }

    public CardResultData trxCounter(String trxCounter) {
        this.trxCounter = trxCounter;
        return this;
    }

    public CardResultData trxType(String trxType) {
        this.trxType = trxType;
        return this;
    }

    public CardResultData tsi(String tsi) {
        this.tsi = tsi;
        return this;
    }

    public CardResultData tvr(String tvr) {
        this.tvr = tvr;
        return this;
    }

    // Stored as given, separately from formattedDate and formattedTime. No method here derives one
    // of these from another, so each form must be set on its own.
    public CardResultData unformattedDate(String unformattedDate) {
        this.unformattedDate = unformattedDate;
        return this;
    }
}
