/*
 * Pairs an attachment with an icon id for its preview and the file's Uri.
 */
package com.ixrivik.restclient.model

import android.net.Uri

data class ChatAttachment(val attachment: Attachment, val previewIconId: Int, val fileUri: Uri)
