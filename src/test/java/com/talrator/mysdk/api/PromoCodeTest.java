package com.talrator.mysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.features.promocode.PromoCodeCallback;
import com.talrator.mysdk.api.features.promocode.PromoCodeResult;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.api.features.promocode.Reward;
import com.talrator.mysdk.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The player redeems codes in the default promo code dialog; the stand-in backend knows GEMS5
 * (gems x5, one use in all) and WELCOME100 (coins x100, 1000 uses).
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {

    private MainActivity game;
    private String shownText;

    @Test
    public void theDefaultDialogRedeemsCodesAndReportsEachOutcome() throws Exception {
        Host.startBackend();
        Host.startProcess();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();

        PromoCodeResult gems = redeem("GEMS5");
        assertEquals(ResultCode.VALID, gems.getResultCode());
        assertEquals(1, gems.getRewards().size());
        Reward reward = gems.getRewards().get(0);
        assertEquals("gems", reward.getType());
        assertEquals(5, reward.getAmount());
        assertNotNull(gems.getVerification());
        assertEquals(game.getString(R.string.my_label_promocode_dialog_success_text), shownText);
        // A game with its own promo code UI gets the same texts.
        assertEquals(shownText, Features.PromoCode.getPromoCodeDialogTextForResultCode(ResultCode.VALID));
        assertEquals(game.getString(R.string.my_label_promocode_dialog_success_title),
                Features.PromoCode.getPromoCodeDialogTitleForResultCode(ResultCode.VALID));

        // The game gives the gems and marks the code used: on this installation and on the server.
        Features.PromoCode.getPromoCodeHandler().setPromoCodeUsed("GEMS5");
        assertTrue(Host.idleUntil(() -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.startsWith("Promocode confirm response")), 10000));
        // Another installation (no local record) is told by the server that the code is used up.
        game.getSharedPreferences("usedpromocodes", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(ResultCode.ALREADY_USED, redeem("GEMS5").getResultCode());
        assertEquals(game.getString(R.string.my_label_promocode_dialog_error_code_used_text), shownText);
        assertEquals(shownText, Features.PromoCode.getPromoCodeDialogTextForResultCode(ResultCode.ALREADY_USED));
        assertEquals(game.getString(R.string.my_label_promocode_dialog_error_title),
                Features.PromoCode.getPromoCodeDialogTitleForResultCode(ResultCode.ALREADY_USED));

        // A code used here is refused locally, though the server would still accept it.
        Features.PromoCode.getPromoCodeHandler().setPromoCodeUsed("WELCOME100");
        assertEquals(ResultCode.ALREADY_USED, redeem("WELCOME100").getResultCode());

        assertEquals(ResultCode.EMPTY_CODE, redeem("").getResultCode());
        assertEquals(game.getString(R.string.my_label_promocode_dialog_error_empty_code_text), shownText);
        assertEquals(ResultCode.INVALID, redeem("NOSUCHCODE").getResultCode());
        assertEquals(game.getString(R.string.my_label_promocode_dialog_error_invalid_code_text), shownText);

        // The player types a code and taps Cancel: the game hears that the redemption was cancelled.
        final PromoCodeResult[] cancelled = new PromoCodeResult[1];
        Features.PromoCode.getDefaultPromoCodeDialog().show(r -> cancelled[0] = r);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("WELCOME100");
        input.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ResultCode.CANCELLED, cancelled[0].getResultCode());
    }

    /** Opens the dialog as the game does, types the code, taps OK, and OK again on the result. */
    private PromoCodeResult redeem(String code) throws InterruptedException {
        final PromoCodeResult[] result = new PromoCodeResult[1];
        Features.PromoCode.getDefaultPromoCodeDialog().show(new PromoCodeCallback() {
            public void onResultReceived(PromoCodeResult r) {
                result[0] = r;
            }
        });
        final AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(input.isShowing());
        ((EditText) shadowOf(input).getView()).setText(code);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != input, 10000));
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        shownText = ((TextView) shadowOf(answer).getView()).getText().toString();
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, result[0].getPromoCode());
        return result[0];
    }
}
