package evbenor.com.mkslaser.Activitys;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Base of every screen. The request...Permiss helpers return true when the permission is already
 * granted; otherwise they ask for it and return false, and the user taps again once it is granted.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The request code lets the activity tell which request was answered; each helper has its own
     * code, 1 to 5.
     */
    private boolean requestPermiss(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return false;
    }

    public boolean requestCameraPermiss() {
        return requestPermiss(Manifest.permission.CAMERA, 1);
    }

    public boolean requestAlbumPermiss() {
        // From API 33, gallery images need READ_MEDIA_IMAGES; older versions ask for
        // READ_EXTERNAL_STORAGE.
        return requestPermiss(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE, 2);
    }

    public boolean requestLocalPermiss() {
        return requestPermiss(Manifest.permission.ACCESS_FINE_LOCATION, 3);
    }

    public boolean requestBleScanPermiss() {
        return requestPermiss(Manifest.permission.BLUETOOTH_SCAN, 4);
    }

    public boolean requestBleConnectPermiss() {
        return requestPermiss(Manifest.permission.BLUETOOTH_CONNECT, 5);
    }
}
