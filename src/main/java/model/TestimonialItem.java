package model;

/**
 * One testimonial: who wrote it (the signed-in user or another customer), their name and masked
 * phone, the message and its date.
 */
public class TestimonialItem {
    private boolean user;
    /**
     * The strings start as "", so an item whose setters were never called binds as blank text, not
     * null.
     */
    private String name = "";
    private String phone = "";
    private String message = "";
    private String date = "";

    public boolean isUser() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
