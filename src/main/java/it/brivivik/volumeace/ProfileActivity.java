/*
 * Lists the saved volume profiles as rows of six level bars, applies a profile when its row is
 * tapped, and offers per-profile actions from a long-press menu: home-screen shortcut, schedule
 * entry, timed profile, rename and delete. onResume rebuilds the static profileManager and a fresh
 * ProfileAdapter. The adapter, the drag-and-drop listeners and every action read that shared
 * instance, so it must be set before any of them run. Actions that touch schedules or widgets only
 * raise the schedulesChanged or widgetsChanged flags, and onStop then reschedules or broadcasts
 * once. Results from the schedule editor and the timed-profile screen come back through
 * onActivityResult under request codes 1 and 111.
 */
package it.brivivik.volumeace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Calendar;

public class ProfileActivity extends ListActivity {
    /**
     * Static so the nested static ProfileAdapter can read it. A new instance replaces it on every
     * onResume.
     */
    public static ProfileManager profileManager;
    protected ListView listView;
    /**
     * Set when a schedule entry is added in onActivityResult; onStop rebuilds alarms only if it is
     * true.
     */
    private boolean schedulesChanged=false;
    /**
     * Set by rename and delete so that onStop sends the volume-changed broadcast to the widgets
     * once, not after every edit.
     */
    private boolean widgetsChanged=false;
    /**
     * These two flags tell disableComponents which listener components to turn off. The delete
     * action sets them when the removed profile was the headphone, car or dock target.
     */
    private boolean headPlugEnabled = false;
    private boolean dockingEnabled = false;
    /**
     * Shown while disableComponents runs on a worker thread, and dismissed by that thread.
     */
    private ProgressDialog progressDialog;

    /**
     * Intermediate drag moves are not acted on; only the drop reorders profiles.
     */
    private it.brivivik.volumeace.DragListener dragListener = new it.brivivik.volumeace.DragListener() {

        @Override
        public void drag(int from, int to) {

        }
    };

    private it.brivivik.volumeace.DropListener dropListener =
            new it.brivivik.volumeace.DropListener() {
                // Moves the profile, persists the new order, then reloads. The reload makes
                // profileNames and the volume arrays, which the adapter indexes by position, match
                // the new order before the rows are redrawn.
                public void drop( int from, int to) {
                    profileManager.moveProfile(from, to);
                    profileManager.saveList();
                    profileManager.loadProfiles();
                    getListView().invalidateViews();
                }
            };

    private it.brivivik.volumeace.RemoveListener removeListener =
            new it.brivivik.volumeace.RemoveListener() {
            };

    /**
     * Requests a pinned launcher shortcut; this path is used from Android O on. The profile name
     * is also the shortcut id, so pinning the same profile twice asks for the same id. Tapping the
     * shortcut starts ProfileSet with the SET_PROFILE action and the name in the "Profile" extra,
     * which ProfileSet applies without showing a screen.
     */
    private void createPinnedShortcut(String profName){
        Intent shortcutIntent = new Intent(this, ProfileSet.class);
        shortcutIntent.setAction("it.brivivik.volumeace.SET_PROFILE");
        shortcutIntent.putExtra("Profile",profName);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ShortcutManagerCompat.requestPinShortcut(this,
                new ShortcutInfoCompat
                        .Builder(this, profName)
                        .setShortLabel(profName)
                        .setIcon(IconCompat.createWithResource(this,R.drawable.ico_setprofile))
                        .setIntent(shortcutIntent)
                        .build(),
                null);
    }

    /**
     * Used before Android O: builds the same ProfileSet intent, but asks the launcher to add it by
     * broadcasting the install-shortcut action. No result comes back to this activity.
     */
    private void createLegacyShortcut(String profName) {
        Intent shortcutIntent = new Intent(this, ProfileSet.class);
        shortcutIntent.setAction("it.brivivik.volumeace.SET_PROFILE");
        shortcutIntent.putExtra("Profile", profName);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, profName);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.ico_setprofile));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intent);
    }
    /**
     * newName arrives already trimmed. "- None -" is refused because the same string marks an unset
     * headphone, car or dock profile. Renaming to the same name returns silently, with no warning.
     */
    private void renameProfile(String oldName, String newName){
        String msg;
        int icon;

        // A name made only of spaces falls to the else branch and gets the empty-name toast.
        if (newName.trim().length()>0){
            if(profileManager.profiles.contains(newName.trim()) || newName.equals("- None -")){
                // Reached only when the name clashes. For example, renaming "Work" to "Work"
                // returns here; renaming "Work" to an existing "Home", or to "- None -", shows the
                // warning toast.
                if (oldName.equals(newName)) return;
                msg = getString(R.string.prof_name_exists);
                icon = R.drawable.ico_warning;
            }
            else{
                profileManager.renameProfile(oldName, newName);
                profileManager.loadProfiles();

                // Schedule entries refer to profiles by name. They are parsed first, renamed, and
                // then the alarms are rebuilt with reschedule(true).
                Scheduler schedules=new Scheduler(this);
                schedules.parseEntries();
                schedules.renameEntry(oldName, newName);
                schedules.reschedule(true);

                // A new adapter is needed because ProfileAdapter captures the current profile name
                // when it is built. Reusing the old adapter would keep comparing rows against the
                // name captured before the rename.
                setListAdapter(new ProfileAdapter(this));
                listView.invalidateViews();

                widgetsChanged=true;
                return;
            }
        }
        else {
            msg = getString(R.string.prof_name_empty);
            icon = android.R.drawable.ic_dialog_alert;
        }
        // Reached for both the empty name and the clash; each shows a short toast with the icon
        // chosen above.
        showToast(msg,Toast.LENGTH_SHORT,icon);
    }

    /**
     * Opens a dialog with a one-line field prefilled with the current name. OK passes the trimmed
     * text to renameProfile; Cancel does nothing.
     */
    private void showRenameDialog(final String profileName){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.common_rename));
        alert.setMessage(getString(R.string.prof_request_name));

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setText(profileName);
        alert.setView(input);

        // Two filters run on every edit. The first caps the text at 12 characters. The second
        // rejects any edit that would bring in a comma, semicolon, carriage return or line feed.
        InputFilter[] FilterArray = new InputFilter[2];
        FilterArray[0] = new InputFilter.LengthFilter(12);

        FilterArray[1] = new InputFilter(){

            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                // Builds the text as it would read after the edit and rejects the whole insertion
                // if that text holds a forbidden character; pasting "a;b", for example, inserts
                // nothing. Deletions, where end equals start, always pass. Returning null keeps
                // the edit as typed, and an empty string of the source's kind discards it.
                if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart) +
                            source.subSequence(start, end) +
                            destTxt.substring(dend);
                    if (!resultingTxt.matches ("[^,;\n\r]*")) {
                        return (source instanceof Spanned) ? new SpannableString("") : "";
                    }
                }
                return null;
            }
        };
        input.setLines(1);
        input.setFilters(FilterArray);

        alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String tmp = input.getText().toString();
                // Trimmed here, so renameProfile never receives leading or trailing spaces.
                renameProfile(profileName, tmp.trim());
            }
        });

        alert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }

    /**
     * Builds the result for a launcher's create-shortcut request. The shortcut reopens this
     * activity and is labelled with the plural profiles string. onCreate calls it and then
     * finishes at once.
     */
    private void setShortcutResult(){
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, this.getClass().getName());
        shortcutIntent.putExtra("it.brivivik.volumeace.ProfileActivity", "Profiles Shortcut");
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.profiles_plural));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.ico_setprofile));
        setResult(RESULT_OK, intent);
    }

    /**
     * Adapter for the profile rows. It reads the static profileManager, so it can only be built
     * after onResume has loaded the profiles. Row positions index directly into profileNames and
     * the parallel volume arrays.
     */
    private static class ProfileAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final Bitmap dragIcon;
        /**
         * Holds eight images, one for each bar level from 0 to 7, taken from the selected theme.
         * computeBarLevel only returns indexes in this range.
         */
        private final Drawable[] levelDrawables = new Drawable[8];
        /**
         * Field initialisers run before the constructor body, so this is read from profileManager
         * when the adapter is created. The row whose name equals it is drawn green.
         */
        private final String activeProfile=profileManager.getCurrentProfile();
        /**
         * Stream maxima by slot: 0 ring, 1 notification, 2 music, 3 alarm, 4 voice call, 5 system,
         * and 6 as read below. getView uses slots 0 to 5.
         */
        private final int[] maxVolumes=new int[7];
        /**
         * From Android P on, the alarm and voice-call maxima are taken less the stream's minimum
         * before scaling. For example, with a minimum of 1 max 7 becomes 6, so a volume of 6
         * already fills all 7 bars.
         */
        private final int delta, callDelta;

        static class ViewHolder{
            TextView title;
            ImageView icon;
            ImageView bar0,bar1,bar2,bar3,bar4, bar5;
        }

        private  ProfileAdapter(Context ctx) {
            int themeIndex;

            inflater = LayoutInflater.from(ctx);
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            // The style preference is stored as a string and parsed into an index into arrOThemes,
            // so the default "1" picks the second entry. A value that is not a number makes
            // parseInt throw.
            themeIndex=Integer.parseInt(settings.getString("bigbars_style",
                    "1"));

            TypedArray themes=ctx.getResources().obtainTypedArray(R.array.arrOThemes);
            // Each theme entry is itself an array resource of bar drawables, looked up through its
            // resource id.
            TypedArray themeLevels=ctx.getResources().obtainTypedArray(themes.getResourceId(themeIndex,0));
            dragIcon=BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icdrag);

            levelDrawables[0]=themeLevels.getDrawable(0);
            levelDrawables[1]=themeLevels.getDrawable(1);
            levelDrawables[2]=themeLevels.getDrawable(2);
            levelDrawables[3]=themeLevels.getDrawable(3);
            levelDrawables[4]=themeLevels.getDrawable(4);
            levelDrawables[5]=themeLevels.getDrawable(5);
            levelDrawables[6]=themeLevels.getDrawable(6);
            levelDrawables[7]=themeLevels.getDrawable(7);

            final AudioManager am=(AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            maxVolumes[0]=am.getStreamMaxVolume(AudioManager.STREAM_RING);
            maxVolumes[1]=am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            maxVolumes[2]=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            maxVolumes[3]=am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            maxVolumes[4]=am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            maxVolumes[5]=am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

            maxVolumes[6]=am.getStreamMaxVolume(6);
            delta = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? am.getStreamMinVolume(AudioManager.STREAM_ALARM) : 0;
            callDelta = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? am.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL) : 0;

            // Both typed arrays are recycled only after all eight drawables have been copied out.
            themes.recycle();
            themeLevels.recycle();
        }
        /**
         * Maps a stream volume onto 0 to 7 bars by scaling it with 7/maxVolume. For maxima above
         * 7, a bias of 0.6 is added before truncation: with max 15, volume 8 gives 0.6 + 3.73 =
         * 4.33, so 4 bars, and volume 1 gives 1.07, so 1 bar. For maxima of 7 or less the value is
         * only truncated: with max 5, volume 3 gives 4.2, so 4 bars. The clamp keeps the result
         * within 0 to 7, so a volume above the maximum still shows 7 bars.
         */
        static int computeBarLevel(int maxVolume, int currVolume) {
            int lev;

            if (maxVolume > 7) {
                lev = ((int) (0.6f + (7.0f/maxVolume)*currVolume));
            } else {
                lev = ((int) ((7.0f/maxVolume)*currVolume));
            }

            if (lev < 0) {
                lev = 0;
            } else if (lev > 7) {
                lev = 7;
            }

            return lev;
        }
        public String getProfileName(int position){
            return profileManager.profileNames[position];
        }

        public int getCount() {
            return profileManager.profileNames.length;
        }

        /**
         * Both this method and getItemId return the position, so the id passed to onItemClick is
         * the row index.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored as the view's tag, so findViewById
         * runs only when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);

                holder=new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.text);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                holder.bar0 = (ImageView) convertView.findViewById(R.id.bar00);
                holder.bar1 = (ImageView) convertView.findViewById(R.id.bar01);
                holder.bar2 = (ImageView) convertView.findViewById(R.id.bar02);
                holder.bar3 = (ImageView) convertView.findViewById(R.id.bar03);
                holder.bar4 = (ImageView) convertView.findViewById(R.id.bar04);
                holder.bar5 = (ImageView) convertView.findViewById(R.id.bar05);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(profileManager.profileNames[position]);
            holder.title.setTextColor(activeProfile.equals(profileManager.profileNames[position]) ? Color.GREEN : Color.LTGRAY);
            holder.icon.setImageBitmap(dragIcon);

            // Each bar picks from levelDrawables by computeBarLevel. The alarm and call maxima are
            // first reduced by the minima described at delta.
            holder.bar0.setImageDrawable(levelDrawables[computeBarLevel(maxVolumes[0],profileManager.ringVolumes[position])]);
            holder.bar1.setImageDrawable(levelDrawables[computeBarLevel(maxVolumes[1],profileManager.notificationVolumes[position])]);
            holder.bar2.setImageDrawable(levelDrawables[computeBarLevel(maxVolumes[2],profileManager.musicVolumes[position])]);
            holder.bar3.setImageDrawable(levelDrawables[computeBarLevel(maxVolumes[3]-delta,profileManager.alarmVolumes[position])]);
            holder.bar4.setImageDrawable(levelDrawables[computeBarLevel(maxVolumes[4]-callDelta,profileManager.callVolumes[position])]);
            holder.bar5.setImageDrawable(levelDrawables[computeBarLevel(maxVolumes[5],profileManager.systemVolumes[position])]);

            return convertView;
        }
    }

    /**
     * Shows a centred custom toast with an icon and 18-point text. Unlike showToast, its duration
     * is always short.
     */
    public void showIconToast(String msg, int imageResource){
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup)findViewById(R.id.toast_layout_root));

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(imageResource);

        TextView text=(TextView) layout.findViewById(R.id.text);
        text.setTextSize(18);
        text.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Builds the same custom toast as showIconToast, but uses the caller's duration and the
     * layout's default text size.
     */
    public void showToast(String msg, int duration, int imageResource){
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup)findViewById(R.id.toast_layout_root));

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(imageResource);

        TextView text=(TextView) layout.findViewById(R.id.text);

        text.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    /**
     * When headPlugEnabled is set, turns off the headphone receivers and service and stops the
     * service; when dockingEnabled is set, does the same for the docking components. DONT_KILL_APP
     * keeps the app process alive while the components change state. The delete action calls this
     * on a worker thread.
     */
    public void disableComponents(){
        if (headPlugEnabled) {
            // Disable listener on headphones plug event
            final PackageManager pm = getPackageManager();

            pm.setComponentEnabledSetting(new ComponentName(this, HeadPlugReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, BootPlugReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, HeadPlugService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            stopService(new Intent(this, HeadPlugService.class));
        }
        if (dockingEnabled) {
            // Disable listener on docking event
            final PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(this, DockingReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, BootDockReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, DockingService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            stopService(new Intent(this, DockingService.class));
        }
    }

    public void closeActivity(View v) {
        finish();
    }

    /**
     * Handles results from TimedActivity (request 111) and RepeatActivity (request 1). A result
     * without data is ignored, whatever its code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data!=null) {
            if (resultCode== Activity.RESULT_OK) {
                switch (requestCode){
                    case 111:
                        // Timed Profile
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("closeParent",true);
                        returnIntent.putExtra("code",222);
                        setResult(RESULT_OK,returnIntent);
                        finish();
                        break;
                    case 1:
                        // Adds the entry from the editor's extras, using the defaults shown for
                        // any missing value. Rescheduling is left to onStop.
                        Scheduler schedules = new Scheduler(this);
                        schedules.addEntry(data.getIntExtra("Active", 1),data.getIntExtra("UseEnd", 1),
                                data.getIntExtra("Hour", 0), data.getIntExtra("Minute", 0),
                                data.getIntExtra("endHour", 0), data.getIntExtra("endMinute", 0),
                                data.getIntExtra("Repeat", 0), data.getStringExtra("Profile"));
                        schedulesChanged=true;
                        break;
                }
            } else if (requestCode== 111 && data.getBooleanExtra("closeParent", false)) {
                    finish();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 0 to 4 are assigned in onCreateContextMenu. The long-pressed row's position
        // gives the profile name.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        String selectedProfile= ((ProfileAdapter) listView.getAdapter()).getProfileName(info.position);

        switch (item.getItemId()) {
            case 0:
                // Pinned shortcuts are used from Android O on; older releases get the install
                // broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createPinnedShortcut(selectedProfile);
                } else {
                    createLegacyShortcut(selectedProfile);
                }
                return true;
            case 1:
                // Opens the schedule editor in insert mode, with start and end both set to the
                // current hour and minute. Its result comes back as request code 1.
                Calendar c = Calendar.getInstance();
                Intent insertMode = new Intent(this,RepeatActivity.class);
                insertMode.putExtra("Title", getResources().getString(R.string.Scheduler_Add));
                insertMode.putExtra("Active", 1);
                insertMode.putExtra("UseEnd", 1);
                insertMode.putExtra("Hour", c.get(Calendar.HOUR_OF_DAY));
                insertMode.putExtra("Minute", c.get(Calendar.MINUTE));
                insertMode.putExtra("endHour", c.get(Calendar.HOUR_OF_DAY));
                insertMode.putExtra("endMinute", c.get(Calendar.MINUTE));
                insertMode.putExtra("Repeat", 127);
                insertMode.putExtra("Profile",selectedProfile);
                startActivityForResult(insertMode,1);
                return true;
            case 2:
                // Timed Profile
                if (profileManager.profiles.size()<2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.timed_title);
                    builder.setIcon(R.drawable.ico_w_timed);
                    builder.setMessage(R.string.prof_warning);
                    builder.setPositiveButton(R.string.common_ok, null);
                    builder.show();
                } else {
                    Intent timedMode = new Intent(this,TimedActivity.class);
                    timedMode.putExtra("profile",selectedProfile);
                    startActivityForResult(timedMode, 111);
                }
                return true;
            case 3:
                showRenameDialog(selectedProfile);
                return true;
            case 4:
                // Schedules that name the profile are removed before the profile itself is
                // deleted.
                Scheduler schedules = new Scheduler(this);
                schedules.parseEntries();
                schedules.removeByName(selectedProfile);

                profileManager.removeProfile(selectedProfile);
                profileManager.loadProfiles();
                // When the last profile is gone, the current profile is cleared and the activity
                // is asked to finish; the rest of this case still runs.
                if (profileManager.profiles.size()<1) {
                    profileManager.setCurrentProfile("");
                    finish();
                }

                // Any headphone, car or dock assignment that names the deleted profile is reset to
                // "- None -", and the changes are committed together. headPlugEnabled marks the
                // headphone listeners for disabling.
                boolean reenable = false;
                String car, dock;
                if (profileManager.getHeadphonesPlug().equals(selectedProfile)) {
                    profileManager.setHeadphonesPlug("- None -");
                    headPlugEnabled = true;
                    reenable = true;
                }
                car = profileManager.getCarPlug();
                dock = profileManager.getDockPlug();
                if (car.equals(selectedProfile)) {
                    profileManager.setCarPlug("- None -");
                    car = "- None -";
                    reenable = true;
                }
                if (dock.equals(selectedProfile)) {
                    profileManager.setDockPlug("- None -");
                    dock = "- None -";
                    reenable = true;
                }
                if (reenable) {
                    profileManager.commitEditor();
                    // One set of docking components serves both car and dock, so it is disabled
                    // only when both end up unset. For example, if car named the deleted profile
                    // and dock was already "- None -", docking is turned off; if dock still names
                    // another profile, docking stays on.
                    if (car.equals("- None -") && dock.equals("- None -")) dockingEnabled = true;
                }

                // Component changes run on a background thread behind a progress dialog that
                // cannot be cancelled. Exceptions are printed, and the dialog is dismissed either
                // way.
                if (headPlugEnabled || dockingEnabled) {
                    progressDialog = ProgressDialog.show(this, "", getText(R.string.common_applysettings), true, false);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                disableComponents();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            progressDialog.dismiss();
                        }
                    }).start();
                }

                // Apply the first profile if the deleted one was the current one.
                if (selectedProfile.equals(profileManager.getCurrentProfile()))
                    profileManager.applyProfileAt(0);

                listView.invalidateViews();

                // The widgets are notified later, in onStop.
                widgetsChanged=true;
                return true;
            default:
                return true;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the five actions handled by onContextItemSelected; the second argument of each
        // add is the item id matched there.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.common_action);
        menu.add(0, 0, 0, R.string.Shortcut_Create);
        menu.add(0, 1, 0, R.string.Scheduler_Add);
        menu.add(0, 2, 0, R.string.timed_timer);
        menu.add(0, 3, 0, R.string.common_rename);
        menu.add(0, 4, 0, R.string.common_delete);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Check if Timed Profile is active
        if (settings.getLong("timedProfileEnd", 0)>10000) {
            // Opens the timed-profile screen over the list. Its result arrives as request code 111
            // and may close this activity too.
            Intent timedMode = new Intent(this,TimedActivity.class);
            startActivityForResult(timedMode,111);
        }
        Intent cur = getIntent();

        // When a launcher asks for a shortcut to this screen, the result is set and the activity
        // finishes instead of showing the list.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(cur.getAction())){
            setShortcutResult();
            finish();
        }
    }

    /**
     * Rebuilds profileManager and reloads the profiles on every resume, so changes made in other
     * screens show up. With no profiles, only a notice appears, and cancelling it closes the
     * activity. Otherwise the list layout, a new adapter and the context menu are installed.
     */
    protected void onResume() {
        profileManager = new ProfileManager(this);
        profileManager.loadProfiles();
        if (profileManager.profiles.size()==0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.profiles);
            builder.setMessage(R.string.prof_empty);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface aDialog) { finish(); }
            });
            builder.show();
        } else {
            setContentView(R.layout.dndlistview);
            setListAdapter(new ProfileAdapter(this));
            listView=getListView();
            listView.setTextFilterEnabled(true);
            registerForContextMenu(listView);
            // Tapping a row applies the profile at that index (the id equals the position), shows
            // the profile's name in a toast and closes the list.
            listView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    profileManager.applyProfileAt((int) id);
                    showIconToast(profileManager.profileNames[(int)id], R.drawable.main_settings);
                    finish();
                }
            });
        }
        ListView lv = getListView();
        // The drag, drop and remove listeners are attached only when the list view is a dnd
        // instance.
        if (lv instanceof dnd) {
            ((dnd) lv).setDragListener(dragListener);
            ((dnd) lv).setDropListener(dropListener);
            ((dnd) lv).setRemoveListener(removeListener);
        }
        super.onResume();
    }

    /**
     * Carries out the deferred work: rebuilds the alarms if a schedule was added, and sends the
     * volume-changed action to each widget class if profiles were renamed or deleted.
     */
    protected void onStop (){
        if (schedulesChanged) {
            Scheduler schedules = new Scheduler(this);
            schedules.reschedule(true);
        }

        if (widgetsChanged) {
            // Notify widgets
            Intent intent = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");

            // One intent is reused and retargeted with setClass before each broadcast, so every
            // send goes to a single class.
            intent.setClass(this,bWidget.class);
            sendBroadcast(intent);

            intent.setClass(this,mWidget.class);
            sendBroadcast(intent);

            intent.setClass(this, sWidget.class);
            sendBroadcast(intent);
        }
        super.onStop();
    }
}
