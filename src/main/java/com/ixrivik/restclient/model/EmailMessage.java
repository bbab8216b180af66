/*
 * An email-typed communication whose subject also becomes its contents; the one-argument
 * constructor uses DEFAULT_OID and an empty common name.
 */
package com.ixrivik.restclient.model;

public class EmailMessage extends Communication {
    public EmailMessage(String subject) {
        this(DEFAULT_OID, "", subject);
    }

    public EmailMessage(String oid, String commonName, String subject) {
        super(oid, CommunicationType.EMAIL, commonName);
        setSubject(subject);
        setContents(new Comment(subject));
    }
}
