/*
 * Empty options object for an API whose options are not required.
 */
package app.auth;

public final class NullAuthOptions implements com.google.android.gms.common.api.Api.ApiOptions.NotRequiredOptions {
    public NullAuthOptions() {
    }
}
