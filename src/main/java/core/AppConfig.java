/*
 * Reads the permission texts from the config JSON once, in the constructor. Each missing key falls
 * back to a built-in HTML default. The texts are kept in two immutable holders, one for the camera
 * flow and one for the location flow. The camera holder has no GPS text and is never required. The
 * location holder has no request text, and its required flag comes from "location_required",
 * default false. Callers take the flow's holder and read its request, denied and GPS texts and its
 * Requirement.
 */
package core;

import org.json.JSONObject;

/**
 * Permission texts (HTML, with "tos" and "privacy-policy" links) for the camera and location
 * flows, taken from the saved server config, with built-in defaults.
 */
public class AppConfig {
    private final PermissionMessages cameraMessages;
    private final PermissionMessages locationMessages;

    public AppConfig(JSONObject config) {
        // A key that is present with an empty value overrides the default. For example,
        // "camera_denied_message": "" gives an empty denied text, which means no denial dialog.
        cameraMessages = new PermissionMessages(
                config.optString("camera_permission_message",
                        "Aplikasi membutuhkan izin kamera untuk mengambil foto dan memindai kode. Baca <a href=\"tos\">Syarat &amp; Ketentuan</a> dan <a href=\"privacy-policy\">Kebijakan Privasi</a>."),
                config.optString("camera_denied_message",
                        "Izin kamera ditolak. Aktifkan izin kamera di pengaturan aplikasi untuk memakai fitur ini."),
                "",
                false);
        locationMessages = new PermissionMessages(
                "",
                config.optString("location_denied_message",
                        "Izin lokasi ditolak. Aktifkan izin lokasi di pengaturan aplikasi. Baca <a href=\"privacy-policy\">Kebijakan Privasi</a>."),
                config.optString("location_gps_message",
                        "GPS tidak aktif. Aktifkan layanan lokasi untuk melanjutkan. Baca <a href=\"tos\">Syarat &amp; Ketentuan</a> dan <a href=\"privacy-policy\">Kebijakan Privasi</a>."),
                config.optBoolean("location_required", false));
    }

    public PermissionMessages getCameraMessages() {
        return cameraMessages;
    }

    public PermissionMessages getLocationMessages() {
        return locationMessages;
    }

    public static class PermissionMessages {
        private final String requestMessage;
        private final String deniedMessage;
        private final String gpsMessage;
        private final Requirement requirement;

        PermissionMessages(String requestMessage, String deniedMessage, String gpsMessage, boolean required) {
            this.requestMessage = requestMessage;
            this.deniedMessage = deniedMessage;
            this.gpsMessage = gpsMessage;
            // Each holder builds its own Requirement from the flag, and the flag is fixed for the
            // holder's lifetime.
            this.requirement = new Requirement(required);
        }

        /** Shown before the permission is requested. */
        public String getRequestMessage() {
            return requestMessage;
        }

        /** Shown after a denial; empty means no dialog. */
        public String getDeniedMessage() {
            return deniedMessage;
        }

        /** Shown when the GPS is off. */
        public String getGpsMessage() {
            return gpsMessage;
        }

        public Requirement getRequirement() {
            return requirement;
        }
    }

    public static class Requirement {
        private final boolean required;

        Requirement(boolean required) {
            this.required = required;
        }

        /** True: the permission is mandatory, declining leaves the screen or the app. */
        public boolean isRequired() {
            return required;
        }
    }
}
