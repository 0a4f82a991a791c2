/*
 * Builds a grid screen from the dashboard layout: onCreate gives the list a two-column
 * ColumnGridLayoutManager and an EntryAdapter, which reads the subclass's titles once while being
 * constructed there. Each bound row shows its title, forwards taps to onEntryClick with the
 * holder's current adapter position, and posts a fade-in.
 */
package com.lordalio.suarahantuseramoffline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Base for screens that show a grid of entries. Subclasses supply the entry titles and handle
 * taps; each entry fades in when it is bound.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    private static final int COLUMNS = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        DetachingRecyclerView list = findViewById(R.id.dashboard_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        list.setAdapter(new EntryAdapter());
    }

    /**
     * The activity class names this screen links to, relative to the package.
     */
    protected abstract String[] getActivityClassNames();

    protected abstract String[] getEntryTitles();

    protected abstract void onEntryClick(int position);

    private final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Set while onCreate builds the adapter, so getEntryTitles must be ready by then; its
         * length is the item count.
         */
        private final String[] titles = getEntryTitles();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_entry, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            ((TextView) view).setText(titles[position]);
            // The position is read at tap time, not at binding, so it matches the row's place
            // after items shift.
            view.setOnClickListener(v -> onEntryClick(holder.getAdapterPosition()));
            view.post(new AnimationStarter(view, AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in)));
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
