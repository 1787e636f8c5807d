/*
 * Runs in-app payments through registered billers and settles purchases left unfinished by earlier
 * sessions. doBilling builds an InitialPayInfo and picks a biller. launchPaymentProcess then
 * chains async callbacks: open-purchase check, spending-limit check, biller initialize, backend
 * prepare, local open-purchase save, biller payment, result report, backend verification and
 * finally the game's PayCallback. Open-purchase checks are deduplicated per biller through
 * openPurchaseChecks, so callers arriving during an active check wait for it. The open-purchase
 * store reads SharedPreferences through mContext, so registerBiller must run before any payment or
 * check touches storage.
 */
package com.talrator.mysdk.core.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.billing.BillingResult;
import com.talrator.mysdk.api.billing.GoodsGivenConfirmer;
import com.talrator.mysdk.api.billing.PayCallback;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.net.BillingService;
import com.talrator.mysdk.core.settings.PrefsProvider;
import com.talrator.mysdk.core.settings.ServerTime;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public enum BillerManager {
	/**
	 * Single shared instance; the biller list, pending check map and open-purchase store below are
	 * shared by all payments and checks.
	 */
	INSTANCE;

	private static final Logger logger = Logger.getLogger(BillerManager.class);

	/**
	 * Registration order matters: with one biller it is used directly, otherwise billingPicker
	 * chooses from this list.
	 */
	private final List<Biller> billers = new ArrayList<>();
	/**
	 * A biller's key is present only while its open-purchase check runs; the list holds callbacks
	 * to run when it ends, and notifyOpenPurchasesChecked removes the key.
	 */
	private final Map<Biller, List<OpenPaymentCheckCallback>> openPurchaseChecks = new HashMap<>();

	/**
	 * onStart is called when a payment launches, and finishPaymentProcess calls onFinish on each
	 * outcome branch of launchPaymentProcess.
	 */
	PaymentProcessListener paymentProcessListener = new LoadingDialogPaymentProcessListener();

	/**
	 * Overwritten by each registerBiller call, so the last registered context is the one used for
	 * preferences.
	 */
	private Context mContext;
	private final PrefsProvider prefsProvider = new PrefsProvider() {
		@Override
		public SharedPreferences getPrefs() {
			// Preferences are fetched on each storage access, which is why mContext must already
			// be set when storage is first used.
			return mContext.getSharedPreferences("open_purchases", Context.MODE_PRIVATE);
		}
	};
	/**
	 * Holds order ids that the backend prepared but that are not yet settled, so an interrupted
	 * payment can be resolved after a restart.
	 */
	private final OpenPurchaseStorage openPurchaseStorage = new OpenPurchaseStorage(prefsProvider);

	/**
	 * Default callback only logs an error, so results produced before registerPayCallback are
	 * never delivered to the game.
	 */
	private PayCallback payCallback = new PayCallback() {

		@Override public void onBillingResult(BillingResult result) {
			logger.e("MySDK_Billing", "!!! Billing listener has not been set !!!");
		}
	};

	/**
	 * Consulted only when more than one biller is registered.
	 */
	private final BillingPicker billingPicker = new PickFirstBillingPicker();

	/**
	 * No duplicate check: registering the same biller twice adds it twice, and the context
	 * replaces any earlier one.
	 */
	public void registerBiller(@NonNull Biller biller, @NonNull Context context) {
		mContext = context;
		billers.add(biller);
	}

	public void unregisterBiller(@NonNull Biller biller) {
		billers.remove(biller);
	}

	/**
	 * Wraps the game callback and then starts an open-purchase check for each biller registered so
	 * far; results found there reach the new callback. Billers registered later are only checked
	 * when a payment starts.
	 */
	public void registerPayCallback(PayCallback payCallback) {
		// Our own wrapper to do guarantee PayCallback will run in main thread
		this.payCallback = new PayCallbackWrapper(payCallback);

		// Check open purchases
		for (final Biller biller : billers) {
			// This callback only logs. If a check is already running for the biller, it is queued
			// and runs when that check ends.
			checkOpenPurchases(biller, new OpenPaymentCheckCallback() {
				@Override public void onComplete() {
					logger.i("MySDK_Billing", "Finished checking open purchases");
				}
			});
		}
	}

	/**
	 * The request id is a UUID without hyphens: 36 characters minus 4 gives 32 hex characters.
	 */
	public void doBilling(PayInfo payInfo) {
		// 1. Generate a unique id for the payment request
		// 2. Create the initial payment object
		String requestId = UUID.randomUUID().toString().replace("-", "");
		// Player id is read from the current login info at the moment of the request.
		String talraTorPlayerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
		// getTimeStamp yields -1 when server time is not initialized, so the request still
		// proceeds without a server timestamp.
		InitialPayInfo initialPayInfo =
				new InitialPayInfo.Builder(payInfo, requestId, getTimeStamp(), talraTorPlayerId).build();

		// With no billers the game gets FAILED immediately; onStart has not been called, so no
		// finishPaymentProcess is needed here.
		if (billers.isEmpty()) {
			BillingResult result =
					new BillingResult.Builder(ResultCode.FAILED, payInfo).build();
			payCallback.onBillingResult(result);

		} else if (billers.size() == 1) {
			launchPaymentProcess(billers.get(0), initialPayInfo);

		} else {
			launchPaymentProcess(billingPicker.pickBiller(billers),
					initialPayInfo);
		}
	}

	/**
	 * 开始支付过程
	 * 先去检查openPurchase,然后再开始支付
	 */
	private void launchPaymentProcess(final Biller biller, final InitialPayInfo payInfo) {
		logger.i("MySDK_Billing", "Starting payment process:" + payInfo.toString());
		// Paired with finishPaymentProcess, which each terminal branch below calls before
		// reporting to the game.
		paymentProcessListener.onStart();

		// The new payment waits until pending purchases for this biller are settled; if a check is
		// already active, this callback joins its queue.
		checkOpenPurchases(biller, new OpenPaymentCheckCallback() {
			@Override public void onComplete() {

				// Both limits are in fen and the amount must not exceed either. Example: remaining
				// balance 5000, single-payment max 10000, amount 6480 is rejected because 5000 <
				// 6480.
				if(AntiAddictionManager.INSTANCE.get().getRemainingBalanceInFens() >=
						payInfo.getIAPInfo().getAmountFen() &&
						AntiAddictionManager.INSTANCE
								.get()
								.getUserMaxSinglePaymentAmountInFens() >= payInfo.getIAPInfo().getAmountFen()){
					// Open purchases checked and the amount is within the user's limits, go ahead with new payment...

					logger.i("MySDK_Billing", "Initializing payment on biller side: " +
							payInfo.toString());
					// The biller produces a PaymentInitialization, which the backend then turns
					// into a PreparedPayInfo carrying the order id.
					biller.initialize(payInfo, new Callback<PaymentInitialization,
							ErrorResponse>() {

						@Override
						public void onResponse(final PaymentInitialization paymentInitialization) {
							logger.i("MySDK_Billing", "Preparing payment: "
									+ payInfo.toString());
							BillingService.INSTANCE
									.preparePurchase(paymentInitialization,
											new Callback<PreparedPayInfo, ErrorResponse>() {
												@Override
												public void onResponse(final PreparedPayInfo preparedPayInfo) {
													logger.i("MySDK_Billing",
															"Payment prepared: "
																	+ preparedPayInfo
																	.toString());

													// Saved before the biller UI opens, so if the app
													// dies mid-payment the order id stays stored and
													// checkLocalOpenPurchases later asks the backend for
													// its status.
													openPurchaseStorage.saveOpenPurchase(
															new OpenPurchaseStorage.OpenPurchase(preparedPayInfo.getOrderID()));

													// Created before launching the biller; non-success
													// and biller-failure paths cancel it.
													final BillingService.PurchaseResultRequest purchaseResultRequest =
															BillingService.INSTANCE.createPurchaseResultRequest(
																	preparedPayInfo.getOrderID());

													logger.i("MySDK_Billing",
															"Opening biller payment");
													// Launch biller
													biller.doBilling(preparedPayInfo,
															new Callback<BillerPurchaseResult,
																	ErrorResponse>() {

																@Override public void onResponse(
																		final BillerPurchaseResult billerResult) {
																	logger.i("MySDK_Billing",
																			"Biller payment result: "
																					+ billerResult
																					.toString());

																	// Converts the biller outcome into the same
																	// OpenPurchaseResult shape used when re-reporting
																	// open purchases.
																	OpenPurchaseResult openPurchaseResult =
																			new OpenPurchaseResult.Builder(
																					billerResult.getBiller(),
																					billerResult.getPayInfo().getOrderID(),
																					billerResult.getResultCode(),
																					billerResult.getVendorPayload())
																					.build();
																	logger.i("MySDK_Billing",
																			"Sending paymentResultReport: " + openPurchaseResult.toString());
																	// Report is not awaited: its outcome is only logged,
																	// and the flow continues with the result already in
																	// hand.
																	BillingService.INSTANCE.reportPaymentResult(openPurchaseResult, new Callback<OpenPurchaseResult, ErrorResponse>() {
																		@Override public void onResponse(OpenPurchaseResult result) {
																			logger.i("MySDK_Billing", "Reported payment successfully");
																		}

																		@Override public void onFailure(ErrorResponse error) {
																			logger.e("MySDK_Billing", "Failed to report payment: " + error);
																		}
																	});

																	// Only a biller SUCCESS waits for backend
																	// verification; any other code releases the purchase
																	// right away.
																	if (billerResult.getResultCode() ==
																			ResultCode.SUCCESS) {

																		purchaseResultRequest
																				.requestResult(new Callback<ServerPurchaseResult, ErrorResponse>() {
																					@Override
																					public void onResponse(
																							final ServerPurchaseResult serverResult) {
																						logger.i("MySDK_Billing",
																								"The payment results are in!\n" +
																										"SDK result: " + billerResult.toString() + "\n" +
																										"Backend result: " + serverResult.toString());
																						// Called before the status test so the loading state
																						// ends on both the confirmed and rejected branches.
																						finishPaymentProcess();

																						// The biller already reported SUCCESS, so success
																						// needs a backend status code of 0.
																						if (serverResult.getStatusCode() == 0) {

																							// The game must call confirmGoodsGiven to consume
																							// the purchase; until consume succeeds the order
																							// stays in open-purchase storage and is picked up by
																							// later checks.
																							final BillingResult billingResult =
																									new BillingResult.Builder(
																											billerResult.getResultCode(),
																											billerResult.getPayInfo())
																											.withVerification(
																													serverResult
																															.getVerification()).withGoodsGivenConfirmer(new GoodsGivenConfirmer() {
																								@Override
																								public void confirmGoodsGiven(PayInfo info) {
																									// consume(true) tells the biller the goods were
																									// delivered; storage is cleared only in its success
																									// callback.
																									biller.consume(true, info, new Callback<PayInfo, ErrorResponse>() {
																										@Override
																										public void onResponse(PayInfo info) {
																											// Clearing the open purchase since the consume was successful
																											openPurchaseStorage.removeOpenPurchase(info.getOrderID());
																											// Backend is told about the consumption using the
																											// biller name from initialization and the biller's
																											// vendor payload; its outcome is not observed.
																											BillingService.INSTANCE.consumePurchase(
																													paymentInitialization.getBillerName(),
																													info.getOrderID(),
																													billerResult.getVendorPayload());
																										}

																										@Override
																										public void onFailure(ErrorResponse error) {
																											// On failure the order remains stored, so a later
																											// open-purchase check handles it again.
																											logger.e("MySDK_Billing", "Confirming consume failed for orderId (" + info.getOrderID() + ") : " + error);
																										}
																									});
																								}
																							}).build();

                                                                        // Registered with anti-addiction before the game is
                                                                        // notified, so the spending limits checked by the
                                                                        // next payment already include this amount.
                                                                        AntiAddictionManager.INSTANCE
                                                                                .get()
                                                                                .registerPurchase(billerResult.getPayInfo().getIAPInfo().getAmountFen(), billerResult.getPayInfo().getIAPInfo().getName(),
                                                                                        billerResult.getPayInfo().getCustomID(),
                                                                                        billerResult.getPayInfo().getIAPInfo().getDesc());

                                                                        // Success is delivered through the wrapper, so the
                                                                        // game sees it on the main thread.
                                                                        payCallback.onBillingResult(billingResult);
                                                                    } else {
                                                                        // Backend did not confirm the purchase, release it on the biller side
                                                                        biller.consume(false, billerResult.getPayInfo(),
                                                                                new Callback<PayInfo, ErrorResponse>() {
                                                                                    @Override
                                                                                    public void onResponse(PayInfo info) {
                                                                                        logger.i("MySDK_Billing", "Successfully consumed purchase " + info);
                                                                                    }

                                                                                    @Override
                                                                                    public void onFailure(ErrorResponse error) {
                                                                                        logger.e("MySDK_Billing", "Failed to consume purchase " + billerResult.getPayInfo() + ": " + error);
                                                                                    }
                                                                                });
                                                                        // Removed right after consume(false) is issued,
                                                                        // without waiting for the consume result.
                                                                        openPurchaseStorage.removeOpenPurchase(billerResult.getPayInfo().getOrderID());
                                                                        final BillingResult billingResult = new BillingResult.Builder(ResultCode.FAILED, billerResult.getPayInfo()).build();
                                                                        finishPaymentProcess();
                                                                        payCallback.onBillingResult(billingResult);
                                                                    }
                                                                }

                                                                // Backend result request failed: the game gets
                                                                // FAILED, while the stored order is left unconsumed
                                                                // and unremoved for a later open-purchase check.
                                                                @Override
                                                                public void onFailure(ErrorResponse error) {
                                                                    logger.e("MySDK_Billing", "Billing failed: " + error);
                                                                    finishPaymentProcess();
                                                                    payCallback.onBillingResult(new BillingResult.Builder(ResultCode.FAILED, preparedPayInfo).build());
                                                                }
                                                            });

                                                                } else {
                                                                    // No backend verification will be awaited on this
                                                                    // branch, so the pending result request is dropped.
                                                                    purchaseResultRequest.cancel();
                                                                    biller.consume(false, billerResult.getPayInfo(),
                                                                            new Callback<PayInfo, ErrorResponse>() {
                                                                                @Override
                                                                                public void onResponse(PayInfo info) {
                                                                                    logger.i("MySDK_Billing", "Successfully consumed purchase " + info);
                                                                                }

                                                                                @Override
                                                                                public void onFailure(ErrorResponse error) {
                                                                                    logger.e("MySDK_Billing", "Failed to consume purchase " + billerResult.getPayInfo() + ": " + error);
                                                                                }
                                                                            });
                                                                    openPurchaseStorage.removeOpenPurchase(billerResult.getPayInfo().getOrderID());
                                                                    // The game receives the biller's own non-success
                                                                    // code rather than a generic FAILED.
                                                                    final BillingResult billingResult = new BillingResult.Builder(billerResult.getResultCode(), billerResult.getPayInfo()).build();
                                                                    finishPaymentProcess();
                                                                    payCallback.onBillingResult(billingResult);
                                                                }
                                                            }

                                                            // Biller error: the stored order id is not removed
                                                            // here, so a later check queries its status.
                                                            @Override
                                                            public void onFailure(ErrorResponse error) {
                                                                logger.e("MySDK_Billing", "Billing failed: " + error);
                                                                purchaseResultRequest.cancel();
                                                                finishPaymentProcess();
                                                                payCallback.onBillingResult(new BillingResult.Builder(ResultCode.FAILED, preparedPayInfo).build());
                                                            }
                                                        });
                                    }

                                    @Override
                                    public void onFailure(ErrorResponse error) {
                                        logger.e("MySDK_Billing",
                                                "Payment preparation failed: " + error.toString()
                                                        + "\nPaymentPrepareInfo: " + paymentInitialization.toString());
                                        // Preparation failed, so nothing has been stored yet and
                                        // only the game needs notifying.
                                        BillingResult billingResult =
                                                new BillingResult.Builder(ResultCode.FAILED,
                                                        payInfo).build();
                                        finishPaymentProcess();
                                        payCallback.onBillingResult(billingResult);
                                    }
                                });
					}

					@Override
					public void onFailure(ErrorResponse error) {
						// Biller initialization failed; the game gets FAILED with the original
						// request.
						BillingResult billingResult =
								new BillingResult.Builder(ResultCode.FAILED, payInfo).build();
						finishPaymentProcess();
						payCallback.onBillingResult(billingResult);
					}
				});

                } else {
                    // Reached when the amount exceeds the remaining balance or the single-payment
                    // maximum.
                    logger.w("MySDK_Billing", "User not eligible to make payment");
                    BillingResult billingResult = new BillingResult.Builder(ResultCode.FAILED, payInfo).build();
                    finishPaymentProcess();
                    payCallback.onBillingResult(billingResult);
                }
			}
		});

	}

	/**
	 * Queries stored open purchases one at a time; each backend request starts only after the
	 * previous one completes, and callback runs once at the end, or immediately when storage is
	 * empty.
	 */
	private void checkLocalOpenPurchases(final OpenPaymentCheckCallback callback) {
		List<OpenPurchaseStorage.OpenPurchase> openPurchases =
				openPurchaseStorage.getOpenPurchases();
		logger.i("MySDK_Billing", "Locally stored open purchases: " + openPurchases.size());

		Iterator<OpenPurchaseStorage.OpenPurchase> it = openPurchases.iterator();
		if (it.hasNext()) {
			// The anonymous callback passes itself as the continuation, so one instance walks the
			// whole iterator.
			checkLocalOpenPurchase(it.next(), new OpenPaymentCheckCallback() {
				@Override public void onComplete() {
					if(it.hasNext())
						checkLocalOpenPurchase(it.next(), this);
					else
						callback.onComplete();
				}
			});
		} else {
			callback.onComplete();
		}
	}

	/**
	 * Status code 0 sends SUCCESS to the game, with verification but no goods confirmer; other
	 * codes notify nobody. Either way the record is removed.
	 */
	private void checkLocalOpenPurchase(final OpenPurchaseStorage.OpenPurchase openPurchase, final OpenPaymentCheckCallback callback) {
		BillingService.INSTANCE.requestPurchaseStatus(openPurchase.getReceiptId(),
				new Callback<ServerPurchaseResult, ErrorResponse>() {
					@Override
					public void onResponse(ServerPurchaseResult result) {
						if (result.getStatusCode() == 0) {
							logger.i("MySDK_Billing",
									"Open purchase deemed successful, sending result to game");

							payCallback
									.onBillingResult(new BillingResult.Builder(ResultCode.SUCCESS,
											result.getPayInfo())
											.withVerification(result.getVerification())
											.build());
						}
						// The caller continues before the record is removed, and the removal key
						// is the order id from the backend result, not the stored receipt id.
						callback.onComplete();

						// We always clear the stored open purchase if we get a definite result from the backend
						openPurchaseStorage.removeOpenPurchase(result.getPayInfo().getOrderID());
					}

					// A failed request keeps the record, so it is retried on the next check.
					@Override
					public void onFailure(ErrorResponse error) {
						logger.e("MySDK_Billing",
								"Failed to check open purchase " + openPurchase + ": " + error);
                        callback.onComplete();
					}
				});

	}

	/**
	 * The key is removed before the callbacks run, so a callback that starts a new check starts a
	 * fresh one instead of joining the finished one.
	 */
	private void notifyOpenPurchasesChecked(Biller biller) {
		List<OpenPaymentCheckCallback> list = openPurchaseChecks.remove(biller);
		if (list == null) {
			return;
		}
		for (OpenPaymentCheckCallback callback : list) {
			callback.onComplete();
		}
	}

	/**
	 * Adds the callback to the biller's pending open payment check.
	 * Returns true if a check was already active, false if a new one has to be started.
	 */
	private boolean joinOpenPurchasesCheck(Biller biller, OpenPaymentCheckCallback callback) {

		// Presence of the key is the only marker of a running check.
		boolean activeCheck = openPurchaseChecks.containsKey(biller);
		if (!activeCheck) {
			// No check running yet, start a new callback list
			openPurchaseChecks.put(biller, new ArrayList<OpenPaymentCheckCallback>());
		}
		List<OpenPaymentCheckCallback> list = openPurchaseChecks.get(biller);
		// The same callback instance is never queued twice for one check.
		if (list != null && !list.contains(callback)) {
			list.add(callback);
		}

		// Reports whether a check was already active before this call, so only the first caller
		// starts the biller query.
		return activeCheck;
	}

	/**
	 * Settles biller-reported open purchases first, in sequence, then the locally stored ones,
	 * then wakes every queued caller for this biller.
	 */
	private void checkOpenPurchases(final Biller biller,
	                                final OpenPaymentCheckCallback callback) {
		if (joinOpenPurchasesCheck(biller, callback)) {
			logger.w("MySDK_Billing",
					"Open purchases check active, won't continue with new open purchase check");
			// We have other open payments being processed
			return;
		}

		logger.i("MySDK_Billing", "Going to check open purchases for biller: " +
				biller.getClass().getSimpleName());
		// The biller lists purchases it considers still open; each is checked against the backend.
		biller.checkOpenPurchases(new Callback<List<OpenPurchaseResult>,
				ErrorResponse>() {
			@Override
			public void onResponse(final List<OpenPurchaseResult> results) {
				logger.i("MySDK_Billing",
						"Biller " + biller.getClass().getSimpleName() +
								" reported open payments: " + results);

				// Sequential, like checkLocalOpenPurchases: the next purchase is checked only from
				// the previous one's completion.
				Iterator<OpenPurchaseResult> it = results.iterator();
				if (it.hasNext()) {
					checkOpenPurchase(openPurchaseStorage, it.next(), new OpenPaymentCheckCallback() {
						@Override
						public void onComplete() {
							if (it.hasNext()) {
								// Each purchase starts with retry enabled, allowing one re-report
								// and recheck if the backend does not know the order.
								checkOpenPurchase(openPurchaseStorage, it.next(), this, true);
							} else {
								checkLocalOpenPurchases(new OpenPaymentCheckCallback() {
									@Override public void onComplete() {
										notifyOpenPurchasesChecked(biller);
									}
								});
							}
						}
					}, true);
				} else {
					checkLocalOpenPurchases(new OpenPaymentCheckCallback() {
						@Override public void onComplete() {
							notifyOpenPurchasesChecked(biller);
						}
					});
				}
			}

			@Override
			public void onFailure(ErrorResponse error) {
				// When the biller query fails, local stored purchases are skipped this round and
				// waiters are released.
				logger.e("MySDK_Billing", "Failed to check open purchases: " + error);

				notifyOpenPurchasesChecked(biller);
			}

			// retry controls whether an unknown-order answer triggers a re-report and a delayed
			// second status request.
			private void checkOpenPurchase(final OpenPurchaseStorage storage,
			                               final OpenPurchaseResult open,
			                               final OpenPaymentCheckCallback callback,
			                               final boolean retry) {

				BillingService.INSTANCE.requestPurchaseStatus(
						open.getReceiptId(),
						new Callback<ServerPurchaseResult, ErrorResponse>() {
							@Override
							public void onResponse(final ServerPurchaseResult result) {
								logger.i("MySDK_Billing",
										"Received PaymentResultNotification: " + result);

								// Confirmed purchases reach the game with a confirmer; the
								// purchase's Consumer is a no-op unless the biller supplied one
								// through withConsumer.
								if (result.getStatusCode() == 0) {

									// Backend deemed success: notify the game; the purchase is consumed once the game confirms the goods
									final BillingResult billingResult =
											new BillingResult.Builder(ResultCode.SUCCESS, result.getPayInfo())
													.withVerification(result.getVerification())
													.withGoodsGivenConfirmer(new GoodsGivenConfirmer() {
														@Override
														public void confirmGoodsGiven(PayInfo info) {
															open.getConsumer().consume(true);
														}
													})
													.build();
									payCallback.onBillingResult(billingResult);
								} else {
									// Backend deemed error
									open.getConsumer().consume(false);
								}

								// Removed as soon as the backend answers, unlike the live payment
								// path, where removal waits for a successful consume.
								storage.removeOpenPurchase(
										result.getPayInfo().getOrderID());
								callback.onComplete();
							}

							@Override
							public void onFailure(ErrorResponse error) {
								logger.e("MySDK_Billing",
										"Purchase status request failed: " +
												error);
								// Only the unknown-order error leads to a re-report; any other
								// error skips this purchase.
								if (error.getErrCode() ==
										BillingErrorCode.UNKNOWN_ORDER.getErrCode()) {
									if (retry) {
										logger.e("MySDK_Billing",
												"Backend reported unknown-order, going to " +
														"try reporting the payment and retry...");
										// Backend does not know about the payment, e.g. when the
										// PaymentResultReport was never sent.
										// Fix by re-reporting the payment result
										BillingService.INSTANCE.reportPaymentResult(
												open,
												new Callback<OpenPurchaseResult, ErrorResponse>() {
													@Override public void onResponse(
															OpenPurchaseResult result) {
														logger.i("MySDK_Billing",
																"Re-reporting unknown payment successful, retrying requesting purchase status...");

														// Re-reporting successful, delayed retry to request the purchase status
														Handler handler =
																new Handler(Looper.getMainLooper());
														// Rechecks after 3000 ms on the main thread with
														// retry false, so each purchase is re-reported at
														// most once per check.
														handler.postDelayed(new Runnable() {
															@Override public void run() {
																checkOpenPurchase(
																		openPurchaseStorage,
																		open, callback, false);
															}
														}, 3000);
													}

													@Override public void onFailure(
															ErrorResponse error) {
														logger.e("MySDK_Billing",
																"Failed to re-report unknown order: " + error.toString());
														// Give up on this purchase and continue
														callback.onComplete();
													}
												});
									} else {
										// Second unknown-order answer: the purchase is skipped so
										// the rest can still be checked.
										logger.e("MySDK_Billing",
												"Tried to report and still got " +
														"unknown-order, skipping");
										// This might be an issue, but we will continue with other
										// open payments
										callback.onComplete();
									}
								} else {
									// This might be an issue, but we will continue with other open
									// payments
									callback.onComplete();
								}
							}
						});
			}
		});
	}

	private void finishPaymentProcess() {
		paymentProcessListener.onFinish();
	}

	/**
	 * Returns server UTC when available, otherwise -1 as the timestamp of the payment request.
	 */
	private long getTimeStamp() {
		if (ServerTime.isInitialized()) {
			return ServerTime.getUTC();
		} else {
			return -1;
		}
	}

	/**
	 * Delivers each result by posting to the main looper, so delivery is asynchronous even when
	 * called on the main thread, and a null inner callback is silently skipped.
	 */
	private static class PayCallbackWrapper implements PayCallback {

		private final PayCallback payCallback;

		public PayCallbackWrapper(PayCallback payCallback) {
			this.payCallback = payCallback;
		}

		@Override
		public void onBillingResult(final BillingResult result) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override public void run() {
					if (payCallback != null) {
						payCallback.onBillingResult(result);
					}
				}
			});
		}
	}

	/**
	 * Instances are compared with list.contains in joinOpenPurchasesCheck, so only an identical
	 * instance counts as already queued.
	 */
	private interface OpenPaymentCheckCallback {
		void onComplete();
	}

	private interface PurchaseResultsReadyCallback {
		void onReady(BillerPurchaseResult result, ServerPurchaseResult openPaymentResult);
	}
}
