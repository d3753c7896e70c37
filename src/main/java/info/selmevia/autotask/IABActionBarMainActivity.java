package info.selmevia.autotask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Calendar;
import java.util.List;

/**
 * Activity that, on create, refreshes stored purchases through Play billing, clears the
 * first-launch flag, and may show a rate or upgrade prompt.
 */
public class IABActionBarMainActivity extends AppCompatActivity {
    private Context context = this;
    private BillingClient billingClient = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Util.setTheme(context);

        // The billing client is built only when Play services are available. Otherwise
        // billingClient stays null, which endBillingConnection tolerates.
        if (Util.IsGooglePlayServiceAvailable(this)) {
            // Initial Billing Client ...
            setupBillingClient();
        }

        updateFirstLaunch();
        checkRateOrUpgrade();
	}

    /**
     * Connects to Play billing. Only after setup reports OK is the client handed to
     * UpgradeActivity.queryPurchasedItems. Purchase updates and disconnects are ignored here.
     */
    private void setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                    }
                })
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any non-OK result leaves the stored purchase flags as they were.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    UpgradeActivity.queryPurchasedItems(IABActionBarMainActivity.this, billingClient, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // billingClient is null when billing was never set up, so this must tolerate that.
        endBillingConnection();
    }

    private void endBillingConnection() {
        // Failures from endConnection are only logged, so teardown always continues.
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFirstLaunch() {
        // The persisted first-launch flag is cleared the first time this activity is created.
        if (PrefsUtil.bFirstLaunch) {
            PrefsUtil.getDefault(context).setFirstLaunch(false);
        }
    }

    /**
     * The rate prompt takes priority. While bAskRate is set, the upgrade prompt is never
     * considered on that launch.
     */
    private void checkRateOrUpgrade() {
        long installTimeMs = Util.getAppInstallTime(this);

        Calendar nowCal = Calendar.getInstance();
        Calendar installTimeCal = Calendar.getInstance();
        installTimeCal.setTimeInMillis(installTimeMs);
        // Whole-day gap between now and the install time, as computed by Util.getDayDiffStartEnd.
        // Both thresholds below compare against this value.
        long remainDays = Util.getDayDiffStartEnd(nowCal.getTime(), installTimeCal.getTime());

        if (PrefsUtil.bAskRate) {
            // From a gap of 2 days on, the rate prompt appears on every launch until a button
            // clears AskRate.
            if (remainDays >= 2) {
                showRateDialog();
            }
        } else {
            if (Util.IsNewUser(this)) {
                // The upgrade prompt needs all of these: a new user, neither ad removal nor full
                // app bought, AskUpgrade1 still set, and a gap of 14 or more days.
                if (!PrefsUtil.bBuyRemoveAd && !PrefsUtil.bBuyFullApp) {
                    if (PrefsUtil.bAskUpgrade1 && remainDays >= 14) {
                        showUpgradeDialog((int)remainDays);
                    }
                }
            }
        }
    }

    /**
     * Yes, no and dismiss all clear AskUpgrade1, so any response stops this prompt on later
     * launches.
     */
    private void showUpgradeDialog(int days) {
        if (context != null) {
            String title = context.getString(R.string.upgrade_now);
            // days is formatted into the app_urge_upgrade message, e.g. 14 for a 14-day gap.
            String msg = context.getString(R.string.app_urge_upgrade, days);
            String yesStr = context.getString(R.string.yes);
            String noStr = context.getString(R.string.no);
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrefsUtil.getDefault(context).setAskUpgrade1(false);

                    Intent intent = new Intent();
                    intent.setClass(context, UpgradeActivity.class);
                    startActivity(intent);
                }
            };
            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrefsUtil.getDefault(context).setAskUpgrade1(false);
                }
            };
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PrefsUtil.getDefault(context).setAskUpgrade1(false);
                }
            };
            Util.showOkCancelDismissDialog(context, title, msg, yesStr, noStr, yesListener, noListener, dismissListener);
        }
    }

    /**
     * No dismiss listener is passed, so only a yes or no click clears AskRate.
     */
    private void showRateDialog() {
        String title = context.getString(R.string.rate);
        String msg = context.getString(R.string.do_you_rate);
        String yesStr = context.getString(R.string.yes);
        String noStr = context.getString(R.string.no);
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The market: URI opens the store listing for this app's own package.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // When no app handles the market URI, the exception is swallowed and AskRate is
                // still cleared below.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException ex) {
                }

                PrefsUtil.getDefault(context).setAskRate(false);
            }
        };
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsUtil.getDefault(context).setAskRate(false);
            }
        };

        Util.showOkCancelDialog(context, title, msg, yesStr, noStr, yesListener, noListener);
    }
}
