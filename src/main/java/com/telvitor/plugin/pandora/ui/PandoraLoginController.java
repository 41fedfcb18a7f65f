/*
 * Drives the Pandora login screen as a small state machine that outlives callback detachment.
 * login() publishes LOADING, cancels any running LoginTask and starts a new one. That task's
 * outcome becomes AUTHORIZED with the user id, or an error state. Every state passes through
 * dispatchState, which stores it in mState and forwards it only while a LoginCallback is attached.
 * onStart attaches a callback and replays the stored state, onStop detaches it, and reset clears
 * the state.
 */
package com.telvitor.plugin.pandora.ui;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.login.LoginCallback;
import com.telvitor.dashlinq.utils.login.LoginController;
import com.telvitor.plugin.pandora.api.Credentials;
import com.telvitor.plugin.pandora.api.UserResult;
import com.telvitor.plugin.pandora.exceptions.PandoraApiException;

public class PandoraLoginController implements LoginController {

    /**
     * AUTHORIZED carries the user id, ERROR_RES a string resource id and ERROR_STRING a message;
     * LOADING carries no arguments.
     */
    private enum PandoraLoginState {
        AUTHORIZED,
        LOADING,
        ERROR_RES,
        ERROR_STRING
    }

    private transient LoginCallback callback;
    private transient LoginTask loginTask = null;
    private State mState = null;

    @Override
    public void login(final String login, final String password) {
        dispatchState(new State(PandoraLoginState.LOADING));
        // Cancelling the old task suppresses its callbacks, because LoginTask checks isCancelled,
        // so only the newest login reports.
        if (loginTask != null && !loginTask.isCancelled()) {
            loginTask.cancel(true);
        }
        loginTask = new LoginTask(new LoginTask.ITaskCallbacks() {
            @Override
            public void onResult(@androidx.annotation.NonNull UserResult result) {
                dispatchState(new State(PandoraLoginState.AUTHORIZED, result.getUserId()));
            }

            @Override
            public void onError(@androidx.annotation.NonNull Throwable error) {
                handleError(error);
            }
        });
        final Credentials creds = new Credentials(login, password);
        loginTask.execute(creds);
    }

    @Override
    public void onStart(LoginCallback callback) {
        this.callback = callback;
        redeliverState();
    }

    @Override
    public void onStop(boolean finishing) {
        this.callback = null;
    }

    @Override
    public void reset() {
        dispatchState(null);
    }


    @Override
    public int validateUser(String username) {
        // Returns -1 for any username without checking it.
        return -1;
    }


    /* private */

    private void handleError(Throwable error) {
        if (error instanceof PandoraApiException) {
            dispatchState(new State(PandoraLoginState.ERROR_RES, ((PandoraApiException) error).getMessageRes()));
        } else if (error != null) {
            // Errors that are not API errors show their raw message, which can be null.
            dispatchState(new State(PandoraLoginState.ERROR_STRING, error.getMessage()));
        } else {
            // A null error falls back to the generic unknown-error resource.
            dispatchState(new State(PandoraLoginState.ERROR_RES, R.string.error_unknown));
        }
    }

    private void redeliverState() {
        dispatchState(mState);
    }

    private void dispatchState(State state) {
        this.mState = state;
        // A null state, as set by reset, is stored but dispatches nothing. The args[0] casts rely
        // on each constructor call passing the matching type, e.g. an Integer for ERROR_RES.
        if (callback == null || this.mState == null) return;
        switch (state.getState()) {
            case LOADING:
                callback.onLoading();
                break;
            case AUTHORIZED:
                callback.onSuccess((String) state.getArgs()[0]);
                break;
            case ERROR_RES:
                callback.onError((Integer) state.getArgs()[0]);
                break;
            case ERROR_STRING:
                callback.onError((String) state.getArgs()[0]);
                break;
        }
    }


    private static final class State {
        private final PandoraLoginState state;
        private final Object[] args;

        public Object[] getArgs() {
            return args;
        }

        public PandoraLoginState getState() {
            return state;
        }

        private State(PandoraLoginState state, Object... args) {
            this.state = state;
            this.args = args;
        }
    }

}
