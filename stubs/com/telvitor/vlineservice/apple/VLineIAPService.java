// Stand-in for the head unit's iAP service (com.telvitor.vlineservice/.apple.VLineIAPService), the link to an iPod or
// iPhone over USB, which exists only on the car head unit. It keeps whether a device is linked and whether the app
// lets the head unit use the link, answers the calls from that, and sends the link's status broadcast the app listens
// for. The device's music itself reaches the app through the media service (media/VLineMediaService2, player 2). The
// device side is played by connect, which a run or test calls as the device would act.
package com.telvitor.vlineservice.apple;

import android.os.IBinder;

import com.telvitor.vlineservice.HeadUnitService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VLineIAPService extends HeadUnitService {

    public static final String ON_IAP_STATUS = "com.telvitor.vline.intent.ON_IAP_STATUS";

    private final List<IIAPServiceListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mEnabled = true;
    private boolean mLinked;

    /** An iPod or iPhone is plugged in (or out) and the head unit links (or unlinks) it over iAP. */
    public static void connect(boolean plugged) {
        VLineIAPService service = running();
        service.mLinked = plugged && service.mEnabled;
        service.sendStatus(ON_IAP_STATUS, 1, service.mLinked ? 1 : 0);
    }

    private static VLineIAPService running() {
        return running(VLineIAPService.class);
    }

    @Override
    protected IBinder binder() {
        return mBinder;
    }

    private final IIAPService.Stub mBinder = new IIAPService.Stub() {

        // onEvent(origin, event): control events go to the device over the media service's player; this link
        // answers only whether it could take them
        @Override
        public int getState(int origin, int event) {
            return mLinked ? 0 : -1;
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

        // isIAPConnected
        @Override
        public boolean isConnected() {
            return mLinked;
        }

        @Override
        public void registerListener(IIAPServiceListener listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        @Override
        public void unregisterListener(IIAPServiceListener listener) {
            mListeners.remove(listener);
        }
    };
}
