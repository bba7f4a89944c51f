/*
 * Stores named sound profiles in the private "Profiles" preferences and applies them to the
 * device's stream volumes, vibration settings, ringer mode and default tones. Each profile keeps a
 * volume string under "p_" plus its name and a tone string under "t_" plus its name. The ordered
 * names live in "list", which the constructor loads into the in-memory profiles list. A profile is
 * applied either by name, parsing its stored string on the spot, or by index from the parallel
 * arrays that loadProfiles must fill first. Each apply path writes LockServicePro's static values
 * when it runs, records the current profile and broadcasts a volume-changed intent to three widget
 * classes.
 */
package it.brivivik.volumeace;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import ringer.RingerModeApplier;

import java.util.ArrayList;

public class ProfileManager {
    private final Context context;
    /**
     * One editor is shared by every writer, so a put that is not committed yet gets written by
     * whichever later method calls commit.
     */
    private final SharedPreferences.Editor editor;
    private final SharedPreferences prefs;
    private final String prefsName = "Profiles";
    private final String profileKeyPrefix = "p_";
    private final String headphonesPlugKey="plugs_headphones";
    private final String carPlugKey="plugs_car";
    private final String dockPlugKey="plugs_dock";
    private final String toneKeyPrefix="t_";
    private final String listKey="list";
    ArrayList profiles = new ArrayList(); //lista dei nomi dei profili
    public int currentIndex=0;
    /**
     * Read once in the constructor, so a change to the "SaveTones" preference affects applying
     * only after a new ProfileManager is created.
     */
    private boolean saveTones=false;
    private int alarmOffset=0; //su API 28+ allarme e chiamata contano dal minimo del proprio stream
    private int callOffset=0;

    /**
     * Parallel arrays filled by loadProfiles: slot i of each one holds the profile at position i
     * of the saved "list" string.
     */
    private int[] profileVersions;
    String[] profileNames;
    int[]     ringVolumes;
    int[]     notificationVolumes;
    int[]     musicVolumes;
    int[]     alarmVolumes;
    int[]     callVolumes;
    int[]     systemVolumes;
    private  int[]     bluetoothVolumes;
    private  int[]     vibrateWhenRinging;
    private  int[]     vibrateSettings;
    private  int[]     extraSettings;
    private   int[]     ringerModes;



    /**
     * Returns "" when saveTempProfile has never stored a name.
     */
    String getTempProfile() { //restituisce il profilo temporaneo
        return prefs.getString("p_temp","");

    }

    /**
     * Builds a profile string "version;values;0;" with index 0 ring, 1 notification, 2 music, 3
     * alarm, 4 call, 5 system and 6 Bluetooth SCO, then 7 vibrate-when-ringing, 8 vibrate setting, 9
     * always VIBRATE_SETTING_ON, 10 ringer mode, 11 and 12 zero. The readers below expect the
     * ringer mode at index 10.
     */
    String currentVolumesString(){
        AudioManager am;
        StringBuilder sb = new StringBuilder();
        sb.append("0;"); //versione 0
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        sb.append(am.getStreamVolume(AudioManager.STREAM_RING)).append(",");
        sb.append(am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)).append(",");
        sb.append(am.getStreamVolume(AudioManager.STREAM_MUSIC)).append(",");
        sb.append(am.getStreamVolume(AudioManager.STREAM_ALARM)-alarmOffset).append(",");
        sb.append(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)-callOffset).append(",");
        sb.append(am.getStreamVolume(AudioManager.STREAM_SYSTEM)).append(",");
        sb.append(am.getStreamVolume(6)).append(",");
        ContentResolver cr;
        // If the setting is not found, index 7 holds 0, so index 10 still holds the ringer mode.
        try {
            cr = context.getContentResolver();
            sb.append(Settings.System.getInt(cr, Settings.System.VIBRATE_WHEN_RINGING)).append(",");
        } catch (Settings.SettingNotFoundException ignored) {
            sb.append("0,");
        }
        sb.append(am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION)).append(",");
        sb.append(AudioManager.VIBRATE_SETTING_ON).append(",");
        sb.append(am.getRingerMode()).append(",0,0;0;");

        return sb.toString();
    }

    /**
     * Joins the default ringtone, notification and alarm URIs with ">". A null URI makes toString
     * throw, and the catch leaves that slot empty, so with no notification tone the result is
     * "uriR>>uriA".
     */
    String currentTonesString(){

        StringBuilder t = new StringBuilder();
        try {
            t.append(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE).toString()).append(">");
        }
        catch (Exception e){
            t.append("").append(">"); }
        try {
            t.append(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION).toString()).append(">");
        }
        catch (Exception e){
            t.append("").append(">"); }
        try {
            t.append(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM).toString());
        }
        catch (Exception e){
            t.append("");                      }
        return t.toString();
    }

    String getProfileData(String name){                 //restituisce la stringa di un profilo
        return prefs.getString(profileKeyPrefix +name,"");
    }

    public String getCurrentProfile(){
        return prefs.getString("p_current","");
    }

    /**
     * Commits the whole shared editor, so it also writes any plug setting that was staged earlier.
     */
    void setCurrentProfile(String name){
        editor.putString("p_current",name); //lo salviamo
        editor.commit();
    }

    String getToneData(String name){ //prende la stringa dei toni
        return prefs.getString(toneKeyPrefix+name,"");
    }

    String getHeadphonesPlug(){ //prende l'eventuale profilo associato alle cuffie
        return prefs.getString(headphonesPlugKey,"- None -");
    }

    /**
     * Only stages the value on the shared editor. It reaches storage through commitEditor() or any
     * later commit, and the car and dock setters below work the same way.
     */
    void setHeadphonesPlug(String name){ //salva un eventuale profilo associato alle cuffie
        editor.putString(headphonesPlugKey,name);
    }

    String getCarPlug(){ //prende l'eventuale profilo associato all'auto
        return prefs.getString(carPlugKey,"- None -");
    }
    void setCarPlug(String name){ //salva un eventuale profilo associato all'auto
        editor.putString(carPlugKey,name);
    }
    String getDockPlug(){ //prende l'eventuale profilo associato al dock
        return prefs.getString(dockPlugKey,"- None -");
    }
    void setDockPlug(String name){ //salva un eventuale profilo associato al dock
        editor.putString(dockPlugKey,name);
    }

    void commitEditor(){
        editor.commit();
    }


    /**
     * Snapshots the live device state rather than the named profile's stored data. The name is
     * kept only so that restoreTempProfile can report it as the current profile.
     */
    void saveTempProfile(String name){
        editor.putString("p_temp",name);
        editor.putString("p_tempV",currentVolumesString());
        editor.putString("p_tempT",currentTonesString());
        editor.commit();
    }

    /**
     * When no name was saved, "- - -" becomes the current profile. A missing volume or tone
     * snapshot makes the method return before anything on the device changes.
     */
    void restoreTempProfile(){ //ripristina il profilo temporaneo salvato
        String temp = prefs.getString("p_temp","- - -");
        String stringProfileVolume = prefs.getString("p_tempV","");
        String stringProfileTones = prefs.getString("p_tempT","");
        if(stringProfileVolume.isEmpty()||stringProfileTones.isEmpty()) return;

        String[] parts;
        try {
            parts = stringProfileVolume.split(";");
            // A snapshot without ";" has no parts[1], and the catch returns before the device is
            // changed. Later parseInt calls are outside this try.
            parts = parts[1].split(","); //prende i dati del profilo nella stringa
        } catch (Exception e) {return;}

        String[] toneparts = stringProfileTones.split(">");
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        am.getRingerMode();
        if(LockServicePro.running){ //aggiorna i valori del servizio di blocco se attivo
            LockServicePro.ringVolume = Integer.parseInt(parts[0]);
            LockServicePro.mediaVolume = Integer.parseInt(parts[2]);
            LockServicePro.ringerMode= Integer.parseInt(parts[10]);
        }

        am.setStreamVolume(AudioManager.STREAM_RING, Integer.parseInt(parts[0]), 0);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Integer.parseInt(parts[1]), 0);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(parts[2]), 0);
        // Stored alarm and call values are relative to the stream minimum. With a minimum of 1, a
        // stored 4 sets the alarm stream to 5.
        am.setStreamVolume(AudioManager.STREAM_ALARM, Integer.parseInt(parts[3])+alarmOffset, 0);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Integer.parseInt(parts[4])+callOffset, 0);
        am.setStreamVolume(AudioManager.STREAM_SYSTEM, Integer.parseInt(parts[5]), 0);
        am.setStreamVolume(6, Integer.parseInt(parts[6]), 0);

        try{
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.VIBRATE_WHEN_RINGING, Integer.parseInt(parts[7]));
        } catch(Exception ignored){}
        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, Integer.parseInt(parts[8]));
        // The ringer mode is read from index 10 and handed to RingerModeApplier after all stream
        // volumes have been set.
        new RingerModeApplier(context, Integer.parseInt(parts[10]),am);
        setCurrentProfile(temp); //salva come profilo attuale
        // Tones here come from the "p_tempT" snapshot, not from any "t_" key.
        if(saveTones) {
            // split(">") drops trailing empty strings, so a snapshot with no alarm tone yields two
            // parts. Reading toneparts[2] then throws, and its catch skips only that tone.
            try{ if(!toneparts[0].isEmpty()&&toneparts[0]!=null)RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_RINGTONE, Uri.parse((toneparts[0])));} catch(Exception e){}
            try{ if(!toneparts[1].isEmpty()&&toneparts[1]!=null)RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION, Uri.parse(toneparts[1]));} catch(Exception e){}
            try{ if(!toneparts[2].isEmpty()&&toneparts[2]!=null)RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_ALARM, Uri.parse(toneparts[2]));} catch(Exception e){}
        }
        sendVolumeChangedBroadcast();
    }

    /**
     * Rebuilds the arrays from the saved "list", not from the in-memory profiles, so a move that
     * has not been saved does not change the index order. An empty list "" splits into one empty
     * name and gives arrays of length 1 whose name slot stays null.
     */
    void loadProfiles(){
        String[] listNames = (prefs.getString("list","")).split(";");
        int count = listNames.length;
        String tempData;
        profileVersions = new int[count];
        profileNames = new String[count];
        ringVolumes=new int[count];
        notificationVolumes=new int[count];
        musicVolumes=new int[count];
        alarmVolumes=new int[count];
        callVolumes=new int[count];
        bluetoothVolumes=new int[count];
        systemVolumes=new int[count];
        vibrateWhenRinging = new int[count];
        vibrateSettings = new int[count];
        extraSettings = new int[count];
        ringerModes = new int[count];

        for (int i = 0; i < count; i++) {
            if(listNames[i].length()>0) { //salta i nomi vuoti
               profileNames [i] =listNames[i];
               tempData =  getProfileData(listNames[i]);
               if(tempData.length()>0){
                   String[] parts = tempData.split(";");
                   // parts[0] is the version number and parts[1] is the comma list. A slot whose
                   // profile has no stored data keeps zeros in every array.
                   profileVersions[i] = Integer.parseInt(parts[0]);
                   parseProfileValues(i,parts[1]);
               }

            }
        }


    }

    /**
     * Empty pieces are skipped, so "Home;Work;" loads as [Home, Work].
     */
    void loadList(){
        String listData = prefs.getString("list","");
        String[] parts = listData.split(";");
        profiles.clear(); //ricarica la lista dai dati salvati
        for (int i = 0; i < parts.length; i++) {
            if(parts[i].length()>0) profiles.add(parts[i]);
        }
    }

    /**
     * Changes only the in-memory order, which saveList must persist. newIndex counts positions
     * after the removal, so [A,B,C] moved from 0 to 2 becomes [B,C,A].
     */
    void moveProfile(int oldIndex, int newIndex){
        String profileName= (String) profiles.get(oldIndex);
        profiles.remove(oldIndex);
        profiles.add(newIndex,profileName);
    }


    /**
     * Each name gets a trailing ";", as in "B;C;A;", and loadList ignores the empty piece this
     * leaves at the end.
     */
    String joinProfileNames(){
        StringBuilder profilesString = new StringBuilder();
        for(Object p:profiles){
            profilesString.append((String)p).append(";");
        }
        return profilesString.toString();
    }

    /**
     * Needed after moveProfile, because add, remove and rename rewrite "list" themselves.
     */
    void saveList(){
        editor.putString("list",joinProfileNames());
        editor.commit();
    }

    /**
     * An empty name or a name with no stored data leaves the device untouched. A malformed string
     * throws from split indexing or parseInt, since nothing here catches it.
     */
    public void applyProfile(String name){
        ContentResolver cr;
        if(name.length()==0) return;
        String mStringVolume = getProfileData(name);
        if(mStringVolume.length()>0) {
            String[] parts = mStringVolume.split(";");
            parts = parts[1].split(",");
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


            if(LockServicePro.running){ //aggiorna i valori del servizio di blocco se attivo
                LockServicePro.ringVolume = Integer.parseInt(parts[0]);
                LockServicePro.mediaVolume = Integer.parseInt(parts[2]);
                LockServicePro.ringerMode= Integer.parseInt(parts[10]);

            }
            am.setStreamVolume(AudioManager.STREAM_RING, Integer.parseInt(parts[0]), 0);
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Integer.parseInt(parts[1]), 0);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(parts[2]), 0);
            am.setStreamVolume(AudioManager.STREAM_ALARM, Integer.parseInt(parts[3])+alarmOffset, 0);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Integer.parseInt(parts[4])+callOffset, 0);
            am.setStreamVolume(AudioManager.STREAM_SYSTEM, Integer.parseInt(parts[5]), 0);
            am.setStreamVolume(6, Integer.parseInt(parts[6]), 0);

            try {
                cr = context.getContentResolver();
                Settings.System.putInt(cr, Settings.System.VIBRATE_WHEN_RINGING, Integer.parseInt(parts[7]));
            } catch (Exception ignored){}
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, Integer.parseInt(parts[8]));
            new RingerModeApplier(context, Integer.parseInt(parts[10]),am);
            setCurrentProfile(name);
            // Unlike restoreTempProfile, tones come from the profile's own "t_" entry.
            if(saveTones)applyRingtones(name);
            sendVolumeChangedBroadcast();
        }
    }

    /**
     * One intent is reused, and only its target class changes between the three explicit
     * broadcasts.
     */
    void sendVolumeChangedBroadcast() {
        Intent widgetIntent = new Intent("it.brivivik.volumeace.VOLUME_CHANGED");
        widgetIntent.setClass(context,bWidget.class);
        context.sendBroadcast(widgetIntent);
        widgetIntent.setClass(context,mWidget.class);
        context.sendBroadcast(widgetIntent);
        widgetIntent.setClass(context,sWidget.class);
        context.sendBroadcast(widgetIntent);
    }

    /**
     * Each tone is set in its own try, so a missing part or a rejected URI skips that tone alone.
     * Empty entries keep the current default.
     */
    void applyRingtones(String name) {

        if(name.isEmpty()) return;
        String toneData = getToneData(name);
        if(toneData.isEmpty()) return; //profilo senza toni

        String toneparts[] = toneData.split(">");
        try{ if(!toneparts[0].isEmpty()&&toneparts[0]!=null)RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_RINGTONE, Uri.parse((toneparts[0])));} catch(Exception e){}
        try{ if(!toneparts[1].isEmpty()&&toneparts[1]!=null)RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION, Uri.parse(toneparts[1]));} catch(Exception e){}
        try{ if(!toneparts[2].isEmpty()&&toneparts[2]!=null)RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_ALARM, Uri.parse(toneparts[2]));} catch(Exception e){}
    }


    /**
     * loadProfiles must run first, because otherwise the arrays are null. index counts positions
     * in the saved list order.
     */
    void applyProfileAt(int index){
        AudioManager am;
        ContentResolver cr;
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        am.getRingerMode();
        if(LockServicePro.running){ //aggiorna i valori del servizio di blocco se attivo
            LockServicePro.ringVolume = ringVolumes[index];
            LockServicePro.mediaVolume = musicVolumes[index];
            LockServicePro.ringerMode= ringerModes[index];
        }
        am.setStreamVolume(AudioManager.STREAM_RING, ringVolumes[index], 0);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationVolumes[index], 0);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolumes[index], 0);
        // The same minimum offsets as in applyProfile are added back, keeping both apply paths
        // consistent.
        am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolumes[index]+alarmOffset, 0);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolumes[index]+callOffset, 0);
        am.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolumes[index], 0);
        am.setStreamVolume(6, bluetoothVolumes[index], 0);
        try {
            cr = context.getContentResolver();
            Settings.System.putInt(cr, Settings.System.VIBRATE_WHEN_RINGING, vibrateWhenRinging[index]);
        } catch (Exception ignored){}
        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrateSettings[index]);
        new RingerModeApplier(context, ringerModes[index],am);
        setCurrentProfile(profileNames[index]);
        if(saveTones) applyRingtones(profileNames[index]);
        sendVolumeChangedBroadcast();
    }

    /**
     * values must hold at least 11 comma-separated integers, or an index or parse exception
     * escapes to loadProfiles. Index 9 goes to extraSettings and is not applied anywhere here.
     */
    void parseProfileValues(int i, String values){
        String[] vals;
        vals = values.split(",");
        ringVolumes[i]=Integer.parseInt(vals[0]);
        notificationVolumes[i]=Integer.parseInt(vals[1]);
        musicVolumes[i]=Integer.parseInt(vals[2]);
        alarmVolumes[i]=Integer.parseInt(vals[3]);
        callVolumes[i]=Integer.parseInt(vals[4]);
        systemVolumes[i]=Integer.parseInt(vals[5]);
        bluetoothVolumes[i]=Integer.parseInt(vals[6]);
        vibrateWhenRinging[i]=Integer.parseInt(vals[7]);
        vibrateSettings[i]=Integer.parseInt(vals[8]);
        extraSettings[i]=Integer.parseInt(vals[9]);
        ringerModes[i]=Integer.parseInt(vals[10]);
    }

    /**
     * Cycles through the list in memory. A current profile that is not in the list gives index -1
     * and so applies entry 0, and the last entry wraps round: with 3 profiles, index 2 applies
     * entry 0.
     */
    void applyNextProfile(Context c) {
        ArrayList pL = getProfileList();
        int index = pL.indexOf(getCurrentProfile());
        if(pL.size()<1) return;
        if(index>=pL.size()-1) applyProfile((String) pL.get(0));
        else applyProfile((String) pL.get(index+1));
    }

    /**
     * Returns a new array, so later list changes do not reach it.
     */
    public String[] getProfileNamesArray(){
        return (String[]) profiles.toArray(new String[profiles.size()]);
    }
    /**
     * Returns the live list, so callers that change it change this manager's state.
     */
    ArrayList getProfileList(){
        return profiles;
    }

    /**
     * Appends the name at the end and writes the list, volume and tone keys in one commit.
     */
    void addProfile(String name, String mStringVolume, String mStringTone) {
        profiles.add(name);
        editor.putString("list",joinProfileNames());
        editor.putString(profileKeyPrefix + name,mStringVolume);
        editor.putString(toneKeyPrefix + name,mStringTone);
        editor.commit();
    }

    /**
     * Overwrites both keys without touching "list".
     */
    void updateProfile(String name, String mStringVolume, String mStringTone) {
        editor.putString(profileKeyPrefix + name,mStringVolume);
        editor.putString(toneKeyPrefix + name,mStringTone);
        editor.commit();
    }

    /**
     * ArrayList.remove(Object) drops the first matching entry. The timer default lives in the
     * default preferences and is cleared with apply, which writes in the background.
     */
    void removeProfile(String name) {
        profiles.remove(name);
        editor.remove(profileKeyPrefix + name);
        editor.remove(toneKeyPrefix+name);
        editor.putString("list",joinProfileNames());
        editor.commit();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(name.equals(defaultPreferences.getString("timerDefProfile",""))) defaultPreferences.edit().putString("timerDefProfile","").apply();


    }

    /**
     * Copies the data under the new name through addProfile, which appends it, so [A,B,C] with A
     * renamed to D ends as [B,C,D]. The references are moved next, and removeProfile's commit then
     * also writes the plug puts staged here.
     */
    void renameProfile(String oldName, String newName) {

        String profileData = prefs.getString(profileKeyPrefix + oldName,"");
        String toneData = prefs.getString(toneKeyPrefix + oldName,"");
        addProfile(newName,profileData,toneData);

        if(getCurrentProfile().equals(oldName))setCurrentProfile(newName);
        if(getHeadphonesPlug().equals(oldName))setHeadphonesPlug(newName);
        if(getCarPlug().equals(oldName))setCarPlug(newName);
        if(getDockPlug().equals(oldName))setDockPlug(newName);
        // Only "p_temp" really changes. The volume and tone snapshots are put back with the values
        // they already had.
        if(getTempProfile().equals(oldName)){
            String tempData = prefs.getString("p_tempV","");
            String tempTones = prefs.getString("p_tempT","");

            editor.putString("p_temp",newName);
            editor.putString("p_tempV",tempData);
            editor.putString("p_tempT",tempTones);
            editor.commit();
        }
        // This runs before removeProfile, so removeProfile's check for the old name no longer
        // matches and the new timer default survives.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(oldName.equals(defaultPreferences.getString("timerDefProfile","")))
            defaultPreferences.edit().putString("timerDefProfile",newName).apply();
        removeProfile(oldName);
    }

    /**
     * Returns false at the first difference and true when the name is empty, has no data or does
     * not split into exactly three ";" parts. Index 9 is never compared, and a missing
     * vibrate-when-ringing setting skips that check.
     */
    public boolean matchesCurrentVolumes(String name) {
        if(name.length()==0) return true;
        String mStringVolume = getProfileData(name);
        if(mStringVolume.length()>0) {
            String[] parts = mStringVolume.split(";");
            if(parts.length!=3) return true;
            parts = parts[1].split(",");

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(am.getStreamVolume(AudioManager.STREAM_RING)!= Integer.parseInt(parts[0])) return false;
            if(am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)!=Integer.parseInt(parts[1])) return false;
            if(am.getStreamVolume(AudioManager.STREAM_MUSIC)!= Integer.parseInt(parts[2])) return false;
            // The stored value plus the minimum is compared, matching how applyProfile set it.
            if(am.getStreamVolume(AudioManager.STREAM_ALARM)!=Integer.parseInt(parts[3])+alarmOffset) return false;
            if(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)!=Integer.parseInt(parts[4])+callOffset) return false;
            if(am.getStreamVolume(AudioManager.STREAM_SYSTEM)!=Integer.parseInt(parts[5])) return false;
            if(am.getStreamVolume(6)!=Integer.parseInt(parts[6])) return false;
            try {
                if(Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING) !=Integer.parseInt(parts[7])) return false;
            } catch (Settings.SettingNotFoundException e) {
            }
            if(am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION)!=Integer.parseInt(parts[8])) return false;
            if(am.getRingerMode()!=Integer.parseInt(parts[10])) return false;

            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Reads "SaveTones" fresh on every call, unlike the saveTones field.
            if (mPrefs.getBoolean("SaveTones", false)) { // controlla anche i toni
                String toneData = getToneData(name);
                String[] toneparts=new String[3];
                // With empty tone data the array holds nulls, so each equals call throws and is
                // caught, and tones never cause a mismatch. A null current URI is compared as "".
                if(!toneData.equals("")) toneparts = toneData.split(">");
                try{ if(!toneparts[0].equals(RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_RINGTONE)!=null?RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_RINGTONE).toString():"")) return false;} catch(Exception e){}
                try{ if(!toneparts[1].equals(RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION)!=null?RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION).toString():"")) return false;} catch(Exception e){}
                try{ if(!toneparts[2].equals(RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_ALARM)!=null?RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_ALARM).toString():"")) return false;} catch(Exception e){}
            }
        }
        return true;
    }

    /**
     * Loads only the name list. The parallel arrays stay null until loadProfiles is called.
     */
    public ProfileManager(Context context){
        this.context=context;
        editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        saveTones = mPrefs.getBoolean("SaveTones", false);
        // The alarm and call minima, applied to their volumes both when setting and when comparing them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            alarmOffset = am.getStreamMinVolume(AudioManager.STREAM_ALARM);
            callOffset = am.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL);
        }
        loadList();
    }


}
