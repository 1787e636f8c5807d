package com.talrator.mysdk.core.antiaddiction;

/**
 * Ids of the anti-addiction prompts. getId() is the "id" of a prompt in the settings JSON, so
 * these strings must match the server's.
 */
public enum DialogDataId {
    MONTHLY_PURCHASE_LIMIT_EXCEEDED_PROMPT("MonthlyPurchaseLimitExceededPrompt"),
    SINGLE_PURCHASE_LIMIT_EXCEEDED_PROMPT("SinglePurchaseLimitExceededPrompt"),
    STORE_ENTER_PROMPT("StoreEnterPrompt"),
    PLAYER_IDENTIFICATION_COMPLETED_PROMPT("PlayerIdentificationCompletedPrompt"),
    GUEST_MODE_TIME_UP_PROMPT("GuestModeTimeUpPrompt"),
    GUEST_MODE_PROMPT("GuestModePrompt"),
    GUEST_STORE_ENTER_PROMPT("GuestStoreEnterPrompt"),
    RID_CHECK_FAILS_PROMPT("RidCheckFailsPrompt"),
    TIME_OF_DAY_CONSTRAINT_PROMPT("TimeOfDayConstraintPrompt"),
    DAILY_GAME_TIME_DEPLETION_PROMPT("DailyGameTimeDepletionPrompt");

    private final String id;

    DialogDataId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
