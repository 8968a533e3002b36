/*
 * Holds the logged-in and admin users in static fields shared by the whole app. The login user is
 * read lazily from Preferences on first access, using the current activity as context or the
 * application when none is set. Setting it also writes it back to Preferences, while the admin
 * user lives only in memory. Each constructed instance registers itself as the shared instance, so
 * the latest one wins.
 */
package com.ixvato.vsns.hairbotox.manager;

import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.model.User;

public class UsersManager {
    private static UsersManager sUsersManagementInstance;

    private static User mLoginUser;
    private static User mAdminUser;

    public static User getLoginUser() {
        if (mLoginUser == null)
            mLoginUser = Preferences.getUser(VsnsApp.getActivity() != null ? VsnsApp.getActivity() : VsnsApp.getInstance());
        return mLoginUser;
    }

    public static void setLoginUser(User user) {
        mLoginUser = user;
        Preferences.setUser(VsnsApp.getActivity(), mLoginUser);
    }

    public static User getAdminUser() {
        return mAdminUser;
    }

    public static void setAdminUser(User user) {
        mAdminUser = user;
    }

    public UsersManager() {
        UsersManager.setUsersManagement(this);
    }

    public static UsersManager getUsersManagement() {
        return sUsersManagementInstance;
    }

    public static void setUsersManagement(UsersManager usersManagement) {
        sUsersManagementInstance = usersManagement;
    }
}
