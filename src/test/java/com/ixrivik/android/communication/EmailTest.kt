/*
 * Drives MainActivity's e-mail composer, viewer and sender address dialog for the EMAIL_HOST web
 * host and checks drafts and sent mail on the server through the anna and bram Rest clients. The
 * composer is a dialog reached through ShadowDialog; its draft id, the dialog shown and its
 * pending subscriptions are static on DialogFullScreenEmailComposer, so stopApp clears them after
 * each test. Actions on an e-mail start with emailAction, which taps row 1003 of the
 * communications screen and picks an entry by its label. Server state is read with drafts, the
 * user's drafts newest first, and email, a message found by subject.
 */
package com.ixrivik.android.communication

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.ixrivik.android.R
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.util.ContactsCompletionView
import com.ixrivik.android.util.storage.LogFile
import com.ixrivik.android.view.CommunicationInput
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Composing, saving, sending and reading e-mail, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class EmailTest {

    @Test
    fun newEmailWithRecipientsSenderAndAttachmentIsSavedByItsTimerAndSent() {
        val activity = mainScreen(EMAIL_HOST)
        // The e-mail icon on the main screen opens the composer for a new e-mail.
        activity.findViewById<View>(R.id.ivMainSearchEmail).performClick()
        val composer = ShadowDialog.getLatestDialog()
        // Recipients typed before the composer holds the server's new draft would not be saved in it.
        waitUntil("the draft") { DialogFullScreenEmailComposer.oid.let { it != null && it == drafts().firstOrNull()?.get("oid")?.asString } }
        // Each address is typed into its field and awaited in the draft before the next one.
        type(composer, R.id.toET, "bram@trading.test")
        type(composer, R.id.ccET, "carla@harbour.test")
        type(composer, R.id.bccET, "daan@bakker.test")
        // The sender field opens a choice dialog; its positive button takes the offered address.
        composer.findViewById<View>(R.id.fromLayout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitUntil("the sender") { composer.findViewById<TextView>(R.id.fromET).text.toString() == "anna@trading.test" }
        composer.findViewById<EditText>(R.id.subjectET).setText("Delivery week 14")
        composer.findViewById<EditText>(R.id.emailBody).setText("The pallets arrive on Tuesday.")

        // Advancing the main looper 31 seconds lets the composer's save timer fire without any
        // button press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitUntil("the draft saved by the timer") { drafts().firstOrNull()?.get("subject")?.asString == "Delivery week 14" }
        // All participants but the sender must be saved with the roles of the fields they were
        // typed in.
        assertEquals(listOf("rtTo bram@trading.test", "rtCc carla@harbour.test", "rtBcc daan@bakker.test"),
            drafts().first()["participants"].asJsonArray.map { it.asJsonObject }.filter { it["role"].asString != "rtFrom" }
                .map { it["role"].asString + " " + it["address"].asString })

        // The attachment button starts a picker; its result is a file shared through the app's
        // FileProvider authority.
        composer.findViewById<View>(R.id.attachmentPlus).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        val plan = File(activity.filesDir, "plan.txt").apply { writeText("Tuesday 9:00, gate 2") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(activity, "com.ixrivik.android.ixrivik.file.provider", plan)))
        // The picked file is added to the draft on the server.
        waitUntil("the attachment in the draft") { drafts().firstOrNull()?.get("attachments")?.asJsonArray?.size() == 1 }

        // The button reads "Send" here, with the draft ready to be sent.
        assertEquals("Send", composer.findViewById<TextView>(R.id.send).text.toString())
        composer.findViewById<View>(R.id.send).performClick()
        // The e-mail must reach the recipient with its one attachment.
        waitUntil("the e-mail at Bram") { email(bram, "Delivery week 14") != null }
        assertEquals(1, email(bram, "Delivery week 14")!!["attachments"].asJsonArray.size())
        waitUntil("the composer closed") { !composer.isShowing }
    }

    @Test
    fun savingBeforeTheServerHasGivenTheNewDraftKeepsTheComposerOpen() {
        val activity = mainScreen(EMAIL_HOST)
        activity.findViewById<View>(R.id.ivMainSearchEmail).performClick()
        val composer = ShadowDialog.getLatestDialog()
        // The main thread has not yet taken the server's answer, so the composer holds no draft id.
        composer.findViewById<EditText>(R.id.subjectET).setText("Delivery week 14")
        // Cancel asks what to do with the draft; the save entry is chosen.
        composer.findViewById<View>(R.id.cancel).performClick()
        textView(ShadowDialog.getLatestDialog(), activity.getString(R.string.dialog_drafts_save)).performClick()
        // With no draft id to save into, the composer stays open and keeps the typed subject.
        assertTrue(composer.isShowing)
        assertEquals("Delivery week 14", composer.findViewById<EditText>(R.id.subjectET).text.toString())
    }

    @Test
    fun replyReplyAllAndForwardStartFromTheOriginal() {
        val activity = mainScreen(EMAIL_HOST)
        inboxRow(activity, "Carla Smit").performClick()
        // The e-mail 1003 is on an older page, so it is pulled in first.
        pullUntilLoaded(activity, "1003")

        val reply = emailAction(activity, "Reply")
        // The reply is addressed to the original's sender, and its subject gets the "Re: " prefix.
        waitUntil("the reply's recipient") { recipients(reply, R.id.toET) == listOf("carla@harbour.test") }
        assertEquals("Re: Order 4711", reply.findViewById<EditText>(R.id.subjectET).text.toString())
        reply.findViewById<EditText>(R.id.emailBody).setText("Week 14 is confirmed.")
        reply.findViewById<View>(R.id.send).performClick()
        waitUntil("the reply sent") { email(anna, "Re: Order 4711")?.get("status")?.asString == "Sent" }
        // The sent reply is linked to e-mail 1003 through its "original" field.
        assertEquals("1003", email(anna, "Re: Order 4711")!!["original"].asJsonObject["oid"].asString)

        val replyAll = emailAction(activity, "Reply all")
        // Reply all puts the other recipient in Cc and keeps the sender in To.
        waitUntil("the recipients of all") { recipients(replyAll, R.id.ccET) == listOf("bram@trading.test") }
        assertEquals(listOf("carla@harbour.test"), recipients(replyAll, R.id.toET))
        replyAll.findViewById<View>(R.id.cancel).performClick()
        // The draft count is taken before the delete so the wait can expect exactly one fewer.
        val drafts = anna.get("communications/email/draft")!!.asJsonObject["data"].asJsonArray.size()
        textView(ShadowDialog.getLatestDialog(), activity.getString(R.string.dialog_drafts_delete)).performClick()
        waitUntil("the draft deleted") { anna.get("communications/email/draft")!!.asJsonObject["data"].asJsonArray.size() == drafts - 1 }

        val forward = emailAction(activity, "Forward")
        // Forwarding carries the original's attachment, shown in the attachment hint.
        waitUntil("the forwarded attachment") { forward.findViewById<TextView>(R.id.attachmentHint).text.startsWith("order-4711.txt") }
        // The trailing comma makes the typed address a recipient token.
        forward.findViewById<ContactsCompletionView>(R.id.toET).append("bram@trading.test,")
        forward.findViewById<View>(R.id.send).performClick()
        waitUntil("the forward at Bram") { email(bram, "Fwd: Order 4711") != null }
        // The forward reaches the recipient with the original attachment's name.
        assertEquals("order-4711.txt", email(bram, "Fwd: Order 4711")!!["attachments"].asJsonArray[0].asJsonObject["commonName"].asString)
    }

    @Test
    fun emailIsReadAndItsAttachmentOpenedInAnotherAppWhoseTemporaryFileIsDeletedOnReturn() {
        // The controller is kept so the activity can be paused and resumed below.
        val main = mainController(EMAIL_HOST)
        val activity = main.get()
        inboxRow(activity, "Carla Smit").performClick()
        pullUntilLoaded(activity, "1003")
        val viewer = emailAction(activity, "View")
        // The viewer shows the subject and sender of e-mail 1003, and a reply button.
        assertEquals(listOf("Order 4711", "Carla Smit"), listOf(R.id.subject, R.id.from).map { viewer.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.reply).visibility)

        // The attachment's text is a Spanned with one ClickableSpan; clicking it asks for
        // confirmation first.
        val attachment = viewer.findViewById<TextView>(R.id.attachment)
        (attachment.text as Spanned).getSpans(0, attachment.text.length, ClickableSpan::class.java).single().onClick(attachment)
        waitUntil("the confirmation") { activity.supportFragmentManager.fragments.any { it is DialogOkCancel } }
        activity.supportFragmentManager.fragments.first { it is DialogOkCancel }.requireView()
            .findViewById<View>(R.id.dialog_button_positive).performClick()
        // Confirming starts an ACTION_VIEW activity for another app.
        waitUntil("the attachment opened") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val opened = shadowOf(activity).nextStartedActivity
        val file = LogFile.getTempFile(activity, "txt")
        // The opened URI is the FileProvider URI of the temporary file LogFile gives for a txt
        // extension.
        assertEquals(FileProvider.getUriForFile(activity, "com.ixrivik.android.ixrivik.file.provider", file), opened.data)
        // The temporary file holds the attachment's text.
        assertTrue(file.readText().startsWith("Order 4711"))

        // Returning from the other app, seen as pause and resume, deletes the temporary file.
        main.pause().resume()
        assertFalse(file.exists())
    }

    @Test
    fun sendersAddressesFromAnEmailDialNumbersButNotWebAddresses() {
        // A JSON Patch gives contact 102 a web address of type URL before the app starts, so the
        // viewer lists it.
        anna.patch("addressables/102", """{"operations":[{"op":"add","path":"/telecomAddress/web"},
            {"op":"replace","path":"/telecomAddress/web/addressType","value":"URL"},
            {"op":"replace","path":"/telecomAddress/web/address","value":"https://harbour.example"}]}""")
        val activity = mainScreen(EMAIL_HOST)
        inboxRow(activity, "Carla Smit").performClick()
        pullUntilLoaded(activity, "1003")
        // Clicking the sender opens a dialog listing the sender's addresses.
        emailAction(activity, "View").findViewById<View>(R.id.from).performClick()
        val addresses = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.addresses_list)
        // Four addresses must be listed, the web address among them.
        waitUntil("Carla's addresses") { addresses.childCount == 4 }

        // Tapping the web address must not ask to call; the looper runs any posted work before the
        // check.
        addresses.children.first { texts(it).contains("https://harbour.example") }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is DialogOkCancel })
        // Tapping the phone number asks whether to call.
        addresses.children.first { texts(it).contains("+31687654321") }.performClick()
        waitUntil("the question to call") { activity.supportFragmentManager.fragments.any { it is DialogOkCancel } }
    }

    @Test
    fun emailInputOfACommunicationsScreenComposesAnEmailToTheContact() {
        val activity = mainScreen(EMAIL_HOST)
        inboxRow(activity, "Carla Smit").performClick()
        pullUntilLoaded(activity, "1003")
        // For this contact the communications screen's input is an e-mail input.
        val input = communications(activity)!!.requireView().findViewById<CommunicationInput>(R.id.inputContainer)
        assertEquals(CommunicationInputType.EMAIL, input.communicationInputType)
        // The text typed into the input, sent with the send button, opens the composer.
        input.findViewById<EditText>(R.id.inputView).setText("Shall we meet on Monday?")
        (input.getChildAt(input.childCount - 1) as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()

        val composer = ShadowDialog.getLatestDialog()
        // The composer is addressed to the contact and takes the typed text as its body.
        waitUntil("the composer for Carla") { recipients(composer, R.id.toET) == listOf("carla@harbour.test") }
        assertEquals("Shall we meet on Monday?", composer.findViewById<EditText>(R.id.emailBody).text.toString())
    }

    /** A tap on the e-mail's row offers what to do with it; the choice opens the viewer or the composer. */
    private fun emailAction(activity: MainActivity, action: String): Dialog {
        // The row is scrolled into view before the tap.
        row(communications(activity)!!, "1003").performClick()
        // The choice dialog lists the actions by label; the one with this text is tapped.
        textView(ShadowDialog.getLatestDialog(), action).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The first visible TextView in the dialog whose text is exactly this label.
     */
    private fun textView(dialog: Dialog, text: String): TextView =
        views(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text && it.visibility == View.VISIBLE }

    /**
     * Every view of the tree, a parent before its children.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The addresses of the recipient tokens in a field, in order.
     */
    private fun recipients(composer: Dialog, field: Int) = composer.findViewById<ContactsCompletionView>(field).objects.map { it.address }

    /** A composer left open, or its answers still under way, would hand its draft and timer (shared state) to the next test. */
    @After
    fun stopApp() {
        // Clearing the subscriptions drops answers still under way before they reach the dialog.
        DialogFullScreenEmailComposer.compositeDisposable.clear()
        DialogFullScreenEmailComposer.dialogShown?.dismiss()
        // Running the looper lets the dismissal finish before the container stops.
        shadowOf(Looper.getMainLooper()).idle()
        stopKoin()
    }

    /** Types an address and a comma into a recipient field, which makes it a token the draft gets at once. */
    private fun type(composer: Dialog, field: Int, address: String) {
        // The participant count is taken first so the wait can tell when the typed address has
        // reached the draft.
        val recipients = drafts().first()["participants"].asJsonArray.size()
        // The trailing comma turns the typed address into a token.
        composer.findViewById<ContactsCompletionView>(field).append("$address,")
        waitUntil("$address in the draft") { drafts().first()["participants"].asJsonArray.size() > recipients }
        // The composer then loads the draft again and shows the server's recipients, as a user would see before typing on.
        waitUntil("the draft shown again") {
            // Tokens loaded from the server have an oid, so all three fields are checked until
            // every token has one.
            listOf(R.id.toET, R.id.ccET, R.id.bccET).all { id -> composer.findViewById<ContactsCompletionView>(id).objects.all { it.oid != null } }
        }
        // Advancing one more second lets main-thread work posted shortly after the reload run
        // before the next field is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The user's drafts as the server holds them, newest first. */
    private fun drafts(): List<JsonObject> =
        anna.get("communications/email/draft")!!.asJsonObject["data"].asJsonArray.map { it.asJsonObject["object"].asJsonObject }.reversed()

    /** The user's e-mail with this subject, as the server holds it. */
    private fun email(user: Rest, subject: String): JsonObject? =
        user.get("communications?limit=50")!!.asJsonObject["data"].asJsonArray.map { it.asJsonObject["object"].asJsonObject }
            .firstOrNull { it["objectType"].asString == "EmailMessage" && it["subject"].asString == subject }
}
