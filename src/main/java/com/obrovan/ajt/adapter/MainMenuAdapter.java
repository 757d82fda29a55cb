/*
 * Builds a fixed ten-row menu whose labels come by position from the main_menu_items string array
 * and whose icons come from the icons array. Positions 0, 3, 5 and 7 are section headers drawn
 * with the category layout and disabled in isEnabled; the others are clickable items with an icon.
 * The last label is overwritten with sign-in or sign-out text depending on whether a token is
 * stored, and checkIsLogged can be called again to refresh it.
 */
package com.obrovan.ajt.adapter;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;

public class MainMenuAdapter extends BaseAdapter {
    private final int CATEGORY = R.layout.main_menu_item_category;
    private final int ITEM = R.layout.main_menu_item;
    /**
     * Its length fixes the row count, and the zeros sit at header positions, which never load an
     * icon; main_menu_items needs at least as many entries, or label lookups go out of range.
     */
    protected int[] icons = {
            0,
            R.drawable.menu_ic_list,
            R.drawable.menu_ic_calendar,
            0,
            R.drawable.menu_ic_map,
            0,
            R.drawable.menu_ic_all_news,
            0,
            R.drawable.menu_ic_all_news,
            R.drawable.menu_ic_exit
    };
    private final String[] namesItem;
    private Context context;
    View view;
    private final int COUNT_ITEM;

    public MainMenuAdapter(Context _context) {
        this.context = _context;
        namesItem = context.getResources().getStringArray(R.array.main_menu_items);
        COUNT_ITEM = icons.length;
        checkIsLogged();
    }

    //подпись последнего пункта меню: вход или выход
    public void checkIsLogged() {
        if (context != null) {
            if (SharedPreferencesUtil.getToken().equals(""))//токена нет
                namesItem[COUNT_ITEM - 1] = "Вход";
            else//токен есть
                namesItem[COUNT_ITEM - 1] = "Выход";
        }
    }

    @Override
    public int getCount() {
        return COUNT_ITEM;
    }

    @Override
    public Object getItem(int i) {
        // Rows carry no item object, so callers identify them by position alone.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // These header positions must match the ones in isEnabled and the zero entries in icons.
        switch (i) {
            case 0:
            case 3:
            case 5:
            case 7:
                v = inflater.inflate(CATEGORY, viewGroup, false);
                TextView category = v.findViewById(R.id.mainMenuCategory);
                category.setTypeface(Constants.PFSquareSansPro_Light);
                category.setText(namesItem[i]);
                break;
            default:
                v = inflater.inflate(ITEM, viewGroup, false);
                TextView menuItem = v.findViewById(R.id.mainMenuItem);
                ImageView menuItemImage = v.findViewById(R.id.mainMenuItemImage);
                menuItemImage.setImageDrawable(AppCompatResources.getDrawable(context, icons[i]));
                menuItem.setTypeface(Constants.PFSquareSansPro_Light);
                menuItem.setText(namesItem[i]);
                break;
        }
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = true;
        // Headers return false so the list does not let them be selected or clicked.
        switch (position) {
            case 0:
            case 3:
            case 5:
            case 7:
                enabled = false;
                break;
        }
        return enabled;
    }
}
