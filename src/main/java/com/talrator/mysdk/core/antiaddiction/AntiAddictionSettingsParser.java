/*
 * Converts AntiAddictionSettings to and from a JSON layout with modified_ts, a prompts object
 * holding age_specific, guest and default arrays, a settings object with refresh_rate, and
 * holiday. serialize walks the nested objects through their getters. deserialize rebuilds them
 * bottom-up, one prompt at a time. Server time is never written, and deserialize always passes 0
 * for it, so a round trip keeps every other field but sets serverTime to 0.
 */
package com.talrator.mysdk.core.antiaddiction;

import com.talrator.mysdk.core.antiaddiction.api.AntiAddictionSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntiAddictionSettingsParser {

    public static JSONObject serialize(AntiAddictionSettings src) throws JSONException {
        // Relies on the getter fallbacks: settings with null prompts give three empty arrays, and
        // null settings give refresh_rate 60.
        return new JSONObject()
                .put("modified_ts", src.getModifiedTs())
                .put("prompts", new JSONObject()
                        .put("age_specific", serializePromptList((src.getPrompts().getAgeSpecific())))
                        .put("guest", serializePromptList((src.getPrompts().getGuest())))
                        .put("default", serializePromptList((src.getPrompts().getDefaults())))
                )
                .put("settings", new JSONObject()
                        .put("refresh_rate", src.getSettings().getRefreshRate()))
                .put("holiday", src.isHoliday());
    }

    private static JSONArray serializePromptList(List<AntiAddictionSettings.Prompts.Prompt> prompts) throws JSONException {
        JSONArray promptsJson = new JSONArray();

        for (AntiAddictionSettings.Prompts.Prompt prompt : prompts) {
            promptsJson.put(serializePrompt(prompt));
        }

        return promptsJson;
    }

    /**
     * mask is an int, so it is boxed and putOpt always writes it.
     */
    private static JSONObject serializePrompt(AntiAddictionSettings.Prompts.Prompt src) throws JSONException {
        return new JSONObject()
                .put("id", src.getId())
                .put("title", src.getTitle())
                .put("button", src.getButton())
                .put("body", src.getBody())
                .putOpt("mask", src.getMask());
    }

    /**
     * modified_ts, prompts and settings are required, and a missing one throws JSONException;
     * holiday is optional and reads as false when absent.
     */
    public static AntiAddictionSettings deserialize(JSONObject src) throws JSONException {
        return new AntiAddictionSettings(
                src.getLong("modified_ts"),
                deserializePrompts(src.getJSONObject("prompts")),
                deserializeSettings(src.getJSONObject("settings")),
                src.optBoolean("holiday"),
                0L
        );
    }

    private static AntiAddictionSettings.Prompts deserializePrompts(JSONObject prompts) throws JSONException {
        return new AntiAddictionSettings.Prompts(
                deserializePromptList(prompts.getJSONArray("age_specific")),
                deserializePromptList(prompts.getJSONArray("guest")),
                deserializePromptList(prompts.getJSONArray("default"))
        );
    }

    /**
     * Keeps the array order; an element that is not a JSON object throws JSONException and aborts
     * the whole deserialize.
     */
    private static List<AntiAddictionSettings.Prompts.Prompt> deserializePromptList(JSONArray promptsJson) throws JSONException {
        List<AntiAddictionSettings.Prompts.Prompt> prompts = new ArrayList<>();

        int count = promptsJson.length();
        for (int i = 0; i < count; i++) {
            prompts.add(deserializePrompt(promptsJson.getJSONObject(i)));
        }

        return prompts;
    }

    /**
     * id, title, button and body are required, while mask falls back to 0 when absent.
     */
    private static AntiAddictionSettings.Prompts.Prompt deserializePrompt(JSONObject promptJson) throws JSONException {
        return new AntiAddictionSettings.Prompts.Prompt(
                promptJson.getString("id"),
                promptJson.getString("title"),
                promptJson.getString("button"),
                promptJson.getString("body"),
                promptJson.optInt("mask")
        );
    }

    /**
     * refresh_rate is required here, unlike the 60 fallback that the getter uses for a null
     * Settings.
     */
    private static AntiAddictionSettings.Settings deserializeSettings(JSONObject settings) throws JSONException {
        return new AntiAddictionSettings.Settings(
                settings.getInt("refresh_rate")
        );
    }

}
