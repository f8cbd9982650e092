package bratania.android.common.util;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

/**
 * Builder for intents that start a service.
 */
public class ServiceBuilder extends IntentBuilder {
    /**
     * Creates new {@code ServiceBuilder} by the context and intent.
     *
     * @param context {@code Context} .
     * @param intent {@code Intent} that will be looked for target service .
     */
    public ServiceBuilder(@NonNull Context context, @NonNull Intent intent) {
        super(context, intent);
    }// constructor()

    public ServiceBuilder(@NonNull Context context,
                          @NonNull Class<? extends Service> serviceClass) {
        // Builds an explicit intent for the given service class.
        this(context, new Intent(context, serviceClass));
    }// constructor()

    /**
     * Creates a pending intent to start the service.
     */
    public PendingIntent createPendingIntent(int requestCode, int flags) {
        return createServicePendingIntent(requestCode, flags);
    }// createPendingIntent()

    public ComponentName startComponent() {
        return startService();
    }// startComponent()

}
