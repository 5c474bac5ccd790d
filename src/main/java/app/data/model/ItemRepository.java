/*
 * Stores chats and messages in two SQLite tables, linked by the messages' conversation column.
 * Both saves insert or replace by primary key, so saving an existing id overwrites it. A message's
 * role is stored as 1 for a ReplyMessage and 0 otherwise, and read() rebuilds the matching
 * subclass from that number. Reads return new lists in a fixed order: chats by update time
 * descending, messages by time then insertion order. findById combines a single-row lookup with a
 * scan of the whole chat to find the prompt a reply answers.
 */
package app.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.chat.items.ChatMessage;
import app.chat.items.PromptMessage;
import app.chat.items.ReplyMessage;

/** The assistant's chats and their messages, in SQLite. */
public class ItemRepository {

    /**
     * The order here fixes the column indexes read() uses: 0 id, 1 conversation, 2 role, 3 text, 4
     * time.
     */
    private static final String[] MESSAGE_COLUMNS = {"id", "conversation", "role", "text", "time"};

    private final SQLiteOpenHelper helper;

    public ItemRepository(Context context) {
        // Database file chats.db at version 1; onCreate builds both tables the first time a
        // database is requested.
        helper = new SQLiteOpenHelper(context, "chats.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // id is the primary key of both tables; that key is what CONFLICT_REPLACE in the
                // save methods matches on.
                db.execSQL("CREATE TABLE conversations (id TEXT PRIMARY KEY, title TEXT,"
                        + " updated INTEGER)");
                db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, conversation TEXT,"
                        + " role INTEGER, text TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Every chat, the latest changed first. */
    public List<ListItem> getConversations() {
        List<ListItem> list = new ArrayList<>();
        // try-with-resources closes the cursor even if building a row throws.
        try (Cursor cursor = helper.getReadableDatabase().query("conversations",
                new String[]{"id", "title", "updated"}, null, null, null, null, "updated DESC")) {
            while (cursor.moveToNext()) {
                // Indexes 0 to 2 follow the projection order id, title, updated.
                list.add(new ListItem(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
            }
        }
        return list;
    }

    public Conversation getConversation(String id) {
        try (Cursor cursor = helper.getReadableDatabase().query("conversations",
                new String[]{"id", "title", "updated"}, "id = ?", new String[]{id},
                null, null, null)) {
            // moveToFirst is false for an unknown id, which gives null instead of an exception.
            return cursor.moveToFirst()
                    ? new Conversation(cursor.getString(0), cursor.getString(1), cursor.getLong(2))
                    : null;
        }
    }

    /** Adds the chat, or replaces the one with its id. */
    public void saveConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("id", conversation.getId());
        values.put("title", conversation.getTitle());
        values.put("updated", conversation.getUpdatedAt());
        // A row with the same id is replaced, so one method serves both creating and renaming a
        // chat.
        helper.getWritableDatabase().insertWithOnConflict("conversations", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Deletes the chats with these ids and their messages. */
    public void deleteConversations(String[] ids) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String id : ids) {
            // For each id, its messages are removed before the chat row. An empty array deletes
            // nothing.
            db.delete("messages", "conversation = ?", new String[]{id});
            db.delete("conversations", "id = ?", new String[]{id});
        }
    }

    /** The chat's messages in the order they were written. */
    public List<ChatMessage> getMessages(String conversationId) {
        List<ChatMessage> list = new ArrayList<>();
        // Ordering by time then rowid keeps messages with equal timestamps in insertion order.
        try (Cursor cursor = helper.getReadableDatabase().query("messages", MESSAGE_COLUMNS,
                "conversation = ?", new String[]{conversationId}, null, null, "time, rowid")) {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        }
        return list;
    }

    /** Adds the message, or replaces the one with its id. */
    public void saveMessage(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("conversation", message.getConversationId());
        // Any ChatMessage that is not a ReplyMessage is stored as 0 and read back as a
        // PromptMessage.
        values.put("role", message instanceof ReplyMessage ? 1 : 0);
        values.put("text", message.getText());
        values.put("time", message.getTime());
        helper.getWritableDatabase().insertWithOnConflict("messages", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteMessage(String id) {
        helper.getWritableDatabase().delete("messages", "id = ?", new String[]{id});
    }

    /**
     * Removes only the messages; the chat row and its title stay.
     */
    public void clearMessages(String conversationId) {
        helper.getWritableDatabase().delete("messages", "conversation = ?",
                new String[]{conversationId});
    }

    /**
     * The message with this id as an article; a reply quotes the prompt it answers (the last
     * prompt before it). Null when there is no such message.
     */
    public Article findById(String id) {
        // The first cursor is closed before getMessages opens another, so only one query is open
        // at a time.
        ChatMessage message;
        try (Cursor cursor = helper.getReadableDatabase().query("messages", MESSAGE_COLUMNS,
                "id = ?", new String[]{id}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            message = read(cursor);
        }
        String quote = null;
        // Walks the chat in stored order, keeping the latest prompt seen, and stops at the reply
        // itself. For P1, R1, P2, R2, the reply R2 quotes P2 and R1 quotes P1. A reply with no
        // earlier prompt, or any prompt looked up here, gets a null quote.
        if (message instanceof ReplyMessage) {
            for (ChatMessage earlier : getMessages(message.getConversationId())) {
                if (earlier.getId().equals(id)) {
                    break;
                }
                if (earlier instanceof PromptMessage) {
                    quote = earlier.getText();
                }
            }
        }
        return new Article(quote, message.getText());
    }

    private static ChatMessage read(Cursor cursor) {
        // Column 2 is role, and only the value 1 makes a ReplyMessage.
        return cursor.getInt(2) == 1
                ? new ReplyMessage(cursor.getString(0), cursor.getString(1), cursor.getString(3),
                cursor.getLong(4))
                : new PromptMessage(cursor.getString(0), cursor.getString(1), cursor.getString(3),
                cursor.getLong(4));
    }
}
