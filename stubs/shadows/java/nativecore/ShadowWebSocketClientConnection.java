package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.WebSocketClientConnection: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.WebSocketClientConnection", isInAndroidSdk = false)
public class ShadowWebSocketClientConnection {

    @Implementation
    protected static void NativeOnWebSocketOnOpenEvent(long nativeWebSocket) {
        NativeCore.call("WebSocketClientConnection.NativeOnWebSocketOnOpenEvent", void.class, nativeWebSocket);
    }

    @Implementation
    protected static void NativeOnWebSocketOnMessageEvent(long nativeWebSocket, String message) {
        NativeCore.call("WebSocketClientConnection.NativeOnWebSocketOnMessageEvent", void.class, nativeWebSocket, message);
    }

    @Implementation
    protected static void NativeOnWebSocketOnBinaryMessageEvent(long nativeWebSocket, byte[] message) {
        NativeCore.call("WebSocketClientConnection.NativeOnWebSocketOnBinaryMessageEvent", void.class, nativeWebSocket, message);
    }

    @Implementation
    protected static void NativeOnWebSocketClose(long nativeWebSocket, String message) {
        NativeCore.call("WebSocketClientConnection.NativeOnWebSocketClose", void.class, nativeWebSocket, message);
    }

    @Implementation
    protected static void NativeOnWebSocketError(long nativeWebSocket, String message) {
        NativeCore.call("WebSocketClientConnection.NativeOnWebSocketError", void.class, nativeWebSocket, message);
    }
}
