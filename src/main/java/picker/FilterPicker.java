/*
 * Single-choice list dialog: the items and starting index are set before it shows, the view checks
 * that row, and a tap stores the new index, calls the listener with position and text, then
 * dismisses.
 */
package picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bookfastpos.actionfitness.R;

import dialog.BaseDialogFragment;

/**
 * A list of items with one selected. Tapping an item selects it, tells the listener and closes the
 * picker.
 */
public class FilterPicker extends BaseDialogFragment {

    public interface FilterListener {
        void onItemSelected(int position, String text);
    }

    /**
     * Never null, because setItems replaces null with an empty array, so the length checks below
     * never meet null.
     */
    private String[] items = new String[0];
    /**
     * Defaults to 0, the first item; it is not range-checked when set, so an out-of-range value
     * leaves no row checked.
     */
    private int selectedIndex;
    private FilterListener listener;

    public void setItems(String[] items) {
        this.items = items != null ? items : new String[0];
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** The selected item, or null when the index is outside the items. */
    public String getSelectedText() {
        return selectedIndex >= 0 && selectedIndex < items.length ? items[selectedIndex] : null;
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_filter_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ListView listView = view.findViewById(R.id.dialog_picker_list);
        // The adapter takes the array held at this moment, so calling setItems after the view
        // exists does not change the rows.
        listView.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_single_choice, items));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (selectedIndex >= 0 && selectedIndex < items.length) {
            listView.setItemChecked(selectedIndex, true);
            // setSelection scrolls the list so the checked row is visible.
            listView.setSelection(selectedIndex);
        }
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            selectedIndex = position;
            if (listener != null) {
                // position comes from the adapter built over items, so it indexes the same array
                // the rows show.
                listener.onItemSelected(position, items[position]);
            }
            dismissDialog();
        });
    }
}
