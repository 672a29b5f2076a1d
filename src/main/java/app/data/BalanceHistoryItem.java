package app.data;

/**
 * One row of the balance history: the amount debited or credited, the balance after it, what it
 * was for and when. Amounts are the server's formatted text.
 */
public class BalanceHistoryItem {
    private int id;
    /**
     * Strings start as "", but the setters store whatever they get, null included.
     */
    private String debit = "";
    private String credit = "";
    private String balance = "";
    private String description = "";
    private String date = "";

    public void setId(int id) {
        this.id = id;
    }

    public String getDebit() {
        return debit;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
