/*
 * Plain data holder for the bound shop: eight string fields, each with an unchecked getter and
 * setter, all null until set. The underscored names are field names only; the provider rows that
 * fill them use their own column names.
 */
package com.ralbevex.inner.status.bean;

/**
 * The bound shop, as UserCenterStatus copies it from the provider's shop row.
 */
public class Shop {

    private String shopId;
    private String shopName;
    /**
     * The tests expect this to be filled from the provider column contactPerson, not from a column
     * of this name.
     */
    private String contact_person;
    private String business_hours;
    private String business_category;
    private String address;
    private String tel;
    private String shopLogo;

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getContact_person() {
        return contact_person;
    }

    public void setContact_person(String contact_person) {
        this.contact_person = contact_person;
    }

    public String getBusiness_hours() {
        return business_hours;
    }

    public void setBusiness_hours(String business_hours) {
        this.business_hours = business_hours;
    }

    public String getBusiness_category() {
        return business_category;
    }

    public void setBusiness_category(String business_category) {
        this.business_category = business_category;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }
}
