/*
 * Gives the app's package a fixed signing certificate in Robolectric's package manager, so code
 * reading PackageInfo.signatures sees the same certificate on every run. SHA1 is its fingerprint,
 * for tests that need to store the expected app certificate.
 */
package it.gp.radiosound.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;

/**
 * The package's signing certificate, given as a device gives it (PackageInfo.signatures): a fixed
 * self-signed X.509 certificate, CN=Radio Sound.
 */
public final class Signing {

    /** Its SHA-1 fingerprint, as keytool -printcert prints it. */
    public static final String SHA1 = "09:71:CF:E1:08:E0:23:86:E5:46:F6:DC:AC:39:C9:30:6A:24:AC:63";

    /**
     * The certificate bytes in Base64, decoded each time sign runs. SHA1 must stay the fingerprint
     * of exactly these bytes, so the two change together.
     */
    private static final String CERTIFICATE = "MIIBeDCCAR+gAwIBAgIIWTjUz7sG5+owCgYIKoZIzj0EAwIwMDELMAkGA1UEBhMCSVQxCzAJBgNVBAoTAkdQ"
            + "MRQwEgYDVQQDEwtSYWRpbyBTb3VuZDAgFw0yNjEyMTUxOTQyMjBaGA8yMTI2MTEyMTE5NDIyMFowMDELMAkGA1UEBhMCSVQxCzAJ"
            + "BgNVBAoTAkdQMRQwEgYDVQQDEwtSYWRpbyBTb3VuZDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABEwYxpIsUI07y/pBewWPRmPp"
            + "LVs6IltDBiwmtjPUmOTXVIOyBlZmaYI8nhguf7coPqdndQtdYtVeGadOinGhPpWjITAfMB0GA1UdDgQWBBStARbuKMslPMPj4pXN"
            + "brZzG0Cd8TAKBggqhkjOPQQDAgNHADBEAiBaznQqA/Dqm9C0AB4Fud7+OcnB08Ha7Zq+PpH5G6CGJQIgQG6DhpNlTj8DL5Gayf16"
            + "Bv4UokczoZTdkaREc4Nfa3E=";

    private Signing() {
    }

    /** Signs the app's package with the certificate. */
    public static void sign(Context context) {
        // Replaces the signatures in the package info Robolectric keeps for the app with a
        // one-element array, discarding any set earlier.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(Base64.decode(CERTIFICATE, Base64.DEFAULT))};
    }
}
