/*
 * Exercises the profile screen under Robolectric against the Firebase Auth, Realtime Database and
 * Storage the test environment serves. Each test starts from a fresh user with a unique email,
 * whose agent is saved in the local store and under pos/users. After acting on the screen, tests
 * check the local store, the pos/users and pos/online nodes, and the Result text of the result
 * intent. The node helper reads one path with a single-value listener and then idles the main
 * looper, so it only returns a value when the callback is delivered on that looper.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.fenmemex.easypos.model.Agent;
import com.fenmemex.easypos.model.AgentStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AgentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * nanoTime keeps each test's email distinct so account creation does not collide.
     */
    private final String email = "a" + System.nanoTime() + "@example.com";
    private String uid;

    /**
     * Runs everything queued on the main looper; the tests wait for database callbacks and screen
     * work this way.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Agent node(String path) {
        // A one-element array lets the anonymous listener hand the value back; it stays null when
        // the node is absent or no callback ran during idle.
        Agent[] out = new Agent[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(Agent.class); }
            public void onCancelled(DatabaseError e) { }
        });
        idle();
        return out[0];
    }

    // A signed-in user whose agent is stored locally and in pos/users, as SignUpActivity leaves them.
    @Before
    public void signedUp() {
        // The task is not awaited; the next line relies on the new user being current at once.
        auth.createUserWithEmailAndPassword(email, "secret1");
        uid = auth.getCurrentUser().getUid();
        Agent agent = new Agent(uid);
        agent.setName("Ann");
        agent.setMail(email);
        agent.setPhone(123);
        agent.setBusinessCode("B1");
        agent.setGroup("easyPOS");
        // Saved the same way the screen later reads it back, by uid through findAgent.
        new AgentStore(app).save(agent);
        FirebaseDatabase.getInstance().getReference().child("pos/users/" + uid).setValue(agent);
    }

    private AgentActivity open() {
        return Robolectric.buildActivity(AgentActivity.class, new Intent(app, AgentActivity.class)).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String result(Activity a) {
        // The screen must be finishing with RESULT_OK, and the Result extra returned is the text
        // MainActivity shows as a toast.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("Result");
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void editAndSaveProfile() {
        AgentActivity a = open();
        // Fields open filled from the stored agent, the phone as plain digits.
        assertEquals("Ann", ((EditText) a.findViewById(R.id.userNameField)).getText().toString());
        assertEquals("123", ((EditText) a.findViewById(R.id.contactNumberField)).getText().toString());
        type(a, R.id.userNameField, "Bea");
        // This field holds the business code, as the stored check below shows.
        type(a, R.id.taxiNumberField, "B9");
        type(a, R.id.contactNumberField, "456");
        a.findViewById(R.id.fab).performClick();
        idle();
        assertEquals("Profile updated", result(a));
        Agent stored = new AgentStore(app).findAgent(uid);
        assertEquals("Bea", stored.getName());
        assertEquals("B9", stored.getBusinessCode());
        Agent remote = node("pos/users/" + uid);
        assertEquals("Bea", remote.getName());
        assertEquals(456, remote.getPhone());
        assertEquals(email, remote.getMail());
        // Saving while the switch is off writes no pos/online node.
        assertNull(node("pos/online/" + uid));
    }

    @Test
    public void saveRejectsMissingNameAndBadPhone() {
        AgentActivity a = open();
        // "12x" yields the phone toast; with "0" the screen answers with the name toast instead.
        type(a, R.id.contactNumberField, "12x");
        a.findViewById(R.id.fab).performClick();
        assertEquals("Enter a valid phone number", ShadowToast.getTextOfLatestToast());
        type(a, R.id.contactNumberField, "0");
        a.findViewById(R.id.fab).performClick();
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        idle();
        // Neither rejected save reached the database, so pos/users still holds phone 123.
        assertEquals(123, node("pos/users/" + uid).getPhone());
    }

    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    @Test
    public void cameraThenGalleryPhotoUploadedOnSave() throws Exception {
        AgentActivity a = open();
        a.findViewById(R.id.image).performClick();
        // The click only requests a permission; no dialog is shown yet.
        assertNull(ShadowDialog.getLatestDialog());
        // The source dialog opens once the system grants the requested permission.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        // A grant result of 0 equals PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        // Position 0 is the camera source.
        dialog().getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap thumb = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera hands back its thumbnail in the data extra, and the screen shows that same
        // bitmap object.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumb));
        assertSame(thumb, shown(a));

        File png = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With both permissions granted beforehand, the next click shows the source dialog
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.image).performClick();
        // Position 1 is the gallery, started through a chooser.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // An 800 x 600 picture is shown at 400 x 300, half on each side.
        assertEquals(400, shown(a).getWidth());
        assertEquals(300, shown(a).getHeight());
        // A picked file that is no image keeps the photo shown.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(app.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        a.findViewById(R.id.image).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(400, shown(a).getWidth());

        a.findViewById(R.id.fab).performClick();
        idle();
        // The upload is expected as a file under java.io.tmpdir, named by uid inside driverImages,
        // and its file URI becomes the image URL both locally and under pos/users.
        File uploaded = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/driverImages/" + uid + ".png");
        assertTrue(uploaded.length() > 0);
        assertEquals(Uri.fromFile(uploaded).toString(), new AgentStore(app).findAgent(uid).getImageUrl());
        assertEquals(Uri.fromFile(uploaded).toString(), node("pos/users/" + uid).getImageUrl());
    }

    @Test
    public void switchOnlineThenOffline() {
        AgentActivity a = open();
        // Toggling the switch saves and closes at once; going online copies the agent under
        // pos/online.
        a.findViewById(R.id.switchLocation).performClick();
        idle();
        assertEquals("Profile updated", result(a));
        assertEquals("Ann", node("pos/online/" + uid).getName());

        a = open();
        Switch location = a.findViewById(R.id.switchLocation);
        // Reopening shows the switch as Online, read back from the saved state.
        assertEquals("Online", location.getText().toString());
        location.performClick();
        idle();
        assertEquals("Profile updated", result(a));
        assertNull(node("pos/online/" + uid));
        // Going offline removes the online node and stores visible as false.
        assertFalse(new AgentStore(app).findAgent(uid).getVisible());
    }

    @Test
    public void signOut() {
        // Seeds an online node so sign-out has one to remove.
        FirebaseDatabase.getInstance().getReference().child("pos/online/" + uid).setValue(new Agent(uid));
        AgentActivity a = open();
        a.findViewById(R.id.signOutButton).performClick();
        // The negative button cancels: the user, the screen and the online node all remain.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        assertEquals(uid, auth.getCurrentUser().getUid());
        assertNotNull(node("pos/online/" + uid));

        a.findViewById(R.id.signOutButton).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Signed out", result(a));
        assertNull(auth.getCurrentUser());
        // Sign-out also drops the local agent and the online node.
        assertNull(new AgentStore(app).findAgent(uid));
        assertNull(node("pos/online/" + uid));
    }

    @Test
    public void deleteAccountAfterPassword() {
        AgentActivity a = open();
        a.findViewById(R.id.deleteButton).performClick();
        ((EditText) dialog().findViewById(R.id.editTextKeyInput)).setText("wrong");
        // A wrong password leaves the account and the screen as they were.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        assertEquals(uid, auth.getCurrentUser().getUid());

        a.findViewById(R.id.deleteButton).performClick();
        ((EditText) dialog().findViewById(R.id.editTextKeyInput)).setText("secret1");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deletion also returns Profile updated as its result, with a separate toast naming the
        // deletion.
        assertEquals("Profile updated", result(a));
        assertEquals("All user data deleted", ShadowToast.getTextOfLatestToast());
        assertNull(auth.getCurrentUser());
        // Signing in again with the old password fails, so the account itself is gone.
        assertFalse(auth.signInWithEmailAndPassword(email, "secret1").isSuccessful());
        assertNull(new AgentStore(app).findAgent(uid));
        assertNull(node("pos/users/" + uid));
    }
}
