// Reports the listing page's script errors to the app (ListingWebViewWrapper.reportError).
window.onerror = function (message, source, line, column, error) {
    XoneBridge.reportError(String(message), String(source), line || 0, column || 0, error && error.stack ? String(error.stack) : "");
};
