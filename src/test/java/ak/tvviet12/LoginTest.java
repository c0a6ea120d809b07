/*
 * Exercises the side menu's login and registration dialogs and its Support and Restart rows
 * against TestApp's server, starting every test logged out. Helpers open a dialog through its
 * side-menu button, fill its EditTexts and press submit. Each outcome is read from the dialog's
 * message text, from whether the dialog still shows, and from what AKSecureStore holds afterwards.
 * Answers from the server are awaited with TestApp.waitFor, while refusals that need no request
 * are checked at once.
 */
package ak.tvviet12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.tvviet12.dialogs.LoginDialogFragment;
import ak.tvviet12.dialogs.RegistrationDialogFragment;
import ak.tvviet12.fragments.SupportFragment;
import ak.tvviet12.fragments.TvOnlineFragment;
import ak.tvviet12.menus.MenuItem;
import ak.tvviet12.utils.AKSecureStore;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The side menu's login and registration dialogs against the stand-in server, and the menu's
 * Support and Restart rows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private AKActivity activity;

    @Before
    public void setUp() throws Exception {
        // setUp does not log in, so TV online opens with an empty grid.
        TestApp.reset();
        activity = TestApp.start();
    }

    @Test
    public void wrongPasswordKeepsDialogAndRightOneReloadsTvOnline() {
        Fragment content = TestApp.content(activity);
        assertTrue(content instanceof TvOnlineFragment);
        // While logged out, the grid has an adapter but no rows.
        assertEquals(0, grid(content).getAdapter().getCount());

        LoginDialogFragment login = openLogin();
        submitLogin(login, "demo", "wrong");
        // A wrong password changes only the message. The dialog stays open and the stored login
        // status stays empty.
        TestApp.waitFor(() -> text(login, R.id.message).equals(activity.getString(R.string.account_login_error)));
        assertTrue(login.isShowing());
        assertEquals("", AKSecureStore.getInstance(activity).getLoginStatus());

        submitLogin(login, "demo", "demo");
        // Success closes the dialog, and the store then holds the credentials and a non-empty
        // status.
        TestApp.waitFor(() -> !login.isShowing());
        AKSecureStore store = AKSecureStore.getInstance(activity);
        assertEquals("demo", store.getUsername());
        assertEquals("demo", store.getPassword());
        assertNotEquals("", store.getLoginStatus());
        assertTrue(activity.isLogged());

        // AKActivity hands the change to the open screen, which loads the channels.
        assertSame(content, TestApp.content(activity));
        // The same fragment instance fills its grid, so the activity passed the change on instead
        // of replacing the screen.
        TestApp.waitFor(() -> grid(content).getAdapter().getCount() > 0);
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        LoginDialogFragment login = openLogin();
        // An empty password is refused, and so is a username of a single space.
        submitLogin(login, "demo", "");
        // Refused on the spot: the message is set and the button stays usable, no task runs.
        assertEquals(activity.getString(R.string.account_empty_field), text(login, R.id.message));
        assertTrue(login.getView().findViewById(R.id.submit).isEnabled());
        submitLogin(login, " ", "demo");
        assertEquals(activity.getString(R.string.account_empty_field), text(login, R.id.message));
        // Idling after both refusals would run anything queued. The dialog still showing and the
        // status still empty show that nothing was sent.
        TestApp.idle();
        assertTrue(login.isShowing());
        assertEquals("", AKSecureStore.getInstance(activity).getLoginStatus());

        // The login dialog is dismissed before registration opens.
        login.dismiss();
        RegistrationDialogFragment reg = openRegistration();
        // Leaving only the mail field empty is enough for a refusal.
        submitRegistration(reg, "newuser", "secret", "1234", "");
        assertEquals(activity.getString(R.string.account_empty_field), text(reg, R.id.message));
        assertTrue(reg.getView().findViewById(R.id.submit).isEnabled());
    }

    @Test
    public void newUserRegistersThenLogsIn() {
        // nanoTime makes the name new, so the first registration cannot clash with an existing
        // account.
        String user = "user" + System.nanoTime();
        RegistrationDialogFragment reg = openRegistration();
        String loading = activity.getString(R.string.loading);
        submitRegistration(reg, user, "secret", "1234", user + "@mail.example");
        // The message shows the loading text while the request runs, so any other text means the
        // answer has arrived.
        TestApp.waitFor(() -> !text(reg, R.id.message).equals(loading));
        String accepted = text(reg, R.id.message);
        // Acceptance is judged only by the message not being the generic error.
        assertNotEquals(activity.getString(R.string.account_register_error), accepted);

        // The same name again: the server refuses it and its reason is shown.
        submitRegistration(reg, user, "secret", "1234", user + "@mail.example");
        TestApp.waitFor(() -> !text(reg, R.id.message).equals(loading));
        String refused = text(reg, R.id.message);
        // The refusal must differ from both the acceptance and the generic error, so it is the
        // server's own reason.
        assertNotEquals(accepted, refused);
        assertNotEquals(activity.getString(R.string.account_register_error), refused);
        assertTrue(reg.isShowing());

        // The registration button toggles its dialog.
        activity.findViewById(R.id.user_registration).performClick();
        TestApp.idle();
        // Tapping the registration button while its dialog shows closes that dialog.
        assertFalse(reg.isShowing());

        LoginDialogFragment login = openLogin();
        // The account just registered logs in with the password it was registered with.
        submitLogin(login, user, "secret");
        TestApp.waitFor(() -> !login.isShowing());
        assertEquals(user, AKSecureStore.getInstance(activity).getUsername());
    }

    @Test
    public void supportAndRestartFromTheMenu() {
        clickMenu(R.string.support);
        Fragment support = TestApp.content(activity);
        assertTrue(support instanceof SupportFragment);
        View text = support.getView();
        // Walks down through first children until reaching a view that is not a group. The support
        // text must be that first leaf.
        while (text instanceof ViewGroup) {
            text = ((ViewGroup) text).getChildAt(0);
        }
        assertEquals(activity.getString(R.string.support_text), ((TextView) text).getText().toString());

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        clickMenu(R.string.restart);
        // Restart schedules the relaunch and switches no screen.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertSame(support, TestApp.content(activity));
    }

    /**
     * Opens the dialog through user_login and finds it by the Login tag. A missing or different
     * fragment fails the test.
     */
    private LoginDialogFragment openLogin() {
        activity.findViewById(R.id.user_login).performClick();
        TestApp.idle();
        LoginDialogFragment login = (LoginDialogFragment) activity.getFragmentManager().findFragmentByTag("Login");
        assertTrue(login.isShowing());
        // A second tap while it shows opens no other dialog.
        activity.findViewById(R.id.user_login).performClick();
        TestApp.idle();
        assertSame(login, activity.getFragmentManager().findFragmentByTag("Login"));
        return login;
    }

    /**
     * Only one tap is made here, because a second tap would close the dialog.
     */
    private RegistrationDialogFragment openRegistration() {
        activity.findViewById(R.id.user_registration).performClick();
        TestApp.idle();
        RegistrationDialogFragment reg = (RegistrationDialogFragment) activity.getFragmentManager().findFragmentByTag("Register");
        assertTrue(reg.isShowing());
        return reg;
    }

    /**
     * Serves both dialogs, since they share the username, password and submit ids. The click does
     * not idle, so callers wait or idle themselves.
     */
    private void submitLogin(DialogFragment dialog, String user, String pass) {
        fill(dialog, R.id.username, user);
        fill(dialog, R.id.password, pass);
        dialog.getView().findViewById(R.id.submit).performClick();
    }

    /**
     * Pin and mail are filled first, then submitLogin fills the shared fields and submits.
     */
    private void submitRegistration(DialogFragment dialog, String user, String pass, String pin, String mail) {
        fill(dialog, R.id.pin, pin);
        fill(dialog, R.id.mail, mail);
        submitLogin(dialog, user, pass);
    }

    private static void fill(DialogFragment dialog, int id, String value) {
        ((EditText) dialog.getView().findViewById(id)).setText(value);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /**
     * Returns the grid inside the given fragment's own view.
     */
    private static AdapterView<?> grid(Fragment fragment) {
        return (AdapterView<?>) fragment.getView().findViewById(R.id.grid_view);
    }

    /**
     * Searches the first side list by label, clicks with a null view and the position as id, then
     * idles.
     */
    private void clickMenu(int label) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        String text = activity.getString(label);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(((MenuItem) adapter.getItem(i)).getLabel())) {
                list.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + text);
    }
}
