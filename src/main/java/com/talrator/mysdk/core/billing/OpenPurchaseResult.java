package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.ResultCode;

import org.json.JSONObject;

/**
 * Represents an open/incomplete purchase reported by a biller.
 */
public class OpenPurchaseResult {

	private final String biller;
	private final String receiptId;
	private final ResultCode state;
	private final String message;
	private final JSONObject paymentDetails;
	/**
	 * The consumer is called with true after the game confirms goods and with false when the
	 * backend rejects the purchase.
	 */
	private final Consumer consumer;

	private OpenPurchaseResult(Builder builder) {
		this.biller = builder.biller;
		this.receiptId = builder.receiptId;
		this.state = builder.state;
		this.message = builder.message;
		this.paymentDetails = builder.paymentDetails;
		this.consumer = builder.consumer;
	}

	/**
	 * Returns the name of the biller of this purchase.
	 *
	 * @return the biller name
	 */
	public String getBiller() {
		return biller;
	}

	/**
	 * Returns the receiptId, of the purchase.
	 *
	 * @return the receiptId
	 */
	public String getReceiptId() {
		return receiptId;
	}

	/**
	 * Returns the state of the event.
	 *
	 * @return the state of the event
	 */
	public ResultCode getState() {
		return state;
	}

	/**
	 * Returns an optional event message.
	 *
	 * @return an optional event message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the biller-specific payment details. The contents of the JSONObject are unspecified.
	 *
	 * @return the JSONObject of the response
	 */
	public JSONObject getPaymentDetails() {
		return paymentDetails;
	}

	public Consumer getConsumer() {
		return consumer;
	}

	@Override
	public String toString() {
		return "OpenPurchaseResult{" +
				"biller='" + biller + '\'' +
				", receiptId='" + receiptId + '\'' +
				", state=" + state +
				", message='" + message + '\'' +
				", paymentDetails=" + paymentDetails +
				", consumer=" + consumer +
				'}';
	}

	public static class Builder {

		private final String biller;
		private final String receiptId;
		private final ResultCode state;
		/**
		 * Defaults to a no-op, so getConsumer does not return null unless withConsumer is given
		 * null.
		 */
		private Consumer consumer = new Consumer() {
			@Override public void consume(boolean goodsGiven) {
				//NOP
			}
		};
		private String message;
		private final JSONObject paymentDetails;

		/**
		 * The message is optional. Without withMessage it stays null, and toString prints "null"
		 * for it.
		 */
		public Builder(String biller, String receiptId, ResultCode state,
		               JSONObject paymentDetails) {
			this.biller = biller;
			this.receiptId = receiptId;
			this.state = state;
			this.paymentDetails = paymentDetails;
		}

		public Builder withConsumer(Consumer consumer) {
			this.consumer = consumer;
			return this;
		}

		public Builder withMessage(String message) {
			this.message = message;
			return this;
		}

		public OpenPurchaseResult build() {
			return new OpenPurchaseResult(this);
		}
	}

	/**
	 * goodsGiven tells the biller whether the game granted the goods for this purchase.
	 */
	public interface Consumer {
		void consume(boolean goodsGiven);
	}
}
