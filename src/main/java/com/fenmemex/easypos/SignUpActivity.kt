/*
 * Runs a sign-up form that creates a Firebase email/password account and then stores an Agent
 * profile for it, reporting the outcome to the caller through a shared result intent. onCreate
 * fills the form, attemptSignUp validates it and starts account creation, and onSignUpComplete
 * builds the Agent, saves it to preferences, AgentStore and the pos database nodes.
 * onDatabaseSaved then finishes with RESULT_OK once the users write succeeds. Each exit path,
 * including back navigation and a successful sign-in through SignInActivity, puts a "Result"
 * string into resultIntent before calling setResult.
 */
package com.fenmemex.easypos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.fenmemex.easypos.model.Agent
import com.fenmemex.easypos.model.AgentStore
import com.fenmemex.easypos.model.CommonMethods

import java.util.Calendar
import java.util.Locale

class SignUpActivity : AppCompatActivity() {

    /**
     * Each CountryCodes entry is split on commas, and fields[1] is compared with the SIM country
     * ISO code, which is upper-cased first. Only upper-case entries can therefore match. The first
     * match returns "+" plus fields[0], for example an entry "44,GB" with SIM code "gb" gives
     * "+44". If nothing matches, the result is an empty string.
     */
    private fun detectCountryCode(): String {
        val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val countryCode = telephonyManager.simCountryIso.uppercase(Locale.US)
        val countryCodeValue = resources.getStringArray(R.array.CountryCodes)
        var dialCode = ""
        for (i in countryCodeValue.indices) {
            // Every entry needs at least two comma-separated fields, or fields[1] throws.
            val fields = countryCodeValue[i].split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (fields[1].trim { it <= ' ' } == countryCode.trim { it <= ' ' }) {
                dialCode = "+" + fields[0]
                break
            }
        }
        return dialCode
    }

    /**
     * Created in onCreate and reused by every result path, each of which overwrites its "Result"
     * extra before calling setResult.
     */
    private var resultIntent: Intent? = null

    private var extras: Bundle? = null

    private var context: Context? = null

    private lateinit var firebaseAuth:FirebaseAuth
    private lateinit var database:DatabaseReference



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        resultIntent = Intent()
        context = this
        // The launching intent must carry extras, because the email and password prefill below
        // dereferences them with !!.
        extras = intent.extras
        firebaseAuth = FirebaseAuth.getInstance()
        database = FirebaseDatabase.getInstance().reference


        val adapter = ArrayAdapter.createFromResource(this,
                R.array.type_array, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        findViewById<Spinner>(R.id.taxiTypeSpinner).adapter = adapter
        // The selected position, not its label, later becomes agent.type.
        findViewById<Spinner>(R.id.taxiTypeSpinner).setSelection(0)
        findViewById<EditText>(R.id.emailField).setText(extras!!.getString(CommonMethods.USER_NAME, ""))
        findViewById<EditText>(R.id.passwordField).setText(extras!!.getString(CommonMethods.PASSWORD, ""))
        // The dial code is only a prefill; whatever the field holds at sign-up time is stored as
        // agent.areaCode.
        findViewById<EditText>(R.id.areaCodeField).setText(detectCountryCode())

        findViewById<Button>(R.id.signInButton).setOnClickListener { view -> openSignIn(view) }
        findViewById<Button>(R.id.signUpButton).setOnClickListener { view -> attemptSignUp(view) }
        findViewById<Switch>(R.id.switchLocation).setOnClickListener { view -> onLocationSwitched(view) }

    }





        /**
         * Request code 12 is the one onActivityResult checks for before finishing this activity as
         * a success.
         */
        private fun openSignIn(view:View)
        {
            val intent = Intent(context,SignInActivity::class.java)
            startActivityForResult(intent, 12)
        }



    /**
     * The button is disabled first so repeated taps cannot start a second account creation. Every
     * early return re-enables it. Only the first failing check marks its field.
     */
    private fun attemptSignUp(view: View) {
        val signUpButton = findViewById<Button>(R.id.signUpButton)
        signUpButton.isEnabled = false
        val userName = findViewById<EditText>(R.id.userNameField).text.toString()
        val businessCode = findViewById<EditText>(R.id.businessCodeField).text.toString()
        val phone: Long
        try {
            // A blank or non-numeric number makes toLong throw, so it ends up in the catch. "0"
            // parses and is rejected further down.
            phone = findViewById<EditText>(R.id.contactNumberField).text.toString().toLong()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.phone_error2, Toast.LENGTH_SHORT).show()
            findViewById<EditText>(R.id.contactNumberField).error = getString(R.string.phone_error2)
            signUpButton.isEnabled = true
            return
        }

        // Email and password are trimmed, but name and business code are not, so a name of spaces
        // passes its isEmpty check.
        val password = findViewById<EditText>(R.id.passwordField).text.toString().trim { it <= ' ' }
        val email = findViewById<EditText>(R.id.emailField).text.toString().trim { it <= ' ' }
        if (email.isEmpty()) {
            findViewById<EditText>(R.id.emailField).error = getString(R.string.user_name_hint)
            signUpButton.isEnabled = true
            return
        }
        if (password.isEmpty()) {
            findViewById<EditText>(R.id.passwordField).error = getString(R.string.password_hint)
            signUpButton.isEnabled = true
            return
        }
        if (userName.isEmpty()) {
            findViewById<EditText>(R.id.userNameField).error = getString(R.string.name_error)
            signUpButton.isEnabled = true
            return
        }

        if (businessCode.isEmpty()) {
            findViewById<EditText>(R.id.businessCodeField).error = getString(R.string.name_error)
            signUpButton.isEnabled = true
            return
        }

        // Rejects a number that parsed but is zero, for example "000".
        if (phone == 0L) {
            findViewById<EditText>(R.id.contactNumberField).error = getString(R.string.phone_error2)
            signUpButton.isEnabled = true
            return
        }

        // Create the account
        firebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this) { task -> onSignUpComplete(userName, businessCode, phone, task) }

    }

    /**
     * Runs on the main thread once Firebase finishes creating the account. On success it assembles
     * the Agent from the arguments and the current form state, then writes it locally and
     * remotely. On failure it shows the exception message and marks the result cancelled without
     * finishing, so the user can retry.
     */
    private fun onSignUpComplete(name: String, businessCode: String, phone: Long, task: Task<AuthResult>) {
        var result: String
        if (task.isSuccessful) {
            // Stays empty if no current user is available, and that empty id is then used for the
            // Agent and the database paths.
            var id = ""
            val user = firebaseAuth.currentUser
            if (user != null) {
                id = user.uid

                val builder = UserProfileChangeRequest.Builder()
                builder.setDisplayName(name)
                val profileUpdates = builder.build()
                // The display-name update is not awaited, and its outcome does not affect the
                // database writes that follow.
                user.updateProfile(profileUpdates)
            }

            val agent = Agent(id)
            agent.name = name

            val spinner = findViewById<Spinner>(R.id.taxiGroupSpinner)
            val taxiGroup = spinner.selectedItem.toString()
            agent.group = taxiGroup
            val taxiType:Int = findViewById<Spinner>(R.id.taxiTypeSpinner).selectedItemPosition
            agent.type = taxiType

            agent.status = true

            // The two timestamps come from separate Calendar calls, so they can differ by a few
            // milliseconds.
            agent.created = Calendar.getInstance().timeInMillis
            agent.modified = Calendar.getInstance().timeInMillis
            agent.businessCode = businessCode
            agent.imageUrl = "url"
            agent.mail  = findViewById<EditText>(R.id.emailField).text.toString()
            agent.phone = phone
            agent.visible = findViewById<Switch>(R.id.switchLocation).isChecked
            agent.busy = false
            agent.areaCode = findViewById<EditText>(R.id.areaCodeField).text.toString()



            val preferences = PreferenceManager.getDefaultSharedPreferences(this@SignUpActivity)
            // status is always true at this point. visible mirrors the location switch.
            preferences.edit().putBoolean(CommonMethods.PROFILE_ENABLED, agent.status).apply()
            preferences.edit().putBoolean(CommonMethods.VISIBLE_ENABLED, agent.visible).apply()
            val store = AgentStore(this)

            // Saves only when the store does not already hold this agent.
            if (!store.contains(agent))
                store.save(agent)

            var reference:DatabaseReference

            try {
                // The online node is written only for visible agents and has no completion
                // listener. Only the users write below decides whether the activity finishes.
                if (agent.visible) {
                    reference = database.child("pos").child("online").child(id).ref
                    reference.setValue(agent)
                }
                reference = database.child("pos").child("users").child(id).ref
                reference.setValue(agent) { error, databaseReference -> onDatabaseSaved(error, databaseReference) }
                // The button is not re-enabled here. A successful users write finishes the
                // activity; a failed one shows error_database and re-enables the button.
                return
            } catch (e: Exception) {
                // Reached only if building a reference or starting a write throws. It then falls
                // through to re-enable the button below.
                Toast.makeText(this@SignUpActivity, R.string.error_database, Toast.LENGTH_SHORT).show()
            }
        } else {
            // task.exception is dereferenced with !!, so an unsuccessful task is expected to carry
            // an exception.
            val builder = AlertDialog.Builder(this)
            val e = task.exception
            builder.setMessage(e!!.message)
            builder.setTitle(R.string.signup_error_title)
            builder.setPositiveButton(android.R.string.ok, null)
            val dialog = builder.create()
            dialog.show()
            result = getString(R.string.signup_failed)
            resultIntent!!.putExtra("Result", result)
            setResult(Activity.RESULT_CANCELED, resultIntent)

        }

        // Reached after an auth failure or the catch branch, never after the users write starts,
        // because that path returns early.
        findViewById<Button>(R.id.signUpButton).isEnabled = true
    }

    /**
     * Callback for the users write. A null error means the write succeeded: it sets RESULT_OK with
     * signup_sucess and finishes. Otherwise it re-enables the button and shows error_database.
     */
    private fun onDatabaseSaved(error:DatabaseError?, ref: DatabaseReference) = if (error == null) {
            val result = getString(R.string.signup_sucess)
            resultIntent!!.putExtra("Result", result)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else {
            findViewById<Button>(R.id.signUpButton).isEnabled = true
            Toast.makeText(this, R.string.error_database, Toast.LENGTH_SHORT).show()
        }

    private fun onLocationSwitched(view: View) {
        // Relabels the switch to match its new checked state. The state itself is read at sign-up
        // time.
        val labelRes:Int = if (findViewById<Switch>(R.id.switchLocation).isChecked)
            R.string.online
        else
            R.string.offline
        findViewById<Switch>(R.id.switchLocation).text = getString(labelRes)

    }



    /**
     * Sets RESULT_CANCELED with signup_failed before the default back handling finishes the
     * activity.
     */
    public override fun onBackPressed() {
        val result = getString(R.string.signup_failed)
        resultIntent!!.putExtra("Result", result)
        setResult(Activity.RESULT_CANCELED, resultIntent)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful sign-in counts as success here too, so the caller gets RESULT_OK with
        // signin_sucess.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            val result = getString(R.string.signin_sucess)
            resultIntent!!.putExtra("Result", result)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        // The toolbar up arrow goes through onBackPressed, so it reports the same cancelled
        // result.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }


        return super.onOptionsItemSelected(item)
    }
}
