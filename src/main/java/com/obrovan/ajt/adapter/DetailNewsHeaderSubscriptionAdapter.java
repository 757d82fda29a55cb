/*
 * Shows subscription names as a list, inflating a fresh row for each position. Rows whose model
 * reports isSigned() false get white text on the background drawable named selected. Rows
 * reporting true get dark grey text on the plain background.
 */
package com.obrovan.ajt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.model.DetailSubscriptionsModel;

import java.util.List;

public class DetailNewsHeaderSubscriptionAdapter extends BaseAdapter {

    Context context;

    /**
     * Stored by reference from the constructor. A null list makes getCount return 0, so the list
     * asks for no rows.
     */
    private List<DetailSubscriptionsModel> subscription;

    public DetailNewsHeaderSubscriptionAdapter(List<DetailSubscriptionsModel> subscriptionsModels, Context context){
        this.subscription = subscriptionsModels;
        this.context = context;
    }

    @Override
    public int getCount() {
        if(subscription != null){
            return subscription.size();
        }else {
            return 0;
        }
    }

    @Override
    public DetailSubscriptionsModel getItem(int position) {
        if(subscription != null) {
            return subscription.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The row is inflated anew on every call, so the colour and background chosen below always
        // start from the layout's defaults.
        convertView = inflater.inflate(R.layout.item_list_detail_header_subscriptions, parent, false);

        TextView subscription_text = convertView.findViewById(R.id.itemListSubscriptionText);
        LinearLayout subscription_layout = convertView.findViewById(R.id.itemListSubscriptionLayout);

        subscription_text.setTypeface(Constants.PFSquareSansPro_Regular);
        subscription_text.setText(subscription.get(position).getName());

        // Both branches set the text colour and the background, so each row gets exactly one of
        // the two complete styles.
        if (!subscription.get(position).isSigned()) {
            subscription_text.setTextColor(context.getResources().getColor(android.R.color.white));
            subscription_layout.setBackgroundResource(R.drawable.subscriptions_item_background_selected);
        } else{
            subscription_text.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            subscription_layout.setBackgroundResource(R.drawable.subscriptions_item_background);
        }

        return convertView;
    }
}
