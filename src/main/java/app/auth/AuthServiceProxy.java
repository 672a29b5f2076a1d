package app.auth;

import android.os.IBinder;

/**
 * Binder proxy of the auth service that AuthServiceClient.createServiceInterface builds.
 */
public class AuthServiceProxy extends BinderInterfaceBase {
    AuthServiceProxy(IBinder binder) {
        // The descriptor names the remote interface and must match the one the service itself
        // declares.
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
