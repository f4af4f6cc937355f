// Stand-in for TedPermission 2's entry point (not served): hands on to the served TedPermission 3,
// whose PermissionBuilder and TedPermissionActivity ask for the permissions.
package com.gun0912.tedpermission;

import android.content.Context;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

public class TedPermission {
    public static Builder with(Context context) {
        // TedPermission 3 reads its context from its content provider, which TedPermission 2 took here
        TedPermissionProvider.context = context;
        return new Builder();
    }

    public static class Builder extends PermissionBuilder<Builder> {
        public void check() {
            checkPermissions();
        }
    }
}
