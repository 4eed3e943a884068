/*
 * Stand-in for the phone's part in ending a call: a Robolectric shadow of TelephonyManager whose
 * hidden getITelephony() answers an object with endCall(), which AutoVoiceVerification calls by
 * reflection. SDK 35's ITelephony has no endCall and Robolectric answers null. Ending the call
 * puts the application's phone back to CALL_STATE_IDLE. src/test/resources/robolectric.properties registers it.
 */
package stubs.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowEndCallTelephonyManager extends ShadowTelephonyManager {

    /** The one hidden ITelephony method that is called here. */
    public interface EndCall {
        boolean endCall();
    }

    @Implementation
    protected static ITelephony getITelephony() {
        ShadowTelephonyManager phone = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        return (ITelephony) Proxy.newProxyInstance(EndCall.class.getClassLoader(),
                new Class<?>[] {ITelephony.class, EndCall.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("endCall")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
                    return true;
                });
    }
}
