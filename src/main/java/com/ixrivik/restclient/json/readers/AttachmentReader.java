/*
 * Maps one attachment JSON object to an Attachment, taking the file name from originalLocation and
 * keeping the contents as a base64 string.
 */
package com.ixrivik.restclient.json.readers;

import com.ixrivik.restclient.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentReader extends BaseReader<Attachment> {

    @Override
    protected Attachment getSingleObject(JSONObject ixrivikObject) throws JSONException {
        // The oid and common name are null when absent; other strings default to empty and size to
        // 0.
        String oid           = this.getOid(ixrivikObject);
        String commonName    = this.getCommonName(ixrivikObject);
        String fileName      = this.getString(ixrivikObject, "originalLocation", EMPTY_STRING);
        String mimetype      = this.getString(ixrivikObject, "mimeType", EMPTY_STRING);
        int size             = this.getInt(ixrivikObject, "size", 0);
        String b64contents   = this.getString(ixrivikObject, "contentsB64String", EMPTY_STRING);
        return new Attachment(oid, commonName, fileName, mimetype, size, b64contents);
    }
}
