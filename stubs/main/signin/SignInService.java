/*
 * Stand-in for the account sign-in service that the login screen (activity.InnerLoginActivity)
 * signs in through: the e-mail account and the Facebook, Google and Twitter sign-ins. No server is
 * reached. The service accepts a name or e-mail address for a provider and answers with the user id
 * of that account; the same provider and account (case and surrounding blanks aside) always get the
 * same id, different ones get different ids.
 */
package signin;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class SignInService {
    public static final String PROVIDER_EMAIL = "email";
    public static final String PROVIDER_FACEBOOK = "facebook";
    public static final String PROVIDER_GOOGLE = "google";
    public static final String PROVIDER_TWITTER = "twitter";

    private SignInService() {
    }

    /**
     * Signs the account in and returns its user id, or null when no name or e-mail is given.
     */
    public static String signIn(String provider, String account) {
        if (provider == null || account == null) {
            return null;
        }
        String key = account.trim().toLowerCase(Locale.US);
        if (key.isEmpty()) {
            return null;
        }
        UUID id = UUID.nameUUIDFromBytes((provider + "\n" + key).getBytes(StandardCharsets.UTF_8));
        return provider + "-" + id.toString();
    }
}
