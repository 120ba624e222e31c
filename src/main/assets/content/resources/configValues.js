// The app's configuration, read by ConfigValuesLoader (Rhino) until the web app sends its own.
var globalConfigValues = {
    "server": "live",
    "isPreview": false,
    "publication": "1",
    "start-page": "content/start.html",
    "home-page": "content/home.html",
    "help-page": "content/help.html",
    "login-page": "content/login.html",
    "enableCombinedDownloadsView": true,
    "hideOpenExternalBrowserButton": false,
    "sendUserCredentialsToInAppPages": false,
    "useStaticLoginPage": false,
    "usesPhoneView": false
};
