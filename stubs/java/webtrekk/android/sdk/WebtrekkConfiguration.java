// Stand-in for the Webtrekk SDK's WebtrekkConfiguration (not served by any registry): accepts the settings; nothing is sent, so none is used.
package webtrekk.android.sdk;

import java.util.List;

public class WebtrekkConfiguration {
    private WebtrekkConfiguration() {
    }

    public static class Builder {
        public Builder(List<String> trackIds, String trackDomain) {
        }

        public Builder setLogLevel(Logger.Level level) {
            return this;
        }

        public Builder setBatchSupport(boolean batchSupport) {
            return this;
        }

        public Builder enableMigration() {
            return this;
        }

        public Builder disableActivityAutoTracking() {
            return this;
        }

        public Builder disableFragmentsAutoTracking() {
            return this;
        }

        public Builder disableAutoTracking() {
            return this;
        }

        /**
         * Drops every setting, unlike the SDK, whose built configuration keeps the ids, domain and
         * options.
         */
        public WebtrekkConfiguration build() {
            return new WebtrekkConfiguration();
        }
    }
}
