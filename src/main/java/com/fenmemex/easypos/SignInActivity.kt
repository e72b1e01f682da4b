/*
 * Signs a user in with Firebase email and password, confirms a matching agent record under
 * pos/users/<uid> in the Realtime Database, stores it locally and returns a message in the
 * "Result" extra. resultIntent is created in onCreate, and every exit path (Back, a finished
 * sign-up, login success or failure) writes into it before setResult, so those paths need onCreate
 * to have run. Login runs auth, then a single-value read, then the AgentStore save and preference
 * flags, then RESULT_OK and finish. A failure at any stage re-enables the login button so the user
 * can retry. Sign-up is handed to SignUpActivity with request code 11, and its RESULT_OK also
 * finishes this screen with a success message.
 */
package com.fenmemex.easypos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.fenmemex.easypos.model.Agent
import com.fenmemex.easypos.model.AgentStore
import com.fenmemex.easypos.model.CommonMethods

class SignInActivity : AppCompatActivity() {

    private var signInFlag = false
    /**
     * One result carrier shared by all exit paths; lateinit, so it must be assigned in onCreate
     * first.
     */
    private lateinit var resultIntent : Intent

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        val result = getString(R.string.signin_failed)
        // Back always reports RESULT_CANCELED with signin_failed, including the Up arrow, which
        // routes here through onOptionsItemSelected.
        resultIntent.putExtra("Result", result)
        setResult(Activity.RESULT_CANCELED, resultIntent)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 11 matches the request code in onSignUpClick; a cancelled sign-up leaves this screen
        // open.
        if(requestCode == 11 && resultCode == Activity.RESULT_OK) {
            val result = getString(R.string.signup_success)
            resultIntent.putExtra("Result", result)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }


    /**
     * Taken from the signed-in Firebase user and later compared with the userId in the agent
     * record.
     */
    private var userId: String? = null
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var hostContext: Context
    private lateinit var emailField: EditText
    private lateinit var passwordField: EditText
    private lateinit var preferences: SharedPreferences
    private lateinit var agentStore: AgentStore


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this@SignInActivity.resultIntent=Intent()


        hostContext = this
        // Get Firebase auth instance
        firebaseAuth = FirebaseAuth.getInstance()
        // set variables
        emailField = findViewById(R.id.emailField)
        passwordField = findViewById(R.id.passwordField)
        // Later receives the PROFILE_ENABLED and VISIBLE_ENABLED flags from a successful login.
        preferences = PreferenceManager.getDefaultSharedPreferences(hostContext)
        val buttonSignUp = findViewById<Button>(R.id.signUpButton)
        buttonSignUp.setOnClickListener { view -> onSignUpClick(view) }
        val buttonLogin = findViewById<Button>(R.id.loginButton)
        // The button itself is passed so the login callbacks can disable and re-enable it.
        buttonLogin.setOnClickListener { view -> onLoginClick(buttonLogin, view)
        }
        val resetPassButton = findViewById<Button>(R.id.resetPassButton)
        resetPassButton.setOnClickListener { view -> onResetPasswordClick(view) }
        val developerButton = findViewById<Button>(R.id.developerButton)
        developerButton.setOnClickListener { view -> onDeveloperClick(view) }
    }

    /**
     * @param view button click event
     */
    private fun onSignUpClick(view: View) {
        // launch sign up activity
        val intent = Intent(hostContext, SignUpActivity::class.java)
        // Pre-fills SignUpActivity with the fields exactly as typed, untrimmed.
        intent.putExtra(CommonMethods.USER_NAME, emailField.text.toString())
        intent.putExtra(CommonMethods.PASSWORD, passwordField.text.toString())
        startActivityForResult(intent, 11)
    }

    /**
     * @param button the login button
     * @param view   button click event
     */
    private fun onLoginClick(button: Button, view: View) {
        // Disabled to block repeat submissions while a request is pending; each failure branch
        // re-enables it, while success finishes the activity.
        button.isEnabled = false
        val email = emailField.text.toString()
        val password = passwordField.text.toString()

        // The trim lambda strips leading and trailing characters up to a space, so "   " counts as
        // empty and shows the hint as an error.
        if (email.trim { it <= ' ' }.isEmpty()) {
            emailField.error = getString(R.string.user_name_hint)
            button.isEnabled = true
        } else if (password.trim { it <= ' ' }.isEmpty()) {
            passwordField.error = getString(R.string.password_hint)
            button.isEnabled = true
        } else {
            // attempt login
            firebaseAuth.signInWithEmailAndPassword(
                    email.trim { it <= ' ' },
                    password.trim { it <= ' ' }).addOnCompleteListener(this, OnCompleteListener { task ->
                if (task.isSuccessful) {
                    if (firebaseAuth.currentUser != null) {
                        userId = firebaseAuth.currentUser!!.uid
                    }
                    // login success
                    val database = FirebaseDatabase.getInstance()
                    val myRef = database.reference
                    preferences = PreferenceManager.getDefaultSharedPreferences(hostContext)
                    // Created only on this success path, the only place that uses it.
                    agentStore = AgentStore(hostContext)
                    // The listener fires once with the current value under pos/users/<uid>, so
                    // a retry adds no second one. It uses userId from the signed-in user.
                    myRef.child("pos").child("users").child(userId!!).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            // an error occurred or operation not permitted
                            signInFailed()
                        }

                        // Shows error_database and enables the button again, so the user can retry.
                        private fun signInFailed() {
                            Toast.makeText(hostContext, R.string.error_database, Toast.LENGTH_SHORT).show()
                            button.isEnabled = true
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // Any exception while mapping, checking or saving the agent ends in
                            // the same failure toast instead of escaping the callback.
                            try {
                                // A snapshot that is missing, fails to map to Agent, or carries
                                // another userId fails the sign-in, as an error does.
                                if (!dataSnapshot.exists()) {
                                    signInFailed()
                                    return
                                }
                                val agent = dataSnapshot.getValue<Agent>(Agent::class.java)
                                if (agent == null || agent.userId != userId) {
                                    signInFailed()
                                    return
                                }
                                // Saves only when the store does not already hold the agent, so
                                // repeat logins add no duplicate.
                                if (!agentStore.contains(agent)) {
                                    agentStore.save(agent)
                                }
                                // set preference to profile status
                                preferences.edit().putBoolean(CommonMethods.PROFILE_ENABLED, agent.status).apply()
                                preferences.edit().putBoolean(CommonMethods.VISIBLE_ENABLED, agent.visible).apply()
                                val result = getString(R.string.signin_sucess)
                                resultIntent.putExtra("Result", result)
                                setResult(Activity.RESULT_OK, resultIntent)
                                finish()
                            } catch (e: Exception) {
                                signInFailed()
                            }

                        }
                    })
                } else {
                    // login failed
                    val dialogBuilder = AlertDialog.Builder(this)
                    // The auth failure's message is shown as-is in an OK-only dialog.
                    dialogBuilder.setMessage(task.exception!!.message)
                    dialogBuilder.setTitle(R.string.login_error_title)
                    dialogBuilder.setPositiveButton(android.R.string.ok, null)
                    val dialog = dialogBuilder.create()
                    dialog.show()
                    val result = getString(R.string.signin_failed)
                    resultIntent.putExtra("Result", result)
                    // Sets a cancelled result but keeps the screen open for a retry; a later Back
                    // reports failure again.
                    setResult(Activity.RESULT_CANCELED, resultIntent)
                    button.isEnabled = true
                }
            })
        }
    }

    /**
     * @param view button click event
     */
    private fun onResetPasswordClick(view: View) {
        val email = emailField.text.toString()
        if (email.trim { it <= ' ' }.isEmpty()) {
            emailField.error = getString(R.string.user_name_hint)
        } else {
            // The trimmed address is sent; the outcome only shows a toast and leaves the result
            // untouched.
            firebaseAuth.sendPasswordResetEmail(email.trim { it <= ' ' }).addOnCompleteListener { task ->
                Toast.makeText(this@SignInActivity,
                        if (task.isSuccessful)
                            R.string.reset_user_success
                        else
                            R.string.reset_user_failed,
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * @param view button click event
     */
    private fun onDeveloperClick(view: View) {
        // launch developer support activity
        val intent = Intent(hostContext, SupportActivity::class.java)
        // Sends the four-character string "null" as USER_ID, not a Kotlin null.
        intent.putExtra(CommonMethods.USER_ID, "null")
        // Started without a result, so nothing from the support screen comes back here.
        startActivity(intent)
    }
}
