/*
 * Shows a list of SubscriptionsModel entries, each row with its text and a delete icon when
 * isToggle() is true, or an add icon otherwise; until setData supplies a list, the count is zero.
 */
package com.obrovan.ajt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.model.SubscriptionsModel;

import java.util.List;

public class SubscriptionsAdapter extends BaseAdapter {
    Context context;
    List<SubscriptionsModel> listSubscriptions;
    /**
     * Index 0, the delete icon, is used for toggled entries, and index 1, the add icon, for the
     * rest.
     */
    int[] images = {R.drawable.ic_delete, R.drawable.ic_add};
    boolean isTheme = true;

    public SubscriptionsAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<SubscriptionsModel> listSubscriptions) {
        // Keeps the caller's list as is; passing null brings the count back to zero.
        this.listSubscriptions = listSubscriptions;
    }

    @Override
    public int getCount() {
        if (listSubscriptions != null)
            return listSubscriptions.size();
        else
            return 0;
    }

    @Override
    public SubscriptionsModel getItem(int i) {
        if (listSubscriptions != null)
            return listSubscriptions.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View v;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.item_list_subscription, viewGroup, false);

        TextView itemListSubscriptionName = v.findViewById(R.id.itemListSubscriptionName);
        ImageView itemListSubscriptionImage = v.findViewById(R.id.itemListSubscriptionImage);


        // getView is only asked for positions below getCount, so the list is non-null here.
        itemListSubscriptionName.setText(listSubscriptions.get(position).getTxt());
        if (listSubscriptions.get(position).isToggle()) {
            itemListSubscriptionImage.setImageDrawable(context.getResources().getDrawable(images[0]));
        } else {
            itemListSubscriptionImage.setImageDrawable(context.getResources().getDrawable(images[1]));
        }

        return v;
    }
}
