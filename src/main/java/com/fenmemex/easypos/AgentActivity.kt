/*
 * Lets the signed-in user edit their agent profile, photo and visibility, sign out, or delete the
 * account, and ends by finishing with a "Result" string for the caller. onCreate loads the
 * AgentStore entry for the Firebase user's uid into the form and wires the buttons. saveAgent
 * copies the form back into that Agent and writes it to the local store, to pos/users and to
 * pos/online; it starts an upload first when a picture was picked. Pictures arrive through
 * onActivityResult, which fills selectedBitmap and imageBytes for uploadImage. userId, agent,
 * database and agentStore are set in onCreate and read with !! by most handlers.
 */
package com.fenmemex.easypos

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.fenmemex.easypos.model.Agent
import com.fenmemex.easypos.model.AgentStore
import com.fenmemex.easypos.model.CommonMethods
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Calendar
import java.util.Locale
import kotlin.math.max

class AgentActivity : AppCompatActivity() {

    /**
     * Set in onCreate; onSignOutClicked calls signOut on it.
     */
    private lateinit var firebaseAuth: com.google.firebase.auth.FirebaseAuth
    private var firebaseUser: FirebaseUser? = null
    /**
     * Root of the realtime database; every path this activity touches starts under its "pos"
     * child.
     */
    private var database: DatabaseReference? = null

    private var query: DatabaseReference? = null
    /**
     * Local store of Agent records. findAgent looks one up by uid, save adds one, and
     * setAgents(ArrayList()) empties the store on sign-out and delete.
     */
    private var agentStore: AgentStore? = null
    /**
     * The profile being edited. It is null when no user is signed in or the store has no entry,
     * and then saveAgent only updates the auth display name.
     */
    private var agent: Agent? = null
    private var preferences: SharedPreferences? = null
    private var orderListener: ChildEventListener? = null
    private var userListener: ChildEventListener? = null
    private var activityContext: Context? = null
    /**
     * The signed-in user's uid. It is the key under pos/users, pos/orders and pos/online, and it
     * names the storage file driverImages/<uid>.png.
     */
    private var userId: String? = null
    /**
     * Carries the "Result" string back to the caller through setResult before each finish.
     */
    private var resultIntent: Intent? = null
    /**
     * Request codes that route results back: the gallery and camera codes are compared in
     * onActivityResult, the permission code in onRequestPermissionsResult.
     */
    private val galleryRequestCode = 300
    private val cameraRequestCode = 301
    private val permissionRequestCode = 145
    /**
     * The latest captured or picked picture after scaling. saveAgent calls uploadImage only when
     * this is non-null.
     */
    private var selectedBitmap: Bitmap? = null
    /**
     * JPEG bytes at quality 90 that uploadImage sends. They are set only while pickerMode is 0.
     */
    private var imageBytes: ByteArray? = null
    /**
     * Password field of the delete dialog, assigned once the dialog's view is inflated and shown.
     */
    private var keyInputField: EditText? = null
    /**
     * onImageClicked sets this to 0, and only in mode 0 is a new picture shown and its bytes kept.
     */
    private var pickerMode: Int = 0
    /**
     * Holds "0" after the camera is chosen and "1" after the gallery is chosen.
     */
    private lateinit var imageSource: String
    /**
     * Set by onImageClicked. uploadImage does nothing while it is false, so a picture only uploads
     * after the photo was tapped.
     */
    private var uploadPending: Boolean = false

    /**
     * With no output URI in the capture intent, the camera app returns a small bitmap under the
     * "data" extra. This method re-encodes it as JPEG quality 90 and, in mode 0, shows it and
     * keeps the bytes. The casts throw if the result carries no extras or no bitmap.
     */
    private fun handleCameraResult(data: Intent) {

        val extras = data.extras as Bundle
        selectedBitmap = extras.get("data") as Bitmap
        val baos = ByteArrayOutputStream()
        selectedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        if (pickerMode == 0) {
            val image = findViewById<ImageView>(R.id.image)

            image!!.setImageBitmap(selectedBitmap)
            imageBytes = baos.toByteArray()
        }
    }

    /**
     * Decodes the picked image in two passes so that a large photo is never fully loaded, then
     * scales it to fit within 400x400. When the URI or the intent is null, nothing changes.
     */
    private fun loadGalleryImage(data: Intent?) {

        data?.let {

            val imageUri: Uri? = data.data
            var bitMap: Bitmap?

            imageUri?.let {
                try {
                    val options = BitmapFactory.Options()
                    this.let {
                        // With inJustDecodeBounds set, decodeStream fills only outWidth and
                        // outHeight and returns no bitmap.
                        options.inJustDecodeBounds = true
                        // Read only the image size to choose the sample size
                        this.contentResolver.openInputStream(imageUri)?.use { boundsStream ->
                            BitmapFactory.decodeStream(boundsStream, null, options)
                        }
                        val width: Int = options.outWidth
                        val height: Int = options.outHeight
                        // The bounds pass has consumed the first stream, so the content is opened
                        // again for the real decode.
                        val stream: InputStream? = this.contentResolver.openInputStream(imageUri)
                        val decodeOptions = BitmapFactory.Options()
                        // Example: for a 1600x1200 image, max(4, 3) gives 4 and the decode is
                        // 400x300. For a 1000x500 image, max(2, 1) gives 2 and the decode is
                        // 500x250. The decoder rounds other values down to a power of two, so 3
                        // acts as 2, and 0 acts as 1 for images under 400 pixels.
                        decodeOptions.inSampleSize = max(width / 400, height / 400)
                        bitMap = BitmapFactory.decodeStream(stream, null, decodeOptions)
                        assert(stream != null)
                        stream!!.close()
                        // A file that does not decode as an image keeps the photo shown.
                        if (bitMap == null) return
                        // With ScaleToFit.CENTER, the matrix scales both axes by the smaller of
                        // 400/width and 400/height, so the aspect ratio is kept and the longer
                        // side becomes 400. Example: 500x250 gives min(0.8, 1.6) = 0.8, so
                        // 400x200. A 200x100 image is scaled up by 2 to 400x200.
                        val matrix = android.graphics.Matrix()
                        matrix.setRectToRect(RectF(0f, 0f, bitMap!!.width.toFloat(), bitMap!!.height.toFloat()),
                                RectF(0f, 0f, 400f, 400f),
                                Matrix.ScaleToFit.CENTER)
                        // values[0] and values[4] are the matrix's X and Y scale factors, which
                        // are read back to size createScaledBitmap.
                        val values = FloatArray(9)
                        matrix.getValues(values)
                        selectedBitmap = Bitmap.createScaledBitmap(bitMap!!,
                                (bitMap!!.width * values[0]).toInt(),
                                (bitMap!!.height * values[4]).toInt(), true)

                        val baos = ByteArrayOutputStream()
                        selectedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                        // This is the same rule as for camera results: only mode 0 updates the
                        // ImageView and imageBytes.
                        if (pickerMode == 0) {
                            val image = findViewById<ImageView>(R.id.image)

                            image!!.setImageBitmap(selectedBitmap)
                            imageBytes = baos.toByteArray()
                        }
                    }

                } catch (e: java.io.IOException) {
                    // An I/O failure, such as a URI that cannot be opened, is only logged and
                    // leaves the current picture and bytes as they were.
                    Log.e("Image", e.message, e)
                }
            }
        }
    }

    /**
     * Deletes the Firebase Auth account itself. Firebase accepts this only after a recent sign-in,
     * which is why onReauthenticated calls it. Only success shows a toast; a failure is silent.
     */
    private fun deleteAllUserData(user: FirebaseUser) {
        user.delete()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Toast.makeText(activityContext, R.string.all_user_data_deleted, Toast.LENGTH_LONG).show()
                    }
                }


    }

    /**
     * Removes the user's pos/users and pos/orders nodes and the driverImages/<uid>.png file, then
     * empties the local store. The try blocks catch only exceptions thrown while building the
     * calls. The removals run asynchronously and are not awaited.
     */
    private fun deleteUserData() {
        try {

            database!!.child("pos").child("users").child(userId!!).ref.removeValue()
        } catch (e: Exception) {
        }
        try {

            database!!.child("pos").child("orders").child(userId!!).ref.removeValue()
        } catch (e: Exception) {
        }

        // This runs even if a database step above threw, because each step has its own try block.
        FirebaseStorage.getInstance().reference.child("driverImages/$userId.png").delete()

        agentStore!!.setAgents(ArrayList())
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals 0 only when both
     * permissions are granted; one denial gives -1. On false it asks for both and returns false.
     * The image dialog then opens from onRequestPermissionsResult instead of from onImageClicked.
     */
    private fun checkStoragePermissions(): Boolean {
        val result = ((ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED)
        if (!result) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        permissionRequestCode)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            permissionRequestCode)
                }
            }
        }
        return result
    }

    /**
     * Opens a chooser for any image type. The picked URI returns to onActivityResult under
     * galleryRequestCode.
     */
    private fun pickImageFromGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, getString(R.string.selectDriverImage)),
                galleryRequestCode)
    }


    /**
     * Maps the SIM's country ISO to a calling code using the CountryCodes array. Each entry reads
     * calling code, comma, ISO code; for example, "1,US" with SIM ISO "us" returns "+1". If no
     * entry matches, the result is an empty string. An entry with fewer than two fields would
     * throw.
     */
    private fun detectCountryCallingCode(): String {
        val manager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val country = manager.simCountryIso.uppercase(Locale.US)
        val codes = resources.getStringArray(R.array.CountryCodes)

        for (code in codes) {

            val splitedArray = code.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (splitedArray[1].trim() == country.trim()) {
                return "+" + splitedArray[0]
            }
        }

        return ""
    }

    /**
     * Called from the delete dialog once reauthentication with the typed password completes. A
     * failed task, such as a wrong password, returns without a message and deletes nothing.
     */
    private fun onReauthenticated(task: Task<*>) {
        if (!task.isSuccessful) {
            return
        }
        // These steps run only when task.isSuccessful holds. The order is: online entry, database and
        // storage data, store selection, then deleteAllUserData. After that the activity closes
        // with the agent_updated flag.
        setAgentOffline()
        // deleteUserData only starts its removals, and the account deletion two lines down does
        // not wait for them.
        deleteUserData()
        agentStore!!.findAgent(userId)
        deleteAllUserData(firebaseUser!!)
        val flag = getString(R.string.agent_updated)
        resultIntent!!.putExtra("Result", flag)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * No EXTRA_OUTPUT is given, so the result is the thumbnail in the "data" extra that
     * handleCameraResult reads.
     */
    private fun launchCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, cameraRequestCode)

    }

    /**
     * Uploads imageBytes to driverImages/<uid>.png. On success it fetches the download URL and
     * repeats saveAgent's store, pos/users and pos/online writes so that the URL reaches them. The
     * callbacks run later, after saveAgent has copied the form into agent, so they write both the
     * new form values and imageUrl.
     */
    private fun uploadImage() {
        if (uploadPending) {
            if (imageBytes != null) {

                val photoRef = FirebaseStorage.getInstance().reference.child("driverImages/$userId.png")
                photoRef.putBytes(imageBytes!!)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                photoRef.downloadUrl.addOnSuccessListener { uri ->
                                    val imageUrl = uri.toString()

                                    agent!!.imageUrl = imageUrl
                                    // contains guards against saving the same agent to the local
                                    // store twice.
                                    if (!agentStore!!.contains(agent!!)) {
                                        agentStore!!.save(agent!!)
                                    }
                                    updateUserRecord()

                                    if (agent!!.visible) {
                                        setAgentOnline()
                                    } else {
                                        setAgentOffline()
                                    }
                                }
                            }
                        }

            }
        }
    }

    /**
     * Item 0 is the camera and item 1 is the gallery, in the order onImageSourceSelected expects.
     */
    private fun showImageSourceDialog() {
        val items = arrayOf<CharSequence>(getString(R.string.takePhoto), getString(R.string.chooseLibrary))

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.takePicture))
        builder.setItems(items) { dialog, which -> onImageSourceSelected(dialog, which) }
        builder.show()
    }

    /**
     * which is the index of the tapped item; any other value does nothing.
     */
    private fun onImageSourceSelected(dialog: DialogInterface, which: Int) {
        when (which) {
            0 -> {
                imageSource = "0" // photo
                launchCamera()
            }
            1 -> {
                imageSource = "1" // gallery
                pickImageFromGallery()
            }
        }
    }

    /**
     * Removing pos/online/<uid> takes the agent out of the online list. The toast covers only
     * exceptions thrown while building the call, such as a null userId, not a failed write.
     */
    private fun setAgentOffline() {
        try {
            database!!.child("pos").child("online").child(userId!!).ref.removeValue()
        } catch (e: Exception) {
            Toast.makeText(activityContext, R.string.error_database, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the whole Agent object to pos/online/<uid>, replacing whatever was there.
     */
    private fun setAgentOnline() {
        try {
            database!!.child("pos").child("online").child(userId!!).ref.setValue(agent)
        } catch (e: Exception) {
            Toast.makeText(activityContext, R.string.error_database, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads pos/users/<uid> once, then acts on the result. If the node exists and its stored
     * userId matches, eight fields are written one by one, so other children keep their values;
     * group is not among them. If the node is missing, the whole agent is written.
     */
    private fun updateUserRecord() {
        database!!.child("pos").child("users").child(userId!!).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(activityContext, R.string.error_database, Toast.LENGTH_SHORT).show()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                try {
                    if (dataSnapshot.exists()) {
                        val user = dataSnapshot.getValue(Agent::class.java)
                        user?.let {
                            // Example: when the node holds a record whose userId differs from the
                            // signed-in uid, the else branch returns and nothing is written.
                            if (user.userId == userId) {
                                val dataRef = dataSnapshot.ref
                                dataRef.child("name").setValue(agent!!.name)
                                dataRef.child("type").setValue(agent!!.type)
                                dataRef.child("modified").setValue(agent!!.modified)
                                dataRef.child("businessCode").setValue(agent!!.businessCode)
                                dataRef.child("phone").setValue(agent!!.phone)
                                dataRef.child("areaCode").setValue(agent!!.areaCode)
                                dataRef.child("visible").setValue(agent!!.visible)
                                dataRef.child("imageUrl").setValue(agent!!.imageUrl)
                            } else {
                                return
                            }
                        }
                    } else {

                        // When dataSnapshot.exists() does not hold, the whole agent object is written
                        // as the user node.
                        database!!.child("pos").child("users").child(userId!!).ref.setValue(agent)
                    }
                } catch (e: Exception) {
                    Toast.makeText(activityContext, R.string.error_database, Toast.LENGTH_SHORT).show()
                }

            }
        })
    }

    /**
     * After relabelling, this saves straight away, and on a valid form the save also finishes the
     * activity.
     */
    private fun onLocationToggled(view: View) {
        val switchLocation = findViewById<Switch>(R.id.switchLocation)
        switchLocation.text = getString(if (switchLocation.isChecked) R.string.online else R.string.offline)
        saveAgent()
    }

    private fun onSaveClicked(view: View) { saveAgent() }
    /**
     * The flags are set before the permission check so that they already hold when the dialog
     * opens later from onRequestPermissionsResult.
     */
    private fun onImageClicked(view: View) {
        pickerMode = 0
        uploadPending = true
        if (checkStoragePermissions()) showImageSourceDialog() }

    /**
     * Asks whether to sign out. Yes empties the local store and falls through to the sign-out
     * steps below; No cancels and returns.
     */
    private fun onSignOutClicked(view: View) {

        val dialogClickListener = DialogInterface.OnClickListener { dialog, whichButton ->
            when (whichButton) {
                DialogInterface.BUTTON_POSITIVE -> {
                    agentStore!!.setAgents(ArrayList())
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.cancel()
                    return@OnClickListener
                }
            }

            // With no signed-in user, the store is cleared but the activity stays open.
            if (firebaseUser != null) {

                // Visibility is turned off in the preferences and the online entry is removed
                // before signOut, while userId and auth are still valid.
                preferences!!.edit().putBoolean(CommonMethods.VISIBLE_ENABLED, false).apply()
                setAgentOffline()
                firebaseAuth.signOut()
                val flag = getString(R.string.signed_out)
                resultIntent!!.putExtra("Result", flag)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
        val builder = AlertDialog.Builder(this)
        builder.setPositiveButton(getString(R.string.yes), dialogClickListener)
        builder.setNegativeButton(getString(R.string.no), dialogClickListener)
        builder.setCancelable(true)
        builder.setTitle(getString(R.string.sign_out_text))
        builder.setMessage(getString(R.string.delete_question))
        val dialog = builder.create()
        dialog.show()
        // Let the dialog take focus and keep the soft keyboard shown
        val window = dialog.window
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Asks for the account password before a full delete. With no user or a blank password, OK
     * does nothing. An account with no email makes email!! throw.
     */
    private fun onDeleteClicked(view: View) {

        val dialogClickListener = DialogInterface.OnClickListener { dialog, whichButton ->
            when (whichButton) {
                DialogInterface.BUTTON_POSITIVE -> {
                    val key: String = keyInputField!!.text.toString().trim()
                    if (firebaseUser != null) {
                        if (key.isNotEmpty()) {
                            val credential = EmailAuthProvider.getCredential(firebaseUser!!.email!!, key)
                            firebaseUser!!.reauthenticate(credential)
                                    .addOnCompleteListener { task -> onReauthenticated(task) }
                        }
                    }
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.cancel()
                }
            }
        }
        val textEntryView = layoutInflater.inflate(R.layout.custom_input_key, null)

        val builder = AlertDialog.Builder(this)
        builder.setPositiveButton(getString(R.string.ok), dialogClickListener)
        builder.setNegativeButton(getString(R.string.cancel), dialogClickListener)
        builder.setCancelable(true)
        builder.setView(textEntryView)
        builder.setTitle(getString(R.string.delete_all_question))
        builder.setMessage(getString(R.string.delete_message))

        val dialog = builder.create()
        dialog.show()
        val window = dialog.window
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // The field is looked up after show; the listener reads it only later, when OK is tapped.
        keyInputField = textEntryView.findViewById(R.id.editTextKeyInput)

    }

    /**
     * Validates the form and pushes it to auth, the local store and the database. Example: "0123"
     * parses to 123, while "+4912" or an empty field throws, shows phone_error2 and returns. A
     * blank name, a blank business code or the number 0 shows name_error instead.
     */
    private fun saveAgent() {

        val userName = findViewById<EditText>(R.id.userNameField).text.toString()
        val taxiNumber = findViewById<EditText>(R.id.taxiNumberField).text.toString()
        var contactNumber: Long
        try {
            contactNumber =
                    findViewById<EditText>(R.id.contactNumberField).text.toString().toLong()
        } catch (e: java.lang.Exception) {
            Toast.makeText(activityContext, R.string.phone_error2, Toast.LENGTH_SHORT).show()
            return
        }

        if (userName.isNotEmpty() && taxiNumber.isNotEmpty() && contactNumber != 0L) {

            val builder: UserProfileChangeRequest.Builder =
                    UserProfileChangeRequest.Builder()
                            .setDisplayName(userName)

            val profileUpdates = builder.build()

            // The display-name update is started but not awaited; its result is not checked.
            firebaseUser!!.updateProfile(profileUpdates)

            // With no agent loaded, nothing below runs and the activity stays open after the
            // profile update.
            if (agent != null) {
                if (selectedBitmap != null) {
                    // This starts before the fields are copied, but its callbacks run later and
                    // see the updated agent.
                    uploadImage()
                }

                agent!!.name = userName
                agent!!.type = findViewById<Spinner>(R.id.taxiTypeSpinner).selectedItemPosition
                agent!!.group = findViewById<Spinner>(R.id.taxiGroupSpinner).selectedItem.toString()

                agent!!.modified = Calendar.getInstance().timeInMillis
                agent!!.businessCode = taxiNumber
                agent!!.phone = contactNumber
                agent!!.areaCode = findViewById<EditText>(R.id.areaCodeField).text.toString()

                agent!!.visible = findViewById<Switch>(R.id.switchLocation).isChecked

                // status is not edited here; it is written back so the preference matches the
                // stored agent.
                preferences!!.edit().putBoolean(CommonMethods.PROFILE_ENABLED, agent!!.status).apply()
                preferences!!.edit().putBoolean(CommonMethods.VISIBLE_ENABLED, agent!!.visible).apply()

                if (!agentStore!!.contains(agent!!)) {
                    agentStore!!.save(agent!!)
                }

                // The database writes below are only started; the activity finishes without
                // waiting for them.
                updateUserRecord()

                if (agent!!.visible) {
                    setAgentOnline()
                } else {
                    setAgentOffline()
                }

                val flag = getString(R.string.agent_updated)
                resultIntent!!.putExtra("Result", flag)
                setResult(RESULT_OK, resultIntent)
                finish()
            }

        } else {
            Toast.makeText(activityContext, R.string.name_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sets up auth, the database root, the preferences and the store, then finds the agent before
     * filling the form, since every fill step reads agent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        activityContext = this
        resultIntent = Intent()

        firebaseAuth = FirebaseAuth.getInstance()
        firebaseUser = firebaseAuth.currentUser

        database = FirebaseDatabase.getInstance()
                .reference

        preferences = PreferenceManager.getDefaultSharedPreferences(activityContext!!)

        agentStore = AgentStore(activityContext!!)

        if (firebaseUser != null) {

            userId = firebaseUser!!.uid

            // findAgent can return null, which leaves the form at its layout defaults.
            agent = agentStore!!.findAgent(userId)
        }

        // The type spinner's positions are the values stored in agent.type;
        // setSelection(agent.type) below relies on that.
        val adapter = ArrayAdapter.createFromResource(this,
                R.array.type_array, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.taxiTypeSpinner).adapter = adapter
        findViewById<Spinner>(R.id.taxiTypeSpinner).setSelection(0)

        // Any exception while filling is swallowed, and the remaining fields keep their layout
        // defaults.
        try {
            if (agent != null) {
                findViewById<EditText>(R.id.emailField).setText(agent!!.mail)
                findViewById<EditText>(R.id.userNameField).setText(agent!!.name)
                // The phone number is shown as a plain decimal in the default locale.
                findViewById<EditText>(R.id.contactNumberField).setText(String.format(Locale.getDefault(), "%d", agent!!.phone))
                // Example: a stored areaCode of null fills the field from the SIM country, such as
                // "+1", or leaves it empty when there is no match.
                if (agent!!.areaCode == null) {

                    findViewById<EditText>(R.id.areaCodeField).setText(detectCountryCallingCode())

                } else {
                    findViewById<EditText>(R.id.areaCodeField).setText(agent!!.areaCode)
                }
                findViewById<EditText>(R.id.taxiNumberField).setText(agent!!.businessCode)
                findViewById<Spinner>(R.id.taxiTypeSpinner).setSelection(agent!!.type)
                // Group "easyPOS" selects position 0, and any other value selects position 1.
                if (agent!!.group == "easyPOS") {
                    findViewById<Spinner>(R.id.taxiGroupSpinner).setSelection(0)
                } else {
                    findViewById<Spinner>(R.id.taxiGroupSpinner).setSelection(1)
                }
                val switchLocation = findViewById<Switch>(R.id.switchLocation)
                switchLocation.isChecked = agent!!.visible
                switchLocation.text = getString(if (switchLocation.isChecked) R.string.online else R.string.offline)

                // Picasso loads imageUrl scaled to fill the view and cropped to its center. The
                // account drawable shows while loading and when loading fails.
                val picasso = Picasso.with(applicationContext)
                val request = picasso.load(agent!!.imageUrl)
                request.fit()
                request.centerCrop()
                request.placeholder(R.drawable.baseline_account_circle_white_48)
                request.error(R.drawable.baseline_account_circle_white_48)
                request.into(findViewById<ImageView>(R.id.image))

                // The preferences are synced from the stored agent on every open, before the user
                // changes anything.
                preferences!!.edit().putBoolean(CommonMethods.PROFILE_ENABLED, agent!!.status).apply()
                preferences!!.edit().putBoolean(CommonMethods.VISIBLE_ENABLED, agent!!.visible).apply()
            }
        } catch (ignored: Exception) {
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { view -> onSaveClicked(view) }
        findViewById<Button>(R.id.signOutButton).setOnClickListener { view -> onSignOutClicked(view) }
        findViewById<Button>(R.id.deleteButton).setOnClickListener { view -> onDeleteClicked(view) }
        // Switch is a subclass of Button, so this lookup returns the location switch, whose click
        // relabels it and saves.
        findViewById<Button>(R.id.switchLocation).setOnClickListener { view -> onLocationToggled(view) }
        findViewById<ImageView>(R.id.image).setOnClickListener { view -> onImageClicked(view) }

    }

    /**
     * The toolbar's up arrow acts like the back button, so no "Result" extra is set on that path.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each request asks for one permission, so index 0 is the only result checked; a grant opens
     * the image source dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImageSourceDialog()
            }
        }
    }



    /**
     * Results with no data intent are dropped; the rest are routed by request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data != null) {

            if (requestCode == cameraRequestCode) {
                handleCameraResult(data)
            } else if (requestCode == galleryRequestCode) {
                loadGalleryImage(data)
            }
        }
    }

    /**
     * Detaches any listeners attached to query and clears the references, so nothing keeps calling
     * back after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (query != null) {
            if (orderListener != null) query!!.removeEventListener(orderListener!!)
            if (userListener != null) query!!.removeEventListener(userListener!!)

            orderListener = null
            userListener = null
            query = null
        }
    }
}
