package unnamed;

public class AuthInfo {
    public final String login;
    public final String oauthToken;

    /**
     * When built by AccountAuthReader, login is non-empty and oauthToken may be null.
     */
    public AuthInfo(String login, String oauthToken) { this.login = login; this.oauthToken = oauthToken; }
}
