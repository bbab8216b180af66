/*
 * Drives MainActivity under Robolectric through the inbox, a contact's communications list, chat,
 * SMS and call reports, and checks each effect on the StandIn server through Rest clients signed
 * in as the app's user or as the other party. Every test starts with mainController, which clears
 * FileProvider's cached roots, signs in and returns only once the inbox has rows; the @After hook
 * calls stopKoin so the next test builds its own dependency container. Work that finishes later is
 * awaited with waitUntil, which advances the main looper in 50 ms steps and checks a condition
 * again for up to 20 seconds. Views are found through screen, the primary navigation fragment of
 * the left container, and rows, the attached children of its rvIncLoading list, whose visible text
 * texts flattens in view order.
 */
package com.ixrivik.android.communication

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.fragment.AddressableCommunicationFragment
import com.ixrivik.android.fragment.dialogs.DialogCallReportEditor
import com.ixrivik.android.fragment.dialogs.DialogFileAttachment
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.enums.ChatSource
import com.ixrivik.android.model.PushedAddressable
import com.ixrivik.android.model.notification.ChatNotification
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.recycler.CommunicationContentAdapter
import com.ixrivik.android.util.communication.IncomingChatHandler
import com.ixrivik.restclient.json.GsonIxrivik
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.android.util.storage.LogFile
import com.ixrivik.android.view.CommunicationInput
import com.ixrivik.android.view.DateHeader
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.Calendar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.Shadows.shadowOf

/** The inbox, a contact's communications, chat, SMS and call reports, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ConversationTest {

    @Test
    fun inboxListsRecentContactsOpensTheirCommunicationsAndMakesAToDo() {
        // mainScreen waits for a non-empty inbox, so the rows can be indexed at once.
        val activity = mainScreen()
        val inbox = rows(screen(activity))
        // texts lists a row's visible text in view order, so its first entry is the contact's name
        // and its last the preview of the newest communication.
        assertEquals(listOf("Bram Jansen", "Did Carla send the order?"), texts(inbox[0]).let { listOf(it[0], it.last()) })
        assertEquals("Order 4711", texts(inbox[2]).last())

        inbox[1].performLongClick()
        waitUntil("Daan on the to-do list") { anna.get("me/todo").toString().contains("\"oid\":\"103\"") }

        inbox[0].performClick()
        // A click opens the contact's communications screen; loaded turns true once the adapter
        // has a position for communication 1006.
        waitUntil("Bram's communications") { loaded(activity, "1006") }
        assertTrue(texts(screen(activity).requireView()).contains("Bram Jansen"))
    }

    @Test
    fun communicationsPageOlderHistoryOnPullWithDateHeaders() {
        // Fifteen more SMS fill the newest page, so communications 1001 and 1003 can only be
        // reached by loading older pages.
        repeat(15) { anna.post("communications/sms", """{"participants":[{"role":"rtTo","address":"+31687654321"}],"contents":{"content":"Note $it"}}""") }
        val activity = mainScreen()
        inboxRow(activity, "Carla Smit").performClick()
        // The newest page holds exactly 15 items here; the pull below must add more.
        waitUntil("the newest page") { communications(activity)?.communicationAdapter?.itemCount == 15 }
        pullUntilLoaded(activity, "1001")

        val adapter = communications(activity)!!.communicationAdapter!!
        // Older pages go in at the top, so after the pull the oldest communications, 1001 and
        // 1003, sit at positions 0 and 1.
        assertEquals(listOf("1001", "1003"), (0..1).map { adapter.getItem(it)!!.oid })
        // row scrolls 1003 into view first, since only attached rows have views to search.
        val header = row(communications(activity)!!, "1003").findViewById<DateHeader>(R.id.dateHeader)
        assertEquals(View.VISIBLE, header.visibility)
        // The header text must match what DateHeader.createDateHeaderText builds from the date of
        // the item at position 1.
        assertEquals(DateHeader.createDateHeaderText(activity, adapter.getItem(1)!!.date), header.text.toString())
    }

    @Test
    fun chatSendsAndRepliesWithTypingDeliveredAndReadFromTheWebSocket() {
        val activity = mainScreen()
        inboxRow(activity, "Bram Jansen").performClick()
        // The chat screen is ready once its handler holds chat session 600.
        waitUntil("the chat session") { communications(activity)?.chatConceptHandler?.chatSessionGlobal?.oid == "600" }
        val chat = communications(activity)!!
        val typing = chat.requireView().findViewById<TextView>(R.id.tvIsTyping)!!
        // The is_typing event is sent again on every pass, with a 100 ms pause, until the notice
        // shows, so an event that arrives before the screen listens does not fail the test.
        waitUntil("Bram typing") { bram.post("chats/600/is_typing", "{}"); Thread.sleep(100); typing.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.is_typing), typing.text.toString())

        send(chat, "Week 14 is confirmed.")
        // Bram's device reports it delivered once the app shows it as sent.
        waitUntil("the message in the chat") { rows(chat).any { texts(it).contains("Week 14 is confirmed.") } }
        // Delivery is reported by the other party with a PUT on the chat; the sent row then ends
        // in a space and one check mark.
        bram.put("chats/600/delivered", "{}")
        waitUntil("the delivered mark") { rows(chat).any { texts(it).any { t -> t.endsWith(" \u2713") } } }
        // Reading is reported as a JSON Patch that sets /displayed to true on the sent message,
        // found on the server by its text; the row then ends in two check marks.
        bram.patch("communications/${lastMessage("Week 14 is confirmed.")!!["oid"].asString}", """{"operations":[{"op":"replace","path":"/displayed","value":true}]}""")
        waitUntil("the read mark") { rows(chat).any { texts(it).any { t -> t.endsWith(" \u2713\u2713") } } }

        // The reply icon on row 1006 opens a reply preview that quotes that message's text.
        row(chat, "1006").findViewById<View>(R.id.ivReply).performClick()
        assertEquals("Did Carla send the order?", chat.requireView().findViewById<TextView>(R.id.tvMessageToReplyTo)!!.text.toString())
        send(chat, "Yes, with 12 pallets.")
        // The reply is linked on the server by its "original" field, which must point to
        // communication 1006.
        waitUntil("the reply on the server") { lastMessage("Yes, with 12 pallets.")?.get("original")?.asJsonObject?.get("oid")?.asString == "1006" }
        // Sending the reply hides the preview layout again.
        waitUntil("the reply preview closed") { chat.requireView().findViewById<View>(R.id.layoutReplyTo)!!.visibility == View.GONE }
    }

    @Test
    fun chatPushForTheOpenChatIsAddedAndOpeningTheChatSwitchesTextToSpeechOff() {
        val activity = mainScreen()
        // The preferences come from the Koin container that mainScreen started.
        val prefs = GlobalContext.get().get<IxrivikPreferences>()
        // Text-to-speech is switched on before the chat opens; opening the chat must switch it off
        // again.
        prefs.setCommunicationTextToSpeech(true)
        inboxRow(activity, "Bram Jansen").performClick()
        waitUntil("the chat session") { communications(activity)?.chatConceptHandler?.chatSessionGlobal?.oid == "600" }
        assertFalse(prefs.communicationTextToSpeech)

        // The message is posted as the other party with a client id; the oid in the returned
        // object is what the push refers to.
        val sent = bram.post("chats/600/messages", """{"text":"Are you still there?","clientId":"bram_1"}""")!!.asJsonObject["object"].asJsonObject
        // The same PushedAddressable, parsed with the app's GsonIxrivik, is used twice in the
        // notification below.
        val bramJansen = GsonIxrivik.fromJson("""{"name":"Bram Jansen","oid":"101","objectType":"Person"}""", PushedAddressable::class.java)
        // The notification carries session 600, the posted message's oid and client id and its
        // text, as a push for the open chat.
        val push = ChatNotification(XCCChatSession.ChatSessionType.USER, sent["oid"].asString, "600", "bram_1", "Are you still there?",
            Calendar.getInstance(), bramJansen, bramJansen, true, false)
        // The notification goes straight to IncomingChatHandler with ChatSource.PUSH_MESSAGE, the
        // path a received push takes.
        GlobalContext.get().get<IncomingChatHandler>().onTriggerChat(activity, push, ChatSource.PUSH_MESSAGE)
        waitUntil("the pushed message in the chat") { loaded(activity, sent["oid"].asString) }
        // With the preference off, the pushed message is shown without any TextToSpeech instance
        // being created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    /** Types the text into the input and presses its send button. */
    private fun send(screen: AddressableCommunicationFragment, text: String) {
        // The send button is the last child of the input's last child, the button row that
        // inputButton also reads.
        val input = screen.requireView().findViewById<CommunicationInput>(R.id.inputContainer)!!
        input.findViewById<EditText>(R.id.inputView)!!.setText(text)
        (input.getChildAt(input.childCount - 1) as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
    }

    /** Bram's newest communication with Anna with this text, as the server holds it. */
    private fun lastMessage(text: String): JsonObject? =
        bram.get("communications?with=100&limit=50")!!.asJsonObject["data"].asJsonArray.map { it.asJsonObject["object"].asJsonObject }
            .firstOrNull { it["contentSummary"]?.asString == text }

    @Test
    fun chatSendsAFileAndAPhotoAsAttachmentsWithTheirComments() {
        val activity = mainScreen()
        // Storage and camera permissions are granted to the application before the attachment and
        // camera buttons are pressed.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
        inboxRow(activity, "Bram Jansen").performClick()
        waitUntil("the chat session") { communications(activity)?.chatConceptHandler?.chatSessionGlobal?.oid == "600" }
        val chat = communications(activity)!!

        // Button 1 of the input row is the attachment button; it starts a picker for
        // ACTION_GET_CONTENT.
        inputButton(chat, 1).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // A file in filesDir, shared through the app's FileProvider authority, is the picker's
        // result URI.
        val order = File(activity.filesDir, "order-4712.txt").apply { writeText("Order 4712: 8 pallets") }
        val picked = FileProvider.getUriForFile(activity, "com.ixrivik.android.ixrivik.file.provider", order)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        // confirmAttachment types the comment into the attachment dialog and confirms it.
        confirmAttachment(activity, "The new order")
        // The message with this comment must carry exactly one attachment.
        waitUntil("the file on the server") { lastMessage("The new order")?.get("attachments")?.asJsonArray?.size() == 1 }
        val file = lastMessage("The new order")!!["attachments"].asJsonArray[0].asJsonObject
        // The server returns the attachment's contents Base64 encoded, and they must decode to the
        // file's text.
        assertEquals("Order 4712: 8 pallets", String(Base64.getDecoder().decode(bram.get("attachments/${file["oid"].asString}")!!
            .asJsonObject["object"].asJsonObject["contentsB64String"].asString)))

        // A ResolveInfo for ACTION_IMAGE_CAPTURE makes the package manager report a camera app for
        // the camera intent.
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        shadowOf(activity.packageManager).addResolveInfoForIntent(camera, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
        })
        // Button 0 of the input row is the camera button.
        inputButton(chat, 0).performClick()
        val shot = shadowOf(activity).nextStartedActivityForResult
        // The camera intent names its output URI in EXTRA_OUTPUT; the test writes a 3840x2160 JPEG
        // there, as a camera app would.
        activity.contentResolver.openOutputStream(shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(3840, 2160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries no data; the photo is read from the output URI.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null)
        confirmAttachment(activity, "The loaded truck")
        waitUntil("the photo on the server") {
            lastMessage("The loaded truck")?.get("attachments")?.asJsonArray?.firstOrNull()?.asJsonObject?.get("mimeType")?.asString == "image/jpeg"
        }
        // The photo is sampled down while it still covers the medium picture size.
        val photo = lastMessage("The loaded truck")!!["attachments"].asJsonArray[0].asJsonObject
        val jpeg = Base64.getDecoder().decode(bram.get("attachments/${photo["oid"].asString}")!!
            .asJsonObject["object"].asJsonObject["contentsB64String"].asString)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only width and height are read, without decoding pixels.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        // The stored photo must be exactly half the shot in each dimension: 3840x2160 becomes
        // 1920x1080.
        assertEquals(1920 to 1080, bounds.outWidth to bounds.outHeight)
    }

    @Test
    fun chatSendsAVoiceMessageAndForwardsAMessage() {
        // Forwarding is offered on the web hosts that have e-mail enabled (CapabilityPrefs.emailEnabledForIxrivik).
        val activity = mainScreen(EMAIL_HOST)
        // RECORD_AUDIO is granted so the voice button can record.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        inboxRow(activity, "Bram Jansen").performClick()
        waitUntil("the chat session") { communications(activity)?.chatConceptHandler?.chatSessionGlobal?.oid == "600" }
        val chat = communications(activity)!!

        // Button 2 of the input row is the voice message button, held down to record.
        val record = inputButton(chat, 2)
        // ACTION_DOWN starts the recording; the bytes written below stand in for its file
        // contents.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // There is no microphone here: the bytes the recorder would have written.
        LogFile.getFileByPath(activity, "/ixrivik/audio_recording.3gp").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(800) { it.toByte() })
        // ACTION_UP 100 ms later ends the recording and leads to the attachment dialog.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0f, 0f, 0))
        confirmAttachment(activity, "Listen to this")
        waitUntil("the voice message in the chat") { rows(chat).any { texts(it).contains("Listen to this") } }
        // The voice message is stored as a 3GPP audio attachment.
        assertEquals("audio/3gpp", lastMessage("Listen to this")!!["attachments"].asJsonArray[0].asJsonObject["mimeType"].asString)

        // The forward icon on row 1006 opens a search dialog for whom to forward to.
        row(chat, "1006").findViewById<View>(R.id.ivForwardIcon).performClick()
        waitUntil("the search dialog") { activity.supportFragmentManager.fragments.any { it is DialogSearchObjectReference } }
        val search = activity.supportFragmentManager.fragments.first { it is DialogSearchObjectReference }.requireView()
        // The typed filter searches objects; the first result row must show the contact.
        search.findViewById<EditText>(R.id.etDialogSearchObjectFilter)!!.setText("Bram")
        val results = search.findViewById<RecyclerView>(R.id.rvSearchResults)!!
        waitUntil("Bram found") { results.childCount > 0 && texts(results.getChildAt(0)).contains("Bram Jansen") }
        results.getChildAt(0).performClick()
        // Picking the result forwards message 1006, which the server then marks as forwarded.
        waitUntil("the forwarded message") { lastMessage("Did Carla send the order?")?.get("forwarded")?.asBoolean == true }
    }

    @Test
    fun smsGoesToTheContactsNumber() {
        val activity = mainScreen()
        inboxRow(activity, "Daan Bakker").performClick()
        // Communication 1005 shows this contact's screen is loaded; its input sends SMS.
        waitUntil("Daan's communications") { loaded(activity, "1005") }
        send(communications(activity)!!, "On my way to the gate.")
        // The SMS must be on the server with the contact's number as its rtTo participant.
        waitUntil("the SMS on the server") {
            anna.get("communications?with=103")!!.asJsonObject["data"].asJsonArray.map { it.asJsonObject["object"].asJsonObject }
                .any { it["contentSummary"].asString == "On my way to the gate." && it.toString().contains("\"rtTo\",\"address\":\"+31698765432\"") }
        }
    }

    @Test
    fun callReportIsSavedAndShownWhenOpenedAgainWithItsSubjectCutAt200() {
        val activity = mainScreen()
        inboxRow(activity, "Bram Jansen").performClick()
        waitUntil("Bram's communications") { loaded(activity, "1008") }
        // The report is 31 characters repeated 10 times, 310 characters, longer than the 200 kept
        // as subject.
        val report = "Agreed on delivery in week 14. ".repeat(10)
        // callReport opens the editor for call 1008; the text is typed and the positive button
        // saves it.
        callReport(activity, "1008").apply {
            requireView().findViewById<EditText>(R.id.dialogInput)!!.setText(report)
            requireView().findViewById<View>(R.id.dialog_button_positive)!!.performClick()
        }
        waitUntil("the report on the server") {
            // The server keeps the full 310 characters as the call's content.
            anna.get("communications/1008")!!.asJsonObject["object"].asJsonObject["contents"].asJsonObject["content"].asString == report
        }
        // Saving closes the editor.
        waitUntil("the editor closed") { activity.supportFragmentManager.fragments.none { it is DialogCallReportEditor } }
        // The view holder gives access to the communication object the row shows.
        val call = screen(activity).requireView().findViewById<RecyclerView>(R.id.rvIncLoading)!!
            .getChildViewHolder(row(communications(activity)!!, "1008")) as CommunicationContentAdapter.CommunicationViewHolder
        // The shown subject holds only the first 200 characters of the report.
        assertEquals(report.substring(0, 200), call.communication.subject)
        // Opening the editor again shows the full report, not the cut subject.
        assertEquals(report, callReport(activity, "1008").requireView().findViewById<EditText>(R.id.dialogInput)!!.text.toString())
    }

    /** The call report editor, opened by a tap on the call's row. */
    private fun callReport(activity: MainActivity, oid: String): DialogCallReportEditor {
        // A tap on the call's row opens the editor.
        row(communications(activity)!!, oid).performClick()
        waitUntil("the call report editor") { activity.supportFragmentManager.fragments.any { it is DialogCallReportEditor } }
        return activity.supportFragmentManager.fragments.first { it is DialogCallReportEditor } as DialogCallReportEditor
    }

    /** The attachment dialog the chat shows for a picked file: a comment typed, then OK. */
    private fun confirmAttachment(activity: MainActivity, comment: String) {
        // The dialog is shown after the picked file or recording has been taken in, so it is
        // awaited.
        waitUntil("the attachment dialog") { activity.supportFragmentManager.fragments.any { it is DialogFileAttachment } }
        val dialog = activity.supportFragmentManager.fragments.first { it is DialogFileAttachment } as DialogFileAttachment
        val content = dialog.requireView()
        content.findViewById<EditText>(R.id.etFileAttachmentComment)!!.setText(comment)
        content.findViewById<View>(R.id.dialog_button_positive)!!.performClick()
    }

    /** A button of the chat input's row: camera, attachment, voice message, recipients, ..., close, send. */
    private fun inputButton(screen: AddressableCommunicationFragment, index: Int): View {
        // The buttons are the children of the input's last child, counted from 0 in the order the
        // doc comment gives.
        val input = screen.requireView().findViewById<CommunicationInput>(R.id.inputContainer)!!
        return (input.getChildAt(input.childCount - 1) as ViewGroup).getChildAt(index)
    }

    /**
     * stopKoin ends the container that mainController's sign-in started.
     */
    @After
    fun stopApp() = stopKoin()

}

/** Pulls the communications list down for older pages until this communication is there. */
internal fun pullUntilLoaded(activity: MainActivity, oid: String) {
    // At least one communication must be there before pulling, or the loop could not tell whether
    // a page was added.
    waitUntil("the communications") { (communications(activity)?.communicationAdapter?.itemCount ?: 0) > 0 }
    val rv = screen(activity).requireView().findViewById<RecyclerView>(R.id.rvIncLoading)!!
    // Each pass records the item count, pulls once and waits for the count to grow; if no older
    // page adds items, waitUntil fails after 20 seconds.
    while (!loaded(activity, oid)) {
        val shown = communications(activity)!!.communicationAdapter!!.itemCount
        // SwipeRefreshLayout only starts a refresh when its child cannot scroll up any further, so
        // the list is first brought to its very top.
        rv.scrollToPosition(0)
        waitUntil("the top of the list") { !rv.canScrollVertically(-1) }
        pullDown(screen(activity).requireView().findViewById(R.id.srlIncLoading)!!)
        waitUntil("an older page") { communications(activity)!!.communicationAdapter!!.itemCount > shown }
    }
}

/**
 * The user drags the list down past its top. The layout notifies its listener (the app's) when the spinner's
 * animation ends, which Robolectric does not draw, so that last step is taken here.
 */
private fun pullDown(list: SwipeRefreshLayout) {
    // The nested-scroll calls stand for a drag: an unconsumed dy of -5000 pulls far past the
    // trigger distance, and stopping the scroll starts the refresh.
    list.onNestedScrollAccepted(list, list, View.SCROLL_AXIS_VERTICAL)
    list.onNestedScroll(list, 0, 0, 0, -5000)
    list.onStopNestedScroll(list)
    // The pull must have put the layout into its refreshing state before the listener is called.
    assertTrue(list.isRefreshing)
    // The app's listener is held in the private field mListener, read by reflection.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(list) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Web host that CapabilityPrefs enables e-mail for; the stand-in answers it through its proxy. */
internal const val EMAIL_HOST = "app4.pbx-vendor.example"

/**
 * Both clients are cached per test by Rest.signedIn.
 */
internal val bram get() = Rest.signedIn("bram")
internal val anna get() = Rest.signedIn("anna")

/**
 * Only the activity is needed; mainController also gives the controller to tests that pause and
 * resume it.
 */
internal fun mainScreen(webHost: String = "localhost"): MainActivity = mainController(webHost).get()

/** Signed in, MainActivity started and its inbox loaded. */
internal fun mainController(webHost: String = "localhost"): ActivityController<MainActivity> {
    // FileProvider keeps the roots it read in a static map, which outlives a test; each test has its own files folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The web host decides which host the app signs in to.
    StandIn.signIn(webHost = webHost)
    // setup takes the activity through create, start and resume.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The inbox is loaded once its list has any row.
    waitUntil("the inbox") { rows(screen(main.get())).isNotEmpty() }
    return main
}

/**
 * Null when the screen shown is not a communications screen.
 */
internal fun communications(activity: MainActivity) = screen(activity) as? AddressableCommunicationFragment

/** Whether the communications screen shows this communication. */
internal fun loaded(activity: MainActivity, oid: String) = (communications(activity)?.communicationAdapter?.getPositionById(oid) ?: -1) >= 0

/**
 * The left container's child fragment manager holds the screen shown; its primary navigation
 * fragment is the current one.
 */
internal fun screen(activity: MainActivity): Fragment =
    activity.supportFragmentManager.findFragmentById(R.id.activity_left_fragment_container)!!.childFragmentManager.primaryNavigationFragment!!

/**
 * Only attached children are returned, so rows outside the visible area are not included.
 */
internal fun rows(fragment: Fragment): List<View> =
    fragment.requireView().findViewById<RecyclerView>(R.id.rvIncLoading)!!.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

/** The inbox row of this contact. */
internal fun inboxRow(activity: MainActivity, name: String) = rows(screen(activity)).first { texts(it).contains(name) }

/**
 * Views that are not visible, and with them all their children, add no text.
 */
internal fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    // Empty TextViews add nothing, so the list holds only text a user would read.
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    // A group's text is its children's, depth first in child order.
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The row of this communication, scrolled into view. */
internal fun row(screen: AddressableCommunicationFragment, oid: String): View {
    // The position comes from the adapter, since the row may not be attached yet.
    val rv = screen.requireView().findViewById<RecyclerView>(R.id.rvIncLoading)!!
    val position = screen.communicationAdapter!!.getPositionById(oid)
    rv.scrollToPosition(position)
    // The view holder exists only after a layout pass for the scrolled position, which the looper
    // runs.
    waitUntil("the row of $oid") { rv.findViewHolderForAdapterPosition(position) != null }
    return rv.findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Used for every wait in both test files; a failure names what was awaited.
 */
internal fun waitUntil(what: String, condition: () -> Boolean) {
    // The 20-second limit is measured in real time, not looper time.
    val end = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < end) {
        // Advancing the main looper by 50 ms runs posted work and callbacks from finished
        // requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        // A short real pause lets background threads progress before the next check.
        Thread.sleep(20)
    }
    // Reaching the limit fails the test with what was awaited.
    throw AssertionError("Timed out waiting for $what")
}

/** A user of the stand-in server outside the app: the far end of a chat, or a look at what the server holds. */
internal class Rest(user: String, password: String) {
    /**
     * The client trusts the server's certificates, so it can speak to it over TLS.
     */
    private val certificates = StandIn.server.clientCertificates()
    private val client = OkHttpClient.Builder().sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager).build()
    /**
     * The login runs when the instance is built, without a token; the "authentication" value of
     * its answer is the token for every later call.
     */
    private val token = send("POST", "me/login", """{"userName":"$user","password":"$password"}""", null)!!.asJsonObject["authentication"].asString

    /**
     * Each call sends the token and returns the parsed JSON, or null for an empty body.
     */
    fun get(path: String) = send("GET", path, null, token)
    fun post(path: String, json: String) = send("POST", path, json, token)
    fun put(path: String, json: String) = send("PUT", path, json, token)
    fun patch(path: String, json: String) = send("PATCH", path, json, token)

    companion object {
        // The application the cached clients were created for.
        private var app: Any? = null
        // Clients by user name, so each user logs in once per test.
        private val users = HashMap<String, Rest>()

        /** Signed in once per test: the server starts each test from its seed. */
        fun signedIn(user: String): Rest {
            // Robolectric creates a new Application for each test, so a changed instance clears
            // the clients and their tokens from the test before.
            if (app !== RuntimeEnvironment.getApplication()) users.clear().also { app = RuntimeEnvironment.getApplication() }
            // The password is the user name followed by "-secret".
            return users.getOrPut(user) { Rest(user, "$user-secret") }
        }
    }

    private fun send(method: String, path: String, json: String?, token: String?): com.google.gson.JsonElement? {
        // Paths are relative to the server's base URL.
        val request = Request.Builder().url(StandIn.server.baseUrl() + path)
            .method(method, json?.toRequestBody("application/json".toMediaType()))
        // The token is sent with the "ixrivik" scheme in the Authorization header; the login call
        // has none.
        token?.let { request.header("Authorization", "ixrivik $it") }
        client.newCall(request.build()).execute().use { response ->
            val body = response.body!!.string()
            // A non-success status fails with the method, path, code and body, to show which call
            // the server refused.
            check(response.isSuccessful) { "$method $path: ${response.code} $body" }
            // An empty body is returned as null instead of being parsed.
            return if (body.isEmpty()) null else JsonParser.parseString(body)
        }
    }
}
