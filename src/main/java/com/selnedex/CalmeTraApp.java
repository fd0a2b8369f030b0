/*
 * Application subclass that passes fixed settings to the shared app base when it is constructed.
 */
package com.selnedex;

import com.calmetra.MtsApp;
import com.calmetra.api.CalkinsAuth;

public class CalmeTraApp extends MtsApp {

    public CalmeTraApp() {
        super();
        initializeMtsApp("YOUR_FACEBOOK_APP_ID", "Game On", "portal.example", "media.example", 11, "YOUR_GCM_SENDER_ID", new CalkinsAuth("bni"));
    }
}
