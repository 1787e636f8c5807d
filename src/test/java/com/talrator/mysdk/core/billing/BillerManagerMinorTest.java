/*
 * Sets the anti-addiction age limit to 8 and logs in through the real-name check with an identity
 * number made for an 11-year-old. It then pays through BillerManager with a channel biller that
 * records each initialize call. A 5001 fen payment must fail with no initialize, while a 5000 fen
 * payment must reach the channel once and come back CANCELED. identityNumberOfAge builds the
 * number by trying check characters until IdentityCardNumber.fromId accepts one.
 */
package com.talrator.mysdk.core.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.billing.BillingResult;
import com.talrator.mysdk.api.billing.IAPInfo;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;
import com.talrator.mysdk.core.login.rid.IdentityCardNumber;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import standin.channel.TestBiller;

/** A minor's single payment above the limit fails before the channel is asked to bill. */
@RunWith(RobolectricTestRunner.class)
public class BillerManagerMinorTest {

    @Test
    public void aMinorPaysNoMoreThanTheSingleLimit() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        // The lowered age limit is written before login; apply writes in the background but
        // updates the in-memory preferences at once.
        Settings.INSTANCE.getPrefs().edit().putString(Config.ANTI_ADDICTION_AGE_LIMIT.key(), "8").apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Reuses the adult test's login helper; age 11 falls in the 8 to 15 band.
        BillerManagerTest.logIn(app, identityNumberOfAge(11));

        List<PayInfo> initialized = new ArrayList<>();
        // The subclass records each payment that reaches initialize before delegating, so the
        // count shows whether the channel was asked at all.
        BillerManager.INSTANCE.registerBiller(new TestBiller() {
            @Override
            public void initialize(InitialPayInfo payInfo, Callback<PaymentInitialization, ErrorResponse> callback) {
                initialized.add(payInfo);
                super.initialize(payInfo, callback);
            }
        }, app);
        List<BillingResult> results = new ArrayList<>();
        // Every billing outcome is appended here, and each wait keys on the list's size.
        BillerManager.INSTANCE.registerPayCallback(results::add);

        // 8 to 15 years: at most 5000 fen at once.
        BillerManager.INSTANCE.doBilling(new PayInfo.Builder(new IAPInfo(5001, "gems", "501 gems")).build());
        // The 5001 fen payment is one fen over the 5000 single limit, so the first result must be
        // a failure.
        assertTrue(Host.idleUntil(() -> results.size() == 1, 20000));
        assertEquals(ResultCode.FAILED, results.get(0).getResultCode());
        // No initialize call: the limit check turned the payment away before the channel.
        assertEquals(0, initialized.size());

        // Exactly at the limit, so this payment passes the check.
        BillerManager.INSTANCE.doBilling(new PayInfo.Builder(new IAPInfo(5000, "gems", "500 gems")).build());
        assertTrue(Host.idleUntil(() -> results.size() == 2, 20000));
        assertEquals(ResultCode.CANCELED, results.get(1).getResultCode());
        // The channel result is CANCELED, but what matters is that initialize ran once.
        assertEquals(1, initialized.size());
    }

    /** A valid identity number (Beijing, Chaoyang) of someone half a year past this birthday in China. */
    private static String identityNumberOfAge(int age) {
        // Going six months back from the birthday keeps the age at exactly the given number
        // whatever today's date in China, away from the birthday boundary.
        LocalDate born = LocalDate.now(ZoneId.of("Asia/Shanghai")).minusYears(age).minusMonths(6);
        // Area prefix, birth date as yyyyMMdd and a three-digit sequence make 17 characters,
        // leaving only the final check character.
        String base = "110105" + born.format(DateTimeFormatter.BASIC_ISO_DATE) + "123";
        // Tries all eleven possible check characters; the checksum admits one of them.
        for (char check : "0123456789X".toCharArray()) {
            try {
                // fromId throws IllegalArgumentException for a wrong check character, which moves
                // the loop on to the next one.
                IdentityCardNumber.fromId(base + check);
                return base + check;
            } catch (IllegalArgumentException e) {
                // not this check digit
            }
        }
        // Reached only if no candidate passes; it fails with the prefix in the message.
        throw new IllegalStateException(base);
    }
}
