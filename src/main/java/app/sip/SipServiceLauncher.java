package app.sip;

import android.content.Context;
import android.content.Intent;

import org.pjsip.pjsip.SipService;

/**
 * Starts SipService with its start action; without a request the service uses the stored account.
 */
public final class SipServiceLauncher {
    /**
     * Mirrors a Kotlin companion; callers go through SipServiceLauncher.companion.launch.
     */
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public void launch(Context context, CallRequest request) {
            Intent intent = new Intent(context, SipService.class);
            intent.setAction(SipActions.actionStartSip);
            if (request != null) {
                intent.putExtra(SipActions.extraCallRequest, request);
            }
            context.startService(intent);
        }
    }
}
