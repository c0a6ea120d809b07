package ak.tvviet12.utils;

/**
 * Told when the user logs in, so a screen can reload its content for the new account.
 */
public interface OnLoginChangeListener {

    void onLoginChange();
}
