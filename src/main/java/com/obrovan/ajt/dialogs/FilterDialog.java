/*
 * Builds a multi-choice alert whose index 0 is an all-sources entry and whose later indexes each
 * hold one subscription, then passes the ids of the sources left checked to the subclass's
 * onDismiss. Construction fills three parallel arrays (names, ids, checked flags) and sets up the
 * builder. The item click listener keeps item 0 and the source entries mutually exclusive in the
 * checked array. The OK button and cancelling both read that array to build the result.
 * setItemsChecked swaps in a new checked array for later shows.
 */
package com.obrovan.ajt.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.model.SubscriptionsModel;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterDialog {


    Activity activity;
    boolean[] itemsChecked;
    String[] itemsNames;
    String[] itemsIds;
    NewsModel selectedNews;
    AlertDialog dialog = null;
    AlertDialog.Builder dialogBuilder;

    /**
     * Receives only the ids of checked sources, never the entry at index 0, so a dialog left on
     * the all-sources entry delivers an empty list; both the OK button and cancelling call it.
     */
    public abstract void onDismiss(List<String> selectedSources);

    /**
     * With a null or empty list nothing is built: the arrays stay null, show() does nothing and
     * the getters return null.
     */
    public FilterDialog(Activity activity, List<SubscriptionsModel> sources) {
        this.activity = activity;
        if (sources != null && sources.size() > 0)
            createFilterData(sources);
    }

    /**
     * selectedNews is assigned before createFilterData runs because that method reads it to decide
     * which source starts checked.
     */
    public FilterDialog(Activity activity, List<SubscriptionsModel> sources, NewsModel selectedNews) {
        this.activity = activity;
        this.selectedNews = selectedNews;
        if (sources != null && sources.size() > 0)
            createFilterData(sources);
    }

    /**
     * Each array has one slot more than the source list, so index i+1 belongs to source i and
     * index 0 to the all entry. Item 0 starts checked even when a source also matches, e.g.
     * sources A and B with selected news from B give checked {true, false, true}.
     */
    void createFilterData(List<SubscriptionsModel> sources) {

        itemsNames = new String[sources.size() + 1];
        itemsChecked = new boolean[sources.size() + 1];
        itemsIds = new String[sources.size() + 1];

        itemsNames[0] = "Все";
        itemsChecked[0] = true;
        itemsIds[0] = "";

        for (int i = 0; i < sources.size(); i++) {
            itemsNames[i + 1] = sources.get(i).getTxt();
            itemsIds[i + 1] = sources.get(i).getId();
            // The match compares the news item's source with the subscription's display text, not
            // with its id.
            itemsChecked[i+1] = selectedNews != null && selectedNews.getSource().equals(itemsNames[i + 1]);
        }

        init(itemsNames, itemsChecked);
    }

    private void init(String[] items, boolean[] checked) {
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Фильтр");
        dialogBuilder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                List<String> selectedSources = new ArrayList<>();
                // Starting at 1 keeps the all entry out of the result; with source ids 5 and 7 and
                // only the second checked, the list is [7].
                int i = 1;
                while (i < itemsChecked.length) {
                    if (itemsChecked[i]) {
                        selectedSources.add(itemsIds[i]);
                    }
                    i++;
                }
                onDismiss(selectedSources);
            }
        });
        // Item 0 is recognised by its label, not its index. Ticking or unticking a source unchecks
        // item 0 in both the array and the list view, and if that leaves no source checked, item 0
        // is checked again.
        dialogBuilder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (!itemsNames[which].equals("Все")) {
                    itemsChecked[which] = isChecked;
                    itemsChecked[0] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(0, false);

                    boolean noSourceChecked = true;
                    for (int j = 1; j < itemsNames.length; j++) {
                        if (itemsChecked[j])
                            noSourceChecked = false;
                    }

                    if (noSourceChecked) {

                        itemsChecked[0] = true;
                        ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                    }
                } else {
                    // If the array has item 0 set, every source is cleared in view and array;
                    // otherwise item 0 is forced back on in both.
                    if (itemsChecked[0]) {
                        for (int j = 1; j < itemsNames.length; j++) {
                            ((AlertDialog) dialog).getListView().setItemChecked(j, false);
                            itemsChecked[j] = false;
                        }
                    } else {
                        itemsChecked[0] = true;
                        ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                    }
                }
            }
        });
        // Cancelling reports the current selection exactly as OK does, so closing without OK still
        // applies any ticks.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()

        {
            @Override
            public void onCancel(DialogInterface dialog) {

                List<String> selectedSources = new ArrayList<>();
                int i = 1;
                while (i < itemsChecked.length) {
                    if (itemsChecked[i]) {
                        selectedSources.add(itemsIds[i]);
                    }
                    i++;
                }
                onDismiss(selectedSources);

            }
        });
        dialog =dialogBuilder.create();
    }

    /**
     * builder.show() creates a new dialog on each call, so setItemsChecked takes effect on the
     * next show. Without sources there is no builder and nothing to show.
     */
    public void show() {

        if (dialogBuilder != null)
            dialogBuilder.show();
    }

    public void clearFilter() {
        // Clears every flag including item 0, but only in this object's array; it makes no call on
        // a list view already on screen. The null test in the loop condition covers objects built
        // without sources.
        for (int i = 0; itemsChecked != null && i < itemsChecked.length; i++) {
            if (itemsChecked[i])
                itemsChecked[i] = false;
        }
    }

    public String[] getItemsIds() {

        return itemsIds;
    }

    public boolean[] getItemsChecked() {
        return itemsChecked;
    }

    /**
     * Uses the builder, so the object must have been built with a non-empty source list, and the
     * new array must be as long as the names array, since the click listener indexes both.
     */
    public void setItemsChecked(final boolean[] itemsChecked) {
        this.itemsChecked=itemsChecked;
        // The listener writes into the parameter array, which is now also the field that the OK
        // and cancel handlers read, so their result reflects clicks made against the new array.
        dialogBuilder.setMultiChoiceItems(itemsNames, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (!itemsNames[which].equals("Все")) {
                    itemsChecked[which] = isChecked;
                    itemsChecked[0] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(0, false);

                    boolean noSourceChecked = true;
                    for (int j = 1; j < itemsNames.length; j++) {
                        if (itemsChecked[j])
                            noSourceChecked = false;
                    }

                    if (noSourceChecked) {

                        itemsChecked[0] = true;
                        ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                    }
                } else {
                    if (itemsChecked[0]) {
                        for (int j = 1; j < itemsNames.length; j++) {
                            ((AlertDialog) dialog).getListView().setItemChecked(j, false);
                            itemsChecked[j] = false;
                        }
                    } else {
                        itemsChecked[0] = true;
                        ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                    }
                }
            }
        });

    }

}
