/*
 * Checks promo codes in two stages, first a local record of used codes and then a server request,
 * and reports outcomes through a PromoCodeCallback. checkPromoCode rejects null or empty codes and
 * codes already stored in the private SharedPreferences file. Otherwise it POSTs the code with the
 * game's identifiers and activation_confirm set to false. The JSON response is mapped to a
 * ResultCode and its rewards are collected, and a successful result is passed through the Verifier
 * before delivery. setPromoCodeUsed records the code locally and sends the same request with
 * activation_confirm set to true, so later checks of that code stop at the local record.
 */
package com.talrator.mysdk.core.features.promocode;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrator.mysdk.api.features.promocode.PromoCodeCallback;
import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;
import com.talrator.mysdk.api.features.promocode.PromoCodeResult;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.api.features.promocode.Reward;
import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.HttpCaller;
import com.talrator.mysdk.core.net.HttpResponse;
import com.talrator.mysdk.core.security.VerificationCallback;
import com.talrator.mysdk.core.security.Verifier;
import com.talrator.mysdk.core.security.VerifierImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PromoCodeHandlerImpl implements PromoCodeHandler
{
	private static final Logger log = Logger.getLogger(PromoCodeHandlerImpl.class);

	/**
	 * Name of the SharedPreferences file whose keys are the codes marked as used; the stored
	 * values carry no meaning.
	 */
	private final String usedCodesFileName = "usedpromocodes";
	private final URL serverUrl;
	private final GameInfo gameInfo;
	private final SharedPreferences prefs;
	private final Verifier verifier;

	public PromoCodeHandlerImpl(Context context, GameInfo gameInfo, URL serverUrl) {
		this.verifier = new VerifierImpl();
		// MODE_PRIVATE keeps the file readable only by this app; isCodeUsedLocally and
		// setPromoCodeUsed both work on this one instance.
		this.prefs = context.getSharedPreferences(usedCodesFileName, Context.MODE_PRIVATE);
		this.serverUrl = serverUrl;
		this.gameInfo = gameInfo;
	}

	@Override
	public void checkPromoCode(final String promoCode, final PromoCodeCallback callback)
	{
		log.i("MySDK_Common", "Checking promo code: " + promoCode);

		// Null and empty codes are answered synchronously with EMPTY_CODE and never reach the
		// server.
		if(promoCode == null || promoCode.isEmpty())
		{
			callback.onResultReceived(new PromoCodeResult.Builder(promoCode, ResultCode.EMPTY_CODE).build());
		}
		else
		{
			// A failure while reading preferences is reported as LOCAL_CHECK_FAIL instead of
			// propagating, and the server is not asked.
			try {
				if(isCodeUsedLocally(promoCode))
				{
					callback.onResultReceived(new PromoCodeResult.Builder(promoCode, ResultCode.ALREADY_USED).build());
					return;
				}
			} catch (Exception e) {
				callback.onResultReceived(new PromoCodeResult.Builder(promoCode, ResultCode.LOCAL_CHECK_FAIL).build());
				return;
			}
			// From here the callback is invoked later, from the HTTP response listener, rather
			// than during this call.
			requestServerForCheck(promoCode, callback);
		}
	}

	@Override
	public void setPromoCodeUsed(String promoCode) {
		// The code is stored locally before the confirm request is sent and whatever its outcome,
		// so a later check returns ALREADY_USED without any network call; apply writes to disk
		// asynchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(promoCode, "");
		editor.apply();
		try {
			JSONObject data = new JSONObject();

			JSONObject codeJSON = new JSONObject();

			codeJSON.put("app_id"              , gameInfo.getAppId());
			codeJSON.put("cp_id"               , gameInfo.getCpId());
			codeJSON.put("channel_id"          , gameInfo.getChannelId());
			codeJSON.put("promo_code"          , promoCode);
			codeJSON.put("activation_confirm"  , true);
			data.put("code", codeJSON);

			log.i("MySDK_Common", "Sending promocode confirm json: " + data);
			// The confirm response is only logged, at info level for HTTP 200 and at error level
			// for anything else; nothing is reported back to the caller.
			new HttpCaller.Builder(serverUrl)
					.withJSON(data.toString())
					.withRequestMethod(HttpCaller.RequestMethod.POST)
					.withHttpResponseListener(new HttpCaller.HttpResponseListener() {
						@Override
						public void onHttpResponse(HttpResponse response) {
							if(response.getStatusCode() == HttpURLConnection.HTTP_OK)
							{
								log.i("MySDK_Common", "Promocode confirm response: " + response.getResponseBody());
							}
							else
								log.e("MySDK_Common", "Promocode confirm error: " + response.getResponseBody());
						}
					})
					.build().makeRequest();
		} catch (JSONException e) {
			log.e("MySDK_Common", "Failed to confirm promocode: " + e.toString());
		}
	}

	/**
	 * Only the presence of the key matters, since setPromoCodeUsed stores an empty string as the
	 * value.
	 */
	private boolean isCodeUsedLocally(String promoCode)
	{
		return prefs.contains(promoCode);
	}

	/**
	 * Translates the server's error_message text into a ResultCode; an unrecognized string, for
	 * example "expired", yields UNKNOWN.
	 */
	private ResultCode forName(String name)
	{
		switch (name)
		{
			case "valid":
				return ResultCode.VALID;
			case "invalid":
				return ResultCode.INVALID;
			case "fail":
				return ResultCode.CHECK_FAIL;
			case "localfail":
				return ResultCode.LOCAL_CHECK_FAIL;
			case "maxreached":
				return ResultCode.MAX_USES_REACHED;
			case "over":
				return ResultCode.PROMO_OVER;
			case "used":
				return ResultCode.ALREADY_USED;
			case "cancel":
				return ResultCode.CANCELLED;
			case "empty":
				return ResultCode.EMPTY_CODE;
		}

		return ResultCode.UNKNOWN;
	}

	/**
	 * Sends {"code": {app_id, cp_id, channel_id, promo_code, activation_confirm: false}} by POST;
	 * any failure to build the request or to parse the response is turned into CHECK_FAIL.
	 */
	private void requestServerForCheck(final String promoCode, final PromoCodeCallback callback)
	{
		try {
			JSONObject data = new JSONObject();

			JSONObject codeJSON = new JSONObject();

			codeJSON.put("app_id"              , gameInfo.getAppId());
			codeJSON.put("cp_id"               , gameInfo.getCpId());
			codeJSON.put("channel_id"          , gameInfo.getChannelId());
			codeJSON.put("promo_code"          , promoCode);
			codeJSON.put("activation_confirm"  , false);
			data.put("code", codeJSON);

			log.i("MySDK_Common", "Sending promocode json: " + data.toString());

			new HttpCaller.Builder(serverUrl)
					.withRequestMethod(HttpCaller.RequestMethod.POST)
					.withJSON(data.toString())
					.withHttpResponseListener(new HttpCaller.HttpResponseListener() {
						@Override
						public void onHttpResponse(HttpResponse response) {
							try {
								// The body is parsed as a JSON object whatever the status code; a
								// body that is not a JSON object throws, and the catch below
								// reports CHECK_FAIL.
								JSONObject result = new JSONObject(response.getResponseBody());
								log.i("MySDK_Common", "Received promocode json: " + result.toString());

								String errorString = "";
								if(result.has("error_message"))
								{
									errorString = result.getString("error_message");
								}

								// An absent or empty error_message means success: a response with
								// only a rewards array gives VALID, while {"error_message":"used"}
								// gives ALREADY_USED.
								ResultCode resultCode = errorString.isEmpty() ? ResultCode.VALID : forName(errorString);
								final PromoCodeResult.Builder builder = new PromoCodeResult.Builder(promoCode, resultCode);

								// Only the promo code and each reward's type and amount, copied
								// field by field, go to the verifier, so extra fields in the
								// response never enter the verified data.
								JSONObject verifiableData = new JSONObject();
								verifiableData.put("promo_code", promoCode);

								if(result.has("rewards"))
								{
									JSONArray rewardsJSON = new JSONArray();
									JSONArray array = result.getJSONArray("rewards");
									List<Reward> rewards = new ArrayList<Reward>();
									for (int i = 0, size = array.length(); i < size; i++)
									{
										JSONObject rewardJSON = array.getJSONObject(i);
										// A reward missing type or amount, or with an amount that
										// is not an integer, throws JSONException, and the whole
										// result becomes CHECK_FAIL.
										rewards.add(new Reward(rewardJSON.getString("type"), rewardJSON.getInt("amount")));

										JSONObject rewardJSONToBeVerified = new JSONObject();
										rewardJSONToBeVerified.put("type", rewardJSON.getString("type"));
										rewardJSONToBeVerified.put("amount", rewardJSON.getInt("amount"));

										rewardsJSON.put(rewardJSONToBeVerified);
									}

									builder.withRewards(rewards);

									verifiableData.put("rewards", rewardsJSON);
								}
								else
								{
									// Without a rewards array the result is delivered with its
									// parsed code but no rewards and no verification, even when
									// that code is VALID.
									log.e("MySDK_Common", "Promocode contained no rewards!");
									callback.onResultReceived(builder.build());
									return;
								}

								// Three cases follow. An error response with a verification block
								// gets verificationFromJSON's value attached. A success goes to
								// the verifier, whose failure replaces the result with a bare
								// CHECK_FAIL. Any other error response is delivered as is.
								if(!errorString.isEmpty() && result.has("verification"))
								{
									builder.withVerification(verificationFromJSON(result));
									callback.onResultReceived(builder.build());
								}
								else if(errorString.isEmpty())
								{
									verifier.verify(verifiableData, new VerificationCallback()
									{
										@Override
										public void onVerified(Verification verification) {
											builder.withVerification(verification);
											callback.onResultReceived(builder.build());
										}

										@Override
										public void onVerificationFailed(String message) {
											callback.onResultReceived(new PromoCodeResult.Builder(promoCode, ResultCode.CHECK_FAIL).build());
										}
									});
								}
								else
								{
									callback.onResultReceived(builder.build());
								}
							} catch (Exception e) {
								e.printStackTrace();
								callback.onResultReceived(new PromoCodeResult.Builder(promoCode, ResultCode.CHECK_FAIL).build());
							}
						}
					})
					.build()
					.makeRequest();
		} catch (JSONException e) {
			// Building the request JSON failed before any network call, so CHECK_FAIL is reported
			// synchronously.
			log.e("MySDK_Common", "Failed to check promocode: " + e.toString());
			callback.onResultReceived(new PromoCodeResult.Builder(promoCode, ResultCode.CHECK_FAIL).build());
		}

	}

	private Verification verificationFromJSON(JSONObject json)
	{
		return null;
	}
}
