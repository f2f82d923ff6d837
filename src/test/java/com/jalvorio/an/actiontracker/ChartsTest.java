/*
 * Drives DetailsActivity and SummaryActivity against the back end and checks the bar chart, the
 * per-day list and the average. Each test stores tracks for a new account, opens the screen with
 * the wanted "page" extra, and waits until the asynchronous reply has filled the count.
 */
package com.jalvorio.an.actiontracker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import org.junit.Test;

/** Jobs 14 and 15: week details and the week or month summary. */
public class ChartsTest extends AppTestBase {
    /**
     * Calendar numbers Sunday as 1, so DAY_OF_WEEK - 1 is the bar index of today in a week that
     * starts on Sunday. On a Wednesday it is 4, giving index 3.
     */
    static final int TODAY_OF_WEEK = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    static final int TODAY_OF_MONTH = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    /**
     * Only the first data set is read. Each bar's value is one day's figure.
     */
    static BarDataSet bars(android.app.Activity screen) {
        return ((BarChart) screen.findViewById(R.id.barChart)).getData().getDataSetByIndex(0);
    }

    /**
     * Two decimals, rounded half up, as the screens print the average. For example, average(5000,
     * 4) gives "1250.00" and average(5000, 3) gives "1666.67".
     */
    static String average(double total, int days) {
        return BigDecimal.valueOf(total).divide(BigDecimal.valueOf(days), 2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The "page" extra selects which figure the screen charts, such as steps, distances or
     * calories.
     */
    static Intent page(Class<?> screen, String page) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen).putExtra("page", page);
    }

    @Test
    public void weekDetailsShowTodayByDayWithTheWeeklyAverage() throws Exception {
        addTrack(logIn("Rex"), 5000);
        DetailsActivity details = open(DetailsActivity.class, page(DetailsActivity.class, "steps"));
        waitFor(() -> text(details, R.id.details_count).equals("5000"));

        BarDataSet bars = bars(details);
        assertEquals(7, bars.getYVals().size());
        // Only today's bar carries the 5000 steps. Every other day of the week must be exactly 0.
        for (int day = 1; day <= 7; day++) {
            assertEquals(day == TODAY_OF_WEEK ? 5000f : 0f, bars.getEntryForXIndex(day - 1).getVal(), 0f);
        }
        ListView week = (ListView) details.findViewById(R.id.week_listview);
        TextView count = (TextView) week.getAdapter().getView(TODAY_OF_WEEK - 1, null, week).findViewById(R.id.count);
        assertEquals("5000", count.getText().toString());
        // The weekly average divides by the days elapsed so far, including today, not by 7. On a
        // Wednesday, 5000 / 4 gives 1250.00.
        assertEquals(average(5000, TODAY_OF_WEEK), text(details, R.id.weekly_avg_count));

        tapMenu(details, R.id.action_enlarge);
        // The enlarge menu item passes the same page on to the summary screen.
        assertEquals("steps", nextScreen(SummaryActivity.class).getStringExtra("page"));
    }

    @Test
    public void distanceDetailsFollowTheDistanceUnit() throws Exception {
        addTrack(logIn("Sal"), 5000);
        DetailsActivity miles = open(DetailsActivity.class, page(DetailsActivity.class, "distances"));
        // At the 0.7 m stride set by logIn, 5000 steps are 3500 m. That is 3500 / 1609.34 = 2.17
        // miles, or 3.5 km below.
        waitFor(() -> text(miles, R.id.details_count).equals("2.17"));
        assertEquals("miles", text(miles, R.id.details_unit));

        gm.setUnit("distance_unit", "km");
        DetailsActivity km = open(DetailsActivity.class, page(DetailsActivity.class, "distances"));
        waitFor(() -> text(km, R.id.details_count).equals("3.5"));
        assertEquals("km", text(km, R.id.details_unit));
    }

    @Test
    public void summarySwitchesBetweenWeekAndMonth() throws Exception {
        addTrack(logIn("Tom"), 5000);
        SummaryActivity summary = open(SummaryActivity.class, page(SummaryActivity.class, "steps"));
        waitFor(() -> text(summary, R.id.details_count).equals("5000"));
        assertEquals(7, bars(summary).getYVals().size());
        assertEquals(5000f, bars(summary).getEntryForXIndex(TODAY_OF_WEEK - 1).getVal(), 0f);
        assertEquals("Weekly average", text(summary, R.id.avg_tv));
        assertEquals(average(5000, TODAY_OF_WEEK), text(summary, R.id.weekly_avg_count));

        RadioGroup duration = (RadioGroup) summary.findViewById(R.id.duration_rg);
        // The group's second child is the month option.
        duration.check(duration.getChildAt(1).getId());
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        // The month chart has one bar per day of the current month. Waiting on the bar count
        // confirms that the month data has replaced the week data.
        waitFor(() -> bars(summary).getYVals().size() == days);
        assertEquals(5000f, bars(summary).getEntryForXIndex(TODAY_OF_MONTH - 1).getVal(), 0f);
        assertEquals("Monthly average", text(summary, R.id.avg_tv));
        // The monthly average is the total divided by today's day of the month.
        assertEquals(average(5000, TODAY_OF_MONTH), text(summary, R.id.weekly_avg_count));
    }

    @Test
    public void aMondayFirstLocaleKeepsTheWeekFromSundayToToday() throws Exception {
        Locale locale = Locale.getDefault();
        // The UK locale starts its week on Monday. This checks that both screens still build the
        // week from Sunday.
        Locale.setDefault(Locale.UK);
        try {
            JSONObject account = logIn("Una");
            // Sunday on or before today, which opens the week the screens show.
            LocalDate sunday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
            // Saturday before that Sunday belongs to the previous week and must not appear in any
            // bar.
            addTrack(account, 1000, sunday.minusDays(1));
            addTrack(account, 2000, sunday);
            for (android.app.Activity screen : new android.app.Activity[] {
                open(DetailsActivity.class, page(DetailsActivity.class, "steps")),
                open(SummaryActivity.class, page(SummaryActivity.class, "steps"))}) {
                waitFor(() -> ((BarChart) screen.findViewById(R.id.barChart)).getData() != null);
                assertEquals(2000f, bars(screen).getEntryForXIndex(0).getVal(), 0f);
                // The last bar, Saturday of the current week, stays empty because no track was
                // added for it.
                assertEquals(0f, bars(screen).getEntryForXIndex(6).getVal(), 0f);
                assertEquals(average(2000, TODAY_OF_WEEK), text(screen, R.id.weekly_avg_count));
            }
        } finally {
            // The default locale is global to the JVM, so it is restored even when an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }
}
