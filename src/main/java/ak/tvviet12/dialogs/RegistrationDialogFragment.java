/*
 * Sends username, password, PIN and mail to SSLTransporter.register and shows the server's
 * message. onClick checks the four fields, locks the submit button and starts RegisterTask. The
 * task's onPostExecute unlocks the button and shows the reply's message, or a generic error. The
 * dialog stays open in both cases.
 */
package ak.tvviet12.dialogs;

import ak.tvviet12.R;
import ak.tvviet12.task.SSLTransporter;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends username, password, PIN and mail to the server and shows its answer, success or the
 * reason of a refusal.
 */
public class RegistrationDialogFragment extends DialogFragment implements View.OnClickListener {

    private EditText mUsername;
    private EditText mPassword;
    private EditText mPin;
    private EditText mMail;
    private TextView mMessage;
    private View mSubmit;

    /**
     * The framework recreates fragments through a public no-argument constructor, so it must stay.
     */
    public RegistrationDialogFragment() {
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.registration);
        View v = inflater.inflate(R.layout.dialog_registration, container, false);
        mUsername = (EditText) v.findViewById(R.id.username);
        mPassword = (EditText) v.findViewById(R.id.password);
        mPin = (EditText) v.findViewById(R.id.pin);
        mMail = (EditText) v.findViewById(R.id.mail);
        mMessage = (TextView) v.findViewById(R.id.message);
        mSubmit = v.findViewById(R.id.submit);
        mSubmit.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        String user = mUsername.getText().toString().trim();
        String pass = mPassword.getText().toString();
        // PIN and mail are trimmed like the username; the password is sent as typed.
        String pin = mPin.getText().toString().trim();
        String mail = mMail.getText().toString().trim();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass) || TextUtils.isEmpty(pin)
                || TextUtils.isEmpty(mail)) {
            mMessage.setText(R.string.account_empty_field);
            return;
        }
        mMessage.setText(R.string.loading);
        mSubmit.setEnabled(false);
        // The order user, pass, pin, mail is the order in which doInBackground passes them to
        // register.
        new RegisterTask().execute(user, pass, pin, mail);
    }

    private class RegisterTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return SSLTransporter.getInstance().register(params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onPostExecute(String reply) {
            // The views belong to a fragment that may have left, so a late reply is dropped.
            if (!isAdded()) {
                return;
            }
            // Unlocked on success and failure alike, so the user can correct a field and send
            // again.
            mSubmit.setEnabled(true);
            // The reply is {"error":0|1,"message":...}; no reply or no message means the server
            // could not be asked.
            String message = null;
            if (reply != null) {
                try {
                    // A reply such as {"error":1,"message":"taken"} shows "taken"; a reply that
                    // isn't JSON, or "{}", leaves message null and the generic error appears.
                    message = new JSONObject(reply).optString("message", null);
                } catch (JSONException e) {
                }
            }
            if (TextUtils.isEmpty(message)) {
                mMessage.setText(R.string.account_register_error);
            } else {
                mMessage.setText(message);
            }
        }
    }
}
