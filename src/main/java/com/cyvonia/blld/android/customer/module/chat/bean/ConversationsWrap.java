/*
 * Wraps a list of conversations in one object and keeps the same list reference passed to the
 * constructor.
 */
package com.cyvonia.blld.android.customer.module.chat.bean;

import java.util.ArrayList;

public class ConversationsWrap {

    public ConversationsWrap(ArrayList<Conversation> conversations) {
        this.conversations = conversations;
    }

    public ArrayList<Conversation> conversations;
}
