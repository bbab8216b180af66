/*
 * Creates an SMS Communication whose subject and contents both carry the given text; the
 * one-argument form uses DEFAULT_OID and an empty name.
 */
package com.ixrivik.restclient.model;

public class SMSMessage extends Communication {

    public SMSMessage(String subject) {
        this(DEFAULT_OID, "", subject);
    }

    public SMSMessage(String oid, String name, String ctn) {
        super(oid, CommunicationType.SMS, name);
        setSubject(ctn);
        setContents(new Comment(ctn));
    }
}
