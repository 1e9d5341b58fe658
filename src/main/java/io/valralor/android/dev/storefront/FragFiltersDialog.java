/*
 * Dialog that lets the user pick one value for each list-type filter held by the host ActMain,
 * then hands the choice back. loadFilters adds a caption and a Spinner for each such filter, uses
 * the filter's index as the spinner id, and puts an all entry first. When OK is pressed,
 * closeDialog turns each pick other than all into an ident and value pair and stores the pairs as
 * JSON in the activity's filterJSON. It then calls the target fragment's onActivityResult and
 * dismisses the dialog. The host must be an ActMain and a target fragment must be set.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.gson.Gson;
import com.intellex.pcpress.R;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.models.reader.EntityIssueFilterSend;

import java.util.ArrayList;
import java.util.List;

public class FragFiltersDialog extends AppCompatDialogFragment {
    private static final String TAG = "FragFiltersDialog";

    public static FragFiltersDialog newInstance() {
        FragFiltersDialog fragment = new FragFiltersDialog();

        return fragment;
    }

    public FragFiltersDialog() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

    }

    /**
     * Filled by loadFilters in the order the filters are added; closeDialog reads it back.
     */
    List<Spinner> spinners = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.storefront_filters, container, false);

        getDialog().setTitle(getString(R.string.filters));

        Button setButton = view.findViewById(R.id.button_filter_ok);

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        loadFilters(view);

        return view;
    }

    private void closeDialog(){
        ActMain act = (ActMain) getActivity();

        List<EntityIssueFilterSend> ids = new ArrayList<>();

        for (int i = 0; i < spinners.size(); i++) {
            long id = spinners.get(i).getSelectedItemId();
            // The spinner id is the filter's index in act.filters, as set in loadFilters.
            int listId = spinners.get(i).getId();
            // Item 0 is the "all" entry, so values are shifted by one
            if (id != 0) {
                EntityIssueFilterSend eifs = new EntityIssueFilterSend();
                eifs.ident = act.filters[listId].ident;
                // ArrayAdapter item ids equal positions, so picking the second value of a filter
                // gives an id of 2, which reads valueArray[1].
                eifs.value = act.filters[listId].valueArray[((int) id) - 1].id + "";
                ids.add(eifs);
            }
        }

        // If every spinner is left on all, the list is empty and the JSON is "[]".
        act.filterJSON = new Gson().toJson(ids);
        // The result goes directly to the target fragment, with the activity's own intent as the
        // data.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,  getActivity().getIntent());
        dismiss();
    }

    private void loadFilters(View view) {
        ActMain act = (ActMain) getActivity();

        LinearLayout ll = view.findViewById(R.id.filter_holder);

        for (int x = 0; x < act.filters.length; x++) {
            // Filters of any other type get no control and never appear in the JSON.
            if (act.filters[x].type.equals("list")) {


                ArrayList<String> names = new ArrayList<>();
                names.add(getString(R.string.filters_all));
                for (int y = 0; y < act.filters[x].valueArray.length; y++) {
                    names.add(act.filters[x].valueArray[y].name);
                }

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                TextView tv = new TextView(getActivity());
                tv.setText(act.filters[x].caption);
                ll.addView(tv, llp);


                Spinner spin = new Spinner(getActivity());
                // The index becomes the id so that closeDialog can find the filter again.
                spin.setId(x);

                ll.addView(spin, llp);
                spinners.add(spin);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adapter);

            }
        }

    }


    public class JsonFilters {
        public String[] message;

        public JsonFilters() {

        }

    }


}
