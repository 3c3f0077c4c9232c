package com.melvefen.alertnlite.data_model;

import java.io.Serializable;

/**
 * A saved contact. contactId and contactKey identify the phone contact it was imported from and
 * are only used while importing.
 */
public class Contact implements Serializable {

    public long id;
    public String name;
    public String phone;
    public String email;
    public byte[] userImage;

    public long contactId;
    public String contactKey;

    public Contact() {
    }

    public Contact(long id, String name, String phone, String email, byte[] userImage) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.userImage = userImage;
    }
}
