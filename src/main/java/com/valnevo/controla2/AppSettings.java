/*
 * Holds process-wide settings in static fields. The login token is also kept in the default
 * SharedPreferences and cached in the static token field. Report permission, customers, templates
 * and the selected customer id live only in memory and are gone when the process ends.
 * AlarmService reads the templates and the cached token, and GenerateReportActivity reads the
 * report flag and reloads the token.
 */
package com.valnevo.controla2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnevo.dtos.Customers;
import com.valnevo.dtos.Template;

import java.util.ArrayList;
import java.util.List;

public class AppSettings {
    /**
     * Empty until getToken or setToken runs; AlarmService reads this field directly, so it sees
     * whatever value was loaded last.
     */
    public static String token = "";
    private static String tokenKey = "token";
    private static boolean allowGenerateReports;
    private static List<Customers> customers = new ArrayList<>();
    private static List<Template> templates = new ArrayList<>();
    private static int customerIdSelected = 0;

    public static String getToken(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Every call reloads from preferences and overwrites the cache; "" is returned when no
        // token is stored.
        token = pref.getString(tokenKey, "");
        return AppSettings.token;
    }

    public static void setToken(String newToken, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(tokenKey, newToken);
        // commit writes synchronously, so the token is stored before the cached copy changes.
        editor.commit();
        AppSettings.token = newToken;
    }

    public static void clear(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Only the stored entry is removed; the static token keeps its old value until getToken
        // reloads it.
        editor.remove(tokenKey);
        editor.commit();
    }

    public static boolean isAllowGenerateReports() {
        return allowGenerateReports;
    }

    public static void setAllowGenerateReports(boolean allowGenerateReports) {
        AppSettings.allowGenerateReports = allowGenerateReports;
    }

    public static List<Customers> getCustomers() {
        return customers;
    }

    public static void setCustomers(List<Customers> customers) {
        AppSettings.customers = customers;
    }

    public static int getCustomerIdSelected() {
        return customerIdSelected;
    }

    public static void setCustomerIdSelected(int customerIdSelected) {
        AppSettings.customerIdSelected = customerIdSelected;
    }

    public static List<Template> getTemplates() {
        // This is the live list, not a copy; a later setTemplates swaps in a new list that callers
        // see only when they call this again.
        return templates;
    }

    public static void setTemplates(List<Template> templates) {
        AppSettings.templates = templates;
    }
}
