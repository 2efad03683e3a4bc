/*
 * Connects named settings and state events to a RoxBackgroundRemoveOperation. Three events only
 * mark the operation dirty. The source-preloaded event schedules sourceUpdated through the
 * caller's timeout with a delay of 100. The main-thread and worker-thread maps are left empty. The
 * init call applies the same reactions for events the caller already reports through hasInitCall.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $RoxBackgroundRemoveOperation_EventAccessor implements EventAccessorInterface {
    /**
     * A single static callback shared by every scheduled timeout; the operation arrives as
     * rawObject, so one lambda serves all instances.
     */
    private static final EventSetInterface.TimeOutCallback sourceUpdated = (caller, rawObject) -> {
        final RoxBackgroundRemoveOperation object = (RoxBackgroundRemoveOperation) rawObject;
        object.sourceUpdated();
    };

    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

    /**
     * Keys name events as "Class.FIELD"; a key must match the event name exactly for its call to
     * be found.
     */
    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        synchronyCalls.put("BackgroundRemovalSettings.REMOVE_BACKGROUND", (caller, rawObject, isRevert) -> {
            RoxBackgroundRemoveOperation object = (RoxBackgroundRemoveOperation) rawObject;
            object.flagAsDirty();
        });
        synchronyCalls.put("BackgroundRemovalState.IS_SUPPORTED", (caller, rawObject, isRevert) -> {
            RoxBackgroundRemoveOperation object = (RoxBackgroundRemoveOperation) rawObject;
            object.flagAsDirty();
        });
        synchronyCalls.put("LoadState.SOURCE_PRELOADED", (caller, rawObject, isRevert) -> {
            RoxBackgroundRemoveOperation object = (RoxBackgroundRemoveOperation) rawObject;
            // The source update is not run inline but deferred through the caller with a delay of
            // 100, passing the operation and the shared callback.
            caller.setTimeOut(100, object, sourceUpdated);
        });
        synchronyCalls.put("TransformSettings.CROP_RECT", (caller, rawObject, isRevert) -> {
            RoxBackgroundRemoveOperation object = (RoxBackgroundRemoveOperation) rawObject;
            object.flagAsDirty();
        });
        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();
        initCall = (caller, rawObject, isRevert) -> {
            RoxBackgroundRemoveOperation object = (RoxBackgroundRemoveOperation) rawObject;
            // The three dirty-marking events are merged here, so one or more of them still leads
            // to a single flagAsDirty call.
            if (caller.hasInitCall("BackgroundRemovalSettings.REMOVE_BACKGROUND")
                    || caller.hasInitCall("TransformSettings.CROP_RECT")
                    || caller.hasInitCall("BackgroundRemovalState.IS_SUPPORTED")) {
                object.flagAsDirty();
            }
            if (caller.hasInitCall("LoadState.SOURCE_PRELOADED")) {
                caller.setTimeOut(100, object, sourceUpdated);
            }
        };
    }
}
