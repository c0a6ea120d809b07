/*
 * Checks a username and password with the server and, on success, stores them and tells the host
 * activity to reload. onCreateView binds the form and sends both buttons to onClick. onClick
 * checks the fields, locks the submit button and starts LoginTask. LoginTask calls
 * SSLTransporter.login off the UI thread, then stores the account or unlocks the form in
 * onPostExecute.
 */
package ak.tvviet12.dialogs;

import ak.tvviet12.AKActivity;
import ak.tvviet12.R;
import ak.tvviet12.task.SSLTransporter;
import ak.tvviet12.task.Transporter;
import ak.tvviet12.utils.AKSecureStore;
import ak.tvviet12.utils.AKShareStore;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for username and password and checks them with the server off the UI thread. A good login
 * is stored, closes the dialog and reloads the open screen; a bad one keeps the dialog with an
 * error.
 */
public class LoginDialogFragment extends DialogFragment implements View.OnClickListener {

    /** Stored as the login status once the server accepted the account. */
    private static final String LOGGED_IN = "1";

    private EditText mUsername;
    private EditText mPassword;
    private TextView mMessage;
    private View mSubmit;

    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    /**
     * False while no dialog has been created yet, not only while it is hidden.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set here because the dialog already exists when the fragment's view is
        // built.
        getDialog().setTitle(R.string.login);
        View v = inflater.inflate(R.layout.dialog_login, container, false);
        mUsername = (EditText) v.findViewById(R.id.username);
        mPassword = (EditText) v.findViewById(R.id.password);
        mMessage = (TextView) v.findViewById(R.id.message);
        mSubmit = v.findViewById(R.id.submit);
        mSubmit.setOnClickListener(this);
        v.findViewById(R.id.forgot_password).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.submit: {
            // Only the username is trimmed, so leading or trailing spaces in the password are sent
            // as typed.
            String user = mUsername.getText().toString().trim();
            String pass = mPassword.getText().toString();
            if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
                mMessage.setText(R.string.account_empty_field);
                return;
            }
            mMessage.setText(R.string.loading);
            // Locked until the reply arrives, so a second tap can't start a second request; only a
            // failed reply unlocks it.
            mSubmit.setEnabled(false);
            // The application context outlives the dialog, so the task can still reach the stores
            // after the fragment is gone.
            new LoginTask(getActivity().getApplicationContext()).execute(user, pass);
            break;
        }
        case R.id.forgot_password: {
            try {
                // Transporter.getForgotURL is the page SSLTransporter.Init built from the "server"
                // property; with no app able to open it, the message line says so.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Transporter.getForgotURL())));
            } catch (ActivityNotFoundException e) {
                mMessage.setText(R.string.not_found);
            }
            break;
        }
        }
    }

    /**
     * Being an inner class, the task keeps its fragment and reads its views, so every view access
     * after the request is guarded by isAdded.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        private final Context mContext;
        private String mUser;
        private String mPass;

        LoginTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // The order is fixed by the execute call in onClick: username first, then password.
            mUser = params[0];
            mPass = params[1];
            return SSLTransporter.getInstance().login(mUser, mPass,
                    AKShareStore.getInstance(mContext), AKSecureStore.getInstance(mContext));
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the exact reply "0" counts as accepted; null or any other reply is a failure.
            if ("0".equals(result)) {
                AKSecureStore store = AKSecureStore.getInstance(mContext);
                store.setUsername(mUser);
                store.setPassword(mPass);
                store.setLoginStatus(LOGGED_IN);
                // Read before the dismiss, because a fragment that has been removed no longer
                // returns its activity.
                Activity activity = getActivity();
                // The account is stored even when the dialog was closed during the request; only
                // the dismiss is skipped.
                if (isAdded()) {
                    // State loss is allowed because the reply can arrive after the activity has
                    // saved its state.
                    dismissAllowingStateLoss();
                }
                // A host that isn't an AKActivity gets no reload.
                if (activity instanceof AKActivity) {
                    ((AKActivity) activity).onLoginChange();
                }
            } else if (isAdded()) {
                mSubmit.setEnabled(true);
                mMessage.setText(R.string.account_login_error);
            }
        }
    }
}
