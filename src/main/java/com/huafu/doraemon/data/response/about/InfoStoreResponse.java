/*
 * Holds one store for the About list. Callers fill it field by field through its setters and read
 * back only the id, name, image and opening-time data. Phone, address and opening time are each
 * wrapped in a small bean that holds a single text. The per-day opening rows keep their style and
 * color as the strings they were given.
 */
package com.huafu.doraemon.data.response.about;

import java.util.List;

import timeslot.StoreTimeSlot;

/**
 * A store as the About store list shows it, filled from storeinfo.StoreInfo.
 */
public class InfoStoreResponse {
    /**
     * Read back through getStoreCode, because there is no getStoreId.
     */
    private String storeId;
    private String name;
    private String description;
    private PhoneBean phone;
    private AddressBean address;
    /**
     * Only set, never read back by this class.
     */
    private List<StoreTimeSlot> timeSlots;
    private OpenTimeBean openTime;
    private List<OpenTimeDetailBean> openTimeDetails;
    private String email;
    private String facebook;
    private String website;
    private String instagram;
    private String line;
    private String storeImage;
    /**
     * Defaults to false until setCourseAccessEnabled is called.
     */
    private boolean courseAccessEnabled;
    /**
     * Defaults to false until setBookingSignInEnabled is called.
     */
    private boolean bookingSignInEnabled;

    /** The code the store is opened by: its id. */
    public String getStoreCode() {
        return storeId;
    }

    public String getName() {
        return name;
    }

    public String getStoreImage() {
        return storeImage;
    }

    public OpenTimeBean getOpenTime() {
        return openTime;
    }

    public List<OpenTimeDetailBean> getOpenTimeDetails() {
        return openTimeDetails;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPhone(PhoneBean phone) {
        this.phone = phone;
    }

    public void setAddress(AddressBean address) {
        this.address = address;
    }

    public void setTimeSlots(List<StoreTimeSlot> timeSlots) {
        this.timeSlots = timeSlots;
    }

    public void setOpenTime(OpenTimeBean openTime) {
        this.openTime = openTime;
    }

    public void setOpenTimeDetails(List<OpenTimeDetailBean> openTimeDetails) {
        this.openTimeDetails = openTimeDetails;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public void setStoreImage(String storeImage) {
        this.storeImage = storeImage;
    }

    public void setCourseAccessEnabled(boolean courseAccessEnabled) {
        this.courseAccessEnabled = courseAccessEnabled;
    }

    public void setBookingSignInEnabled(boolean bookingSignInEnabled) {
        this.bookingSignInEnabled = bookingSignInEnabled;
    }

    /**
     * Phone display text. It can only be set, because the bean has no getter.
     */
    public static class PhoneBean {
        private String text;

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Address display text. It is write-only, like the phone bean.
     */
    public static class AddressBean {
        private String text;

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * One-line summary of opening hours, the only wrapper bean whose text can be read back.
     */
    public static class OpenTimeBean {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * One row of the opening-hour details. Style and color are stored as raw strings, and this
     * class does no parsing or checking of them.
     */
    public static class OpenTimeDetailBean {
        private String style;
        private String color;
        private String dayOfWeek;
        private String openTimeDesc;

        public String getStyle() {
            return style;
        }

        public String getColor() {
            return color;
        }

        public String getDayOfWeek() {
            return dayOfWeek;
        }

        public String getOpenTimeDesc() {
            return openTimeDesc;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setDayOfWeek(String dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        public void setOpenTimeDesc(String openTimeDesc) {
            this.openTimeDesc = openTimeDesc;
        }
    }
}
