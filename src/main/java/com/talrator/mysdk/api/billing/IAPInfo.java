/*
 * Keeps an item's data in three final fields set by the single constructor, with one getter for
 * each field and a toString that prints all three.
 */
package com.talrator.mysdk.api.billing;

/**
 * Immutable description of an in-app item: its price in fen (1/100 yuan), name and description.
 */
public final class IAPInfo {

    /**
     * Whole fen: a price of 6 yuan is 600, and nothing smaller than one fen can be expressed.
     */
    private final int amountFen;
    private final String name;
    private final String desc;

    public IAPInfo(int amountFen, String name, String desc) {
        this.amountFen = amountFen;
        this.name = name;
        this.desc = desc;
    }

    public int getAmountFen() {
        return amountFen;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "IAPInfo{" +
                "amountFen=" + amountFen +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }
}
