/*
 * Lets the user pick one of two radio options and writes the choice back to the hosting
 * questionnaire activity. It reads the current value with getSex(): 0 preselects the female button
 * and 1 the male button. Changes are tracked in a one-element array that the lambdas update. The
 * OK view passes that value to setSex before dismissing. The dialog is a plain Dialog around the
 * inflated radio group, shown with a transparent background and a width tied to the display size.
 */
package com.obrovan.ajt.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.activity.BaseActivity;
import com.obrovan.ajt.activity.QuestionaryActivity;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.Utils;

import java.lang.ref.WeakReference;

public class SelectionSexDialog extends DialogFragment {


    /**
     * Static, so all instances share it and each newInstance call replaces it; being weak, it does
     * not keep the activity alive.
     */
    protected static WeakReference<BaseActivity> activityReference;

    /**
     * Factory method
     *
     * @param activity the activity to which this dialog is presented
     * @return The dialog
     */
    public static SelectionSexDialog newInstance(final BaseActivity activity) {
        // The fragment gets no arguments; the activity is passed on only through the static
        // reference.
        SelectionSexDialog frag = new SelectionSexDialog();

        activityReference = new WeakReference<>(activity);

        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity, also after the system recreates the dialog, must be a
        // QuestionaryActivity, or this cast throws ClassCastException.
        final QuestionaryActivity activity = (QuestionaryActivity) getActivity();
        // Inflated without a parent, so the root's layout attributes are not applied; the window
        // size is set with setLayout below instead.
        RadioGroup radioGroup = (RadioGroup) activity.getLayoutInflater().inflate(R.layout.dialog_select_sex, null);

        final RadioButton radioButtonMale = radioGroup.findViewById(R.id.radioButtonMale);
        radioButtonMale.setTypeface(Constants.PFSquareSansPro_Regular);
        final RadioButton radioButtonFemale = radioGroup.findViewById(R.id.radioButtonFemale);
        radioButtonFemale.setTypeface(Constants.PFSquareSansPro_Regular);
        final TextView chooseSexOk = radioGroup.findViewById(R.id.chooseSexOk);
        chooseSexOk.setTypeface(Constants.PFSquareSansPro_Bold);
        final View divider = radioGroup.findViewById(R.id.divider);
        final TextView chooseSexCancel = radioGroup.findViewById(R.id.chooseSexCancel);
        chooseSexCancel.setTypeface(Constants.PFSquareSansPro_Bold);
        TextView selectSexTitle = radioGroup.findViewById(R.id.selectSexTitle);
        selectSexTitle.setTypeface(Constants.PFSquareSansPro_Bold);
        // A one-element array lets the lambdas below change the value while capturing a final
        // local. A starting value other than 0 or 1 leaves both buttons unchecked and the OK view
        // and divider as the layout defines them.
        final int[] sex = {activity.getSex()};
        if (sex[0] == 0) {
            radioButtonFemale.setTextColor(getResources().getColor(R.color.button_color));
            radioButtonFemale.setChecked(true);
            radioButtonMale.setTextColor(getResources().getColor(R.color.text_color));
            radioButtonMale.setChecked(false);
            divider.setVisibility(View.VISIBLE);
            chooseSexOk.setVisibility(View.VISIBLE);
        } else if (sex[0] == 1) {
            radioButtonMale.setTextColor(getResources().getColor(R.color.button_color));
            radioButtonMale.setChecked(true);
            radioButtonFemale.setTextColor(getResources().getColor(R.color.text_color));
            radioButtonFemale.setChecked(false);
            divider.setVisibility(View.VISIBLE);
            chooseSexOk.setVisibility(View.VISIBLE);
        }
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {


            // Any id other than the male button, including -1 from a cleared group, is treated as
            // the female choice and stores 0.
            if (checkedId == R.id.radioButtonMale) {
                radioButtonMale.setTextColor(getResources().getColor(R.color.button_color));
                radioButtonFemale.setTextColor(getResources().getColor(R.color.text_color));
                sex[0] = 1;
                divider.setVisibility(View.VISIBLE);
                chooseSexOk.setVisibility(View.VISIBLE);
            } else {
                radioButtonFemale.setTextColor(getResources().getColor(R.color.button_color));
                radioButtonMale.setTextColor(getResources().getColor(R.color.text_color));
                sex[0] = 0;
                divider.setVisibility(View.VISIBLE);
                chooseSexOk.setVisibility(View.VISIBLE);
            }
        });
        // One listener serves both the OK and cancel views and dispatches on the view id.
        View.OnClickListener onClick = v -> {
            switch (v.getId()) {
                case R.id.chooseSexOk:
                    // The value is written only when it is not -1, so if getSex returned -1 and
                    // nothing was picked, OK leaves the dialog open.
                    if (sex[0] != -1) {
                        activity.setSex(sex[0]);
                        dismiss();
                    }
                    break;
                case R.id.chooseSexCancel:
                    dismiss();
                    break;
            }
        };

        chooseSexOk.setOnClickListener(onClick);
        chooseSexCancel.setOnClickListener(onClick);

        Dialog dialog = new Dialog(activity);
        // Android requires requestWindowFeature to come before setContentView, otherwise it
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(radioGroup);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            double dimension = Utils.getMinDisplayDimension();
            // Width is 70% of the smaller display side, and height wraps the content. For example,
            // a 1080 side gives a width of 756.
            window.setLayout((int) (dimension * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
