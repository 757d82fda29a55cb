/*
 * Shows a multi-choice alert like the source filter, but its entries are news items: index 0 is an
 * all-items entry and each later index holds one item's text and id. The click listener keeps item
 * 0 and the item entries mutually exclusive in the checked array. The OK button and cancelling
 * both collect the ids of checked entries from index 1 upward and pass them to the subclass's
 * onDismiss. A null or empty list builds nothing, and show() then does nothing.
 */
package com.obrovan.ajt.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obrovan.ajt.model.NewsModel;

import java.util.ArrayList;
import java.util.List;

public abstract class MapClusterDialog {


    Activity activity;
    boolean[] itemsChecked;
    String[] itemsNames;
    String[] itemsIds;
    NewsModel selectedNews;
    AlertDialog dialog = null;
    AlertDialog.Builder dialogBuilder;

    /**
     * An empty list means only the all entry was left checked.
     */
    public abstract void onDismiss(List<String> selectedSources);

    public MapClusterDialog(Activity activity, List<NewsModel> sources) {
        this.activity = activity;
        if (sources != null && sources.size() > 0)
            createFilterData(sources);
    }

    public MapClusterDialog(Activity activity, List<NewsModel> sources, NewsModel selectedNews) {
        this.activity = activity;
        this.selectedNews = selectedNews;
        if (sources != null && sources.size() > 0)
            createFilterData(sources);
    }

    /**
     * Index i+1 holds news item i and item 0 always starts checked. For example, three items with
     * no selected news give checked {true, false, false, false}.
     */
    void createFilterData(List<NewsModel> sources) {

        itemsNames = new String[sources.size() + 1];
        itemsChecked = new boolean[sources.size() + 1];
        itemsIds = new String[sources.size() + 1];

        itemsNames[0] = "Все";
        itemsChecked[0] = true;
        itemsIds[0] = "";

        for (int i = 0; i < sources.size(); i++) {
            itemsNames[i + 1] = sources.get(i).getTxt();
            itemsIds[i + 1] = sources.get(i).getId();
            // Compares the selected news item's source with each entry's text, not with its id.
            itemsChecked[i+1] = selectedNews != null && selectedNews.getSource().equals(itemsNames[i + 1]);
        }

        init(itemsNames, itemsChecked);
    }

    private void init(String[] items, boolean[] checked) {
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Фильтр");
        dialogBuilder.setPositiveButton("ок", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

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
        dialogBuilder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Tested by label: ticking or unticking an item clears item 0, and clearing the
                // last ticked item puts item 0 back.
                if (!itemsNames[which].equals("Все")) {
                    itemsChecked[which] = isChecked;
                    itemsChecked[0] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(0, false);

                    boolean noItemChecked = true;
                    for (int j = 1; j < itemsNames.length; j++) {
                        if (itemsChecked[j])
                            noItemChecked = false;
                    }

                    if (noItemChecked) {

                        itemsChecked[0] = true;
                        ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                    }
                } else {
                    // If the array has item 0 marked, every item is cleared; otherwise item 0 is
                    // forced on in array and view.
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
        // Cancelling yields the same id list as the OK button.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
        dialog = dialogBuilder.create();
    }

    /**
     * builder.show() creates a new dialog on each call. Without items there is no builder and
     * nothing to show.
     */
    public void show() {

        if (dialogBuilder != null)
            dialogBuilder.show();
    }
}
