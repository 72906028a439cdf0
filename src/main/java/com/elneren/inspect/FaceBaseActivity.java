/*
 * Base activity that checks runtime permissions and reports the outcome of a permission request to
 * subclasses as a single all-granted flag. It also offers short and long toast helpers. A subclass
 * can call checkPermissions to test the current state; the system later calls
 * onRequestPermissionsResult, which combines the grant results and hands them to
 * afterRequestPermission.
 */
package com.elneren.inspect;

import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public abstract class FaceBaseActivity extends AppCompatActivity {

    /**
     * Returns true for a null or empty array. Otherwise it returns true only when every permission
     * is granted; &= does not short-circuit, so each permission is still checked.
     */
    protected boolean checkPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        boolean hasPermissions = true;
        for (String permission : permissions) {
            hasPermissions &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Combines all results into one flag, so [GRANTED, DENIED] gives false.
        boolean flag = true;
        for (int grantResult : grantResults) {
            flag = flag & (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        afterRequestPermission(requestCode, flag);
    }


    /**
     * Package-private abstract method, so the implementing subclass must live in this package.
     */
    abstract void afterRequestPermission(int requestCode, boolean isAllGranted);

    protected void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

}
