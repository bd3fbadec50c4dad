/*
 * Runs ProfilActivity and the member card it opens against the backend after a member login, and
 * tells pictures apart only by their bitmap size: the seed pictures come as 240 x 160, while the
 * test's upload is 36 x 24. picture reads an ImageView's drawable, and waitForPicture polls it
 * until the wanted size appears, so a placeholder or a picture still loading only keeps the wait
 * going. The second test answers the image chooser twice, first with bytes that decode to nothing
 * and then with a real PNG. It then follows the new picture through the profile reload into a
 * freshly opened profile and card.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.lukasz.knz.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;

/** The member's profile, a new picture, and the member card. */
public class ProfileTest extends AppTestBase {

    /** Width x height of the picture that arrived in the view, or "none". */
    private static String picture(Activity screen, int view) {
        Drawable drawable = ((ImageView) screen.findViewById(view)).getDrawable();
        // A null drawable also fails instanceof, so an empty view gives "none" as well.
        if (!(drawable instanceof BitmapDrawable)) return "none";
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static void waitForPicture(Activity screen, int view, String size) {
        // The whole string is compared, so the wait goes on past any other bitmap size that is
        // shown meanwhile.
        waitUntil(() -> picture(screen, view).equals(size));
    }

    @Test
    public void profileAndMemberCardShowTheMember() {
        loginAsMember();
        ProfilActivity profile = start(ProfilActivity.class);
        waitForText(profile, "Thomas Berger");
        // Despite its id, textViewFullDate is expected to carry the member's function title.
        assertEquals("Präsident", ((TextView) profile.findViewById(R.id.textViewFullDate)).getText().toString());
        // The backend draws every seed picture 240 x 160; the placeholder is smaller.
        waitForPicture(profile, R.id.imageViewProfile, "240x160");
        waitForPicture(profile, R.id.imageViewProfileHeader, "240x160");

        profile.findViewById(R.id.buttonMitgliedsausweis).performClick();
        Activity card = next(profile);
        waitForText(card, "Thomas Berger");
        waitForPicture(card, R.id.imageViewProfile, "240x160");
        // wallet_barcode.php draws the member number as bars 120 high.
        waitUntil(() -> picture(card, R.id.imageViewBarcode).endsWith("x120"));
    }

    @Test
    public void aNewPictureIsUploadedAndLoadedAfterwards() {
        loginAsMember();
        ProfilActivity profile = start(ProfilActivity.class);
        waitForPicture(profile, R.id.imageViewProfile, "240x160");

        profile.findViewById(R.id.imageViewProfile).performClick();
        // Clicking the picture must start an activity for a result, and its intent is kept so that
        // both answers below go to that same request.
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());

        // A pick that is no picture (the decoder gives nothing) is left as it is.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri text = Uri.parse("content://media/external/file/3");
        shadowOf(profile.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("kein Bild".getBytes()));
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(text));
        settle();
        // After the pick that decodes to nothing, the progress bar must be hidden.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.progressBar).getVisibility());
        ShadowBitmapFactory.setAllowInvalidImageData(true);

        // The back camera's sensor is turned by 90 degrees; the upright picture stays upright.
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        backCamera.orientation = 90;
        // If the picture were turned by the sensor's 90 degrees, width and height would swap and
        // the 36x24 waits below would never end.
        ShadowCamera.addCameraInfo(0, backCamera);
        Bitmap chosen = Bitmap.createBitmap(36, 24, Bitmap.Config.ARGB_8888);
        chosen.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        chosen.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // A supplier hands out a new stream each time the uri is opened, so the picture can be
        // read from the start more than once.
        shadowOf(profile.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));

        // The profile reloads itself from profile_detail_get after the upload.
        waitUntil(() -> ProfilActivity.DataArray != null && !"berger.jpg".equals(ProfilActivity.DataArray.optString("foto")));
        assertNotEquals("", ProfilActivity.DataArray.optString("foto"));

        ProfilActivity reopened = start(ProfilActivity.class);
        // A fresh screen must load the uploaded bytes, which are recognised by their 36x24 size
        // instead of the backend's 240x160.
        waitForPicture(reopened, R.id.imageViewProfile, "36x24");
        reopened.findViewById(R.id.buttonMitgliedsausweis).performClick();
        Activity card = next(reopened);
        waitForPicture(card, R.id.imageViewProfile, "36x24");
    }
}
