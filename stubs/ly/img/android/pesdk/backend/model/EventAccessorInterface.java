// Stand-in for the host editor: the type that a generated event accessor implements.
package ly.img.android.pesdk.backend.model;

import java.util.Map;

public interface EventAccessorInterface {
    Map<String, Call> getSynchronyCalls();

    Map<String, Call> getMainThreadCalls();

    Map<String, Call> getWorkerThreadCalls();

    Call getInitCall();

    interface Call {
        void call(EventSetInterface caller, Object rawObject, boolean isRevert);
    }
}
