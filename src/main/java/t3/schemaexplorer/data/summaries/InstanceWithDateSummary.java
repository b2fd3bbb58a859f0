/*
 * Collects statistics over date-time values: the exact count, minimum and maximum, counts per
 * hour, weekday, month and ISO week in the system default zone, and a reservoir sample of the
 * dates. record fills the counters, and complete turns each counter array into shares of the
 * count. The share getters must be called only after complete, because the share maps stay unset
 * until then.
 */
package t3.schemaexplorer.data.summaries;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.BsonValue;

/**
 * Earliest and latest date, the shares of the hours of the day, weekdays, months and weeks of
 * the year (over all values, in the local time zone), and a sample of at most MAX_VALUES dates.
 */
public class InstanceWithDateSummary extends InstanceNodeSummary {
    private static final long serialVersionUID = 1L;

    private long count;
    /**
     * Sentinels that the first recorded date replaces; the date getters return empty while count
     * is zero, so these are never shown.
     */
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private final ArrayList<Date> samples = new ArrayList<>();
    /**
     * Transient, so serialization keeps only the shares that complete computes; weeks has 52 slots
     * because record folds ISO week 53 into the last one.
     */
    private transient long[] hours = new long[24], days = new long[7], months = new long[12], weeks = new long[52];
    private HashMap<Integer, Double> hourShares, dayShares, monthShares, weekShares;

    @Override
    public void record(BsonValue value) {
        if (!value.isDateTime())
            return;
        long millis = value.asDateTime().getValue();
        count++;
        min = Math.min(min, millis);
        max = Math.max(max, millis);
        sample(samples, new Date(millis));
        ZonedDateTime time = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
        hours[time.getHour()]++;
        // getValue runs from Monday 1 to Sunday 7, so Monday goes to index 0.
        days[time.getDayOfWeek().getValue() - 1]++;
        months[time.getMonthValue() - 1]++;
        // ISO week 53 gives min(52, 53) - 1 = 51, the same slot as week 52.
        weeks[Math.min(52, time.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)) - 1]++;
    }

    @Override
    public void complete() {
        hourShares = shares(hours);
        dayShares = shares(days);
        monthShares = shares(months);
        weekShares = shares(weeks);
    }

    private HashMap<Integer, Double> shares(long[] counts) {
        HashMap<Integer, Double> shares = new HashMap<>();
        for (int i = 0; i < counts.length; i++)
            shares.put(i, count == 0 ? 0 : (double) counts[i] / count);
        return shares;
    }

    public Optional<Date> getMinDate() {
        return count == 0 ? Optional.empty() : Optional.of(new Date(min));
    }

    public Optional<Date> getMaxDate() {
        return count == 0 ? Optional.empty() : Optional.of(new Date(max));
    }

    public List<Date> getDateSamples() {
        return Collections.unmodifiableList(samples);
    }

    /** Hour 0 (0:00-1:00) to 23 to share (0..1). */
    public Map<Integer, Double> getHourOfDayCounts() {
        return Collections.unmodifiableMap(hourShares);
    }

    /** Day 0 (Monday) to 6 (Sunday) to share. */
    public Map<Integer, Double> getDayOfWeekCounts() {
        return Collections.unmodifiableMap(dayShares);
    }

    /** Month 0 (January) to 11 to share. */
    public Map<Integer, Double> getMonthCounts() {
        return Collections.unmodifiableMap(monthShares);
    }

    /** ISO week 1 to 52 (index 0 to 51; week 53 counts as 52) to share. */
    public Map<Integer, Double> getWeekCounts() {
        return Collections.unmodifiableMap(weekShares);
    }

    @Override
    public String getTitle() {
        return "Date distribution";
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) {
        visitor.visit(this);
    }
}
