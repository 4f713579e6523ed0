package calvivo.com.student.homework;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Date;
import java.util.List;

import calvivo.com.student.R;
import schoolserver.SchoolServer;

import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.SchoolServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the homework and remark tests share: dated store rows, and screens driven until they show a state. */
class Ui {

    /** Puts today's and yesterday's dates into the store rows written with TODAY and YESTERDAY. */
    static void dated(SchoolServer server) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // 86400000 ms is 24 × 60 × 60 × 1000, so yesterday is exactly one day before now.
        String today = day.format(new Date()), yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
        for (String key : new String[]{"homework", "replies", "comments"}) {
            JSONArray rows = server.array(key);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Every row of these three arrays needs a createTime, since getString throws when
                // it is missing. Rows without placeholders keep their value.
                row.put("createTime", row.getString("createTime").replace("YESTERDAY", yesterday).replace("TODAY", today));
            }
        }
    }

    /** The texts of one view in each shown row. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows laid out on screen are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** A JPEG picture of one colour, as a camera or the gallery holds it. */
    static File picture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // A small 40 × 30 bitmap is enough for a picture that decodes and has a known colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Gives the device's picture store (MediaStore's images) these files. */
    static void deviceImages(File... files) {
        // Static, because Robolectric creates the provider itself. It must be set before the
        // provider is registered.
        DeviceImages.files = files;
        // "media" is MediaStore's authority, so the app's image queries reach this provider.
        Robolectric.setupContentProvider(DeviceImages.class, "media");
    }

    public static class DeviceImages extends ContentProvider {
        static File[] files;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Fills columns by position, id then the path twice. It assumes the projection asks
            // for three columns in that order, and it ignores the selection and sort order. Ids
            // start at 1.
            for (int i = 0; i < files.length; i++) cursor.addRow(new Object[]{i + 1, files[i].getPath(), files[i].getPath()});
            return cursor;
        }

        // Nothing else is asked of it.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The dialog fragment with that tag, once it shows. */
    static DialogFragment dialog(AppCompatActivity activity, String tag) throws InterruptedException {
        FragmentManager fragments = activity.getSupportFragmentManager();
        until(activity, () -> fragments.findFragmentByTag(tag) != null);
        return (DialogFragment) fragments.findFragmentByTag(tag);
    }

    /** Taps the reply screen's add tile and then a button of the picture source pop-up. */
    static void addPicture(AppCompatActivity reply, int button) throws InterruptedException {
        GridView tiles = reply.findViewById(R.id.gridView);
        // The add tile is always the grid's last item.
        shadowOf(tiles).performItemClick(tiles.getAdapter().getCount() - 1);
        dialog(reply, "MediaPopupDialog").getDialog().findViewById(button).performClick();
    }

    /** Picks the gallery's pictures at these positions in the in-app gallery and confirms. */
    static void pickInGallery(AppCompatActivity reply, int... positions) throws InterruptedException {
        addPicture(reply, R.id.btn_album);
        Dialog gallery = dialog(reply, "GalleryDialog").getDialog();
        GridView grid = gallery.findViewById(R.id.gridView);
        // Waits until every device picture has a tile, so the positions below exist.
        until(reply, () -> grid.getChildCount() == DeviceImages.files.length);
        for (int position : positions) grid.getChildAt(position).findViewById(R.id.frameLayout).performClick();
        gallery.findViewById(R.id.imagebutton_submit).performClick();
    }

    /** Takes a photo: the camera app writes the picture through the URI it was given and answers OK. */
    static void takePhoto(AppCompatActivity reply, int color) throws Exception {
        addPicture(reply, R.id.btn_camera);
        // This is the intent to pair with receiveResult, and it is taken off the started queue.
        Intent camera = shadowOf(reply).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = picture(new File(reply.getCacheDir(), "shot.jpg"), color);
        // The picture is written through the URI the app passed in EXTRA_OUTPUT, as a camera app
        // would.
        try (OutputStream out = reply.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // The answer intent is empty, so the app must read the photo from its own output URI.
        shadowOf(reply).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** Opens the course filter, picks the row with that text and hands the result back as the system does. */
    static void filter(Activity host, String row) throws Exception {
        host.findViewById(R.id.rightItem).performClick();
        // Peeked before next starts the filter, so the request can be paired with the result
        // below.
        Intent request = shadowOf(host).peekNextStartedActivity();
        Activity filter = next(host);
        ListView rows = filter.findViewById(R.id.listView);
        until(filter, () -> rows.getChildCount() > 0);
        // "全部" first, then each subject and each class once (in no fixed order).
        List<String> names = texts(rows, R.id.textView_name);
        assertEquals("全部", names.get(0));
        // Together with the size check, the set comparison means each name appears once.
        assertEquals(Set.of("全部", "钢琴--初级(陈老师)", "美术一班", "美术二班"), new HashSet<>(names));
        assertEquals(4, names.size());
        shadowOf(rows).performItemClick(names.indexOf(row));
        // The result goes through a parcel, as the system hands it over.
        Parcel parcel = Parcel.obtain();
        // The parcel round trip drops anything that would not survive the system's hand-over.
        shadowOf(filter).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        shadowOf(host).receiveResult(request, shadowOf(filter).getResultCode(), Intent.CREATOR.createFromParcel(parcel));
    }

    /** The images of a row (or of an image grid) that show a picture. */
    static int shownImages(View row) {
        // Accepts either a list row holding a grid or the grid itself.
        GridView grid = row instanceof GridView ? (GridView) row : row.findViewById(R.id.gridView);
        int shown = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.imageView);
            // A tile counts only when it is visible and has a drawable, so a tile still loading
            // does not count.
            if (image.getVisibility() == View.VISIBLE && image.getDrawable() != null) shown++;
        }
        return shown;
    }
}
