package com.evvavel.sdk.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import com.evvavel.sdk.utils.SingleLiveEvent;

/**
 * Base of the screens' view models: the progress indicator state and the network-error event that
 * every screen observes. Subclasses set the values; screens see them read-only.
 */
public class EvvavelBaseViewModel extends ViewModel {

    protected final MutableLiveData<Boolean> _progressBarVisible = new MutableLiveData<>();

    /** Posted with postCall() when a request fails for any reason other than a refusal. */
    protected final SingleLiveEvent<Void> _onNetworkError = new SingleLiveEvent<>();

    public LiveData<Boolean> getProgressBarVisible() {
        return _progressBarVisible;
    }

    public LiveData<Void> getOnNetworkError() {
        return _onNetworkError;
    }
}
