package io.valralor.android.controllers.saved;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;

import java.util.List;

/**
 * A list of saved things (layout saved_list_fragment): the subclass fills it once its view exists,
 * and the empty text shows when there is nothing to list.
 */
abstract class SavedListFragment extends BaseFragment {

    RecyclerView recyclerView;
    TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saved_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.saved_list);
        emptyView = view.findViewById(R.id.saved_list_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        showItems();
    }

    /**
     * Fills the list, through show(items, binder, listener).
     */
    abstract void showItems();

    /**
     * Lists the items as saved_list_item rows.
     */
    <T> void show(List<T> items, SavedListAdapter.Binder<T> binder, SavedListAdapter.OnItemClickListener<T> listener) {
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setAdapter(new SavedListAdapter<>(R.layout.saved_list_item, items, binder, listener));
    }
}
