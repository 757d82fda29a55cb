/*
 * News item model, held as string fields with plain getters and setters. It also serves as a map
 * cluster item: getPosition parses the event coordinates and falls back to (0,0). getDate and
 * getEventDate turn Unix-second strings into Date objects. getImg returns a bundled placeholder
 * URI when no image is set. An optional Banner and a Bitmap can be attached alongside the text
 * data.
 */
package com.obrovan.ajt.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obrovan.ajt.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;
import java.util.List;

public class NewsModel implements ClusterItem {
    private String id;
    private String dt;
    private String title;
    private String txt;
    private String img;
    private Bitmap bitmap;

    private String source_id;

    private String isEvent;
    private String event_lat;
    private String event_lng;
    private String event_address;
    private String event_dt;
    private String views;
    private String source;
    private List<String[]> tags;
    private List<String> images;
    private String tags_txt;
    private String source_subscr;
    private String tag0_Subscr;
    private String tag1_Subscr;
    /**
     * Unix time in seconds, kept as text and converted by getDate.
     */
    private String dateTS;
    private String eventDateTS;
    Banner banner;

    /**
     * Throws NumberFormatException when dateTS is null or not a whole number. For example,
     * "1500000000" becomes 1500000000000 ms.
     */
    public java.util.Date getDate() throws Exception {
        return new Date(Long.parseLong(dateTS) * 1000L);
    }

    /**
     * Same conversion as getDate, applied to eventDateTS.
     */
    public java.util.Date getEventDate() throws Exception {
        return new Date(Long.parseLong(eventDateTS) * 1000L);
    }

    public String getDateTS() {
        return dateTS;
    }

    public void setDateTS(String dateTS) {
        this.dateTS = dateTS;
    }

    public String getEventDateTS() {
        return eventDateTS;
    }

    public void setEventDateTS(String eventDateTS) {
        this.eventDateTS = eventDateTS;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    /**
     * Also fulfils ClusterItem, so the map cluster library reads the title from here.
     */
    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getImg() {
        // A missing or empty img yields an android.resource URI to ic_stub, so image loaders
        // always receive a usable string.
        if (img == null || img.isEmpty()) return Uri.parse("android.resource://com.obrovan.ajt/" + R.drawable.ic_stub).toString();
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getIsEvent() {
        return isEvent;
    }

    public void setIsEvent(String isEvent) {
        this.isEvent = isEvent;
    }

    public String getEvent_lat() {
        return event_lat;
    }

    public void setEvent_lat(String event_lat) {
        this.event_lat = event_lat;
    }

    public String getEvent_lng() {
        return event_lng;
    }

    public void setEvent_lng(String event_lng) {
        this.event_lng = event_lng;
    }

    public String getEvent_address() {
        return event_address;
    }

    public void setEvent_address(String event_address) {
        this.event_address = event_address;
    }

    public String getEvent_dt() {
        return event_dt;
    }

    public void setEvent_dt(String event_dt) {
        this.event_dt = event_dt;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<String[]> getTags() {
        return tags;
    }

    public void setTags(List<String[]> tags) {
        this.tags = tags;
    }

    public String getTags_txt() {
        return tags_txt;
    }

    public void setTags_txt(String tags_txt) {
        this.tags_txt = tags_txt;
    }

    public String getSource_id() {
        return source_id;
    }

    public void setSource_id(String source_id) {
        this.source_id = source_id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public String getSource_subscr() {
        return source_subscr;
    }

    public void setSource_subscr(String source_subscr) {
        this.source_subscr = source_subscr;
    }

    public String getTag0_Subscr() {
        return tag0_Subscr;
    }

    public void setTag0_Subscr(String tag0_Subscr) {
        this.tag0_Subscr = tag0_Subscr;
    }

    public String getTag1_Subscr() {
        return tag1_Subscr;
    }

    public void setTag1_Subscr(String tag1_Subscr) {
        this.tag1_Subscr = tag1_Subscr;
    }

    @Override
    public LatLng getPosition() {
        // Starts at (0,0) so an item whose coordinates are missing or not numeric still has a
        // position. For example, a null event_lat makes parseDouble throw, and (0,0) is returned.
        LatLng latLng = new LatLng(0,0);
        try {
            latLng = new LatLng(Double.parseDouble(getEvent_lat()), Double.parseDouble(getEvent_lng()));
        } catch (Exception e) {
        }
        return latLng;
    }

    @Override
    public String getSnippet() {
        // Returning null gives cluster markers no snippet text.
        return null;
    }

    public Banner getBanner() {
        return banner;
    }

    public void setBanner(Banner banner) {
        this.banner = banner;
    }

    @Override
    public String toString() {
        // Prints the raw img field, not the placeholder that getImg substitutes.
        return "NewsModel{" +
                "id='" + id + '\'' +
                ", dt='" + dt + '\'' +
                ", title='" + title + '\'' +
                ", txt='" + txt + '\'' +
                ", img='" + img + '\'' +
                ", bitmap=" + bitmap +
                ", source_id='" + source_id + '\'' +
                ", isEvent='" + isEvent + '\'' +
                ", event_lat='" + event_lat + '\'' +
                ", event_lng='" + event_lng + '\'' +
                ", event_address='" + event_address + '\'' +
                ", event_dt='" + event_dt + '\'' +
                ", views='" + views + '\'' +
                ", source='" + source + '\'' +
                ", tags=" + tags +
                ", images=" + images +
                ", tags_txt='" + tags_txt + '\'' +
                ", source_subscr='" + source_subscr + '\'' +
                ", tag0_Subscr='" + tag0_Subscr + '\'' +
                ", tag1_Subscr='" + tag1_Subscr + '\'' +
                ", dateTS='" + dateTS + '\'' +
                ", eventDateTS='" + eventDateTS + '\'' +
                ", banner=" + banner +
                '}';
    }
}
