/*
 * Launcher activity that starts the application and then runs its startup work in sequence. Unless
 * it was started for push, it checks the cached app JSON, then starts the auth check and the
 * mailing-list prompt back to back. Every job given this activity as its listener calls callback
 * when it finishes, and callback starts the next job.
 */
package com.telrafen;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: sets the application going, then runs its startup jobs one after the other.
 */
public class AppsBuilderMain extends Activity implements AppsBuilderApplication.OnJobCompleteListener {

    public interface OnABModeListener {
        void callback(AppsBuilderApplication.ABMode mode);
    }

    private AppsBuilderApplication app;
    /**
     * Counts completed jobs from 0: the mailing-list completion starts the promo popup, and the
     * promo completion starts beacons.
     */
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppsBuilderApplication) getApplication();
        app.init(this, new OnABModeListener() {
            @Override
            public void callback(AppsBuilderApplication.ABMode mode) {
                // The push screens are not part of this app: a push start goes no further.
                if (mode == AppsBuilderApplication.ABMode.PUSH) {
                    return;
                }
                if (app.checkForIntegrity(AppsBuilderMain.this, AppsBuilderApplication.getJsonApp(AppsBuilderMain.this))
                        == AppsBuilderApplication.ABResult.FAILED) {
                    app.getAbMessageBar(AppsBuilderMain.this, true).show("The app could not be loaded", "OK", -1, null);
                    return;
                }
                app.checkForAuth(AppsBuilderMain.this);
                app.mailingList(AppsBuilderMain.this, AppsBuilderMain.this);
            }
        });
    }

    /**
     * Each startup job hands on to the next when it completes.
     */
    @Override
    public void callback(AppsBuilderApplication.ABResult status) {
        // The value before the increment picks the job. Later completions fall to default and
        // start nothing, and the status is never looked at.
        switch (step++) {
            case 0:
                app.promoPopup(this, this);
                break;
            case 1:
                app.beacons(this, this);
                break;
            default:
                break;
        }
    }
}
