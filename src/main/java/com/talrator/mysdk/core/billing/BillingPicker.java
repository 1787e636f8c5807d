package com.talrator.mysdk.core.billing;

import java.util.List;

/**
 * Chooses the biller of a payment when more than one is registered.
 */
public interface BillingPicker {

    Biller pickBiller(List<Biller> billers);
}
