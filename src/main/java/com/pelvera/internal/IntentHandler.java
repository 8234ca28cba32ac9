package com.pelvera.internal;

import android.content.Intent;

/**
 * Receives each intent that starts XoneService, on the service thread, once it is registered with
 * the service.
 */
interface IntentHandler {
    public void handleIntent(Intent intent);
}
