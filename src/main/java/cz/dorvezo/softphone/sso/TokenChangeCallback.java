package cz.dorvezo.softphone.sso;

/**
 * Carries no token, so implementations must fetch the new value themselves.
 */
public interface TokenChangeCallback {
    /**
     * Called when the SSO token has changed.
     */
    void onSsoTokenChanged();
}
