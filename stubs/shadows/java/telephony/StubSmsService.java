package telephony;

import android.os.Binder;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stands in for the system SMS service ("isms"), which Robolectric lacks and SmsManager asks
 * before it divides a message: the preferred SMS subscription is the default one, and IMS SMS is
 * not supported. Sending itself is Robolectric's ShadowSmsManager. A run installs it with
 * StubSmsService.install().
 */
public final class StubSmsService {

    private StubSmsService() {
    }

    public static void install() {
        Binder binder = new Binder();
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getName().equals("getPreferredSmsSubscription") ? (Object) SubscriptionManager.getDefaultSmsSubscriptionId()
                        : method.getReturnType() == boolean.class ? (Object) false : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }
}
