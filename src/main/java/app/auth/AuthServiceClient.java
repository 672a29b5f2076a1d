package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import i1.h_2;

import j1.g_2;

public final class AuthServiceClient extends g_2 {
    private final Bundle extras = new Bundle();

    public AuthServiceClient(Context context, Looper looper, j1.d_2 settings, a1.c_2 options, i1.c_2 callbacks, h_2 failureListener) {
        // The options argument is accepted but neither passed on nor stored.
        super(context, looper, 16, settings, callbacks, failureListener);
    }

    @Override
    protected final String D() {
        // This descriptor must match the one queried in r, or the local-interface lookup never
        // finds the proxy.
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final boolean Q() {
        return true;
    }

    @Override
    public final int f() {
        return 12451000;
    }

    /**
     * Returns true only when settings.b() is non-empty and settings.e(a1.b_2.a) returns a
     * non-empty result.
     */
    @Override
    public final boolean n() {
        j1.d_2 settings = h0();
        return !TextUtils.isEmpty(settings.b()) && !settings.e(a1.b_2.a).isEmpty();
    }

    @Override
    protected final IInterface r(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        // Reuses an in-process AuthServiceProxy when queryLocalInterface returns one, otherwise
        // wraps the binder in a new one.
        return localInterface instanceof AuthServiceProxy ? (AuthServiceProxy) localInterface : new AuthServiceProxy(binder);
    }

    @Override
    protected final Bundle z() {
        // The same Bundle instance is returned on every call, so changes to it persist between
        // calls.
        return this.extras;
    }
}
