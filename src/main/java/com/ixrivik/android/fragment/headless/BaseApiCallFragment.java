/*
 * Runs one asynchronous API request inside a retained fragment and passes its outcome to a set of
 * registered listeners. A subclass calls start with a Single, and listeners get inProgress
 * followed by onSuccess or onError. After that the listener set is emptied and the status settles
 * on SUCCESS or ERROR. The same finalize steps run whether the result arrives through the Single's
 * subscription or through the ApiCallback methods. A subclass can keep the result through
 * saveResponseObject before any listener sees it.
 */
package com.ixrivik.android.fragment.headless;

import androidx.fragment.app.Fragment;

import com.ixrivik.android.apicall.ApiCallback;
import com.ixrivik.android.server.model.RetrofitException;
import com.ixrivik.android.util.logging.Log;
import com.ixrivik.restclient.RestResponse;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.HashSet;

/**
 * This is the base class of a retained fragment for API calls.
 */
public abstract class BaseApiCallFragment<ResponseObject> extends Fragment implements ApiCallback<ResponseObject> {

    protected final String TAG = Log.INSTANCE.getTag(this, Log.Cat.API);

    /**
     * Because this is a set, a listener added twice is notified once per event, and the order in
     * which listeners are called is not defined.
     */
    private final HashSet<ApiListener<ResponseObject>> listeners = new HashSet<>();

    public BaseApiCallFragment() {
        // A retained instance survives activity recreation, so a running call and its subscription
        // are not lost on a configuration change such as rotation.
        setRetainInstance(true);
    }

    private enum CallStatus {
        NOT_CALLED, IN_PROGRESS, SUCCESS, ERROR
    }

    /**
     * Only IN_PROGRESS blocks start, so after SUCCESS or ERROR a later start issues a fresh
     * request.
     */
    private CallStatus callStatus = CallStatus.NOT_CALLED;

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    protected void start(Single<ResponseObject> single, ApiListener<ResponseObject> listener) {
        // The listener is added before the in-progress check, so a caller who arrives while a call
        // is running still joins it and receives that call's result.
        addListener(listener);
        // Every registered listener, including those from earlier callers, is told the call is in
        // progress, even when no new request is made.
        onCalling();
        if (isCallInProgress()) {
            Log.INSTANCE.w(TAG, "API call already in progress for " + getClass().getSimpleName());
        } else {
            callStatus = CallStatus.IN_PROGRESS;
            compositeDisposable.add(single.subscribe(
                    result -> {
                        // The result is stored before the listeners run, so they can read the
                        // saved state.
                        saveResponseObject(result);
                        for (ApiListener<ResponseObject> listener1 : listeners) {
                            listener1.onSuccess(result);
                        }
                        finalizeOnSuccess();
                    },
                    error -> {
                        for (ApiListener<ResponseObject> listener1 : listeners) {
                            listener1.onError((RetrofitException) error);
                        }
                        finalizeOnError();
                    }
            ));
        }
    }
    public boolean isCallInProgress() {
       return callStatus.equals(CallStatus.IN_PROGRESS);
    }

    public boolean isCallSuccess() {
        return callStatus.equals(CallStatus.SUCCESS);
    }

    public boolean isCallFailed() {
        return callStatus.equals(CallStatus.ERROR);
    }

    private void onCalling() {
        for (ApiListener<ResponseObject> listener1 : listeners) {
            listener1.inProgress();
        }
    }

    @Override
    public void onSuccess(ResponseObject result) {
        saveResponseObject(result);
        for (ApiListener<ResponseObject> listener : listeners) {
            listener.onSuccess(result);
        }
        finalizeOnSuccess();
    }

    /**
     * Clearing the listeners means each one hears a single outcome. clear disposes the finished
     * subscription but leaves the CompositeDisposable usable for the next start.
     */
    protected void finalizeOnSuccess() {
        clearAllListeners();
        callStatus = CallStatus.SUCCESS;
        compositeDisposable.clear();
    }


    @Override
    public void onError(RestResponse e) {
        for (ApiListener<ResponseObject> listener : listeners) {
            listener.onError(e);
        }
        finalizeOnError();
    }

    protected void finalizeOnError() {
        clearAllListeners();
        callStatus = CallStatus.ERROR;
        compositeDisposable.clear();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listeners so none of them is called after this fragment is destroyed.
        clearAllListeners();
    }

    private void clearAllListeners() {
        Log.INSTANCE.v(TAG, "clear " + listeners.size() + " listener(s):");
        for (ApiListener<ResponseObject> listener : listeners) {
            logListenerListChange("remove", listener);
        }
        listeners.clear();
    }

    public interface ApiListener<ResponseType> {
        void inProgress();
        void onSuccess(ResponseType result);
        void onError(RestResponse e);
        void onError(RetrofitException e);
    }

    public void addListener(ApiListener<ResponseObject> listener) {
        if (listener == null) {
            return;
        }
        logListenerListChange("add", listener);
        listeners.add(listener);
    }

    public void removeListener(ApiListener<ResponseObject> listener) {
        logListenerListChange("remove", listener);
        listeners.remove(listener);
    }

    private void logListenerListChange(String operation, ApiListener<ResponseObject> listener) {
        // getSimpleName returns an empty string for anonymous classes, so an anonymous listener is
        // logged as "listener without name".
        String listenerName = listener != null ? listener.getClass().getSimpleName() : "listener null (never existed)";
        if (listenerName.isEmpty()) {
            listenerName = "listener without name";
        }
        Log.INSTANCE.v(TAG, operation + ": " + listenerName);
    }

    /**
     * An empty hook that subclasses override to keep the response. It runs before any listener is
     * notified.
     */
    protected void saveResponseObject(ResponseObject result) {
    }

}
