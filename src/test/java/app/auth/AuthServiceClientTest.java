/*
 * Checks that AuthServiceClient reports the IAuthService descriptor and needs no sign-in. It also
 * checks how binders become service interfaces. A plain remote binder gets a new proxy wrapping
 * it. A binder that already has an interface attached under the same descriptor returns that very
 * interface. Null gives null.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceClientTest {
    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.internal.IAuthService";

    @Test
    public void buildsItsProxyFromABinderAndReusesALocalOne() {
        // Minimal client settings with no account, an empty scope set and an empty option map. The
        // callbacks are empty because the test never connects.
        ClientSettings settings = new ClientSettings(null, Collections.emptySet(), Collections.emptyMap(), 0, null, "app", "app", null);
        AuthServiceClient client = new AuthServiceClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), settings, null, new ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        }, result -> { });

        assertEquals(DESCRIPTOR, client.getServiceDescriptor());
        assertFalse(client.requiresSignIn());

        Binder remote = new Binder();
        // A bare Binder has no local interface, so the client must build a proxy, and that proxy's
        // asBinder is the original binder.
        IInterface proxy = client.createServiceInterface(remote);
        assertSame(remote, proxy.asBinder());

        Binder local = new Binder();
        AuthServiceProxy existing = new AuthServiceProxy(local);
        // attachInterface makes queryLocalInterface(DESCRIPTOR) on this binder return existing, so
        // the client reuses it instead of wrapping the binder again.
        local.attachInterface(existing, DESCRIPTOR);
        assertSame(existing, client.createServiceInterface(local));
        assertNull(client.createServiceInterface(null));
    }
}
