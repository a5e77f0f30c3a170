package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.e1c.mobile.HTTPConnectionImpl: every call goes to the journal, {@link NativeCore}.
 * NativeCalcMD4 also writes the MD4 digest of its input into its output array, as native does (BouncyCastle's MD4).
 */
@Implements(className = "com.e1c.mobile.HTTPConnectionImpl", isInAndroidSdk = false)
public class ShadowHTTPConnectionImpl {

    @Implementation
    protected static boolean NativeWriteResult(long objHandle, byte[] buffer, int len) {
        return (boolean) NativeCore.call("HTTPConnectionImpl.NativeWriteResult", boolean.class, objHandle, buffer, len);
    }

    @Implementation
    protected static void NativeResultStatus(long objHandle, int code) {
        NativeCore.call("HTTPConnectionImpl.NativeResultStatus", void.class, objHandle, code);
    }

    @Implementation
    protected static void NativeError(long objHandle, String message, int code) {
        NativeCore.call("HTTPConnectionImpl.NativeError", void.class, objHandle, message, code);
    }

    @Implementation
    protected static void NativeAddResponseHeader(long objHandle, String header) {
        NativeCore.call("HTTPConnectionImpl.NativeAddResponseHeader", void.class, objHandle, header);
    }

    @Implementation
    protected static void NativeSetEffectiveAuth(long objHandle, int auth) {
        NativeCore.call("HTTPConnectionImpl.NativeSetEffectiveAuth", void.class, objHandle, auth);
    }

    @Implementation
    protected static void NativeCalcMD4(byte[] hash, byte[] md4) {
        NativeCore.call("HTTPConnectionImpl.NativeCalcMD4", void.class, hash, md4);
        try {
            // An MD4 digest is always 16 bytes, so exactly that many are copied into md4. The
            // BouncyCastle "BC" provider must be registered, or getInstance throws and the error
            // surfaces as a RuntimeException.
            System.arraycopy(java.security.MessageDigest.getInstance("MD4", "BC").digest(hash), 0, md4, 0, 16);
        } catch (java.security.GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected static int NativeChooseClientCertificate(long objHandle, byte[][] req_cert_authts) {
        return (int) NativeCore.call("HTTPConnectionImpl.NativeChooseClientCertificate", int.class, objHandle, req_cert_authts);
    }
}
