/*
 * Public feature calls grouped into static nested holders: game events, text validation, privacy
 * policy, customer support, social sharing and promo codes. Most calls that report back to the
 * caller go through MainActivityExecutor and then runOnUiThread, so callbacks and dialogs run on
 * the UI thread of the Activity it supplies. The app, CP and channel IDs and the target location
 * are read from the shared Settings preferences. When a value is missing, the Config default is
 * used as a string. Promo code checks build a service URL from the stored target location. If that
 * URL cannot be formed, a handler that reports every check as failed is used instead.
 */
package com.talrator.mysdk.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talrator.mysdk.api.features.privacypolicy.InternalPostPrivacyPolicyProcessListener;
import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.api.features.promocode.PromoCodeCallback;
import com.talrator.mysdk.api.features.promocode.PromoCodeDialog;
import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;
import com.talrator.mysdk.api.features.promocode.PromoCodeResult;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.api.features.textvalidation.TextValidationCallback;
import com.talrator.mysdk.api.features.textvalidation.TextValidationResult;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.features.promocode.DefaultPromoCodeDialog;
import com.talrator.mysdk.core.features.promocode.GameInfo;
import com.talrator.mysdk.core.features.promocode.PromoCodeHandlerImpl;
import com.talrator.mysdk.core.features.social.DefaultPictureSharer;
import com.talrator.mysdk.core.features.support.CustomerSupportDialog;
import com.talrator.mysdk.core.features.wordsapi.WordValidationCallback;
import com.talrator.mysdk.core.features.wordsapi.WordValidationResult;
import com.talrator.mysdk.core.features.wordsapi.WordValidatorImpl;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.TalraTorService;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.settings.TargetLocation;
import com.talrator.mysdk.core.util.ResourceProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class Features {
    /**
     * A single logger is shared by all the nested holders, though only GameEvents writes to it
     * here.
     */
    private static final Logger log = Logger.getLogger(Features.class);

    private Features() {
    }

    public static class GameEvents {
        private GameEvents() {
        }

        /**
         * This only logs the notification under the MySDK_Common tag and changes no state.
         */
        public static void onGamePaused() {
            log.i("MySDK_Common", "Pause notification received.");
        }
    }

    public static class TextValidation {
        private TextValidation() {
        }

        /**
         * Each call creates a new WordValidatorImpl and translates its result into the public
         * TextValidationResult. Whatever thread delivers the validation result, the caller's
         * callback is posted to the UI thread.
         */
        public static void validateText(String forText, final TextValidationCallback callback) {
            (new WordValidatorImpl()).validateWord(forText, new WordValidationCallback() {
                public void onValidationResult(WordValidationResult validationResult) {
                    TextValidationResult.ResultCode resultCode;
                    // Codes are compared through their getCode() values, not enum identity. VALID
                    // maps to VALID, NOT_VALID maps to INVALID, and any other code falls through
                    // to CHECK_FAILED.
                    if (validationResult.getResultCode().getCode() == WordValidationResult.ResultCode.VALID.getCode()) {
                        resultCode = TextValidationResult.ResultCode.VALID;
                    } else if (validationResult.getResultCode().getCode() == WordValidationResult.ResultCode.NOT_VALID.getCode()) {
                        resultCode = TextValidationResult.ResultCode.INVALID;
                    } else {
                        resultCode = TextValidationResult.ResultCode.CHECK_FAILED;
                    }

                    // The result is built before the hop to the UI thread and held in a final
                    // variable so the inner Runnable can capture it. The validated word is carried
                    // over from the validator's result.
                    final TextValidationResult textValidationResult = new TextValidationResult(resultCode, validationResult.getWord());
                    MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                        public void execute(final Activity activity) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    callback.onTextValidation(textValidationResult);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    public static class PrivacyPolicy {
        private PrivacyPolicy() {
        }

        /**
         * The policy dialog is created and shown on the UI thread, using the Activity the executor
         * supplies.
         */
        public static void showPrivacyPolicyDialog() {
            MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                public void execute(final Activity activity) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            (new com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicy(new InternalPostPrivacyPolicyProcessListener() {
                                // Acceptance needs no action here. The flow simply continues.
                                public void onPPAccepted() {
                                }

                                // Refusal ends the whole process with status 0 through
                                // App.exitApp, so the app cannot carry on without acceptance.
                                public void onPPRefused() {
                                    App.exitApp();
                                }
                            })).showPrivacyPolicyDialog(activity);
                        }
                    });
                }
            });
        }

        /**
         * Listeners are held by PrivacyPolicyManager, not by this class. Pass the same instance to
         * unregister later.
         */
        public static void registerPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
            PrivacyPolicyManager.INSTANCE.registerPostPrivacyPolicyProcessListener(listener);
        }

        public static void unregisterPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
            PrivacyPolicyManager.INSTANCE.unregisterPostPrivacyPolicyProcessListener(listener);
        }
    }

    public static class CustomerSupport {
        private CustomerSupport() {
        }

        public static boolean isCustomerSupportAllowed() {
            // The flag is read from preferences. If the key has never been stored, the Config
            // default is cast to Boolean and unboxed.
            return Settings.INSTANCE.getPrefs().getBoolean(Config.CUSTOMER_SUPPORT_ALLOWED.key(), (Boolean)Config.CUSTOMER_SUPPORT_ALLOWED.defValue());
        }

        public static String getCustomerSupportText() {
            // Unqualified R here resolves to this package's R class, unlike the promo code
            // strings, which name the core R. The stored app ID fills the template's format
            // argument. A missing ID falls back to the Config default, turned into a string by
            // concatenation with an empty string.
            return String.format(ResourceProvider.INSTANCE.getString(R.string.my_customer_support_info), Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), Config.APP_ID.defValue() + ""));
        }

        /**
         * The dialog is built with the executor's Activity and shown on its UI thread, so this may
         * be called from any thread.
         */
        public static void showCustomerSupporDialog() {
            MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                public void execute(final Activity activity) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            (new CustomerSupportDialog(activity)).show();
                        }
                    });
                }
            });
        }
    }

    public static class Social {
        private Social() {
        }

        /**
         * The path goes through Uri.parse, so a plain filesystem path becomes a Uri with no
         * scheme. Each call creates a new sharer.
         */
        public static void shareTextAndPicture(String text, String picturePath) {
            (new DefaultPictureSharer()).sharePicture(Uri.parse(picturePath), text);
        }

        /**
         * This Bitmap overload hands the image to a new sharer directly, without building a Uri.
         */
        public static void shareTextAndPicture(String text, Bitmap bitmap) {
            (new DefaultPictureSharer()).sharePicture(bitmap, text);
        }
    }

    public static class PromoCode {
        private PromoCode() {
        }

        /**
         * Each call wraps a freshly resolved handler, so the dialog uses whatever settings are
         * stored at that moment.
         */
        public static PromoCodeDialog getDefaultPromoCodeDialog() {
            return new DefaultPromoCodeDialog(getPromoCodeHandler());
        }

        /**
         * The IDs and target location are read from preferences on every call. The Activity given
         * to the real handler is the one ForegroundActivityExecutor holds right now. That may
         * differ from the Activity MainActivityExecutor later uses for callbacks.
         */
        public static PromoCodeHandler getPromoCodeHandler() {
            String appId = Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), Config.APP_ID.defValue() + "");
            String cpId = Settings.INSTANCE.getPrefs().getString(Config.CP_ID.key(), Config.CP_ID.defValue() + "");
            String channelId = Settings.INSTANCE.getPrefs().getString(Config.CHANNEL_ID.key(), Config.CHANNEL_ID.defValue() + "");
            String targetLocationString = Settings.INSTANCE.getPrefs().getString(Config.TARGET_LOCATION.key(), Config.TARGET_LOCATION.defValue() + "");
            try
            {
                // The stored location string is mapped to a TargetLocation, and the promo code
                // endpoint for it is looked up. A string that is not a well-formed URL throws
                // MalformedURLException and sends control to the fallback below.
                URL promoCodeURL = new URL(TalraTorService.getUrl(TargetLocation.forName(targetLocationString), TalraTorService.ApiUrl.PROMOCODE));

                return new PromoCodeHandlerImpl(ForegroundActivityExecutor.INSTANCE.getActivity(), new GameInfo(appId, cpId, channelId), promoCodeURL);
            } catch (MalformedURLException e)
            {
                // The exception is only printed, not rethrown, so the caller still receives a
                // handler.
                e.printStackTrace();
            }
            // Without a valid service URL every check is reported as failed
            return new PromoCodeHandler() {
                @Override
                public void checkPromoCode(final String promoCode, final PromoCodeCallback callback) {
                    // Even the fallback answer goes through the executor and runOnUiThread, so the
                    // callback runs on the UI thread like the other callbacks in this class.
                    MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                        public void execute(final Activity activity) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The entered code is returned with CHECK_FAIL. The lookups
                                    // below turn that into the error title and the check-failed
                                    // text.
                                    callback.onResultReceived(new PromoCodeResult.Builder(promoCode, ResultCode.CHECK_FAIL).build());
                                }
                            });
                        }
                    });
                }

                // With no service to report to, marking a code as used does nothing.
                public void setPromoCodeUsed(String promoCode) {
                }
            };
        }

        /**
         * VALID gets the success title, and every listed error code shares one error title.
         * CANCELLED and any unlisted code get an empty string. A null code throws
         * NullPointerException at the switch.
         */
        public static String getPromoCodeDialogTitleForResultCode(ResultCode resultCode) {
            switch (resultCode) {
                case VALID:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_success_title);
                case EMPTY_CODE:
                case INVALID:
                case ALREADY_USED:
                case PROMO_OVER:
                case MAX_USES_REACHED:
                case LOCAL_CHECK_FAIL:
                case CHECK_FAIL:
                case UNKNOWN:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_title);
                case CANCELLED:
                default:
                    return "";
            }
        }

        /**
         * Unlike the titles, most codes get their own text, and CANCELLED has a cancel text rather
         * than an empty one. Only LOCAL_CHECK_FAIL, CHECK_FAIL and UNKNOWN share the check-failed
         * text. Unlisted codes return an empty string.
         */
        public static String getPromoCodeDialogTextForResultCode(ResultCode resultCode) {
            switch (resultCode) {
                case VALID:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_success_text);
                case CANCELLED:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_cancel_text);
                case EMPTY_CODE:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_empty_code_text);
                case INVALID:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_invalid_code_text);
                case ALREADY_USED:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_code_used_text);
                case PROMO_OVER:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_promo_over_text);
                case MAX_USES_REACHED:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_max_uses_reached);
                case LOCAL_CHECK_FAIL:
                case CHECK_FAIL:
                case UNKNOWN:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_check_failed_text);
                default:
                    return "";
            }
        }
    }
}
