/*
 * Returns the first biller in the list; an empty list throws IndexOutOfBoundsException.
 */
package com.talrator.mysdk.core.billing;

import java.util.List;

public class PickFirstBillingPicker implements BillingPicker {

    @Override
    public Biller pickBiller(List<Biller> billers) {
        return billers.get(0);
    }
}
