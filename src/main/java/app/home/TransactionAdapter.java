/*
 * Transactions are appended one at a time, each row showing product, an identifier, price, status
 * and date. The constructor's userId is compared with each row's account id to decide whether the
 * account is appended to the identifier. A tap hands the transaction's id, not its position, to
 * the TransactionClickListener.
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

import app.data.TransactionItem;

/**
 * Rows of the transaction history. Rows placed by another account than userId (a downline's) are
 * marked with that account.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.RowHolder> {
    /**
     * Account id that counts as own; rows from it show the identifier without an account suffix.
     */
    private final String userId;
    private final List<TransactionItem> items = new ArrayList<>();
    private TransactionClickListener clickListener;

    public TransactionAdapter(String userId) {
        this.userId = userId;
    }

    public void setClickListener(TransactionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void add(TransactionItem item) {
        items.add(item);
        // The new item is last, so its position is size minus one.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        TransactionItem item = items.get(position);
        holder.product.setText(item.getProduct());
        // An empty account id also counts as own, so rows without one show the plain identifier.
        boolean own = item.getUserId().isEmpty() || item.getUserId().equals(userId);
        // For example, with userId "A1" and sid "123", a row from account "B2" shows "123 (B2)",
        // while a row from "A1" or "" shows "123".
        holder.sid.setText(own ? item.getSid() : item.getSid() + " (" + item.getUserId() + ")");
        holder.price.setText(item.getPrice());
        holder.status.setText(item.getStatus());
        holder.date.setText(item.getDate());
        holder.itemView.setOnClickListener(v -> {
            // item is captured at bind time, so the reported id belongs to the transaction this
            // row was bound to.
            if (clickListener != null) clickListener.onTransactionClick(item.getId());
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView product, sid, price, status, date;

        RowHolder(View itemView) {
            super(itemView);
            product = itemView.findViewById(R.id.transaction_product);
            sid = itemView.findViewById(R.id.transaction_sid);
            price = itemView.findViewById(R.id.transaction_price);
            status = itemView.findViewById(R.id.transaction_status);
            date = itemView.findViewById(R.id.transaction_date);
        }
    }

    public interface TransactionClickListener {
        void onTransactionClick(int transactionId);
    }
}
