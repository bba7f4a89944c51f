/*
 * Keeps the list of scheduled profile entries and turns it into alarms. Each entry is one
 * comma-separated line: start hour, start minute, end hour, end minute, profile name, weekday
 * bitmask, enabled and noEnd. The lines are stored as one ';'-joined string in the Scheduler
 * preferences. parseEntries splits them into parallel arrays that every query reads, so each
 * change is followed by save and parseEntries. reschedule arms exact start and end broadcasts to
 * SchedulerReceiver for the enabled entry that starts next. scheduleNext and armRunningEnd act on
 * the entry running now, and overlaps and describeNext test a candidate against the stored ones.
 */
package it.brivivik.volumeace;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class Scheduler {

    private final String prefsName = "Scheduler";
    private final String listKey = "list";
    private final String lastKey = "LastScheduled";
    /**
     * Raw entry lines in stored order; index i here is index i in every parsed array below.
     */
    ArrayList entries = new ArrayList();
    /**
     * Parallel arrays rebuilt by parseEntries. They are null until its first call and stale after
     * any change to entries until the next call.
     */
    int[] startHours;
    int[] startMinutes;
    int[] endHours;
    int[] endMinutes;
    /**
     * Bit j, with 0 for Monday up to 6 for Sunday, marks a weekday the entry runs on; 0 means no
     * day at all.
     */
    int[] days;
    String[] names;
    int[] enabled;
    /**
     * Nonzero when the entry has only a start, so it gets no end alarm and no temp profile is
     * saved.
     */
    int[] noEnd;
    private SharedPreferences prefs;
    /**
     * One editor is kept for the object's whole life; commit writes synchronously.
     */
    private SharedPreferences.Editor editor;
    private Context context;

    private SchedulerActivity.SchedulerListener listener = null;

    /**
     * Only loads the raw lines, so any method reading the arrays must call parseEntries first or
     * rely on a caller that did.
     */
    public Scheduler(Context context) {
        editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        this.context = context;
        load();
    }

    private String serializeEntries() {
        StringBuilder result = new StringBuilder();
        // Each line gets its own trailing ';', e.g. two entries give "a;b;". A name holding ';' or
        // ',' breaks load and parseEntries, which split on those characters.
        for (Object entry : entries) {
            result.append((String)entry);
            result.append(";");
        }
        return result.toString();
    }

    private void load() {
        String allEntries = prefs.getString(listKey, "");
        String[] arr = allEntries.split(";");
        entries.clear();
        for (String s: arr) {
            // The trailing ';' and an empty stored string produce empty pieces, which this check
            // drops.
            if (s.length() > 0)
                entries.add(s);
        }
    }

    private void save() {
        editor.putString(listKey, serializeEntries());
        editor.commit();

        // The listener gets the new count only after the commit has finished.
        if (listener != null) {
            listener.onEntriesChanged(size());
        }
    }

    /*
     ** Gets the next trigger time in "DaysOfWeek" form, considering also if it should trigger TODAY
     */
    private Calendar nextTriggerTime(int hour, int minute, DaysOfWeek daysOfWeek) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(System.currentTimeMillis());
        int nowHour = time.get(Calendar.HOUR_OF_DAY);
        int nowMinute = time.get(Calendar.MINUTE);
        // A target that is now or already past moves to tomorrow, e.g. at 15:00 a target of 14:00
        // or 15:00 lands tomorrow. The days from DaysOfWeek.daysUntilNext are then added, so the
        // result is never in the past.
        if (hour < nowHour || (hour == nowHour && minute <= nowMinute)) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // Whole minutes make equal times from different entries compare equal.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        int addDays = daysOfWeek.daysUntilNext(time);
        if (addDays > 0) time.add(Calendar.DAY_OF_WEEK, addDays);
        return time;
    }

    /*
    ** Finds the index of the next active entry
     */

    private int findNextIndex() {
        long minTimeStart = Long.MAX_VALUE;
        long minTimeEnd = Long.MAX_VALUE;
        int n = size();
        int selN = -1;
        for (int i = 0; i < n; i++) {
            // A skipped entry (disabled, or with no days) leaves minTimeStart at the last computed
            // value, which is never below minTimeEnd, so it is never selected. The result is the
            // earliest next start, with the first entry winning ties, or -1.
            if (enabled[i] == 1 && days[i] > 0)
                minTimeStart = nextTriggerTime(startHours[i], startMinutes[i], new DaysOfWeek(days[i])).getTimeInMillis();
            if (minTimeStart < minTimeEnd) {
                minTimeEnd = minTimeStart;
                selN = i;
            }
        }
        return selN;
    }

    private String getLastScheduled() {
        return prefs.getString(lastKey, "");
    }

    private int indexOfName(String name) {
        for (int i = 0; i < size(); i++) {
            if (names[i].equals(name)) return i;
        }
        return -1;
    }

    private void setLastScheduled(String name) {
        editor.putString (lastKey, name);
        editor.commit();
    }

    void addEntry(int enabled, int noEnd, int startHour, int startMinute, int endHour, int endMinute, int days, String name) {
        String line = "";
        String tmpHour,tmpMin,tmpEndHour, tmpEndMin;

        // Zero-padding to two digits lets sortEntries, which compares whole lines as strings,
        // order them by time, e.g. "09,30,..." sorts before "10,00,...".
        if (startHour<10)
            tmpHour="0"+startHour;
        else
            tmpHour = String.valueOf(startHour);

        if (startMinute<10)
            tmpMin="0"+startMinute;
        else
            tmpMin = String.valueOf(startMinute);

        if (endHour<10)
            tmpEndHour="0"+endHour;
        else
            tmpEndHour = String.valueOf(endHour);

        if (endMinute<10)
            tmpEndMin="0"+endMinute;
        else
            tmpEndMin = String.valueOf(endMinute);

        line=tmpHour+","+tmpMin+","+tmpEndHour+","+tmpEndMin+","+name+","+days+","+enabled+","+noEnd;
        entries.add(line);
        save();
        parseEntries();
    }

    void removeAt(int index) {
        // Guards only the empty list; an index outside the list still throws.
        if (size() < 1) return;
        entries.remove(index);
        save();
        parseEntries();
    }

    void renameEntry(String oldName, String newName) {
        // Needs parsed arrays. updateEntry rewrites the line and re-parses without changing the
        // count, so the loop bound stays valid and every entry with the old name is renamed.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(oldName)) {
                updateEntry(i, enabled[i], noEnd[i], startHours[i], startMinutes[i], endHours[i], endMinutes[i], days[i], newName);
            }
        }
    }

    void removeByName(String name) {
        int idx;
        // Re-parsing after each removal keeps names in step with entries, so the next indexOfName
        // returns a valid index. Saving happens once, after the last match is gone.
        while ((idx = indexOfName(name)) >= 0) {
            entries.remove(idx);
            parseEntries();
        }
        save();
        parseEntries();
    }

    void setListener(SchedulerActivity.SchedulerListener listener) {
        this.listener = listener;
    }

    void parseEntries() {
        String line,tmpHour,tmpMin,tmpEndHour,tmpEndMin, tmpName, tmpDays, tmpEnabled, tmpNoEnd;
        String[] elems;
        int i = 0;
        int s = size();
        startHours = new int[s];
        startMinutes = new int[s];
        endHours = new int[s];
        endMinutes = new int[s];
        names = new String[s];
        days = new int[s];
        enabled = new int[s];
        noEnd = new int[s];

        for (Object entry : entries) {
            line = (String) entry;
            // Fields 0 to 6 are always read, so a line with fewer than seven fields throws.
            elems = line.split(",");
            tmpHour = elems[0];
            tmpMin = elems[1];
            tmpEndHour = elems[2];
            tmpEndMin = elems[3];
            tmpName = elems[4];
            tmpDays = elems[5];
            tmpEnabled = elems[6];
            startHours[i] = Integer.parseInt(tmpHour);
            startMinutes[i] = Integer.parseInt(tmpMin);
            endHours[i] = Integer.parseInt(tmpEndHour);
            endMinutes[i] = Integer.parseInt(tmpEndMin);
            names[i] = tmpName;
            days[i] = Integer.parseInt(tmpDays);
            enabled[i] = Integer.parseInt(tmpEnabled);
            // With seven fields, noEnd keeps the 0 of the fresh array.
            if (elems.length == 8) {
                tmpNoEnd = elems[7];
                noEnd[i] = Integer.parseInt(tmpNoEnd);
            }
            i++;
        }
    }

    void sortEntries() {
        // String order means start hour, then start minute, then end time thanks to the zero
        // padding; names only break ties between equal times.
        Collections.sort(entries);
        save();
        parseEntries();
    }

    boolean overlaps(int entry, int startHour, int startMinute, int endHour, int endMinute, int days, int noEnd) {

        // Works in epoch milliseconds. Each selected weekday of the candidate and of every other
        // enabled entry adds its next start, and its next end when it has one. entry is the index
        // left out, so an edited entry is not compared with itself.
        parseEntries();
        // first collects all the trigger times
        int n = size();

        /// declares times array and initialize it with new entry times
        ArrayList times = new ArrayList();

        for (int j = 0; j < 7; j++) {
            int tday = days & (1<<j);
            if (tday != 0) {
                // Passing one isolated day bit makes nextTriggerTime find the next occurrence on
                // that weekday only.
                times.add(nextTriggerTime(startHour, startMinute, new DaysOfWeek(tday)).getTimeInMillis());
                if (noEnd == 0) {
                    // get the end
                    long endTime = nextTriggerTime(endHour, endMinute, (new DaysOfWeek(tday))).getTimeInMillis();
                    // an end before the start belongs to the following day
                    if (endTime < (long)times.get(times.size()-1)) {
                        // E.g. a 22:00 start with a 06:00 end on the same weekday: the next 06:00
                        // on that day comes before the 22:00, so one day is added.
                        endTime += 24*60*60*1000;
                    }
                    times.add(endTime);
                }
            }
        }

        //// add times from existing entries
        for (int i = 0; i < n; i++) {
            if (entry != i && enabled[i] == 1 && this.days[i] > 0) {
                for (int j = 0; j < 7; j++) {
                    if ((this.days[i] & (1 << j)) != 0) {
                        times.add(nextTriggerTime(startHours[i], startMinutes[i], new DaysOfWeek((this.days[i]&(1<<j)))).getTimeInMillis());
                        if (this.noEnd[i] == 0) {
                            // get the end
                            long endTime = nextTriggerTime(endHours[i], endMinutes[i], (new DaysOfWeek(this.days[i]&(1<<j)))).getTimeInMillis();
                            // an end before the start belongs to the following day
                            if (endTime < (long) times.get(times.size() - 1)) {
                                endTime += 24 * 60 * 60 * 1000;
                            }
                            times.add(endTime);
                        }
                    }
                }
            }
        }

        // computes the minimum millis from the first
        Collections.sort(times);
        // compare last + 1 week with first, if it differs by less than about 10 minutes, then it overlaps
        times.add((Long)times.get(0) + 60*1000*60*24*7);
        boolean overlaps = false;
        for (int i = 0; i < times.size() - 1; i++) {
            long diff = Math.abs((long)times.get(i) - (long)times.get(i+1));
            // 599999 ms is one millisecond under 10 minutes, e.g. starts at 08:00 and 08:05 differ
            // by 300000 and count; equal times, with diff 0, always count.
            if (diff < 599999) overlaps = true;
        }
        return overlaps;
    }

    String describeNext(int skip, int newStartTime, int newEndTime, int newdays, int noEnd) {
        // Returns the description of a stored entry that collides with the candidate, or an empty
        // string when none does. Times are encoded as weekday*10000 plus time of day, weekday 0
        // being Monday. skip is the stored index left out.
        String description = "";
        int min = -1;
        parseEntries();

        // first collects all the trigger times
        int n = size();

        /// declares times array and initialize it with new entry times
        int[] startTimes = new int[8];
        int[] endTimes = new int[8];
        int[] fixStart = new int[2];
        int[] fixEnd = new int[2];
        int ss = 0;

        for (int j = 0; j < 7; j++) {
            int tday = newdays & (1<<j);
            if (tday != 0) {
                // A candidate ending after its start gives one interval on that weekday; otherwise
                // the end is put on the following weekday.
                if (newEndTime > newStartTime) {
                    startTimes[ss] = j * 10000 + newStartTime;
                    endTimes[ss] = j * 10000 + newEndTime;
                    ss++;
                } else {
                    startTimes[ss] = j*10000 + newStartTime;
                    endTimes[ss] = (j+1)%7*10000 + newEndTime;
                    // Only Sunday (j=6) wraps below its start, because (j+1)%7 is 0. E.g. a Sunday
                    // 22:00-06:00 candidate is split into a piece ending at 60*1024 and a piece
                    // running from 0 to the end.
                    if (noEnd == 0 && endTimes[ss] < startTimes[ss]) {
                        endTimes[ss] = 60*1024;
                        ss++;
                        startTimes[ss] = 0;
                        endTimes[ss] = newEndTime;
                    }
                    ss++;
                }

            }
        }

        /// compare with existing entries
        for (int i = 0; i < n; i++) {
            if (skip != i) {
                int startTime = startHours[i] * 60 + startMinutes[i];
                int endTime = endHours[i]*60 + endMinutes[i];
                for (int j = 0; j < 7; j++) {
                    if ((this.days[i] & (1 << j)) != 0) {
                        int nStartTimes = 1;
                        if (endTime > startTime) {
                            fixStart[0] = j*10000 + startTime;
                            fixEnd[0] = j*10000 + endTime;
                        } else {
                            fixStart[0] = j*10000 + startTime;
                            fixEnd[0] = (1+j)%7*10000 + endTime;
                            // Stored entries are split in the same way, but only when neither side
                            // is open-ended.
                            if (noEnd != 1 && this.noEnd[i] != 1 && fixEnd[0] < fixStart[0]) {
                                fixEnd[0] = 60 * 1024;
                                fixStart[1] = 0;
                                fixEnd[1] = endTime;
                                nStartTimes++;
                            }
                        }
                        // check overlapping
                        for (int k = 0; k < ss; k++) {
                            for (int t = 0; t < nStartTimes;t++) {
                                if (noEnd != 0 || this.noEnd[i] != 0) {
                                    // with an open end only the start times are compared
                                    if (noEnd > this.noEnd[i]) {
                                        if (startTimes[k]>=fixStart[t] && startTimes[k]<=fixEnd[t]) min = i;
                                    } else if (noEnd < this.noEnd[i]) {
                                        if (fixStart[t]>=startTimes[k] && fixStart[t]<=endTimes[k]) min = i;
                                    } else if (startTimes[k] == fixStart[t]) {
                                        min = i;
                                    }
                                } else {

                                    // Closed intervals collide when any endpoint of one lies
                                    // within the other, ends included, e.g. 08:00-09:00 and
                                    // 09:00-10:00 on one day collide.
                                    if (startTimes[k] >= fixStart[t] && startTimes[k] <= fixEnd[t]) min = i;
                                    if (endTimes[k] >= fixStart[t] && endTimes[k] <= fixEnd[t]) min = i;

                                    if (fixStart[t] >= startTimes[k] && fixStart[t] <= endTimes[k]) min = i;
                                    if (fixEnd[t] >= startTimes[k] && fixEnd[t] <= endTimes[k]) min = i;
                                }
                            }
                        }
                    }
                }
            }
        }

        // min holds the last colliding index found, because each later match overwrites it.
        if (min != -1) {
            String tmpdays = new DaysOfWeek(days[min]).describe(context, true);
            String tmp;
            String tmpHour,tmpMin,tmpEndHour, tmpEndMin;

            if (startHours[min] < 10)
                tmpHour="0"+startHours[min];
            else
                tmpHour=String.valueOf(startHours[min]);

            if (startMinutes[min] < 10)
                tmpMin="0"+startMinutes[min];
            else
                tmpMin=String.valueOf(startMinutes[min]);

            if (endHours[min] < 10)
                tmpEndHour="0"+endHours[min];
            else
                tmpEndHour=String.valueOf(endHours[min]);

            if (endMinutes[min] < 10)
                tmpEndMin="0"+endMinutes[min];
            else
                tmpEndMin=String.valueOf(endMinutes[min]);

            // Open-ended entries show only their start, e.g. "07:05 Work" versus "07:05 - 18:30
            // Work", followed by the days on a new line.
            if (this.noEnd[min] != 0)
                tmp = tmpHour + ":" + tmpMin ;
            else
                tmp = tmpHour + ":" + tmpMin + " - " + tmpEndHour + ":" + tmpEndMin;

            description = tmp + " " + names[min] + "\n" + tmpdays;
        }
        return description;
    }

    int size() {
        return entries.size();
    }

    void updateEntry(int entry, int enabled, int noEnd, int startHour, int startMinute, int endHour, int endMinute, int days, String name) {
        String line = "";
        String tmpHour,tmpMin,tmpEndHour, tmpEndMin;

        if (startHour < 10)
            tmpHour="0"+startHour;
        else
            tmpHour=String.valueOf(startHour);

        if (startMinute < 10)
            tmpMin="0"+startMinute;
        else
            tmpMin=String.valueOf(startMinute);

        if (endHour < 10)
            tmpEndHour="0"+endHour;
        else
            tmpEndHour=String.valueOf(endHour);

        if (endMinute < 10)
            tmpEndMin="0"+endMinute;
        else
            tmpEndMin=String.valueOf(endMinute);

        line=tmpHour+","+tmpMin+","+tmpEndHour+","+tmpEndMin+","+name+","+days+","+enabled+","+noEnd;

        // Replaces the line in place in the same zero-padded format as addEntry, then saves and
        // re-parses.
        entries.set(entry, line);
        save();
        parseEntries();
    }

    /**
     * Applies the profile of the entry active at this moment, if any.
     */
    void scheduleNext() {
        parseEntries();
        int running = runningIndex();

        ProfileManager pm = new ProfileManager(this.context);
        String lastProfile = pm.getCurrentProfile();

        // Nothing happens when no entry is running, when its name is empty or when its profile is
        // already current. An entry with an end also arms its end alarm and saves the current
        // profile as temp before switching; an open-ended entry only switches.
        if (running != -1) {
            if (!names[running].equals("") && !names[running].equals(lastProfile)) {
                if (noEnd[running] == 0) {
                    // The profile active before the switch is stored with saveTempProfile.
                    armEnd(running);
                    pm.saveTempProfile(lastProfile);
                }
                pm.applyProfile(names[running]);
            }
        }
    }

    /**
     * Arms the end of the entry with an end that is running now, as after a reboot or a start
     * deferred by headphones or a dock; the temp profile saved when the run began stays.
     */
    void armRunningEnd() {
        parseEntries();
        int running = runningIndex();
        // Only the alarm is armed here; no profile is applied or saved.
        if (running != -1 && noEnd[running] == 0) armEnd(running);
    }

    /**
     * The index of the entry active at this moment, or -1. Uses the same weekday*10000 + minutes
     * encoding as describeNext; the arrays must be parsed.
     */
    private int runningIndex() {
        Calendar thisTime = Calendar.getInstance();
        thisTime.setTimeInMillis(System.currentTimeMillis());
        // day mapping: week starts on sunday (1), but we sets the scheme starting monday (0)
        int day_of_week = (thisTime.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // E.g. Wednesday 14:30 gives 2*10000 + 870 = 20870, in the same minutes-of-day units as
        // the start and end values built below.
        int dayAndTime = day_of_week*10000 + thisTime.get(Calendar.HOUR_OF_DAY)*60+ thisTime.get(Calendar.MINUTE);
        int n = size();
        int running = -1;

        int[] startTimes = new int[2];
        int[] endTimes = new int[2];
        // ss here holds the latest open-ended start found so far, not a count; -1 lets a start at
        // Monday 00:00 (0) count.
        int ss = -1;

        entriesLoop:
        for (int i = 0; i < n; i++) {
            int startTime = 60*startHours[i]+startMinutes[i];
            int endTime = 60*endHours[i]+endMinutes[i];
            if (enabled[i] == 1) {
                for (int j=0; j<7; j++) {
                    if ((days[i]&(1 << j)) != 0) {
                        int nStartTimes = 1;
                        // E.g. an entry running 22:00-06:00 on Sunday (j=6) has end 360, below its
                        // start 61320. It is split into [61320, 61440) and [0, 360). On Monday the
                        // end 10360 is above the start 1320, so no split is needed.
                        if (endTime > startTime) {
                            startTimes[0] = j*10000 + startTime;
                            endTimes[0] = j*10000 + endTime;
                        } else {
                            startTimes[0] = j*10000 + startTime;
                            endTimes[0] = (j+1)%7*10000 + endTime;
                            if (noEnd[i] == 0 && endTimes[0] < startTimes[0]) {
                                endTimes[0] = 60*1024;
                                startTimes[1] = 0;
                                endTimes[1] = endTime;
                                nStartTimes++;
                            }
                        }

                        for (int t = 0; t < nStartTimes; t++) {
                            if (noEnd[i] == 0) {
                                // the first entry running right now wins
                                if (dayAndTime >= startTimes[t] && dayAndTime < endTimes[t]) {
                                    running = i;
                                    break entriesLoop;
                                }
                            } else {
                                // Among open-ended entries, the one whose start slot is latest
                                // without being after now is kept, i.e. the most recent start so
                                // far this week.
                                if (dayAndTime >= startTimes[t]) {
                                    if (ss < startTimes[t]) {
                                        running = i; ss = startTimes[t]; // used to track the scheduling that started later...
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return running;
    }

    /**
     * The old end alarm goes first, then the end of entry index is armed.
     */
    private void armEnd(int index) {
        // Cancelling first leaves at most one end alarm pending.
        cancelEndAlarm();

        // Calculate the end time
        Calendar end = nextTriggerTime(endHours[index], endMinutes[index], new DaysOfWeek(127));

        Intent pIntent = new Intent(context, SchedulerReceiver.class);
        pIntent.setAction("it.brivivik.volumeace.SCHEDULER_END");
        pIntent.putExtra("ProfileName", "");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, pIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmHelper.setExactAlarm(context, alarmIntent, end.getTimeInMillis());
    }

    void cancelStartAlarm() {
        String last = getLastScheduled();
        // With no name recorded, nothing is cancelled. Matching ignores extras, so the action,
        // receiver and request code 0 find the start alarm that reschedule set.
        if (last.equals("")) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context,SchedulerReceiver.class);
        intent.setAction("it.brivivik.volumeace.SCHEDULER_START");
        intent.putExtra("ProfileName", last);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmIntent != null) am.cancel(alarmIntent);
    }

    void cancelEndAlarm() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent mintent = new Intent(context,SchedulerReceiver.class);
        mintent.setAction("it.brivivik.volumeace.SCHEDULER_END");
        mintent.putExtra("ProfileName", "");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, mintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmIntent != null) am.cancel(alarmIntent);
    }

    void reschedule(boolean profileChanged) {
        parseEntries();
        long curTime;
        // When profileChanged is false, the old alarms stay. The alarms set below replace them
        // because they use the same PendingIntent slots, but when nothing is schedulable the old
        // ones remain.
        if (profileChanged) {
            // cancel old alarms first
            cancelStartAlarm();
            cancelEndAlarm();
        }

        // find next entry
        int minAdd = findNextIndex();
        // -1 is ignored, no possible alarms
        if (minAdd == -1) {
            // nothing to schedule: disable the receiver
            setLastScheduled("");
            // Disabling the receiver component stops SchedulerReceiver broadcasts until a later
            // call enables it; DONT_KILL_APP keeps the running process alive.
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, SchedulerReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            return;
        } else {
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, SchedulerReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }

        // recompute next triggering time
        Calendar cal =nextTriggerTime(startHours[minAdd], startMinutes[minAdd], new DaysOfWeek(days[minAdd]));
        curTime = cal.getTimeInMillis();

        Intent sintent = new Intent(context,SchedulerReceiver.class);
        sintent.setAction("it.brivivik.volumeace.SCHEDULER_START");
        sintent.putExtra("ProfileName", names[minAdd]);
        sintent.putExtra("NoEnd", noEnd[minAdd]);
        // The stored name lets cancelStartAlarm rebuild this intent later.
        setLastScheduled(names[minAdd]);
        PendingIntent alarmIntent2 = PendingIntent.getBroadcast(context, 0, sintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmHelper.setExactAlarm(context, alarmIntent2, curTime);

        // setup the end alarm
        if (noEnd[minAdd] == 0) {
            // Calculate the end time
            cal = nextTriggerTime(endHours[minAdd], endMinutes[minAdd], new DaysOfWeek(127));
            // That end closes a run of this entry only if the run began on one of its days;
            // otherwise the end is the first one after the next start.
            Calendar begin = (Calendar) cal.clone();
            begin.set(Calendar.HOUR_OF_DAY, startHours[minAdd]);
            begin.set(Calendar.MINUTE, startMinutes[minAdd]);
            // begin is the start time on the end's day, moved back a day when it is not earlier
            // than the end. E.g. an end on Tuesday at 06:00 with a 22:00 start gives begin Monday
            // 22:00. If begin is not on a selected day, the loop pushes the end forward one day at
            // a time until it comes after the next start, curTime.
            if (!begin.before(cal)) begin.add(Calendar.DAY_OF_YEAR, -1);
            if (new DaysOfWeek(days[minAdd]).daysUntilNext(begin) != 0)
                while (cal.getTimeInMillis() <= curTime) cal.add(Calendar.DAY_OF_YEAR, 1);
            curTime = cal.getTimeInMillis();

            Intent mintent = new Intent(context, SchedulerReceiver.class);
            mintent.setAction("it.brivivik.volumeace.SCHEDULER_END");
            mintent.putExtra("ProfileName", "");
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, mintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmHelper.setExactAlarm(context, alarmIntent, curTime);
        }
        // an enabled entry without repeat days gets disabled
        if (days[minAdd] == 0 && enabled[minAdd] == 1) updateEntry(minAdd, 0, noEnd[minAdd], startHours[minAdd], startMinutes[minAdd], endHours[minAdd], endMinutes[minAdd], days[minAdd], names[minAdd]);
    }
}
