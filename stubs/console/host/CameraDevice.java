// Part of the Dart-side console's stand-in for the phone: the back camera, with a flash that also serves
// as a torch, declared as Android declares it (the camera and flash features to the package manager,
// camera 0 to android.hardware.Camera and to camera2's CameraManager, with a flash unit), and the album
// (the media store). `camera <text>`: the camera the app has open sees a QR code holding that text (one
// preview frame, the code drawn with ZXing's encoder, as NV21 bytes to the preview callback); `photo`
// takes a picture as the camera app does; `album` lists the album; `flash none` takes the flash away.
package host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Process;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.flutter.plugin.platform.PlatformView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class CameraDevice implements Device {

    @Override
    public void setUp(DartSide dart) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // The album: Robolectric's fake media provider, asked for a file's original format (ExifInterface
        // asks so for every file it reads), answers with its only file whenever it holds exactly one; a
        // phone's media provider answers with the file itself. Reading the file as it is does the same.
        ReflectionHelpers.setStaticField(FileUtils.class, "sMediaProviderAppId", UserHandle.getAppId(Process.myUid()));
    }

    @Override
    public void commands(Map<String, Command> table) {
        table.put("camera", (dart, text) -> {
            if (!sees(dart, text)) {
                dart.show("no camera open");
            }
        });
        table.put("photo", (dart, args) -> {
            String[] p = args.split("\\s+");
            dart.show("photo " + photo(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                    p.length > 2 ? Integer.parseInt(p[2]) : 0));
        });
        table.put("album", (dart, args) -> {
            try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                while (row.moveToNext()) {
                    BitmapFactory.Options size = new BitmapFactory.Options();
                    size.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(row.getString(0), size);
                    dart.show("album " + row.getString(0) + " " + size.outWidth + "x" + size.outHeight);
                }
            }
        });
        table.put("flash", (dart, args) -> {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, !args.equals("none"));
            dart.show(args.equals("none") ? "the phone has no flash" : "the phone has a flash");
        });
    }

    /** The camera the app has open sees a QR code holding that text (one preview frame); false if none is open. */
    public static boolean sees(DartSide dart, String text) throws Exception {
        Camera camera = openCamera(dart);
        if (camera == null) {
            return false;
        }
        shadowOf(camera).invokePreviewCallback(frame(camera, text));
        dart.pump(0);
        return true;
    }

    /** The camera a scanner view of the app has open (the scanner keeps it in QRCodeView.mCamera), or null. */
    public static Camera openCamera(DartSide dart) throws ReflectiveOperationException {
        Field field = QRCodeView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera open = null;
        for (PlatformView view : dart.views()) {
            QRCodeView scanner = scanner(view.getView());
            if (scanner != null && field.get(scanner) != null) {
                open = (Camera) field.get(scanner);
            }
        }
        return open;
    }

    private static QRCodeView scanner(View view) {
        if (view instanceof QRCodeView) {
            return (QRCodeView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            QRCodeView found = scanner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** One NV21 preview frame (at the camera's preview size) of a QR code on white, in the middle. */
    private static byte[] frame(Camera camera, String text) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height * 3 / 4, height * 3 / 4,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128); // 色度平面：无色
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - left;
                int cy = y - top;
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    /**
     * A picture as the camera app saves it to DCIM/Camera: the sensor's pixels (width x height, the sky
     * blue, a red band along the top of the scene) and, when the phone was turned by that many degrees
     * clockwise, the EXIF orientation that turns them upright (the top band then lies along another side).
     */
    private static String photo(int width, int height, int degrees) throws IOException {
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.rgb(120, 170, 230));
        Canvas canvas = new Canvas(scene);
        canvas.rotate(-degrees, width / 2f, height / 2f);
        int across = degrees % 180 == 0 ? width : height;
        int down = degrees % 180 == 0 ? height : width;
        canvas.clipRect((width - across) / 2, (height - down) / 2, (width + across) / 2, (height - down) / 2 + down / 8);
        canvas.drawColor(Color.RED);
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_" + System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        int[] orientations = {ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270};
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientations[degrees / 90 % 4]));
        exif.saveAttributes();
        return file.getAbsolutePath();
    }
}
