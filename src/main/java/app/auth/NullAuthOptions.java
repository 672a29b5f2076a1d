package app.auth;

/**
 * Has no members of its own.
 */
public final class NullAuthOptions implements b1.a_2 {
    public NullAuthOptions() {
    }
}
