/*
 * Immutable holder for iap data: an int amount plus a name, an id and a description string.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class IapEventData {
    private final int amount;
    private final String iapName;
    private final String iapId;
    private final String iapDesc;

    public IapEventData(int amount, String iapName, String iapId, String iapDesc) {
        this.amount = amount;
        this.iapName = iapName;
        this.iapId = iapId;
        this.iapDesc = iapDesc;
    }

    public int getAmount() {
        return amount;
    }

    public String getIapName() {
        return iapName;
    }

    public String getIapId() {
        return iapId;
    }

    public String getIapDesc() {
        return iapDesc;
    }

    @Override
    public String toString() {
        // Quotes the three strings but not amount, so a null string prints as 'null' and looks
        // like the text null.
        return "IapEventData{" +
                "amount=" + amount +
                ", iapName='" + iapName + '\'' +
                ", iapId='" + iapId + '\'' +
                ", iapDesc='" + iapDesc + '\'' +
                '}';
    }
}
