// Stand-in for the host editor: what a generated event accessor calls back on the state handler.
package ly.img.android.pesdk.backend.model;

public interface EventSetInterface {
    /** Runs the callback on the object after the delay, in milliseconds, on the main looper. */
    void setTimeOut(int delay, Object object, TimeOutCallback callback);

    /** True when the event was already sent before the object was bound. */
    boolean hasInitCall(String event);

    interface TimeOutCallback {
        void onTimeOut(EventSetInterface caller, Object rawObject);
    }
}
