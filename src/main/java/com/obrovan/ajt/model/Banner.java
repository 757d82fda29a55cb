/*
 * Gson-mapped banner record, with JSON keys bound through SerializedName. getBannerImage
 * substitutes a bundled placeholder image URI when no image is set. getDateComparator orders
 * banners by their created_dt text, parsed as "yyyy-MM-dd HH:mm:ss".
 */
package com.obrovan.ajt.model;

import android.net.Uri;

import com.obrovan.ajt.R;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public class Banner {
    int id;
    String title;

    @SerializedName("banner_image")
    String bannerImage;
    @SerializedName("banner_url")
    String bannerUrl;
    @SerializedName("banner_type")
    String bannerType;
    @SerializedName("banner_hor_type")
    String bannerHorType;
    @SerializedName("banner_full_period")
    int bannerFullPeriod;
    @SerializedName("created_dt")
    String createdDate;


    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBannerImage() {
        // When the image is missing or empty, an android.resource URI to the ic_stub_prop drawable
        // is returned, so callers always get a loadable image string.
        if (bannerImage == null || bannerImage.isEmpty()) return Uri.parse("android.resource://com.obrovan.ajt/" + R.drawable.ic_stub_prop).toString();
        return bannerImage;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getBannerType() {
        return bannerType;
    }

    public String getBannerHorType() {
        return bannerHorType;
    }

    public int getBannerFullPeriod() {
        return bannerFullPeriod;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public static Comparator getDateComparator() {
        return new Comparator<Banner>() {
            @Override
            public int compare(Banner o1, Banner o2) {
                // A new SimpleDateFormat is made on each comparison, so instances are never shared
                // between calls.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    return sdf.parse(o1.getCreatedDate()).compareTo(sdf.parse(o2.getCreatedDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // When either date cannot be parsed, the two banners compare as equal.
                return 0;
            }
        };
    }
}
