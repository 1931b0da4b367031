/*
 * Bundles terminal and merchant setup values into a Parcelable so they can cross Android component
 * boundaries: IDs, a name, two merchant addresses, TPDU, NII, an SSL flag and two host and port
 * pairs. Every value except the SSL flag is kept as a String, ports included, so no numeric
 * parsing happens here. writeToParcel and the Parcel constructor walk the twelve fields in one
 * fixed order, and CREATOR connects that constructor to the framework.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SetupParamsEntity implements Parcelable {
    String terminalId;
    String MerchantId;
    String MerchantName;
    /**
     * Starts as false with the no-argument constructor, but it is a boxed Boolean, so setSSL(null)
     * or a parcel holding null makes getSSL return null.
     */
    Boolean isSSL = false;
    String TPDU;
    String NII;
    String hostAddress1;
    /**
     * Port values are stored exactly as given, so "8080" stays a string, and nothing here checks
     * that the value is numeric.
     */
    String Port1;
    String MerchantAddr1;
    String MerchantAddr2;
    String hostAddress2;
    String Port2;

    public SetupParamsEntity() {
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantId() {
        return MerchantId;
    }

    public void setMerchantId(String merchantId) {
        this.MerchantId = merchantId;
    }

    public String getMerchantName() {
        return MerchantName;
    }

    public void setMerchantName(String merchantName) {
        this.MerchantName = merchantName;
    }

    /**
     * Returns the boxed flag, so unboxing the result into a boolean throws NullPointerException
     * when it is null.
     */
    public Boolean getSSL() {
        return isSSL;
    }

    public void setSSL(Boolean isSSL) {
        this.isSSL = isSSL;
    }

    public String getTPDU() {
        return TPDU;
    }

    public void setTPDU(String TPDU) {
        this.TPDU = TPDU;
    }

    public String getNII() {
        return NII;
    }

    public void setNII(String NII) {
        this.NII = NII;
    }

    public String getHostAddress1() {
        return hostAddress1;
    }

    public void setHostAddress1(String hostAddress1) {
        this.hostAddress1 = hostAddress1;
    }

    public String getPort1() {
        return Port1;
    }

    public void setPort1(String port1) {
        Port1 = port1;
    }

    public String getMerchantAddr1() {
        return MerchantAddr1;
    }

    public void setMerchantAddr1(String merchantAddr1) {
        this.MerchantAddr1 = merchantAddr1;
    }

    public String getMerchantAddr2() {
        return MerchantAddr2;
    }

    public void setMerchantAddr2(String merchantAddr2) {
        this.MerchantAddr2 = merchantAddr2;
    }

    public String getHostAddress2() {
        return hostAddress2;
    }

    public void setHostAddress2(String hostAddress2) {
        this.hostAddress2 = hostAddress2;
    }

    public String getPort2() {
        return Port2;
    }

    public void setPort2(String port2) {
        Port2 = port2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.terminalId);
        dest.writeString(this.MerchantId);
        dest.writeString(this.MerchantName);
        // writeValue tags the entry with a type marker, which lets a null Boolean be written and
        // read back as null, something writeInt could not do.
        dest.writeValue(this.isSSL);
        dest.writeString(this.TPDU);
        dest.writeString(this.NII);
        dest.writeString(this.hostAddress1);
        dest.writeString(this.Port1);
        dest.writeString(this.MerchantAddr1);
        dest.writeString(this.MerchantAddr2);
        dest.writeString(this.hostAddress2);
        dest.writeString(this.Port2);
    }

    /**
     * Reads must follow writeToParcel exactly: three strings, one tagged value, then eight
     * strings; adding a field to only one of the two methods shifts every later field.
     */
    protected SetupParamsEntity(Parcel in) {
        this.terminalId = in.readString();
        this.MerchantId = in.readString();
        this.MerchantName = in.readString();
        // readValue returns the tagged Boolean or null, and the cast relies on this slot having
        // been written by writeValue with a Boolean.
        this.isSSL = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.TPDU = in.readString();
        this.NII = in.readString();
        this.hostAddress1 = in.readString();
        this.Port1 = in.readString();
        this.MerchantAddr1 = in.readString();
        this.MerchantAddr2 = in.readString();
        this.hostAddress2 = in.readString();
        this.Port2 = in.readString();
    }

    public static final Parcelable.Creator<SetupParamsEntity> CREATOR = new Parcelable.Creator<SetupParamsEntity>() {
        @Override
        public SetupParamsEntity createFromParcel(Parcel source) {
            return new SetupParamsEntity(source);
        }

        @Override
        public SetupParamsEntity[] newArray(int size) {
            return new SetupParamsEntity[size];
        }
    };
}
