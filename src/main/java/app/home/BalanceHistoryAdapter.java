/*
 * Balance history entries are appended one at a time and each is bound into a row of description,
 * date, signed amount and resulting balance. The list only grows through add, which notifies the
 * single inserted position so RecyclerView can bind that row without rebinding the others.
 */
package app.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;
import java.util.List;

import app.data.BalanceHistoryItem;

/**
 * Rows of the balance history: description, date, the debit or credit amount and the balance after.
 */
public class BalanceHistoryAdapter extends RecyclerView.Adapter<BalanceHistoryAdapter.RowHolder> {
    /**
     * Entries are kept in arrival order, and an entry's index here is its adapter position.
     */
    private final List<BalanceHistoryItem> items = new ArrayList<>();

    public void add(BalanceHistoryItem item) {
        items.add(item);
        // The new entry is always last, so its position is size minus one; for example, the third
        // add notifies position 2.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_balance_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        BalanceHistoryItem item = items.get(position);
        holder.description.setText(item.getDescription());
        holder.date.setText(item.getDate());
        // A row is a debit when it has a non-zero debit amount, otherwise a credit.
        boolean debit = item.getDebit() != null && !item.getDebit().isEmpty() && !item.getDebit().equals("0");
        // A debit shows its debit amount with a minus sign in red, and any other row shows the
        // credit amount with a plus sign in green. For example, debit "0" and credit "500" give "+
        // 500".
        holder.amount.setText(debit ? "- " + item.getDebit() : "+ " + item.getCredit());
        holder.amount.setTextColor(holder.itemView.getResources().getColor(debit ? R.color.red : R.color.green));
        holder.balance.setText(item.getBalance());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView description, date, amount, balance;

        RowHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.history_description);
            date = itemView.findViewById(R.id.history_date);
            amount = itemView.findViewById(R.id.history_amount);
            balance = itemView.findViewById(R.id.history_balance);
        }
    }
}
