package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.List;

/*
 * Interface for initiating and executing billing
 */
public interface Biller {

	/**
	 * Each constant carries an explicit code from 0 to 3, read with getCode().
	 */
	enum BillerErrorCode {
		BILLER_JSON_ERROR(0), // General JSON error
		BILLER_PAY_CANCEL(1), // Failure in payment process, user cancel
		BILLER_PAY_FAILURE(2), // Failure in payment process unknown type of failure
		BILLER_PAY_UNKNOWN(3); // Payment status unknown

		/**
		 * Stored separately from ordinal(). The two match today, but inserting a constant would
		 * only shift ordinal(), so keep these numbers unchanged.
		 */
		private final int billerErrCode;

		BillerErrorCode(int billerErrCode) {
			this.billerErrCode = billerErrCode;
		}

		/**
		 * Returns the fixed number given to the constant, not its ordinal position.
		 */
		public int getCode() {
			return billerErrCode;
		}
	}

	/**
	 * Initializes a payment.
	 *
	 * @param payInfo - initial payment information.
	 * @param callback - Callback receiving the payment initialization or an ErrorResponse.
	 */
	void initialize(InitialPayInfo payInfo, Callback<PaymentInitialization, ErrorResponse> callback);

	/**
	 * Checks for open purchases.
	 *
	 * @param callback - Callback receiving the open purchases or an ErrorResponse.
	 */
	void checkOpenPurchases(Callback<List<OpenPurchaseResult>, ErrorResponse> callback);

	/**
	 * Consumes a purchase.
	 *
	 * @param goodsGiven   - true when the game confirmed it granted the goods, false when the purchase is released unpaid.
	 * @param payInfo      - PayInfo object of the purchase.
	 * @param callback     - Callback receiving the PayInfo or an ErrorResponse
	 *
	 */
	void consume(boolean goodsGiven, PayInfo payInfo, Callback<PayInfo, ErrorResponse> callback);

	/**
	 * Attempts billing of the selected in-app item.
	 *
	 * @param preparedPayInfo - prepared payment information
	 * @param callback        - Callback for executing calls after billing success or failure
	 */
	void doBilling(PreparedPayInfo preparedPayInfo, Callback<BillerPurchaseResult, ErrorResponse> callback);
}
