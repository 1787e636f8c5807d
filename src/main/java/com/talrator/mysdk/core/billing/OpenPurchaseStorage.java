/*
 * Keeps a record of purchases that are not yet finished, stored as JSON strings in the
 * SharedPreferences supplied by PrefsProvider and keyed by receipt id. saveOpenPurchase writes an
 * entry, getOpenPurchases rebuilds the list from every entry in that store, and removeOpenPurchase
 * deletes one entry by id, so a receipt id stays listed until it is removed.
 */
package com.talrator.mysdk.core.billing;

import android.content.SharedPreferences;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.PrefsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPurchaseStorage {

    private static final Logger logger = Logger.getLogger(OpenPurchaseStorage.class);

    /**
     * Holds only the receipt id, which serves as both the preference key and the single field of
     * the stored JSON.
     */
    public static class OpenPurchase {
        private final String receiptId;

        public OpenPurchase(String receiptId) {
            this.receiptId = receiptId;
        }

        public String getReceiptId() {
            return receiptId;
        }

        @Override
        public String toString() {
            return "OpenPurchase{" +
                    "receiptId='" + receiptId + '\'' +
                    '}';
        }
    }

    private final PrefsProvider prefsProvider;

    public OpenPurchaseStorage(PrefsProvider prefsProvider) {
        this.prefsProvider = prefsProvider;
    }

    public void saveOpenPurchase(OpenPurchase openPurchase) {
        SharedPreferences.Editor editor = prefsProvider.getPrefs().edit();
        try {
            JSONObject json = new JSONObject()
                    .put("receipt_id", openPurchase.getReceiptId());
            // Because the receipt id is the key, saving the same id again overwrites the earlier
            // entry rather than adding a duplicate.
            editor.putString(openPurchase.getReceiptId(), json.toString());
            editor.apply();
            logger.i("MySDK_Billing", "Saved open purchase: " + openPurchase);
        } catch (JSONException e) {
            logger.e("MySDK_Billing", "Failed to store open purchase: " + e.getMessage());
        }
    }

    public List<OpenPurchase> getOpenPurchases() {
        List<OpenPurchase> res = new ArrayList<>();
        SharedPreferences prefs = prefsProvider.getPrefs();
        // Every key in the store is treated as a possible purchase, so the store must hold nothing
        // else. An entry that is not a string, or that lacks "receipt_id", is logged and skipped
        // instead of failing the whole list.
        Set<String> itemKeys = prefs.getAll().keySet();
        for (String key : itemKeys) {
            try {
                String prefVal = prefs.getString(key, null);
                if(prefVal != null) {
                    JSONObject json = new JSONObject(prefVal);
                    res.add(new OpenPurchase(json.getString("receipt_id")));
                }
            } catch (Exception e) {
                logger.e("MySDK_Billing", "Invalid data in open purchases: " + e.getMessage());
            }
        }
        logger.i("MySDK_Billing", "Requested open purchases: " + res);
        return res;
    }

    public void removeOpenPurchase(String receiptId) {
        SharedPreferences prefs = prefsProvider.getPrefs();
        // A missing id is only logged, and nothing is thrown to the caller.
        if (!prefs.contains(receiptId)) {
            logger.e("MySDK_Billing", "Did not find open purchase for receiptId: " + receiptId);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(receiptId);
            editor.apply();
            logger.i("MySDK_Billing", "Removed open purchase: " + receiptId);
        }
    }
}
