/*
 * Holds one notification of the account as plain fields filled through setters. The strings start
 * as "", and the id and the flags start as 0 and false until they are set.
 */
package app.data;

/**
 * One notification of the account, with its read state.
 */
public class NotificationItem {
    private int id;
    private String title = "";
    private String message = "";
    private String link = "";
    /**
     * Starts false, so a notification counts as unread until setRead(true) is called.
     */
    private boolean read;
    private boolean feedback;
    private boolean forAdmin;
    private String date = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Only this object changes, and nothing in this class sends the read state anywhere.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }

    public String getDate() {
        return date;
    }

    /**
     * Stored as given, with no parsing or format check.
     */
    public void setDate(String date) {
        this.date = date;
    }
}
