/*
 * Shows a full-screen promotional banner dialog whenever an activity resumes, built from the
 * banner stored in shared preferences. showBannerFull decides from the banner's period whether
 * enough time has passed, records the show time, and builds the dialog once per activity, reusing
 * it after that. A tap on the image opens the banner link, and the close and positive buttons
 * dismiss the dialog. Every call also schedules a timer that cancels the dialog on the main thread
 * after ten seconds. onResponseException gives subclasses one shared way to react to a failed
 * response by logging out and going to the entry screen.
 */
package com.obrovan.ajt.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.helpers.App;
import com.obrovan.ajt.helpers.Functions;
import com.obrovan.ajt.helpers.ResponseException;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.model.Banner;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BannerActivity extends FragmentActivity{

    /**
     * The dialog is built once per activity and reused; the timer and its task live in fields so
     * the next call can cancel the pending close.
     */
    Dialog dialog;
    final Handler handler = new Handler();
    TimerTask timerTask;
    Timer timer;

    @Override
    protected void onResume() {
        super.onResume();
        showBannerFull();
    }

    public void showBannerFull(){

        final Banner banner = SharedPreferencesUtil.readBannerFull();

        if(banner != null){

            // A period of 0 shows the banner once, while the App.isBannerShowed flag stays false.
            // Any other period counts as seconds since the last stored show time. For example, a
            // period of 60 shows the banner only when more than 60000 ms have passed.
            boolean show;
            if(banner.getBannerFullPeriod() == 0) {
                show = !App.isBannerShowed;
            } else {
                show = (System.currentTimeMillis() - SharedPreferencesUtil.readShowDate()) > banner.getBannerFullPeriod()*1000;
            }

            if(show) {

                SharedPreferencesUtil.writeShowDate(System.currentTimeMillis());
                App.isBannerShowed = true;

                // The view is inflated only the first time, so later calls rebind the same views
                // to the current banner.
                if (dialog == null) {
                    dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_banner_full);
                }

                if(dialog != null && dialog.isShowing()){
                    dialog.cancel();
                }

                final ImageView ivBanner = dialog.findViewById(R.id.iv_banner);
                final ImageView ivClose = dialog.findViewById(R.id.iv_close);
                final Button btnPositive = dialog.findViewById(R.id.btn_positive);
                final TextView tvTitle = dialog.findViewById(R.id.tv_title);
                Display display = this.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                // The window is sized when shown to the full display width, and to its height
                // minus the status bar.
                dialog.setOnShowListener(dialogInterface -> {
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setLayout(width, height - getStatusBarHeight());
                    }
                });
                tvTitle.setText(banner.getTitle());
                Picasso.get()
                        .load(banner.getBannerImage())
                        .placeholder(R.drawable.ic_stub)
                        .into(ivBanner);
                ivBanner.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    String url = banner.getBannerUrl();
                                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                        url = "http://" + url;
                                    }
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.cancel();
                            }
                        });
                ivClose.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                btnPositive.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        }

        // closes the banner dialog after 10 seconds
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // This task runs ten seconds after every call, whether or not a banner was
                        // shown this time, and cancels whatever dialog the field holds.
                        if(dialog !=null){
                            dialog.cancel();
                        }
                    }
                });
            }
        };
        // The previous timer is cancelled, so only the latest close is pending and its thread ends.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(timerTask, 10000);
    }

    /**
     * Reads the platform's status_bar_height dimension. If the identifier is not found, it returns
     * 0 and the dialog keeps the full display height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Shows the error message, clears the stored token so the user counts as logged out, then
     * replaces this screen with the entry screen.
     */
    public void onResponseException(ResponseException e) {
        Functions.showToast(this, e.statusResponse.errorMessage);
        SharedPreferencesUtil.setToken("");
        startActivity(new Intent(this, EnterActivity.class));
        finish();
    }
}
