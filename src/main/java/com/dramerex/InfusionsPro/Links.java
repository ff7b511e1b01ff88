package com.dramerex.InfusionsPro;

public class Links {
    /*
    Every thing related to app updates and utilities are here
     */
    public static String sendTo = "contact@mail.example";
    // Place holder for app on google play store
    public static String url = "https://play.google.com/store/apps/details?id=com.dramerex.InfusionsPro";
    /**
     * Built once when the class loads, so later changes to url are not reflected here.
     */
    public static String Invite = "Download 'Infusions PRO'. A highly recommended app for advanced infusions calculations ! " + url;


}
