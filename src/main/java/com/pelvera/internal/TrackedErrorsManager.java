/*
 * Singleton queue for error records. Its capacity comes from the config's maxErrorEventsToRecord
 * and it is saved under its own file name. When a config change lowers that limit, the current
 * queue is sent at once.
 */
package com.pelvera.internal;

class TrackedErrorsManager extends TrackedItemManager {

    private TrackedErrorsManager() {}

    public static TrackedErrorsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static TrackedErrorsManager INSTANCE = new TrackedErrorsManager();
    }

    @Override
    protected int getMaxItemsToRecord() {
        return ConfigManager.getInstance().maxErrorEventsToRecord;
    }

    @Override
    protected String getFilename() {
        return "TrackedErrorsManager";
    }

    // --- Config Listener
    @Override
    public void onChange(ConfigManager configMgr, ConfigManager oldConfig) {
        super.onChange(configMgr, oldConfig);
        // The limit is only compared on a decrease; a raise needs no action.
        if (configMgr.maxErrorEventsToRecord < oldConfig.maxErrorEventsToRecord) {
            sendItems();
        }
    }
}
