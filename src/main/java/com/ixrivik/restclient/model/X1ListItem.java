/*
 * Links a list entry to a referenced item, with optional comments and a Communication, as an
 * IxrivikRelation of type X1ListItem. forward() returns the held item, so following the relation
 * leads to whatever the constructor or setItem last stored.
 */
package com.ixrivik.restclient.model;

public class X1ListItem extends IxrivikRelation<Referable> {

    private Referable item;
    private String comments;
    private Communication communication;

    /**
     * The shorter constructors chain to the full one and pass null for the comments and
     * communication they omit.
     */
    public X1ListItem(String oid, Referable item) {
        this(oid, item, null);
    }

    public X1ListItem(String oid, Referable item,String comments) {
        this(oid, item, comments, null);
    }

    public X1ListItem(String oid, Referable item,String comments, Communication communication) {
        super(oid, IxrivikObjectType.X1ListItem);
        this.item = item;
        this.comments = comments;
        this.communication = communication;
    }

    @Override
    public Referable forward() { return item; }

    public Referable getItem() {
        return item;
    }

    public void setItem(Referable item) {
        this.item = item;
    }

    public Communication getCommunication() {
        return communication;
    }

    public void setCommunication(Communication communication) {
        this.communication = communication;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
