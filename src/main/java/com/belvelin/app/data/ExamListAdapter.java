package com.belvelin.app.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvelin.app.R;

import java.util.List;

/** Rows of the dashboard's exam list: title and a duration/price line; a tap hands the item on. */
public class ExamListAdapter extends RecyclerView.Adapter<ExamListAdapter.Holder> {
    public interface OnItemClick { void onClick(ExamItem item); }

    private final List<ExamItem> items;
    private final OnItemClick listener;

    public ExamListAdapter(List<ExamItem> items, OnItemClick listener) {
        this.items = items;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title, meta;
        Holder(View v) { super(v); title = v.findViewById(R.id.examItemTitle); meta = v.findViewById(R.id.examItemMeta); }
    }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exam, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull Holder h, int position) {
        ExamItem e = items.get(position);
        h.title.setText(e.title);
        h.meta.setText("时长 " + e.durationMinutes + " 分钟 · " + (e.price > 0 ? "¥" + String.format("%.1f", e.price) : "免费"));
        h.itemView.setOnClickListener(v -> listener.onClick(e));
    }

    @Override public int getItemCount() { return items.size(); }
}
