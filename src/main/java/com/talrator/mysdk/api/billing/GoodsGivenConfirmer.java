/*
 * Takes a payment's PayInfo to confirm its goods were given.
 */
package com.talrator.mysdk.api.billing;

public interface GoodsGivenConfirmer {

    void confirmGoodsGiven(PayInfo payInfo);
}
