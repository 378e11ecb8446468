/*
 * Provides one UserManager, built lazily by the Holder class on the first getInstance call, and
 * reports the user as logged in when the stored user_id preference is non-empty.
 */
package app.user;

import com.cydalin.vlogit.util.PreferenceStore;

// 用户管理
public class UserManager
{
    public static UserManager getInstance()
    {
        return Holder.INSTANCE;
    }

    public boolean isLoggedIn() {
        String userId = PreferenceStore.getString("user_id", "");
        return !userId.isEmpty();
    }

    private UserManager() {}

    private static class Holder
    {
        private static final UserManager INSTANCE = new UserManager();
    }
}
