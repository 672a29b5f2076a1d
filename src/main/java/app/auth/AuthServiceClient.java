/*
 * Binds to an authentication service through the Play services client framework. The base
 * GmsClient starts the service with the start action. When a binder arrives,
 * createServiceInterface wraps it, reusing a same-process AuthServiceProxy if the binder's local
 * interface already is one. The client reports telemetry, declares a minimum service version, and
 * sends the same extras bundle with each service request.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.api.AuthProxy;
import com.google.android.gms.auth.api.AuthProxyOptions;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class AuthServiceClient extends GmsClient {
    /**
     * Nothing here writes to this bundle, so getGetServiceRequestExtraArgs returns the same empty
     * instance every time.
     */
    private final Bundle extras = new Bundle();

    public AuthServiceClient(Context context, Looper looper, ClientSettings settings, AuthProxyOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener failureListener) {
        super(context, looper, 16, settings, callbacks, failureListener);
    }

    @Override
    protected final String getServiceDescriptor() {
        // This descriptor must match the one queried in createServiceInterface, or the local-interface lookup never
        // finds the proxy.
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final boolean usesClientTelemetry() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    /**
     * Returns true only when the account name is non-empty and the scopes applicable to AuthProxy.API are
     * non-empty.
     */
    @Override
    public final boolean requiresSignIn() {
        ClientSettings settings = getClientSettings();
        return !TextUtils.isEmpty(settings.getAccountName()) && !settings.getApplicableScopes(AuthProxy.API).isEmpty();
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // With no binder there is nothing to wrap, so the interface is null rather than a proxy
        // around null.
        if (binder == null) {
            return null;
        }
        // queryLocalInterface returns an object only when the binder belongs to this process and
        // was attached under this descriptor. Otherwise it returns null, and a new
        // AuthServiceProxy wraps the remote binder.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        return localInterface instanceof AuthServiceProxy ? (AuthServiceProxy) localInterface : new AuthServiceProxy(binder);
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.extras;
    }
}
