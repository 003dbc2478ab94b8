// Stand-in for FastBle (com.clj.fastble), which no registry serves: the members this app calls.
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {
    private String[] deviceNames;
    private boolean fuzzy;
    private long scanTimeOut;

    /**
     * True when the advertised name passes the name filter: equal to one of the names, or
     * containing one when the filter is fuzzy. No filter passes every name.
     */
    public boolean accepts(String name) {
        if (deviceNames == null || deviceNames.length == 0) {
            return true;
        }
        for (String filter : deviceNames) {
            if (name != null && (fuzzy ? name.contains(filter) : name.equals(filter))) {
                return true;
            }
        }
        return false;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String[] names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
