// Stand-in for the head unit's Android Open Accessory audio service (com.telvitor.vlineservice/.aoap.VLineAOAPService),
// which exists only on the car head unit: a phone on USB plays its audio through the head unit. It keeps whether a
// phone is linked and its play state, acts on the control events the app sends and sends the link's status broadcast
// the app listens for. The binder methods carry the names the app calls them by (vline/VLineAOAPManager); the comments
// give the meaning. The phone side is played by connectPhone, which a run or test calls as the device would act.
package com.telvitor.vlineservice.aoap;

import android.os.IBinder;

import com.telvitor.media.IMediaControl;
import com.telvitor.vlineservice.HeadUnitService;

public class VLineAOAPService extends HeadUnitService {

    public static final String ON_AOAP_STATUS = "com.telvitor.vline.intent.ON_AOAP_STATUS";

    private boolean mEnabled = true;
    private boolean mLinked;
    private IMediaControl.MEDIA_CONTROL_EVENT mLastEvent;

    /** A phone is plugged in (or out) and starts (or ends) playing its audio over the accessory link. */
    public static void connectPhone(boolean plugged) {
        VLineAOAPService service = running();
        service.mLinked = plugged && service.mEnabled;
        service.sendStatus(ON_AOAP_STATUS, 1, service.mLinked ? 1 : 0);
    }

    /** The last control event the phone received, null when none. */
    public static IMediaControl.MEDIA_CONTROL_EVENT lastEvent() {
        return running().mLastEvent;
    }

    private static VLineAOAPService running() {
        return running(VLineAOAPService.class);
    }

    @Override
    protected IBinder binder() {
        return mBinder;
    }

    private final IAOAPService.Stub mBinder = new IAOAPService.Stub() {
        // the interface's Stub leaves the local lookup and asBinder to the implementation, as a service does
        {
            attachInterface(this, "com.telvitor.vlineservice.aoap.IAOAPService");
        }

        private final com.telvitor.vlineservice.aoap.IMediaControl.Stub mMediaControl = new com.telvitor.vlineservice.aoap.IMediaControl.Stub() {
            {
                attachInterface(this, "com.telvitor.vlineservice.aoap.IMediaControl");
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };

        @Override
        public IBinder asBinder() {
            return this;
        }

        // onEvent(origin, event): a control event of the app's player, passed on to the phone
        @Override
        public int calculate(int origin, int event) {
            if (!mLinked || event < 0 || event >= IMediaControl.MEDIA_CONTROL_EVENT.values().length) {
                return -1;
            }
            mLastEvent = IMediaControl.MEDIA_CONTROL_EVENT.values()[event];
            return 0;
        }

        @Override
        public boolean enable() {
            mEnabled = true;
            return true;
        }

        @Override
        public boolean disable() {
            mEnabled = false;
            mLinked = false;
            return false;
        }

        // getControl: the link's media control binder
        @Override
        public com.telvitor.vlineservice.aoap.IMediaControl getMediaControl() {
            return mMediaControl;
        }

        // isAOAPConnected
        @Override
        public boolean isActive() {
            return mLinked;
        }
    };
}
