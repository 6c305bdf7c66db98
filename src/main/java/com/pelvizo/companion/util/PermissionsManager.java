package com.pelvizo.companion.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions. getPermission explains why (title and text resources) before asking again
 * for a permission the user refused; the answer arrives in the activity's
 * onRequestPermissionsResult under requestCode.
 */
public class PermissionsManager {
    private PermissionsManager() {
    }

    /** Whether every one of the permissions is granted. */
    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void getPermission(Activity activity, int requestCode, int rationaleTitle, int rationaleMessage, String[] permissions) {
        getPermission(activity, requestCode, rationaleTitle, rationaleMessage, Boolean.FALSE, permissions);
    }

    /** With alwaysExplain set, the explanation comes before the first request too. */
    public static void getPermission(final Activity activity, final int requestCode, int rationaleTitle, int rationaleMessage, Boolean alwaysExplain,
                                     final String[] permissions) {
        boolean explain = Boolean.TRUE.equals(alwaysExplain);
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                explain = true;
                break;
            }
        }
        if (!explain) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }
        AlertDialogUtil.showDefaultDialog(activity, rationaleTitle, rationaleMessage, android.R.string.ok, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                }, null);
    }
}
