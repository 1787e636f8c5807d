// Stand-in for the payment SDK of the billing channel "test" (a channel's own SDK is outside this project); test class path only.
package standin.channel;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;
import com.talrator.mysdk.core.billing.Biller;
import com.talrator.mysdk.core.billing.BillerPurchaseResult;
import com.talrator.mysdk.core.billing.InitialPayInfo;
import com.talrator.mysdk.core.billing.OpenPurchaseResult;
import com.talrator.mysdk.core.billing.PaymentInitialization;
import com.talrator.mysdk.core.billing.PreparedPayInfo;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The channel's payment screen: the player cancels (unpaid) unless a test has called
 * setPaying(true). Paid purchases stay open on the channel until they are consumed.
 */
public class TestBiller implements Biller {

    public static final String NAME = "test";

    private static boolean paying = false;

    /** Receipt id -> vendor payload of each paid purchase not yet consumed. */
    private final Map<String, JSONObject> open = new LinkedHashMap<>();

    /** Only tests call this: whether the player pays on the channel's payment screen. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    @Override
    public void initialize(InitialPayInfo payInfo, Callback<PaymentInitialization, ErrorResponse> callback) {
        try {
            callback.onResponse(new PaymentInitialization(payInfo, NAME,
                    new JSONObject().put("request_id", payInfo.getRequestID())));
        } catch (JSONException e) {
            callback.onFailure(new ErrorResponse(BillerErrorCode.BILLER_JSON_ERROR.getCode(), e.toString()));
        }
    }

    @Override
    public void doBilling(PreparedPayInfo preparedPayInfo, Callback<BillerPurchaseResult, ErrorResponse> callback) {
        boolean paid = paying;
        try {
            JSONObject vendorPayload = new JSONObject()
                    .put("order_id", preparedPayInfo.getOrderID())
                    .put("amount_fen", preparedPayInfo.getIAPInfo().getAmountFen())
                    .put("paid", paid);
            if (paid) {
                open.put(preparedPayInfo.getOrderID(), vendorPayload);
            }
            callback.onResponse(new BillerPurchaseResult(NAME, preparedPayInfo,
                    paid ? ResultCode.SUCCESS : ResultCode.CANCELED, vendorPayload));
        } catch (JSONException e) {
            callback.onFailure(new ErrorResponse(BillerErrorCode.BILLER_JSON_ERROR.getCode(), e.toString()));
        }
    }

    /** Closes the purchase on the channel, whether the goods were given or the payment released. */
    @Override
    public void consume(boolean goodsGiven, PayInfo payInfo, Callback<PayInfo, ErrorResponse> callback) {
        open.remove(payInfo.getOrderID());
        callback.onResponse(payInfo);
    }

    @Override
    public void checkOpenPurchases(Callback<List<OpenPurchaseResult>, ErrorResponse> callback) {
        List<OpenPurchaseResult> results = new ArrayList<>();
        for (final Map.Entry<String, JSONObject> entry : open.entrySet()) {
            results.add(new OpenPurchaseResult.Builder(NAME, entry.getKey(), ResultCode.SUCCESS, entry.getValue())
                    .withConsumer(new OpenPurchaseResult.Consumer() {
                        @Override
                        public void consume(boolean goodsGiven) {
                            open.remove(entry.getKey());
                        }
                    })
                    .build());
        }
        callback.onResponse(results);
    }
}
