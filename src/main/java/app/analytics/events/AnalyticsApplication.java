/*
 * At start-up the collector gets the Application first. The A/B-test core is set up after it, and
 * only when the wt_opt_account_guid resource exists and holds text.
 */
package app.analytics.events;

import android.app.Application;

/**
 * Base class of the app's Application: hands the app to the collector as it starts, and starts the
 * A/B-test part beside it when webtrends.xml names its account (wt_opt_account_guid).
 */
public class AnalyticsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WebtrendsCollector.setApplication(this);

        // getIdentifier gives 0 for a missing resource, so the check on 0 must come before
        // getString, which throws for id 0.
        int accountId = getResources().getIdentifier("wt_opt_account_guid", "string", getPackageName());
        if (accountId != 0 && !Strings.isNullOrEmpty(getString(accountId))) {
            SdkCore.setApplication(this);
            SdkCore.getInstance();
        }
    }
}
