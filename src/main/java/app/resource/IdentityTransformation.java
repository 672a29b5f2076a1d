package app.resource;

import android.content.Context;

import java.security.MessageDigest;

import m0.v_2;

/**
 * Returns every resource unchanged and adds nothing to the digest.
 */
public final class IdentityTransformation implements k0.l_2 {
    private static final k0.l_2 INSTANCE = new IdentityTransformation();

    private IdentityTransformation() {
    }

    public static IdentityTransformation getInstance() {
        // The cast holds because INSTANCE is only ever created as an IdentityTransformation.
        return (IdentityTransformation) INSTANCE;
    }

    @Override
    public void a(MessageDigest messageDigest) {
    }

    @Override
    public v_2 b(Context context, v_2 resource, int width, int height) {
        return resource;
    }
}
