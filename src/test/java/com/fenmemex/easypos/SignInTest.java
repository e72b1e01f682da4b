/*
 * Exercises the sign-in and sign-up screens against FirebaseAuth and the local AgentStore. Each
 * test signs out first and uses an email address made unique with System.nanoTime(), so runs start
 * with no current user and a fresh address. Helpers build the sign-in screen with typed
 * credentials, then follow its sign-up button into a prefilled SignUpActivity. After each click,
 * idle() is called before asserting, because the outcomes arrive asynchronously. Results are
 * checked on the auth user, on the activities' result codes and "Result" extras, on local agents,
 * and on the remote user node read with node().
 */
package com.fenmemex.easypos;

import static com.fenmemex.easypos.AgentActivityTest.idle;
import static com.fenmemex.easypos.AgentActivityTest.node;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmemex.easypos.model.AgentStore;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * A fixed address would already exist after a first account was created, sending sign-up down
     * the "already in use" path.
     */
    private final String email = "u" + System.nanoTime() + "@example.com";

    @Before
    public void signOut() {
        // The null-user assertions in the failure tests depend on starting each test signed out.
        auth.signOut();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Only fills in the fields; the caller decides which button to press.
     */
    private SignInActivity signIn(String password) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class, new Intent(app, SignInActivity.class)).setup().get();
        type(a, R.id.emailField, email);
        type(a, R.id.passwordField, password);
        return a;
    }

    // SignInActivity's sign-up button starts SignUpActivity prefilled with the typed email and password.
    private SignUpActivity signUp(SignInActivity in, String phone) {
        in.findViewById(R.id.signUpButton).performClick();
        // peek leaves the intent queued, so signUpThenSignIn can later take the same intent with
        // getNextStartedActivityForResult and deliver the result back to it.
        Intent intent = shadowOf(in).peekNextStartedActivityForResult().intent;
        SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        type(up, R.id.userNameField, "Ann");
        type(up, R.id.businessCodeField, "B1");
        type(up, R.id.contactNumberField, phone);
        return up;
    }

    @Test
    public void signUpThenSignIn() {
        SignInActivity in = signIn("secret1");
        SignUpActivity up = signUp(in, "0123");
        // This intent is needed as the request key when SignUp's result is fed back to the sign-in
        // screen.
        Intent upIntent = shadowOf(in).getNextStartedActivityForResult().intent;
        up.findViewById(R.id.signUpButton).performClick();
        idle();

        String uid = auth.getCurrentUser().getUid();
        assertEquals(email, auth.getCurrentUser().getEmail());
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        assertEquals("Signed up", shadowOf(up).getResultIntent().getStringExtra("Result"));
        // Sign-up stores the agent locally under the new uid with the typed user name.
        assertEquals("Ann", new AgentStore(app).findAgent(uid).getName());
        // The phone "0123" is stored as the number 123; the leading zero is lost when it is
        // parsed.
        assertEquals(123, node("pos/users/" + uid).getPhone());
        assertEquals("easyPOS", node("pos/users/" + uid).getGroup());
        // Passing SignUp's result on to the sign-in screen makes it finish and carry the same
        // "Signed up" Result.
        shadowOf(in).receiveResult(upIntent, Activity.RESULT_OK, shadowOf(up).getResultIntent());
        assertTrue(in.isFinishing());
        assertEquals("Signed up", shadowOf(in).getResultIntent().getStringExtra("Result"));

        auth.signOut();
        // Clearing the local agents means the later findAgent check can only pass if the sign-in
        // restores the agent record itself.
        new AgentStore(app).setAgents(new ArrayList<>());
        in = signIn("secret1");
        in.findViewById(R.id.loginButton).performClick();
        idle();
        assertEquals(uid, auth.getCurrentUser().getUid());
        assertTrue(in.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(in).getResultCode());
        assertEquals("Signed in", shadowOf(in).getResultIntent().getStringExtra("Result"));
        assertEquals("Ann", new AgentStore(app).findAgent(uid).getName());
    }

    @Test
    public void wrongPasswordAndReset() {
        // The account exists with the correct password, so only the typed "wrong" password makes
        // this sign-in fail.
        auth.createUserWithEmailAndPassword(email, "secret1");
        auth.signOut();
        SignInActivity in = signIn("wrong");
        in.findViewById(R.id.loginButton).performClick();
        idle();
        assertNull(auth.getCurrentUser());
        assertFalse(in.isFinishing());
        // After a failure the login button is enabled again, and the auth error text is shown in a
        // dialog.
        assertTrue(in.findViewById(R.id.loginButton).isEnabled());
        assertEquals("The password is invalid or the user does not have a password.", message(ShadowDialog.getLatestDialog()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(in).getResultCode());
        // The result is set to CANCELED with "Sign in failed" while the screen stays open.
        assertEquals("Sign in failed", shadowOf(in).getResultIntent().getStringExtra("Result"));

        // The email field still holds a registered address, so the reset mail succeeds.
        in.findViewById(R.id.resetPassButton).performClick();
        idle();
        assertEquals("Password reset mail sent", ShadowToast.getTextOfLatestToast());
        // Prefixing "x" gives an address with no account, so the reset fails.
        type(in, R.id.emailField, "x" + email);
        in.findViewById(R.id.resetPassButton).performClick();
        idle();
        assertEquals("Password reset failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpRejectsZeroPhoneAndTakenEmail() {
        auth.createUserWithEmailAndPassword(email, "secret1");
        auth.signOut();
        // "000" is a zero phone number, which validation rejects with a field error before auth is
        // contacted, so no dialog appears.
        SignUpActivity up = signUp(signIn("other1"), "000");
        up.findViewById(R.id.signUpButton).performClick();
        idle();
        assertEquals("Enter a valid phone number", ((EditText) up.findViewById(R.id.contactNumberField)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // "5" passes validation, but the email was registered at the start of this test, so auth
        // refuses it and the screen stays open with CANCELED and "Sign up failed".
        type(up, R.id.contactNumberField, "5");
        up.findViewById(R.id.signUpButton).performClick();
        idle();
        assertNull(auth.getCurrentUser());
        assertFalse(up.isFinishing());
        assertTrue(up.findViewById(R.id.signUpButton).isEnabled());
        assertEquals("The email address is already in use by another account.", message(ShadowDialog.getLatestDialog()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
        assertEquals("Sign up failed", shadowOf(up).getResultIntent().getStringExtra("Result"));
    }
}
