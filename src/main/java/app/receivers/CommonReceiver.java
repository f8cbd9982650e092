/*
 * Reacts to two system broadcasts. After boot it schedules the temp-file cleaner to run one minute
 * later. When a package other than the hard-coded one is fully uninstalled, it deletes every
 * locked-app row whose package_name matches, so no lock entry outlives its app.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.providers.LockedAppProvider;

import bratania.android.simpleprovider.util.ContentOperations;
import bratania.android.simpleprovider.util.Strings;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.tfp.TempFileCleanerService;

public class CommonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String ACTION = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(ACTION)) {
            TempFileCleanerService.scheduleCleanUp(context, System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS);

        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(ACTION)) {
            // The removed package arrives as the scheme-specific part of the intent's data Uri;
            // with no data it stays null and the delete is skipped.
            String packageName = null;
            if (intent.getData() != null)
                packageName = intent.getData().getSchemeSpecificPart();
            // EXTRA_REPLACING is true during an update, so an upgrade keeps its lock rows; the
            // name is SQL-escaped before it is joined into the where clause.
            if (!TextUtils.isEmpty(packageName) && !"com.applock.bloquearaplicaciones".equals(packageName)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                /* The app is completely uninstalled */
                Uri uri = ProviderUris.getContentUri(context, LockedAppProvider.class, LockedAppProvider.LockedAppContract.class);
                ContentProviderOperation op = ContentOperations.deleteWhere(uri, Strings.join(new Object[]{"package_name", '=',
                        bratania.android.simpleprovider.util.SqlStrings.escapeString(packageName)}))
                        .build();
                CPOExecutor.BatchBuilder.newInstance(context, null, uri.getAuthority()).addOperation(op).execute();
            }
        }
    }
}
