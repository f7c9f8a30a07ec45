/*
 * Checks the current time from an NTP time source against one of four rules fixed at construction:
 * weekday, weekend, before a clock time or after one. evaluate takes a single current reading
 * rather than the history, so the freshness argument plays no part here. For the two clock rules
 * it parses the first policy value as "HHhMM" into the public hours and minutes fields, which keep
 * the last parsed time between calls. getFailedMessage and toString read the same operation to
 * build their text.
 */
package be.evvono.priman.androidProviders.policy.context.model.operations;

import be.evvono.priman.androidProviders.context.ntpTime.NTPTime;
import be.evvono.priman.androidProviders.context.ntpTime.NTPTimeProvider;
import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyCondition;
import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyOperation;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.Calendar;

public class TimeOperation extends ContextPolicyOperation {

    public static final int ERRORCODE_BAD_PROVIDER = 10;
    public static final int ERRORCODE_NOT_WEEKDAY = 11;
    public static final int ERRORCODE_NOT_WEEKEND = 12;
    public static final int ERRORCODE_NOT_BEFORE = 13;
    public static final int ERRORCODE_NOT_AFTER = 14;
    public static final int ERRORCODE_BAD_TIME = 15;

    public enum TimeOperations {is_weekday, is_weekend, is_before, is_after}

    private TimeOperations operation;
    /**
     * Set only through setTime during an is_before or is_after evaluation; zero until then.
     */
    public int hours;
    public int minutes;

    public TimeOperations getOperation() {
        return operation;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getHours() {
        return hours;
    }

    public TimeOperation(TimeOperations operation){
        this.operation = operation;
    }

    /**
     * Accepts hours 0–23 and minutes 0–59; the exception it throws is caught in evaluate and
     * reported as the bad-time code.
     */
    private void setTime(int hours,int minutes){
        if(hours < 0 || hours > 23 || minutes < 0 || minutes > 59){
            throw new IllegalArgumentException("invalid time specified: "+hours+"h"+minutes);
        }
        this.hours = hours;
        this.minutes = minutes;
    }

    @Override
    public int evaluate(ContextSPI source, long freshness, String... value) {

        if (!(source instanceof NTPTimeProvider)) {
            return ERRORCODE_BAD_PROVIDER;
        }

        NTPTime time = (NTPTime) source.getCurrentContext();
        if (time == null) {
            return ContextPolicyCondition.ERRORCODE_OLD_CONTEXT;
        }

        Calendar contextCal = time.getCalendar();

        switch (operation) {
            case is_weekday: {
                int dayOfWeek = contextCal.get(Calendar.DAY_OF_WEEK);
                // Calendar numbers days from SUNDAY to SATURDAY, so these two values are the
                // weekend.
                if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                    return ERRORCODE_NOT_WEEKDAY;
                }
                return ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED;
            }
            case is_weekend: {
                int day = contextCal.get(Calendar.DAY_OF_WEEK);
                if(day == Calendar.SUNDAY || day == Calendar.SATURDAY){
                    return ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED;
                }else{
                    return ERRORCODE_NOT_WEEKEND;
                }
            }
            case is_after: {
                try {
                    // Value "22h13" splits into "22" and "13". A value of "22" alone, a
                    // non-number, an out-of-range time or no value at all throws and falls to the
                    // catch.
                    String[] s = value[0].split("h");
                    setTime(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
                } catch (Exception e) {
                    return ERRORCODE_BAD_TIME;
                }
                int h1 = contextCal.get(Calendar.HOUR_OF_DAY);
                int m1 = contextCal.get(Calendar.MINUTE);

                // Fails only when the policy time is later than now, so an equal minute passes:
                // policy 22h13 is satisfied at 22:13 but not at 22:12.
                if (hours > h1 || (hours == h1 && minutes > m1)) {
                    return ERRORCODE_NOT_AFTER;
                }
                return ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED;
            }
            case is_before: {

                try {
                    String[] s = value[0].split("h");
                    setTime(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
                } catch (Exception e) {
                    return ERRORCODE_BAD_TIME;
                }

                int h2 = contextCal.get(Calendar.HOUR_OF_DAY);
                int m2 = contextCal.get(Calendar.MINUTE);

                // Requires the policy time to be strictly later than now, so at 22:13 policy 22h13
                // fails while 22h14 passes. Seconds are never compared.
                if (hours > h2 || (hours == h2 && minutes > m2)) {
                    return ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED;
                }
                return ERRORCODE_NOT_BEFORE;

            }
        }
        // Reached only if the operation matches none of the cases above.
        return ContextPolicyCondition.ERRORCODE_OLD_CONTEXT;
    }

    @Override
    protected String getFailedMessage(int errorCode) {
        switch (errorCode){
            case ERRORCODE_BAD_PROVIDER:return "Bad context source to validate "+operation.toString()+"operation";
            case ERRORCODE_NOT_WEEKDAY: return "Current day is not a weekday";
            case ERRORCODE_NOT_WEEKEND: return "Current day is not weekend";
            case ERRORCODE_NOT_BEFORE: return "Current time is not before policy time";
            case ERRORCODE_NOT_AFTER: return "Current time is not after policy time";
            case ERRORCODE_BAD_TIME: return "time not correctly specified in policy (hours should be split with 'h' as in 22h13";
            case ContextPolicyCondition.ERRORCODE_OLD_CONTEXT: return "Please make sure you are connected to the internet";
            default:return "Time condition failed due to unknown reason";
        }
    }

    @Override
    protected String getSatisfiedMessage() {
        return "time condition is satisfied";
    }

    @Override
    public String toString() {
        switch (operation){
            case is_weekday:return "is_weekday";
            case is_weekend:return "is_weekend";
            case is_after: return "is_after";
            case is_before: return "is_before";
            default: return "";
        }
    }
}
