/*
 * Gathers helpers shared by the app's screens, most of them thin wrappers over private preference
 * files opened through the stored Context: user_info for profile, session id, units and goals,
 * plus user_loggedin, fds, fds_emails and user_fb. storeUser fills user_info after a login reply;
 * until then getPHPSESSID, createAsyncHttpClient and the unit-dependent formatters only see
 * defaults. The remaining methods build navigation and focus listeners, dialogs, an HTTP client
 * and a daily 23:00 reminder. They also convert and format step distances, calories and unit
 * values.
 */
package com.jalvorio.an.actiontracker.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.DashboardActivity;
import com.jalvorio.an.actiontracker.FriendsActivity;
import com.jalvorio.an.actiontracker.GoalActivity;
import com.jalvorio.an.actiontracker.R;
import com.jalvorio.an.actiontracker.SettingsActivity;
import com.jalvorio.an.actiontracker.TrackActivity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation covers the SimpleDateFormat patterns built without a Locale, which then follow
 * the device's default locale.
 */
@SuppressLint("SimpleDateFormat")
public class GlobalMethod {

    // The back end's address; a run may point it elsewhere with -Dactiontracker.server=...
    String server = System.getProperty("actiontracker.server", "http://203.0.113.10/series8");
    /**
     * These three are derived from server once, when the object is built, so a later change to the
     * property does not reach an existing instance.
     */
    String website = server + "/index.php";
    String faq_url = server + "/faq/Series8_FAQ.html";
    String privacy_url = server + "/privacy/privacy.html";

    /**
     * Multiplier applied in getCalories after distance and weight.
     */
    double CONSTANT = 0.653;

    /**
     * Preference lookups and the keyboard service all go through this context.
     */
    Context mContext;

    public GlobalMethod(Context context) {
        mContext = context;
    }

    public String getFAQUrl() {
        return faq_url;
    }

    public String getPrivacyUrl() {
        return privacy_url;
    }

    /**
     * Overwrites the session id that getPHPSESSID returns and createAsyncHttpClient sends as a
     * header.
     */
    public void setPHPSESSID(String PHPSESSID) {
        SharedPreferences user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_info.edit();
        editor.putString("phpsessid", PHPSESSID);
        editor.commit();
    }

    /**
     * Keeps the user that a sign-up or login reply holds, with the default units, the login flag
     * and the session, and forgets any earlier Facebook sign-in.
     */
    public void storeUser(JSONObject jsonObject, String pwd) throws JSONException {
        // Facebook sign-out runs first, so it has happened even if a key read below throws
        // JSONException. In that case nothing in user_info is committed, because commit is never
        // reached.
        FacebookSdk.sdkInitialize(mContext);
        LoginManager.getInstance().logOut();

        JSONObject userObj = jsonObject.getJSONObject("user");

        SharedPreferences user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_info.edit();
        editor.putString("uid", userObj.getString("id"));
        editor.putString("name", userObj.getString("name"));
        editor.putString("email", userObj.getString("email"));
        editor.putString("pw", pwd);
        editor.putString("gender", userObj.getString("gender"));
        editor.putString("height", userObj.getString("height"));
        editor.putString("weight", userObj.getString("weight"));
        editor.putString("stride", userObj.getString("stride"));
        editor.putString("create_date", userObj.getString("create_date"));

        // Units are reset to the imperial choices on every login, replacing whatever setUnit saved
        // earlier.
        editor.putString("distance_unit", "miles");
        editor.putString("height_unit", "inch");
        editor.putString("weight_unit", "lbs");
        editor.putString("stride_unit", "inch");

        editor.commit();

        SharedPreferences user_loggedin = mContext.getSharedPreferences("user_loggedin", Context.MODE_PRIVATE);
        SharedPreferences.Editor loginEditor = user_loggedin.edit();
        loginEditor.putBoolean("loggedin", true);
        loginEditor.commit();

        // The session id is stored last, after both preference files are committed.
        setPHPSESSID(jsonObject.getString("session_id"));
    }

    public String getPHPSESSID() {
        SharedPreferences user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return user_info.getString("phpsessid", "");
    }

    public String getURL() {
        return website;
    }

    /**
     * Builds one listener for the drawer. For each of the five items it closes the drawer and
     * starts that screen, unless currActivity already is that screen. Any other item id returns
     * false, leaving it to the NavigationView's default handling.
     */
    public NavigationView.OnNavigationItemSelectedListener setOnNavItemSelectedListener(
        final Activity currActivity, final DrawerLayout mDrawerLayout) {
        final NavigationView.OnNavigationItemSelectedListener onisl =
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    boolean handled = true;

                    switch (menuItem.getItemId()) {
                        case R.id.nav_dashboard:
                            Intent dashboard = new Intent(currActivity, DashboardActivity.class);

                            if (currActivity instanceof DashboardActivity) {
                                // Already on this screen, so just close the navigation
                                mDrawerLayout.closeDrawers();
                            } else {
                                mDrawerLayout.closeDrawers();
                                currActivity.startActivity(dashboard);
                            }
                            break;
                        case R.id.nav_tracks:
                            if (currActivity instanceof TrackActivity) {
                                // Already on this screen, so just close the navigation
                                mDrawerLayout.closeDrawers();
                            } else {
                                mDrawerLayout.closeDrawers();
                                Intent tracks = new Intent(currActivity, TrackActivity.class);
                                currActivity.startActivity(tracks);
                            }
                            break;
                        case R.id.nav_goals:
                            if (currActivity instanceof GoalActivity) {
                                // Already on this screen, so just close the navigation
                                mDrawerLayout.closeDrawers();
                            } else {
                                mDrawerLayout.closeDrawers();
                                Intent goals = new Intent(currActivity, GoalActivity.class);
                                currActivity.startActivity(goals);
                            }
                            break;
                        case R.id.nav_friends:
                            if (currActivity instanceof FriendsActivity) {
                                // Already on this screen, so just close the navigation
                                mDrawerLayout.closeDrawers();
                            } else {
                                mDrawerLayout.closeDrawers();
                                Intent friends = new Intent(currActivity, FriendsActivity.class);
                                currActivity.startActivity(friends);
                            }
                            break;
                        case R.id.nav_settings:
                            if (currActivity instanceof SettingsActivity) {
                                // Already on this screen, so just close the navigation
                                mDrawerLayout.closeDrawers();
                            } else {
                                mDrawerLayout.closeDrawers();
                                Intent settings = new Intent(currActivity, SettingsActivity.class);
                                currActivity.startActivity(settings);
                            }
                            break;
                        default:
                            handled = false;
                            break;
                    }

                    return handled;
                }
            };

        return onisl;
    }

    /**
     * The (long) cast applies to 24 before the multiplications, so the whole product is computed
     * as a long. For example, 30 days gives 2,592,000,000, which exceeds the int range.
     */
    public long getDayInMillis(int noOfDays) {
        return (long) 24 * 60 * 60 * 1000 * noOfDays;
    }

    /**
     * requestFocusFromTouch gives the field focus even in touch mode before the input method is
     * asked to show; flag 0 is a plain request.
     */
    public void showSoftKeyboard(final EditText et) {
        et.requestFocusFromTouch();
        InputMethodManager lManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        lManager.showSoftInput(et, 0);
    }

    public void hideSoftKeyboard(EditText et) {
        et.clearFocus();
        InputMethodManager lManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs the field's window token to know which window's keyboard
        // to close.
        lManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * Treats "0" as a placeholder. On gaining focus, a field holding exactly "0" is emptied and
     * the keyboard shown; on losing focus, an empty field gets "0" back. Text such as "0.0" is
     * left alone. The focus state is read from et, not from the listener's arguments, so the
     * listener only suits the field it was built for.
     */
    public View.OnFocusChangeListener setEmptyOnFocus(final EditText et) {
        View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (et.hasFocus()) {
                    // If EditText gain focus
                    if (et.getText().toString().equals("0")) {
                        et.setText("");
                        showSoftKeyboard(et);
                    }
                } else {
                    // If EditText lose focus
                    if (et.getText().toString().equals("")) {
                        et.setText("0");
                    }
                }
            }
        };

        return ofcl;
    }

    /**
     * These getters read user_info and return the given default when the key was never written,
     * such as before storeUser has run.
     */
    public String getUserID() {
        SharedPreferences info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return info.getString("uid", "");
    }

    public String getUserName() {
        SharedPreferences info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return info.getString("name", "");
    }

    public String getUserEmail() {
        SharedPreferences info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return info.getString("email", "");
    }

    public String getUserPW() {
        SharedPreferences info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return info.getString("pw", "");
    }

    public String getUserGender() {
        SharedPreferences info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return info.getString("gender", "");
    }

    public String getUserHeight() {
        SharedPreferences info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return info.getString("height", "");
    }

    public String getUserWeight() {
        SharedPreferences info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return info.getString("weight", "");
    }

    public String getUserStride() {
        SharedPreferences info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return info.getString("stride", "");
    }

    /**
     * Reads the create_date written by storeUser in "yyyy-MM-dd HH:mm:ss" form and rewrites it as
     * two-digit day, full English month name and year. Any parse failure, including a missing
     * value, is printed and an empty result returned.
     */
    public String getUserJoinDate() {
        SharedPreferences info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String create_date = info.getString("create_date", "");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String joinDate = "";

        try {
            Date date = format.parse(create_date);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
            joinDate = dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return joinDate;
    }

    /**
     * The key is prefixed with today's date in the device time zone, so a goal only applies to the
     * day it was set. getDailyGoal builds the same key and falls back to "0" once the date
     * changes. Keys for earlier days stay in user_info.
     */
    public void setDailyGoal(String steps) {
        SharedPreferences user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_info.edit();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sdf.format(new Date());

        editor.putString(currentDate + "daily_goal", steps);
        editor.commit();
    }

    public String getDailyGoal() {
        SharedPreferences user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sdf.format(new Date());
        return user_info.getString(currentDate + "daily_goal", "0");
    }

    /**
     * Unlike the daily goal, this sits under one fixed key and lasts until overwritten.
     */
    public void setWeeklyGoal(String weeklyGoal) {
        SharedPreferences user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_info.edit();

        editor.putString("weekly_goal", weeklyGoal);
        editor.commit();
    }

    public String getWeeklyGoal() {
        SharedPreferences user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return user_info.getString("weekly_goal", "");
    }

    /**
     * Stores any name/value pair in user_info; the shown callers use distance_unit, height_unit,
     * weight_unit and stride_unit.
     */
    public void setUnit(String name, String unit) {
        SharedPreferences user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_info.edit();

        editor.putString(name, unit);
        editor.commit();
    }

    public String getUnit(String name) {
        SharedPreferences user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return user_info.getString(name, "");
    }

    /**
     * Returns the builder rather than a shown dialog, so callers can replace buttons before
     * calling show. Both default buttons only close the dialog, and setCancelable(false) stops the
     * back key and outside touches from closing it.
     */
    public AlertDialog.Builder createPopup(Activity app, String msg) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(app)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    })
                .setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });

        return builder;
    }

    /**
     * Each call builds a new client that sends the stored session id in a PHPSESSID header and
     * gives up after 30,000 ms.
     */
    public AsyncHttpClient createAsyncHttpClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("PHPSESSID", getPHPSESSID());
        client.setTimeout(1000 * 30); // 30 sec

        return client;
    }

    /**
     * The passed reference is replaced by a new dialog, so the caller has to keep the returned one
     * to dismiss it later.
     */
    public ProgressDialog initAndShow(Activity activity, ProgressDialog mProgressDialog) {
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.show();

        return mProgressDialog;
    }

    /**
     * Posts the comma-separated Facebook ids with the user id and, when the reply's result is "y",
     * keeps the friends found.
     */
    public void getFdsEmail(final String fb_ids) {
        AsyncHttpClient client = createAsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("action", "get_emails");
        params.put("uid", getUserID());
        params.put("fb_ids", fb_ids);

        client.post(
            getURL(),
            params,
            new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
                    String s = new String(response);

                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getString("result").equals("y")) {
                            // Each id is looked up in the reply, and an id mapped to an empty
                            // string is skipped. Otherwise the object's email and name are stored
                            // as email → name in fds and the email is added to a comma-joined
                            // list. For example, ids "11,22,33" with 22 empty give a list of two
                            // emails. A missing id key or a non-JSON reply throws JSONException,
                            // which is only printed, and nothing from that reply is committed.
                            String[] fb_ids_arr = fb_ids.split(",");
                            String fds_email = "";

                            SharedPreferences fds = mContext.getSharedPreferences("fds", Context.MODE_PRIVATE);
                            SharedPreferences.Editor fds_editor = fds.edit();

                            for (int i = 0; i < fb_ids_arr.length; i++) {
                                if (!jsonObject.getString(fb_ids_arr[i]).isEmpty()) {
                                    JSONObject fdsObj = jsonObject.getJSONObject(fb_ids_arr[i]);

                                    fds_editor.putString(fdsObj.getString("email"), fdsObj.getString("name"));
                                    if (fds_email.isEmpty()) {
                                        fds_email = fds_email + fdsObj.getString("email");
                                    } else {
                                        fds_email = fds_email + "," + fdsObj.getString("email");
                                    }
                                }
                            }

                            fds_editor.commit();
                            // The new list replaces the stored one entirely, while names in fds
                            // accumulate across calls.
                            setFdsEmail(fds_email);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(
                    final int statusCode,
                    final Header[] headers,
                    final byte[] errorResponse,
                    final Throwable e) {
                }
            });
    }

    public void setFdsEmail(String fds_email) {
        SharedPreferences fds_emails = mContext.getSharedPreferences("fds_emails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = fds_emails.edit();

        editor.putString("fds_email", fds_email);
        editor.commit();
    }

    public String getFdsEmail() {
        SharedPreferences fds_emails = mContext.getSharedPreferences("fds_emails", Context.MODE_PRIVATE);
        return fds_emails.getString("fds_email", "");
    }

    /**
     * Looks up the name by the email key written in getFdsEmail; an unknown email gives an empty
     * result.
     */
    public String getFdsName(String email) {
        SharedPreferences fds = mContext.getSharedPreferences("fds", Context.MODE_PRIVATE);
        return fds.getString(email, "");
    }

    public void setFbApprove(String approve) {
        SharedPreferences user_fb = mContext.getSharedPreferences("user_fb", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_fb.edit();

        editor.putString("approve", approve);
        editor.commit();
    }

    public String getFbApprove() {
        SharedPreferences user_fb = mContext.getSharedPreferences("user_fb", Context.MODE_PRIVATE);
        return user_fb.getString("approve", "");
    }

    /**
     * Adds vibration and sound, wraps the notification with id 1 in a broadcast to
     * NotificationPublisher and schedules it daily at 23:00. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeated call updates its extras.
     * setRepeating then replaces the earlier alarm instead of adding a second.
     */
    public void scheduleNotification(Activity activity, Notification notification) {

        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;

        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);

        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(
                activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Today at 23:00:00.000
        Calendar reminderCal = Calendar.getInstance();
        reminderCal.set(Calendar.MILLISECOND, 0);
        reminderCal.set(Calendar.SECOND, 0);
        reminderCal.set(Calendar.MINUTE, 0);
        reminderCal.set(Calendar.HOUR_OF_DAY, 23);

        long futureInMillis = reminderCal.getTimeInMillis();
        // Once 23:00 has passed, the first reminder is tomorrow's
        if (futureInMillis <= System.currentTimeMillis()) {
            // Example: called at 23:30, today's 23:00 is 30 minutes past, so one day is added and
            // the first reminder fires tomorrow; RTC_WAKEUP wakes the device for it.
            futureInMillis += getDayInMillis(1);
        }

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP, futureInMillis, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public Notification getNotification(Activity activity, String content) {
        Notification.Builder builder = new Notification.Builder(activity);
        builder.setContentTitle("Action Tracker");
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_launcher);

        return builder.build();
    }

    public boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty accepts null, so null and empty input are rejected before the pattern
        // is applied.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Rounds halves up to the given places by scaling, Math.round and scaling back. For example,
     * round(1.2345, 2) scales to 123.45, rounds to 123 and returns 1.23. Negative places throw
     * IllegalArgumentException, and very large products saturate at the long range.
     */
    public double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        long factor = (long) Math.pow(10, places);
        long tmp = Math.round(value * factor);
        return (double) tmp / factor;
    }

    /**
     * As the double version, but value * factor is a float, so Math.round returns an int and the
     * scaled value is limited to the int range and float precision.
     */
    public float round(float value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        long factor = (long) Math.pow(10, places);
        long tmp = Math.round(value * factor);
        return (float) tmp / factor;
    }

    /**
     * Multiplies steps by stride and divides by 1000. With distance_unit "miles" the result is
     * further divided by 1.609344, the kilometres in a mile; any other setting keeps the kilometre
     * figure. Example: 2000 steps at stride 0.75 gives 1.5, or about 0.932 in miles, shown as
     * "0.93".
     */
    public String getDistance(double steps, double stride) {
        String distanceText;

        if (getUnit("distance_unit").equals("miles")) {
            double distance = (steps * stride) / 1000 / 1.609344;
            double distance2dp = round(distance, 2);

            distanceText = convertToSpecificDP(distance2dp, "0.00");
        } else {
            double distance = (steps * stride) / 1000;
            double distance2dp = round(distance, 2);

            distanceText = convertToSpecificDP(distance2dp, "0.00");
        }

        return distanceText;
    }

    /**
     * Example: 2000 steps, stride 0.75 and weight 60 give 1.5 × 60 × 0.653 = 58.77, shown as
     * "58.7" because the one-decimal pattern truncates.
     */
    public String getCalories(double steps, double stride, double weight) {
        double calories = (steps * stride) / 1000 * weight * CONSTANT;

        return convertToSpecificDP(calories, "0.0");
    }

    /**
     * Rounds in two steps. round first rounds halves up to two places, then DecimalFormat
     * truncates to the pattern's places with the default locale's decimal separator. With "0.00"
     * the output equals the rounded value; with "0.0", 58.77 becomes "58.7".
     */
    public String convertToSpecificDP(double value, String format) {
        DecimalFormat df = new DecimalFormat(format);
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(round(value, 2));
    }

    /**
     * Same two steps through the float round, with its int-range limit.
     */
    public String convertToSpecificDP(float value, String format) {
        DecimalFormat df = new DecimalFormat(format);
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(round(value, 2));
    }

    /**
     * "to" multiplies by 0.453592, the kilograms in a pound, and any other direction divides, so
     * "10" gives about 4.53592. Non-numeric val throws NumberFormatException.
     */
    public String poundKG(String direction, String val) {
        if (direction.equals("to")) {
            // To KG
            return Double.toString(Double.parseDouble(val) * 0.453592);
        } else {
            // From KG to lbs
            return Double.toString(Double.parseDouble(val) / 0.453592);
        }
    }

    /**
     * Same scheme with 1609.34, the metres in a mile, so "1" with "to" gives 1609.34.
     */
    public String milesMeter(String direction, String val) {
        if (direction.equals("to")) {
            // To meter
            return Double.toString(Double.parseDouble(val) * 1609.34);
        } else {
            // From meter to miles
            return Double.toString(Double.parseDouble(val) / 1609.34);
        }
    }

    /**
     * Same scheme with 2.54 centimetres per inch, so "12" with "to" gives about 30.48.
     */
    public String inchCM(String direction, String val) {
        if (direction.equals("to")) {
            // To cm
            return Double.toString(Double.parseDouble(val) * 2.54);
        } else {
            // From cm to inch
            return Double.toString(Double.parseDouble(val) / 2.54);
        }
    }

    /**
     * Copies the entries into a new list and sorts it by value, highest first, leaving the map
     * untouched; {a=3, b=5} gives [b=5, a=3]. Collections.sort is stable, so equal values keep the
     * map's iteration order.
     */
    public <K, V extends Comparable<? super V>>
    List<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        List<Map.Entry<K, V>> sortedEntries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(
            sortedEntries,
            new Comparator<Map.Entry<K, V>>() {
                @Override
                public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                    return e2.getValue().compareTo(e1.getValue()); // reverse
                }
            });

        return sortedEntries;
    }

    /**
     * Starts the dashboard in a fresh task after clearing the current one, so no earlier screen
     * stays on the back stack, then finishes the calling activity.
     */
    public void relogin(Activity activity) {
        Intent dashboard = new Intent(activity, DashboardActivity.class);
        dashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
            Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(dashboard);

        activity.finish();
    }

    /**
     * Accepts digits and a decimal point but no sign, so negative values cannot be typed.
     */
    public KeyListener restrictInput() {
        return DigitsKeyListener.getInstance(false, true);
    }

    /**
     * Text with a decimal point is parsed, so "0.00" counts as zero, while text without one must
     * be exactly "0", so "00" does not count. Text containing a point that is not a number throws
     * NumberFormatException.
     */
    public boolean checkZero(String val) {
        if (val.contains(".")) {
            if (Double.parseDouble(val) == 0)
                return true;
            else
                return false;
        } else {
            if (val.equals("0")) {
                return true;
            }
            return false;
        }
    }
}
