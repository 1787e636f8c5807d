/*
 * Immutable anti-addiction settings: a modification timestamp, three prompt lists, a settings
 * block with a refresh rate, a holiday flag and a server time. The nested Prompts copies its lists
 * when they come in and when they go out, so callers never share a list with it. When the
 * constructor got null, the prompts and settings getters return defaults instead: empty prompt
 * lists and a refresh rate of 60. AntiAddictionSettingsParser reads and writes this type, but
 * never the server time.
 */
package com.talrator.mysdk.core.antiaddiction.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AntiAddictionSettings {
    private final long modifiedTs;
    private final Prompts prompts;
    private final Settings settings;
    private final boolean holiday;
    private final long serverTime;

    public AntiAddictionSettings(long modifiedTs, Prompts prompts, Settings settings, boolean holiday, long serverTime) {
        this.modifiedTs = modifiedTs;
        this.prompts = prompts;
        this.settings = settings;
        this.holiday = holiday;
        this.serverTime = serverTime;
    }

    public long getModifiedTs() {
        return modifiedTs;
    }

    public Prompts getPrompts() {
        // Builds a new empty Prompts on each call when none was given, so callers need no null
        // check.
        return prompts == null ? new Prompts(Collections.emptyList(), Collections.emptyList(), Collections.emptyList()) : prompts;
    }

    public Settings getSettings() {
        // Returns a new default object on each call, so null settings read as a refresh rate of
        // 60.
        return settings == null ? new Settings(60) : settings;
    }

    public boolean isHoliday() {
        return holiday;
    }

    public long getServerTime() {
        return serverTime;
    }

    @Override
    public String toString() {
        // Leaves out serverTime, and prints null for missing prompts or settings rather than the
        // getter defaults.
        return "AntiAddictionSettings{" +
                "modifiedTs=" + modifiedTs +
                ", prompts=" + prompts +
                ", settings=" + settings +
                ", holiday=" + holiday +
                '}';
    }

    public static class Prompts {
        private final List<Prompt> ageSpecific = new ArrayList<>();
        private final List<Prompt> guest = new ArrayList<>();
        private final List<Prompt> defaults = new ArrayList<>();

        /**
         * Each argument must be non-null, since addAll on null throws NullPointerException; the
         * elements are copied, so later changes to the passed lists do not show here.
         */
        public Prompts(List<Prompt> ageSpecific, List<Prompt> guest, List<Prompt> defaults) {
            this.ageSpecific.addAll(ageSpecific);
            this.guest.addAll(guest);
            this.defaults.addAll(defaults);
        }

        /**
         * The fields are final and set at construction, so each call returns a new ArrayList copy,
         * and changing that copy leaves the stored prompts intact.
         */
        public List<Prompt> getAgeSpecific() {
            return ageSpecific == null ? Collections.emptyList() : new ArrayList<>(ageSpecific);
        }

        public List<Prompt> getGuest() {
            return guest == null ? Collections.emptyList() : new ArrayList<>(guest);
        }

        public List<Prompt> getDefaults() {
            return defaults == null ? Collections.emptyList() : new ArrayList<>(defaults);
        }

        @Override
        public String toString() {
            return "Prompts{" +
                    "ageSpecific=" + ageSpecific +
                    ", guest=" + guest +
                    ", def=" + defaults +
                    '}';
        }

        /**
         * One prompt with its id, three texts and an int mask; the parser reads mask as 0 when the
         * JSON lacks it.
         */
        public static class Prompt {
            private final String id;
            private final String title;
            private final String button;
            private final String body;
            private final int mask;


            public Prompt(String id, String title, String button, String body, int mask) {
                this.id = id;
                this.title = title;
                this.button = button;
                this.body = body;
                this.mask = mask;
            }

            public String getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getButton() {
                return button;
            }

            public String getBody() {
                return body;
            }

            public int getMask() {
                return mask;
            }

            @Override
            public String toString() {
                return "Prompt{" +
                        "id='" + id + '\'' +
                        ", title='" + title + '\'' +
                        ", button='" + button + '\'' +
                        ", body='" + body + '\'' +
                        ", mask=" + mask +
                        '}';
            }
        }

    }
    /**
     * Wraps the value the parser requires as refresh_rate; this type fixes no unit for it.
     */
    public static class Settings {
        private final int refreshRate;

        public Settings(int refreshRate) {
            this.refreshRate = refreshRate;
        }

        public int getRefreshRate() {
            return refreshRate;
        }

        @Override
        public String toString() {
            return "Settings{" +
                    "refreshRate=" + refreshRate +
                    '}';
        }
    }
}
