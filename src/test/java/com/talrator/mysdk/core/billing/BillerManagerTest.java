/*
 * Runs a game's payment flow end to end: session init, a real-name login, then payments through a
 * channel biller subclass. The biller records the dialog showing while it bills and each consume
 * flag, and a pay callback collects the BillingResults. An MQTT client on the local broker
 * collects payment events and queries, so effects at the server can be checked. Four scenarios run
 * in order on shared state: a paid purchase that is verified, counted and consumed; an unpaid one
 * that is released; a paid but unconfirmed one delivered to a newly registered callback; and two
 * back-to-back purchases. TestBiller.setPaying switches the channel's outcome between scenarios.
 */
package com.talrator.mysdk.core.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.billing.BillingResult;
import com.talrator.mysdk.api.billing.IAPInfo;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LoginType;
import com.talrator.mysdk.core.login.rid.IDCheckDialog;
import com.talrator.mysdk.core.settings.SessionInitManager;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.channel.TestBiller;

/** An adult pays through the "test" channel as a game calls BillerManager, over MQTT to the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BillerManagerTest {

    /**
     * Filled by callbacks registered with results::add; pay and the double-tap check both note its
     * size before a call to find the new results.
     */
    private final List<BillingResult> results = new ArrayList<>();
    /**
     * One entry for each consume call: the goodsGiven flag passed to the channel.
     */
    private final List<Boolean> consumed = new ArrayList<>();
    /**
     * Set by the biller when it is asked to bill: the ProgressDialog then showing, or null if none
     * is.
     */
    private Dialog loadingWhileBilling;

    @Test
    public void paymentsOfAnAdult() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        // CopyOnWriteArrayList because the MQTT callback thread adds to it while the test thread
        // streams it.
        List<String> broker = new CopyOnWriteArrayList<>();
        // A fixed client id on the broker at localhost:1883, with in-memory persistence.
        MqttClient watcher = new MqttClient("tcp://localhost:1883", "billing-test-watcher", new MemoryPersistence());
        watcher.connect();
        // The wildcard covers every subtopic of events/payment; payloads are kept as UTF-8 text
        // and matched by substring.
        watcher.subscribe("events/payment/#", (topic, message) -> broker.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        watcher.subscribe("payment/v1/query", (topic, message) -> broker.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        Robolectric.buildActivity(MainActivity.class).setup();
        // An adult's identity number, so the payments below stay within the limits.
        logIn(app, "110105199003071239");

        TestBiller biller = new TestBiller() {
            @Override
            public void doBilling(PreparedPayInfo preparedPayInfo, Callback<BillerPurchaseResult, ErrorResponse> callback) {
                // Captured before delegating, so it is the dialog up while the channel bills.
                Dialog latest = ShadowDialog.getLatestDialog();
                loadingWhileBilling = latest instanceof ProgressDialog && latest.isShowing() ? latest : null;
                super.doBilling(preparedPayInfo, callback);
            }

            @Override
            public void consume(boolean goodsGiven, PayInfo payInfo, Callback<PayInfo, ErrorResponse> callback) {
                // Recorded before delegating, so the flag is kept whatever the channel call does.
                consumed.add(goodsGiven);
                super.consume(goodsGiven, payInfo, callback);
            }
        };
        BillerManager.INSTANCE.registerBiller(biller, app);
        BillerManager.INSTANCE.registerPayCallback(results::add);

        // Paid: SUCCESS with the signed order, counted against the limits, the loading dialog
        // shown while the channel bills and closed after; the confirmation consumes it.
        TestBiller.setPaying(true);
        // A 600 fen payment; pay waits for its result and returns it.
        BillingResult paid = pay(600);
        assertEquals(ResultCode.SUCCESS, paid.getResultCode());
        String receipt = paid.getPayInfo().getOrderID();
        // The verification payload is Base64 of a JSON order; its receipt_id must equal the order
        // id handed to the game.
        JSONObject order = new JSONObject(new String(Base64.getDecoder().decode(paid.getVerification().getPayload()), StandardCharsets.UTF_8));
        assertEquals(receipt, order.getString("receipt_id"));
        assertEquals(0, order.getInt("status_code"));
        assertEquals(600, order.getInt("amount_fen"));
        assertEquals("gems", order.getString("iap_name"));
        // The anti-addiction store keys the month's total by player id; 600 after this first
        // purchase means it was counted once.
        assertEquals(600, app.getSharedPreferences("my_antiaddiction_v2_data", Context.MODE_PRIVATE)
                .getInt("monthly_purchase_amount" + LoginManager.INSTANCE.getLoginInfo().getPlayerID(), 0));
        assertNotNull("loading dialog shown while the channel bills", loadingWhileBilling);
        // The dialog was shown during billing but was closed by the time the result arrived.
        assertFalse(loadingWhileBilling.isShowing());
        // Until confirmed, the order stays in the open_purchases preferences, keyed by its
        // receipt.
        assertEquals(List.of(receipt), openPurchases(app));
        // Confirmation must lead to a consume with true and a CONSUMED message naming the receipt,
        // which the wait below looks for.
        paid.confirmGoodsGiven();
        assertTrue(Host.idleUntil(() -> broker.stream().anyMatch(m -> m.contains(receipt) && m.contains("CONSUMED")), 20000));
        assertEquals(List.of(true), consumed);
        // Confirmation also removes the open entry.
        assertEquals(List.of(), openPurchases(app));

        // Unpaid: CANCELED, released on the channel, nothing left open.
        TestBiller.setPaying(false);
        // Cleared so the next check sees only this purchase's consume.
        consumed.clear();
        assertEquals(ResultCode.CANCELED, pay(600).getResultCode());
        // An unpaid purchase is consumed with goodsGiven false, which releases it on the channel.
        assertEquals(List.of(false), consumed);
        assertEquals(List.of(), openPurchases(app));

        // Paid but not confirmed: a newly registered callback gets it from the open-purchase check.
        TestBiller.setPaying(true);
        // A 300 fen payment left unconfirmed; its open entry is what the next registered callback
        // must receive.
        String left = pay(300).getPayInfo().getOrderID();
        List<BillingResult> later = new ArrayList<>();
        BillerManager.INSTANCE.registerPayCallback(later::add);
        // The new callback is fed by the open-purchase check, not by a new payment.
        assertTrue(Host.idleUntil(() -> !later.isEmpty(), 20000));
        assertEquals(ResultCode.SUCCESS, later.get(0).getResultCode());
        assertEquals(left, later.get(0).getPayInfo().getOrderID());
        // The broker saw a message carrying this exact receipt_id field.
        assertTrue(broker.stream().anyMatch(m -> m.contains("\"receipt_id\":\"" + left + "\"")));
        later.get(0).confirmGoodsGiven();
        List<OpenPurchaseResult> channelOpen = new ArrayList<>();
        // Asked on the channel right after confirming and checked at once, so this relies on the
        // biller answering before the call returns.
        biller.checkOpenPurchases(new Callback<List<OpenPurchaseResult>, ErrorResponse>() {
            @Override
            public void onResponse(List<OpenPurchaseResult> data) {
                channelOpen.addAll(data);
            }

            @Override
            public void onFailure(ErrorResponse error) {
            }
        });
        // Nothing is open on the channel or on the device after confirmation.
        assertEquals(List.of(), channelOpen);
        assertEquals(List.of(), openPurchases(app));

        // A double tap on the buy button: both payments reach the callback and no loading dialog stays up.
        BillerManager.INSTANCE.registerPayCallback(results::add);
        // The size before the two calls, so the wait counts exactly two new results.
        int before = results.size();
        BillerManager.INSTANCE.doBilling(new PayInfo.Builder(new IAPInfo(100, "gems", "10 gems")).withCustomID("cp-a").build());
        // Issued with no wait after the first and with a distinct custom id, while the first
        // payment is still in flight.
        BillerManager.INSTANCE.doBilling(new PayInfo.Builder(new IAPInfo(100, "gems", "10 gems")).withCustomID("cp-b").build());
        assertTrue(Host.idleUntil(() -> results.size() == before + 2, 20000));
        // Lets another 1000 ms pass before the dialogs are inspected.
        Host.advance(1000);
        // Checks every dialog ever shown, not only the latest, since the second payment's dialog
        // could sit over the first.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("loading dialog left showing", dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // Disconnect first, then close to release the client.
        watcher.disconnect();
        watcher.close();
    }

    /**
     * Pays fen with custom id cp-<fen> and the name fen/10 gems; for example, 600 gives "60 gems".
     * It then waits up to 20000 ms for a new result and returns the first one after those that
     * already existed.
     */
    private BillingResult pay(int fen) throws Exception {
        int before = results.size();
        BillerManager.INSTANCE.doBilling(new PayInfo.Builder(new IAPInfo(fen, "gems", fen / 10 + " gems")).withCustomID("cp-" + fen).build());
        assertTrue(Host.idleUntil(() -> results.size() > before, 20000));
        return results.get(before);
    }

    private static List<String> openPurchases(Context context) {
        // The keys of the open_purchases file, one for each order still open, as a list compared
        // by equality.
        return new ArrayList<>(context.getSharedPreferences("open_purchases", Context.MODE_PRIVATE).getAll().keySet());
    }

    /** Initializes the session and logs the player in through the real-name check with this identity number. */
    static void logIn(Application app, String identityNumber) throws Exception {
        // Session init must reach INITIALIZED before login starts.
        SessionInitManager.INSTANCE.initializeSession(app);
        assertTrue(Host.idleUntil(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED, 20000));
        // Set by onResponse; onFailure throws instead, so a failed login fails the test.
        AtomicReference<LoginInfo> login = new AtomicReference<>();
        LoginManager.INSTANCE.doLogin(LoginType.CHANNEL, new Callback<LoginInfo, ErrorResponse>() {
            @Override
            public void onResponse(LoginInfo data) {
                login.set(data);
            }

            @Override
            public void onFailure(ErrorResponse error) {
                throw new AssertionError(error.toString());
            }
        });
        // The login asks for a real-name check; the identity number given decides the player's
        // age.
        Host.enter(Host.awaitDialog(IDCheckDialog.class), "张三", identityNumber);
        assertTrue(Host.idleUntil(() -> login.get() != null, 20000));
    }
}
