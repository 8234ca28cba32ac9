/*
 * Singleton queue for tracked events. Its capacity comes from the config's
 * maxTrackedEventsToRecord and it is saved under its own file name. When a config change lowers
 * that limit, the current queue is sent at once.
 */
package com.pelvera.internal;

class TrackedEventsManager extends TrackedItemManager {

    private TrackedEventsManager() {}

    public static TrackedEventsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static TrackedEventsManager INSTANCE = new TrackedEventsManager();
    }

    @Override
    protected int getMaxItemsToRecord() {
        return ConfigManager.getInstance().maxTrackedEventsToRecord;
    }

    @Override
    protected String getFilename() {
        return "TrackedEventsManager";
    }

    // --- Config Listener
    @Override
    public void onChange(ConfigManager configMgr, ConfigManager oldConfig) {
        super.onChange(configMgr, oldConfig);
        // The limit is only compared on a decrease; a raise needs no action.
        if (configMgr.maxTrackedEventsToRecord < oldConfig.maxTrackedEventsToRecord) {
            sendItems();
        }
    }
}
