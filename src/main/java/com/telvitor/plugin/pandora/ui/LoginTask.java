/*
 * Runs one Pandora authentication off the UI thread and reports the outcome through
 * ITaskCallbacks. doInBackground passes the first Credentials to the auth repository and wraps
 * either the UserResult or a caught PandoraException or MediaDBException in a TaskResult.
 * onPostExecute then runs on the UI thread and routes that result to onError or onResult.
 */
package com.telvitor.plugin.pandora.ui;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.api.Credentials;
import com.telvitor.plugin.pandora.api.UserResult;
import com.telvitor.plugin.pandora.exceptions.PandoraException;
import com.telvitor.plugin.pandora.utils.PluginUtils;

class LoginTask extends AsyncTask<Credentials, Void, LoginTask.TaskResult> {

    private final LoginTask.ITaskCallbacks callbacks;

    LoginTask(ITaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected TaskResult doInBackground(Credentials... credentials) {
        // Only the first argument is used; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        Credentials creds = credentials[0];
        try {
            UserResult userResult = PluginUtils.getAuthRepository().authenticate(creds);
            return new TaskResult(userResult);
        } catch (PandoraException e) {
            return new TaskResult(e);
        } catch (MediaDBException e) {
            return new TaskResult(e);
        }
    }

    @Override
    protected void onPostExecute(TaskResult taskResult) {
        // A cancelled task reports nothing, so a login that PandoraLoginController has replaced
        // cannot overwrite newer state.
        if (!isCancelled()) {
            Throwable error = taskResult.getError();
            if ( error != null ) {
                callbacks.onError(error);
            } else {
                UserResult result = taskResult.getResult();
                // A null result with no error is dropped without any callback.
                if ( result != null ) {
                    callbacks.onResult(result);
                }
            }
        }
    }

    /**
     * Holds exactly one of an error or a result; each private constructor sets the other to null.
     */
    static final class TaskResult {
        private final Throwable error;
        private final UserResult result;

        private TaskResult(Throwable error) {
            this.error = error;
            this.result = null;
        }

        private TaskResult(UserResult result) {
            this.error = null;
            this.result = result;
        }

        public Throwable getError() {
            return error;
        }

        public UserResult getResult() {
            return result;
        }
    }


    interface ITaskCallbacks {
        void onResult(@NonNull UserResult result);
        void onError(@NonNull Throwable error);
    }
}
